/*
 * Drives the HDFS health test runners with prepared inputs and checks the Summary each one
 * returns, through the inherited testHealthCheck. Inputs come in two forms: encoded status records
 * in a map keyed by a subject record id string, and a map of metric values. Most tests follow one
 * sequence. Build a status with StatusUtil.createUnknownStatus, set its state and Avro fields,
 * encode it, run a check, then change one input, move the instant forward and check again.
 * Nameservice tests build their own federated descriptor and pass it as an extra argument. The
 * checkpoint test swaps the inherited scmDescriptor and puts it back in a finally block.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.protocol.firehose.status.HdfsStatus;
import com.wellerix.cmf.protocol.firehose.status.JournalNodeStatus;
import com.wellerix.cmf.protocol.firehose.status.NameNodeStatus;
import com.wellerix.cmf.protocol.firehose.status.NameServiceStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.protocol.firehose.status.StatusUtil;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroHdfsStatus;
import com.wellerix.cmon.firehose.nozzle.AvroJournalNodeStatus;
import com.wellerix.cmon.firehose.nozzle.AvroNameNodeStatus;
import com.wellerix.cmon.firehose.nozzle.AvroNameServiceStatusV2;
import com.wellerix.cmon.firehose.nozzle.AvroRoleTypeSummary;
import com.wellerix.cmon.firehose.polling.hdfs.DataNodeMetric;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.hdfs.DataNodeBlockCountRunner;
import com.wellerix.cmon.kaiser.hdfs.DataNodeFreeSpaceRunner;
import com.wellerix.cmon.kaiser.hdfs.DataNodeTransceiversUsageRunner;
import com.wellerix.cmon.kaiser.hdfs.DataNodeVolumeFailuresRunner;
import com.wellerix.cmon.kaiser.hdfs.HdfsBlocksWithCorruptReplicasRunner;
import com.wellerix.cmon.kaiser.hdfs.HdfsCanaryHealthRunner;
import com.wellerix.cmon.kaiser.hdfs.HdfsCanaryResult;
import com.wellerix.cmon.kaiser.hdfs.HdfsFreeSpaceRunner;
import com.wellerix.cmon.kaiser.hdfs.HdfsMissingBlocksRunner;
import com.wellerix.cmon.kaiser.hdfs.HdfsRollingUpgradeStatus;
import com.wellerix.cmon.kaiser.hdfs.HdfsTestDescriptors;
import com.wellerix.cmon.kaiser.hdfs.HdfsThresholdConstants;
import com.wellerix.cmon.kaiser.hdfs.HdfsUnderReplicatedBlocksRunner;
import com.wellerix.cmon.kaiser.hdfs.HdfsUpgradeStatus;
import com.wellerix.cmon.kaiser.hdfs.JournalNodeFsyncLatencyRunner;
import com.wellerix.cmon.kaiser.hdfs.JournalNodeSyncStatus;
import com.wellerix.cmon.kaiser.hdfs.JournalNodeSyncStatusRunner;
import com.wellerix.cmon.kaiser.hdfs.NameNodeDirectoryFailuresRunner;
import com.wellerix.cmon.kaiser.hdfs.NameNodeHACheckpointAgeRunner;
import com.wellerix.cmon.kaiser.hdfs.NameNodeHAState;
import com.wellerix.cmon.kaiser.hdfs.NameNodeHadoopRpcLatencyRunner;
import com.wellerix.cmon.kaiser.hdfs.NameNodeJournalNodesSyncStatusRunner;
import com.wellerix.cmon.kaiser.hdfs.NameNodeRollingUpgradeStatusRunner;
import com.wellerix.cmon.kaiser.hdfs.NameNodeSafeModeRunner;
import com.wellerix.cmon.kaiser.hdfs.NameNodeSafeModeStatus;
import com.wellerix.cmon.kaiser.hdfs.NameNodeUpgradeStatusRunner;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

/**
 * testHealthCheck, tStore, scmDescriptor, createScmDescriptor, addRoleWrapper,
 * getEntityForSubject, NO_METRICS and NO_SUBJECT_RECORDS are used here but not declared, so they
 * come from KaiserTestBase. Each check passes the subject, the runner, the instant, the records
 * and the metrics, then the expected Summary. Some checks also pass a descriptor at the end.
 */
public class TestHdfsHealthTests extends KaiserTestBase {
  /**
   * These subjects are instance fields, not static, so JUnit 4 builds a fresh set for each test
   * method. This one is the HDFS service subject my_hdfs, and its record id keys the service
   * status in most tests. The role names in the other fields all start with my_hdfs.
   */
  HealthTestSubject CDH_HDFS_SUBJECT = new HealthTestSubject(MonitoringTypes.HDFS_SUBJECT_TYPE,
                                               "my_hdfs", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);

  /**
   * The main NameNode subject. Its name my_hdfs-NAMENODE-3 is the single role name in the
   * one-NameNode summaries, which ties its role record to the service record.
   */
  HealthTestSubject CDH_NN_SUBJECT = new HealthTestSubject(MonitoringTypes.NAMENODE_SUBJECT_TYPE,
                                              "my_hdfs-NAMENODE-3", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);

  /**
   * A second NameNode, used where a standby is needed. Its name appears next to NAMENODE-3 in the
   * two-role NAMENODE summaries.
   */
  HealthTestSubject CDH_NN2_SUBJECT = new HealthTestSubject(MonitoringTypes.NAMENODE_SUBJECT_TYPE,
                                          "my_hdfs-NAMENODE-27", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);

  /**
   * The SecondaryNameNode subject for the checkpoint test, where a NameNode has no standby. Its
   * name is listed under the SECONDARYNAMENODE role type there.
   */
  HealthTestSubject CDH_SNN_SUBJECT = new HealthTestSubject(MonitoringTypes.SECONDARYNAMENODE_SUBJECT_TYPE,
                                           "my_hdfs-SECONDARYNAMENODE-1", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);

  /**
   * The JournalNode subject. Its name is the JOURNALNODE role listed in the service summary once
   * the NameNode-side sync check expects a result other than DISABLED.
   */
  HealthTestSubject CDH_JN_SUBJECT = new HealthTestSubject(MonitoringTypes.JOURNALNODE_SUBJECT_TYPE,
                                          "my_hdfs-JOURNALNODE-2", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);

  /**
   * The DataNode subject, used only by the DataNode free-space test. The other DataNode tests
   * build their own subject named roleName or test-datanode.
   */
  HealthTestSubject CDH_DN_SUBJECT = new HealthTestSubject(MonitoringTypes.DATANODE_SUBJECT_TYPE,
                                            "my_hdfs-DATANODE-2", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);

  /**
   * Checks the corrupt-replica runner on the service subject. With 100 blocks in total, 0 corrupt
   * gives GREEN and 10 corrupt (10 percent) gives RED. The service record never changes, so the
   * change in result comes from the corrupt-replica metric alone.
   */
  @Test
  public void testBlocksWithCorruptReplicas() throws Exception {
    // A new Instant with no argument holds the current time. Each later check in this test runs
    // one second after the one before.
    Instant instant = new Instant();

    SubjectRecordId subjectRecordId = ReadOnlyScmDescriptorPlus.getIdForSubject(CDH_HDFS_SUBJECT);

    // createUnknownStatus returns a general status type. It is cast so that the service state and
    // the HDFS Avro record can be set.
    ServiceStatus serviceStatus = (ServiceStatus)StatusUtil.createUnknownStatus(MonitoringTypes.HDFS_SUBJECT_TYPE);
    serviceStatus.setScmServiceState(ServiceState.RUNNING);
    // The role-type summaries are keyed by role type. The count maps are keyed by the string form
    // of the numeric Summary or RoleState value. Here one GREEN entry and one RUNNING entry, each
    // with count 1, describe a single healthy running NameNode.
    serviceStatus.getAvroRecord(AvroHdfsStatus.class).getServiceStatus().setRoleTypeSummaries(ImmutableMap.of("NAMENODE", 
        AvroRoleTypeSummary.newBuilder()
        .setCountByHealth(ImmutableMap.of(Integer.toString(HealthTestResult.Summary.GREEN.value), 1))
        .setCountByRoleState(ImmutableMap.of(Integer.toString(RoleState.RUNNING.value), 1))
        .setRoleNames(ImmutableList.of("my_hdfs-NAMENODE-3"))
        .build()));
        
    // A record is stored under its subject record id string and holds the bytes from encode().
    // This is the form testHealthCheck takes for its records.
    Map<String, byte[]> records = Maps.newHashMap();
    records.put(subjectRecordId.toString(), serviceStatus.encode());
    
    // Only BLOCKS_TOTAL and the corrupt-replica count go in the metric map. Role state and start
    // time are not given as metrics here; the running service comes from the record.
    testHealthCheck(CDH_HDFS_SUBJECT, new HdfsBlocksWithCorruptReplicasRunner(), instant, records,
        ImmutableMap.of(MetricEnum.BLOCKS_TOTAL, 100.0,
                        MetricEnum.BLOCKS_WITH_CORRUPT_REPLICAS, 0.0), Summary.GREEN);

    instant = instant.plus(Duration.standardSeconds(1));
    
    // The same records are used again with 10 of 100 blocks corrupt, and the expected result is
    // RED.
    testHealthCheck(CDH_HDFS_SUBJECT, new HdfsBlocksWithCorruptReplicasRunner(), instant, records,
        ImmutableMap.of(MetricEnum.BLOCKS_TOTAL, 100.0,
                        MetricEnum.BLOCKS_WITH_CORRUPT_REPLICAS, 10.0), Summary.RED);
  }

  /**
   * Checks the missing-blocks runner with the same service record as the corrupt-replica test. 0
   * of 100 blocks missing gives GREEN, and 10 of 100 gives RED.
   */
  @Test
  public void testMissingBlocks() throws Exception {
    Instant instant = new Instant();

    SubjectRecordId subjectRecordId = ReadOnlyScmDescriptorPlus.getIdForSubject(CDH_HDFS_SUBJECT);

    ServiceStatus serviceStatus = (ServiceStatus)StatusUtil.createUnknownStatus(MonitoringTypes.HDFS_SUBJECT_TYPE);
    serviceStatus.setScmServiceState(ServiceState.RUNNING);  
    // This builds the same single healthy, running NAMENODE summary as the other block-count
    // tests.
    serviceStatus.getAvroRecord(AvroHdfsStatus.class).getServiceStatus().setRoleTypeSummaries(ImmutableMap.of("NAMENODE", 
        AvroRoleTypeSummary.newBuilder()
        .setCountByHealth(ImmutableMap.of(Integer.toString(HealthTestResult.Summary.GREEN.value), 1))
        .setCountByRoleState(ImmutableMap.of(Integer.toString(RoleState.RUNNING.value), 1))
        .setRoleNames(ImmutableList.of("my_hdfs-NAMENODE-3"))
        .build()));
        
    Map<String, byte[]> records = Maps.newHashMap();
    records.put(subjectRecordId.toString(), serviceStatus.encode());
    
    testHealthCheck(CDH_HDFS_SUBJECT, new HdfsMissingBlocksRunner(), instant, records,
        ImmutableMap.of(MetricEnum.BLOCKS_TOTAL, 100.0,
            MetricEnum.MISSING_BLOCKS, 0.0), Summary.GREEN);

    instant = instant.plus(Duration.standardSeconds(1));
    
    // Only MISSING_BLOCKS changes, from 0 to 10, with the total fixed at 100.
    testHealthCheck(CDH_HDFS_SUBJECT, new HdfsMissingBlocksRunner(), instant, records,
        ImmutableMap.of(MetricEnum.BLOCKS_TOTAL, 100.0,
            MetricEnum.MISSING_BLOCKS, 10.0), Summary.RED);
  }

