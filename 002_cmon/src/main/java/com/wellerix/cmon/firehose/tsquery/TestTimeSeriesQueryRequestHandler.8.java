package com.wellerix.cmon.firehose.tsquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.protocol.firehose.status.HdfsStatus;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.MetricStreamFilter;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesError;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesErrorType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.SubjectRecordId;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import java.util.List;
import java.util.Map;
import org.joda.time.Instant;
import org.junit.Test;

public class TestTimeSeriesQueryRequestHandler extends TimeSeriesQueryTestBase {

  @Test
  public void testImpliedStreamsImpl() {
    Instant now = Instant.now();

    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(now, now.plus(30000));

    // Create 100 datanodes, just to make the numbers for this test make sense.
    for (int ii = 0; ii < 100; ii++) {
      TimeSeriesMetadataStore.TimeSeriesEntity aDatanode = tsStore.createTimeSeriesEntity(MonitoringTypes.DATANODE_ENTITY_TYPE, "datanode" + ii,
          ImmutableMap.of("hostId", "host" + ii, "roleType", "DATANODE",
              "serviceType", "HDFS", "serviceName", "hdfs-1"));
      generateMetrics(ImmutableList.of(aDatanode), now, MetricSchema.getCurrentSchema().getMetricInfoByName(
          "fd_open"), 1000.0 + ii);
      generateMetrics(ImmutableList.of(aDatanode), now, MetricSchema.getCurrentSchema().getMetricInfoByName(
          "fd_max"), 0.0);
    }

    // Rewrite datanode-1 fd data.
    generateMetrics(ImmutableList.of(datanodeTsId), now, MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"), 0.0);

    // First, a simple test. Ask for 25 implied metrics fd_max with fd_open > 1000 && fd_open <= 1025.
    request.setQuery("SELECT fd_max WHERE roleType=DATANODE AND " +
        "max(fd_open) > 1000 AND max(fd_open) <= 1025");

    // Include implied streams, don't include filter out streams.
    request.setReturnImpliedStreams(true);
    request.setReturnFilteredOutStreams(false);

    TimeSeriesQueryRequestHandler requestHandler = createRequestHandler(request);
    TimeSeriesQueryResponse response = requestHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());
    // The 25 result streams are one fd_max stream for each matching datanode. The implied fd_open
    // streams are reported through the filters data, not this list.
    assertEquals(25, singleResponse.getTimeSeries().size());

    Map<Double, ExpectedMetricFilter> expectedFilteredStreams = Maps.newHashMap();
    MetricStreamFilter filter = MetricStreamFilter.newBuilder().setComparator(">").setMetricExpression("fd_open").setScalarFunction(
        "max").setValue(1000.0).build();
    ExpectedMetricFilter expectedFilter = new ExpectedMetricFilter(filter, true, null);
    // The expected filters are keyed by their threshold value, so the two thresholds in one query
    // must differ.
    expectedFilteredStreams.put(1000.0, expectedFilter);
    filter = MetricStreamFilter.newBuilder().setComparator("<=").setMetricExpression("fd_open").setScalarFunction(
        "max").setValue(1025.0).build();
    expectedFilter = new ExpectedMetricFilter(filter, true, null);
    expectedFilteredStreams.put(1025.0, expectedFilter);

    verifyFiltersExtraction(singleResponse, expectedFilteredStreams);

    // Test the same filter but with a parameter that says '= false' for the
    // return implied streams parameter.
    request.setReturnImpliedStreams(false);

    // many of the fields are the same, don't re-set them.
    requestHandler = createRequestHandler(request);
    response = requestHandler.getResponse();

    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());

    // Verify that filters were extracted correctly. These are same as before but set the 'shouldIncludeMetricStream'
    // to false.
    expectedFilteredStreams.clear();
    filter = MetricStreamFilter.newBuilder().setComparator(">").setMetricExpression("fd_open").setScalarFunction(
        "max").setValue(1000.0).build();
    expectedFilter = new ExpectedMetricFilter(filter, false, null);
    expectedFilteredStreams.put(1000.0, expectedFilter);
    filter = MetricStreamFilter.newBuilder().setComparator("<=").setMetricExpression("fd_open").setScalarFunction(
        "max").setValue(1025.0).build();
    expectedFilter = new ExpectedMetricFilter(filter, false, null);
    expectedFilteredStreams.put(1025.0, expectedFilter);

