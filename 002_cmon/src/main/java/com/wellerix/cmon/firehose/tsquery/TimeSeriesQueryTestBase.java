/*
 * Provides shared fixtures and helpers for tests of time-series query handling. Before each test,
 * setup() wraps the raw store in an aggregating store with a mocked SCM proxy and registers a
 * fixed set of entities: two clusters, a rack, services, a host, roles, a directory, an HBase
 * namespace and table, a cache pool, and a Solr collection and shard. It also builds the Impala
 * and YARN managers. Tests then write points with generateMetrics, build requests with
 * newTimeSeriesQueryRequest and run them through createRequestHandler. They can compare results
 * against responses built by the generateEmpty helpers. setup() must run first, because the
 * handler and metric helpers read the fields it assigns.
 */
package com.wellerix.cmon.firehose.tsquery;

import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.protocol.firehose.status.HdfsStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.WorkStoreTestBase;
import com.wellerix.cmon.firehose.Constants;
import com.wellerix.cmon.firehose.FirehosePipeline.PipelineType;
import com.wellerix.cmon.firehose.ImpalaQueryManager;
import com.wellerix.cmon.firehose.TestImpalaQueryManager;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.firehose.nozzle.AvroRoleTypeSummary;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesError;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesErrorType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.tstore.AggregatingTimeSeriesStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBYarnUsageManager;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Before;

public class TimeSeriesQueryTestBase extends WorkStoreTestBase {

  // fake up a request options which lets everything through
  protected static final TimeSeriesRequestOptions NO_LIMITS_RAW = new TimeSeriesRequestOptions(
          Integer.MAX_VALUE,
          LDBTimeSeriesRollup.RAW.name(),
          false,
          Integer.MAX_VALUE,
          false,
          true,
          1,
          0
  );

  /**
   * Constants which will be shared between tests.
   */
  protected static final long clusterId = 1;
  /**
   * Second cluster id, registered in setup() with an older release so tests have two distinct
   * clusters.
   */
  protected static final long clusterId2 = 2;
  /**
   * Matches the role name given to the NAMENODE entity in setup(), so tests can query that role by
   * name.
   */
  protected static final String ROLE_X = "role_x";
  /**
   * Members which will be initialized before each test.
   */
  protected AggregatingTimeSeriesStore tsStore;
  /**
   * Both managers are rebuilt by setup(); the handler factory passes them on and would pass null
   * if setup() had not run.
   */
  protected ImpalaQueryManager queryManager;
  protected YarnApplicationManager yarnApplicationManager;

  /**
   * Each entity field is reassigned in setup() by a getOrCreate call against the fresh tsStore.
   */
  protected TimeSeriesEntity hostTsId;
  protected TimeSeriesEntity namenodeTsId;
  protected TimeSeriesEntity datanodeTsId;
  protected TimeSeriesEntity secondarynamenodeTsId;
  protected TimeSeriesEntity journalnodeTsId;
  protected TimeSeriesEntity hdfsTsId;
  protected TimeSeriesEntity hbaseTsId;
  protected TimeSeriesEntity impalaTsid;
  protected TimeSeriesEntity clusterTsid;
  protected TimeSeriesEntity clusterTsid2;
  protected TimeSeriesEntity rackTsid;
  protected TimeSeriesEntity directoryTsId;

  protected TimeSeriesEntity hnamespaceTsid;
  protected TimeSeriesEntity htableTsid;
  protected TimeSeriesEntity cachePoolTsid;

  protected TimeSeriesEntity solrCollectionTsid;
  protected TimeSeriesEntity solrShardTsid;

  /**
   * Number of data points to write per entity when generating.
   */
  protected final int DATA_POINTS_NUM = 30;

  /**
   * Uses the inherited scmProxy, which differs from the mock proxy that setup() attaches to
   * tsStore.
   */
  protected TimeSeriesQueryRequestHandler createRequestHandler(TimeSeriesQueryRequest request) {
    return createRequestHandler(request, scmProxy);
  }