  /**
   * Checks the under-replication runner. 0 of 100 blocks under-replicated gives GREEN. 70 of 100,
   * or 70 percent, gives RED.
   */
  @Test
  public void testUnderReplicatedBlocks() throws Exception {
    Instant instant = new Instant();

    SubjectRecordId subjectRecordId = ReadOnlyScmDescriptorPlus.getIdForSubject(CDH_HDFS_SUBJECT);

    ServiceStatus serviceStatus = (ServiceStatus)StatusUtil.createUnknownStatus(MonitoringTypes.HDFS_SUBJECT_TYPE);
    serviceStatus.setScmServiceState(ServiceState.RUNNING);
    serviceStatus.getAvroRecord(AvroHdfsStatus.class).getServiceStatus().setRoleTypeSummaries(ImmutableMap.of("NAMENODE", 
        AvroRoleTypeSummary.newBuilder()
        .setCountByHealth(ImmutableMap.of(Integer.toString(HealthTestResult.Summary.GREEN.value), 1))
        .setCountByRoleState(ImmutableMap.of(Integer.toString(RoleState.RUNNING.value), 1))
        .setRoleNames(ImmutableList.of("my_hdfs-NAMENODE-3"))
        .build()));
        
    Map<String, byte[]> records = Maps.newHashMap();
    records.put(subjectRecordId.toString(), serviceStatus.encode());
    
    testHealthCheck(CDH_HDFS_SUBJECT, new HdfsUnderReplicatedBlocksRunner(), instant, records,
        ImmutableMap.of(MetricEnum.BLOCKS_TOTAL, 100.0,
            MetricEnum.UNDER_REPLICATED_BLOCKS, 0.0), Summary.GREEN);

    instant = instant.plus(Duration.standardSeconds(1));
    
    // The only input that changes is the under-replicated count, now 70 against a total of 100.
    testHealthCheck(CDH_HDFS_SUBJECT, new HdfsUnderReplicatedBlocksRunner(), instant, records,
        ImmutableMap.of(MetricEnum.BLOCKS_TOTAL, 100.0,
            MetricEnum.UNDER_REPLICATED_BLOCKS, 70.0), Summary.RED);
  }

  /**
   * Checks the service-level free-space runner with capacity fixed at 100. In the first sample
   * HDFS uses 20 and non-HDFS uses 10, a combined 30 (GREEN). In the second the combined use is 55
   * plus 40, or 95 (RED).
   */
  @Test
  public void testHdfsFreeSpaceRemaining() throws Exception {
    Instant instant = new Instant();

    SubjectRecordId subjectRecordId = ReadOnlyScmDescriptorPlus.getIdForSubject(CDH_HDFS_SUBJECT);

    ServiceStatus serviceStatus = (ServiceStatus)StatusUtil.createUnknownStatus(MonitoringTypes.HDFS_SUBJECT_TYPE);
    serviceStatus.setScmServiceState(ServiceState.RUNNING);
    serviceStatus.getAvroRecord(AvroHdfsStatus.class).getServiceStatus().setRoleTypeSummaries(ImmutableMap.of("NAMENODE", 
          AvroRoleTypeSummary.newBuilder()
          .setCountByHealth(ImmutableMap.of(Integer.toString(HealthTestResult.Summary.GREEN.value), 1))
          .setCountByRoleState(ImmutableMap.of(Integer.toString(RoleState.RUNNING.value), 1))
          .setRoleNames(ImmutableList.of("my_hdfs-NAMENODE-3"))
          .build()));
          
    Map<String, byte[]> records = Maps.newHashMap();
    records.put(subjectRecordId.toString(), serviceStatus.encode());
    
    // Three capacity metrics go in together. The free-space result is judged from all three, not
    // from one value.
    testHealthCheck(CDH_HDFS_SUBJECT, new HdfsFreeSpaceRunner(), instant, records,
        ImmutableMap.of(MetricEnum.DFS_CAPACITY, 100.0,
                        MetricEnum.DFS_CAPACITY_USED, 20.0,
                        MetricEnum.DFS_CAPACITY_USED_NON_HDFS, 10.0), Summary.GREEN);

    instant = instant.plus(Duration.standardSeconds(1));
    
    // Both used figures rise in this sample, so capacity has little left and the expected result
    // is RED.
    testHealthCheck(CDH_HDFS_SUBJECT, new HdfsFreeSpaceRunner(), instant, records,
        ImmutableMap.of(MetricEnum.DFS_CAPACITY, 100.0,
                        MetricEnum.DFS_CAPACITY_USED, 55.0,
                        MetricEnum.DFS_CAPACITY_USED_NON_HDFS, 40.0), Summary.RED);
  }

  /**
   * Checks the canary runner, which reads the canary result id stored in the HDFS record instead
   * of metrics, so the metric map is NO_METRICS. OK gives GREEN and FAIL_CREATE gives RED, with
   * the same single healthy NameNode in both.
   */
  @Test
  public void testHdfsCanaryHealth() throws Exception {
    // The id is built directly from the name my_hdfs and the HDFS subject type. That is the same
    // name CDH_HDFS_SUBJECT has, so the record lines up with that subject.
    SubjectRecordId subjectRecordId = SubjectRecordId
        .createForSubjectType("my_hdfs", MonitoringTypes.HDFS_SUBJECT_TYPE);

    HdfsStatus status = createHdfsStatusWithCanaryResult(HdfsCanaryResult.OK);

    Map<String, byte[]> records = Maps.newHashMap();
    records.put(subjectRecordId.toString(), status.encode());
    Instant instant = new Instant();

    testHealthCheck(CDH_HDFS_SUBJECT, new HdfsCanaryHealthRunner(), instant, records, NO_METRICS,
        Summary.GREEN);

    // A new status from the helper replaces the earlier record under the same key.
    // instant.plus(1000) moves the time one second forward, in milliseconds.
    status = createHdfsStatusWithCanaryResult(HdfsCanaryResult.FAIL_CREATE);

    records.put(subjectRecordId.toString(), status.encode());
    instant = instant.plus(1000);

    testHealthCheck(CDH_HDFS_SUBJECT, new HdfsCanaryHealthRunner(), instant, records, NO_METRICS,
        Summary.RED);
  }

  /**
   * Returns a RUNNING HDFS status with one GREEN, RUNNING NameNode named my_hdfs-NAMENODE-3, and
   * stores the given canary result. Callers therefore vary only the canary outcome. Each call
   * builds a new status object.
   */
  private HdfsStatus createHdfsStatusWithCanaryResult(HdfsCanaryResult result) {
    HdfsStatus ret = (HdfsStatus) StatusUtil
        .createUnknownStatus(MonitoringTypes.HDFS_SUBJECT_TYPE);
    ret.setScmServiceState(ServiceState.RUNNING);
    // This summary matches CDH_NN_SUBJECT's role name. Canary tests that empty it later work on
    // the returned object directly.
    ret.getAvroRecord(AvroHdfsStatus.class).getServiceStatus().setRoleTypeSummaries(
        ImmutableMap.of(
            "NAMENODE",
            AvroRoleTypeSummary.newBuilder()
            .setCountByHealth(ImmutableMap.of(Integer.toString(HealthTestResult.Summary.GREEN.value), 1))
            .setCountByRoleState(ImmutableMap.of(Integer.toString(RoleState.RUNNING.value), 1))
            .setRoleNames(ImmutableList.of("my_hdfs-NAMENODE-3"))
            .build()));

    // The Avro field holds the enum's id, not the enum itself.
    ret.getAvroRecord(AvroHdfsStatus.class).setCanaryResult(result.id);
    return ret;
  }

  /**
   * The first check is GREEN with an OK canary. The NAMENODE summary is then emptied and the check
   * expects RED, even though the canary still reports OK. So having no NameNode outweighs a good
   * canary result.
   */
  @Test
  public void testHdfsCanaryHealthNoNameNode() throws Exception {
    Instant instant = new Instant();
    SubjectRecordId subjectRecordId = SubjectRecordId.createForSubjectType("my_hdfs",
        MonitoringTypes.HDFS_SUBJECT_TYPE);

    HdfsStatus status = createHdfsStatusWithCanaryResult(HdfsCanaryResult.OK);
    Map<String, byte[]> records = Maps.newHashMap();
    records.put(subjectRecordId.toString(), status.encode());
    testHealthCheck(CDH_HDFS_SUBJECT, new HdfsCanaryHealthRunner(), instant, records, NO_METRICS,
        Summary.GREEN);
    
    // This changes the existing status in place. Empty count maps and an empty name list mean no
    // NameNode in any health or state. The canary result set by the helper is kept.
    status.getAvroRecord(AvroHdfsStatus.class).getServiceStatus().setRoleTypeSummaries(
        ImmutableMap.of(
            "NAMENODE",
            AvroRoleTypeSummary.newBuilder()
            .setCountByHealth(ImmutableMap.<String, Integer>of())
            .setCountByRoleState(ImmutableMap.<String, Integer>of())
            .setRoleNames(ImmutableList.<String>of())
            .build()));

    // The status is encoded again and the earlier entry overwritten, because the map holds the
    // bytes from the first encode call. Without this step the second check would get the old
    // record.
    records.put(subjectRecordId.toString(), status.encode());
    instant = instant.plus(1000);
    testHealthCheck(CDH_HDFS_SUBJECT, new HdfsCanaryHealthRunner(), instant, records, NO_METRICS,
        Summary.RED);
  }

