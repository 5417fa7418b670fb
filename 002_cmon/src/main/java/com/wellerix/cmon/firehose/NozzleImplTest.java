/*
 * Tests the nozzle query front end against the in-memory stores that WorkStoreTestBase provides.
 * Each test first seeds data straight into rawTStore, the Impala query manager, the YARN
 * application manager or the subject record store. It then calls the nozzle and checks the shape
 * and values of the response: time-series reads, tsquery multi-queries and histograms, Impala and
 * YARN work listings with paging and continuation tokens, detail lookups with batch limits, and
 * subject status. before() builds new managers and a new nozzle for every test and lowers a static
 * scan threshold, which after() restores. Some tests also change static limits and put them back
 * in a finally block, because these statics are shared with every other test in the run.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.WorkStoreTestBase;
import com.wellerix.cmon.firehose.event.AgentAvroImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.nozzle.AvroHistogram;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramBin;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramRequest;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramsRequest;
import com.wellerix.cmon.firehose.nozzle.AvroHostStatus;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaQuery;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Request;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Response;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesGroup;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplication;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.DoubleMetricValue;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryProfilesRequest;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryProfilesResponse;
import com.wellerix.cmon.firehose.nozzle.GetWorkRequest;
import com.wellerix.cmon.firehose.nozzle.GetWorkResponse;
import com.wellerix.cmon.firehose.nozzle.GetYarnApplicationDetailsRequest;
import com.wellerix.cmon.firehose.nozzle.GetYarnApplicationDetailsResponse;
import com.wellerix.cmon.firehose.nozzle.SingleMetricData;
import com.wellerix.cmon.firehose.nozzle.Subject;
import com.wellerix.cmon.firehose.nozzle.SubjectStatusRequest;
import com.wellerix.cmon.firehose.nozzle.SubjectStatusResponse;
import com.wellerix.cmon.firehose.nozzle.SubjectStatusResult;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesBulkQueryHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramsRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryTestBase;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.SubjectRecordId;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.leveldb.AvroLDBPartition;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionManager;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionMetadataWrapper;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesTable;
import com.wellerix.cmon.tstore.leveldb.LDBWorkSummaryTable;
import com.wellerix.cmon.tstore.leveldb.LDBYarnUsageManager;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.avro.AvroRemoteException;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * The stores and constants used below are inherited from WorkStoreTestBase, because they are not
 * declared here: rawTStore, impalaStore, profilesStore, applicationsStore, appDetailsStore,
 * ldbSubjectRecordStore, scmProxy and the GOOD_* status values.
 */
public class NozzleImplTest extends WorkStoreTestBase {
  /**
   * Number of samples written per entity, one per minute starting at when. The last sample sits at
   * index DATA_POINTS - 1 (29), so a metric written as i / 2 ends at 14.5.
   */
  private static final int DATA_POINTS = 30; // writes a minute by minute interval point.

  /**
   * Rebuilt in before() for every test, so no state is carried between tests through the nozzle
   * itself. testHaveRuntimeProfileForGetQueries shadows it with its own NozzleImpl.
   */
  InstrumentedNozzle impl;
  /**
   * Taken once per test in before(), so the sample timestamps and the request windows that a test
   * builds from it line up exactly.
   */
  Instant when;

  /**
   * The same instances are handed to the nozzle in before(). Data that a test pushes through
   * queryManager or appManager is therefore what the nozzle's work and details calls read back.
   */
  ImpalaQueryManager queryManager;
  YarnApplicationManager appManager;

  // Save the initial value for this so we can restore it at the end of the test
  private static final int INITIAL_MIN =
      LDBWorkSummaryTable.MIN_NEXT_CALLS_FOR_PARTITION_SCAN;

  /**
   * Runs before every test. It wires the managers to the inherited stores and then builds the
   * nozzle on top of them, so the managers must exist before the nozzle is constructed.
   */
  @Before
  public void before() {
    // Captured here rather than per write, so every offset such as when + i minutes is relative to
    // the same base.
    when = Instant.now();

    // The Impala manager reads and writes impalaStore and profilesStore. Those stores are what
    // testGetCompletedQueriesContinuations later splits into partitions.
    queryManager = new ImpalaQueryManager(rawTStore, impalaStore,
        profilesStore, scmProxy);
    // The LDBYarnUsageManager argument is a Mockito mock, so these tests never exercise YARN usage
    // accounting.
    appManager = new YarnApplicationManager(rawTStore, applicationsStore,
      appDetailsStore, scmProxy,
      Mockito.mock(LDBYarnUsageManager.class));
    // With a min of one, each call to getNextBatch() will result in a full scan
    // of the partitions. We set it back in the after().
    LDBWorkSummaryTable.MIN_NEXT_CALLS_FOR_PARTITION_SCAN = 1;
    // This is the YarnApplicationManager that the nozzle receives, because it is the last one
    // assigned before the constructor call below.
    appManager = new YarnApplicationManager(rawTStore, applicationsStore,
      appDetailsStore, scmProxy,
      Mockito.mock(LDBYarnUsageManager.class));

    // Built for the SERVICE_MONITORING pipeline with null as the third argument. The SCM proxy
    // comes from TimeSeriesQueryTestBase.createScmProxy(), not the inherited scmProxy that the
    // managers use.
    impl =
        new InstrumentedNozzle(rawTStore,
            FirehosePipeline.PipelineType.SERVICE_MONITORING,
            null, queryManager, appManager,
            ldbSubjectRecordStore, TimeSeriesQueryTestBase.createScmProxy());
  }

  /**
   * Puts the static scan threshold back after each test, pass or fail, so other test classes see
   * the original value.
   */
  @After
  public void after() {
    // Restore the initial value
    LDBWorkSummaryTable.MIN_NEXT_CALLS_FOR_PARTITION_SCAN = INITIAL_MIN;
  }

