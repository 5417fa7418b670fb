/*
 * Shared setup and assertion helpers for unit tests of health-test runners. Before each test,
 * initKaiserTestBase builds a time-series store over the superclass's raw store and loads a
 * fixture descriptor. It then creates a service-monitoring and a host-monitoring pipeline that
 * share that store, the subject-record store and one mocked polling proxy; stopPipelines flushes
 * and stops them afterwards and resets static state. Test helpers write metrics into the
 * time-series store and encoded role statuses into the subject-record store at chosen instants,
 * build a populated HealthCheckSession for that instant, run a HealthTestRunner and assert the
 * returned summary. Static helpers add extra services and roles to an ScmDescriptor or wrap a
 * descriptor in a mocked proxy.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.AbstractCdhContextTest;
import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.descriptors.AbstractDescriptorFragment;
import com.wellerix.cmf.descriptors.HostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.descriptors.RoleConfigGroupDescriptor;
import com.wellerix.cmf.descriptors.RoleDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.protocol.firehose.status.JobTrackerStatus;
import com.wellerix.cmf.protocol.firehose.status.MasterStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.StatusUtil;
import com.wellerix.cmf.service.ScmHealthAndReason;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesStoreTestBase;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.ImpalaQueryManager;
import com.wellerix.cmon.firehose.LDBWorkDetailsStore;
import com.wellerix.cmon.firehose.SolrMetricsHelper;
import com.wellerix.cmon.firehose.TestImpalaQueryManager;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.firehose.nozzle.AvroJobTrackerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroMasterStatus;
import com.wellerix.cmon.firehose.nozzle.RoleDirectoryViolations;
import com.wellerix.cmon.firehose.polling.CdhTask;
import com.wellerix.cmon.kaiser.hbase.MasterRoleStatus;
import com.wellerix.cmon.kaiser.mapreduce.JTHAServiceState;
import com.wellerix.cmon.pipeline.ItemRejectedException;
import com.wellerix.cmon.tstore.AggregatingTimeSeriesStore;
import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.cmon.tstore.CachingTimeSeriesStoreImpl;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBWorkSummaryStore;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.enterprise.ssl.AcceptAllCertificates;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.mockito.Matchers;
import org.mockito.Mockito;

/**
 * Extends TimeSeriesStoreTestBase, which supplies rawTStore, ldbSubjectRecordStore and
 * createSqlStore(). The instance fields below are reassigned by initKaiserTestBase before every
 * test method.
 */
public class KaiserTestBase extends TimeSeriesStoreTestBase {

  /**
   * Empty map to pass to testHealthCheck when a step writes no metrics; testHealthCheck skips the
   * time-series write when the map is empty.
   */
  protected static final ImmutableMap<MetricEnum, Double> NO_METRICS =
          ImmutableMap.of();

  /**
   * Empty map to pass to testHealthCheck when a step writes no subject records; the subject-record
   * write is then skipped.
   */
  protected static final ImmutableMap<String, byte[]> NO_SUBJECT_RECORDS =
          ImmutableMap.of();

  /**
   * Role-directory result with the checks marked as run and an empty violation map.
   * testSingleDirectoryPolicyCheck stores it as the passing case, which must produce GREEN.
   */
  protected static final RoleDirectoryViolations NO_VIOLATIONS =
          RoleDirectoryViolations.newBuilder()
                  .setChecksRun(true)
                  .setViolations(Maps.newHashMap())
                  .build();

  /**
   * Mocked CDH context from AbstractCdhContextTest.mockContext(); stopPipelines undoes the mock
   * with unmockContext after each test.
   */
  protected CdhContext cdhContext;
  /**
   * Both pipelines are built over the same tStore, subject-record store and mocked proxy, so data
   * either one writes lands in the stores that the health checks read.
   */
  protected FirehosePipeline smonPipeline;
  protected FirehosePipeline hmonPipeline;
  /**
   * Store that every helper here writes metrics into and creates entities in. Its concrete class
   * depends on createSqlStore(); see initKaiserTestBase.
   */
  protected CachingTimeSeriesStore tStore;
  /**
   * Fixture descriptor wrapped for read-only use. The same instance is used by the mocked proxy
   * from setup, the short testHealthCheck overload, testResult, testMovingAverageRunner and
   * createAndPopulateProxy().
   */
  protected ReadOnlyScmDescriptorPlus scmDescriptor;
  /**
   * Entity for the manager server. It is created at the end of setup, so it exists in tStore
   * before any test body runs.
   */
  protected TimeSeriesMetadataStore.TimeSeriesEntity cmServerEntity;
  protected ImmutableList<Long> ALL_VERSIONS = ImmutableList.of(3L, 4L, -1L);

  @Before
  public void initKaiserTestBase() throws Exception {
    // With a SQL-backed raw store only the caching wrapper is used. Otherwise rawTStore is cast to
    // LDBTimeSeriesStore, so the else branch requires that class and fails with ClassCastException
    // on any other.
    if (createSqlStore()) {
      tStore = new CachingTimeSeriesStoreImpl(rawTStore);
    } else {
      tStore = new AggregatingTimeSeriesStore((LDBTimeSeriesStore)rawTStore,
          Duration.standardHours(1),
          Duration.standardMinutes(5),
          10000,
          Duration.standardSeconds(30));
    }
    // Each test gets a freshly parsed descriptor, so changes one test makes to it do not reach the
    // next test.
    scmDescriptor = new ReadOnlyScmDescriptorPlus(createScmDescriptor());
    final PollingScmProxy mockPollingProxy = Mockito.mock(PollingScmProxy.class);
    // Any instant maps to the same descriptor, so config lookups through this proxy never vary
    // with time in these tests.
    Mockito.when(mockPollingProxy.getConfigDescriptor(Matchers.any(Instant.class))).thenReturn(scmDescriptor);
    Mockito.when(mockPollingProxy.getScmDescriptor()).thenReturn(scmDescriptor);
    if (tStore instanceof AggregatingTimeSeriesStore) {
      // The aggregating store needs the proxy set explicitly.
      ((AggregatingTimeSeriesStore)tStore).setScmProxy(mockPollingProxy);
    }
    // Each pipeline gets its own ImpalaQueryManager with mocked work stores and a mocked
    // SolrMetricsHelper. The time-series store, subject-record store and polling proxy are shared
    // with the other pipeline.
    smonPipeline = new FirehosePipeline(tStore,
        ldbSubjectRecordStore, FirehosePipeline.PipelineType.SERVICE_MONITORING,
        mockPollingProxy,
        new AcceptAllCertificates(),
        new ImpalaQueryManager(tStore, Mockito.mock(LDBWorkSummaryStore.class),
            Mockito.mock(LDBWorkDetailsStore.class), TestImpalaQueryManager.getMockScmProxy()),
        Mockito.mock(SolrMetricsHelper.class));
    // Built like the service-monitoring pipeline above; only the pipeline type differs.
    hmonPipeline = new FirehosePipeline(tStore,
        ldbSubjectRecordStore, FirehosePipeline.PipelineType.HOST_MONITORING,
        mockPollingProxy,
        new AcceptAllCertificates(),
        new ImpalaQueryManager(tStore, Mockito.mock(LDBWorkSummaryStore.class),
            Mockito.mock(LDBWorkDetailsStore.class), TestImpalaQueryManager.getMockScmProxy()),
        Mockito.mock(SolrMetricsHelper.class));
    // The mock context is static state. stopPipelines must call unmockContext to undo it, or later
    // tests would see it.
    cdhContext = AbstractCdhContextTest.mockContext();
    // The attribute map is empty, so the entity is described only by its type and the name shown.
    cmServerEntity = tStore.createTimeSeriesEntity(MonitoringTypes.CMSERVER_ENTITY_TYPE, "cloudera_manager_server", ImmutableMap.<String, String>of());
  }