  /**
   * Builds a federated HDFS service with two nameservices: ns1 has one NameNode and ns2 has two.
   * It then runs the canary runner on each nameservice subject. Empty NameNodes give RED for both,
   * three healthy NameNodes with an OK canary give GREEN for both, and a failed canary gives RED
   * for both.
   */
  @Test
  public void testNameServicesCanary() throws Exception {
    String serviceName = "hdfs_with_nameservices";
    String ns1Name = "ns1";
    String ns2Name = "ns2";
    // A nameservice subject's name is built from the service name and the nameservice name. The
    // same string is used as the subject name and as the lookup key for
    // getNameNodesForNameService.
    String ns1TsIdName = ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName(serviceName, ns1Name);
    String ns2TsIdName = ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName(serviceName, ns2Name);

    ScmDescriptor baseDescriptor = createScmDescriptor();
    // The service is added to the base descriptor before the roles and configs that refer to it by
    // serviceName.
    ServiceDescriptor newHdfsService = new ServiceDescriptor.Builder(serviceName, serviceName,
        "HDFS", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE).build();
    baseDescriptor.addService(newHdfsService);

    String ns1NameNode1 = "ns1_nn1";
    String ns2NameNode1 = "ns2_nn1";
    String ns2NameNode2 = "ns2_nn2";
    // Three NameNode roles on three hosts. Their names must match the entries in allNameNodes and
    // the role arguments of the federation configs.
    addRoleWrapper(baseDescriptor, ns1NameNode1, "NAMENODE", serviceName,
                   "host1");
    addRoleWrapper(baseDescriptor, ns2NameNode1, "NAMENODE", serviceName,
                   "host2");
    addRoleWrapper(baseDescriptor, ns2NameNode2, "NAMENODE", serviceName,
                   "host3");
    // Each dfs_federation_namenode_nameservice config ties one role to a nameservice: ns1_nn1 to
    // ns1, and ns2_nn1 and ns2_nn2 to ns2. That is two configs with the value ns2 and one with
    // ns1.
    baseDescriptor.addConfig("dfs_federation_namenode_nameservice",
                             ns1Name, serviceName, ns1NameNode1);
    baseDescriptor.addConfig("dfs_federation_namenode_nameservice",
                             ns2Name, serviceName, ns2NameNode1);
    baseDescriptor.addConfig("dfs_federation_namenode_nameservice",
                             ns2Name, serviceName, ns2NameNode2);

    // The descriptor is wrapped only after all roles and configs are added. The asserts that
    // follow check the nameservice-to-NameNode mapping it works out.
    ReadOnlyScmDescriptorPlus descriptorPlus = new ReadOnlyScmDescriptorPlus(baseDescriptor);
    
    List<String> allNameNodes = Lists.newArrayList(ns1NameNode1, ns2NameNode1, ns2NameNode2);
    // The full NameNode list is filtered by nameservice id. ns1 keeps only ns1_nn1. For ns2 both
    // roles are checked with contains, so the order of the list is not assumed.
    List<String> namenodes = descriptorPlus.getNameNodesForNameService(allNameNodes, ns1TsIdName,
                                                            CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    Assert.assertEquals(1, namenodes.size());
    Assert.assertEquals(ns1NameNode1, Iterables.getOnlyElement(namenodes));
    
    namenodes = descriptorPlus.getNameNodesForNameService(allNameNodes, ns2TsIdName,
                                                          CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    Assert.assertEquals(2, namenodes.size());
    Assert.assertTrue(namenodes.contains(ns2NameNode1));
    Assert.assertTrue(namenodes.contains(ns2NameNode2));

    // This constructor also takes the service name, because the subject name is the nameservice id
    // and not the service name.
    HealthTestSubject ns1Subject = new HealthTestSubject(MonitoringTypes.HDFS_SUBJECT_TYPE,
        ns1TsIdName, serviceName, CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    HealthTestSubject ns2Subject = new HealthTestSubject(MonitoringTypes.HDFS_SUBJECT_TYPE,
        ns2TsIdName, serviceName, CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    
    SubjectRecordId ns1SubjectRecordId = ReadOnlyScmDescriptorPlus.getIdForSubject(ns1Subject);
    // Each nameservice gets its own unknown NameServiceStatus. Both will carry the same HDFS Avro
    // record, attached below.
    NameServiceStatus ns1Status = NameServiceStatus
        .createUnknownNameServiceStatus();

    SubjectRecordId ns2SubjectRecordId = ReadOnlyScmDescriptorPlus.getIdForSubject(ns2Subject);
    NameServiceStatus ns2Status = NameServiceStatus
        .createUnknownNameServiceStatus();

    HdfsStatus hdfsStatus = (HdfsStatus)StatusUtil.createUnknownStatus(MonitoringTypes.HDFS_SUBJECT_TYPE);
    hdfsStatus.setScmServiceState(ServiceState.RUNNING);
    // The NAMENODE summary is empty, so no NameNodes are running. This is the state in which the
    // first pair of checks expects RED.
    hdfsStatus.getAvroRecord(AvroHdfsStatus.class).getServiceStatus().setRoleTypeSummaries(ImmutableMap.of("NAMENODE",
        AvroRoleTypeSummary.newBuilder()
        .setCountByHealth(ImmutableMap.<String, Integer>of())
        .setCountByRoleState(ImmutableMap.<String, Integer>of())
        .setRoleNames(ImmutableList.<String>of())
        .build()));

    // The canary is OK from the start. The first RED results therefore come from the missing
    // NameNodes and not from the canary.
    hdfsStatus.getAvroRecord(AvroHdfsStatus.class).setCanaryResult(HdfsCanaryResult.OK.id);
    // The same HDFS Avro record object is set on both nameservice statuses, so both see the same
    // summary and canary result.
    ns1Status.getAvroRecord(AvroNameServiceStatusV2.class).setHdfsStatus(hdfsStatus.getAvroRecord(AvroHdfsStatus.class));
    ns2Status.getAvroRecord(AvroNameServiceStatusV2.class).setHdfsStatus(hdfsStatus.getAvroRecord(AvroHdfsStatus.class));
    
    Instant instant = new Instant();
    // The runner is looked up from its descriptor instead of being constructed directly. The same
    // instance is reused for all six checks.
    HealthTestRunner runner = HealthTestRunnerFactory.getRunner(HdfsTestDescriptors.HDFS_CANARY_HEALTH);

    // No name nodes are running. Should be unhealthy.
    Map<String, byte[]> records = Maps.newHashMap();
    records.put(ns1SubjectRecordId.toString(), ns1Status.encode());
    records.put(ns2SubjectRecordId.toString(), ns2Status.encode());
    // descriptorPlus is passed explicitly so the federated mapping built above is in use. Unlike
    // most tests, this one does not move the instant between its checks.
    testHealthCheck(ns1Subject, runner, instant, records, NO_METRICS, Summary.RED,
                    descriptorPlus);
    testHealthCheck(ns2Subject, runner, instant, records, NO_METRICS, Summary.RED,
                    descriptorPlus);

    // Start name nodes and make them healthy. With a good canary, all should be healthy.
    hdfsStatus.getAvroRecord(AvroHdfsStatus.class).getServiceStatus()
      .setRoleTypeSummaries(ImmutableMap.of("NAMENODE",
        AvroRoleTypeSummary.newBuilder()
        .setCountByHealth(ImmutableMap.of(Integer.toString(HealthTestResult.Summary.GREEN.value), 3))
        .setCountByRoleState(ImmutableMap.of(Integer.toString(RoleState.RUNNING.value), 3))
        .setRoleNames(allNameNodes)
        .build()));
    // The changed HDFS record is set on both nameservice statuses again before re-encoding. Each
    // nameservice then sees three GREEN, RUNNING NameNodes, including its own, and an OK canary.
    ns1Status.getAvroRecord(AvroNameServiceStatusV2.class).setHdfsStatus(hdfsStatus.getAvroRecord(AvroHdfsStatus.class));
    ns2Status.getAvroRecord(AvroNameServiceStatusV2.class).setHdfsStatus(hdfsStatus.getAvroRecord(AvroHdfsStatus.class));
    records.put(ns1SubjectRecordId.toString(), ns1Status.encode());
    records.put(ns2SubjectRecordId.toString(), ns2Status.encode());
    testHealthCheck(ns1Subject, runner, instant, records, NO_METRICS, Summary.GREEN,
                    descriptorPlus);
    testHealthCheck(ns2Subject, runner, instant, records, NO_METRICS, Summary.GREEN,
                    descriptorPlus);

    // Make the canary unhealthy. All should be unhealthy.
    hdfsStatus.getAvroRecord(AvroHdfsStatus.class).setCanaryResult(HdfsCanaryResult.FAIL_CREATE.id);
    // The NameNodes are still healthy but the canary is now FAIL_CREATE, and both nameservices
    // turn RED. One canary result decides the outcome for every nameservice that shares the
    // record.
    ns1Status.getAvroRecord(AvroNameServiceStatusV2.class).setHdfsStatus(hdfsStatus.getAvroRecord(AvroHdfsStatus.class));
    ns2Status.getAvroRecord(AvroNameServiceStatusV2.class).setHdfsStatus(hdfsStatus.getAvroRecord(AvroHdfsStatus.class));
    records.put(ns1SubjectRecordId.toString(), ns1Status.encode());
    records.put(ns2SubjectRecordId.toString(), ns2Status.encode());
    testHealthCheck(ns1Subject, runner, instant, records, NO_METRICS, Summary.RED,
                    descriptorPlus);
    testHealthCheck(ns2Subject, runner, instant, records, NO_METRICS, Summary.RED,
                    descriptorPlus);
  }

  /**
   * The upgrade status, role state and start time all arrive as metrics, with no records.
   * FINALIZED gives GREEN. Enum values are cast to double because the metric map holds doubles.
   */
  @Test
  public void testHdfsUpgradeStatusFinalized() throws Exception {
    // A ROLE_START_TIME of 1000 ms is one second after the epoch, so the role has been running for
    // a long time compared with the current instant.
    testHealthCheck(CDH_NN_SUBJECT, new NameNodeUpgradeStatusRunner(), new Instant(),
                    NO_SUBJECT_RECORDS, ImmutableMap.of(MetricEnum.HDFS_UPGRADE_STATUS,
                                                 (double)HdfsUpgradeStatus.FINALIZED.value,
                                                 MetricEnum.SCM_ROLE_STATE,
                                                 (double)RoleState.RUNNING.value,
                                                 MetricEnum.ROLE_START_TIME,
                                                 1000D),
                    Summary.GREEN);
  }

  /**
   * Same inputs as the finalized case except for the upgrade status. NOT_FINALIZED gives YELLOW, a
   * warning rather than RED.
   */
  @Test
  public void testHdfsUpgradeStatusUnfinalized() throws Exception {
    testHealthCheck(CDH_NN_SUBJECT, new NameNodeUpgradeStatusRunner(), new Instant(),
                    NO_SUBJECT_RECORDS, ImmutableMap.of(MetricEnum.HDFS_UPGRADE_STATUS,
                                                        (double)HdfsUpgradeStatus.NOT_FINALIZED.value,
                                                        MetricEnum.SCM_ROLE_STATE,
                                                        (double)RoleState.RUNNING.value,
                                                        MetricEnum.ROLE_START_TIME,
                                                        1000D),
                    Summary.YELLOW);
  }

  /**
   * UNKNOWN gives NOT_AVAIL, a separate outcome from any colour result.
   */
  @Test
  public void testHdfsUpgradeStatusUnknown() throws Exception {
    testHealthCheck(CDH_NN_SUBJECT, new NameNodeUpgradeStatusRunner(), new Instant(),
                    NO_SUBJECT_RECORDS, ImmutableMap.of(MetricEnum.HDFS_UPGRADE_STATUS,
                                                        (double)HdfsUpgradeStatus.UNKNOWN.value,
                                                        MetricEnum.SCM_ROLE_STATE,
                                                        (double)RoleState.RUNNING.value,
                                                        MetricEnum.ROLE_START_TIME,
                                                        1000D),
                    Summary.NOT_AVAIL);
  }

  /**
   * The rolling-upgrade status comes from the NameNode record, not from metrics. FINALIZED gives
   * GREEN and NOT_FINALIZED gives YELLOW. The subject is fixed at CDH5_1_0 instead of the lowest
   * supported release used elsewhere.
   */
  @Test
  public void testHdfsNameNodeRollingUpgradeStatus() throws Exception {
    Instant instant = new Instant();
    HealthTestSubject subject = new HealthTestSubject(MonitoringTypes.NAMENODE_SUBJECT_TYPE, "roleName",
        CdhReleases.CDH5_1_0);

    // The id is built from the subject's context key and the NameNode type, not with
    // getIdForSubject. Both records in this test are stored under it.
    SubjectRecordId subjectRecordId = SubjectRecordId
        .createForSubjectType(subject.getContextKey(), MonitoringTypes.NAMENODE_SUBJECT_TYPE);

    Map<String, byte[]> records = Maps.newHashMap();

    NameNodeStatus status = (NameNodeStatus) StatusUtil
        .createUnknownStatus(MonitoringTypes.NAMENODE_SUBJECT_TYPE);
    status.setScmRoleState(RoleState.RUNNING);
    // The Avro field takes the enum's numeric value.
    status.getAvroRecord(AvroNameNodeStatus.class).setRollingUpgradeStatus(
        HdfsRollingUpgradeStatus.FINALIZED.value);

    records.put(subjectRecordId.toString(), status.encode());

    testHealthCheck(subject, new NameNodeRollingUpgradeStatusRunner(), instant, records, NO_METRICS,
        Summary.GREEN);

    // The second case builds a new status instead of changing the first one, and its encoded bytes
    // replace the earlier entry under the same key.
    status = (NameNodeStatus) StatusUtil
        .createUnknownStatus(MonitoringTypes.NAMENODE_SUBJECT_TYPE);
    status.setScmRoleState(RoleState.RUNNING);
    status.getAvroRecord(AvroNameNodeStatus.class).setRollingUpgradeStatus(
        HdfsRollingUpgradeStatus.NOT_FINALIZED.value);

    records.put(subjectRecordId.toString(), status.encode());
    instant = instant.plus(1000);

    testHealthCheck(subject, new NameNodeRollingUpgradeStatusRunner(), instant, records, NO_METRICS,
        Summary.YELLOW);
  }

  /**
   * Volume failures come in as a metric, with the role reported BUSY and started at 1000 ms. Zero
   * failures give GREEN, and a single failure is enough for RED.
   */
  @Test
  public void testDatanodeVolumeFailures() throws Exception {
    Instant instant = new Instant();
    HealthTestSubject subject = new HealthTestSubject(MonitoringTypes.DATANODE_SUBJECT_TYPE,
        "roleName", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);

    testHealthCheck(subject, new DataNodeVolumeFailuresRunner(), instant, NO_SUBJECT_RECORDS,
        ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, (double) RoleState.BUSY.value, MetricEnum.ROLE_START_TIME,
            1000D, MetricEnum.VOLUME_FAILURES, 0D),
        Summary.GREEN);

    instant = instant.plus(1000);

    testHealthCheck(subject, new DataNodeVolumeFailuresRunner(), instant, NO_SUBJECT_RECORDS,
        ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, (double) RoleState.BUSY.value, MetricEnum.ROLE_START_TIME,
            1000D, MetricEnum.VOLUME_FAILURES, 1D),
        Summary.RED);
  }

  /**
   * DataNode block count runner: 300000 blocks give GREEN, and doubling to 600000 gives YELLOW.
   * There is no RED step.
   */
  @Test
  public void testDatanodeBlockCountPost45() throws Exception {
    Instant instant = new Instant();
    HealthTestSubject subject = new HealthTestSubject(MonitoringTypes.DATANODE_SUBJECT_TYPE,
        "roleName", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);

    testHealthCheck(subject, new DataNodeBlockCountRunner(), instant, NO_SUBJECT_RECORDS,
        ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, (double) RoleState.BUSY.value, MetricEnum.ROLE_START_TIME,
            1000D, MetricEnum.BLOCKS_TOTAL, 300000D),
        Summary.GREEN);

    instant = instant.plus(1000);

    testHealthCheck(subject, new DataNodeBlockCountRunner(), instant, NO_SUBJECT_RECORDS,
        ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, (double) RoleState.BUSY.value, MetricEnum.ROLE_START_TIME,
            1000D, MetricEnum.BLOCKS_TOTAL, 600000D),
        Summary.YELLOW);
  }