  /**
   * Writes 30 one-minute samples of two metrics for role1, requests both metrics over [when, when
   * + 30 min], and checks element count, series count, point count and the final values.
   */
  @Test
  public void testGetTimeSeries2Impl() throws AvroRemoteException {
    // getOrCreateRole registers the entity under role name "role1". The request group later finds
    // it by that name and the ROLE context.
    TimeSeriesEntity entity =
        TimeSeriesEntityBuilder.getOrCreateRole(rawTStore, "role1", "service1",
            "NAMENODE", "HDFS", "hostId", "hostName", "roleConfigGroup", "rackId");
    // At minute i, TOTAL_CPU_USER is written as i and MISSING_BLOCKS as i / 2. At i = 29 this
    // gives 29.0 and 14.5.
    for (int i = 0; i < DATA_POINTS; i++) {
      // A fresh map per iteration, so each write carries only this minute's two values.
      Map<MetricEnum, Double> vals = Maps.newLinkedHashMap();
      Instant ts = when.plus(Duration.standardMinutes(i));
      vals.put(MetricEnum.TOTAL_CPU_USER, (double)i);
      vals.put(MetricEnum.MISSING_BLOCKS, (double)i / 2);
      rawTStore.write(entity, ts, vals);
    }

    // One group yields one response element. Its name must match the role name used when the
    // entity was created.
    AvroTimeSeriesGroup group = new AvroTimeSeriesGroup();
    group.setContext(ContextType.ROLE);
    group.setName("role1");
    AvroTimeSeries2Request req = new AvroTimeSeries2Request();
    req.setTimeSeriesGroups(Arrays.asList(group));
    req.setStartTimeMillis(when.getMillis());
    // The end is when + 30 min, one minute past the last sample at when + 29 min, so all 30
    // samples fall inside the window.
    req.setEndTimeMillis(when.plus(Duration.standardMinutes(DATA_POINTS)).getMillis());
    // Metrics are requested by their unique numeric ids. The response identifies each series by
    // the same id, which is how the loop below matches them.
    req.setMetricIds(Lists.newArrayList(MetricEnum.TOTAL_CPU_USER.getUniqueMetricId(),
                                             MetricEnum.MISSING_BLOCKS.getUniqueMetricId()));

    AvroTimeSeries2Response resp = impl.getTimeSeries2(req);
    // One group in the request gives exactly one element, whatever the metric count.
    assertEquals("Expected to see one element.", 1, resp.getElements().size());
    AvroTimeSeries2ResponseElement e = resp.getElements().get(0);
    assertEquals("Expected to see two results.", 2, e.getData().size());
    // Only the first series is checked for the full 30 points. The two series are then told apart
    // by id.
    assertEquals("Expected to see DATA_POINTS points.", DATA_POINTS, e
        .getData().get(0).getValues().size());

    SingleMetricData missingBlocksMetricData = null;
    SingleMetricData cpuUserMetricData = null;
    // The order of series within an element is not assumed. Each one is matched against the two
    // requested ids instead.
    for (SingleMetricData metricData: e.getData()) {
      if (metricData.getMetricId() == MetricEnum.MISSING_BLOCKS.getUniqueMetricId()) {
        missingBlocksMetricData = metricData;
        continue;
      }
      if (metricData.getMetricId() == MetricEnum.TOTAL_CPU_USER.getUniqueMetricId()) {
        cpuUserMetricData = metricData;
        continue;
      }

      // A series with any other id means the nozzle returned a metric that was not asked for.
      fail("Unknown metric");
    }
    assertNotNull(missingBlocksMetricData);
    Double lastMissingBlocksData =
        missingBlocksMetricData.getValues()
            .get(DATA_POINTS - 1).getValue();
    // The last MISSING_BLOCKS point is 29 / 2 = 14.5, compared with a tolerance of 0.001.
    assertEquals("Expected different value", 14.5, lastMissingBlocksData, 0.001);

    assertNotNull(cpuUserMetricData);
    Double lastCpuUserData =
        cpuUserMetricData.getValues().get(
            DATA_POINTS - 2).getValue();
    assertEquals(DATA_POINTS - 1, lastCpuUserData.doubleValue(), 0.001);
  }

  /**
   * With an empty metric id list the group still produces one element, but that element carries no
   * series.
   */
  @Test
  public void testGetTimeSeries2ImplNoMetrics() throws AvroRemoteException {
    AvroTimeSeriesGroup group = new AvroTimeSeriesGroup();
    group.setContext(ContextType.ROLE);
    group.setName("role1");
    AvroTimeSeries2Request req = new AvroTimeSeries2Request();
    req.setTimeSeriesGroups(Arrays.asList(group));
    req.setStartTimeMillis(when.getMillis());
    req.setEndTimeMillis(when.plus(Duration.standardMinutes(DATA_POINTS)).getMillis());
    req.setMetricIds(Lists.<Integer>newArrayList());

    AvroTimeSeries2Response resp = impl.getTimeSeries2(req);
    assertEquals("Expected to see one element.", 1, resp.getElements().size());
    AvroTimeSeries2ResponseElement e = resp.getElements().get(0);
    assertEquals("Expected to see 0 results.", 0, e.getData().size());
  }

  /**
   * With no groups the response has no elements at all, even though two metric ids are requested.
   */
  @Test
  public void testGetTimeSeries2ImplNoGroups() throws AvroRemoteException {
    AvroTimeSeries2Request req = new AvroTimeSeries2Request();
    req.setTimeSeriesGroups(Lists.<AvroTimeSeriesGroup>newArrayList());
    req.setStartTimeMillis(when.getMillis());
    req.setEndTimeMillis(when.plus(Duration.standardMinutes(DATA_POINTS)).getMillis());
    req.setMetricIds(Lists.newArrayList(MetricEnum.BLOCKS_TOTAL.getUniqueMetricId(),
                                             MetricEnum.MISSING_BLOCKS.getUniqueMetricId()));

    AvroTimeSeries2Response resp = impl.getTimeSeries2(req);
    assertEquals("Expected to see one elements.", 0, resp.getElements().size());
  }

  /**
   * A role name that matches no entity is not an error. It yields an element for the group with an
   * empty data list.
   */
  @Test
  public void testGetTimeSeries2ImplWithUnknownRole() throws AvroRemoteException {
    AvroTimeSeriesGroup group = new AvroTimeSeriesGroup();
    group.setContext(ContextType.ROLE);
    group.setName("UNKNOWN_ROLE");
    AvroTimeSeries2Request req = new AvroTimeSeries2Request();
    req.setTimeSeriesGroups(Arrays.asList(group));
    req.setStartTimeMillis(when.getMillis());
    req.setEndTimeMillis(when.plus(Duration.standardMinutes(DATA_POINTS)).getMillis());
    req.setMetricIds(Lists.newArrayList(MetricEnum.BLOCKS_TOTAL.getUniqueMetricId(),
                                             MetricEnum.MISSING_BLOCKS.getUniqueMetricId()));

    AvroTimeSeries2Response resp = impl.getTimeSeries2(req);
    assertEquals(1, resp.getElements().size());
    assertEquals(0, resp.getElements().get(0).getData().size());
  }

