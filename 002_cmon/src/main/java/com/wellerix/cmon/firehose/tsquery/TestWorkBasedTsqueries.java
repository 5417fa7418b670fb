/*
 * Exercises the time-series query handler against per-work-item tables: Impala query details,
 * Impala query summaries and YARN applications. Tests that need data first load work items into
 * the inherited queryManager or yarnApplicationManager, always before building the handler. They
 * then build a request over a time window and set a tsquery string. The handler, usually from
 * createRequestHandler, runs it, and the test checks the response's errors, warnings, streams,
 * data points and metadata. toMap and yarnApplicationQueryHelper are shared helpers; the helper
 * reloads two fixed completed applications before each query it checks.
 */
package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.ImpalaQueryUtils;
import com.wellerix.cmon.firehose.TestImpalaQueryManager;
import com.wellerix.cmon.firehose.TestImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.TestYarnApplicationManager;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.firehose.event.AgentAvroImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesError;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesErrorType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMetadata;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.wellerix.enterprise.Translator;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

/**
 * Test of tsqueries handling of work items like
 * IMPALA queries.
 */
public class TestWorkBasedTsqueries extends TimeSeriesQueryTestBase {

  /**
   * Loads one completed query built from the time-series fixture profile and one unfinished query.
   * It then checks a detail query's points and metadata, an OR filter over both ids, a filter
   * matching nothing, a window outside the data and a constant select.
   */
  @Test
  public void testImpalaTsquery() throws IOException {
    // Add a completed query with full time series.
    String queryId1 = UUID.randomUUID().toString();
    String queryId2 = UUID.randomUUID().toString();

    // The fixture update carries a compressed profile with a memory time series; it is parsed with
    // a service and host name so its id and times can be rewritten below.
    AgentAvroImpalaRuntimeProfile profileUpdate =
            TestImpalaRuntimeProfile.getRuntimeProfileUpdate("QUERY_WITH_TIME_SERIES");
    ImpalaRuntimeProfile profile = new ImpalaRuntimeProfile(profileUpdate
            .getCompressedRuntimeProfile().array(), "IMPALA-1", "myHost");
    // The rewritten profile gets queryId1. Later windows rely on it landing near now: the same id
    // finds data in the now-plus-or-minus-one-hour window but none in the 5000 to 6000 ms window.
    byte[] compressed = ImpalaQueryUtils.modifyProfileWithNewQueryIdAndTime(profile, queryId1,
              false);
    // Only the compressed profile is set on the rebuilt update; no other field of the fixture
    // update is carried over.
    profileUpdate = AgentAvroImpalaRuntimeProfile.newBuilder()
            .setCompressedRuntimeProfile(ByteBuffer.wrap(compressed)).build();

    // Start time is the current instant and the end is null, so queryId2 has no completion.
    AgentAvroImpalaRuntimeProfile emptyUpdate
            = TestImpalaQueryManager.createQueryUpdate(new Instant().getMillis(), null, queryId2);

    // The first list holds the unfinished update and the second the completed profile; later tests
    // split unfinished and completed updates the same way.
    queryManager.updateQueries(TestImpalaQueryManager.createQueryUpdate(
        ImmutableList.of(emptyUpdate), ImmutableList.of(profileUpdate)), "myHost");

    // Runs from one hour before now to one hour after, wide enough to hold the rewritten query's
    // points.
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(new Instant()
            .minus(Duration.standardHours(1)), new Instant().plus(Duration.standardHours(1)));
    // The id is quoted here; later filters with an unquoted id such as bad_query_id or testQuery
    // are also accepted without error.
    request.setQuery("SELECT memory_usage from impala_query_details where query_id = \"" 
            + queryId1 + "\"");

    // Create a handler for the request and execute the tsquery
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    // One tsquery string yields one single-query response, even when it matches several entities.
    Assert.assertEquals(1, response.getResponses().size());
    
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());

    TimeSeriesStream stream = singleResponse.getTimeSeries().get(0);
    // The fixture profile yields 21 points. Points 18 and 19 are 500 ms apart, and their memory
    // values are checked with a 100000000-byte tolerance rather than exactly.
    Assert.assertEquals(21, stream.getData().size());
    Assert.assertEquals(1664858880, stream.getData().get(18).getValue(), 100000000);
    Assert.assertEquals(500, stream.getData().get(19).getTimestampMs()
        - stream.getData().get(18).getTimestampMs());
    Assert.assertEquals(837746048, stream.getData().get(19).getValue(), 100000000);

    TimeSeriesMetadata metadata = stream.getMetadata();
    // These attributes describe the stored query and its service rather than the metric.
    Assert.assertEquals("exampleuser", metadata.getAttributes().get("user"));
    Assert.assertEquals("default", metadata.getAttributes().get("database"));
    Assert.assertEquals("IMPALA-TEST-SERVICE", metadata.getAttributes().get("service_name"));
    Assert.assertEquals("IMPALA_QUERY", metadata.getAttributes().get("category"));