  @After
  public void stopPipelines() throws ItemRejectedException {
    // Each pipeline is flushed before its JMX beans are unregistered. Both pipelines are flushed
    // before the aggregating store is stopped, since they write into that store.
    smonPipeline.stopAndFlush();
    smonPipeline.unregisterJmxBeans();
    hmonPipeline.stopAndFlush();
    hmonPipeline.unregisterJmxBeans();

    // A failure to stop the store is swallowed, so the static resets below still run and the next
    // test does not inherit a mocked context, cached task data or security configs.
    try {
      if (tStore instanceof AggregatingTimeSeriesStore) {
        ((AggregatingTimeSeriesStore)tStore).stop();
      }
    } catch (EnterpriseServiceException e) {
    }
    // These three calls reset process-wide state that otherwise survives between test methods: the
    // context mock, the CdhTask cache and the configuration singleton's security configs.
    AbstractCdhContextTest.unmockContext();
    CdhTask.resetCache();
    CMONConfiguration.getSingleton().clearSecurityConfigs();
  }


  /**
   * Adds a running role with good health, plus a role config group of its own named by appending
   * _BASE to the role name. For example, name "dn1" gives group "dn1_BASE", which is used as both
   * the group name and its display name. Neither the service nor the host is added here.
   */
  protected static void addRoleWrapper(ScmDescriptor desc,
      String name,
      String type,
      String serviceName,
      String hostId) {
    String groupName = name + "_BASE";
    desc.addRoleConfigGroup(
        new RoleConfigGroupDescriptor.Builder(groupName, type, true, serviceName, groupName).build());
    desc.addRole(new RoleDescriptor.Builder(name, type, hostId, serviceName, groupName)
        .setConfiguredStatus(RoleState.RUNNING)
        .setHealthAndReason(ScmHealthAndReason.good())
        .build());
  }

