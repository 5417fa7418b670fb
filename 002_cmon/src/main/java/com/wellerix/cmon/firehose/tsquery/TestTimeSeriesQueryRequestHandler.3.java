package com.wellerix.cmon.firehose.tsquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesError;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesErrorType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.antlr.runtime.RecognitionException;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;

public class TestTimeSeriesQueryRequestHandler extends TimeSeriesQueryTestBase {

  @Test
  public void testCaseInsensitiveSearch() throws Exception {
    Instant startTime = Instant.now();
    // Generating jvm_gc_count for these four roles is what allows jvm_gc_rate to be queried below.
    // Only the datanode matches the first query.
    generateMetrics(ImmutableList.of(namenodeTsId, datanodeTsId,
        secondarynamenodeTsId, journalnodeTsId), startTime, MetricSchema
        .getCurrentSchema().getMetricInfoByName("jvm_gc_count"));
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(startTime,
        startTime.plus(30000));
    // Single-entity query
    request.setQuery("SELECT jvm_gc_rate WHERE ROLETYPE=datanode");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse = (TimeSeriesSingleQueryResponse) response
        .getResponses().get(0);
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());
    assertEquals(1, singleResponse.getTimeSeries().size());

    for (TimeSeriesStream aStream : singleResponse.getTimeSeries()) {
      validateReturnedQuery(aStream, startTime, startTime.plus(30000));
    }

    // Replace one of the entity names with an uppercase value and re-run the
    // query to test case insensitivity
    request.setQuery("SELECT jvm_gc_rate WHERE rOlEtYpE=DaTaNoDe OR ENTITYNAME="
        + "role_x".toUpperCase());
    TimeSeriesQueryRequestHandler orHandler = createRequestHandler(request);
    response = orHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses()
        .get(0);
    assertEquals(0, singleResponse.getErrors().size());
    assertEquals(1, singleResponse.getWarnings().size());