  protected TimeSeriesQueryRequestHandler createRequestHandler(
      TimeSeriesQueryRequest request,
      PollingScmProxy scmProxy
  ) {
    // Same values as NO_LIMITS_RAW, except that the filtered-out and implied stream flags come
    // from the request instead of being fixed at false and true.
    TimeSeriesRequestOptions options = new TimeSeriesRequestOptions(
        Integer.MAX_VALUE,
        LDBTimeSeriesRollup.RAW.name(),
        false,
        Integer.MAX_VALUE,
        request.getReturnFilteredOutStreams(),
        request.getReturnImpliedStreams(),
        1,
        0
    );

    // Always uses the SERVICE_MONITORING pipeline type with the per-test stores and managers.
    return new TimeSeriesQueryRequestHandler(
        request,
        tsStore,
        ldbSubjectRecordStore,
        queryManager,
        yarnApplicationManager,
        PipelineType.SERVICE_MONITORING,
        options,
        scmProxy
    );
  }
  @Before
  public void setup() {
    // Layers aggregation over the raw store; the cast fails with ClassCastException if rawTStore
    // is not an LDBTimeSeriesStore.
    tsStore = new AggregatingTimeSeriesStore(
        (LDBTimeSeriesStore) rawTStore,
        Duration.standardHours(1),
        Duration.standardHours(1),
        10000,
        Duration.standardSeconds(30)
    );

    // The proxy returns a mock descriptor, so a getScmDescriptor call on it gets a mock instead of
    // null, and the descriptor's own methods return Mockito defaults.
    PollingScmProxy proxy = mock(PollingScmProxy.class);
    ReadOnlyScmDescriptorPlus scmDescriptor = mock(ReadOnlyScmDescriptorPlus.class);
    doReturn(scmDescriptor).when(proxy).getScmDescriptor();
    tsStore.setScmProxy(proxy);

    // build up some fake entities to use across queries ..
    clusterTsid = TimeSeriesEntityBuilder.getOrCreateCluster(
        tsStore,
        clusterId,
        "MyAwesomeClusterName",
        "MyAwesomeCluster",
        CdhReleases.CDH5_0_0);


    // Uses a different id, names and an older release than the first cluster.
    clusterTsid2 = TimeSeriesEntityBuilder.getOrCreateCluster(
        tsStore,
        clusterId2,
        "oldClusterName",
        "oldCluster",
        CdhReleases.CDH4_0_0);

    rackTsid = TimeSeriesEntityBuilder.getOrCreateRack(
        tsStore,
        "rackId");

    hdfsTsId = TimeSeriesEntityBuilder.getOrCreateService(
        tsStore,
        "hdfs-1",
        "hdfs-1",
        "HDFS",
        1L);

    hbaseTsId = TimeSeriesEntityBuilder.getOrCreateService(
        tsStore,
        "hbase-1",
        "MyAwesomeHBASE",
        "HBASE",
        1L);

    // Host is attached to no rack and no cluster; its id "hostidX" is the host referenced by the
    // NAMENODE role below.
    hostTsId = TimeSeriesEntityBuilder.getOrCreateHost(tsStore, "hostidX", "hostX",
        TimeSeriesEntityBuilder.NO_RACK_ID, TimeSeriesEntityBuilder.NO_CLUSTER_ID);
    // Only hostidX has a host entity created here; the roles below reference hostidY and hostidZ
    // without one, and JOURNALNODE shares hostidZ with SECONDARYNAMENODE.
    namenodeTsId = TimeSeriesEntityBuilder.getOrCreateRole(tsStore, "role_x", "hdfs-1", "NAMENODE",
        "HDFS", "hostidX", "hostX", "roleConfigGroup", TimeSeriesEntityBuilder.NO_RACK_ID);
    datanodeTsId = TimeSeriesEntityBuilder.getOrCreateRole(tsStore, "roleY", "hdfs-1", "DATANODE",
        "HDFS", "hostidY", "hostY", "roleConfigGroup", TimeSeriesEntityBuilder.NO_RACK_ID);
    secondarynamenodeTsId = TimeSeriesEntityBuilder.getOrCreateRole(tsStore, "roleZ", "hdfs-1", "SECONDARYNAMENODE",
        "HDFS", "hostidZ", "hostZ", "roleConfigGroup", TimeSeriesEntityBuilder.NO_RACK_ID);
    journalnodeTsId = TimeSeriesEntityBuilder.getOrCreateRole(tsStore, "journalX", "hdfs-1", "JOURNALNODE",
        "HDFS", "hostidZ", "hostZ", "roleConfigGroup", TimeSeriesEntityBuilder.NO_RACK_ID);

    impalaTsid = TimeSeriesEntityBuilder.getOrCreateService(
        tsStore,
        "IMPALA-1",
        "MyAwesomeIMPALA",
        "IMPALA",
        1L);

    directoryTsId = TimeSeriesEntityBuilder.getOrCreateRoleDirectory(
            tsStore,
            "directory",
            "roleName");

    hnamespaceTsid = TimeSeriesEntityBuilder.getOrCreateHNamespace(
            tsStore,
            "hbase1",
            "hnamespace");

    htableTsid = TimeSeriesEntityBuilder.getOrCreateHTable(
            tsStore,
            "hbase1",
            "hnamespace",
            "htable", false);

    cachePoolTsid = TimeSeriesEntityBuilder.getOrCreateHdfsCachePool(
        tsStore,
        "hdfs1",
        "nameserviceName",
        "hdfsPoolName",
        "groupName",
        "ownerName");

    solrCollectionTsid = TimeSeriesEntityBuilder.getOrCreateSolrCollection(
            tsStore,
            "solr1",
            "collectionName");

    solrShardTsid = TimeSeriesEntityBuilder.getOrCreateSolrShard(
            tsStore,
            "serviceName",
            "collectionName",
            "shardName");


    // The Duration argument is 600000 ms, which is ten minutes; the manager reads a mocked
    // TimeSeriesStore while taking the Impala and profile stores from the base class.
    queryManager = new ImpalaQueryManager(
        null,
        mock(TimeSeriesStore.class),
        impalaStore,
        profilesStore,
        scmProxy,
        new Duration(600000L),
        10,
        Constants.DEFAULT_IMPALA_RUNTIME_PROFILE_TIME_FORMATS,
        Constants.DEFAULT_IMPALA_QUERY_STATES,
        Constants.DEFAULT_IMPALA_QUERY_TYPES,
        1000,
        10,
        Constants.DEFAULT_IMPALA_WORKLOAD_ATTRIBUTES,
        Constants.DEFAULT_IMPALA_SINGLE_QUERY_ATTRIBUTES
    );

    // Reads rawTStore directly rather than the aggregating wrapper, and gets its own mock proxy
    // from TestImpalaQueryManager.
    yarnApplicationManager = new YarnApplicationManager(rawTStore,
        applicationsStore, appDetailsStore, TestImpalaQueryManager.getMockScmProxy(), mock(LDBYarnUsageManager.class));
  }