  /**
   * Parses the fixture JSON on each call, so every caller gets its own descriptor to change. The
   * fixture is read through a File built from the resource URL, which works only while the
   * resource is a plain file on disk, and it is decoded with the platform default charset. Read or
   * parse failures are rethrown as RuntimeException. A missing resource fails earlier with
   * NullPointerException, because the URL is used before the try block.
   */
  public static ScmDescriptor createScmDescriptor() {
    URL url = KaiserTestBase.class.getResource("/kaiser-test-base-descriptor.json");
    File fixture = new File(url.getFile());
    String json;
    try {
      json = Files.toString(fixture, Charset.defaultCharset());
      ScmDescriptor ret = JsonUtil.valueFromString(ScmDescriptor.class, json);

      // Client configs are stored as zip bytes, each holding one XML file under its plain name,
      // built by readClientConfigFromResource.
      ret.addClientConfigForService(SERVICE_NAME_HDFS,
          readClientConfigFromResource("/hdfs-site.xml", "hdfs-site.xml"));
      ret.addClientConfigForService(SERVICE_NAME_HBASE,
          readClientConfigFromResource("/hbase-site.xml", "hbase-site.xml"));

      // Enable oom_heap_dump_enabled for every role type that defines it.
      Map<String, SortedMap<String, SortedMap<String, RangeMap<Release, String>>>>
          roleConfigDefaults = ret.getRoleConfigDefaults();
      // Walks each service type, then each of its role types. Role types whose defaults lack
      // oom_heap_dump_enabled are left untouched.
      for (String serviceType : roleConfigDefaults.keySet()) {
        Set<String> roleTypes = roleConfigDefaults.get(serviceType).keySet();
        for (String roleType : roleTypes) {
          SortedMap<String, RangeMap<Release, String>> roleTypeDefaults =
              roleConfigDefaults.get(serviceType).get(roleType);
          if (!roleTypeDefaults.containsKey("oom_heap_dump_enabled")) {
            continue;
          }
          RangeMap<Release, String> oomConfigValues = roleTypeDefaults.get(
              "oom_heap_dump_enabled");
          // Putting the value over Range.all() replaces every release-specific entry in the map.
          // The default then reads "true" for every release, including releases the fixture listed
          // with another value.
          oomConfigValues.put(Range.<Release>all(), "true");
        }
      }
      return ret;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Service names the tests look up. The Hive, Impala, Kafka, Kudu and Oozie names are also the
   * names the add*ToDescriptor helpers below give to the services they create, so tests can find
   * those services through these constants.
   */
  public static final String SERVICE_NAME_HDFS        = "my_hdfs";
  public static final String SERVICE_NAME_HBASE       = "my_hbase";
  public static final String SERVICE_NAME_MAPREDUCE   = "my_mapreduce";
  public static final String SERVICE_NAME_MGMT        = "my_mgmt";
  public static final String SERVICE_NAME_ZOOKEEPER   = "my_zookeeper";
  public static final String SERVICE_NAME_FLUME       = "my_flume";
  public static final String SERVICE_NAME_IMPALA      = "my_impala";
  public static final String SERVICE_NAME_YARN        = "my_yarn";
  public static final String SERVICE_NAME_HIVE        = "HIVE-1";
  public static final String SERVICE_NAME_OOZIE       = "OOZIE-1";
  public static final String SERVICE_NAME_KAFKA       = "KAFKA-1";
  public static final String SERVICE_NAME_KUDU        = "KUDU-1";

  /**
   * Role names that tests use as subject context keys. ROLE_NAME_STATESTORE, ROLE_NAME_IMPALAD,
   * ROLE_NAME_KAFKA_BROKER, ROLE_NAME_KUDU_MASTER and ROLE_NAME_OOZIE_SERVER1 are also the names
   * of roles created by the helpers below.
   */
  public static final String ROLE_NAME_JOBHISTORYSERVER = "my_jobhistoryserver-1";
  public static final String ROLE_NAME_RESOURCEMANAGER  = "my_resourcemanager-1";
  public static final String ROLE_NAME_NODEMANAGER      = "my_nodemanager-1";
  public static final String ROLE_NAME_IMPALAD          = "my_impalad-1";
  public static final String ROLE_NAME_CATALOGSERVER    = "my_catalogserver-1";
  public static final String ROLE_NAME_STATESTORE       = "my_statestore-1";

  public static final String ROLE_NAME_NN               = "my_hdfs-NAMENODE-3";
  public static final String ROLE_NAME_NN2              = "my_hdfs-NAMENODE-27";
  public static final String ROLE_NAME_DN               = "my_hdfs-DATANODE-2";
  public static final String ROLE_NAME_DN2              = "my_hdfs-DATANODE-3";
  public static final String ROLE_GROUP_DN              = "my_hdfs-DATANODE-BASE";
  public static final String ROLE_NAME_JN               = "my_hdfs-JOURNALNODE-2";
  public static final String ROLE_NAME_SNN              = "my_hdfs-SECONDARYNAMENODE-1";
  public static final String ROLE_NAME_HTTPFS           = "my_hdfs-HTTPFS-1";
  public static final String ROLE_NAME_FAILOVERCONTROLLER = "my_hdfs-FAILOVERCONTROLLER-3";
  public static final String ROLE_NAME_FAILOVERCONTROLLER2 = "my_hdfs-FAILOVERCONTROLLER-27";

  public static final String ROLE_NAME_MASTER           = "my_hbase-MASTER-2";
  public static final String ROLE_NAME_MASTER2          = "my_hbase-MASTER-228";
  public static final String ROLE_NAME_RS1              = "my_hbase-REGIONSERVER-7";
  public static final String ROLE_NAME_RS2              = "my_hbase-REGIONSERVER-11";

  public static final String ROLE_NAME_KAFKA_BROKER     = "KAFKA-1-KAFKA_BROKER1";

  public static final String ROLE_NAME_KUDU_MASTER      = "KUDU-1-KUDU_MASTER1";

  public static final String ROLE_GROUP_OOZIE_SERVERS   = "OOZIE-1-OOZIE_SERVER-BASE";
  public static final String ROLE_NAME_OOZIE_SERVER1    = "OOZIE-1-OOZIE_SERVER1";

  public static final String ROLE_GROUP_RS              = "my_hbase-REGIONSERVER-BASE";
  public static final String ROLE_NAME_HBASE_THRIFTSERVER    = "my_hbase-HBASETHRIFTSERVER-1";
  public static final String ROLE_NAME_HBASE_RESTSERVER    = "my_hbase-HBASERESTSERVER-1";
  public static final String ROLE_NAME_JT               = "my_hbase-JT-7";
  public static final String ROLE_NAME_STATNDBY_JT      = "my_hbase-JT-8";
  public static final String ROLE_NAME_TT1              = "my_hbase-TASKTRACKER-8";
  public static final String ROLE_NAME_TT2              = "my_hbase-TASKTRACKER-18";
  public static final String ROLE_NAME_TT3              = "my_hbase-TASKTRACKER-28";
  public static final String ROLE_GROUP_TT              = "my_mapreduce-TASKTRACKER-BASE";

  public static final String ROLE_NAME_AMON             = "my_mgmt-AMON-98";
  public static final String ROLE_NAME_SMON             = "my_mgmt-SMON-94";
  public static final String ROLE_NAME_HMON             = "my_mgmt-HOSTMON-90";
  public static final String ROLE_NAME_ES               = "my_mgmt-ES-12";
  public static final String ROLE_NAME_AP               = "my_mgmt-AP-83";
  public static final String ROLE_NAME_RM               = "my_mgmt-RM-101";
  public static final String ROLE_NAME_NAVIGATOR        = "my_mgmt-NAVIGATOR-1";
  public static final String ROLE_NAME_NAVIGATORMETASERVER = "my_mgmt-NAVIGATORMETASERVER-1";
  public static final String ROLE_NAME_TP               = "my_mgmt-TELEMETRYPUBLISHER-1";

  public static final String ROLE_NAME_ZK_SERVER1       = "my_zookeeper_server-1";
  public static final String ROLE_NAME_ZK_SERVER2       = "my_zookeeper_server-2";
  public static final String ROLE_NAME_ZK_SERVER3       = "my_zookeeper_server-3";

  public static final String ROLE_NAME_FLUME_AGENT      = "my_flume_agent";

  /**
   * addHiveServiceToDescriptor writes this same string as a literal rather than using the
   * constant, so the two must be kept equal.
   */
  public static final String ROLE_NAME_METASTORE1       = "HIVE-1-HIVEMETASTORE-1";

  /**
   * Host ids, host names, addresses and racks for four hosts. Constants with the same numeric
   * suffix describe the same host.
   */
  public static final String HOST_ID_HOST1          = "host1";
  public static final String HOST_NAME_HOST1        = "hostname1.foo.com";
  public static final String HOST_ID_HOST2          = "host2";
  public static final String HOST_NAME_HOST2        = "hostname2.foo.com";
  public static final String HOST_ID_HOST3          = "host3";
  public static final String HOST_NAME_HOST3        = "hostname3.foo.com";
  public static final String HOST_ID_HOST4          = "host4";
  public static final String HOST_NAME_HOST4        = "hostname4.foo.com";

  public static final String IP_ADDRESS_HOST1        = "1.2.3.4";
  public static final String IP_ADDRESS_HOST2        = "1.2.3.6";
  public static final String IP_ADDRESS_HOST3        = "1.2.3.8";
  public static final String IP_ADDRESS_HOST4        = "1.2.3.10";

  public static final String RACK_ID_HOST1 = "/rack1";
  public static final String RACK_ID_HOST2 = "/default";
  public static final String RACK_ID_HOST3 = "/default";
  public static final String RACK_ID_HOST4 = "/default";


  public final static String LOG_DIRECTORY = "/var/log/directory";

  /**
   * Reusable thresholds for file-descriptor and swap tests. These fields are static but not final,
   * so a reassignment in one test would be seen by every later test in the same JVM.
   */
  protected static DualPercentThreshold DEFAULT_FD_THRESHOLDS =
      new DualPercentThreshold(50D, 70D, ThresholdConstants.FILE_DESCRIPTOR_RELATION);
  protected static DualPercentThreshold DEFAULT_SWAP_DEFAULTS =
      new DualPercentThreshold(200D, -2D, ThresholdConstants.MEMORY_SWAPPING_RELATION);

  /**
   * Adds hive service to given descriptor.
   * @param descriptor The ScmDescriptor to modify.
   */
  public static void addHiveServiceToDescriptor(ScmDescriptor descriptor) {
    // Adds a running Hive service on CDH5_0_0, one running metastore role in its own role config
    // group, and a separate host for that role.
    Preconditions.checkNotNull(descriptor);
    descriptor.addService(new ServiceDescriptor.Builder(SERVICE_NAME_HIVE, SERVICE_NAME_HIVE, "HIVE",
        CdhReleases.CDH5_0_0).setConfiguredStatus(ServiceState.RUNNING).build());
    // Gives Hive a mapreduce_yarn_service config naming SERVICE_NAME_YARN; the YARN service itself
    // is not added here.
    descriptor.addConfig("mapreduce_yarn_service", SERVICE_NAME_YARN, SERVICE_NAME_HIVE);
    // The group id and the role's group argument must match, or the role would point at a group
    // that is not in the descriptor.
    descriptor.addRoleConfigGroup(new RoleConfigGroupDescriptor.Builder("role-config-group-hive",
        "HIVEMETASTORE", true, SERVICE_NAME_HIVE, "role-config-group-hive-display-name").build());
    descriptor.addHost(new HostDescriptor.Builder("hostid-hive", "hostname-hive", "1.1.1.1").build());
    descriptor.addRole(new RoleDescriptor.Builder("HIVE-1-HIVEMETASTORE-1", "HIVEMETASTORE",
        "hostid-hive", SERVICE_NAME_HIVE, "role-config-group-hive")
        .setConfiguredStatus(RoleState.RUNNING).build());
  }

  /**
   * Adds impala service to given descriptor.
   * @param descriptor The ScmDescriptor to modify.
   */
  public static void addImpalaServiceToDescriptor(ScmDescriptor descriptor) {
    Preconditions.checkNotNull(descriptor);
    // Follows the Hive pattern, but the Impala service is declared at CDH4_0_0 instead of
    // CDH5_0_0, and its group is a STATESTORE group.
    descriptor.addService(new ServiceDescriptor.Builder(SERVICE_NAME_IMPALA, SERVICE_NAME_IMPALA, "IMPALA",
        CdhReleases.CDH4_0_0).setConfiguredStatus(ServiceState.RUNNING).build());
    descriptor.addRoleConfigGroup(new RoleConfigGroupDescriptor.Builder("role-config-group-impala",
        "STATESTORE", true, SERVICE_NAME_IMPALA,
        "role-config-group-impala-display-name").build());
    descriptor.addHost(new HostDescriptor.Builder("hostid-impala", "hostname-impala",
        "1.1.1.1").build());
    descriptor.addRole(new RoleDescriptor.Builder(ROLE_NAME_STATESTORE, "STATESTORE",
        "hostid-impala", SERVICE_NAME_IMPALA, "role-config-group-impala")
        .setConfiguredStatus(RoleState.RUNNING).build());
  }

  /**
   * Adds kafka service to given descriptor.
   * @param descriptor The ScmDescriptor to modify.
   */
  public static void addKafkaServiceToDescriptor(ScmDescriptor descriptor) {
    Preconditions.checkNotNull(descriptor);
    // Adds a running Kafka service with one running broker, ROLE_NAME_KAFKA_BROKER, on its own
    // host and in its own group.
    descriptor.addService(new ServiceDescriptor.Builder(SERVICE_NAME_KAFKA, SERVICE_NAME_KAFKA, "KAFKA",
        CdhReleases.CDH5_0_0).setConfiguredStatus(ServiceState.RUNNING).build());
    descriptor.addRoleConfigGroup(new RoleConfigGroupDescriptor.Builder("role-config-group-kafka",
        "KAFKA_BROKER", true, SERVICE_NAME_KAFKA,
        "role-config-group-kafka-display-name").build());
    descriptor.addHost(new HostDescriptor.Builder("hostid-kafka", "hostname-kafka",
            "1.1.1.1").build());
    descriptor.addRole(new RoleDescriptor.Builder(ROLE_NAME_KAFKA_BROKER, "KAFKA_BROKER",
            "hostid-kafka", SERVICE_NAME_KAFKA, "role-config-group-kafka")
            .setConfiguredStatus(RoleState.RUNNING).build());
  }

  /**
   * Adds kudu service to given descriptor.
   * @param descriptor The ScmDescriptor to modify.
   */
  public static void addKuduServiceToDescriptor(ScmDescriptor descriptor) {
    Preconditions.checkNotNull(descriptor);
    // Adds a running Kudu service with one running master role, ROLE_NAME_KUDU_MASTER, on host
    // hostid-kudu.
    descriptor.addService(new ServiceDescriptor.Builder(SERVICE_NAME_KUDU, SERVICE_NAME_KUDU,
            "KUDU", CdhReleases.CDH5_0_0).setConfiguredStatus(ServiceState.RUNNING).build());
    descriptor.addRoleConfigGroup(new RoleConfigGroupDescriptor.Builder("role-config-group-kudu",
            "KUDU_MASTER", true, SERVICE_NAME_KUDU,
            "role-config-group-kudu-display-name").build());
    descriptor.addHost(new HostDescriptor.Builder("hostid-kudu", "hostname-kudu",
            "1.1.1.1").build());
    descriptor.addRole(new RoleDescriptor.Builder(ROLE_NAME_KUDU_MASTER, "KUDU_MASTER",
            "hostid-kudu", SERVICE_NAME_KUDU, "role-config-group-kudu")
            .setConfiguredStatus(RoleState.RUNNING).build());
  }

  /**
   * Adds impala daemon to given descriptor.
   * @param descriptor The ScmDescriptor to modify.
   */
  public static void addImpalaDaemonToDescriptor(ScmDescriptor descriptor) {
    // Reuses the host id, service name and group created by addImpalaServiceToDescriptor, so that
    // method must run on the same descriptor first. Unlike the other helpers, this one has no null
    // check on the descriptor.
    descriptor.addRole(new RoleDescriptor.Builder(ROLE_NAME_IMPALAD, "IMPALAD",
        "hostid-impala", SERVICE_NAME_IMPALA, "role-config-group-impala")
        .setConfiguredStatus(RoleState.RUNNING).build());
  }

  /**
   * Adds oozie service to given descriptor.
   * @param descriptor The ScmDescriptor to modify.
   */
  public static void addOozieServiceToDescriptor(ScmDescriptor descriptor) {
    Preconditions.checkNotNull(descriptor);
    // Adds a running Oozie service with one running server role, ROLE_NAME_OOZIE_SERVER1, in group
    // role-config-group-oozie on host hostid-oozie.
    descriptor.addService(new ServiceDescriptor.Builder(SERVICE_NAME_OOZIE, SERVICE_NAME_OOZIE, "OOZIE",
        CdhReleases.CDH5_0_0).setConfiguredStatus(ServiceState.RUNNING).build());
    descriptor.addRoleConfigGroup(new RoleConfigGroupDescriptor.Builder("role-config-group-oozie",
        "OOZIE_SERVER", true, SERVICE_NAME_OOZIE,
        "role-config-group-oozie-display-name").build());
    descriptor.addHost(new HostDescriptor.Builder("hostid-oozie", "hostname-oozie",
        "1.1.1.1").build());
    descriptor.addRole(new RoleDescriptor.Builder(ROLE_NAME_OOZIE_SERVER1, "OOZIE_SERVER",
        "hostid-oozie", SERVICE_NAME_OOZIE, "role-config-group-oozie")
        .setConfiguredStatus(RoleState.RUNNING).build());
  }

  /**
   * Reads a classpath resource as UTF-8 text and returns it zipped as a single entry named
   * fileNameInArchive. For example, ("/hdfs-site.xml", "hdfs-site.xml") yields a zip with one
   * hdfs-site.xml entry.
   */
  protected static byte[] readClientConfigFromResource(String resourceName,
                                                       String fileNameInArchive)
      throws IOException {
    Preconditions.checkNotNull(resourceName);
    Preconditions.checkNotNull(fileNameInArchive);
    InputStream in = KaiserTestBase.class.getResourceAsStream(resourceName);
    try {
      String fixtureString = IOUtils.toString(in, "UTF-8");
      return ZipUtil.toZip(ImmutableMap.of(fileNameInArchive, fixtureString));
    } finally {
      // Closing happens in finally, so the stream is released even when reading or zipping throws.
      IOUtils.closeQuietly(in);
    }
  }

  //////////////////////////////////////////////////////////////////////////////////
  // Utility methods for testing health check runners.
  //////////////////////////////////////////////////////////////////////////////////

  protected void testHealthCheck(HealthTestSubject subject,
                                 HealthTestRunner runner,
                                 Instant instant,
                                 Map<String, byte[]> records,
                                 Map<MetricEnum, Double> metrics,
                                 HealthTestResult.Summary expectedResult)
          throws Exception {
    // Uses the shared scmDescriptor as the descriptor handed to the runner.
    testHealthCheck(subject, runner, instant, records, metrics, expectedResult, scmDescriptor);
  }

  protected TimeSeriesMetadataStore.TimeSeriesEntity getEntityForSubject(
      HealthTestSubject subject) {
    // Chooses the entity kind from the subject type. Host subjects use the context key as both
    // host id and name. Role subjects get fixed placeholder service, host and group names, so only
    // the context key and the role and service types come from the subject. Service subjects use
    // the context key as name and display name. Any other subject type throws
    // UnsupportedOperationException.
    if (subject.getSubjectType().isHostSubjectType()) {
      return TimeSeriesEntityBuilder.getOrCreateHost(tStore, subject.getContextKey(),
          subject.getContextKey(), TimeSeriesEntityBuilder.NO_RACK_ID,
          TimeSeriesEntityBuilder.NO_CLUSTER_ID);
    } else if (subject.getSubjectType().isRoleSubjectType()) {
      return TimeSeriesEntityBuilder.getOrCreateRole(tStore,
          subject.getContextKey(), "unknown service name",
          subject.getSubjectType().getAssociatedRoleType(),
          subject.getSubjectType().getAssociatedServiceType(),
          "unknown host id", "unknown host name", "unknown role config group",
          TimeSeriesEntityBuilder.NO_RACK_ID);
    } else if (subject.getSubjectType().isServiceSubjectType()) {
      return TimeSeriesEntityBuilder.getOrCreateService(tStore,
          subject.getContextKey(), subject.getContextKey(),
          subject.getSubjectType().getAssociatedServiceType(),
          TimeSeriesEntityBuilder.NO_CLUSTER_ID);
    } else {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Writes the given metrics and subject records, runs the health test against the
   * given descriptor and checks the resulting summary.
   */
  protected void testHealthCheck(HealthTestSubject subject,
                                 HealthTestRunner runner,
                                 Instant instant,
                                 Map<String, byte[]> records,
                                 Map<MetricEnum, Double> metrics,
                                 HealthTestResult.Summary expectedResult,
                                 ReadOnlyConfigDescriptorPlus descriptor)
          throws Exception {
    // An empty map skips the write, so a step can check data written by an earlier step without
    // adding new points. Metrics go to the subject's own entity at the given instant.
    if (!metrics.isEmpty()) {
      tStore.write(getEntityForSubject(subject), instant, metrics);
    }

    if (!records.isEmpty()) {
        // Records are keyed by subject-record id strings, as the callers below build them.
        ldbSubjectRecordStore.write(records, instant);
    }

    // The session is populated from the shared scmDescriptor by the four-argument
    // createPopulatedSession; the descriptor argument reaches only the runner. A test that changes
    // the descriptor passed here therefore cannot rely on the session seeing those changes.
    HealthTestResult result = runner.getResult(subject,
            createPopulatedSession(instant, tStore, ldbSubjectRecordStore, subject),
            descriptor);

    // The runner's explanation is included in the failure message so a mismatch shows why the
    // summary differed.
    Assert.assertEquals(
            "Did not get expected health test result. Test message: " +
                    result.getTestResultExplanation(), expectedResult,
                                                       result.getTestSummary());
  }

  /**
   * Like testHealthCheck, but writes nothing. It checks whatever the stores already hold at the
   * instant, using the shared scmDescriptor for both the session and the runner.
   */
  protected void testResult(HealthTestSubject subject,
                            HealthTestRunner runner,
                            Instant instant,
                            HealthTestResult.Summary expectedResult) {
    HealthCheckSession session = createPopulatedSession(instant,
                                                        tStore,
                                                        ldbSubjectRecordStore,
                                                        subject);
    HealthTestResult bulkResult = runner.getResult(subject,
                                                   session,
                                                   scmDescriptor);
    Assert.assertEquals(
              "Did not get expected health test result. Test message: " +
                      bulkResult.getTestResultExplanation(), expectedResult,
                                                             bulkResult.getTestSummary());
  }

  /**
   * Minimal ReadResult whose map is set directly through the public field. getResults returns that
   * field as is, so it is null until a test assigns it.
   */
  protected static class MyReadResult
          implements TimeSeriesDataStore.ReadResult<MetricEnum> {
    public Map<MetricEnum, List<TimeSeriesDataStore.DataPoint>> results;

    @Override
    public Map<MetricEnum, List<TimeSeriesDataStore.DataPoint>> getResults() {
      return results;
    }
  }

  /**
   * Runs two steps one second apart on one role subject. BUSY with CONNECTED must give GREEN; then
   * RUNNING with NOT_CONNECTED must give RED. ROLE_START_TIME is written as -1 in both steps,
   * unlike testSlaveConnectivityNearRoleStart, which writes real start times.
   */
  protected void testSlaveConnectivity(String roleName,
                                       String serviceType,
                                       String roleType,
                                       Release version,
                                       HealthTestRunner runner)
          throws Exception {
    Instant instant = new Instant();

    // The subject type is derived from the service and role types, and the given release is
    // attached to the subject.
    HealthTestSubject subject = new HealthTestSubject(SubjectType.fromRoleType(serviceType, roleType), roleName, version);
    testHealthCheck(subject, runner, instant,
            NO_SUBJECT_RECORDS,
            ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, (double) RoleState.BUSY.value,
                    MetricEnum.ROLE_START_TIME, -1d,
                    MetricEnum.SLAVE_MASTER_CONNECTIVITY, (double) SlaveMasterConnectivity.CONNECTED.value),
            HealthTestResult.Summary.GREEN);

    // Simulate connection issues.
    instant = instant.plus(1000);
    // One second later, so this write becomes the newest point for the subject.
    testHealthCheck(subject, runner, instant,
            NO_SUBJECT_RECORDS,
            ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                    MetricEnum.ROLE_START_TIME, -1d,
                    MetricEnum.SLAVE_MASTER_CONNECTIVITY, (double) SlaveMasterConnectivity.NOT_CONNECTED.value),
            HealthTestResult.Summary.RED);
  }

  /**
   * Same first step as testSlaveConnectivity. The second step reports UNKNOWN connectivity and
   * expects NOT_AVAIL rather than RED.
   */
  protected void testSlaveConnectivityUnknown(String roleName,
                                              String serviceType,
                                              String roleType,
                                              Release version,
                                              HealthTestRunner runner)
          throws Exception {
    Instant instant = new Instant();

    HealthTestSubject subject = new HealthTestSubject(SubjectType.fromRoleType(serviceType, roleType), roleName, version);
    testHealthCheck(subject, runner, instant,
            NO_SUBJECT_RECORDS,
            ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, (double) RoleState.BUSY.value,
                    MetricEnum.ROLE_START_TIME, -1d,
                    MetricEnum.SLAVE_MASTER_CONNECTIVITY, (double) SlaveMasterConnectivity.CONNECTED.value),
            HealthTestResult.Summary.GREEN);

    // Simulate condition where it cannot tell if the slave is connected to the master.
    instant = instant.plus(1000);
    testHealthCheck(subject, runner, instant,
            NO_SUBJECT_RECORDS,
            ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                    MetricEnum.ROLE_START_TIME, -1d,
                    MetricEnum.SLAVE_MASTER_CONNECTIVITY, (double) SlaveMasterConnectivity.UNKNOWN.value),
            HealthTestResult.Summary.NOT_AVAIL);
  }