  /**
   * Checks NameNode directory failures. Directory health is read from DIRECTORY_STATUS points
   * written to tStore under each directory's entity, and the directory list comes from the
   * descriptor config. Both ACTIVE gives GREEN; both FAILED one second later gives RED.
   */
  @Test
  public void testNameNodeDirectoryFailures() throws Exception {
    Instant instant = new Instant();

    SubjectRecordId nameNodeId = ReadOnlyScmDescriptorPlus.getIdForSubject(CDH_NN_SUBJECT);

    NameNodeStatus nameNodeStatus = (NameNodeStatus) StatusUtil
        .createUnknownStatus(MonitoringTypes.NAMENODE_SUBJECT_TYPE);
    nameNodeStatus.setScmRoleState(RoleState.RUNNING);
    // The NameNode record is RUNNING and ACTIVE. It stays the same across both checks, so only the
    // directory points change.
    nameNodeStatus.getAvroRecord(AvroNameNodeStatus.class).setHaState(NameNodeHAState.ACTIVE.value);

    Map<String, byte[]> records = Maps.newHashMap();
    records.put(nameNodeId.toString(), nameNodeStatus.encode());

    // An ACTIVE status is written for each of the two paths. getOrCreateRoleDirectory keys the
    // entity by path under the NameNode's context key, so the second loop gets the same entity
    // back.
    for (String directory : ImmutableList.of("/data/1/dfs/nn", "/data/2/dfs/nn")) {
      TimeSeriesMetadataStore.TimeSeriesEntity directoryEntity = TimeSeriesEntityBuilder.getOrCreateRoleDirectory(
          tStore, directory, CDH_NN_SUBJECT.getContextKey());

      tStore.write(directoryEntity, instant, ImmutableMap.of(MetricEnum.DIRECTORY_STATUS,
          (double) DirectoryStatus.ACTIVE.value));
    }

    // The config lists the same two paths, comma-separated, for role my_hdfs-NAMENODE-3 in service
    // my_hdfs, matching the entities written above.
    ScmDescriptor descriptor = createScmDescriptor();
    descriptor.addConfig("dfs_name_dir_list", "/data/1/dfs/nn,/data/2/dfs/nn", "my_hdfs",
        "my_hdfs-NAMENODE-3");
    ReadOnlyScmDescriptorPlus descriptorPlus = new ReadOnlyScmDescriptorPlus(descriptor);

    // descriptorPlus is passed explicitly so the runner sees this dfs_name_dir_list and not the
    // inherited descriptor.
    testHealthCheck(CDH_NN_SUBJECT, new NameNodeDirectoryFailuresRunner(), instant, records,
        ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, (double) RoleState.BUSY.value, MetricEnum.ROLE_START_TIME,
            1000D), Summary.GREEN, descriptorPlus);

    instant = instant.plus(1000);

    // One second later both directories are written as FAILED. The earlier ACTIVE points stay in
    // the store at the older instant.
    for (String directory : ImmutableList.of("/data/1/dfs/nn", "/data/2/dfs/nn")) {
      TimeSeriesMetadataStore.TimeSeriesEntity directoryEntity = TimeSeriesEntityBuilder.getOrCreateRoleDirectory(
          tStore, directory, CDH_NN_SUBJECT.getContextKey());

      tStore.write(directoryEntity, instant, ImmutableMap.of(MetricEnum.DIRECTORY_STATUS,
          (double) DirectoryStatus.FAILED.value));
    }