    // Check the metadata
    Assert.assertEquals(queryId1, metadata.getEntityDisplayName());
    // The echoed expression is normalized: SELECT, FROM, WHERE and the table name are upper-cased,
    // while the metric name and the quoted filter keep their form. The label repeats the same
    // text.
    Assert.assertEquals("SELECT memory_usage FROM IMPALA_QUERY_DETAILS " +
            "WHERE query_id = \"" + queryId1 + "\"", metadata.getExpression().getExpression());
    Assert.assertEquals("SELECT memory_usage FROM IMPALA_QUERY_DETAILS " +
            "WHERE query_id = \"" + queryId1 + "\"", metadata.getLabel());
    Assert.assertEquals(0, (long) metadata.getMetricCollectionFrequencyMs());
    Assert.assertEquals("memory_usage", metadata.getMetricExpression());
    // Display name and the bytes unit come from the metric definition, not from the query's own
    // data.
    Assert.assertEquals("Memory Usage", metadata.getMetricDisplayName());
    Assert.assertEquals("bytes", metadata.getUnits().getNumerators().get(0));
    // Link category and name tie the stream back to the Impala query it was built from.
    Assert.assertEquals("IMPALA_QUERY", metadata.getLinkCategory());
    Assert.assertEquals(queryId1, metadata.getLinkName());

    // Query both completed and unfinished queries
    TimeSeriesQueryRequest request2 = newTimeSeriesQueryRequest(new Instant()
            .minus(Duration.standardHours(1)), new Instant().plus(Duration.standardHours(1)));
    // The OR filter spans the completed query and the unfinished one, and each matched query
    // yields its own stream.
    request2.setQuery("SELECT memory_usage from impala_query_details " +
            "WHERE query_id = \"" + queryId1 + "\" or query_id = \"" + queryId2+"\"");

    TimeSeriesQueryRequestHandler handler2 = createRequestHandler(request2);
    TimeSeriesQueryResponse response2 = handler2.getResponse();
    Assert.assertEquals(1, response2.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse2 = response2.getResponses().get(0);
    Assert.assertEquals(0, singleResponse2.getErrors().size());
    Assert.assertEquals(0, singleResponse2.getWarnings().size());

    // Both queries return a time series.
    Assert.assertEquals(2, singleResponse2.getTimeSeries().size());

    // Try time range that contains nothing.
    TimeSeriesQueryRequest request3 = newTimeSeriesQueryRequest(new Instant(
            500), new Instant(2500));
    // bad_query_id matches no stored query and 500 to 2500 ms lies far before both queries, so the
    // result is empty with no error or warning.
    request3.setQuery("SELECT memory_usage from impala_query_details " +
            "WHERE query_id = bad_query_id");

    TimeSeriesQueryRequestHandler handler3 = createRequestHandler(request3);
    TimeSeriesQueryResponse response3 = handler3.getResponse();
    Assert.assertEquals(1, response3.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse3 = response3.getResponses().get(0);
    Assert.assertEquals(0, singleResponse3.getErrors().size());
    Assert.assertEquals(0, singleResponse3.getWarnings().size());
    Assert.assertEquals(0, singleResponse3.getTimeSeries().size());

    // Query a time range outside the query's data points
    TimeSeriesQueryRequest request4 = newTimeSeriesQueryRequest(new Instant(
            5000), new Instant(6000));
    // queryId1 exists, but 5000 to 6000 ms misses all its points, so no stream is returned at all
    // rather than an empty one.
    request4.setQuery("SELECT memory_usage from impala_query_details WHERE query_id = \"" +
            queryId1 + "\"");

    TimeSeriesQueryRequestHandler handler4 = createRequestHandler(request4);
    TimeSeriesQueryResponse response4 = handler4.getResponse();
    Assert.assertEquals(1, response4.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse4 = response4.getResponses().get(0);
    Assert.assertEquals(0, singleResponse4.getErrors().size());
    Assert.assertEquals(0, singleResponse4.getWarnings().size());
    Assert.assertEquals(0, singleResponse4.getTimeSeries().size());
    
    // request a constant, just to make sure we can
    TimeSeriesQueryRequest request5 = newTimeSeriesQueryRequest(new Instant()
          .minus(Duration.standardHours(1)), new Instant().plus(Duration.standardHours(1)));
    // A numeric literal in place of a metric still yields a stream for the matched query, and its
    // first point is valued 5.
    request5.setQuery("SELECT 5 from impala_query_details WHERE query_id = \"" +
              queryId1 + "\"");

    TimeSeriesQueryRequestHandler handler5 = createRequestHandler(request5);
    TimeSeriesQueryResponse response5 = handler5.getResponse();
    Assert.assertEquals(1, response5.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse5 = response5.getResponses().get(0);
    Assert.assertEquals(0, singleResponse5.getErrors().size());
    Assert.assertEquals(0, singleResponse5.getWarnings().size());
    Assert.assertEquals(1, singleResponse5.getTimeSeries().size());
    Assert.assertEquals(5.0, singleResponse5.getTimeSeries().get(0).getData().get(0).getValue(),
              0.001);
  }

  /**
   * SELECT * expands to every metric stored for the query. The detail table yields two streams
   * here, and the summary table is then checked for a rows_produced value of 1.
   */
  @Test
  public void testSelectStarWithImpalaQueries() throws IOException {
    String queryId1 = UUID.randomUUID().toString();

    AgentAvroImpalaRuntimeProfile profileUpdate =
            TestImpalaRuntimeProfile.getRuntimeProfileUpdate("QUERY_WITH_TIME_SERIES");
    ImpalaRuntimeProfile profile = new ImpalaRuntimeProfile(profileUpdate
            .getCompressedRuntimeProfile().array(), "IMPALA-1", "myHost");
    // Same id rewrite as in testImpalaTsquery, but no unfinished query is loaded this time.
    byte[] compressed = ImpalaQueryUtils.modifyProfileWithNewQueryIdAndTime(profile, queryId1, false);
    profileUpdate = AgentAvroImpalaRuntimeProfile.newBuilder()
            .setCompressedRuntimeProfile(ByteBuffer.wrap(compressed)).build();
    queryManager.updateQueries(TestImpalaQueryManager.createQueryUpdate(
            ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
            ImmutableList.of(profileUpdate)), "myHost");

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(
            new Instant().minus(Duration.standardHours(1)),
            new Instant().plus(Duration.standardHours(1)));
    request.setQuery("SELECT * from impala_query_details WHERE query_id = \"" +
            queryId1 + "\"");

    // Check impala_query_details
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());

    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(2, singleResponse.getTimeSeries().size());
    
    // Keyed by metric expression so a stream can be picked by metric without relying on the order
    // of the response.
    Map<String, TimeSeriesStream> streamMap = toMap(singleResponse.getTimeSeries());
    // Checks the second point of the thread_usage series taken from the fixture profile.
    Assert.assertEquals(9.0, streamMap.get("thread_usage").getData().get(1).getValue(), 0.001);

    // Check impala_queries
    request.setQuery("SELECT * from impala_queries WHERE service_name = IMPALA-TEST-SERVICE");
    handler = createRequestHandler(request);
    response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());

    singleResponse = response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    // Starts at 0 so the assertion fails when no rows_produced stream comes back; if several
    // streams matched, the last one's first value wins.
    int rows_produced = 0;
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      if (stream.getMetadata().getMetricExpression().equals("rows_produced")) {
        rows_produced = stream.getData().get(0).getValue().intValue();
      }
    }
    Assert.assertEquals(1, rows_produced);
  }