  protected void generateMetrics(List<TimeSeriesEntity> tsIds, Instant when, MetricInfo minfo) {
    generateMetrics(tsIds, when, minfo, null);
  }

  /**
   * Writes DATA_POINTS_NUM points per entity, one per second from when onward; with 30 points they
   * span when to when plus 29 s. The time loop is outer, so writes interleave across entities. A
   * null value makes each point a fresh Math.random() in [0, 1).
   */
  protected void generateMetrics(List<TimeSeriesEntity> tsIds, Instant when, MetricInfo minfo, Double value) {
    for (int ii = 0; ii < DATA_POINTS_NUM; ++ii) {
      for (TimeSeriesEntity tsId : tsIds) {
        tsStore.write(tsId, when.plus(ii * 1000),
            value == null ? ImmutableMap.<MetricInfo, Double>of(minfo, Math.random()) :
                ImmutableMap.<MetricInfo, Double>of(minfo, value));
      }
    }
  }

  /**
   * Static so callers can build requests without an instance; times are stored as epoch millis.
   * The implied-streams flag is left at the request's own default.
   */
  public static TimeSeriesQueryRequest newTimeSeriesQueryRequest(Instant start, Instant end, String user,
      boolean isAdmin) {
    TimeSeriesQueryRequest request = new TimeSeriesQueryRequest();
    request.setDefaultStartTime(start.getMillis());
    request.setDefaultEndTime(end.getMillis());
    request.setReturnFilteredOutStreams(false);
    request.setUser(user);
    request.setIsAdmin(isAdmin);
    return request;
  }

  /**
   * Builds the request for user "user" with admin rights.
   */
  protected TimeSeriesQueryRequest newTimeSeriesQueryRequest(Instant start, Instant end) {
   return newTimeSeriesQueryRequest(start, end, "user", true);
  }