  /**
   * Checks that a per-group read that returns nothing still gives that group an element, and that
   * the elements come back in request order.
   */
  @Test
  public void testGetTimeSeries2ImplWithNoData() throws AvroRemoteException {
    // Set the max datapoints to read to smaller than DATA_POINTS to simulate
    // a case in which no data is returned for one entity.
    long maxDatapoints = LDBTimeSeriesTable.MAX_DATAPOINTS_TO_READ;
    // Lowered to 20 (DATA_POINTS - 10). Each entity then holds more samples than one read may
    // return. The original value is saved above and restored in the finally block.
    LDBTimeSeriesTable.MAX_DATAPOINTS_TO_READ = DATA_POINTS - 10;
    try {
      // Two entities share role name "role1" but belong to different services (service1 and
      // service2). Both receive identical samples.
      TimeSeriesEntity entity1 =
          TimeSeriesEntityBuilder.getOrCreateRole(rawTStore, "role1", "service1",
              "NAMENODE", "HDFS", "hostId", "hostName", "roleConfigGroup", "rackId");
      TimeSeriesEntity entity2 =
          TimeSeriesEntityBuilder.getOrCreateRole(rawTStore, "role1", "service2",
              "NAMENODE", "HDFS", "hostId", "hostName", "roleConfigGroup", "rackId");
      for (int i = 0; i < DATA_POINTS; i++) {
        Map<MetricEnum, Double> vals = Maps.newLinkedHashMap();
        Instant ts = when.plus(Duration.standardMinutes(i));
        vals.put(MetricEnum.TOTAL_CPU_USER, (double)i);
        vals.put(MetricEnum.MISSING_BLOCKS, (double)i / 2);
        rawTStore.write(entity1, ts, vals);
        // Both entities get the same values at the same instants, so any difference in the
        // response comes from the read path, not the data.
        rawTStore.write(entity2, ts, vals);
      }

      AvroTimeSeriesGroup group1 = new AvroTimeSeriesGroup();
      group1.setContext(ContextType.ROLE);
      group1.setName("role1");
      AvroTimeSeriesGroup group2 = new AvroTimeSeriesGroup();
      group2.setContext(ContextType.ROLE);
      // The second group names "role2", which matches no entity created in this test.
      group2.setName("role2");
      AvroTimeSeries2Request req = new AvroTimeSeries2Request();
      req.setTimeSeriesGroups(Arrays.asList(group1, group2));
      req.setStartTimeMillis(when.getMillis());
      req.setEndTimeMillis(when.plus(Duration.standardMinutes(DATA_POINTS)).getMillis());
      req.setMetricIds(Lists.newArrayList(MetricEnum.TOTAL_CPU_USER.getUniqueMetricId(),
                                               MetricEnum.MISSING_BLOCKS.getUniqueMetricId()));

      AvroTimeSeries2Response resp = impl.getTimeSeries2(req);
      // Two groups give two elements. The first has both metric series, and the second has none.
      assertEquals(2, resp.getElements().size());
      // Note: ordering of responses is guaranteed by time series store.
      assertEquals(2, resp.getElements().get(0).getData().size());
      assertEquals(0, resp.getElements().get(1).getData().size());
    } finally {
      // Restored in finally so that a failed assertion does not leave the lowered read limit in
      // place for later tests.
      LDBTimeSeriesTable.MAX_DATAPOINTS_TO_READ = maxDatapoints;
    }
  }

  /**
   * A window one millisecond longer than the configured maximum lookup duration must make
   * getTimeSeries2 throw AvroRemoteException.
   */
  @Test
  public void testGetTimeSeries2ImplWithInvalidRequestDuration()
      throws AvroRemoteException {
    // Loads the English message catalog, so the exception message built by the nozzle can be
    // rendered and printed below.
    Translator.initializeMessages(SupportedLocale.ENGLISH);
    // The limit is read from CMONConfiguration at run time, so this test follows whatever maximum
    // is configured rather than a fixed number.
    Duration maxDuration =
        CMONConfiguration.getSingleton().getNozzleMaxTimeSeries2LookupDuration();
    Instant end = Instant.now();
    // Set start so that it's just slightly before the maximum allowed by the
    // configuration.
    Instant start = end.minus(maxDuration).minus(1);

    // The unknown role shows that the duration check fails the request on its own, without any
    // entity lookup succeeding.
    AvroTimeSeriesGroup group = new AvroTimeSeriesGroup();
    group.setContext(ContextType.ROLE);
    group.setName("UNKNOWN_ROLE");
    AvroTimeSeries2Request req = new AvroTimeSeries2Request();
    req.setTimeSeriesGroups(Arrays.asList(group));
    req.setStartTimeMillis(start.getMillis());
    req.setEndTimeMillis(end.getMillis());
    req.setMetricIds(Lists.newArrayList(MetricEnum.BLOCKS_TOTAL.getUniqueMetricId(),
        MetricEnum.MISSING_BLOCKS.getUniqueMetricId()));

    // A flag records the throw instead of an expected-exception annotation. The message is
    // printed, and the assertion after the try block fails if no exception was raised.
    boolean threwEx = false;
    try {
      impl.getTimeSeries2(req);
    } catch (AvroRemoteException ex) {
      threwEx = true;
      System.out.println(ex.getMessage());
    }

    assertTrue("Expected getTimeSeries2 with invalid time range to throw exception.",
        threwEx);
  }

  /**
   * Writes 100 samples per entity of the given metric, one second apart from when (offsets 0 to
   * 99,000 ms), with random values. Only the presence of data matters to the callers, not the
   * values. The when parameter hides the field of the same name.
   */
  private void generateMetrics(
      ImmutableList<TimeSeriesEntity> tsIds, Instant when, MetricInfo minfo) {
    // ii * 1000 peaks at 99,000, well within int range, before Instant.plus widens it.
    for (int ii = 0; ii < 100; ++ii) {
      for (TimeSeriesEntity tsId : tsIds) {
        rawTStore.write(tsId, when.plus(ii * 1000),
            ImmutableMap.of(minfo, Double.valueOf(Math.random())));
      }
    }
  }