    testHealthCheck(CDH_NN_SUBJECT, new NameNodeDirectoryFailuresRunner(), instant, records,
        ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, (double) RoleState.BUSY.value, MetricEnum.ROLE_START_TIME,
            1000D), Summary.RED, descriptorPlus);
  }

  /**
   * Uses the same capacity figures as the service-level free-space test, applied to a DataNode
   * with role-state metrics added. 30 of 100 used gives GREEN and 95 of 100 gives RED.
   */
  @Test
  public void testDatanodeFreeSpaceRemaining() throws Exception {
    Instant instant = new Instant();
    testHealthCheck(CDH_DN_SUBJECT, new DataNodeFreeSpaceRunner(), instant, NO_SUBJECT_RECORDS,
        ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, (double) RoleState.BUSY.value, MetricEnum.ROLE_START_TIME,
            1000D, MetricEnum.DFS_CAPACITY, 100D,
            MetricEnum.DFS_CAPACITY_USED, 20D, MetricEnum.DFS_CAPACITY_USED_NON_HDFS,
            10D),
        Summary.GREEN);

    instant = instant.plus(1000);

    testHealthCheck(CDH_DN_SUBJECT, new DataNodeFreeSpaceRunner(), instant, NO_SUBJECT_RECORDS,
        ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, (double) RoleState.BUSY.value, MetricEnum.ROLE_START_TIME,
            1000D, MetricEnum.DFS_CAPACITY, 100D,
            MetricEnum.DFS_CAPACITY_USED, 55D, MetricEnum.DFS_CAPACITY_USED_NON_HDFS,
            40D),
        Summary.RED);
  }

  /**
   * Checks NameNode RPC latency from per-operation counts and average times. A zero baseline is
   * written to tStore first. One op at average 1 gives GREEN, two ops at average 10000000 give
   * RED, and the same values after a long gap give DISABLED.
   */
  @Test
  public void testNameNodeRpcLatency() throws Exception {
    // The current time is cut to a whole second and then 1 ms is taken off. Starting from
    // 12,345,678 ms, this gives 12,344,999. The later checks then fall at 12,345,999, 12,346,999
    // and 12,647,000.
    Instant instant = new Instant(Instant.now().getMillis() / 1000 * 1000 - 1);
    // The subject type is built from the service and role type names, not from a MonitoringTypes
    // constant.
    HealthTestSubject subject = new HealthTestSubject(SubjectType.fromRoleType("HDFS", 
              "NAMENODE"), "my_hdfs-NAMENODE-3", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    // The zero counts and times are written straight to tStore at the first instant, before any
    // check runs. This gives the later samples an earlier point in the same series.
    TimeSeriesMetadataStore.TimeSeriesEntity entity = getEntityForSubject(subject);
    tStore.write(entity, instant, ImmutableMap.of(MetricEnum.RPC_QUEUE_TIME_NUM_OPS, 0.0,
        MetricEnum.RPC_QUEUE_TIME_AVG_TIME, 0.0, MetricEnum.RPC_PROCESSING_TIME_NUM_OPS,
        0.0, MetricEnum.RPC_PROCESSING_TIME_AVG_TIME, 0.0));

    instant = instant.plus(1000);

    // Each count is 1 and each average time is 1, and the expected result is GREEN.
    testHealthCheck(subject, new NameNodeHadoopRpcLatencyRunner(), instant, NO_SUBJECT_RECORDS,
        ImmutableMap.<MetricEnum, Double>builder().put(MetricEnum.SCM_ROLE_STATE, (double) RoleState.BUSY.value)
            .put(MetricEnum.ROLE_START_TIME, 1000D).put(MetricEnum.RPC_QUEUE_TIME_NUM_OPS, 1D)
            .put(MetricEnum.RPC_QUEUE_TIME_AVG_TIME, 1D).put(MetricEnum.RPC_PROCESSING_TIME_NUM_OPS, 1D)
            .put(MetricEnum.RPC_PROCESSING_TIME_AVG_TIME, 1D).build(),
        Summary.GREEN);

    instant = instant.plus(1000);

    // The op counts rise to 2 and both average times are 10000000, giving RED.
    testHealthCheck(subject, new NameNodeHadoopRpcLatencyRunner(), instant, NO_SUBJECT_RECORDS,
        ImmutableMap.<MetricEnum, Double>builder().put(MetricEnum.SCM_ROLE_STATE, (double) RoleState.BUSY.value)
            .put(MetricEnum.ROLE_START_TIME, 1000D).put(MetricEnum.RPC_QUEUE_TIME_NUM_OPS, 2D)
            .put(MetricEnum.RPC_QUEUE_TIME_AVG_TIME, 10000000D).put(MetricEnum.RPC_PROCESSING_TIME_NUM_OPS, 2D)
            .put(MetricEnum.RPC_PROCESSING_TIME_AVG_TIME, 10000000D).build(),
        Summary.RED);

    // The time moves forward 300001 ms, just over five minutes. The metric values are the same as
    // in the RED step, and the expected result is DISABLED.
    instant = instant.plus(300001);

    testHealthCheck(subject, new NameNodeHadoopRpcLatencyRunner(), instant, NO_SUBJECT_RECORDS,
        ImmutableMap.<MetricEnum, Double>builder().put(MetricEnum.SCM_ROLE_STATE, (double) RoleState.BUSY.value)
            .put(MetricEnum.ROLE_START_TIME, 1000D).put(MetricEnum.RPC_QUEUE_TIME_NUM_OPS, 2D)
            .put(MetricEnum.RPC_QUEUE_TIME_AVG_TIME, 10000000D).put(MetricEnum.RPC_PROCESSING_TIME_NUM_OPS, 2D)
            .put(MetricEnum.RPC_PROCESSING_TIME_AVG_TIME, 10000000D).build(),
        Summary.DISABLED);
  }

  /**
   * Checks the checkpoint-age runner in two setups: an ACTIVE NameNode with a STANDBY peer, and an
   * ACTIVE NameNode with a SecondaryNameNode. Few edits and a recent checkpoint give GREEN. Either
   * the transaction count or the checkpoint age at 1e11 gives RED. A recently started
   * SecondaryNameNode or a standby NameNode gives no RED result. Threshold configs can then switch
   * off one check or both.
   */
  @Test
  public void testHACheckpointAge() throws Exception {
    Instant instant = new Instant();

    SubjectRecordId nameNode1Id = ReadOnlyScmDescriptorPlus.getIdForSubject(CDH_NN_SUBJECT);
    SubjectRecordId nameNode2Id = ReadOnlyScmDescriptorPlus.getIdForSubject(CDH_NN2_SUBJECT);
    SubjectRecordId hdfsId = ReadOnlyScmDescriptorPlus.getIdForSubject(CDH_HDFS_SUBJECT);

    NameNodeStatus nameNode1Status = (NameNodeStatus) StatusUtil
        .createUnknownStatus(MonitoringTypes.NAMENODE_SUBJECT_TYPE);
    nameNode1Status.setScmRoleState(RoleState.RUNNING);
    // NameNode 1 is ACTIVE and names my_hdfs as its service. That links this role record to the
    // HDFS service record stored under hdfsId.
    nameNode1Status.getAvroRecord(AvroNameNodeStatus.class).setHaState(NameNodeHAState.ACTIVE.value);
    nameNode1Status.getAvroRecord(AvroNameNodeStatus.class).getRoleStatus().setServiceName(CDH_HDFS_SUBJECT.getContextKey());

    NameNodeStatus nameNode2Status = (NameNodeStatus) StatusUtil
        .createUnknownStatus(MonitoringTypes.NAMENODE_SUBJECT_TYPE);
    nameNode2Status.setScmRoleState(RoleState.RUNNING);
    // NameNode 2 is the STANDBY peer. Its record sits in the first map only.
    nameNode2Status.getAvroRecord(AvroNameNodeStatus.class).setHaState(NameNodeHAState.STANDBY.value);

    ServiceStatus hdfsStatus = (ServiceStatus)StatusUtil.createUnknownStatus(MonitoringTypes.HDFS_SUBJECT_TYPE);
    // Two GREEN, RUNNING NameNodes are listed by the same names as CDH_NN_SUBJECT and
    // CDH_NN2_SUBJECT.
    hdfsStatus.getAvroRecord(AvroHdfsStatus.class).getServiceStatus().setRoleTypeSummaries(ImmutableMap.of("NAMENODE", 
        AvroRoleTypeSummary.newBuilder()
        .setCountByHealth(ImmutableMap.of(Integer.toString(HealthTestResult.Summary.GREEN.value), 2))
        .setCountByRoleState(ImmutableMap.of(Integer.toString(RoleState.RUNNING.value), 2))
        .setRoleNames(ImmutableList.of("my_hdfs-NAMENODE-3", "my_hdfs-NAMENODE-27"))
        .build()));
        
    // This map holds three records: both NameNodes and the service.
    Map<String, byte[]> records = Maps.newHashMap();
    records.put(nameNode1Id.toString(), nameNode1Status.encode());
    records.put(nameNode2Id.toString(), nameNode2Status.encode());
    records.put(hdfsId.toString(), hdfsStatus.encode());

    // Few edits and a recent checkpoint
    testHealthCheck(CDH_NN_SUBJECT, new NameNodeHACheckpointAgeRunner(), instant, records,
        ImmutableMap.of(MetricEnum.TRANSACTIONS_SINCE_LAST_CHECKPOINT, 100D,
                        MetricEnum.NN_TIME_SINCE_LAST_CHECKPOINT, 100D),
        Summary.GREEN);

    instant = instant.plus(Duration.standardSeconds(1));

    // Out of date checkpointing: 
    testHealthCheck(CDH_NN_SUBJECT, new NameNodeHACheckpointAgeRunner(), instant, records,
        ImmutableMap.<MetricEnum, Double>of(MetricEnum.TRANSACTIONS_SINCE_LAST_CHECKPOINT, 100D,
                                     MetricEnum.NN_TIME_SINCE_LAST_CHECKPOINT, 100D * 1000 * 1000 * 1000),
        Summary.RED);

    // Here the 1e11 value (100 * 1000 * 1000 * 1000) is the transaction count, and the age is only
    // 100. The expected result is still RED.
    instant = instant.plus(Duration.standardSeconds(1));

    // Out of date checkpointing: 
    testHealthCheck(CDH_NN_SUBJECT, new NameNodeHACheckpointAgeRunner(), instant, records,
        ImmutableMap.<MetricEnum, Double>of(MetricEnum.TRANSACTIONS_SINCE_LAST_CHECKPOINT, 100D * 1000 * 1000 * 1000,
                                 MetricEnum.NN_TIME_SINCE_LAST_CHECKPOINT, 100D),
        Summary.RED);

    // Now, test the case where we don't have a standby NN, but with a SNN attached to the active NN
    SubjectRecordId secondaryNameNodeId = ReadOnlyScmDescriptorPlus.getIdForSubject(CDH_SNN_SUBJECT);
    // The SecondaryNameNode status is a plain RoleStatus in RUNNING state. It is stored under
    // CDH_SNN_SUBJECT's record id.
    RoleStatus secondaryNameNodeStatus = (RoleStatus) StatusUtil.createUnknownStatus(MonitoringTypes.SECONDARYNAMENODE_SUBJECT_TYPE);
    secondaryNameNodeStatus.setScmRoleState(RoleState.RUNNING);

    // The service summary now lists one NameNode and one SecondaryNameNode, and no standby
    // NameNode.
    hdfsStatus.getAvroRecord(AvroHdfsStatus.class).getServiceStatus().setRoleTypeSummaries(ImmutableMap.of(
        "NAMENODE",  AvroRoleTypeSummary.newBuilder()
        .setCountByHealth(ImmutableMap.of(Integer.toString(HealthTestResult.Summary.GREEN.value), 1))
        .setCountByRoleState(ImmutableMap.of(Integer.toString(RoleState.RUNNING.value), 1))
        .setRoleNames(ImmutableList.of("my_hdfs-NAMENODE-3"))
        .build(),
      "SECONDARYNAMENODE", AvroRoleTypeSummary.newBuilder()
      .setCountByHealth(ImmutableMap.of(Integer.toString(HealthTestResult.Summary.GREEN.value), 1))
      .setCountByRoleState(ImmutableMap.of(Integer.toString(RoleState.RUNNING.value), 1))
      .setRoleNames(ImmutableList.of("my_hdfs-SECONDARYNAMENODE-1"))
      .build()));

    // A new map is built so that NameNode 2's record from the HA case is no longer present.
    records = Maps.newHashMap();
    records.put(nameNode1Id.toString(), nameNode1Status.encode());
    records.put(secondaryNameNodeId.toString(), secondaryNameNodeStatus.encode());
    records.put(hdfsId.toString(), hdfsStatus.encode());

    // Few edits and a recent checkpoint
    instant = instant.plus(Duration.standardSeconds(1));
    testHealthCheck(CDH_NN_SUBJECT, new NameNodeHACheckpointAgeRunner(), instant, records,
        ImmutableMap.of(MetricEnum.TRANSACTIONS_SINCE_LAST_CHECKPOINT, 100D, 
                        MetricEnum.NN_TIME_SINCE_LAST_CHECKPOINT, 100D),
        Summary.GREEN);

    // Out of date checkpointing: 100 edits since checkpoint, but a very old checkpoint
    instant = instant.plus(Duration.standardSeconds(1));
    // In this setup too, a 1e11 checkpoint age with only 100 transactions gives RED.
    testHealthCheck(CDH_NN_SUBJECT, new NameNodeHACheckpointAgeRunner(), instant, records,
        ImmutableMap.of(MetricEnum.TRANSACTIONS_SINCE_LAST_CHECKPOINT, 100D,
                        MetricEnum.NN_TIME_SINCE_LAST_CHECKPOINT, 100D * 1000 * 1000 * 1000),
        Summary.RED);

    // Out of date checkpointing: 100B edits since checkpoint with a recent checkpoint
    instant = instant.plus(Duration.standardSeconds(1));
    // The reverse case: 1e11 transactions with a small age also gives RED with a
    // SecondaryNameNode.
    testHealthCheck(CDH_NN_SUBJECT, new NameNodeHACheckpointAgeRunner(), instant, records, 
                    ImmutableMap.<MetricEnum, Double>of(MetricEnum.TRANSACTIONS_SINCE_LAST_CHECKPOINT, 100D * 1000 * 1000 * 1000,
                                                        MetricEnum.NN_TIME_SINCE_LAST_CHECKPOINT, 100D),
                    Summary.RED);

    // Don't send a red health result from a secondary namenode that has just started up.
    secondaryNameNodeStatus.setRoleStartTimeMillis(instant.minus(Duration.standardMinutes(10)).getMillis());
    // The SecondaryNameNode's start time was set to ten minutes before the instant, then the
    // instant moves one more second. It therefore has about ten minutes and one second of uptime
    // when the check runs.
    records = Maps.newHashMap();
    records.put(nameNode1Id.toString(), nameNode1Status.encode());
    records.put(secondaryNameNodeId.toString(), secondaryNameNodeStatus.encode());
    records.put(hdfsId.toString(), hdfsStatus.encode());
    instant = instant.plus(Duration.standardSeconds(1));
    // The checkpoint age is 1e11, which gave RED earlier, and the result is now GREEN. Only the
    // SecondaryNameNode's start time has changed.
    testHealthCheck(CDH_NN_SUBJECT, new NameNodeHACheckpointAgeRunner(), instant, records, 
                    ImmutableMap.of(MetricEnum.TRANSACTIONS_SINCE_LAST_CHECKPOINT, 100D,
                                    MetricEnum.NN_TIME_SINCE_LAST_CHECKPOINT, 100D * 1000 * 1000 * 1000),
                    Summary.GREEN);

    // Also, don't send a red health result when the name node is in standby.
    (nameNode1Status.getAvroRecord(AvroNameNodeStatus.class)).setHaState(NameNodeHAState.STANDBY.value);
    // NameNode 1 was set to STANDBY before this re-encode. With the same old checkpoint the
    // expected result becomes DISABLED.
    records = Maps.newHashMap();
    records.put(nameNode1Id.toString(), nameNode1Status.encode());
    records.put(secondaryNameNodeId.toString(), secondaryNameNodeStatus.encode());
    records.put(hdfsId.toString(), hdfsStatus.encode());
    instant = instant.plus(Duration.standardSeconds(1));
    testHealthCheck(CDH_NN_SUBJECT, new NameNodeHACheckpointAgeRunner(), instant, records,
        ImmutableMap.of(MetricEnum.TRANSACTIONS_SINCE_LAST_CHECKPOINT, 100D,
                        MetricEnum.NN_TIME_SINCE_LAST_CHECKPOINT, 100D * 1000 * 1000 * 1000),
        Summary.DISABLED);

    // Disabling one threshold ignores that check; with both disabled the health test is disabled.
    ReadOnlyScmDescriptorPlus cached = scmDescriptor;
    // scmDescriptor is replaced three times below. The finally block restores the saved descriptor
    // even when an assertion in between fails.
    try {
      // Both numeric arguments are -2 and the last argument is false. The toString form becomes
      // the config value added below.
      DualPercentThreshold disabledAgeThresholds = new DualPercentThreshold(-2D, -2D,
          HdfsThresholdConstants.NAMENODE_CHECKPOINT_AGE_RELATION, false);
      DualPercentThreshold disabledTransactionsThresholds = new DualPercentThreshold(-2D, -2D,
          HdfsThresholdConstants.NAMENODE_CHECKPOINT_TRANSACTIONS_RELATION, false);
      
      // NameNode 1 is put back to ACTIVE and the SecondaryNameNode start time is cleared to -1.
      // This takes away the standby and recent-start cases above as a reason for the results that
      // follow.
      nameNode1Status.getAvroRecord(AvroNameNodeStatus.class).setHaState(NameNodeHAState.ACTIVE.value);
      secondaryNameNodeStatus.setRoleStartTimeMillis(-1);
      records = Maps.newHashMap();
      records.put(nameNode1Id.toString(), nameNode1Status.encode());
      records.put(secondaryNameNodeId.toString(), secondaryNameNodeStatus.encode());
      records.put(hdfsId.toString(), hdfsStatus.encode());
      // A fresh descriptor for each case means each case carries only the threshold config added
      // for it. The checks below pass no descriptor argument.
      ScmDescriptor descriptor = createScmDescriptor();
      scmDescriptor = new ReadOnlyScmDescriptorPlus(descriptor);
      // Only the age thresholds are set, on role my_hdfs-NAMENODE-3. A 1e11 age with 100
      // transactions gave RED before and now gives GREEN.
      descriptor.addConfig(HdfsThresholdConstants.NAMENODE_CHECKPOINT_AGE_THRESHOLDS_NAME,
          disabledAgeThresholds.toString(), "my_hdfs", "my_hdfs-NAMENODE-3");

      instant = instant.plus(Duration.standardSeconds(1));
      testHealthCheck(CDH_NN_SUBJECT, new NameNodeHACheckpointAgeRunner(), instant, records,
          ImmutableMap.of(MetricEnum.TRANSACTIONS_SINCE_LAST_CHECKPOINT, 100D,
              MetricEnum.NN_TIME_SINCE_LAST_CHECKPOINT, 100D * 1000 * 1000 * 1000),
          Summary.GREEN);

      descriptor = createScmDescriptor();
      scmDescriptor = new ReadOnlyScmDescriptorPlus(descriptor);
      // Only the transaction thresholds are set. 1e11 transactions with an age of 100 now gives
      // GREEN, which mirrors the previous case.
      descriptor.addConfig(HdfsThresholdConstants.NAMENODE_CHECKPOINT_TRANSACTIONS_THRESHOLDS_NAME,
          disabledTransactionsThresholds.toString(), "my_hdfs", "my_hdfs-NAMENODE-3");

      instant = instant.plus(Duration.standardSeconds(1));
      testHealthCheck(CDH_NN_SUBJECT, new NameNodeHACheckpointAgeRunner(), instant, records,
          ImmutableMap.of(MetricEnum.TRANSACTIONS_SINCE_LAST_CHECKPOINT, 100D * 1000 * 1000 * 1000,
              MetricEnum.NN_TIME_SINCE_LAST_CHECKPOINT, 100D),
          Summary.GREEN);

      descriptor = createScmDescriptor();
      scmDescriptor = new ReadOnlyScmDescriptorPlus(descriptor);
      // Both threshold configs are set. With both values at 1e11, the result is DISABLED, not a
      // colour.
      descriptor.addConfig(HdfsThresholdConstants.NAMENODE_CHECKPOINT_AGE_THRESHOLDS_NAME,
          disabledAgeThresholds.toString(), "my_hdfs", "my_hdfs-NAMENODE-3");
      descriptor.addConfig(HdfsThresholdConstants.NAMENODE_CHECKPOINT_TRANSACTIONS_THRESHOLDS_NAME,
          disabledTransactionsThresholds.toString(), "my_hdfs", "my_hdfs-NAMENODE-3");

      instant = instant.plus(Duration.standardSeconds(1));
      testHealthCheck(CDH_NN_SUBJECT, new NameNodeHACheckpointAgeRunner(), instant, records,
          ImmutableMap.of(MetricEnum.TRANSACTIONS_SINCE_LAST_CHECKPOINT, 100D * 1000 * 1000 * 1000,
              MetricEnum.NN_TIME_SINCE_LAST_CHECKPOINT, 100D * 1000 * 1000 * 1000),
          Summary.DISABLED);

    } finally {
      // The restore always runs, so code after this test method sees the descriptor that was in
      // place before it.
      scmDescriptor = cached;
    }
  }

  /**
   * The safe-mode status comes in as a metric, with the role BUSY and started long ago at 1000 ms.
   * NOT_IN_SAFE_MODE gives GREEN and IN_SAFE_MODE gives RED.
   */
  @Test
  public void testNameNodeSafeMode() throws Exception {
    Instant instant = new Instant();

    testHealthCheck(CDH_NN_SUBJECT, new NameNodeSafeModeRunner(), instant, NO_SUBJECT_RECORDS,
        ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, (double) RoleState.BUSY.value, MetricEnum.ROLE_START_TIME,
            1000D, MetricEnum.HDFS_SAFE_MODE,
            (double) NameNodeSafeModeStatus.NOT_IN_SAFE_MODE.value),
        Summary.GREEN);

    instant = instant.plus(1000);

    testHealthCheck(CDH_NN_SUBJECT, new NameNodeSafeModeRunner(), instant, NO_SUBJECT_RECORDS, 
        ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, (double) RoleState.BUSY.value, MetricEnum.ROLE_START_TIME,
            1000D, MetricEnum.HDFS_SAFE_MODE,
            (double) NameNodeSafeModeStatus.IN_SAFE_MODE.value),
        Summary.RED);
  }

  /**
   * The same IN_SAFE_MODE input gives DISABLED shortly after start and RED once the role has run
   * for longer. Uptime is controlled through ROLE_START_TIME against the instant.
   */
  @Test
  public void testNameNodeSafeModeNearStart() throws Exception {
    Instant instant = new Instant();
    // The start is 45 seconds before the first instant. For example, with the instant at 1,000,000
    // ms the start time is 955,000.
    double startTime = instant.minus(Duration.standardSeconds(45)).getMillis();

    testHealthCheck(CDH_NN_SUBJECT, new NameNodeSafeModeRunner(), instant, NO_SUBJECT_RECORDS,
                    ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, (double) RoleState.BUSY.value,
                                    MetricEnum.ROLE_START_TIME, startTime,
                                    MetricEnum.HDFS_SAFE_MODE,
                                    (double) NameNodeSafeModeStatus.IN_SAFE_MODE.value),
                    Summary.DISABLED);

    // The new start is 9 minutes before the original instant, and the instant then moves 10
    // minutes forward, so the role has run for 19 minutes at the second check.
    startTime = instant.minus(Duration.standardMinutes(9)).getMillis();
    instant = instant.plus(Duration.standardMinutes(10));

    testHealthCheck(CDH_NN_SUBJECT, new NameNodeSafeModeRunner(), instant, NO_SUBJECT_RECORDS,
                    ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, (double) RoleState.BUSY.value,
                                    MetricEnum.ROLE_START_TIME, startTime,
                                    MetricEnum.HDFS_SAFE_MODE,
                                    (double) NameNodeSafeModeStatus.IN_SAFE_MODE.value),
                    Summary.RED);
  }

  /**
   * UNKNOWN gives NOT_AVAIL both 45 seconds after start and with a start time long in the past.
   * The unknown status decides the result regardless of uptime.
   */
  @Test
  public void testNameNodeSafeModeUnknown() throws Exception {
    Instant instant = new Instant();

    testHealthCheck(CDH_NN_SUBJECT, new NameNodeSafeModeRunner(), instant, NO_SUBJECT_RECORDS,
        ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, (double) RoleState.BUSY.value, 
                        MetricEnum.ROLE_START_TIME, (double) instant.minus(Duration.standardSeconds(45)).getMillis(),
                        MetricEnum.HDFS_SAFE_MODE,
            (double) NameNodeSafeModeStatus.UNKNOWN.value),
        Summary.NOT_AVAIL);

    instant = instant.plus(1000);

    testHealthCheck(CDH_NN_SUBJECT, new NameNodeSafeModeRunner(), instant, NO_SUBJECT_RECORDS,
        ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, (double) RoleState.BUSY.value, MetricEnum.ROLE_START_TIME,
            1000D, MetricEnum.HDFS_SAFE_MODE,
            (double) NameNodeSafeModeStatus.UNKNOWN.value),
        Summary.NOT_AVAIL);
  }

  /**
   * Runs the JournalNode sync runner on one record that is changed between checks. IN_SYNC gives
   * GREEN, OUT_OF_SYNC gives RED, UNKNOWN gives NOT_AVAIL and NO_ACTIVE_NAMENODE gives DISABLED. A
   * freshly started JournalNode that is out of sync also gives DISABLED.
   */
  @Test
  public void testJournalNodeSyncStatus() throws Exception {
    Instant instant = new Instant();

    SubjectRecordId subjectRecordId = ReadOnlyScmDescriptorPlus.getIdForSubject(CDH_JN_SUBJECT);

    JournalNodeStatus journalNodeStatus = (JournalNodeStatus) StatusUtil
        .createUnknownStatus(MonitoringTypes.JOURNALNODE_SUBJECT_TYPE);
    journalNodeStatus.setScmRoleState(RoleState.RUNNING);
    // The sync status is stored as the enum's numeric value in the JournalNode Avro record.
    journalNodeStatus.getAvroRecord(AvroJournalNodeStatus.class).setSyncStatus(JournalNodeSyncStatus.IN_SYNC.value);

    Map<String, byte[]> records = Maps.newHashMap();
    records.put(subjectRecordId.toString(), journalNodeStatus.encode());

    testHealthCheck(CDH_JN_SUBJECT, new JournalNodeSyncStatusRunner(), instant, records, NO_METRICS,
        Summary.GREEN);

    journalNodeStatus.getAvroRecord(AvroJournalNodeStatus.class)
        .setSyncStatus(JournalNodeSyncStatus.OUT_OF_SYNC.value);

    // Each change to the status object is followed by a new encode and put that replaces the entry
    // under the same id.
    records.put(subjectRecordId.toString(), journalNodeStatus.encode());
    instant = instant.plus(Duration.standardSeconds(1));

    testHealthCheck(CDH_JN_SUBJECT, new JournalNodeSyncStatusRunner(), instant, records, NO_METRICS,
        Summary.RED);

    journalNodeStatus.getAvroRecord(AvroJournalNodeStatus.class).setSyncStatus(JournalNodeSyncStatus.UNKNOWN.value);

    records.put(subjectRecordId.toString(), journalNodeStatus.encode());
    instant = instant.plus(Duration.standardSeconds(1));

    testHealthCheck(CDH_JN_SUBJECT, new JournalNodeSyncStatusRunner(), instant, records, NO_METRICS,
        Summary.NOT_AVAIL);

    journalNodeStatus.getAvroRecord(AvroJournalNodeStatus.class).setSyncStatus(JournalNodeSyncStatus.NO_ACTIVE_NAMENODE.value);

    records.put(subjectRecordId.toString(), journalNodeStatus.encode());
    instant = instant.plus(Duration.standardSeconds(1));

    testHealthCheck(CDH_JN_SUBJECT, new JournalNodeSyncStatusRunner(), instant, records, NO_METRICS,
        Summary.DISABLED);

    // The health test is disabled if the JournalNode was started too recently.
    journalNodeStatus.getAvroRecord(AvroJournalNodeStatus.class).setSyncStatus(JournalNodeSyncStatus.OUT_OF_SYNC.value);
    (journalNodeStatus.getAvroRecord(AvroJournalNodeStatus.class)).getRoleStatus()
        .setRoleStartTimeMillis(instant.getMillis());

    // The start time is the instant before the one-second move, so the check sees one second of
    // uptime. OUT_OF_SYNC then gives DISABLED instead of the RED seen earlier.
    records.put(subjectRecordId.toString(), journalNodeStatus.encode());
    instant = instant.plus(Duration.standardSeconds(1));

    testHealthCheck(CDH_JN_SUBJECT, new JournalNodeSyncStatusRunner(), instant, records, NO_METRICS,
        Summary.DISABLED);
  }

  /**
   * Checks the NameNode's view of JournalNode sync. A STANDBY NameNode gives DISABLED. An ACTIVE
   * NameNode with no JOURNALNODE in the service summary also gives DISABLED. Once a JournalNode is
   * listed, IN_SYNC gives GREEN and OUT_OF_SYNC gives RED.
   */
  @Test
  public void testNameNodeJournalNodeSyncStatus() throws Exception {
    Instant instant = new Instant();

    SubjectRecordId nameNodeId = ReadOnlyScmDescriptorPlus.getIdForSubject(CDH_NN_SUBJECT);
    SubjectRecordId hdfsId = ReadOnlyScmDescriptorPlus.getIdForSubject(CDH_HDFS_SUBJECT);

    NameNodeStatus nameNodeStatus = (NameNodeStatus) StatusUtil
        .createUnknownStatus(MonitoringTypes.NAMENODE_SUBJECT_TYPE);
    nameNodeStatus.setScmRoleState(RoleState.RUNNING);
    // The NameNode starts in STANDBY and names my_hdfs as its service, linking it to the HDFS
    // record.
    nameNodeStatus.getAvroRecord(AvroNameNodeStatus.class).setHaState(NameNodeHAState.STANDBY.value);
    nameNodeStatus.getAvroRecord(AvroNameNodeStatus.class).getRoleStatus().setServiceName(CDH_HDFS_SUBJECT.getContextKey());

    ServiceStatus hdfsStatus = (ServiceStatus)StatusUtil.createUnknownStatus(MonitoringTypes.HDFS_SUBJECT_TYPE);
    hdfsStatus.getAvroRecord(AvroHdfsStatus.class).getServiceStatus().setRoleTypeSummaries(ImmutableMap.of("NAMENODE", 
        AvroRoleTypeSummary.newBuilder()
        .setCountByHealth(ImmutableMap.of(Integer.toString(HealthTestResult.Summary.GREEN.value), 1))
        .setCountByRoleState(ImmutableMap.of(Integer.toString(RoleState.RUNNING.value), 1))
        .setRoleNames(ImmutableList.of("my_hdfs-NAMENODE-3"))
        .build()));
        
    Map<String, byte[]> records = Maps.newHashMap();
    records.put(nameNodeId.toString(), nameNodeStatus.encode());
    records.put(hdfsId.toString(), hdfsStatus.encode());
    // In STANDBY the expected result is DISABLED.
    testHealthCheck(CDH_NN_SUBJECT, new NameNodeJournalNodesSyncStatusRunner(), instant, records,
        NO_METRICS, Summary.DISABLED);
    nameNodeStatus.getAvroRecord(AvroNameNodeStatus.class).setHaState(NameNodeHAState.ACTIVE.value);

    records.put(nameNodeId.toString(), nameNodeStatus.encode());
    instant = instant.plus(Duration.standardSeconds(1));
    // The NameNode is now ACTIVE, but the service summary still lists only NAMENODE, so the
    // expected result stays DISABLED.
    testHealthCheck(CDH_NN_SUBJECT, new NameNodeJournalNodesSyncStatusRunner(), instant, records,
        NO_METRICS, Summary.DISABLED);

    SubjectRecordId journalNodeId = ReadOnlyScmDescriptorPlus.getIdForSubject(CDH_JN_SUBJECT);

    // Only the JournalNode's sync status is set on this record. It is stored under
    // CDH_JN_SUBJECT's record id.
    JournalNodeStatus journalNodeStatus = (JournalNodeStatus) StatusUtil
        .createUnknownStatus(MonitoringTypes.JOURNALNODE_SUBJECT_TYPE);
    journalNodeStatus.getAvroRecord(AvroJournalNodeStatus.class).setSyncStatus(JournalNodeSyncStatus.IN_SYNC.value);

    // The summary now also lists my_hdfs-JOURNALNODE-2, the name of CDH_JN_SUBJECT, so the
    // NameNode check can find the JournalNode record.
    hdfsStatus.getAvroRecord(AvroHdfsStatus.class).getServiceStatus().setRoleTypeSummaries(ImmutableMap.of("NAMENODE", 
        AvroRoleTypeSummary.newBuilder()
        .setCountByHealth(ImmutableMap.of(Integer.toString(HealthTestResult.Summary.GREEN.value), 1))
        .setCountByRoleState(ImmutableMap.of(Integer.toString(RoleState.RUNNING.value), 1))
        .setRoleNames(ImmutableList.of("my_hdfs-NAMENODE-3"))
        .build(),
      "JOURNALNODE", AvroRoleTypeSummary.newBuilder()
      .setCountByHealth(ImmutableMap.of(Integer.toString(HealthTestResult.Summary.GREEN.value), 1))
      .setCountByRoleState(ImmutableMap.of(Integer.toString(RoleState.RUNNING.value), 1))
      .setRoleNames(ImmutableList.of("my_hdfs-JOURNALNODE-2"))
      .build()));

    records.put(journalNodeId.toString(), journalNodeStatus.encode());
    records.put(hdfsId.toString(), hdfsStatus.encode());
    instant = instant.plus(Duration.standardSeconds(1));
    // The service and JournalNode records have been replaced and the NameNode is ACTIVE. IN_SYNC
    // gives GREEN.
    testHealthCheck(CDH_NN_SUBJECT, new NameNodeJournalNodesSyncStatusRunner(), instant, records,
        NO_METRICS, Summary.GREEN);

    journalNodeStatus.getAvroRecord(AvroJournalNodeStatus.class)
        .setSyncStatus(JournalNodeSyncStatus.OUT_OF_SYNC.value);
    records.put(journalNodeId.toString(), journalNodeStatus.encode());
    instant = instant.plus(Duration.standardSeconds(1));
    // Changing only the JournalNode to OUT_OF_SYNC turns the NameNode's check RED.
    testHealthCheck(CDH_NN_SUBJECT, new NameNodeJournalNodesSyncStatusRunner(), instant, records,
        NO_METRICS, Summary.RED);
  }

  /**
   * Checks the HA NameNode runner on the service subject. With no NameNodes it gives RED. With one
   * NameNode it gives GREEN only when that NameNode is ACTIVE. With an active and a standby
   * NameNode, the active's health passes straight through, while an unhealthy standby lowers the
   * result only to YELLOW.
   */
  @Test
  public void testHighAvailability() throws Exception {
    // The runner is taken from the factory by descriptor and reused for every check in the test.
    HealthTestRunner runner = HealthTestRunnerFactory.getRunner(HdfsTestDescriptors.HDFS_HA_NAMENODE_HEALTH);

    Instant instant = new Instant();

    SubjectRecordId hdfsId = ReadOnlyScmDescriptorPlus.getIdForSubject(CDH_HDFS_SUBJECT);

    ServiceStatus hdfsStatus = (ServiceStatus)StatusUtil.createUnknownStatus(MonitoringTypes.HDFS_SUBJECT_TYPE);
    hdfsStatus.setScmServiceState(ServiceState.RUNNING);
    // An empty NAMENODE summary means no NameNodes exist, which the first check expects RED for.
    hdfsStatus.getAvroRecord(AvroHdfsStatus.class).getServiceStatus().setRoleTypeSummaries(ImmutableMap.of("NAMENODE", 
        AvroRoleTypeSummary.newBuilder()
        .setCountByHealth(ImmutableMap.<String, Integer>of())
        .setCountByRoleState(ImmutableMap.<String, Integer>of())
        .setRoleNames(ImmutableList.<String>of())
        .build()));

    Map<String, byte[]> records = Maps.newHashMap();
    records.put(hdfsId.toString(), hdfsStatus.encode());

    // No NameNodes
    testHealthCheck(CDH_HDFS_SUBJECT, runner, instant, records, NO_METRICS, Summary.RED);

    SubjectRecordId nameNode1Id = ReadOnlyScmDescriptorPlus.getIdForSubject(CDH_NN_SUBJECT);

    NameNodeStatus nameNode1Status = (NameNodeStatus) StatusUtil
        .createUnknownStatus(MonitoringTypes.NAMENODE_SUBJECT_TYPE);
    nameNode1Status.setScmRoleState(RoleState.RUNNING);
    // The role's own health summary is GREEN, so in the loop below only the HA state decides the
    // result.
    nameNode1Status.setRoleHealthSummary(Summary.GREEN);

    hdfsStatus.getAvroRecord(AvroHdfsStatus.class).getServiceStatus().setRoleTypeSummaries(ImmutableMap.of("NAMENODE", 
        AvroRoleTypeSummary.newBuilder()
        .setCountByHealth(ImmutableMap.of(Integer.toString(HealthTestResult.Summary.GREEN.value), 1))
        .setCountByRoleState(ImmutableMap.of(Integer.toString(RoleState.RUNNING.value), 1))
        .setRoleNames(ImmutableList.of("my_hdfs-NAMENODE-3"))
        .build()));

    // Every NameNodeHAState value is tried in turn. For instance, with STANDBY as the only
    // NameNode the expected result is RED, because no NameNode is active.
    for (NameNodeHAState state : NameNodeHAState.values()) {
      nameNode1Status.getAvroRecord(AvroNameNodeStatus.class).setHaState(state.value);
      records.put(nameNode1Id.toString(), nameNode1Status.encode());
      records.put(hdfsId.toString(), hdfsStatus.encode());

      // Each check runs one minute after the previous one.
      instant = instant.plus(Duration.standardMinutes(1));
      testHealthCheck(CDH_HDFS_SUBJECT, runner, instant, records, NO_METRICS,
                      state == NameNodeHAState.ACTIVE ? Summary.GREEN : Summary.RED);
    }

    // NameNode 1 is reset to RUNNING, ACTIVE and GREEN after the loop left it in the last enum
    // state.
    nameNode1Status.setScmRoleState(RoleState.RUNNING);
    nameNode1Status.getAvroRecord(AvroNameNodeStatus.class).setHaState(NameNodeHAState.ACTIVE.value);
    nameNode1Status.setRoleHealthSummary(Summary.GREEN);

    SubjectRecordId nameNode2Id = ReadOnlyScmDescriptorPlus.getIdForSubject(CDH_NN2_SUBJECT);

    NameNodeStatus nameNode2Status = (NameNodeStatus) StatusUtil
        .createUnknownStatus(MonitoringTypes.NAMENODE_SUBJECT_TYPE);
    nameNode2Status.setScmRoleState(RoleState.RUNNING);
    nameNode2Status.getAvroRecord(AvroNameNodeStatus.class).setHaState(NameNodeHAState.STANDBY.value);

    // The summary now lists both NameNodes as GREEN and RUNNING, by the names of CDH_NN_SUBJECT
    // and CDH_NN2_SUBJECT.
    hdfsStatus.getAvroRecord(AvroHdfsStatus.class).getServiceStatus().setRoleTypeSummaries(ImmutableMap.of("NAMENODE", 
        AvroRoleTypeSummary.newBuilder()
        .setCountByHealth(ImmutableMap.of(Integer.toString(HealthTestResult.Summary.GREEN.value), 2))
        .setCountByRoleState(ImmutableMap.of(Integer.toString(RoleState.RUNNING.value), 2))
        .setRoleNames(ImmutableList.of("my_hdfs-NAMENODE-3", "my_hdfs-NAMENODE-27"))
        .build()));
        
    records.put(nameNode1Id.toString(), nameNode1Status.encode());
    records.put(nameNode2Id.toString(), nameNode2Status.encode());
    records.put(hdfsId.toString(), hdfsStatus.encode());

    // The standby is made GREEN and re-encoded, so the first loop varies only the active NameNode.
    nameNode2Status.setRoleHealthSummary(Summary.GREEN);
    records.put(nameNode2Id.toString(), nameNode2Status.encode());

    // Both namenodes are running; the result follows the active NameNode's health.
    for (Summary health : Summary.values()) {
      // For every Summary value, including DISABLED and NOT_AVAIL, the expected result is the
      // active NameNode's health itself.
      nameNode1Status.setRoleHealthSummary(health);
      records.put(nameNode1Id.toString(), nameNode1Status.encode());
      instant = instant.plus(Duration.standardMinutes(1));
      testHealthCheck(CDH_HDFS_SUBJECT, runner, instant, records, NO_METRICS, health);
    }

    // The active NameNode is reset to GREEN before the standby's health is varied.
    nameNode1Status.setRoleHealthSummary(Summary.GREEN);
    records.put(nameNode1Id.toString(), nameNode1Status.encode());
    for (Summary health : Summary.values()) {
      nameNode2Status.setRoleHealthSummary(health);
      records.put(nameNode2Id.toString(), nameNode2Status.encode());
      // The expected result is derived from the standby's health. GREEN or DISABLED on the standby
      // gives GREEN. Any other value, such as RED or NOT_AVAIL, gives YELLOW, never RED.
      Summary expectedHealth = Summary.GREEN;
      if (health != Summary.GREEN && health != Summary.DISABLED) {
        expectedHealth = Summary.YELLOW;
      }

      instant = instant.plus(Duration.standardMinutes(1));
      testHealthCheck(CDH_HDFS_SUBJECT, runner, instant, records, NO_METRICS, expectedHealth);
    }
  }

  /**
   * Checks the HA NameNode runner per nameservice, using the same three-role federated descriptor
   * as the nameservice canary test. With no NameNodes both are RED. With all roles GREEN both are
   * GREEN. When the ns2 roles degrade, ns2 turns YELLOW and ns1 stays GREEN.
   */
  @Test
  public void testNameServices() throws Exception {
    String serviceName = "hdfs_with_nameservices";
    String ns1Name = "ns1";
    String ns2Name = "ns2";
    
    String ns1TsIdName = ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName(serviceName, ns1Name);
    String ns2TsIdName = ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName(serviceName, ns2Name);

    ScmDescriptor baseDescriptor = createScmDescriptor();
    ServiceDescriptor newHdfsService = new ServiceDescriptor.Builder(serviceName, serviceName,
        "HDFS", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE).build();
    baseDescriptor.addService(newHdfsService);

    String ns1NameNode1 = "ns1_nn1";
    String ns2NameNode1 = "ns2_nn1";
    String ns2NameNode2 = "ns2_nn2";
    addRoleWrapper(baseDescriptor, ns1NameNode1, "NAMENODE", serviceName, 
        "host1");
    addRoleWrapper(baseDescriptor, ns2NameNode1, "NAMENODE", serviceName, 
        "host2");
    addRoleWrapper(baseDescriptor, ns2NameNode2, "NAMENODE", serviceName, 
        "host3");
    // These configs make ns1_nn1 the only NameNode for ns1, and ns2_nn1 and ns2_nn2 the pair for
    // ns2. The NameNode records below are matched to nameservices through this mapping.
    baseDescriptor.addConfig("dfs_federation_namenode_nameservice", ns1Name, serviceName,
        ns1NameNode1);
    baseDescriptor.addConfig("dfs_federation_namenode_nameservice", ns2Name, serviceName,
        ns2NameNode1);
    baseDescriptor.addConfig("dfs_federation_namenode_nameservice", ns2Name, serviceName,
        ns2NameNode2);
    ReadOnlyScmDescriptorPlus descriptorPlus = new ReadOnlyScmDescriptorPlus(baseDescriptor);
    
    List<String> allNameNodes = Lists.newArrayList(ns1NameNode1, ns2NameNode1, ns2NameNode2);
    // The asserts confirm the mapping before any health checks run, so a wrong mapping fails here
    // and not in a health result.
    List<String> namenodes = descriptorPlus.getNameNodesForNameService(allNameNodes, ns1TsIdName, CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    Assert.assertEquals(1, namenodes.size());
    Assert.assertEquals(ns1NameNode1, Iterables.getOnlyElement(namenodes));
    
    namenodes = descriptorPlus.getNameNodesForNameService(allNameNodes, ns2TsIdName, CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    Assert.assertEquals(2, namenodes.size());
    Assert.assertTrue(namenodes.contains(ns2NameNode1));
    Assert.assertTrue(namenodes.contains(ns2NameNode2));

    HealthTestSubject ns1Subject = new HealthTestSubject(MonitoringTypes.HDFS_SUBJECT_TYPE, ns1TsIdName, serviceName, CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    HealthTestSubject ns2Subject = new HealthTestSubject(MonitoringTypes.HDFS_SUBJECT_TYPE, ns2TsIdName, serviceName, CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);

    SubjectRecordId ns1SubjectRecordId = ReadOnlyScmDescriptorPlus.getIdForSubject(ns1Subject);
    NameServiceStatus ns1Status = NameServiceStatus
        .createUnknownNameServiceStatus();

    SubjectRecordId ns2SubjectRecordId = ReadOnlyScmDescriptorPlus.getIdForSubject(ns2Subject);
    NameServiceStatus ns2Status = NameServiceStatus
        .createUnknownNameServiceStatus();

    HdfsStatus hdfsStatus = (HdfsStatus)StatusUtil.createUnknownStatus(MonitoringTypes.HDFS_SUBJECT_TYPE);
    hdfsStatus.setScmServiceState(ServiceState.RUNNING);
    // Both nameservice records start with an empty NAMENODE summary and no NameNode records, which
    // gives the RED results expected below.
    hdfsStatus.getAvroRecord(AvroHdfsStatus.class).getServiceStatus().setRoleTypeSummaries(ImmutableMap.of("NAMENODE", 
        AvroRoleTypeSummary.newBuilder()
        .setCountByHealth(ImmutableMap.<String, Integer>of())
        .setCountByRoleState(ImmutableMap.<String, Integer>of())
        .setRoleNames(ImmutableList.<String>of())
        .build()));

    ns1Status.getAvroRecord(AvroNameServiceStatusV2.class).setHdfsStatus(hdfsStatus.getAvroRecord(AvroHdfsStatus.class));
    ns2Status.getAvroRecord(AvroNameServiceStatusV2.class).setHdfsStatus(hdfsStatus.getAvroRecord(AvroHdfsStatus.class));

    Instant instant = new Instant();
    // This uses the HA NameNode runner, not the canary runner, so no canary result is set in this
    // test.
    HealthTestRunner runner = HealthTestRunnerFactory.getRunner(HdfsTestDescriptors.HDFS_HA_NAMENODE_HEALTH);

    // No name nodes, so should be unhealthy
    Map<String, byte[]> records = Maps.newHashMap();
    records.put(ns1SubjectRecordId.toString(), ns1Status.encode());
    records.put(ns2SubjectRecordId.toString(), ns2Status.encode());
    testHealthCheck(ns1Subject, runner, instant, records, NO_METRICS, Summary.RED, descriptorPlus);
    testHealthCheck(ns2Subject, runner, instant, records, NO_METRICS, Summary.RED, descriptorPlus);
    
    // nn1 (ns1_nn1) is ACTIVE for ns1. nn2 (ns2_nn1) is ACTIVE and nn3 (ns2_nn2) is STANDBY for
    // ns2. All three are RUNNING and GREEN.
    NameNodeStatus nn1Status = (NameNodeStatus) StatusUtil
        .createUnknownStatus(MonitoringTypes.NAMENODE_SUBJECT_TYPE);
    nn1Status.setScmRoleState(RoleState.RUNNING);
    nn1Status.setRoleHealthSummary(Summary.GREEN);
    nn1Status.getAvroRecord(AvroNameNodeStatus.class).setHaState(NameNodeHAState.ACTIVE.value);

    NameNodeStatus nn2Status = (NameNodeStatus) StatusUtil
        .createUnknownStatus(MonitoringTypes.NAMENODE_SUBJECT_TYPE);
    nn2Status.setScmRoleState(RoleState.RUNNING);
    nn2Status.setRoleHealthSummary(Summary.GREEN);
    nn2Status.getAvroRecord(AvroNameNodeStatus.class).setHaState(NameNodeHAState.ACTIVE.value);

    NameNodeStatus nn3Status = (NameNodeStatus) StatusUtil
        .createUnknownStatus(MonitoringTypes.NAMENODE_SUBJECT_TYPE);
    nn3Status.setScmRoleState(RoleState.RUNNING);
    nn3Status.setRoleHealthSummary(Summary.GREEN);
    nn3Status.getAvroRecord(AvroNameNodeStatus.class).setHaState(NameNodeHAState.STANDBY.value);

    hdfsStatus.getAvroRecord(AvroHdfsStatus.class).getServiceStatus().setRoleTypeSummaries(ImmutableMap.of("NAMENODE", 
        AvroRoleTypeSummary.newBuilder()
        .setCountByHealth(ImmutableMap.of(Integer.toString(HealthTestResult.Summary.GREEN.value), 3))
        .setCountByRoleState(ImmutableMap.of(Integer.toString(RoleState.RUNNING.value), 3))
        .setRoleNames(allNameNodes)
        .build()));
        
    ns1Status.getAvroRecord(AvroNameServiceStatusV2.class).setHdfsStatus(hdfsStatus.getAvroRecord(AvroHdfsStatus.class));
    ns2Status.getAvroRecord(AvroNameServiceStatusV2.class).setHdfsStatus(hdfsStatus.getAvroRecord(AvroHdfsStatus.class));
    records.put(ns1SubjectRecordId.toString(), ns1Status.encode());
    records.put(ns2SubjectRecordId.toString(), ns2Status.encode());
    // The NameNode records are keyed by role name with the NameNode subject type. These are the
    // same names the descriptor ties to each nameservice.
    records.put(SubjectRecordId.createForSubjectType(ns1NameNode1, MonitoringTypes.NAMENODE_SUBJECT_TYPE).toString(), nn1Status.encode());
    records.put(SubjectRecordId.createForSubjectType(ns2NameNode1, MonitoringTypes.NAMENODE_SUBJECT_TYPE).toString(), nn2Status.encode());
    records.put(SubjectRecordId.createForSubjectType(ns2NameNode2, MonitoringTypes.NAMENODE_SUBJECT_TYPE).toString(), nn3Status.encode());

    // GREEN namenodes should clearly be healthy
    testHealthCheck(ns1Subject, runner, instant, records, NO_METRICS, Summary.GREEN, descriptorPlus);
    testHealthCheck(ns2Subject, runner, instant, records, NO_METRICS, Summary.GREEN, descriptorPlus);
    
    // Make the ns2 roles unhealthy. Ns1 is still green, but ns2 is now yellow.
    hdfsStatus.getAvroRecord(AvroHdfsStatus.class).getServiceStatus().setRoleTypeSummaries(ImmutableMap.of("NAMENODE", 
        AvroRoleTypeSummary.newBuilder()
        .setCountByHealth(ImmutableMap.of(Integer.toString(HealthTestResult.Summary.GREEN.value), 1,
                                          Integer.toString(HealthTestResult.Summary.YELLOW.value), 1,
                                          Integer.toString(HealthTestResult.Summary.RED.value), 1))
        .setCountByRoleState(ImmutableMap.of(Integer.toString(RoleState.RUNNING.value), 2,
                                             Integer.toString(RoleState.STOPPED.value), 1))
        .setRoleNames(allNameNodes)
        .build()));
    // In ns2, the active nn2 turns YELLOW and the standby nn3 turns RED and STOPPED. The shared
    // summary counts are changed to match: one GREEN, one YELLOW, one RED; two RUNNING and one
    // STOPPED.
    nn2Status.setRoleHealthSummary(Summary.YELLOW);
    nn3Status.setRoleHealthSummary(Summary.RED);
    nn3Status.setScmRoleState(RoleState.STOPPED);
    // Only the two ns2 NameNode records are re-encoded. The record for ns1_nn1 stays unchanged.
    records.put(SubjectRecordId.createForSubjectType(ns2NameNode1, MonitoringTypes.NAMENODE_SUBJECT_TYPE).toString(), nn2Status.encode());
    records.put(SubjectRecordId.createForSubjectType(ns2NameNode2, MonitoringTypes.NAMENODE_SUBJECT_TYPE).toString(), nn3Status.encode());
    // ns1 stays GREEN even though the shared summary now counts a YELLOW and a RED NameNode, so
    // the result depends on the nameservice's own roles.
    testHealthCheck(ns1Subject, runner, instant, records, NO_METRICS, Summary.GREEN, descriptorPlus);
    testHealthCheck(ns2Subject, runner, instant, records, NO_METRICS, Summary.YELLOW, descriptorPlus);
  }

  /**
   * Checks DataNode transceiver usage from the XCEIVERS metric with a RUNNING role record. 4096
   * gives RED, and 120 one second later gives GREEN, so this test goes from bad to good.
   */
  @Test
  public void testDatanodeTransceiversUsage() throws Exception {
    Instant instant = new Instant();

    HealthTestSubject subject = new HealthTestSubject(MonitoringTypes.DATANODE_SUBJECT_TYPE, "test-datanode", 
        CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    SubjectRecordId subjectRecordId = ReadOnlyScmDescriptorPlus.getIdForSubject(subject);

    RoleStatus roleStatus = (RoleStatus) StatusUtil.createUnknownStatus(MonitoringTypes.DATANODE_SUBJECT_TYPE);
    roleStatus.setScmRoleState(RoleState.RUNNING);
    Map<String, byte[]> records = Maps.newHashMap();

    records.put(subjectRecordId.toString(), roleStatus.encode());

    // This runner is built with its descriptor and the DataNode metric names, unlike most runners
    // here, which use no-argument constructors.
    testHealthCheck(subject, 
        new DataNodeTransceiversUsageRunner(HdfsTestDescriptors.DATA_NODE_TRANSCEIVERS_USAGE, DataNodeMetric.DATANODE_METRIC_NAMES), 
        instant, records, ImmutableMap.of(MetricEnum.XCEIVERS, 4096D), Summary.RED);

    instant = instant.plus(Duration.standardSeconds(1));

    testHealthCheck(subject, 
        new DataNodeTransceiversUsageRunner(HdfsTestDescriptors.DATA_NODE_TRANSCEIVERS_USAGE, DataNodeMetric.DATANODE_METRIC_NAMES), 
        instant, records, ImmutableMap.of(MetricEnum.XCEIVERS, 120D), Summary.GREEN);
  }

  /**
   * Checks JournalNode fsync latency from the 99th-percentile metric, which is in microseconds. 4
   * seconds, or 4,000,000 µs, gives RED. 100,000 µs, a tenth of a second, gives GREEN.
   */
  @Test
  public void testJournalNodeFsyncLatency() throws Exception {
    Instant instant = new Instant();

    HealthTestSubject subject = new HealthTestSubject(MonitoringTypes.JOURNALNODE_SUBJECT_TYPE, "test-journalnode", 
        CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    SubjectRecordId subjectRecordId = ReadOnlyScmDescriptorPlus.getIdForSubject(subject);

    RoleStatus roleStatus = (RoleStatus) StatusUtil.createUnknownStatus(MonitoringTypes.JOURNALNODE_SUBJECT_TYPE);
    roleStatus.setScmRoleState(RoleState.RUNNING);
    Map<String, byte[]> records = Maps.newHashMap();

    records.put(subjectRecordId.toString(), roleStatus.encode());

    // Duration.standardSeconds(4).getMillis() is 4000 ms, and multiplying by 1000.0 turns it into
    // the microsecond value the metric name calls for.
    testHealthCheck(subject, new JournalNodeFsyncLatencyRunner(), instant, records,
        ImmutableMap.of(MetricEnum.SYNCS60S99TH_PERCENTILE_LATENCY_MICROS, (double) Duration.standardSeconds(4).getMillis() * 1000.0), 
        Summary.RED);

    instant = instant.plus(Duration.standardSeconds(1));

    // 100000.0 µs is 100 ms, far below the 4,000,000 µs that gave RED.
    testHealthCheck(subject, new JournalNodeFsyncLatencyRunner(), instant, records, 
        ImmutableMap.of(MetricEnum.SYNCS60S99TH_PERCENTILE_LATENCY_MICROS, 100000.0), Summary.GREEN);
  }
}