  /**
   * The expected error's message is the query string itself; the response holds exactly one error,
   * with no warnings or single responses.
   */
  protected TimeSeriesQueryResponse generateEmptyResponseWithError(String tsquery, TimeSeriesErrorType errorType) {
    TimeSeriesQueryResponse ret = generateEmptyResponse(tsquery);

    TimeSeriesError error = new TimeSeriesError();
    error.setMessage(tsquery);
    error.setType(errorType);
    ret.setErrors(Lists.newArrayList(error));

    return ret;
  }

  /**
   * Mirrors generateEmptyResponseWithError, but adds a single warning whose message is the query
   * string.
   */
  protected TimeSeriesQueryResponse generateEmptyResonseWithWarning(String tsquery,
      TimeSeriesWarningType warningType) {
    TimeSeriesQueryResponse ret = generateEmptyResponse(tsquery);

    TimeSeriesWarning warning = new TimeSeriesWarning();
    warning.setMessage(tsquery);
    warning.setType(warningType);
    ret.setWarnings(Lists.newArrayList(warning));

    return ret;
  }

  /**
   * Every list is set to an empty, non-null list, so the result can be compared for equality with
   * a handler's response that found nothing.
   */
  protected TimeSeriesQueryResponse generateEmptyResponse(String tsquery) {
    TimeSeriesQueryResponse ret = new TimeSeriesQueryResponse();
    ret.setErrors(Lists.<TimeSeriesError>newArrayList());
    ret.setResponses(Lists.<TimeSeriesSingleQueryResponse>newArrayList());
    ret.setTsquery(tsquery);
    ret.setWarnings(Lists.<TimeSeriesWarning>newArrayList());

    return ret;
  }

  /**
   * Adds count to the existing totals instead of replacing them. Keys are the string form of each
   * enum's value field. For example, two calls with count 2 and the same health leave that health
   * key at 4. The summaries map from the status must be non-null and mutable.
   */
  protected void setRoleTypeWithStateAndHealth(ServiceStatus serviceStatus,
                                            int count, String roleType,
                                            RoleState state,
                                            Summary health) {
    Map<String, AvroRoleTypeSummary> summaries = serviceStatus.getAvroServiceStatus().getRoleTypeSummaries();
    AvroRoleTypeSummary roleSummary = summaries.get(roleType);

    // A missing role type gets a summary with empty count maps and an empty role-name list; role
    // names are never filled in here.
    if (null == roleSummary) {
      roleSummary = new AvroRoleTypeSummary();
      roleSummary.setCountByHealth(Maps.<String, Integer>newHashMap());
      roleSummary.setCountByRoleState(Maps.<String, Integer>newHashMap());
      roleSummary.setRoleNames(com.google.common.collect.Lists.<String>newArrayList());
      summaries.put(roleType, roleSummary);
    }

    Map<String, Integer> byHealth = roleSummary.getCountByHealth();
    Integer existing = byHealth.get(String.valueOf(health.value));
    if (null == existing) {
      existing = 0;
    }
    byHealth.put(String.valueOf(health.value), existing + count);

    Map<String, Integer> byState = roleSummary.getCountByRoleState();
    existing = byState.get(String.valueOf(state.value));
    if (null == existing) {
      existing = 0;
    }
    byState.put(String.valueOf(state.value), existing + count);
  }

  /**
   * Starts from the unknown status and overrides only the SCM service state; the two methods below
   * do the same for HDFS and role status.
   */
  protected ServiceStatus createServiceStatusWithState(ServiceState state) {
    ServiceStatus ret = ServiceStatus.createUnknownServiceStatus();
    ret.setScmServiceState(state);
    return ret;
  }

  protected HdfsStatus createHdfsStatusWithState(ServiceState state) {
    HdfsStatus ret = HdfsStatus.createUnknownHdfsStatus();
    ret.setScmServiceState(state);
    return ret;
  }

  protected RoleStatus createRoleStatusWithState(RoleState state) {
    RoleStatus ret = RoleStatus.createUnknownRoleStatus();
    ret.setScmRoleState(state);
    return ret;
  }

  /**
   * Returns the first warning whose type equals warningType, or null if the response has none of
   * that type.
   */
  protected TimeSeriesWarning getWarning(TimeSeriesSingleQueryResponse singleResponse,
      TimeSeriesWarningType warningType) {
    TimeSeriesWarning ret = null;

    for (TimeSeriesWarning warning : singleResponse.getWarnings()) {
      if (warningType.equals(warning.getType())) {
        ret = warning;
        break;
      }
    }

    return ret;
  }
}