    // Test parenthetical case insensitivity
    request
        .setQuery("SELECT * WHERE (rOlEtYpE=jOuRnAlNoDe and category=RoLE)OR ENTITYNAME=role_x");
    TimeSeriesQueryRequestHandler parenHandler = createRequestHandler(request);
    response = parenHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses()
        .get(0);
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());
    assertEquals(MetricSchema.getCurrentSchema()
        .getMetricInfoForSource("JOURNALNODE", CdhReleases.CDH5_0_0).size()
        + MetricSchema.getCurrentSchema()
            .getMetricInfoForSource("NAMENODE", CdhReleases.CDH5_0_0).size(),
        singleResponse.getTimeSeries().size());
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      validateReturnedQuery(stream, startTime, startTime.plus(30000));
    }

    // Only match against some lower case values
    request.setQuery("SELECT jvm_gc_rate WHERE cAtEgOrY=RoLe OR ENTITYname=unknown_entity");
    TimeSeriesQueryRequestHandler caseHandler = createRequestHandler(request);
    response = caseHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    assertEquals(0, singleResponse.getErrors().size());
    assertEquals(1, singleResponse.getWarnings().size());
    // The warning text echoes the filter with the attribute name spelled as typed and the value
    // quoted.
    assertTrue(singleResponse.getWarnings()
        .get(0)
        .getMessage()
        .contains("ENTITYname = \"unknown_entity\""));

    // category=role matches all four generated roles.
    assertEquals(4, singleResponse.getTimeSeries().size());
    for (TimeSeriesStream aStream : singleResponse.getTimeSeries()) {
      validateReturnedQuery(aStream, startTime, startTime.plus(30000));
    }

    // MyAwesomeHBASE comes from the base fixture. Unlike the other attribute values, the display
    // name is compared with its case kept, so the lowercase form below matches nothing.
    request.setQuery("SELECT alerts_rate WHERE serviceDisplayName=MyAwesomeHBASE");
    TimeSeriesQueryRequestHandler lowerCaseHandler = createRequestHandler(request);
    response = lowerCaseHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());

    request.setQuery("SELECT alerts_rate WHERE serviceDisplayName=myawesomehbase");
    TimeSeriesQueryRequestHandler upperCaseHandler = createRequestHandler(request);
    response = upperCaseHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    // A filter that matches nothing yields no streams and exactly one UNMATCHED_FILTER warning,
    // not an error.
    assertEquals(0, singleResponse.getTimeSeries().size());
    assertEquals(1, singleResponse.getWarnings().size());
    assertEquals(TimeSeriesWarningType.UNMATCHED_FILTER,
        singleResponse.getWarnings().get(0).getType());
    assertEquals(0, singleResponse.getErrors().size());

    // Attribute names still match regardless of case even when the display-name value must match
    // case exactly. serviceType also accepts the mixed-case value Hbase.
    request.setQuery(
        "SELECT alerts_rate WHERE serviceDISplayName=MyAwesomeHBASE and " +
            "sErVICeTYpE=Hbase");
    TimeSeriesQueryRequestHandler mixedCaseHandler = createRequestHandler(request);
    response = mixedCaseHandler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse = (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals(0, singleResponse.getErrors().size());
  }

  @Test
  public void testTimePredicates() throws RecognitionException {
    Instant startTime = Instant.now();
    generateMetrics(
        ImmutableList.of(namenodeTsId),
        startTime,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"),
        1.0D);

    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(startTime, startTime.plus(30000));
    request.setQuery("SELECT jvm_gc_rate where roleType=NAMENODE starting at "
        + startTime.plus(5000).getMillis() + " ending at "
        + startTime.plus(10000).getMillis());

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    // the datapoints should contain measurements for time 5000, 6000, 7000,
    // 8000, 9000, 10000
    TimeSeriesStream stream = singleResponse.getTimeSeries().get(0);
    assertEquals(6, stream.getData().size());
  }

  @Test
  public void testTimePredicatesEndTimeVariable() throws RecognitionException {
    Instant now = Instant.now();
    Instant startTime = now.minus(Duration.standardSeconds(30));
    generateMetrics(
        ImmutableList.of(namenodeTsId),
        startTime,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"),
        1.0D);

    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(startTime, startTime.plus(30000));
    // Ending time is set to $END_TIME which will actually be TimeSeriesQueryRequest.getEnd.
    request.setQuery(
        "SELECT jvm_gc_rate where roleType=NAMENODE starting at " +
          now.minus(Duration.standardSeconds(5)).getMillis() +
          " ending at $END_TIME");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    TimeSeriesStream stream = singleResponse.getTimeSeries().get(0);
    // The window runs from now minus 5 s to the request end at now. With one point per second that
    // gives 5 samples, so either end of the range is exclusive here. The data starts 30 s before
    // now, so the whole window has data.
    assertEquals(5, stream.getData().size());
  }

  @Test
  public void testTimePredicatesStartTimeVariable() throws RecognitionException {
    Instant startTime = Instant.now();
    generateMetrics(
        ImmutableList.of(namenodeTsId),
        startTime,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"),
        1.0D);

    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(startTime, startTime.plus(30000));
    request.setQuery("SELECT jvm_gc_rate where roleType=NAMENODE starting at $START_TIME" +
        " ending at " + startTime.plus(10000).getMillis());

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    // the datapoints should contain measurements for time request.getStart(),
    // request.getStart() + 1000, ... request.getStart() + 9000
    TimeSeriesStream stream = singleResponse.getTimeSeries().get(0);
    assertEquals(10, stream.getData().size());
  }

  @Test
  public void testQueriesWithDifferentTimePredicates() {
    Instant startTime = Instant.now();
    generateMetrics(
        ImmutableList.of(namenodeTsId),
        startTime,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"),
        1.0D);

    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(startTime, startTime.plus(30000));
    // Each query separated by ";" gets its own response, in order. $DURATION takes the request
    // length of 30 s. From start+5000 that gives 25 rate points.
    String query1 = "SELECT jvm_gc_rate where roleType=NAMENODE starting at " +
      startTime.plus(5000).getMillis() + " duration $DURATION";
    String query2 = "SELECT jvm_gc_rate where roleType=NAMENODE ending at " +
      startTime.plus(10000).getMillis() + " duration \"PT5S\"";
    request.setQuery(query1 + ";" + query2);

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(2, response.getResponses().size());

    TimeSeriesSingleQueryResponse response1 =
      (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    assertEquals(1, response1.getTimeSeries().size());
    assertEquals(25, response1.getTimeSeries().get(0).getData().size());

    TimeSeriesSingleQueryResponse response2 =
      (TimeSeriesSingleQueryResponse)response.getResponses().get(1);
    assertEquals(1, response2.getTimeSeries().size());
    assertEquals(6, response2.getTimeSeries().get(0).getData().size());
  }

  @Test
  public void testInvalidTimePredicateFormat() throws RecognitionException {
    Instant startTime = Instant.now();
    TimeSeriesQueryRequest request =
      newTimeSeriesQueryRequest(startTime, startTime.plus(30000));
    request.setQuery("SELECT jvm_gc_count where roleType=NAMENODE starting" +
      " at \"PT60\" ending at " + startTime.plus(10000).getMillis());

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
      (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    assertEquals(1, singleResponse.getErrors().size());
    assertEquals(TimeSeriesErrorType.INVALID_TIME_FORMAT,
      singleResponse.getErrors().get(0).getType());
    assertEquals("PT60", singleResponse.getErrors().get(0).getMessage());
  }

  @Test
  public void testStartTimeAfterEndTime() {
    Instant startTime = Instant.now();
    Instant laterStartTime = startTime.plus(10000);
    Instant earlierEndTime = startTime.plus(5000);

    TimeSeriesQueryRequest request =
      newTimeSeriesQueryRequest(startTime, startTime.plus(30000));

    // Query's starting at time is later than the ending at time.
    String query = "SELECT jvm_gc_count where roleType=NAMENODE starting" +
      " at " + laterStartTime.getMillis() + " ending at " +
      earlierEndTime.getMillis();
    request.setQuery(query);

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());

    TimeSeriesSingleQueryResponse singleResponse =
      (TimeSeriesSingleQueryResponse)response.getResponses().get(0);
    assertEquals(1, singleResponse.getErrors().size());

    TimeSeriesError error = singleResponse.getErrors().get(0);
    assertEquals(TimeSeriesErrorType.START_TIME_AFTER_END_TIME, error.getType());
    // The message is the two instants in their default string form joined by " - ", in the order
    // start then end.
    assertEquals(laterStartTime.toString() + " - " + earlierEndTime.toString(),
      error.getMessage());
  }

  @Test
  public void testHourPredicateInTsquery() {
    // Parsed with no zone, so it is read in the default zone, and the hour predicates below are
    // checked against hour 11 in that zone. The request window is built as one hour either side,
    // which keeps every generated point inside it.
    Instant startTime = Instant.parse("2016-01-26T11:15:00");
    generateMetrics(
        ImmutableList.of(namenodeTsId),
        startTime,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"),
        1.0D);

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(
        startTime.minus(Duration.standardHours(1).getMillis()),
        startTime.plus(Duration.standardHours(1).getMillis()));

    // Hour ranges are inclusive at both ends. Data at 11:15 therefore matches [0:11], [11:23] and
    // [11:11], but not [12:23] or [0:10].
    request.setQuery("SELECT jvm_gc_rate where roleType=NAMENODE hour in [0:11]");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesStream timeSeries = verifyAndRetrieveSingleStream(handler.getResponse());
    assertTrue(timeSeries.getData().size() > 0);

    request.setQuery("SELECT jvm_gc_rate where roleType=NAMENODE hour in [11: 23]");
    handler = createRequestHandler(request);
    timeSeries = verifyAndRetrieveSingleStream(handler.getResponse());
    assertTrue(timeSeries.getData().size() > 0);

    request.setQuery("SELECT jvm_gc_rate where roleType=NAMENODE hour in [11 :11]");
    handler = createRequestHandler(request);
    timeSeries = verifyAndRetrieveSingleStream(handler.getResponse());
    assertTrue(timeSeries.getData().size() > 0);

    request.setQuery("SELECT jvm_gc_rate where roleType=NAMENODE hour in [12 : 23]");
    handler = createRequestHandler(request);
    timeSeries = verifyAndRetrieveSingleStream(handler.getResponse());
    assertEquals(0, timeSeries.getData().size());

    request.setQuery("SELECT jvm_gc_rate where roleType=NAMENODE hour in [ 0: 10 ]");
    handler = createRequestHandler(request);
    timeSeries = verifyAndRetrieveSingleStream(handler.getResponse());
    assertEquals(0, timeSeries.getData().size());

    // A range whose start is after its end gives an empty result here, not an error. The two
    // bounds are not treated as a range that wraps past midnight.
    request.setQuery("SELECT jvm_gc_rate where roleType=NAMENODE hour in [ 12 : 10  ]");
    handler = createRequestHandler(request);
    timeSeries = verifyAndRetrieveSingleStream(handler.getResponse());
    assertEquals(0, timeSeries.getData().size());
  }

  @Test
  public void testInvalidHourPredicateSyntax() {
    Instant startTime = Instant.parse("2016-01-26T11:15:00");
    generateMetrics(
        ImmutableList.of(namenodeTsId),
        startTime,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"),
        1.0D);

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(
        startTime.minus(Duration.standardHours(1).getMillis()),
        startTime.plus(Duration.standardHours(1).getMillis()));

    // Invalid syntax for hour predicate
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour < 2",
        TimeSeriesErrorType.QUERY_EXCEPTION);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour < abc",
        TimeSeriesErrorType.QUERY_EXCEPTION);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour in ",
        TimeSeriesErrorType.QUERY_EXCEPTION);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour in 2",
        TimeSeriesErrorType.QUERY_EXCEPTION);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour in abc",
        TimeSeriesErrorType.QUERY_EXCEPTION);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour in [1:abc]",
        TimeSeriesErrorType.QUERY_EXCEPTION);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour in 1, 2)",
        TimeSeriesErrorType.QUERY_EXCEPTION);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour in [1: 2",
        TimeSeriesErrorType.QUERY_EXCEPTION);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour = 23",
        TimeSeriesErrorType.QUERY_EXCEPTION);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour RLIKE 23",
        TimeSeriesErrorType.QUERY_EXCEPTION);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour != 23",
        TimeSeriesErrorType.QUERY_EXCEPTION);
  }

  @Test
  public void testInvalidHourPredicateValue() {
    Instant startTime = Instant.parse("2016-01-26T11:15:00");
    generateMetrics(
        ImmutableList.of(namenodeTsId),
        startTime,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"),
        1.0D);

    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(
        startTime.minus(Duration.standardHours(1).getMillis()),
        startTime.plus(Duration.standardHours(1).getMillis()));

    // Invalid values for hour predicates
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour in [0: 24]",
        TimeSeriesErrorType.INVALID_HOUR_PREDICATE_VALUE);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour in [-1: 23]",
        TimeSeriesErrorType.INVALID_HOUR_PREDICATE_VALUE);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour in [24: 3]",
        TimeSeriesErrorType.INVALID_HOUR_PREDICATE_VALUE);
    verifySingleErrorInResponse(
        request,
        "SELECT jvm_gc_rate where roleType=NAMENODE hour in [5: -1]",
        TimeSeriesErrorType.INVALID_HOUR_PREDICATE_VALUE);
  }

  /**
   * Covers queries that fail before any single query runs. There must be no per-query responses
   * and exactly one top-level error of the given type. The shared request is changed in place, so
   * later callers see the last query set.
   */
  private void verifySingleErrorInResponse(TimeSeriesQueryRequest request,
      String tsquery, TimeSeriesErrorType expectedError) {
    request.setQuery(tsquery);
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(0, response.getResponses().size());
    assertEquals(1, response.getErrors().size());
    TimeSeriesError error = Iterables.getOnlyElement(response.getErrors());
    assertEquals(expectedError, error.getType());
  }

  /**
   * Asserts one query response holding one stream and returns that stream. The stream may still
   * hold no data points.
   */
  private TimeSeriesStream verifyAndRetrieveSingleStream(
      TimeSeriesQueryResponse response) {
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    return singleResponse.getTimeSeries().get(0);
  }
}