    verifyFiltersExtraction(singleResponse, expectedFilteredStreams);

    // Since we excluded the implied streams, the streams array should have 25
    // different streams with the same metric type and different entities.
    assertEquals(25, singleResponse.getTimeSeries().size());

    // Next test: zero result case.
    request.setQuery("SELECT fd_max WHERE roleType=DATANODE AND " +
        "(max(fd_max) > 1000 OR min(fd_max) < 0)");

    // Test including implied streams. In this case, we should get
    // a warning about a lack of data.
    request.setReturnImpliedStreams(true);
    requestHandler = createRequestHandler(request);
    response = requestHandler.getResponse();

    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertEquals(1, singleResponse.getWarnings().size());
    // The only entity with no fd_max data is datanodeTsId, which is assumed to be displayed as
    // 'DataNode (hostY)'. It produces the one warning, because its filter result cannot be
    // determined.
    assertEquals("No data for entities 'DataNode (hostY)'." +
        " Could not determine if they satisfied the metric filter.",
        singleResponse.getWarnings().get(0).getMessage());
    assertEquals(0, singleResponse.getErrors().size());

    expectedFilteredStreams.clear();
    filter = MetricStreamFilter.newBuilder().setComparator(">").setMetricExpression("fd_max").setScalarFunction(
        "max").setValue(1000.0).build();
    // In this query the filter expressions have no data for any matching entity, so no implied
    // stream is included even though return-implied-streams is true.
    expectedFilter = new ExpectedMetricFilter(filter, false, null);
    expectedFilteredStreams.put(1000.0, expectedFilter);
    filter = MetricStreamFilter.newBuilder().setComparator("<").setMetricExpression("fd_max").setScalarFunction(
        "min").setValue(0.0).build();
    expectedFilter = new ExpectedMetricFilter(filter, false, null);
    expectedFilteredStreams.put(0.0, expectedFilter);

    verifyFiltersExtraction(singleResponse, expectedFilteredStreams);

    // Since there are no implied metrics, we should get an empty list of series.
    assertEquals(0, singleResponse.getTimeSeries().size());

    // Excluding implied streams. Verify that we get a warning about lacking
    // data and that there are no streams.
    request.setReturnImpliedStreams(false);
    requestHandler = createRequestHandler(request);
    response = requestHandler.getResponse();

    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertEquals(1, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());

