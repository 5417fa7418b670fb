package com.wellerix.cmon.firehose.tsquery;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.CrossEntityMetadata;
import com.wellerix.cmon.firehose.nozzle.MetricStreamFilter;
import com.wellerix.cmon.firehose.nozzle.MetricStreamFilterData;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import java.util.List;
import java.util.Map;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class TestTimeSeriesQueryRequestHandler extends TimeSeriesQueryTestBase {

  /**
   * Expected outcome for one filter. A null expectedFilteredStreamNum means the filter should
   * report zero filtered streams, not that the count goes unchecked.
   */
  private static class ExpectedMetricFilter {
    public final MetricStreamFilter metricStreamFilter;
    public final boolean includeMetricStream;
    public final Integer expectedFilteredStreamNum;
    public ExpectedMetricFilter(MetricStreamFilter metricStreamFilter, boolean shouldIncludeMetricStream, Integer expectedFilteredStreamNum) {
      this.metricStreamFilter = metricStreamFilter;
      this.includeMetricStream = shouldIncludeMetricStream;
      this.expectedFilteredStreamNum = expectedFilteredStreamNum;
    }
  }

  /**
   * Only role streams are checked. CLUSTER, RACK and HOST streams are skipped, and every other
   * stream must carry a service name attribute, or the cast and equals will fail.
   */
  private void verifyImpliedStreams(List<TimeSeriesStream> impliedStreams, double expected) {
    for (TimeSeriesStream impliedStream : impliedStreams) {
      String category = (String) impliedStream.getMetadata().getAttributes().get(MonitoringTypes.CATEGORY_ATTRIBUTE.toString());
      if (category.equals("CLUSTER") || category.equals("RACK") || category.equals("HOST")) {
        continue;
      }

      if (!((String) impliedStream.getMetadata().getAttributes().get(MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString())).equals("hdfs-1")) {
        for (TimeSeriesDataPoint dp : impliedStream.getData()) {
          // Streams of roles outside hdfs-1 are expected to be zero.
          Assert.assertEquals(0.0, dp.getValue().doubleValue(), 0.001);
        }
      } else {
        for (TimeSeriesDataPoint dp : impliedStream.getData()) {
          Assert.assertEquals(expected, dp.getValue().doubleValue(), 0.001);
        }
      }
    }
  }

  /**
   * Single-filter form. Here the implied streams only need to be at least as many as the returned
   * series; the map form below requires strictly more.
   */
  private void verifyFiltersExtraction(TimeSeriesSingleQueryResponse singleResponse, ExpectedMetricFilter expected) {
    List<MetricStreamFilterData> filtersData = singleResponse.getFiltersData();
    Assert.assertEquals(1, filtersData.size());

    verifyMetricStreamFilterData(expected, filtersData.get(0));
    if (expected.includeMetricStream) {
      Assert.assertTrue(!filtersData.get(0).getImpliedMetricStreams().isEmpty());
      Assert.assertTrue(filtersData.get(0).getImpliedMetricStreams().size() >= singleResponse.getTimeSeries().size());
    } else {
      Assert.assertTrue(filtersData.get(0).getImpliedMetricStreams().isEmpty());
    }
  }

  /**
   * Looks each filter up by its threshold value, so the filters in one query must have distinct
   * values. Two filters with the same value would collapse into one map entry, and the size check
   * would then fail.
   */
  private void verifyFiltersExtraction(TimeSeriesSingleQueryResponse singleResponse, Map<Double, ExpectedMetricFilter> expectedMap) {
    List<MetricStreamFilterData> filtersData = singleResponse.getFiltersData();
    Assert.assertEquals(expectedMap.size(), filtersData.size());
    for (MetricStreamFilterData filterData : filtersData) {
      // A filter whose value is not a key gives null, and the next assertion fails on it.
      ExpectedMetricFilter expected = expectedMap.get(filterData.getFilter().getValue());
      Assert.assertNotNull(expected);
      verifyMetricStreamFilterData(expected, filterData);
      if (expected.includeMetricStream) {
        Assert.assertTrue(!filterData.getImpliedMetricStreams().isEmpty());
        // Strictly greater, unlike the single-filter check. With several filters each one's
        // implied streams must outnumber the returned series.
        Assert.assertTrue(filterData.getImpliedMetricStreams().size() > singleResponse.getTimeSeries().size());
      } else {
        Assert.assertTrue(filterData.getImpliedMetricStreams().isEmpty());
      }
    }
  }

  private void verifyMetricStreamFilterData(ExpectedMetricFilter expected, MetricStreamFilterData data) {
    MetricStreamFilter actual = data.getFilter();
    Assert.assertEquals(expected.metricStreamFilter.getMetricExpression(), actual.getMetricExpression());
    Assert.assertEquals(expected.metricStreamFilter.getComparator(), actual.getComparator());
    Assert.assertEquals(expected.metricStreamFilter.getValue(), actual.getValue());
    // The handler reports the scalar function in upper case, so only the expected side is
    // upper-cased. Something like "min" is expected back as "MIN".
    Assert.assertEquals(expected.metricStreamFilter.getScalarFunction().toUpperCase(), actual.getScalarFunction());

    Assert.assertNotNull(data.getScalarStream());
    // The scalar stream is the filter's constant threshold, so every point must equal the filter
    // value exactly.
    for (TimeSeriesDataPoint dp : data.getScalarStream()) {
      Assert.assertEquals(expected.metricStreamFilter.getValue(), dp.getValue());
    }

    // A null expected count means no streams were filtered at all.
    if (null != expected.expectedFilteredStreamNum) {
      Assert.assertEquals(actual.toString(), expected.expectedFilteredStreamNum.intValue(), data.getFilteredStreams().size());
    } else {
      Assert.assertEquals(0, data.getFilteredStreams().size());
    }
  }

  @Test
  public void testLineLimits() {
    Instant when = Instant.now();
    int limit = 100;

    // Some entities which we don't have data for
    Instant start = Instant.now();
    // 51 entities (limit / 2 + 1) times two selected metrics gives 102 candidate streams. That is
    // just over the limit of 100 and triggers the truncation warning.
    for (int i = 0; i < limit / 2 + 1; i++) {
      tsStore.createTimeSeriesEntity(MonitoringTypes.DATANODE_ENTITY_TYPE, "role" + i, ImmutableMap.of(
          "hostId", "hostY",
          "roleType", "DATANODE",
          "serviceType", "HDFS",
          "serviceName", "hdfs-1"
      ));
    }

    // Throw a query that results in more than 100 series, and check that we return
    // the query results truncated to 100 series and warn properly.
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, start.plus(100));
    // Two metrics are needed. One metric over 51 entities gives only 51 streams and stays under
    // the limit.
    request.setQuery("select jvm_gc_rate, jvm_new_threads");
    TimeSeriesQueryRequestHandler handler = createQueryRequestHandler(request, limit);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    // The result is cut to exactly the limit, and the warning sits on the single response, not the
    // top-level one.
    Assert.assertEquals(100, singleResponse.getTimeSeries().size());
    Assert.assertEquals(1, singleResponse.getWarnings().size());
    Assert.assertEquals("Exceeded the time series stream limit for the query of 100 stream(s)",
        singleResponse.getWarnings().get(0).getMessage());

    // Query two series with data under a limit of one stream, and check that
    // the result is truncated to one stream with a warning.
    generateMetrics(ImmutableList.of(datanodeTsId), when, MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"));
    // The NameNode gets value 2 so that the later min(fd_open) > 1 filter tells it apart from the
    // DataNode stream.
    generateMetrics(ImmutableList.of(namenodeTsId), when, MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"), 2d);

    request = newTimeSeriesQueryRequest(when, when.plus(30000));
    request.setQuery("SELECT fd_open where clusterId = 1");
    limit = 1;
    handler = createQueryRequestHandler(request, limit);
    response = handler.getResponse();
    // Exceeding the limit is a per-query warning. The top-level errors and warnings stay empty.
    Assert.assertEquals(0, response.getErrors().size());
    Assert.assertEquals(0, response.getWarnings().size());
    singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(1, singleResponse.getWarnings().size());
    Assert.assertEquals("Exceeded the time series stream limit for the query of 1 stream(s)",
        singleResponse.getWarnings().get(0).getMessage());
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());

    // A filter on min(fd_open) > 1 leaves only the NameNode stream.
    request = newTimeSeriesQueryRequest(when, when.plus(30000));
    // The limit is still 1 here. The filter leaves a single stream, so this case expects no
    // truncation warning and checks only which stream remains.
    request.setQuery("SELECT fd_open WHERE category=ROLE AND min(fd_open) > 1");
    handler = createQueryRequestHandler(request, limit);
    response = handler.getResponse();
    Assert.assertEquals(0, response.getErrors().size());
    Assert.assertEquals(0, response.getWarnings().size());
    singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());
    Assert.assertEquals("NameNode (hostX)", singleResponse.getTimeSeries().get(0).getMetadata().getEntityDisplayName());
  }

  public void testCrossEntityAggregates() {
    Instant when = Instant.now();
    // -1- Generate 10 time series in an arbitrary category
    List<TimeSeriesMetadataStore.TimeSeriesEntity> tsids = Lists.newArrayList();
    for (int i = 0; i < 10; i++) {
      tsids.add(tsStore.createTimeSeriesEntity(MonitoringTypes.REGIONSERVER_ENTITY_TYPE, "x-entity-test" + i, ImmutableMap.of(
          "hostId", "hostY",
          "roleType", "REGIONSERVER",
          "serviceName", "hbase-1",
          "hostname", "host"
      )));
    }

    // -2- Fill the category with relevant data
    generateMetrics(tsids, when, MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"));
    // Runs the store so the written points are rolled up into the service-level aggregate before
    // the query reads it.
    tsStore.run();

    // -3- Query the service-level aggregate over the streams
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when.minus(Duration.standardMinutes(5)), when.plus(Duration.standardMinutes(5)));
    // The cross-entity aggregate carries min and max info for each data point
    request.setQuery("select fd_open_regionserver where category = SERVICE");
    TimeSeriesQueryRequestHandler handler = createQueryRequestHandler(request, 100);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());

    // -4- Assert that the returned stream has the right fact of 10 source streams
    TimeSeriesStream stream = singleResponse.getTimeSeries().get(0);
    Assert.assertTrue(stream.getData().size() > 0);

    // The entity holding the max at the first point is remembered so that exactly that entity can
    // be deleted in step 5.
    String firstMaxEntityName = stream.getData().get(0).getRollupStatistics()
        .getCrossEntityMetadata().getMaxLinkName();
    for (TimeSeriesDataPoint dp : stream.getData()) {
      CrossEntityMetadata metadata = dp.getRollupStatistics().getCrossEntityMetadata();
      // All ten source entities count at every point.
      Assert.assertEquals(10, metadata.getNumEntities().longValue());
      Assert.assertEquals("ROLE", metadata.getLinkCategory());
      Assert.assertTrue(metadata.getMaxLinkName().startsWith("x-entity-test"));
      Assert.assertTrue(metadata.getMinLinkName().startsWith("x-entity-test"));
      Assert.assertEquals("REGIONSERVER (host)", metadata.getMaxEntityName());
      Assert.assertEquals("REGIONSERVER (host)", metadata.getMinEntityName());
    }

    // Now delete the relevant entities, and assert that the values are returned correctly still.
    // -5- Remove one entity responsible for its max
    for (TimeSeriesMetadataStore.TimeSeriesEntity tsid : tsids) {
      if (tsid.getName().equals(firstMaxEntityName)) {
        tsStore.deleteTimeSeriesEntity(tsid);
      }
    }

    // -6- Re-query the same thing, and assert the max info
    request = newTimeSeriesQueryRequest(when.minus(Duration.standardMinutes(5)), when.plus(Duration.standardMinutes(5)));
    request.setQuery("select fd_open_regionserver where category = SERVICE");
    handler = createQueryRequestHandler(request, 100);
    response = handler.getResponse();
    singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    stream = singleResponse.getTimeSeries().get(0);
    TimeSeriesDataPoint dataPoint = stream.getData().get(0);
    CrossEntityMetadata metadata = dataPoint.getRollupStatistics().getCrossEntityMetadata();
    // The entity count stays 10 after the delete. It comes from the stored aggregate, not from the
    // entities that still exist.
    Assert.assertEquals(10, metadata.getNumEntities().longValue());
    Assert.assertEquals("ROLE", metadata.getLinkCategory());
    // With the max entity deleted, its link name is gone. The max entity name then falls back to
    // the raw entity name, which starts with "x-entity-test" instead of the "REGIONSERVER (host)"
    // display name.
    Assert.assertNull(metadata.getMaxLinkName());
    Assert.assertTrue(metadata.getMinLinkName().startsWith("x-entity-test"));
    Assert.assertTrue(metadata.getMaxEntityName().startsWith("x-entity-test"));
    Assert.assertEquals("REGIONSERVER (host)", metadata.getMinEntityName());

    // -7- Remove all entities, and expect a total rollup of 10 and no min/max link info
    for (TimeSeriesMetadataStore.TimeSeriesEntity tsid : tsids) {
      tsStore.deleteTimeSeriesEntity(tsid);
    }

    // -8- Re-query the same thing, and assert the rollup
    request = newTimeSeriesQueryRequest(when.minus(Duration.standardMinutes(5)), when.plus(Duration.standardMinutes(5)));
    request.setQuery("select fd_open_regionserver where category = SERVICE");
    handler = createQueryRequestHandler(request, 100);
    response = handler.getResponse();
    singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    stream = singleResponse.getTimeSeries().get(0);
    Assert.assertTrue(stream.getData().size() > 0);

    for (TimeSeriesDataPoint dp : stream.getData()) {
      metadata = dp.getRollupStatistics().getCrossEntityMetadata();
      Assert.assertEquals(10, metadata.getNumEntities().longValue());
      // With every entity deleted, no link category or link names remain. Both min and max entity
      // names fall back to the raw "x-entity-test" names, and the count is still 10.
      Assert.assertNull(metadata.getLinkCategory(), metadata.getLinkCategory());
      Assert.assertNull(metadata.getMaxLinkName());
      Assert.assertNull(metadata.getMinLinkName());
      Assert.assertTrue(metadata.getMaxEntityName().startsWith("x-entity-test"));
      Assert.assertTrue(metadata.getMinEntityName().startsWith("x-entity-test"));
    }
  }

  /**
   * Counter values alternating between 0 and 10 give a negative delta on every other point.
   */
  @Test
  public void testCounterFilteringNegativeDelta() throws Exception {
    // Alternating 0 and 10 over 30 points gives 29 deltas. 0→10 is positive and 10→0 is negative,
    // so 15 deltas are positive and 14 negative.
    Instant when = Instant.now();
    // generate namenode jvm_gc data
    MetricInfo minfo = MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count");
    for (int ii = 0; ii < 30; ii++) {
      tsStore.write(namenodeTsId, when.plus(ii * 1000), ImmutableMap.of(minfo, 10.0 * (ii % 2)));
    }

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when, when.plus(30000));
    // SELECT the derived rate and check that negative deltas are filtered
    request.setQuery("SELECT jvm_gc_rate where roleType=NAMENODE");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());

    TimeSeriesSingleQueryResponse singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());

    TimeSeriesStream stream = singleResponse.getTimeSeries().get(0);
    // The derived rate drops the 14 negative deltas and keeps 15 points.
    Assert.assertEquals(15, stream.getData().size());

    // SELECT the counter stats, and make sure that they are not filtered.
    request.setQuery("SELECT stats(jvm_gc_rate, counter) where roleType=NAMENODE");
    handler = createRequestHandler(request);
    response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());

    singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());

    stream = singleResponse.getTimeSeries().get(0);
    // Counter stats keep all 29 deltas, negative ones included.
    Assert.assertEquals(29, stream.getData().size());
  }

  @Test
  public void testCounterFilteringValidityWindow() throws Exception {
    Instant when = Instant.now();
    // generate namenode jvm_gc data
    MetricInfo minfo = MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count");
    // The timestamp advances separately from the loop index so that extra gaps can be inserted
    // between writes.
    Instant timestamp = when;
    for (int ii = 0; ii < 30; ii++) {
      tsStore.write(namenodeTsId, timestamp, ImmutableMap.of(minfo, ii * 1000.0));
      timestamp = timestamp.plus(1000);
      // Every third point is followed by a gap longer than the validity window
      if (ii % 3 == 0) {
        // The gap is 1000 ms plus the full validity window, so it is longer than the window. This
        // happens after points 0, 3, …, 27, which makes ten such gaps.
        timestamp = timestamp.plus(minfo.getValidityWindow());
      }
    }

    // The query ends at the last advanced timestamp so that it covers every written point, gaps
    // included.
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when, timestamp);
    request.setQuery("SELECT jvm_gc_rate where roleType=NAMENODE");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());

    TimeSeriesSingleQueryResponse singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());

    TimeSeriesStream stream = singleResponse.getTimeSeries().get(0);
    // The rate omits points across gaps longer than the validity window, so fewer than the 29
    // deltas remain.
    Assert.assertEquals(20, stream.getData().size());

    request.setQuery("SELECT stats(jvm_gc_rate, counter) where roleType=NAMENODE");
    handler = createRequestHandler(request);
    response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());

    singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());

    stream = singleResponse.getTimeSeries().get(0);
    // Counter stats are not subject to the validity window check and keep all 29 deltas.
    Assert.assertEquals(29, stream.getData().size());
  }

  @Test
  public void testPoolNameFilter() {
    // Both a parent pool and its child pool are created, so the two queries check that "root" does
    // not also match "root.default" and the reverse.
    TimeSeriesEntityBuilder.getOrCreateYarnPool(tsStore, MonitoringTypes.YARN_SUBJECT_TYPE.toString().toLowerCase(), "schedulerType", "root");
    TimeSeriesEntityBuilder.getOrCreateYarnPool(tsStore, MonitoringTypes.YARN_SUBJECT_TYPE.toString().toLowerCase(), "schedulerType", "root.default");
    Instant now = Instant.now();

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(now, now.plus(Duration.standardMinutes(5)));
    request.setQuery("SELECT apps_running where poolName = root.default");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());

    TimeSeriesSingleQueryResponse singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());

    request = newTimeSeriesQueryRequest(now, now.plus(Duration.standardMinutes(5)));
    request.setQuery("SELECT apps_running where poolName = root");
    handler = createRequestHandler(request);
    response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());

    singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    // Exactly one stream, so the poolName match is exact and not a prefix match.
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());
  }


  /**
   * Test that a host-level cross entity aggregate links to a distribution query over
   * the directories of that host.
   */
  @Test
  public void testCrossEntityAggregateDistributionQueryHost() throws Exception {
    Instant when = Instant.now();
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when, when.plus(30000));
    request.setQuery("SELECT capacity_across_directories where category = host");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());

    TimeSeriesSingleQueryResponse singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());

    TimeSeriesStream stream = singleResponse.getTimeSeries().get(0);
    // A host-level aggregate links to a last() query over that host's DIRECTORY entities, with the
    // host id quoted.
    Assert.assertEquals(
        "select last(capacity) where category = DIRECTORY and hostId = \"hostidX\"",
        stream.getRelatedQueries().getTsqueries().get("RELATED_QUERY_AGGREGATE_DISTRIBUTION"));
  }

  /**
   * Test that a role-level cross entity aggregate links to a distribution query over
   * the directories of that role.
   */
  @Test
  public void testCrossEntityAggregateDistributionQueryRole() throws Exception {
    Instant when = Instant.now();
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when, when.plus(30000));
    request.setQuery("SELECT capacity_across_directories where category = role and roleType = namenode");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());

    TimeSeriesSingleQueryResponse singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());

    TimeSeriesStream stream = singleResponse.getTimeSeries().get(0);
    // A role-level aggregate scopes its related query by the quoted role name.
    Assert.assertEquals(
        "select last(capacity) where category = DIRECTORY and roleName = \"role_x\"",
        stream.getRelatedQueries().getTsqueries().get("RELATED_QUERY_AGGREGATE_DISTRIBUTION"));
  }

  /**
   * Test that a service-level cross entity aggregate links to a role distribution query of the form
   * select last(metric) where category = role and ... and serviceName = "servicename".
   */
  @Test
  public void testCrossEntityAggregateDistributionQueryService() throws Exception {
    Instant when = Instant.now();
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when, when.plus(30000));
    request.setQuery("SELECT total_fd_open_across_datanodes where category = service and serviceType = hdfs");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());

    TimeSeriesSingleQueryResponse singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());

    TimeSeriesStream stream = singleResponse.getTimeSeries().get(0);
    // The service-level related query upper-cases the type values and adds the role type derived
    // from the metric name. Only the service name is quoted.
    Assert.assertEquals(
        "select last(fd_open) where category = role and serviceType = HDFS and roleType = DATANODE and serviceName = \"hdfs-1\"",
        stream.getRelatedQueries().getTsqueries().get("RELATED_QUERY_AGGREGATE_DISTRIBUTION"));
  }
}