  /**
   * Maps each stream by its metric expression. If two streams share an expression, the later one
   * in the list replaces the earlier, so this suits results with a single entity.
   */
  private Map<String, TimeSeriesStream> toMap(List<TimeSeriesStream> streams) {
    Map<String, TimeSeriesStream> ret = Maps.newHashMap();
    for (TimeSeriesStream stream : streams) {
      ret.put(stream.getMetadata().getMetricExpression(), stream);
    }
    return ret;
  }
  
  /**
   * Builds the handler directly with two null arguments and nothing loaded. The detail query then
   * returns one empty response, while the summary query returns no single-query response at all.
   */
  @Test
  public void testWorkItemTsqueryWithoutQueryManager() {
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(new Instant(
            500), new Instant(2500));
    request.setQuery("SELECT memory_usage from impala_query_details WHERE query_id = testQuery");

    // NO_LIMITS_RAW, tsStore, ldbSubjectRecordStore and scmProxy are inherited from the base
    // class; the two nulls are passed positionally after the subject record store.
    TimeSeriesQueryRequestHandler handler = new TimeSeriesQueryRequestHandler(request, tsStore,
      ldbSubjectRecordStore, null, null, FirehosePipeline.PipelineType.SERVICE_MONITORING,
      NO_LIMITS_RAW, scmProxy);
    
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());

    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    // The detail query still gets a response entry, with no streams, errors or warnings.
    Assert.assertEquals(0, singleResponse.getTimeSeries().size());

    request = newTimeSeriesQueryRequest(new Instant(
            500), new Instant(2500));
    request.setQuery("SELECT rows_produced from impala_queries WHERE"
            + "query_id = testQuery");

    handler = new TimeSeriesQueryRequestHandler(request, tsStore,
      ldbSubjectRecordStore, null, null, FirehosePipeline.PipelineType.SERVICE_MONITORING,
      NO_LIMITS_RAW, scmProxy);
    