  protected void testSlaveConnectivityNearRoleStart(String roleName,
                                                    String serviceType,
                                                    String roleType,
                                                    Release version,
                                                    HealthTestRunner runner)
          throws Exception {
    // Both steps report NOT_CONNECTED for a BUSY role. They differ only in how long before the
    // evaluated instant the role started.
    Instant instant = new Instant();
    // Start time 45 seconds before the first evaluation instant. With NOT_CONNECTED the test
    // expects DISABLED, so a disconnect this soon after start must not be judged.
    final double recentStart = instant.minus(Duration.standardSeconds(45)).getMillis();

    HealthTestSubject subject = new HealthTestSubject(SubjectType.fromRoleType(serviceType, roleType), roleName, version);
    testHealthCheck(subject, runner, instant,
            NO_SUBJECT_RECORDS,
            ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, (double) RoleState.BUSY.value,
                    MetricEnum.ROLE_START_TIME, recentStart,
                    MetricEnum.SLAVE_MASTER_CONNECTIVITY, (double) SlaveMasterConnectivity.NOT_CONNECTED.value),
            HealthTestResult.Summary.DISABLED);

    // Start is 9 minutes before the first instant. The second instant is a new clock reading plus
    // 10 minutes, so the role has been up for about 19 minutes when evaluated, and the same
    // NOT_CONNECTED value must now give RED.
    final double nonRecentStart = instant.minus(Duration.standardMinutes(9)).getMillis();
    instant = new Instant().plus(Duration.standardMinutes(10));
    testHealthCheck(subject, runner, instant,
            NO_SUBJECT_RECORDS,
            ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, (double) RoleState.BUSY.value,
                    MetricEnum.ROLE_START_TIME, nonRecentStart,
                    MetricEnum.SLAVE_MASTER_CONNECTIVITY, (double) SlaveMasterConnectivity.NOT_CONNECTED.value),
            HealthTestResult.Summary.RED);
  }

  /**
   * For a BUSY role, both master-side connectivity values must give DISABLED:
   * NOT_CONNECTED_MASTER_RECENTLY_STARTED, then MASTER_NOT_RUNNING one second later.
   */
  protected void testSlaveConnectivityWithNonRunningMaster(String roleName,
                                                           String serviceType,
                                                           String roleType,
                                                           Release version,
                                                           HealthTestRunner runner)
          throws Exception {
    Instant instant = new Instant();
    HealthTestSubject subject = new HealthTestSubject(SubjectType.fromRoleType(serviceType, roleType), roleName, version);
    testHealthCheck(subject, runner, instant,
            NO_SUBJECT_RECORDS,
            ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, (double)RoleState.BUSY.value,
                    MetricEnum.ROLE_START_TIME, -1d,
                    MetricEnum.SLAVE_MASTER_CONNECTIVITY, (double)SlaveMasterConnectivity.NOT_CONNECTED_MASTER_RECENTLY_STARTED.value),
            HealthTestResult.Summary.DISABLED);

    // The master is reported as not running.
    instant = instant.plus(1000);
    testHealthCheck(subject, runner, instant,
            NO_SUBJECT_RECORDS,
            ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, (double)RoleState.BUSY.value,
                    MetricEnum.ROLE_START_TIME, -1d,
                    MetricEnum.SLAVE_MASTER_CONNECTIVITY, (double)SlaveMasterConnectivity.MASTER_NOT_RUNNING.value),
            HealthTestResult.Summary.DISABLED);
  }

  /**
   * Given a {@link Random} that may be deterministic, returns a shuffled list of the
   * health test registry entries. Useful for testing global properties of all the
   * health tests in a deterministic fashion.
   */
  static protected List<Map.Entry<HealthTestDescriptor, HealthTestRunner>>
  getShuffledTestRegistryEntries(Random random) {
    // Copies the static registry into a new list before shuffling, so the registry itself is not
    // reordered. With a seeded Random the order is the same on every run.
    List<Map.Entry<HealthTestDescriptor, HealthTestRunner>> entries =
            Lists.newArrayList(HealthTestRunnerFactory.registry.entrySet());
    Collections.shuffle(entries, random);
    return entries;
  }

  protected HealthTestSubject makeRandomApplicableSubject(
          Random random,
          HealthTestDescriptor descriptor) {
    // Picks one subject uniformly from the applicable ones. If no release applies, the list is
    // empty and Random.nextInt(0) throws IllegalArgumentException.
    final List<HealthTestSubject> subjects = makeApplicableSubjects(descriptor);
    return subjects.get(random.nextInt(subjects.size()));
  }

  protected List<HealthTestSubject> makeApplicableSubjects(
          HealthTestDescriptor descriptor) {
    final List<HealthTestSubject> subjects = Lists.newArrayList();
    // Builds one subject per release of the descriptor's subject scope that the descriptor
    // accepts. All subjects share the context key applicable_test_subject and differ only in
    // release. For example, three releases of which the descriptor accepts two give a list of two
    // subjects.
    final SubjectType type = descriptor.getSubjectScope();
    Iterator iterator = type.getApplicableReleases().iterator();
    while (iterator.hasNext()) {
      Release release = (Release) iterator.next();
      if (descriptor.isApplicableForSubjectTypeAndRelease(type, release)) {
        subjects.add(new HealthTestSubject(type, "applicable_test_subject", release));
      }
    }
    return subjects;
  }

  protected Map<MetricEnum, Object> makeGlobalMetricValues() {
    final Random rand = new Random();
    Map<MetricEnum, Object> res = Maps.newHashMap();
    for (MetricInfo mi :
            MetricSchema.getCurrentSchema().getAllMetricInfo()) {
      // DOUBLE metrics get a fresh nextFloat value in [0, 1), stored as a boxed Float. LONG
      // metrics all get 1. Metrics of any other type are left out of the map. The Random is
      // unseeded, so DOUBLE values differ between runs.
      switch (mi.getType()) {
        case DOUBLE:
          res.put(mi.getMetricEnum(), rand.nextFloat());
          break;
        case LONG:
          res.put(mi.getMetricEnum(), 1L);
          break;
        default:
          break;
      }
    }
    return res;
  }

  protected static HealthCheckSession createPopulatedSession(
          Instant instant,
          TimeSeriesStore metricStore,
          LDBSubjectRecordStore subjectStore,
          HealthTestSubject subject,
          ReadOnlyScmDescriptor scmDescriptor,
          ReadOnlyConfigDescriptor configDescriptor,
          boolean updateSubjectRecordsFromFactory) {
    // The instant and both stores must be non-null. scmDescriptor is not checked here and is
    // wrapped as given.
    Preconditions.checkNotNull(instant);
    Preconditions.checkNotNull(metricStore);
    Preconditions.checkNotNull(subjectStore);
    // The session gets its own mock proxy, separate from the one built in setup, whose
    // getScmDescriptor returns the descriptor passed in. The Impala and YARN managers are plain
    // mocks.
    PollingScmProxy mockProxy = Mockito.mock(PollingScmProxy.class);
    Mockito.when(mockProxy.getScmDescriptor()).thenReturn(new ReadOnlyScmDescriptorPlus(scmDescriptor));
    HealthCheckSession session = new HealthCheckSession(instant, metricStore, subjectStore,
            Mockito.mock(ImpalaQueryManager.class), Mockito.mock(YarnApplicationManager.class),
            mockProxy, FirehosePipeline.PipelineType.SERVICE_MONITORING, updateSubjectRecordsFromFactory);
    try {
      // Loads the subject's data for the session's instant using configDescriptor, with null as
      // the third argument. Interruption or execution failure becomes a test failure instead of a
      // checked exception, so callers need not declare them.
      session.fetchDataForSubject(subject, configDescriptor, null);
    } catch (InterruptedException e) {
      Assert.assertTrue("Caught unexpected interrupted exception: " + e, false);
    } catch (ExecutionException e) {
      Assert.assertTrue("Caught unexpected execution exception: " + e, false);
    }
    return session;
  }

  protected HealthCheckSession createPopulatedSession(
          Instant instant,
          TimeSeriesStore metricStore,
          LDBSubjectRecordStore subjectStore,
          HealthTestSubject subject) {
    // Uses the shared scmDescriptor as both the SCM and the config descriptor, and does not update
    // subject records from the factory.
    return createPopulatedSession(instant, metricStore, subjectStore, subject, scmDescriptor, scmDescriptor, false);
  }

  protected void testSingleDirectoryFreeSpaceForRole(
          String serviceName,
          String serviceType,
          String roleName,
          String roleType,
          Release version,
          HealthTestRunner runner,
          String directoryTemplateName,
          String directory,
          String absoluteThresholdName,
          String percentageThresholdName,
          DualThreshold.Relation freeSpaceRelation)
          throws Exception {
    // Works on a freshly parsed descriptor, not the shared one. It passes that descriptor to both
    // the session and the runner, so the configs set below are the ones the check sees.
    ScmDescriptor descriptor = createScmDescriptor();
    final HealthTestSubject subject = new HealthTestSubject(SubjectType.fromRoleType(serviceType, roleType), roleName, version);
    final TimeSeriesMetadataStore.TimeSeriesEntity roleEntity = getEntityForSubject(
        subject);
    final TimeSeriesMetadataStore.TimeSeriesEntity directoryEntity =
            TimeSeriesEntityBuilder.getOrCreateRoleDirectory(tStore, directory, roleName);
    // Adds the service only when the fixture lacks it. A service added here has no configured
    // status set.
    ReadOnlyServiceDescriptor service = descriptor.getServices().get(serviceName);
    if (service == null) {
      descriptor.addService(new ServiceDescriptor.Builder(serviceName,
                                                          serviceName,
                                                          serviceType,
                                                          version).build());
      service = descriptor.getServices().get(serviceName);
    }
    // Adds the role, a host and a group under fixed names only when the service has no role with
    // this name.
    if (descriptor.getServices().get(serviceName).getRoles().get(roleName) == null) {
      descriptor.addHost(new HostDescriptor.Builder("hostId", "hostName", "1.1.1.1").build());
      descriptor.addRoleConfigGroup(
          new RoleConfigGroupDescriptor.Builder("groupName", roleType, true, serviceName,
              "displayName").build());
      descriptor.addRole(new RoleDescriptor.Builder(roleName, roleType, "hostId", serviceName,
          "groupName").build());
    }
    // Absolute thresholds of 10 GiB and 5 GiB; percentage thresholds off.
    DualThreshold absoluteThreshold =
            new DualThreshold(1.073741824E10,
                              5.36870912E09,
                              freeSpaceRelation);
    // Percentage thresholds are -2 on both levels, so only the absolute thresholds decide the
    // first two checks.
    DualPercentThreshold percentageThreshold =
            new DualPercentThreshold(-2.0,
                                     -2.0,
                                     freeSpaceRelation);
    // Sets the role's directory, absolute-threshold and percentage-threshold configs, each scoped
    // to this service and role.
    descriptor.addConfig(directoryTemplateName, directory, serviceName,
            roleName);
    descriptor.addConfig(absoluteThresholdName, absoluteThreshold.toString(), serviceName, roleName);
    descriptor.addConfig(percentageThresholdName, percentageThreshold.toString(), serviceName, roleName);
    final Instant green = new Instant();

    // The role is reported BUSY with a start time of 1000 ms. The directory holds 20 GiB capacity
    // with 18 GiB free, above both the 10 GiB and 5 GiB levels, so GREEN is expected.
    tStore.write(roleEntity, green,
            ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, (double)RoleState.BUSY.value,
                    MetricEnum.ROLE_START_TIME, 1000d));
    tStore.write(directoryEntity, green,
                 ImmutableMap.of(MetricEnum.CAPACITY, 2.147483648E10,
                                 MetricEnum.CAPACITY_FREE, 1.9327352832E10));

    Assert.assertEquals(HealthTestResult.Summary.GREEN,
                        runner.getResult(subject,
                                         createPopulatedSession(green, tStore, ldbSubjectRecordStore, subject,
                                                                descriptor, descriptor, false),
                                         new ReadOnlyScmDescriptorPlus(descriptor)).getTestSummary());
    // One second later, free space drops to 1 GiB out of 20 GiB, below both absolute levels, so
    // RED is expected.
    final Instant red = green.plus(1000);
    tStore.write(directoryEntity, red,
                 ImmutableMap.of(MetricEnum.CAPACITY, 2.147483648E10,
                                 MetricEnum.CAPACITY_FREE, 1.073741824E09));

    Assert.assertEquals(HealthTestResult.Summary.RED,
                        runner.getResult(subject,
                                         createPopulatedSession(red, tStore, ldbSubjectRecordStore, subject,
                                                                descriptor, descriptor, false),
                                         new ReadOnlyScmDescriptorPlus(descriptor)).getTestSummary());
    // The second phase reverses the setup: absolute thresholds go to -2 and the percentage levels
    // to 98 and 13. The expectations below depend on these later addConfig calls taking effect
    // over the first ones.
    absoluteThreshold = new DualThreshold(-2.0, -2.0, freeSpaceRelation);
    percentageThreshold = new DualPercentThreshold(98.0,
                                                   13.0,
                                                   freeSpaceRelation);
    descriptor.addConfig(absoluteThresholdName, absoluteThreshold.toString(), serviceName, roleName);
    descriptor.addConfig(percentageThresholdName, percentageThreshold.toString(), serviceName, roleName);

    // Evaluated again at the green instant. 18 of 20 GiB free is 90%, and the test expects YELLOW,
    // so 90% must fall between the two percentage levels.
    Assert.assertEquals(HealthTestResult.Summary.YELLOW,
                        runner.getResult(subject,
                                         createPopulatedSession(green, tStore, ldbSubjectRecordStore, subject,
                                                                descriptor, descriptor, false),
                                         new ReadOnlyScmDescriptorPlus(descriptor)).getTestSummary());
    // At the red instant, 1 of 20 GiB free is 5%, and RED is expected, so 5% must also pass the
    // 13% level.
    Assert.assertEquals(HealthTestResult.Summary.RED,
                        runner.getResult(subject,
                                         createPopulatedSession(red, tStore, ldbSubjectRecordStore, subject,
                                                                descriptor, descriptor, false),
                                         new ReadOnlyScmDescriptorPlus(descriptor)).getTestSummary());
  }

  protected void testSingleDirectoryPolicyCheck(String serviceName,
                                                String serviceType,
                                                String roleName,
                                                String roleType,
                                                Release version,
                                                HealthTestRunner runner,
                                                String directoryTemplateName,
                                                String directory,
                                                String policy,
                                                RoleDirectoryViolations violations)
          throws Exception {
    final ScmDescriptor descriptor = createScmDescriptor();
    // Writes the directory's policy under the config name derived from the template name, then the
    // directory path itself, both scoped to the service and role.
    descriptor.addConfig(SubjectType.getDirectoryPolicyName(directoryTemplateName),
                         policy, serviceName, roleName);
    descriptor.addConfig(directoryTemplateName, directory, serviceName, roleName);

    final HealthTestSubject subject = new HealthTestSubject(SubjectType.fromRoleType(serviceType, roleType), roleName, version);
    // Subject records are stored under this id's string form.
    SubjectRecordId subjectRecordId =
            ReadOnlyScmDescriptorPlus.getIdForSubject(subject);

    // Green case.
    final RoleStatus roleStatus = StatusUtil.createUnknownStatus(subject.getSubjectType());
    // Starts from the unknown status for the subject type and marks it RUNNING. The same object is
    // reused for the red case, so only its violations change between the two steps.
    roleStatus.setScmRoleState(RoleState.RUNNING);
    roleStatus.getAvroRoleStatus().setRoleDirectoryViolations(
            NO_VIOLATIONS);

    final Map<String, byte[]> greenRecords = Maps.newHashMap();
    greenRecords.put(subjectRecordId.toString(), roleStatus.encode());

    Instant greenTime = new Instant();
    // The records are written here, and again inside testHealthCheck at the same instant with the
    // same bytes.
    ldbSubjectRecordStore.write(greenRecords, greenTime);
    testHealthCheck(subject,
            runner,
            greenTime,
            greenRecords,
            KaiserTestBase.NO_METRICS,
            HealthTestResult.Summary.GREEN,
            new ReadOnlyScmDescriptorPlus(descriptor));

    // Red case.
    roleStatus.getAvroRoleStatus().setRoleDirectoryViolations(violations);

    final Map<String, byte[]> redRecords = Maps.newHashMap();
    redRecords.put(subjectRecordId.toString(), roleStatus.encode());

    // The red step is one minute after the green one, so at redTime the newest record is the one
    // carrying the violations.
    Instant redTime = greenTime.plus(Duration.standardMinutes(1));
    ldbSubjectRecordStore.write(redRecords, redTime);
    testHealthCheck(subject, runner, redTime, redRecords,
                    KaiserTestBase.NO_METRICS,
                    HealthTestResult.Summary.RED,
                    new ReadOnlyScmDescriptorPlus(descriptor));
  }

  /**
   * Builds the proxy around the shared scmDescriptor.
   */
  protected PollingScmProxy createAndPopulateProxy() throws Exception {
    return createAndPopulateProxy(scmDescriptor);
  }
  /**
   * Creates a polling proxy that can be used in tests where a descriptor needs to be
   * consumed by pipeline and test runner.
   */
  static public PollingScmProxy createAndPopulateProxy(ReadOnlyScmDescriptorPlus descriptor) throws Exception {

    // The fragment hashes are fixed strings rather than computed values, so the same two values
    // come back on every call.
    final Map<AbstractDescriptorFragment.FragmentName, String> hashes = Maps.newHashMap();
    hashes.put(AbstractDescriptorFragment.FragmentName.CONFIG_DEFAULTS, "config_defaults");
    hashes.put(AbstractDescriptorFragment.FragmentName.SCM_DESCRIPTOR, "scm_descriptor");
    PollingScmProxy.DescriptorAndFragmentHashes descriptorAndFragmentHashes =
            new PollingScmProxy.DescriptorAndFragmentHashes(
                descriptor, hashes);

    final PollingScmProxy proxy = Mockito.mock(PollingScmProxy.class);
    // doReturn stubbing sets up the mock without calling the stubbed methods. getConfigDescriptor
    // returns the same descriptor for any instant argument.
    Mockito.doReturn(descriptor).when(proxy).getScmDescriptor();
    Mockito.doReturn(descriptorAndFragmentHashes).when(proxy).getDescriptorAndFragmentHashes();
    Mockito.doReturn(descriptor).when(proxy).getConfigDescriptor(Matchers.<Instant>anyObject());

    return proxy;
  }

  public void testMovingAverageRunner(MetricEnum metric, MovingAverageRunner runner,
                                      HealthTestSubject subject)
          throws Exception {
    // Starts the metric series at 0.
    testMovingAverageRunner(metric, runner, subject, 0);
  }

  /**
   *
   * @param metric The metric enum for metadata.
   * @param runner The runner to test on.
   * @param subject The subject for the health test.
   * @param baseValue The metric value metrics start at to be tested against the
   *                  thresholds of the runner.
   */
  public void testMovingAverageRunner(MetricEnum metric,
                                           MovingAverageRunner runner,
                                           HealthTestSubject subject,
                                           long baseValue)
          throws Exception {
    Preconditions.checkNotNull(metric);
    Preconditions.checkNotNull(runner);
    Preconditions.checkNotNull(subject);
    // Only role subjects are accepted; any other subject fails with IllegalStateException before
    // anything is written.
    Preconditions.checkState(subject.getSubjectType().isRoleSubjectType());

    // Write a bunch of metrics over time to the tStore.
    final Instant base = new Instant();
    final TimeSeriesMetadataStore.TimeSeriesEntity entity = getEntityForSubject(subject);
    // Writes 20 points one minute apart, valued i + baseValue. With baseValue 0 the series runs 0,
    // 1, ... 19, from base to base plus 19 minutes.
    for (int i = 0; i < 20; i++) {
      tStore.write(entity, base.plus(i * 60 * 1000),
                   ImmutableMap.of(metric, (double) i + baseValue));
    }

    // Store a running role status for the subject.
    SubjectRecordId subjectRecordId =
            ReadOnlyScmDescriptorPlus.getIdForSubject(subject);
    RoleStatus roleStatus = StatusUtil.createUnknownStatus(subject.getSubjectType());
    roleStatus.setScmRoleState(RoleState.RUNNING);
    // Mark masters and job trackers as active.
    if (roleStatus instanceof MasterStatus) {
      roleStatus.getAvroRecord(AvroMasterStatus.class).setMasterRoleStatus(MasterRoleStatus.ACTIVE.value);
    } else if (roleStatus instanceof JobTrackerStatus) {
      roleStatus.getAvroRecord(AvroJobTrackerStatus.class).setJtHAServiceState(JTHAServiceState.ACTIVE.value);
    }
    // One record under the subject id. It is written again at each evaluation instant so the
    // session finds a status there.
    Map<String, byte[]> records = Maps.newHashMap();
    records.put(subjectRecordId.toString(), roleStatus.encode());

    // At base plus 5 minutes the newest point is 5 + baseValue, and GREEN is expected.
    Instant testInstant = base.plus(60 * 1000 * 5);
    ldbSubjectRecordStore.write(records, testInstant);
    HealthTestResult result =
            runner.getResult(subject,
                    createPopulatedSession(testInstant, tStore, ldbSubjectRecordStore, subject),
                    scmDescriptor);
    Assert.assertEquals("Did not get expected health test result. Test message: " +
            result.getTestResultExplanation(), HealthTestResult.Summary.GREEN,
            result.getTestSummary());

    // At base plus 15 minutes the newest point is 15 + baseValue, and YELLOW is expected. The
    // runner's thresholds must therefore fall between the values it derives from the series at
    // these two instants.
    testInstant = base.plus(60 * 1000 * 15);
    ldbSubjectRecordStore.write(records, testInstant);
    result =
            runner.getResult(subject,
                    createPopulatedSession(testInstant, tStore, ldbSubjectRecordStore, subject),
                    scmDescriptor);

    Assert.assertEquals("Did not get expected health test result. Test message: " +
            result.getTestResultExplanation(), HealthTestResult.Summary.YELLOW,
            result.getTestSummary());

  }
}