    verifyFiltersExtraction(singleResponse, expectedFilteredStreams);
    assertEquals(0, singleResponse.getTimeSeries().size());
  }

  @Test
  public void testClusterNumCores() {
    Instant now = Instant.now();
    generateMetrics(ImmutableList.of(namenodeTsId), now, MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb"));
    // The cluster has 2 hosts with 5 cores each, so getClusterFact(numCores, 5) is expected to
    // give 2 × 5 = 10.0, not the default of 5.
    PollingScmProxy scmProxy = getScmProxyWithBehavior(new GetClusterFactBehavior(/*clusterId=*/1, /*numHosts=*/2, /*coresPerHost=*/5));

    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(now, now.plus(30000));
    request.setQuery("SELECT jvm_heap_used_mb, getClusterFact(numCores, 5)  " +
    		"WHERE category = ROLE and roleType=NAMENODE and active = false");

    TimeSeriesQueryRequestHandler requestHandler = createRequestHandler(request, scmProxy);
    TimeSeriesQueryResponse response = requestHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    assertEquals(2, singleResponse.getTimeSeries().size());
    assertEquals(0, response.getWarnings().size());

    // Stream index 1 is the getClusterFact stream, which follows jvm_heap_used_mb in select order.
    assertTrue(singleResponse.getTimeSeries().get(1).getData().size() > 0);
    TimeSeriesDataPoint dp = singleResponse.getTimeSeries().get(1).getData().get(0);
    assertEquals(10.0, dp.getValue(), 0.001);

    request =
        newTimeSeriesQueryRequest(now, now.plus(30000));
    request.setQuery("SELECT getClusterFact(numCores, 5)  " +
                "WHERE category = CLUSTER and clusterDisplayName = \"MyAwesomeCluster\"");

    requestHandler = createRequestHandler(request, scmProxy);
    response = requestHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    assertEquals(0, response.getWarnings().size());

    assertEquals("CLUSTER", singleResponse.getTimeSeries().get(0).getMetadata().getLinkCategory());
    // For a cluster-level stream, the link name is the cluster id passed to the behavior, here 1.
    assertEquals("1", singleResponse.getTimeSeries().get(0).getMetadata().getLinkName());

    assertTrue(singleResponse.getTimeSeries().get(0).getData().size() > 0);
    dp = singleResponse.getTimeSeries().get(0).getData().get(0);
    assertEquals(10.0, dp.getValue(), 0.001);

    request = newTimeSeriesQueryRequest(now, now.plus(30000));
    // Cluster id 2 matches no cluster that the namenode belongs to. The fact is still returned
    // with its default value, together with one warning on the single response and no top-level
    // warning.
    scmProxy = getScmProxyWithBehavior(new GetClusterFactBehavior(2, 2, 5));
    request.setQuery("SELECT jvm_heap_used_mb, getClusterFact(numCores, 5)  " +
        "WHERE category = ROLE and roleType=NAMENODE and active = false");

    requestHandler = createRequestHandler(request, scmProxy);
    response = requestHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    assertEquals(0, response.getWarnings().size());
    singleResponse = response.getResponses().get(0);

    assertEquals(2, singleResponse.getTimeSeries().size());
    assertEquals(1, singleResponse.getWarnings().size());
  }

  static class GetClusterFactBehavior {
    public final long clusterId;
    public final long numHosts;
    public final long coresPerHost;
    public GetClusterFactBehavior(long clusterId, long numHosts,
        long coresPerHost) {
      this.clusterId = clusterId;
      this.numHosts = numHosts;
      this.coresPerHost = coresPerHost;
    }
  }

  @Test
  public void testUnknownClusterFact() {
    Instant now = Instant.now();
    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(now, now.plus(30000));
    request.setQuery("SELECT jvm_heap_used_mb, getClusterFact(unknown, 5) WHERE category = ROLE");

    TimeSeriesQueryRequestHandler requestHandler = createRequestHandler(request, scmProxy);
    TimeSeriesQueryResponse response = requestHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    // An unknown fact name falls back to the default of 5 for each of the 4 role entities, with
    // one warning per entity. That gives 4 heap streams plus 4 fact streams, 8 streams in total.
    assertEquals(4, singleResponse.getWarnings().size());
    assertEquals(8, singleResponse.getTimeSeries().size());

    // Index 4 is the first fact stream, after the four jvm_heap_used_mb streams.
    TimeSeriesDataPoint dp = singleResponse.getTimeSeries().get(4).getData().get(0);
    assertEquals(5.0, dp.getValue(), 0.001);
  }

  @Test
  public void testLinkCategoryAndName() {
    Instant now = Instant.now();
    generateMetrics(ImmutableList.of(datanodeTsId), now, MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb"));
    generateMetrics(ImmutableList.of(directoryTsId), now, MetricSchema.getCurrentSchema().getMetricInfoByName("capacity_used"));

    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(now, now.plus(30000));
    request.setQuery("SELECT jvm_heap_used_mb, capacity_used where roleType = DATANODE or category = DIRECTORY");

    TimeSeriesQueryRequestHandler requestHandler = createRequestHandler(request, scmProxy);
    TimeSeriesQueryResponse response = requestHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    assertEquals(2, singleResponse.getTimeSeries().size());

    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      if (stream.getMetadata().getMetricDisplayName().equals("jvm_heap_used_mb")) {
        assertEquals(MonitoringTypes.ROLE_ENTITY_TYPE.getCategory(), stream.getMetadata().getLinkCategory());
        assertEquals(datanodeTsId.getName(), stream.getMetadata().getLinkName());
      }
      if (stream.getMetadata().getMetricDisplayName().equals("capacity_used")) {
        // The directory entity's capacity_used stream is expected to link to its parent datanode
        // role, not to the directory itself.
        assertEquals(MonitoringTypes.ROLE_ENTITY_TYPE.getCategory(), stream.getMetadata().getLinkCategory());
        assertEquals(datanodeTsId.getName(), stream.getMetadata().getLinkName());
      }
    }
  }

  @Test
  public void testInvalidMetricFunction() {
    Instant now = Instant.now();
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(now, now.plus(30000));
    request.setQuery("SELECT bad_function()");

    TimeSeriesQueryRequestHandler requestHandler = createRequestHandler(request, scmProxy);

    TimeSeriesQueryResponse response = requestHandler.getResponse();
    // An unknown function name is a top-level error, not an error on a single response. Its
    // message is the bare function name.
    assertEquals(1, response.getErrors().size());
    TimeSeriesError error = response.getErrors().get(0);
    assertEquals(TimeSeriesErrorType.UNKNOWN_METRIC_FUNCTION_NAME, error.getType());
    assertEquals("bad_function", error.getMessage());
  }

  /**
   * Each instance pairs an expected filter with whether implied metric streams should be present.
   * expectedFilteredStreamNum is the expected count of filtered-out streams, or null when
   * filtered-out streams were not requested.
   */
  private static class ExpectedMetricFilter {
    public final MetricStreamFilter metricStreamFilter;
    public final boolean includeMetricStream;
    public final Integer expectedFilteredStreamNum;

    public ExpectedMetricFilter(MetricStreamFilter metricStreamFilter,
        boolean shouldIncludeMetricStream, Integer expectedFilteredStreamNum) {
      this.metricStreamFilter = metricStreamFilter;
      this.includeMetricStream = shouldIncludeMetricStream;
      this.expectedFilteredStreamNum = expectedFilteredStreamNum;
    }
  }

  @Test
  public void testIsNullFilterOnEntityDataTable() {
    Instant now = Instant.now();
    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(now, now.plus(30000));
    // Null comparisons are rejected for entity data queries. This is reported as a QUERY_EXCEPTION
    // error on the single response, not as a top-level error.
    request.setQuery("SELECT * where category is not null");
    TimeSeriesQueryRequestHandler requestHandler =
        createRequestHandler(request, scmProxy);

    TimeSeriesQueryResponse response = requestHandler.getResponse();
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    assertEquals(1, singleResponse.getErrors().size());
    TimeSeriesError error = singleResponse.getErrors().get(0);
    assertEquals(TimeSeriesErrorType.QUERY_EXCEPTION, error.getType());
    assertEquals("Invalid filter expression, '" +
        "category is not null'. Null comparisons are not supported for entity data queries 'SELECT * " +
        "where category is not null'.", error.getMessage());
  }

  @Test
  public void testCountServiceRolesNoFiteredStreams() {
    testCountServiceRolesImpl(null, null, null);
  }

  @Test
  public void testCountServiceRolesWithFiteredStreams() {
    testCountServiceRolesImpl(0, 3, 0);
  }

  /**
   * This helper holds the shared body for both count_service_roles tests. With all arguments null,
   * filtered-out streams stay disabled. With values, each argument is the expected filtered-stream
   * count for the first, second and third checks.
   */
  private void testCountServiceRolesImpl(Integer firstCheckExpectedStream, Integer secondRunExpectedStream,
                                         Integer thirdTestExpectedStream) {
    Instant now = Instant.now();

    generateMetrics(ImmutableList.of(hdfsTsId), now, MetricSchema.getCurrentSchema().getMetricInfoByName("blocks_total"));
    generateMetrics(ImmutableList.of(datanodeTsId, journalnodeTsId), now, MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"));

    HdfsStatus hdfsStatus = createHdfsStatusWithState(ServiceState.RUNNING);
    setRoleTypeWithStateAndHealth(hdfsStatus, 1, "NAMENODE", RoleState.RUNNING, HealthTestResult.Summary.GREEN);
    setRoleTypeWithStateAndHealth(hdfsStatus, 1, "SECONDARYNAMENODE", RoleState.RUNNING, HealthTestResult.Summary.YELLOW);
    // Two DATANODE groups are set as running, 100 RUNNING and 100 BUSY. The first query's implied
    // streams are expected to hold 100, so only the RUNNING group counts toward
    // count_service_roles(datanode, running); the BUSY and STARTING nodes do not.
    setRoleTypeWithStateAndHealth(hdfsStatus, 100, "DATANODE", RoleState.RUNNING, HealthTestResult.Summary.GREEN);
    setRoleTypeWithStateAndHealth(hdfsStatus, 100, "DATANODE", RoleState.BUSY, HealthTestResult.Summary.YELLOW);
    setRoleTypeWithStateAndHealth(hdfsStatus, 1, "DATANODE", RoleState.STARTING, HealthTestResult.Summary.RED);
    Map<String, byte[]> records = Maps.newHashMap();
    // The HDFS status record is keyed by the subject id of the hdfs entity. count_service_roles
    // reads role counts from this stored record, not from metrics.
    SubjectRecordId hdfsSubjectId = SubjectRecordId.createForSubjectType(hdfsTsId.getName(), MonitoringTypes.HDFS_SUBJECT_TYPE);
    records.put(hdfsSubjectId.toString(), hdfsStatus.encode());
    ldbSubjectRecordStore.write(records, now);

    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(now, now.plus(30000));

    request.setReturnImpliedStreams(true);
    request.setQuery("SELECT blocks_total where count_service_roles(datanode, " +
      "running) > 10");
    // A non-null first value means the filtered-out-streams mode. All three expected counts must
    // then be given together, because each later check passes its value into ExpectedMetricFilter.
    if (null != firstCheckExpectedStream) {
      Preconditions.checkNotNull(secondRunExpectedStream);
      Preconditions.checkNotNull(thirdTestExpectedStream);
      request.setReturnFilteredOutStreams(true);
    }

    TimeSeriesQueryRequestHandler requestHandler = createRequestHandler(request, scmProxy);
    TimeSeriesQueryResponse response = requestHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    assertEquals(3, singleResponse.getTimeSeries().size());

    String metricExpression = "count_service_roles(datanode,running)";
    // The metric expression is the normalized form with no space after the comma, even though the
    // query text has "datanode, running". Filter matching compares against this string, so it must
    // keep that spacing.
    MetricStreamFilter filter = MetricStreamFilter.newBuilder().setComparator(">").setMetricExpression(metricExpression).setScalarFunction("count_service_roles").setValue(10.0).build();
    ExpectedMetricFilter expectedFilter = new ExpectedMetricFilter(filter, true, firstCheckExpectedStream);
    verifyFiltersExtraction(singleResponse, expectedFilter);

    List<TimeSeriesStream> impliedStreams = singleResponse.getFiltersData().get(0).getImpliedMetricStreams();
    verifyImpliedStreams(impliedStreams, 100.0);

    // Setup a similar query where no data will be returned, test the request handler return correct number of streams.
    request.setQuery("SELECT fd_open where count_service_roles(namenode, " +
        "running) > 1");
    requestHandler = createRequestHandler(request, scmProxy);
    response = requestHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertEquals(0, singleResponse.getTimeSeries().size());
    // This expectation is built but never verified. The run with no data checks only that zero
    // streams come back.
    expectedFilter = new ExpectedMetricFilter(filter, true, secondRunExpectedStream);

    // Setup a similar query where the implied streams should have value 1, test the request handler return correct number of streams.
    request.setQuery("SELECT fd_open where count_service_roles(secondarynamenode, " +
        "running)<2");
    requestHandler = createRequestHandler(request, scmProxy);
    response = requestHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    // Five streams come back here. Three of them match the three streams from the first query, so
    // the implied stream(s) account for the other two. The two fd_open series come from the
    // datanode and the journalnode.
    assertEquals(5, singleResponse.getTimeSeries().size());
    metricExpression = "count_service_roles(secondarynamenode,running)";
    filter = MetricStreamFilter.newBuilder().setComparator("<").setMetricExpression(metricExpression).setScalarFunction("count_service_roles").setValue(2.0).build();
    expectedFilter = new ExpectedMetricFilter(filter, true, thirdTestExpectedStream);
    verifyFiltersExtraction(singleResponse, expectedFilter);

    impliedStreams = singleResponse.getFiltersData().get(0).getImpliedMetricStreams();
    // There is one SECONDARYNAMENODE in the RUNNING state, so the implied count is 1.0, and 1 < 2
    // satisfies the filter.
    verifyImpliedStreams(impliedStreams, 1.0);

    // Check that we don't set the MetricStreamFilterData if there is no metric filter.
    request.setQuery("SELECT fd_open / count_service_roles()");
    requestHandler = createRequestHandler(request, scmProxy);
    response = requestHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    assertEquals(5, singleResponse.getTimeSeries().size());
    assertNotNull(singleResponse.getFiltersData());
    assertTrue(singleResponse.getFiltersData().isEmpty());

    assertNotNull(singleResponse.getRelatedQueries());
    assertTrue(singleResponse.getRelatedQueries().getTsqueries().isEmpty());
  }
}