    response = handler.getResponse();
    // Unlike the detail query above, the summary query here produces an empty list of responses.
    Assert.assertEquals(0, response.getResponses().size());

  }

  /**
   * An unknown filter column is reported as an error on the single response rather than thrown,
   * and no streams accompany it.
   */
  @Test
  public void testImpalaTsqueryInvalidFilterSemantics() {
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(new Instant(
            500), new Instant(2500));
    request.setQuery("SELECT memory_usage from impala_query_details WHERE badFilter = badValue");

    // Create a handler for the request and execute the tsquery
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getErrors().size());
    Assert.assertTrue(singleResponse.getErrors().get(0).getMessage().contains("Invalid filter"));
    
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getTimeSeries().size());
  }

  /**
   * A stored query asked for a metric no table defines gives an INVALID_METRIC error instead of an
   * empty result.
   */
  @Test
  public void testUnknownImpalaQueryMetrics() {
    String queryId1 = UUID.randomUUID().toString();

    // One query with start, end, and memory metrics.
    AgentAvroImpalaRuntimeProfile update1 = TestImpalaQueryManager.createQueryUpdate(1000, 2000l, queryId1);
    queryManager.updateQueries(TestImpalaQueryManager.createQueryUpdate(
        ImmutableList.<AgentAvroImpalaRuntimeProfile>of(), ImmutableList.of(update1)), "myHost");

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(new Instant(
            500), new Instant(2500));
    request.setQuery("SELECT unknown_metric from impala_query_details WHERE query_id = \"" +
            queryId1 + "\"");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getErrors().size());
    Assert.assertEquals(TimeSeriesErrorType.INVALID_METRIC, singleResponse.getErrors().get(0).getType());  
    
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getTimeSeries().size());
  }
  
  /**
   * Checks derived metrics on the summary table. query_duration comes from the start and end
   * times, and cm_cpu_milliseconds is a value the handler computes. Both also work as filters.
   */
  @Test
  public void testImpalaQueriesForConvertedMetrics() {
    String queryId1 = UUID.randomUUID().toString();

    // One query with start, end, and memory metrics.
    AgentAvroImpalaRuntimeProfile update1 = TestImpalaQueryManager.createQueryUpdate(1000, 2000l, queryId1, 6);
    queryManager.updateQueries(TestImpalaQueryManager.createQueryUpdate(
      ImmutableList.<AgentAvroImpalaRuntimeProfile>of(), ImmutableList.of(update1)), "myHost");

    // Test select a metric from impala queries
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(new Instant(
            500), new Instant(4000));
    // Two metrics and a single loaded query give two streams.
    request.setQuery("SELECT query_duration, cm_cpu_milliseconds from impala_queries");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    Assert.assertEquals("SELECT query_duration, cm_cpu_milliseconds from impala_queries",
      singleResponse.getTsquery());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(2, singleResponse.getTimeSeries().size());
    
    TimeSeriesStream stream1 = null;
    TimeSeriesStream stream2 = null;
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      if (stream.getMetadata().getEntityDisplayName().equals(queryId1)
          && stream.getMetadata().getMetricExpression().equals("query_duration")) {
        stream1 = stream;
      } else if (stream.getMetadata().getEntityDisplayName().equals(queryId1)
          && stream.getMetadata().getMetricExpression().equals("cm_cpu_milliseconds")) {
        stream2 = stream;
      }
      // Every summary stream is SCALAR, one value per query rather than a sampled series.
      Assert.assertEquals(Metric.DataType.SCALAR.toString(),
          stream.getMetadata().getReturnType());
    }

    TimeSeriesDataPoint dp = stream1.getData().get(0);
    // Duration is end minus start: 2000 minus 1000 gives 1000 ms, stamped at the end time of 2000.
    Assert.assertEquals(1000, dp.getValue(), 0.00001);
    Assert.assertEquals(2000, dp.getTimestampMs(), 0.00001);

    Assert.assertEquals(1, stream2.getData().size());
    dp = stream2.getData().get(0);
    // The derived CPU value for this fixture is one point stamped at the query's end time.
    Assert.assertEquals(301, dp.getValue(), 0.00001);
    Assert.assertEquals(2000, dp.getTimestampMs(), 0.00001);


    // Test select a metric from impala queries with filter
    request = newTimeSeriesQueryRequest(new Instant(
            500), new Instant(4000));
    // Filters on the derived metric while selecting a different one. The query's value of 301
    // passes the bound of 5, so its rows_produced of 6 is returned.
    request.setQuery("SELECT rows_produced from impala_queries where cm_cpu_milliseconds > 5");

    handler = createRequestHandler(request);
    response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    Assert.assertEquals("SELECT rows_produced from impala_queries where cm_cpu_milliseconds > 5",
      singleResponse.getTsquery());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());
    TimeSeriesStream stream = singleResponse.getTimeSeries().get(0);
    Assert.assertEquals(1, stream.getData().size());
    Assert.assertEquals(6.0, stream.getData().get(0).getValue(), 0.001);
    Assert.assertEquals(2000, (long)stream.getData().get(0).getTimestampMs());    
  }
  
  @Test
  public void testSemanticErrorInImpalaTsquery() {
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(new Instant(
            500), new Instant(2500));
    request.setQuery("SELECT memory_usage from impala_query_details WHERE bogusFilter = " +
            "bogusValue");

    // Create a handler for the request and execute the tsquery
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    Assert.assertEquals(1, singleResponse.getErrors().size());
    Assert.assertTrue(singleResponse.getErrors().get(0).getMessage()
            .contains("Invalid filter predicate"));
    
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(0, singleResponse.getTimeSeries().size());
  }

  /**
   * Loads two completed queries and one unfinished query, then checks the summary table. It covers
   * one stream per query per metric, where each point is stamped, the per-entity metadata, and
   * what a rows_produced filter keeps.
   */
  @Test
  public void testImpalaQueries() {
    String queryId1 = UUID.randomUUID().toString();
    String queryId2 = UUID.randomUUID().toString();
    String queryId3 = UUID.randomUUID().toString();

    // Three queries, one with start, end, and memory metrics.
    AgentAvroImpalaRuntimeProfile update1 = TestImpalaQueryManager.createQueryUpdate(1000, 2000l, queryId1, 6);
    // One unfinished one with only start and memory metrics
    AgentAvroImpalaRuntimeProfile update2 = TestImpalaQueryManager.createQueryUpdate(1000, null, queryId2, 4);

    // queryId3 ends at 5000, after the 4000 ms end of the window queried below.
    AgentAvroImpalaRuntimeProfile update3 = TestImpalaQueryManager.createQueryUpdate(1000, 5000l, queryId3, 4);
    queryManager.updateQueries(TestImpalaQueryManager.createQueryUpdate(ImmutableList.of(update2),
        ImmutableList.of(update1, update3)), "myHost");

    // Test select a metric from impala queries
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(new Instant(
            500), new Instant(4000));
    request.setQuery("SELECT query_duration, rows_produced from impala_queries");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    Assert.assertEquals("SELECT query_duration, rows_produced from impala_queries",
      singleResponse.getTsquery());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    // Three queries times two metrics gives six streams.
    Assert.assertEquals(6, singleResponse.getTimeSeries().size());
    
    TimeSeriesStream stream1 = null;
    TimeSeriesStream stream2 = null;
    TimeSeriesStream stream3 = null;
    
    // Picks three streams by entity and metric; the other three are only checked for their return
    // type.
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      if (stream.getMetadata().getEntityDisplayName().equals(queryId2)
          && stream.getMetadata().getMetricExpression().equals("query_duration")) {
        stream2 = stream;
      } else if (stream.getMetadata().getEntityDisplayName().equals(queryId1)
          && stream.getMetadata().getMetricExpression().equals("rows_produced")) {
        stream1 = stream;
      } else if (stream.getMetadata().getEntityDisplayName().equals(queryId3)
              && stream.getMetadata().getMetricExpression().equals("rows_produced")) {
        stream3 = stream;
      }
      Assert.assertEquals(Metric.DataType.SCALAR.toString(),
          stream.getMetadata().getReturnType());
    }

    TimeSeriesDataPoint dp = stream1.getData().get(0);
    Assert.assertTrue(dp.getValue() == 6.0);
    Assert.assertTrue(dp.getTimestampMs() == 2000);

    // Unfinished query has ticking data points with fake increments
    Assert.assertEquals(1, stream2.getData().size());
    dp = stream2.getData().get(0);
    // Only a lower bound is checked for the running query's duration; its point sits at the window
    // end of 4000 rather than at an end time.
    Assert.assertTrue(dp.getValue() > 10);
    Assert.assertTrue(dp.getTimestampMs() == 4000);

    // Query that ran from 1000 to 5000 gets a single data point at the end of the
    // requested range.
    Assert.assertEquals(1, stream3.getData().size());
    dp = stream3.getData().get(0);
    // The value is queryId3's rows_produced of 4 from its update.
    Assert.assertTrue(dp.getValue() == 4.0);
    Assert.assertTrue(dp.getTimestampMs() == 4000);

    TimeSeriesMetadata metadata = stream1.getMetadata();
    // Each Impala summary stream carries 12 attributes.
    Assert.assertEquals(12, metadata.getAttributes().size());
    String expression = metadata.getExpression().getExpression();
    // The per-stream expression rewrites the request as a query for this one entity, with the id
    // unquoted and the keywords upper-cased.
    Assert.assertEquals("SELECT rows_produced FROM impala_queries " +
            "WHERE query_id = " + queryId1, expression);
    Assert.assertEquals(queryId1, metadata.getEntityDisplayName());
    Assert.assertEquals("IMPALA_QUERY", metadata.getLinkCategory());
    Assert.assertEquals(queryId1, metadata.getLinkName());
    Assert.assertEquals(0, (long) metadata.getMetricCollectionFrequencyMs());
    // The display name comes from the translated resource key rather than the raw metric name.
    Assert.assertEquals(Translator.t("impala.analysis.rows_produced.name"), metadata.getMetricDisplayName());
    Assert.assertEquals("rows_produced", metadata.getMetricExpression());
    Assert.assertEquals(LDBTimeSeriesRollup.RAW.toString(), metadata.getRollup());
    Assert.assertEquals("rows", metadata.getUnits().getNumerators().get(0));

    // Test select a metric from impala queries with filter
    request = newTimeSeriesQueryRequest(new Instant(
            500), new Instant(4000));
    // Only queryId1 has rows_produced above 5, at 6; the other two have 4, so a single stream
    // remains.
    request.setQuery("SELECT rows_produced from impala_queries where rows_produced > 5");

    handler = createRequestHandler(request);
    response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    singleResponse = response.getResponses().get(0);
    Assert.assertEquals("SELECT rows_produced from impala_queries where rows_produced > 5",
      singleResponse.getTsquery());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(1, singleResponse.getTimeSeries().size());
    TimeSeriesStream stream = singleResponse.getTimeSeries().get(0);
    Assert.assertEquals(1, stream.getData().size());
    Assert.assertEquals(6.0, stream.getData().get(0).getValue(), 0.001);
    Assert.assertEquals(2000, (long)stream.getData().get(0).getTimestampMs());

    // The filtered stream keeps the same per-entity metadata as the unfiltered one.
    Assert.assertEquals(12, stream.getMetadata().getAttributes().size());
    Assert.assertEquals("SELECT rows_produced FROM impala_queries " +
            "WHERE query_id = " + queryId1, stream.getMetadata().getExpression().getExpression());
    Assert.assertEquals(queryId1, stream.getMetadata().getEntityDisplayName());
  }

  @Test
  public void testYarnApplicationsBasicQuery() {
    // Duration is end minus start for each application: 200 minus 150 gives 50, and 400 minus 300
    // gives 100. The display name is Duration.
    yarnApplicationQueryHelper("SELECT application_duration FROM yarn_applications",
        ImmutableMap.of("application_duration", 50.0), ImmutableMap.of("application_duration", 100.0), 2, "Duration");
  }

  @Test
  public void testYarnApplicationsSingleCounterQuery() {
    // Uses a fully qualified counter name. Both applications report 6006 for it, and the display
    // name is the counter name itself.
    yarnApplicationQueryHelper(
        "SELECT counter:org.apache.hadoop.mapreduce.FileSystemCounter.HDFS_READ_OPS FROM yarn_applications",
        ImmutableMap.of("counter:org.apache.hadoop.mapreduce.FileSystemCounter.HDFS_READ_OPS", 6006.0),
        ImmutableMap.of("counter:org.apache.hadoop.mapreduce.FileSystemCounter.HDFS_READ_OPS", 6006.0),
        2, "counter:org.apache.hadoop.mapreduce.FileSystemCounter.HDFS_READ_OPS");
  }
  
  @Test
  public void testYarnApplicationsQueryingCounterAndNonCounter() {
    // Two metrics over two applications give four streams. Their display names differ, so null
    // skips that check.
    yarnApplicationQueryHelper(
        "SELECT application_duration, counter:org.apache.hadoop.mapreduce.FileSystemCounter.HDFS_READ_OPS FROM yarn_applications",
        ImmutableMap.of("application_duration", 50.0, "counter:org.apache.hadoop.mapreduce.FileSystemCounter.HDFS_READ_OPS", 6006.0),
        ImmutableMap.of("application_duration", 100.0, "counter:org.apache.hadoop.mapreduce.FileSystemCounter.HDFS_READ_OPS", 6006.0),
        4,
        null);
  }

  @Test
  public void testYarnApplicationsTwoCounterQuery() {
    // Two fully qualified counters from different counter groups, each with the same value for
    // both applications.
    String counter1 = "counter:org.apache.hadoop.mapreduce.FileSystemCounter.HDFS_READ_OPS";
    String counter2 = "counter:org.apache.hadoop.mapreduce.TaskCounter.COMMITTED_HEAP_BYTES";    
    double c1Val = 6006.0;
    double c2Val = 1.24892217344E12;
    
    yarnApplicationQueryHelper(String.format("SELECT %s, %s FROM yarn_applications", counter1, counter2),
        ImmutableMap.of(counter1, c1Val, counter2, c2Val),
        ImmutableMap.of(counter1, c1Val, counter2, c2Val),
        4,
        null);
  }

  @Test
  public void testYarnApplicationsTwoCounterQueryShortForms() {
    // A bare lower-case name and a counter: prefix in mixed case must both resolve. The expected
    // maps are keyed by the names as written, so each stream's metric expression must echo the
    // query's form, or the lookup returns null and unboxing it throws.
    String counter1 = "hdfs_read_ops";
    // Test mixed case short form too.
    String counter2 = "counter:COMMITTED_heap_BYTES";
    double c1Val = 6006.0;
    double c2Val = 1.24892217344E12;

    yarnApplicationQueryHelper(String.format("SELECT %s, %s FROM yarn_applications", counter1, counter2),
        ImmutableMap.of(counter1, c1Val, counter2, c2Val),
        ImmutableMap.of(counter1, c1Val, counter2, c2Val),
        4,
        null);
  }
  
  /**
   * Selects a converted counter on its own, then also uses it in a filter. Its value clears the
   * bound of 100 for both applications, so the filter keeps both streams. Calling the helper again
   * reloads the same two applications, and two streams are still expected, not four.
   */
  @Test
  public void testYarnApplicationsWithConverterCounters() {
    String counter1 = "cm_cpu_milliseconds";
    double c1Val = 2.1527355E8;

    yarnApplicationQueryHelper(String.format("SELECT %s FROM yarn_applications", counter1),
        ImmutableMap.of(counter1, c1Val),
        ImmutableMap.of(counter1, c1Val),
        2,
        null);
    
    yarnApplicationQueryHelper(String.format("SELECT %s FROM yarn_applications where %s > 100", counter1, counter1),
        ImmutableMap.of(counter1, c1Val),
        ImmutableMap.of(counter1, c1Val),
        2,
        null);
  }
  
  /**
   * Loads test1, running 150 to 200 ms, and test2, running 300 to 400 ms, as completed YARN-1
   * applications, then runs the query over 50 to 4000 ms. Every stream must hold one point stamped
   * at its application's end time, with the value from that application's map looked up by metric
   * expression. The display name is checked only when expectedMetricDisplayName is not null.
   */
  private void yarnApplicationQueryHelper(String query, Map<String, Double> entity1ExpectedVals, Map<String, Double> entity2ExpectedVals, int expectedNumTimeSeries, String expectedMetricDisplayName) {
    yarnApplicationManager
        .updateCompletedApplications(
        "YARN-1",
        ImmutableList
            .of(
                TestYarnApplicationManager.createAppDetails("test1", 150L, 200L, true),
                TestYarnApplicationManager.createAppDetails("test2", 300L, 400L, true)),
        YarnApplicationManager.CompletedAppSource.RESOURCEMANAGER,
        false);

    // 50 to 4000 ms covers both applications' start and end times.
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(
        new Instant(50), new Instant(4000));
    request.setQuery(query);

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses()
        .get(0);
    Assert.assertEquals(query, singleResponse.getTsquery());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(0, singleResponse.getWarnings().size());
    Assert.assertEquals(expectedNumTimeSeries, singleResponse.getTimeSeries().size());

    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      Assert.assertEquals(1, stream.getData().size());

      TimeSeriesDataPoint dp = stream.getData().get(0);
      long expectedTimestamp;
      double expectedValue;
      
      // The display name is matched by substring, so it only needs to contain the application name
      // given to createAppDetails.
      if (stream.getMetadata().getEntityDisplayName().contains("test1")) {
        expectedTimestamp = 200;
        expectedValue = entity1ExpectedVals.get(stream.getMetadata().getMetricExpression());
      } else if (stream.getMetadata().getEntityDisplayName().contains("test2")) {
        expectedTimestamp = 400;
        expectedValue = entity2ExpectedVals.get(stream.getMetadata().getMetricExpression());
      } else {
        // A stream for any entity other than the two loaded applications fails the test.
        throw new UnsupportedOperationException();
      }
      
      
      // The entity name attribute supplies the application id used in the expected per-entity
      // expression below.
      String applicationId = stream.getMetadata().getAttributes().get(MonitoringTypes.ENTITY_NAME_ATTRIBUTE.toString());
      Assert.assertEquals(expectedTimestamp, dp.getTimestampMs().longValue());
      Assert.assertEquals(expectedValue, dp.getValue(), 0.0001);

      // YARN streams carry 20 attributes, compared with 12 for the Impala summary streams above.
      Assert.assertEquals(20, stream.getMetadata().getAttributes().size());
      Assert.assertEquals("SELECT " + stream.getMetadata().getMetricExpression() + " FROM yarn_applications " +
          "WHERE application_id = " + applicationId,
          stream.getMetadata().getExpression().getExpression());
      if (expectedMetricDisplayName != null) {
        Assert.assertEquals(expectedMetricDisplayName, stream.getMetadata().getMetricDisplayName());
      }
    }
  }

  /**
   * Queries yarn_applications with nothing loaded; the response still has one entry, and it holds
   * no streams.
   */
  @Test
  public void testEmptyImpalaQueries() {
    // Test select a metric when no applications are present
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(new Instant(
            50), new Instant(4000));
    request.setQuery("SELECT application_duration from yarn_applications");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);

    Assert.assertEquals(0, singleResponse.getTimeSeries().size());
  }

  /**
   * Loads 52 completed queries, more than the 50-stream cap expected here. It checks for exactly
   * 50 streams with one PARTIAL_RESULTS warning and no error.
   */
  @Test
  public void testMoreEntitiesWarning() {
    int limit = 50;
    // Create more than 50, use different queries which will result in their own stream
    List<AgentAvroImpalaRuntimeProfile> queries = Lists.newArrayList();
    // limit + 1 iterations give 51 queries, and update1 makes 52.
    for (int i = 0; i < limit + 1; i++) {
      String queryId = UUID.randomUUID().toString();
      queries.add(TestImpalaQueryManager.createQueryUpdate(1000, 2000l, queryId));
    }
    String queryId1 = UUID.randomUUID().toString();
    AgentAvroImpalaRuntimeProfile update1 = TestImpalaQueryManager.createQueryUpdate(
      1000, 2000l, queryId1);
    queries.add(update1);
    queryManager.updateQueries(TestImpalaQueryManager.createQueryUpdate(
      ImmutableList.<AgentAvroImpalaRuntimeProfile>of(), queries), "myHost");

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(new Instant(
      500), new Instant(2500));
    // With no filter, every loaded query matches and each would yield its own memory_usage stream.
    request.setQuery("SELECT memory_usage from impala_query_details");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(1, singleResponse.getWarnings().size());

    Assert.assertEquals(TimeSeriesWarningType.PARTIAL_RESULTS,
      singleResponse.getWarnings().get(0).getType());
    Assert.assertEquals("Exceeded the time series stream limit for the query of " +
      limit + " stream(s)", singleResponse.getWarnings().get(0).getMessage());
    Assert.assertEquals(limit, singleResponse.getTimeSeries().size());
  }  

  @Test
  public void testOneOfTwoMetricsPresent() {
    String queryId1 = UUID.randomUUID().toString();
    String queryId2 = UUID.randomUUID().toString();

    // Two queries, one with start, end, and memory metrics.
    AgentAvroImpalaRuntimeProfile update1 = TestImpalaQueryManager.createQueryUpdate(1000, 2000l, queryId1, 6);
    // One with only start and memory metrics
    AgentAvroImpalaRuntimeProfile update2 = TestImpalaQueryManager.createQueryUpdate(1000, null, queryId2, 4);

    queryManager.updateQueries(TestImpalaQueryManager.createQueryUpdate(ImmutableList.of(update2),
        ImmutableList.of(update1)), "myHost");

    // Test select a metric from impala queries
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(new Instant(
            500), new Instant(4000));
    // One completed and one running query are asked for two metrics; the check below is that
    // missing data for one metric raises neither an error nor a warning.
    request.setQuery("SELECT query_duration, hbase_bytes_read from impala_queries");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();

    Assert.assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    Assert.assertEquals("SELECT query_duration, hbase_bytes_read from impala_queries",
      singleResponse.getTsquery());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(0, singleResponse.getWarnings().size());

    // The first query has query start, end and memory, the second query has start and memory
    // but not end. Since this is a composite query, having only one metric present is fine.
    Assert.assertEquals(2, singleResponse.getTimeSeries().size());
  }  

  /**
   * Uses the default fixture profile and camel-case aliases for the metrics, including an alias in
   * the filter. The aliases must resolve to the same metrics and converted values.
   */
  @Test
  public void testMetricAliases() throws IOException {
    AgentAvroImpalaRuntimeProfile update = TestImpalaRuntimeProfile.getRuntimeProfileUpdate();
    queryManager.updateQueries(TestImpalaQueryManager.createQueryUpdate(
            ImmutableList.<AgentAvroImpalaRuntimeProfile>of(), ImmutableList.of(update)),
            "myHost");

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(new Instant(500), Instant.now());
    request.setQuery("SELECT queryDuration, totalHDFSBytesRead from impala_queries " +
            "where totalHDFSBytesReadPerSecond >= 0");

    // Execute the request and check the response
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    Assert.assertEquals(1, response.getResponses().size());
    // Errors and warnings are checked on the top-level response as well as on the single response.
    Assert.assertEquals(0, response.getErrors().size());
    Assert.assertEquals(0, response.getWarnings().size());

    TimeSeriesSingleQueryResponse singleResponse = response.getResponses().get(0);
    Assert.assertEquals(2, singleResponse.getTimeSeries().size());
    Assert.assertEquals(0, singleResponse.getErrors().size());
    Assert.assertEquals(0, singleResponse.getWarnings().size());

    // Check the value. The values have been converted.
    TimeSeriesDataPoint dp = singleResponse.getTimeSeries().get(0).getData().get(0);
    Assert.assertEquals(2000, dp.getValue(), 0.0001);  // 2 seconds.
    // The second stream is read as totalHDFSBytesRead, so these checks rely on streams coming back
    // in the order the metrics were selected.
    TimeSeriesDataPoint dp2 = singleResponse.getTimeSeries().get(1).getData().get(0);
    Assert.assertEquals(92124 / 1.0, dp2.getValue(), 0.001);
  }
}
