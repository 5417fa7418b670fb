package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.MetricStreamFilter;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.runtime.RecognitionException;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class TestTimeSeriesQueryRequestHandler extends TimeSeriesQueryTestBase {
  @Test
  /**
   * Test filtered out streams returned as part of the result when the relevant
   * flag is set.
   */
  public void testMetricFilters() throws RecognitionException {
    Instant when = Instant.now();

    generateMetrics(ImmutableList.of(datanodeTsId), when,
        MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"));

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when,
        when.plus(30*1000L));
    // The filter data must appear even when no stream passes the filter.
    request.setReturnFilteredOutStreams(true);

    request.setQuery("SELECT fd_open WHERE roleType=DATANODE AND min(fd_open) > 1");
    TimeSeriesQueryRequestHandler requestHandler =
        createRequestHandler(request);
    TimeSeriesQueryResponse response = requestHandler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);

    // There should be no streams in the response, but the filtered stream
    // should still be present.
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(0, singleResponse.getTimeSeries().size());

    // Make sure filtered result is present.
    Assert.assertTrue(!singleResponse.getFiltersData().isEmpty());


    // Same query but different filtering condition.
    request.setQuery("SELECT fd_open WHERE roleType=DATANODE AND max(fd_open) <= 1");
    requestHandler = createRequestHandler(request);
    response = requestHandler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);

    // This time return both results and filtered results.
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      Assert.assertTrue(stream.getData().size() > 0);
    }
    MetricStreamFilter metricFilter =
        MetricStreamFilter.newBuilder().setComparator("<=").
            setMetricExpression("fd_open").setScalarFunction("max").setValue(
            1.0).build();
    // Filtered-out streams were not requested for this run, so the filtered count is passed as
    // null and left unchecked.
    ExpectedMetricFilter expected = new ExpectedMetricFilter(metricFilter,
        /* shouldIncludeMetricStream */ false, /* expectedFilteredStreamNum */ null);
    verifyFiltersExtraction(singleResponse, expected);

    // The same query is rerun with filtered-out streams requested, so the filtered-stream count
    // can now be asserted as 0.
    request.setReturnFilteredOutStreams(true);
    requestHandler = createRequestHandler(request);
    response = requestHandler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);

    // This time return both results and filtered results.
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      Assert.assertTrue(stream.getData().size() > 0);
    }
    // Every stream returned already passes "max(fd_open) <= 1", so none are filtered out.
    expected = new ExpectedMetricFilter(metricFilter,
        /* shouldIncludeMetricStream */ false,
        /* expectedFilteredStreamNum */ 0);
    verifyFiltersExtraction(singleResponse, expected);


    // Filter for non-existent metric. Since we can't find it any time series
    // returned, a warning should be issued.
    request.setQuery("SELECT fd_open WHERE roleType=DATANODE AND max(fd_max) <= 1");
    requestHandler = createRequestHandler(request);
    response = requestHandler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);

    // This should print a warning.
    Assert.assertEquals(1, singleResponse.getWarnings().size());
    Assert.assertEquals(TimeSeriesWarningType.NO_DATA_POINTS_FOR_METRIC_FILTER,
        singleResponse.getWarnings().get(0).getType());


    // Add another DataNode, without any data yet.
    TimeSeriesMetadataStore.TimeSeriesEntity anotherDatanode =
        tsStore.createTimeSeriesEntity(MonitoringTypes.DATANODE_ENTITY_TYPE,
            "datanode-2", ImmutableMap.<String,String>of("hostId", "hostYY",
                "roleType",
                "DATANODE",
                "serviceType",
                "HDFS",
                "serviceName", "hdfs-1"));

    // Still no streams, since no time series passes the metric filter.
    request.setQuery("SELECT fd_open WHERE roleType=DATANODE AND max(fd_open) > 1");
    // The new datanode has no data, which triggers the no-data warning. The original datanode
    // still fails the filter.
    requestHandler = createRequestHandler(request);
    response = requestHandler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);

    // This should print a warning.
    Assert.assertEquals(1, singleResponse.getWarnings().size());
    Assert.assertEquals(TimeSeriesWarningType.NO_DATA_POINTS_FOR_METRIC_FILTER,
        singleResponse.getWarnings().get(0).getType());

    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(0, singleResponse.getTimeSeries().size());
    // Writing 50.0 gives the second datanode an fd_open above 1, so it now passes "max(fd_open) >
    // 1" and the warning goes away.
    generateMetrics(ImmutableList.of(anotherDatanode), when,
        MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"), 50.0);

    // There's now one result.
    requestHandler = createRequestHandler(request);
    response = requestHandler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);

    // No warning this time.
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      Assert.assertTrue(stream.getData().size() > 0);
    }
  }

  /**
   * Tests the warning message for many entities that have no data for the
   * metric filter.
   */
  @Test
  public void testNoDataWarningMessage() {
    Instant when = Instant.now();
    // These entities have no generated data, so the fd_open filter has no data points for any of
    // them.
    for (int i = 0; i < 20; i++) {
      tsStore.createTimeSeriesEntity(MonitoringTypes.DATANODE_ENTITY_TYPE,
          "no-data-datanode-" + i, ImmutableMap.<String,String>of(
              "hostId", "hostYY", "hostname", "hostnameYY",
              "roleType", "DATANODE",
              "serviceType", "HDFS",
              "serviceName", "hdfs-1"));
    }

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when,
        when.plus(30*1000L));
    request.setQuery(("SELECT fd_open WHERE roleType=DATANODE AND " +
        "max(fd_open) > 1 and entityName rlike \"no-data-datanode-.*\""));
    TimeSeriesQueryRequestHandler requestHandler =
        createRequestHandler(request);
    TimeSeriesQueryResponse response = requestHandler.getResponse();
    TimeSeriesSingleQueryResponse singleResponse =
        response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getWarnings().size());
    String warningMessage = singleResponse.getWarnings().get(0).getMessage();
    // Only some of the entities are named, the rest are counted.
    Assert.assertTrue(warningMessage,
        warningMessage.contains("No data for entities 'DataNode (hostnameYY)"));
    // With 20 entities lacking data, 10 are named in the message and the remaining 10 are
    // summarized by count.
    Assert.assertTrue(warningMessage, warningMessage.contains("and 10 more"));
  }

  private static class ExpectedMetricFilter {
    public final MetricStreamFilter metricStreamFilter;
    public final boolean includeMetricStream;
    // If null, don't test its value.
    public final Integer expectedFilteredStreamNum;

    public ExpectedMetricFilter(MetricStreamFilter metricFilter,
        boolean shouldIncludeMetricStream, Integer numberOfFilteredOutStreams) {
      this.metricStreamFilter = metricFilter;
      this.includeMetricStream = shouldIncludeMetricStream;
      this.expectedFilteredStreamNum = numberOfFilteredOutStreams;
    }
  }

  /**
   * Tests metric filters on a metric other than the selected one, without
   * requesting filtered out streams.
   */
  @Test
  public void testUnrelatedMetricFiltersNoFilteredStream() {
    // Both expected counts are null, so filtered-out streams are never requested and their count
    // is not checked.
    testUnrelatedMetricFiltersImpl(/* expectFilteredOutStreams */ null, null);
  }

  @Test
  public void testUnrelatedMetricFiltersWithFilteredStream() {
    // Returning filtered-out streams yields 2 for the "> 1000" filter and 74 for the "<= 1025"
    // filter. Those are the datanodes each filter alone rejects: datanode0 at 1000 and the
    // pre-existing datanode at 0 fail "> 1000", while datanode26..datanode99 (1026..1099, 74
    // nodes) fail "<= 1025".
    testUnrelatedMetricFiltersImpl(2, 74);
  }

  private void testUnrelatedMetricFiltersImpl(
      Integer firstFilterExpectedFilteredOutStreams,
      Integer secondFilterExpectedFilteredOutStreams) {
    Instant when = Instant.now();
    // Also return implied streams.
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when,
        when.plus(30*1000L));
    request.setReturnImpliedStreams(true);

    for (int ii = 0; ii < 100; ii++) {
      TimeSeriesMetadataStore.TimeSeriesEntity aDatanode =
          tsStore.createTimeSeriesEntity(MonitoringTypes.DATANODE_ENTITY_TYPE,
              "datanode" + ii, ImmutableMap.<String,String>of(
                  "hostId", "host" + ii, "hostname", "hostname" + ii,
                  "roleType",
                  "DATANODE",
                  "serviceType",
                  "HDFS",
                  "serviceName", "hdfs-1"));

      // Each DataNode gets different values, so only some of them will be included
      // in the result (at most 25 in total).
      generateMetrics(ImmutableList.of(aDatanode), when,
          MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"),
          1000.0 + ii);

      // fd_max is the selected metric but no filter tests it. Its value only needs to exist so
      // each passing entity has data to return.
      generateMetrics(ImmutableList.of(aDatanode), when,
          MetricSchema.getCurrentSchema().getMetricInfoByName("fd_max"),
          0.0);
    }

    // Also generate data for the existing datanode, but it won't
    // pass any filters.
    generateMetrics(ImmutableList.of(datanodeTsId), when,
        MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"), 0.0);

    request.setQuery(("SELECT fd_max WHERE roleType=DATANODE AND " +
        "max(fd_open) > 1000 AND max(fd_open) <= 1025"));
    // Filtered-out streams are requested only when counts are to be checked. The two counts must
    // be both set or both null.
    if (null != firstFilterExpectedFilteredOutStreams) {
      // firstFilterExpectedFilteredOutStreams and
      // secondFilterExpectedFilteredOutStreams must be non null (or null) at
      // the same time.
      Preconditions.checkNotNull(secondFilterExpectedFilteredOutStreams);
      request.setReturnFilteredOutStreams(true);
    }
    TimeSeriesQueryRequestHandler requestHandler =
        createRequestHandler(request);
    TimeSeriesQueryResponse response = requestHandler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    // Only datanode1..datanode25 (1001..1025) pass both filters, so 25 streams are expected.
    // datanode0 at exactly 1000 fails the strict "> 1000" comparison.
    Assert.assertEquals(1025 - 1000, singleResponse.getTimeSeries().size());

    Pattern dataNodeNamePattern = Pattern.compile("DataNode \\(hostname(\\d+)\\)");
    Map<Double, ExpectedMetricFilter> filters = Maps.newHashMap();
    MetricStreamFilter metricFilter =
        MetricStreamFilter.newBuilder().setComparator(">").
            setMetricExpression("fd_open").setScalarFunction("max").setValue(
            1000.0).build();
    ExpectedMetricFilter expected = new ExpectedMetricFilter(metricFilter,
        /* shouldIncludeMetricStream */ true,
        firstFilterExpectedFilteredOutStreams);
    // The map is keyed by each filter's threshold value, so the two filters on the same metric
    // stay distinct. Two filters with equal thresholds would overwrite each other.
    filters.put(1000.0, expected);


    metricFilter =
        MetricStreamFilter.newBuilder().setComparator("<=").
            setMetricExpression("fd_open").setScalarFunction("max").setValue(
            1025.0).build();
    expected = new ExpectedMetricFilter(metricFilter,
        /* shouldIncludeMetricStream */ true,
        secondFilterExpectedFilteredOutStreams);
    filters.put(1025.0, expected);

    verifyFiltersExtraction(singleResponse, filters);

    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      Assert.assertTrue(stream.getData().size() > 0);
      String dataNodeName = stream.getMetadata().getEntityDisplayName();
      Matcher matcher = dataNodeNamePattern.matcher(dataNodeName);
      Assert.assertTrue(matcher.matches());
      int datanodeIndex = Integer.valueOf(matcher.group(1));
      // The index must fall in 1..25, matching the inclusive upper bound "<= 1025". Index 0 is
      // excluded because 1000 is not "> 1000".
      Assert.assertTrue(datanodeIndex > 0 && datanodeIndex <= 25);
      // The selected metric is fd_max, while the filter applies to fd_open. Returned streams must
      // carry fd_max metadata, not the filtered metric.
      Assert.assertEquals("Max File Descriptors",
              stream.getMetadata().getMetricDisplayName());
      Assert.assertEquals("fd_max", stream.getMetadata().getMetricExpression());
    }
  }


  /**
   * Tests metric filters combined with entity filters.
   */
  @Test
  public void testMetricFiltersEntityFiltering() throws RecognitionException {
    Instant when = Instant.now();
    generateMetrics(ImmutableList.of(datanodeTsId), when,
                    MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"));

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when,
        when.plus(30*1000L));
    // The data is generated for jvm_gc_count, while the query uses jvm_gc_rate, which is expected
    // to yield one stream for the datanode.
    request.setQuery(("SELECT jvm_gc_rate WHERE roleType=DATANODE AND " +
        "min(jvm_gc_rate) <= 1"));
    TimeSeriesQueryRequestHandler requestHandler =
        createRequestHandler(request);
    TimeSeriesQueryResponse response = requestHandler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      Assert.assertTrue(stream.getData().size() > 0);
    }

    request.setQuery(("SELECT jvm_gc_rate WHERE category=SERVICE AND " +
        "min(jvm_gc_rate) <= 1"));
    requestHandler =
        createRequestHandler(request);
    response = requestHandler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse =
        response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    // No SERVICE-category entity has this data, so nothing is returned.
    Assert.assertEquals(0, singleResponse.getTimeSeries().size());


    // The OR'ed roleType clause brings back the datanode stream even though the metric-filter
    // branch matches nothing.
    request.setQuery(("SELECT jvm_gc_rate WHERE " +
        "(category=SERVICE AND min(jvm_gc_rate) <= 1)" +
        " OR roleType=DATANODE"));
    requestHandler =
        createRequestHandler(request);
    response = requestHandler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    singleResponse =
        response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      Assert.assertTrue(stream.getData().size() > 0);
    }
  }

  /**
   * Tests an entity filter combined with a metric filter by OR, without
   * requesting filtered out streams.
   */
  @Test
  public void testEntityMetricFilterHandlersNoFilteredStreams() {
    testEntityMetricFilterHandlersImpl(null);
  }

  @Test
  public void testEntityMetricFilterHandlersWithFilteredStreams() {
    // The metric filter rejects namenode, secondarynamenode, journalnode and host. The namenode
    // still passes through the OR'ed entity filter, which leaves 3 counted as filtered out.
    testEntityMetricFilterHandlersImpl(3);  // Expect 3 filtered out streams.
  }

  private void testEntityMetricFilterHandlersImpl(
      Integer expectedFilteredOutStreams) {
    Instant when = Instant.now();
    generateMetrics(ImmutableList.of(namenodeTsId, secondarynamenodeTsId,
            journalnodeTsId, hostTsId),
        when, MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"));

    // Only the datanode passes the metric filter.
    generateMetrics(ImmutableList.of(datanodeTsId), when,
        MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"), 100.0);

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(when,
        when.plus(30*1000L));
    request.setQuery(("SELECT fd_open WHERE roleType=NAMENODE or min(fd_open) >= 100"));
    // Request filtered out streams only when their number is to be checked.
    if (null != expectedFilteredOutStreams) {
      request.setReturnFilteredOutStreams(true);
    }

    TimeSeriesQueryRequestHandler requestHandler =
        createRequestHandler(request);
    TimeSeriesQueryResponse response = requestHandler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    // The namenode (by roleType) and the datanode (fd_open at 100 meets ">= 100") give the 2
    // streams.
    Assert.assertEquals(2, singleResponse.getTimeSeries().size());

    MetricStreamFilter metricFilter =
        MetricStreamFilter.newBuilder().setComparator(">=").
            setMetricExpression("fd_open").setScalarFunction("min").setValue(
            100.0).build();
    // The filter is OR'ed with an entity filter, so it is not expected to add the metric stream on
    // its own.
    ExpectedMetricFilter expected = new ExpectedMetricFilter(metricFilter,
        /* shouldIncludeMetricStream */ false, expectedFilteredOutStreams);
    verifyFiltersExtraction(singleResponse, expected);

    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      Assert.assertTrue(stream.getData().size() > 0);
    }
  }
}
