package com.wellerix.cmon.firehose.tsquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesError;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesErrorType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.antlr.runtime.RecognitionException;
import org.joda.time.Instant;
import org.junit.Test;

/**
 * Tests for TimeSeriesQueryRequestHandler.
 */
public class TestTimeSeriesQueryRequestHandler extends TimeSeriesQueryTestBase {

  /**
   * Stub settings for the proxy: the host and role it answers for, and the value its host-fact
   * lookup returns.
   */
  static class GetHostFactBehavior {
    public String hostId;
    public Long getHostFactReturnVal;
    public String roleId;
    public GetHostFactBehavior(String hostId, String roleId, Long getHostFactReturnVal) {
      this.hostId = hostId;
      this.roleId = roleId;
      this.getHostFactReturnVal = getHostFactReturnVal;
    }
  }

  @Test
  public void testComplexSelectQuery() throws RecognitionException {
    Instant when = Instant.now();
    generateMetrics(ImmutableList.of(namenodeTsId), when,
      MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb"));
    generateMetrics(ImmutableList.of(namenodeTsId), when,
      MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_committed_mb"));
    TimeSeriesQueryRequest request =
      newTimeSeriesQueryRequest(when, when.plus(30000L));
    request.setQuery("SELECT (jvm_heap_used_mb + jvm_heap_committed_mb) *" +
      "  jvm_heap_used_mb, jvm_heap_used_mb, jvm_heap_committed_mb  " +
      "WHERE category = ROLE and roleType=NAMENODE");

    // The handler evaluates the request when getResponse is called. Each query string gives one
    // entry in getResponses.
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);

    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
      (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    assertEquals(3, singleResponse.getTimeSeries().size());
    TimeSeriesStream ts1 = singleResponse.getTimeSeries().get(0);
    TimeSeriesStream ts2 = singleResponse.getTimeSeries().get(1);
    TimeSeriesStream ts3 = singleResponse.getTimeSeries().get(2);
    assertTrue(ts1.getData().size() > 0);
    int index = 0;
    for (TimeSeriesDataPoint dp : ts1.getData()) {
      double valueExpr1 = dp.getValue();
      double valueExpr2 = ts2.getData().get(index).getValue();
      double valueExpr3 = ts3.getData().get(index).getValue();
      // The three streams are matched by position. This relies on each stream having the same
      // number of points in the same time order, with stream 0 being the compound expression.
      assertEquals((valueExpr2 + valueExpr3) * valueExpr2, valueExpr1, 0.001);
      index++;
    }
  }

  @Test
  public void testDerivativesAndPadding() throws RecognitionException {
    Instant when = Instant.now();
    MetricInfo minfo =
      MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb");

    // Write thirty seconds' worth of data directly with the tstore to make it easier
    // to test the derivatives
    double value = 0;
    for (int ii = 0; ii < 30; ii++) {
      tsStore.write(namenodeTsId,
                    when.plus(ii * 1000),
                    ImmutableMap.of(minfo, value));
      // The value is replaced after each write, so the point at when+0s is always 0 and the rest
      // are random. The window starts at +1s, so the first returned point is random.
      value = Math.random();
    }

    TimeSeriesQueryRequest request =
      newTimeSeriesQueryRequest(when.plus(1000L),
                                  when.plus(28 * 1000L));
    request.setQuery("SELECT jvm_heap_used_mb, dt(jvm_heap_used_mb)  " +
        "WHERE category = ROLE and roleType=NAMENODE");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);

    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
      (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    assertEquals(2, singleResponse.getTimeSeries().size());
    TimeSeriesDataPoint lastDp;
    int index = 0;
    TimeSeriesStream ts1 = singleResponse.getTimeSeries().get(0);
    TimeSeriesStream ts2 = singleResponse.getTimeSeries().get(1);
    // Thirty points were written at when+0s through when+29s, one second apart. The window from
    // +1s to +28s holds points 1..28 inclusive, so 28. The dt stream is padded to the same length
    // as the raw stream.
    assertEquals(28, ts1.getData().size());
    assertEquals(28, ts2.getData().size());
    lastDp = null;
    for (TimeSeriesDataPoint dp : ts1.getData()) {
      if (lastDp != null) {
        double valueDiff = dp.getValue() - lastDp.getValue();
        // Points are 1000 ms apart, so timeDiff is 1. The millisecond difference is divided as an
        // integer before widening to double, so a gap below one second would give 0 and divide by
        // zero below.
        double timeDiff = (dp.getTimestampMs() - lastDp.getTimestampMs()) /
          1000L;
        TimeSeriesDataPoint dp2 = ts2.getData().get(index);
        double value2 = dp2.getValue();
        // dt at position index is compared with the difference between raw points index-1 and
        // index. The first position is skipped because it has no predecessor. The index is passed
        // as the assertion message to locate a mismatch.
        assertEquals(Integer.toString(index), value2, valueDiff / timeDiff, 0.001);
        // Derived points must be marked CALCULATED, not raw.
        assertEquals(TimeSeriesDataPointType.CALCULATED, dp2.getType());
      }
      lastDp = dp;
      index++;
    }
  }

  @Test
  public void testScalars() throws RecognitionException {
    Instant when = Instant.now();
    generateMetrics(ImmutableList.of(namenodeTsId), when,
      MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb"));
    TimeSeriesQueryRequest request =
      newTimeSeriesQueryRequest(when, when.plus(30000L));

    request.setQuery("SELECT jvm_heap_used_mb, (-4 * 3.5) * jvm_heap_used_mb  " +
        "WHERE category = ROLE and roleType=NAMENODE");

    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);

    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
      (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    assertEquals(2, singleResponse.getTimeSeries().size());
    int index = 0;
    TimeSeriesStream ts1 = singleResponse.getTimeSeries().get(0);
    TimeSeriesStream ts2 = singleResponse.getTimeSeries().get(1);
    for (TimeSeriesDataPoint dp : ts1.getData()) {
      double value1 = dp.getValue();
      double value2 = ts2.getData().get(index).getValue();
      // (-4 * 3.5) is folded to -14, so each point of stream 1 is -14 times the matching raw
      // point.
      assertEquals(value1 * -14, value2, 0.0001);
      index++;
    }
  }

  @Test
  public void testReturnScalarConstant() throws RecognitionException {
    Instant start = Instant.now();
    int timeRangeMs = 200 * 1000;
    Instant end = start.plus(timeRangeMs);
    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(start, end);
    // A constant with a WHERE clause is accepted, and it yields a single stream even though the
    // clause could match entities.
    request.setQuery("SELECT 4 * 5 WHERE roleType=NAMENODE");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);

    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    assertEquals(1, singleResponse.getTimeSeries().size());
    TimeSeriesStream ts = singleResponse.getTimeSeries().get(0);
    // The expected count is the 200 000 ms range divided by the raw rollup step, plus one because
    // both the start and end instants get a point. The float delta of 1 lets the count be off by
    // one.
    assertEquals(timeRangeMs / LDBTimeSeriesRollup.RAW.getRollupDuration().getMillis() + 1L,
        ts.getData().size(), 1f);
    // Constant streams are padded to the exact request bounds: the first point sits at start and
    // the last at end, with no data written at all.
    assertEquals(ts.getData().get(0).getTimestampMs().longValue(), start.getMillis());
    assertEquals(ts.getData().get(ts.getData().size() - 1).getTimestampMs().longValue(),
        end.getMillis());
    for (TimeSeriesDataPoint dp : ts.getData()) {
      double value = dp.getValue();
      assertEquals(value, 4 * 5, 0.0001);
    }
  }

  @Test
  public void testReturnScalarConstantWithOtherMetric() throws RecognitionException {
    Instant start = Instant.now();
    int timeRangeMs = 200 * 1000;
    Instant end = start.plus(timeRangeMs);
    generateMetrics(ImmutableList.of(namenodeTsId), start,
        MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_gc_count"));
    TimeSeriesQueryRequest request =
        newTimeSeriesQueryRequest(start, end);
    // The OR clause lets the constant share a query with a metric stream. Any number of entities
    // may match, so streams are checked by display name rather than by position.
    request.setQuery("SELECT jvm_gc_rate, 4 * 5 WHERE roleType=NAMENODE or serviceType=HBASE");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);

    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    assertEquals(2, singleResponse.getTimeSeries().size());
    for (TimeSeriesStream ts : singleResponse.getTimeSeries()) {
      // The constant stream is recognized by its display name, which is the expression text "4 *
      // 5" as written in the query.
      if (ts.getMetadata().getMetricDisplayName().equals("4 * 5")) {
        assertEquals(timeRangeMs / LDBTimeSeriesRollup.RAW.getRollupDuration().getMillis() + 1L,
            ts.getData().size(), 1f);
        assertEquals(ts.getData().get(0).getTimestampMs().longValue(), start.getMillis());
        assertEquals(ts.getData().get(ts.getData().size() - 1).getTimestampMs().longValue(),
            end.getMillis());
        for (TimeSeriesDataPoint dp : ts.getData()) {
          double value = dp.getValue();
          assertEquals(value, 4 * 5, 0.0001);
        }
      } else if (ts.getMetadata().getEntityDisplayName().equals("role_x")) {
        // Should be the namenode rate metric
        assertEquals(32, ts.getData().size());
      }
    }
  }

  @Test
  public void testReturnScalarConstantWithNoWhere() throws RecognitionException {
    Instant start = Instant.now();
    Instant end = start.plus(30000L);
    TimeSeriesQueryRequest request =
      newTimeSeriesQueryRequest(start, end);
    request.setQuery("SELECT 4 * 5");
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request);

    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
        (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    // A SELECT made only of a scalar, with no WHERE, is rejected. There are no streams and exactly
    // one ILLEGAL_SELECT_SCALAR_QUERY error.
    assertEquals(0, singleResponse.getTimeSeries().size());
    assertEquals(1, singleResponse.getErrors().size());
    TimeSeriesError errorResponse = singleResponse.getErrors().get(0);
    assertEquals(TimeSeriesErrorType.ILLEGAL_SELECT_SCALAR_QUERY, errorResponse.getType());
    // Even on that error, filter data and related queries are non-null empty collections, so
    // callers need no null checks.
    assertNotNull(singleResponse.getFiltersData());
    assertTrue(singleResponse.getFiltersData().isEmpty());
    assertNotNull(singleResponse.getRelatedQueries());
    assertTrue(singleResponse.getRelatedQueries().getTsqueries().isEmpty());
  }

  @Test
  public void testGetHostFactQuery() {
    Instant when = Instant.now();
    generateMetrics(ImmutableList.of(namenodeTsId), when,
      MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb"));
    TimeSeriesQueryRequest request =
      newTimeSeriesQueryRequest(when, when.plus(30000L));
    request.setQuery("SELECT jvm_heap_used_mb, (getHostFact(numCores, 5) * 3.5) * " +
      "jvm_heap_used_mb  WHERE category = ROLE and roleType=NAMENODE");

    PollingScmProxy scmProxy =
      getScmProxyWithBehavior(new GetHostFactBehavior("hostX", "role_x", 10l));
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request, scmProxy);

    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
      (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    assertEquals(2, singleResponse.getTimeSeries().size());
    assertEquals(0, response.getWarnings().size());
    int index = 0;
    TimeSeriesStream ts1 = singleResponse.getTimeSeries().get(0);
    TimeSeriesStream ts2 = singleResponse.getTimeSeries().get(1);
    for (TimeSeriesDataPoint dp : ts1.getData()) {
      double value1 = dp.getValue();
      double value2 = ts2.getData().get(index).getValue();
      // The stubbed proxy returns 10 for numCores on hostX, so the factor is 10 * 3.5 = 35. The
      // fallback argument 5 is not used here, and no warning is expected.
      assertEquals(value1 * 35, value2, 0.0001);
      index++;
    }

    // Change the getHostFact's argument list; "num_apples" is not recognized,
    // so the default value is used.
    request.setQuery("SELECT jvm_heap_used_mb, (getHostFact(num_apples, 3) * 3.5) * " +
      "jvm_heap_used_mb  WHERE category = ROLE and roleType=NAMENODE");
    // This handler is built without the stubbed proxy. numApples is also not a recognized fact, so
    // the fallback argument 3 applies.
    handler = createRequestHandler(request);
    response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    singleResponse =
      (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    // Instead of 10 cores, we used the "default value" of 3.
    assertEquals(2, singleResponse.getTimeSeries().size());
    // The default-value warning is attached to the single-query response. The warning check above
    // it looked at the top-level response.
    assertEquals(1, singleResponse.getWarnings().size());
    assertEquals(TimeSeriesWarningType.FACT_FUNCTION_USED_DEFAULT,
      singleResponse.getWarnings().get(0).getType());

    index = 0;
    ts1 = singleResponse.getTimeSeries().get(0);
    ts2 = singleResponse.getTimeSeries().get(1);
    for (TimeSeriesDataPoint dp : ts1.getData()) {
      double value1 = dp.getValue();
      double value2 = ts2.getData().get(index).getValue();
      // The fallback 3 times 3.5 gives 10.5.
      assertEquals(value1 * 10.5, value2, 0.0001);
      index++;
    }
  }

  @Test
  public void testGetHostFactForNonApplicableEntities() {
    Instant when = Instant.now();
    generateMetrics(ImmutableList.of(namenodeTsId), when,
      MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb"));
    TimeSeriesQueryRequest request =
      newTimeSeriesQueryRequest(when, when.plus(30000L));
    request.setQuery("SELECT longest_running_master_role_start /  " +
      "(getHostFact(numCores, 5) * 3.5)  WHERE category = SERVICE and serviceType=HDFS");

    PollingScmProxy scmProxy =
      getScmProxyWithBehavior(new GetHostFactBehavior("hostX", "role_x", 10l));
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request, scmProxy);

    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
      (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    // getHostFact has no host for a SERVICE entity, so the expression yields no stream at all
    // rather than an error stream.
    assertEquals(0, singleResponse.getTimeSeries().size());
  }

  @Test
  public void testGetHostFactNoWhereClause() {
    Instant start = Instant.now();
    Instant end = start.plus(30000L);
    TimeSeriesQueryRequest request =
      newTimeSeriesQueryRequest(start, end);
    // A fact function alone, with no metric and no WHERE, counts as a scalar-only select and is
    // rejected the same way as a constant.
    request.setQuery("SELECT getHostFact(numCores, 3)");
    PollingScmProxy scmProxy =
      getScmProxyWithBehavior(new GetHostFactBehavior("hostX", "role_x", 10l));
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request, scmProxy);
    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
      (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    assertEquals(0, singleResponse.getTimeSeries().size());
    assertEquals(1, singleResponse.getErrors().size());
    TimeSeriesError errorResponse = singleResponse.getErrors().get(0);
    assertEquals(TimeSeriesErrorType.ILLEGAL_SELECT_SCALAR_QUERY, errorResponse.getType());
  }

  @Test
  public void testGetHostWithRoleNotInDescriptor() {
    Instant when = Instant.now();
    // This entity is created in the store under a role name that the proxy's behavior does not
    // use. It still carries hostId hostX.
    String nonExistentNnRoleName = "deleted_namenode_role";
    TimeSeriesMetadataStore.TimeSeriesEntity nonExistentNamenodeTsId =
      tsStore.createTimeSeriesEntity(MonitoringTypes.NAMENODE_ENTITY_TYPE,
        nonExistentNnRoleName,
        ImmutableMap.of(
          "hostId", "hostX",
          "roleType", "NAMENODE",
          "serviceType", "HDFS",
          "roleName", nonExistentNnRoleName,
          "serviceName", "hdfs-1"));
    generateMetrics(ImmutableList.of(nonExistentNamenodeTsId), when,
      MetricSchema.getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb"));
    TimeSeriesQueryRequest request =
      newTimeSeriesQueryRequest(when, when.plus(30000L));
    request.setQuery("SELECT jvm_heap_used_mb, (getHostFact(numCores, 5) * 3.5) * " +
        "jvm_heap_used_mb  WHERE active=false and roleName=" + nonExistentNnRoleName);

    PollingScmProxy scmProxy =
      getScmProxyWithBehavior(new GetHostFactBehavior("hostX", "some_other_role", 10l));
    TimeSeriesQueryRequestHandler handler = createRequestHandler(request, scmProxy);

    TimeSeriesQueryResponse response = handler.getResponse();
    assertEquals(1, response.getResponses().size());
    TimeSeriesSingleQueryResponse singleResponse =
      (TimeSeriesSingleQueryResponse) response.getResponses().get(0);
    assertEquals(2, singleResponse.getTimeSeries().size());
    assertEquals(0, response.getWarnings().size());
    int index = 0;
    TimeSeriesStream ts1 = singleResponse.getTimeSeries().get(0);
    TimeSeriesStream ts2 = singleResponse.getTimeSeries().get(1);
    for (TimeSeriesDataPoint dp : ts1.getData()) {
      double value1 = dp.getValue();
      double value2 = ts2.getData().get(index).getValue();
      assertEquals(value1 * 35, value2, 0.0001);
      index++;
    }
  }
}