  /**
   * Builds two host entities told apart by their hostname attribute (host1, host2), gives each
   * jvm_gc_count samples, and returns a multi-query holding one tsquery per host. The limit is
   * 1000, large enough not to cut any series.
   */
  private TimeSeriesMultiQueryRequest setupMultiQueryRequest() {
    // The hostname attribute set here is what the "where hostname = ..." clauses below match on.
    TimeSeriesEntity tsId1 = rawTStore.createTimeSeriesEntity(
        MonitoringTypes.HOST_ENTITY_TYPE,
        "match",
        ImmutableMap.of("hostname", "host1"));
    TimeSeriesEntity tsId2 = rawTStore.createTimeSeriesEntity(
        MonitoringTypes.HOST_ENTITY_TYPE,
        "match2",
        ImmutableMap.of("hostname", "host2"));
    generateMetrics(ImmutableList.of(tsId1, tsId2),
        when,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"));

    TimeSeriesMultiQueryRequest request = new TimeSeriesMultiQueryRequest();
    // The overall series limit for the whole multi-query. testTimeSeriesMultiQueryLimit overrides
    // it to 2 to see how it is shared.
    request.setLimit(1000);
    request.setRequests(Lists.<TimeSeriesQueryRequest>newArrayList());

    TimeSeriesQueryRequest request1 = new TimeSeriesQueryRequest();
    request1.setQuery("select * where hostname = host1");
    // Start and end defaults are both set to when. Each query returns a single response per host,
    // as the tests below check.
    request1.setDefaultEndTime(when.getMillis());
    request1.setDefaultStartTime(when.getMillis());
    request1.setUser("user");
    // Both queries run as an admin user, so the results are not narrowed by per-user visibility.
    request1.setIsAdmin(true);
    request.getRequests().add(request1);

    TimeSeriesQueryRequest request2 = new TimeSeriesQueryRequest();
    request2.setQuery("select * where hostname = host2");
    request2.setDefaultEndTime(when.getMillis());
    request2.setDefaultStartTime(when.getMillis());
    request2.setUser("user");
    request2.setIsAdmin(true);
    request.getRequests().add(request2);

    // The locale is set once on the multi-query, not on each inner TimeSeriesQueryRequest.
    request.setLocale("en");
    return request;
  }

  /**
   * Each of the two queries must return one single-query response. Its series count must equal the
   * number of HOST-source metrics in the current schema, and it must report the RAW rollup.
   */
  @Test
  public void testTimeSeriesMultiQuery() throws AvroRemoteException {
    TimeSeriesMultiQueryRequest request = setupMultiQueryRequest();
    TimeSeriesMultiQueryResponse multiResponse = impl.queryMultiTimeSeries(request);
    assertEquals(2, multiResponse.getResponses().size());
    for (TimeSeriesQueryResponse response : multiResponse.getResponses()) {
      // The order is non-deterministic, so we don't know which response is which.
      assertTrue("select * where hostname = host1".equals(response.getTsquery()) ||
                 "select * where hostname = host2".equals(response.getTsquery()));
      // Both entities are host entities, so the expected series count is taken from the schema's
      // HOST metrics rather than hard-coded.
      assertEquals(1, response.getResponses().size());
      assertEquals(
          MetricSchema.getCurrentSchema().getMetricInfoForSource("HOST").size(),
          response.getResponses().get(0).getTimeSeries().size());
      for (TimeSeriesSingleQueryResponse singleResponse : response.getResponses()) {
        assertEquals("RAW", singleResponse.getRollupUsed());
      }
    }
  }

  /**
   * With the limit at 2, the response at position 0 holds both allowed series and the one at
   * position 1 gets no single-query response. The limit is therefore spread across the whole
   * multi-query, not applied per query.
   */
  @Test
  public void testTimeSeriesMultiQueryLimit() throws AvroRemoteException {
    TimeSeriesMultiQueryRequest request = setupMultiQueryRequest();
    request.setLimit(2);
    TimeSeriesMultiQueryResponse multiResponse = impl.queryMultiTimeSeries(request);
    assertEquals(2, multiResponse.getResponses().size());

    TimeSeriesQueryResponse response = multiResponse.getResponses().get(0);
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    assertEquals(2, singleResponse.getTimeSeries().size());

    TimeSeriesQueryResponse response2 = multiResponse.getResponses().get(1);
    assertEquals(0, response2.getResponses().size());
  }

  /**
   * A single Impala query (start 5000, end 10000, random id) is pushed through queryManager as if
   * reported by host "myHost". It is then fetched by id through getImpalaQueryProfiles.
   */
  @Test
  public void testGetQueryDetails() throws Exception {
    // A random UUID keeps the id unique, so the lookup cannot match data left by another test.
    String queryId = UUID.randomUUID().toString();
    AgentAvroImpalaRuntimeProfile query = TestImpalaQueryManager.createQueryUpdate(5000L,
        10000L, queryId);
    queryManager.updateQueries(
        TestImpalaQueryManager.createQueryUpdate(ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
            ImmutableList.of(query)), "myHost");

    GetImpalaQueryProfilesRequest request = new GetImpalaQueryProfilesRequest();
    request.setQueryIds(ImmutableList.of(queryId));
    GetImpalaQueryProfilesResponse response =
        impl.getImpalaQueryProfiles(request);

    assertEquals(1, response.getQueries().size());
    // The queries map is keyed by query id, so the lookup by queryId must return a query with that
    // same id.
    assertEquals(queryId, response.getQueries().get(queryId).getQueryId());

    assertEquals(1, response.getProfiles().size());
    // The compressed profile bytes are compared by length only, as a check that the stored profile
    // is the one returned.
    assertEquals(
        query.getCompressedRuntimeProfile().array().length,
        response.getProfiles().get(queryId).getCompressedRuntimeProfile().array().length);
  }

  /**
   * Each request must be rejected with UnsupportedOperationException. They cover a single Impala
   * service, a single YARN service, no services, two services of one kind, and one service of each
   * kind. Every request also carries limit + 1, one above the configured maximum for Impala
   * queries.
   */
  @Test
  public void testInvalidGetWorkRequests() throws Exception {
    boolean threw = false;
    // Read from configuration so that limit + 1 always lands just above the maximum in force.
    int limit =
        CMONConfiguration.getSingleton().getImpalaQueriesQueryMaximumLimit();
    try {
      impl.getExecutingWork(
          GetWorkRequest.newBuilder()
              .setFilter("some filter")
              .setStartTimeMillis(0L)
              .setEndTimeMillis(100L)
              .setLimit(limit + 1)
              .setOffset(0)
              .setLocale("some locale")
              .setImpalaServices(
                  ImmutableList.of("IMPALA1"))
              .setUser(null)
              .build());
    } catch (UnsupportedOperationException e) {
      threw = true;
    }
    assertTrue(threw);
    // Reset before each case, so every assertTrue checks only the call just above it.
    threw = false;

    try {
      impl.getCompletedWork(
          GetWorkRequest.newBuilder()
              .setFilter("some filter")
              .setStartTimeMillis(0L)
              .setEndTimeMillis(100L)
              .setLimit(limit + 1)
              .setOffset(0)
              .setLocale("some locale")
              .setImpalaServices(
                  ImmutableList.of("IMPALA1"))
              .setUser(null)
              .build());
    } catch (UnsupportedOperationException e) {
      threw = true;
    }
    assertTrue(threw);
    threw = false;

    try {
      impl.getCompletedWork(
          GetWorkRequest.newBuilder()
              .setFilter("some filter")
              .setStartTimeMillis(0L)
              .setEndTimeMillis(100L)
              .setLimit(limit + 1)
              .setOffset(0)
              .setLocale("some locale")
              .setYarnServices(
                  ImmutableList.of("YARN1"))
              .setUser(null)
              .build());
    } catch (UnsupportedOperationException e) {
      threw = true;
    }
    assertTrue(threw);
    threw = false;

    try {
      impl.getCompletedWork(
          GetWorkRequest.newBuilder()
              .setFilter("some filter")
              .setStartTimeMillis(0L)
              .setEndTimeMillis(100L)
              .setLimit(limit + 1)
              .setOffset(0)
              .setLocale("some locale")
              .setYarnServices(
                  ImmutableList.of("YARN1"))
              .setUser(null)
              .build());
    } catch (UnsupportedOperationException e) {
      threw = true;
    }
    assertTrue(threw);
    threw = false;

    // No service lists are set here, so this case covers a completed-work request that names no
    // service.
    try {
      impl.getCompletedWork(
          GetWorkRequest.newBuilder()
              .setFilter("some filter")
              .setStartTimeMillis(0L)
              .setEndTimeMillis(100L)
              .setLimit(limit + 1)
              .setOffset(0)
              .setLocale("some locale")
              .setUser(null)
              .build());
    } catch (UnsupportedOperationException e) {
      threw = true;
    }
    assertTrue(threw);
    threw = false;

    try {
      impl.getExecutingWork(
          GetWorkRequest.newBuilder()
              .setFilter("some filter")
              .setStartTimeMillis(0L)
              .setEndTimeMillis(100L)
              .setLimit(limit + 1)
              .setOffset(0)
              .setLocale("some locale")
              .setUser(null)
              .build());
    } catch (UnsupportedOperationException e) {
      threw = true;
    }
    assertTrue(threw);
    threw = false;

    // Multiple services not allowed for Impala below
    try {
      // Two Impala service names in one request.
      impl.getExecutingWork(
          GetWorkRequest.newBuilder()
              .setFilter("some filter")
              .setStartTimeMillis(0L)
              .setEndTimeMillis(100L)
              .setLimit(limit + 1)
              .setOffset(0)
              .setLocale("some locale")
              .setImpalaServices(
                  ImmutableList.of("1", "2"))
              .setUser(null)
              .build());
    } catch (UnsupportedOperationException e) {
      threw = true;
    }
    assertTrue(threw);
    threw = false;

    try {
      impl.getCompletedWork(
          GetWorkRequest.newBuilder()
              .setFilter("some filter")
              .setStartTimeMillis(0L)
              .setEndTimeMillis(100L)
              .setLimit(limit + 1)
              .setOffset(0)
              .setLocale("some locale")
              .setImpalaServices(
                  ImmutableList.of("1", "2"))
              .setUser(null)
              .build());
    } catch (UnsupportedOperationException e) {
      threw = true;
    }
    assertTrue(threw);
    threw = false;

    // Multiple services not allowed for YARN below
    try {
      impl.getExecutingWork(
          GetWorkRequest.newBuilder()
              .setFilter("some filter")
              .setStartTimeMillis(0L)
              .setEndTimeMillis(100L)
              .setLimit(limit + 1)
              .setOffset(0)
              .setLocale("some locale")
              .setYarnServices(
                  ImmutableList.of("1", "2"))
              .setUser(null)
              .build());
    } catch (UnsupportedOperationException e) {
      threw = true;
    }
    assertTrue(threw);
    threw = false;

    try {
      impl.getCompletedWork(
          GetWorkRequest.newBuilder()
              .setFilter("some filter")
              .setStartTimeMillis(0L)
              .setEndTimeMillis(100L)
              .setLimit(limit + 1)
              .setOffset(0)
              .setLocale("some locale")
              .setYarnServices(
                  ImmutableList.of("1", "2"))
              .setUser(null)
              .build());
    } catch (UnsupportedOperationException e) {
      threw = true;
    }
    assertTrue(threw);
    threw = false;

    // Only one service allowed across YARN and Impala
    try {
      // One YARN and one Impala service together, which is the cross-kind case the comment above
      // describes.
      impl.getExecutingWork(
          GetWorkRequest.newBuilder()
              .setFilter("some filter")
              .setStartTimeMillis(0L)
              .setEndTimeMillis(100L)
              .setLimit(limit + 1)
              .setOffset(0)
              .setLocale("some locale")
              .setYarnServices(
                  ImmutableList.of("1"))
              .setImpalaServices(ImmutableList.of("1"))
              .setUser(null)
              .build());
    } catch (UnsupportedOperationException e) {
      threw = true;
    }
    assertTrue(threw);
    threw = false;

    try {
      impl.getCompletedWork(
          GetWorkRequest.newBuilder()
              .setFilter("some filter")
              .setStartTimeMillis(0L)
              .setEndTimeMillis(100L)
              .setLimit(limit + 1)
              .setOffset(0)
              .setLocale("some locale")
              .setYarnServices(
                  ImmutableList.of("1"))
              .setImpalaServices(ImmutableList.of("1"))
              .setUser(null)
              .build());
    } catch (UnsupportedOperationException e) {
      threw = true;
    }
    assertTrue(threw);
  }

  /**
   * Sends one id more than the configured Impala details batch limit, and expects
   * UnsupportedOperationException.
   */
  @Test
  public void testInvalidGetQueryDetailsRequests() throws Exception {
    boolean threw = false;
    try {
      List<String> ids = Lists.newArrayList();
      int limit = CMONConfiguration.getSingleton()
          .getImpalaQueriesDetailsBatchLimit();
      // The loop runs limit + 1 times, producing ids "id0" through "id" + limit.
      for (int i = 0; i < limit + 1; ++i) {
        ids.add("id" + i);
      }
      impl.getImpalaQueryProfiles(
          GetImpalaQueryProfilesRequest.newBuilder()
              .setQueryIds(ids)
              .setUser("user")
              .setIsAdmin(true)
              .build());
    } catch (UnsupportedOperationException e) {
      threw = true;
    }
    assertTrue(threw);
  }

  /**
   * The same batch-limit check for YARN application details, using the YARN batch limit from
   * configuration.
   */
  @Test
  public void testInvalidGetApplicationDetailsRequests() throws Exception {
    boolean threw = false;
    try {
      List<String> ids = Lists.newArrayList();
      int limit = CMONConfiguration.getSingleton()
          .getYarnApplicationsDetailsBatchLimit();
      for (int i = 0; i < limit + 1; ++i) {
        ids.add("id" + i);
      }
      impl.getYarnApplicationDetails(
          GetYarnApplicationDetailsRequest.newBuilder()
              .setApplicationIds(ids)
              .setUser("user")
              .setIsAdmin(true)
              .build());
    } catch (UnsupportedOperationException e) {
      threw = true;
    }
    assertTrue(threw);
  }

  /**
   * Three queries end at 9000, 10000 and 11000. The listing over [0, 10000] with limit 5 is
   * expected to return all three, each marked as having a runtime profile. The details call must
   * also report a profile for each of them.
   */
  @Test
  public void testHaveRuntimeProfileForGetQueries() throws IOException {
    String queryId = UUID.randomUUID().toString();
    String queryId2 = UUID.randomUUID().toString();
    String queryId3 = UUID.randomUUID().toString();
    AgentAvroImpalaRuntimeProfile query1 = TestImpalaQueryManager.createQueryUpdate(
        5000L, 9000L, queryId);
    AgentAvroImpalaRuntimeProfile query2 = TestImpalaQueryManager.createQueryUpdate(
        5000L, 10000L, queryId2);
    AgentAvroImpalaRuntimeProfile query3 = TestImpalaQueryManager.createQueryUpdate(
        5000L, 11000L, queryId3);

    // A query manager configured with every analysis rule, separate from the field used by the
    // other tests.
    ImpalaQueryManager queryManager =
        TestImpalaQueryManager.createTestQueryManagerWithAllAnalysisRules();
    queryManager.updateQueries(
        TestImpalaQueryManager.createQueryUpdate(
            ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
            ImmutableList.of(query1, query2)),
        "myHost");
    // query3 arrives in a second update, so the profile flag is checked across more than one
    // updateQueries call.
    queryManager.updateQueries(
        TestImpalaQueryManager.createQueryUpdate(
            ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
            ImmutableList.of(query3)),
        "myHost");

    // A local NozzleImpl over the local query manager, with a mocked PollingScmProxy. It shadows
    // the impl field for the rest of this test.
    NozzleImpl impl = new NozzleImpl(rawTStore,
        FirehosePipeline.PipelineType.SERVICE_MONITORING, null, queryManager,
        appManager, ldbSubjectRecordStore,
        Mockito.mock(PollingScmProxy.class));

    // Listing is restricted to "IMPALA-TEST-SERVICE" and sorted by nothing in the request. Only
    // the count and the profile flag are checked, not the order.
    GetWorkResponse response = impl.getCompletedWork(GetWorkRequest.newBuilder()
            .setFilter("")
            .setStartTimeMillis(0L)
            .setEndTimeMillis(10000L)
            .setLimit(5)
            .setOffset(0)
            .setLocale("en")
            .setImpalaServices(ImmutableList.of("IMPALA-TEST-SERVICE"))
            .setUser(null)
            .build());

    assertEquals(3, response.getImpalaQueries().size());
    assertTrue(response.getImpalaQueries().get(0).getRuntimeProfileAvailable());
    assertTrue(response.getImpalaQueries().get(1).getRuntimeProfileAvailable());
    assertTrue(response.getImpalaQueries().get(2).getRuntimeProfileAvailable());

    // The same three ids are looked up in detail. Both the queries map and the profiles map must
    // hold three entries.
    GetImpalaQueryProfilesResponse detailsResponse =
        impl.getImpalaQueryProfiles(GetImpalaQueryProfilesRequest.newBuilder()
            .setQueryIds(ImmutableList.of(queryId, queryId2, queryId3))
            .setUser("user")
            .setIsAdmin(true)
            .build());

    assertEquals(3, detailsResponse.getQueries().size());
    assertEquals(3, detailsResponse.getProfiles().size());
    assertTrue(detailsResponse.getQueries().get(queryId).getRuntimeProfileAvailable());
    assertTrue(detailsResponse.getQueries().get(queryId2).getRuntimeProfileAvailable());
    assertTrue(detailsResponse.getQueries().get(queryId3).getRuntimeProfileAvailable());
  }

  /**
   * Two completed queries exist. With limit 1, haveNext must be true; with limit 2, it must be
   * false, because nothing remains beyond the returned page.
   */
  @Test
  public void testHaveNext() throws AvroRemoteException {
    String queryId = UUID.randomUUID().toString();
    // Both queries share the same start and end (5000, 10000), so they differ only by id.
    AgentAvroImpalaRuntimeProfile query1 = TestImpalaQueryManager.createQueryUpdate(
        5000L, 10000L, queryId);
    String queryId2 = UUID.randomUUID().toString();
    AgentAvroImpalaRuntimeProfile query2 = TestImpalaQueryManager.createQueryUpdate(
        5000L, 10000L, queryId2);
    queryManager.updateQueries(
        TestImpalaQueryManager.createQueryUpdate(
            ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
            ImmutableList.of(query1, query2)),
        "myHost");

    // The window [0, 40000] covers both queries, so with limit 1 one is left over.
    GetWorkResponse response = impl.getCompletedWork(GetWorkRequest.newBuilder()
            .setFilter("")
            .setStartTimeMillis(0L)
            .setEndTimeMillis(40000L)
            .setLimit(1)
            .setOffset(0)
            .setLocale("en")
            .setImpalaServices(ImmutableList.of("IMPALA-TEST-SERVICE"))
            .setUser(null)
            .build());
    assertTrue(response.getHaveNext());

    // Now increase the limit such that there's no more data to return
    response = impl.getCompletedWork(GetWorkRequest.newBuilder()
            .setFilter("")
            .setStartTimeMillis(0L)
            .setEndTimeMillis(40000L)
            .setLimit(2)
            .setOffset(0)
            .setLocale("en")
            .setImpalaServices(ImmutableList.of("IMPALA-TEST-SERVICE"))
            .setUser(null)
            .build());
    assertFalse(response.getHaveNext());
  }

  /**
   * Splits the Impala store at 2500 into two partitions and places one query on each side (1000 to
   * 2000 and 3000 to 4000). It checks that paging with the returned continuation token picks up
   * where the first partition scan stopped.
   */
  @Test
  public void testGetCompletedQueriesContinuations() throws AvroRemoteException {
    // The partition manager is reached directly through the table. This lets the test reshape
    // partitions before any data is written.
    LDBPartitionManager<AvroLDBPartition<AvroImpalaQuery>> partitionManager =
        impalaStore.getTable().partitionManager;
    List<LDBPartitionMetadataWrapper> partitions =
        partitionManager.getAllPartitionMetadata();
    // Closing the existing first partition at 2500 makes 2500 the boundary between it and the one
    // added next.
    partitions.get(0).setEndTime(new Instant(2500));
    // The new partition is registered for the same table name, starts at 2500, and is given the
    // AvroImpalaQuery schema so it can hold the same records.
    LDBPartitionMetadataWrapper testInfo = new LDBPartitionMetadataWrapper(
        impalaStore.getTableName(), "newPartition", new Instant(2500), null, 1,
        AvroImpalaQuery.SCHEMA$.toString());
    // Added before updateQueries runs, so query2 (3000 to 4000) is written into a store that
    // already has both partitions.
    partitionManager.createAndAddPartitions(ImmutableList.of(testInfo));

    String queryId = UUID.randomUUID().toString();
    AgentAvroImpalaRuntimeProfile query1 = TestImpalaQueryManager.createQueryUpdate(
        1000L, 2000L, queryId);
    String queryId2 = UUID.randomUUID().toString();
    AgentAvroImpalaRuntimeProfile query2 = TestImpalaQueryManager.createQueryUpdate(
        3000L, 4000L, queryId2);
    queryManager.updateQueries(
        TestImpalaQueryManager.createQueryUpdate(
            ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
            ImmutableList.of(query1, query2)),
        "myHost");

    // Because before() set the scan threshold to 1, this first call is expected to stop after one
    // partition with one query and return a continuation token.
    GetWorkResponse response = impl.getCompletedWork(GetWorkRequest.newBuilder()
            .setFilter("")
            .setStartTimeMillis(0L)
            .setEndTimeMillis(4000L)
            .setLimit(2)
            .setOffset(0)
            .setLocale("en")
            .setImpalaServices(ImmutableList.of("IMPALA-TEST-SERVICE"))
            .setUser(null)
            .build());
    // The first partition we scan should give us one response and a next.
    assertEquals(1, response.getImpalaQueries().size());

    // Identical to the first request except for the continuation token copied from the previous
    // response.
    response = impl.getCompletedWork(GetWorkRequest.newBuilder()
        .setFilter("")
        .setStartTimeMillis(0L)
        .setEndTimeMillis(4000L)
        .setLimit(2)
        .setOffset(0)
        .setLocale("en")
        .setImpalaServices(ImmutableList.of("IMPALA-TEST-SERVICE"))
        .setUser(null)
        .setEncodedContinuationInfo(response.getEncodedContinuationInfo())
        .build());

    // The second scan should give us two responses and no next. The continuation
    // information should get us directly to the second partition and hence won't
    // scan any extra data.
    assertEquals(2, response.getImpalaQueries().size());
    // A null token tells the caller there is nothing more to fetch.
    assertNull(response.getEncodedContinuationInfo());
  }

  /**
   * The YARN counterpart of the continuation test. Three completed applications are stored across
   * a split at 2500. The first page must return two with two scanned, and the continued page three
   * with three scanned, plus one histogram.
   */
  @Test
  public void testGetCompletedApplicationsContinuations()
      throws AvroRemoteException {
    LDBPartitionManager<AvroLDBPartition<AvroYarnApplication>> partitionManager =
      applicationsStore.getTable().partitionManager;
    List<LDBPartitionMetadataWrapper> partitions =
      partitionManager.getAllPartitionMetadata();
    // As in the Impala test, the first partition is closed at 2500 and a second partition starting
    // at 2500 is added to the applications table.
    partitions.get(0).setEndTime(new Instant(2500));
    LDBPartitionMetadataWrapper testInfo = new LDBPartitionMetadataWrapper(
      applicationsStore.getTableName(), "newPartition", new Instant(2500),
      null, 1, AvroYarnApplication.SCHEMA$.toString());
    partitionManager.createAndAddPartitions(ImmutableList.of(testInfo));

    // Stored as completed applications reported by the resource manager. The pairs are start and
    // end times in milliseconds (100 to 200, 500 to 2800, 2600 to 3000).
    appManager.updateCompletedApplications("YARN1",
      ImmutableList.of(
        TestYarnApplicationManager.createAppDetails("test1", 100L, 200L),
        TestYarnApplicationManager.createAppDetails("test2", 500L, 2800L),
        TestYarnApplicationManager.createAppDetails("test3", 2600L, 3000L)),
        YarnApplicationManager.CompletedAppSource.RESOURCEMANAGER, false);

    GetWorkResponse response = impl.getCompletedWork(GetWorkRequest.newBuilder()
      .setFilter("")
      .setStartTimeMillis(0L)
      .setEndTimeMillis(4000L)
      .setLimit(4)
      .setOffset(0)
      .setLocale("en")
      .setYarnServices(ImmutableList.of("YARN-1"))
      .setUser(null)
      .setHistogramsRequest(AvroHistogramsRequest.newBuilder()
        .setHistogramRequests(Lists.newArrayList(
          AvroHistogramRequest.newBuilder()
            .setGroupingAttribute("name")
            .build()))
        .setNumBottomItems(5)
        .setNumTopItems(5)
        .build())
      .build());
    // The first partition we scan should give us two responses and a next.
    assertEquals(2, response.getYarnApplications().size());
    // getScanned counts the records examined in this call, and the assertion requires it to equal
    // the two returned on the first page.
    assertEquals(2, response.getScanned().intValue());

    // The second call repeats the request and adds the continuation token from the first response.
    response = impl.getCompletedWork(GetWorkRequest.newBuilder()
      .setFilter("")
      .setStartTimeMillis(0L)
      .setEndTimeMillis(4000L)
      .setLimit(4)
      .setOffset(0)
      .setLocale("en")
      .setYarnServices(ImmutableList.of("YARN-1"))
      .setUser(null)
      .setHistogramsRequest(AvroHistogramsRequest.newBuilder()
        .setHistogramRequests(Lists.newArrayList(
          AvroHistogramRequest.newBuilder()
            .setGroupingAttribute("name")
            .build()))
        .setNumBottomItems(5)
        .setNumTopItems(5)
        .build())
      .setEncodedContinuationInfo(response.getEncodedContinuationInfo())
      .build());

    // The second scan should give us three responses and no next. The continuation
    // information should get us directly to the second partition and hence won't
    // scan any extra data.
    assertEquals(3, response.getYarnApplications().size());
    // The second page reports three scanned and three returned, so the token led the scan without
    // extra records being read.
    assertEquals(3, response.getScanned().intValue());
    // Only one histogram request was made, so there should be one histogram response.
    assertEquals(1, response.getHistograms().getHistograms().size());
    assertNull(response.getEncodedContinuationInfo());
  }

  /**
   * Running applications are stored with a null end time through updateExecutingApplications.
   * getExecutingWork must return both of them.
   */
  @Test
  public void testGetExecutingYarnApplications() throws AvroRemoteException {
    appManager.updateExecutingApplications("YARN-1",
      ImmutableList.of(
        TestYarnApplicationManager.createAppDetails("test1", 100L, null),
        TestYarnApplicationManager.createAppDetails("test2", 500L, null)),
        false);

    GetWorkResponse response = impl.getExecutingWork(GetWorkRequest.newBuilder()
      .setFilter("")
      .setStartTimeMillis(0L)
      .setEndTimeMillis(4000L)
      .setLimit(4)
      .setOffset(0)
      .setLocale("en")
      .setYarnServices(ImmutableList.of("YARN-1"))
      .setUser(null)
      .build());
    assertEquals(2, response.getYarnApplications().size());
  }

  /**
   * Looks up two stored applications and one unknown id. The unknown id is simply absent from both
   * result maps, so each map holds two entries rather than the call failing.
   */
  @Test
  public void testGetDetails() throws AvroRemoteException {
    appManager.updateCompletedApplications("YARN1",
      ImmutableList.of(
        TestYarnApplicationManager.createAppDetails("test1", 100L, 200L),
        TestYarnApplicationManager.createAppDetails("test2", 500L, 2800L)),
        YarnApplicationManager.CompletedAppSource.RESOURCEMANAGER, false);

    GetYarnApplicationDetailsResponse response =
      impl.getYarnApplicationDetails(GetYarnApplicationDetailsRequest.newBuilder()
      .setApplicationIds(ImmutableList.of("test1", "test2", "badId"))
      .setUser("user")
      .setIsAdmin(true)
      .build());

    assertEquals(2, response.getApplications().size());
    // The applications map is keyed by application id. test2's end time comes back as stored,
    // 2800.
    assertEquals(2800L, response.getApplications().get("test2").getEndTimeMs().longValue());
    assertEquals(2, response.getDetails().size());
    // The details map is also keyed by id and wraps the application record, whose end time for
    // test1 is 200.
    assertEquals(200L, response.getDetails().get("test1").getApplication()
      .getEndTimeMs().longValue());
  }

  /**
   * Writes an encoded host status into the subject record store at one instant. It then reads it
   * back through getSubjectStatus at that same instant and decodes the returned bytes to check
   * that the health summary survived.
   */
  @Test
  public void testGetSubjectStatus() throws Exception {
    Instant instant = new Instant();
    // The record id is built from a test-specific name and the host subject type. Its string form
    // is the key for both the write and the lookup.
    SubjectRecordId id = SubjectRecordId.createForSubjectType(
        "testGetSubjectStatus", MonitoringTypes.HOST_SUBJECT_TYPE);
    HostStatus hostStatus = HostStatus.createUnknownHostStatus();
    // Each getAvroRecord call sets one field on the status's underlying Avro record. encode()
    // below serializes the record only after all four fields are set.
    hostStatus.getAvroRecord(AvroHostStatus.class)
              .setCommissionState(CommissionState.COMMISSIONED.ordinal());
    hostStatus.getAvroRecord(AvroHostStatus.class)
              .setHostHealthSummary(HealthTestResult.Summary.GREEN.value);
    hostStatus.getAvroRecord(AvroHostStatus.class)
              .setMaintenanceModeStatus(GOOD_MAINTENANCE_MODE_STATUS);
    hostStatus.getAvroRecord(AvroHostStatus.class)
              .setHealthResults(GOOD_HEALTH_RESULTS);
    // Written at exactly the instant later passed as when, so the read finds this record.
    ldbSubjectRecordStore.write(id.toString(), instant, hostStatus.encode());

    Subject subject = Subject.newBuilder()
                             .setId(id.toString())
                             .build();
    // The validity window is left null, and the read is made at the write instant.
    SubjectStatusResponse response =
        impl.getSubjectStatus(SubjectStatusRequest.newBuilder()
                                                  .setSubjects(ImmutableList.of(subject))
                                                  .setWhen(instant.getMillis())
                                                  .setValidityWindowMs(null)
                                                  .build());

    // There should only be one status back; verify the contents.
    assertEquals(1, response.getSubjectsStatus().size());
    // The response map is keyed by subject id, so its only key must be the id that was written.
    String key = Iterables.getOnlyElement(response.getSubjectsStatus().keySet());
    assertEquals(id.toString(), key);
    SubjectStatusResult status =
        Iterables.getOnlyElement(response.getSubjectsStatus().values());
    // The returned status is the same encoded form that was written, so it can be decoded back
    // into a HostStatus.
    hostStatus = HostStatus.createHostStatus(status.getStatus().array());
    assertEquals(HealthTestResult.Summary.GREEN, hostStatus.getHostHealthSummary());
  }

  /**
   * Two DataNode entities get jvm_gc_count samples each minute, role1 growing by 1 and role2 by
   * 10. Histograms are requested over a derived rate, first divided by 10 and then undivided.
   * verifyHistogramResults checks the bins and that the first bin's filter picks out one stream.
   */
  @Test
  public void testHistograms() throws AvroRemoteException {
    // Both entities carry roleType and serviceType attributes. Only their names differ.
    TimeSeriesEntity id = rawTStore.createTimeSeriesEntity(
        MonitoringTypes.DATANODE_ENTITY_TYPE,
        "role1",
        ImmutableMap.of("roleType", "DATANODE", "serviceType", "HDFS"));
    TimeSeriesEntity id2 = rawTStore.createTimeSeriesEntity(
        MonitoringTypes.DATANODE_ENTITY_TYPE,
        "role2",
        ImmutableMap.of("roleType", "DATANODE", "serviceType", "HDFS"));

    Instant now = new Instant();
    for (int i = 0; i < DATA_POINTS; ++i) {
      // Samples run up to now + 29 minutes. The query windows (now - 1 h to now + 1 h, taken
      // later) cover all of them.
      Instant ts = now.plus(Duration.standardMinutes(i));
      Map<MetricEnum, Double> vals = Maps.newLinkedHashMap();
      vals.put(MetricEnum.JVM_GC_COUNT, (double) i);
      rawTStore.write(id, ts, vals);
      Map<MetricEnum, Double> vals2 = Maps.newLinkedHashMap();
      // role2's counter grows ten times faster than role1's, which separates the two streams into
      // different histogram bins.
      vals2.put(MetricEnum.JVM_GC_COUNT, (double) i * 10);
      rawTStore.write(id2, ts, vals2);
    }

    // The query applies last() and divides by 10. The expected filter below reflects that
    // expression with the divisor written as 10.0.
    String baseTsquery = "select last(jvm_gc_rate) / 10";
    TimeSeriesHistogramsRequest histoRequest =
        TimeSeriesHistogramsRequest.newBuilder()
            .setLocale("en")
            .setRequests(ImmutableList.of(
              TimeSeriesHistogramRequest.newBuilder()
                  .setRequest(
                TimeSeriesQueryRequest.newBuilder()
                    .setDefaultStartTime(
                        Instant.now().minus(Duration.standardHours(1)).getMillis())
                    .setDefaultEndTime(
                        Instant.now().plus(Duration.standardHours(1)).getMillis())
                    .setQuery(baseTsquery)
                    .setUser("user")
                    .setIsAdmin(true)
                    .build())
                .setBinsPolicy(null)
                .build()))
        .build();

    TimeSeriesHistogramsResponse response = impl.queryTimeSeriesHistograms(histoRequest);
    // The first bin's filter must contain this fragment, which ties the bin boundary to the
    // query's expression.
    verifyHistogramResults(
        response, baseTsquery, "last(jvm_gc_rate) / 10.0)) < 0.003");

    // Try again with a non-rateby query
    baseTsquery = "select jvm_gc_rate";
    histoRequest =
        TimeSeriesHistogramsRequest.newBuilder()
            .setLocale("en")
            .setRequests(ImmutableList.of(
                TimeSeriesHistogramRequest.newBuilder()
                    .setRequest(
                        TimeSeriesQueryRequest.newBuilder()
                            .setDefaultStartTime(
                                Instant.now().minus(Duration.standardHours(1)).getMillis())
                            .setDefaultEndTime(
                                Instant.now().plus(Duration.standardHours(1)).getMillis())
                            .setQuery(baseTsquery)
                            .setUser("user")
                            .setIsAdmin(true)
                            .build())
                    .setBinsPolicy(null)
                    .build()))
            .build();

    response = impl.queryTimeSeriesHistograms(histoRequest);
    verifyHistogramResults(
        response, baseTsquery, "last(jvm_gc_rate) < 0.03");
  }

  /**
   * Checks the single histogram for its bin count, first bin value and filter text. It then
   * appends the first bin's filter to the base query as a WHERE clause and requires that query to
   * return exactly one time series, so a bin of value 1.0 matches one stream.
   */
  private void verifyHistogramResults(
      TimeSeriesHistogramsResponse response,
      String baseTsquery, String expectedFilter)
      throws AvroRemoteException {
    Preconditions.checkNotNull(response);
    Preconditions.checkNotNull(baseTsquery);

    // One histogram request was sent, so there must be one bulk response. Its first single-query
    // response is the one inspected.
    assertEquals(1, response.getBulkQueryResponses().size());
    TimeSeriesBulkQueryHistogramsResponse bulkResponse =
        response.getBulkQueryResponses().get(0);
    TimeSeriesSingleQueryHistogramsResponse singleResponse =
        bulkResponse.getSingleQueryResponses().get(0);

    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(1, singleResponse.getHistograms().getHistograms().size());
    AvroHistogram histogram = singleResponse.getHistograms().getHistograms().get(0);
    // Six bins are expected under the default binning policy.
    assertEquals(6, histogram.getBins().size());
    assertEquals(1.0, histogram.getBins().get(0).getValue(), 0.001);
    // Only a fragment of the filter is compared, because the full expression holds more than the
    // part that ties it to the query.
    assertTrue(histogram.getBins().get(0).getFilterExpression().contains(expectedFilter));

    // Now verify that we get back a single stream for that histogram when performing the query.
    String streamTsquery =
        baseTsquery + " WHERE " + histogram.getBins().get(0).getFilterExpression();
    // streamTsquery is the base query plus " WHERE " plus the first bin's filter. Querying it
    // shows that the filter really selects the stream the bin counted.
    TimeSeriesQueryRequest request = TimeSeriesQueryRequest.newBuilder()
        .setDefaultStartTime(Instant.now().minus(Duration.standardHours(1)).getMillis())
        .setDefaultEndTime(Instant.now().plus(Duration.standardHours(1)).getMillis())
        .setQuery(streamTsquery)
        .setUser("user")
        .setIsAdmin(true)
        .build();
    // Run through the plain queryTimeSeries path, so this also checks that the histogram filter is
    // valid tsquery syntax.
    TimeSeriesQueryResponse streamResponse = impl.queryTimeSeries(request);
    assertEquals(0, streamResponse.getErrors().size());
    assertEquals(0, streamResponse.getWarnings().size());
    assertEquals(1, streamResponse.getResponses().size());
    TimeSeriesSingleQueryResponse singleStreamResponse =
        streamResponse.getResponses().get(0);
    assertEquals(0, singleStreamResponse.getErrors().size());
    assertEquals(0, singleStreamResponse.getWarnings().size());
    // Exactly one series means the first bin's filter splits the two entities' streams as the bin
    // value of 1.0 said.
    assertEquals(1, singleStreamResponse.getTimeSeries().size());
  }
}
