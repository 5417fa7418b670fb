/*
 * Exercises AlarmConditionEvaluator. Some tests create DATANODE entities with fd_open data in the
 * store from the base class, wrap tsqueries into "IF (...) DO something" alarms and run them
 * through a TimeSeriesQueryRequestHandler over a 30-second window. They then check the evaluator's
 * result, error code and firing conditions. Other tests hand the evaluator responses built with a
 * warning, an error or a different query text, and expect UNKNOWN. The validateAlarm overloads all
 * funnel into one method that builds the request, runs it and checks the outcome.
 */
package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmon.AlarmConfig;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.alarms.AlarmConditionEvaluator;
import com.wellerix.cmon.alarms.AlarmConditionEvaluator.AlarmEvaluationError;
import com.wellerix.cmon.alarms.AlarmConditionEvaluator.AlarmEvaluationResult;
import com.wellerix.cmon.alarms.AlarmConditionEvaluator.AlarmEvaluationWarning;
import com.wellerix.cmon.alarms.AlarmConditionEvaluator.ConditionResult;
import com.wellerix.cmon.alarms.AlarmDescriptor;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesErrorType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.Set;

import org.antlr.runtime.RecognitionException;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestAlarmConditionEvaluator extends
    TimeSeriesQueryTestBase {

  /**
   * Set fresh in setUp before each test; metrics are generated at this instant so they fall inside
   * the queried range.
   */
  private Instant start;

  private Instant end;

  @Before
  public void setUp() {
    start = Instant.now();
    // Joda adds milliseconds here, so 30000 gives a 30-second query window.
    end = start.plus(30000L);
  }

  @Test
  public void testSimpleAlarmCondition() throws RecognitionException {
    // Generate only one datanode, so there is only one time series.
    generateMetrics(ImmutableList.of(datanodeTsId), start,
        MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"));
    // Not violated.
    validateAlarm("SELECT fd_open WHERE roleType=DATANODE AND min(fd_open) > 1",
        ConditionResult.NOT_MET, start, end);
    // Violated.
    String query = "SELECT fd_open WHERE roleType=DATANODE AND max(fd_open) <= 1";
    // The assertions rely on every generated fd_open point for this datanode being at most 1, so
    // max <= 1 holds and min > 1 does not.
    AlarmEvaluationResult alarmResult = validateAlarm(query,
        ConditionResult.MET, start, end);
    // firingConditions holds the raw condition text, so it equals the query exactly.
    Assert.assertEquals(1, alarmResult.firingConditions.size());
    Assert.assertEquals(query, alarmResult.firingConditions.get(0));
    // Trigger no data.
    alarmResult = validateAlarm(
        "SELECT fd_open WHERE roleType=DATANODE AND max(fd_max) <= 1",
            ConditionResult.NOT_MET, start, end);
    // fd_max has no data, yet the result is still NOT_MET with error OK; the missing data shows up
    // only as a NO_DATA warning.
    Assert.assertEquals(1, alarmResult.warnings.size());
    Assert.assertEquals(AlarmEvaluationWarning.NO_DATA,
        Iterables.getOnlyElement(alarmResult.warnings));
    // Another datanode in the environment.
    TimeSeriesMetadataStore.TimeSeriesEntity anotherDatanode = tsStore.createTimeSeriesEntity(
        MonitoringTypes.DATANODE_ENTITY_TYPE,
        "datanode-2",
        ImmutableMap.of("hostId", "hostYY",
            "roleType", "DATANODE",
            "serviceType", "HDFS",
            "serviceName", "hdfs-1"));
    // Shouldn't be any other time series.
    validateAlarm("SELECT fd_open WHERE roleType=DATANODE AND min(fd_open) > 1",
        ConditionResult.NOT_MET, start, end);
    // Datanode-2 gets fd_open 50, so its min exceeds 1 while the first datanode still does not;
    // one matching series is enough to meet the condition.
    generateMetrics(
        ImmutableList.of(anotherDatanode), start,
        MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"), 50D);
    // The first query will violate now.
    query = "SELECT fd_open WHERE roleType=DATANODE AND min(fd_open) > 1";
    alarmResult = validateAlarm(query, ConditionResult.MET,
        start, end);
    Assert.assertEquals(1, alarmResult.firingConditions.size());
    Assert.assertEquals(query, alarmResult.firingConditions.get(0));
  }

  @Test
  public void testErrorOnPartialResults() throws RecognitionException {
    String tsquery = "SELECT fd_open WHERE roleType=DATANODE AND min(fd_open) > 1";
    // The response carries no data, only a PARTIAL_RESULTS warning; the evaluator must report
    // UNKNOWN rather than NOT_MET.
    TimeSeriesQueryResponse response = generateEmptyResonseWithWarning(
        tsquery, TimeSeriesWarningType.PARTIAL_RESULTS);
    AlarmConditionEvaluator evaluator = new AlarmConditionEvaluator();
    AlarmDescriptor desc = createAlarmDescriptor("test1", tsquery);
    AlarmEvaluationResult alarmResult =
        evaluator.getConditionResult(desc, response);
    Assert.assertEquals(ConditionResult.UNKNOWN, alarmResult.result);
    Assert.assertEquals(AlarmEvaluationError.PARTIAL_RESULTS,
        alarmResult.error);
    // The errors must be added to 'firingConditions' list.
    Assert.assertEquals(1, alarmResult.firingConditions.size());
    // The error name is embedded in the firing-condition text rather than the text being the bare
    // query.
    Assert.assertTrue(alarmResult.firingConditions.get(0)
        .contains(AlarmEvaluationError.PARTIAL_RESULTS.name()));
  }

  @Test
  public void testErrorOnTsqueryError() throws RecognitionException {
    String tsquery = "SELECT fd_open WHERE roleType=DATANODE AND min(fd_open) > 1";
    // Every error type must collapse to the single TSQUERY_ERROR code, while the specific type
    // name survives in the firing-condition text. A new evaluator and descriptor are built per
    // iteration so no state carries between error types.
    for (TimeSeriesErrorType errorType: TimeSeriesErrorType.values()) {
      TimeSeriesQueryResponse response = generateEmptyResponseWithError(
          tsquery, errorType);
      AlarmConditionEvaluator evaluator = new AlarmConditionEvaluator();
      AlarmDescriptor desc = createAlarmDescriptor("test1", tsquery);
      AlarmEvaluationResult alarmResult =
          evaluator.getConditionResult(desc, response);
      Assert.assertEquals(ConditionResult.UNKNOWN, alarmResult.result);
      Assert.assertEquals(AlarmEvaluationError.TSQUERY_ERROR, alarmResult.error);
      // The errors must be added to 'firingConditions' list.
      Assert.assertEquals(1, alarmResult.firingConditions.size());
      Assert.assertTrue(alarmResult.firingConditions.get(0)
          .contains(errorType.name()));
    }
  }

  @Test
  public void testErrorOnNoResponseForCondition()
      throws RecognitionException {
    String tsquery = "SELECT fd_open WHERE roleType=DATANODE AND min(fd_open) > 1";
    String modifiedTsquery = "SELECT fd_open WHERE roleType=DATANODE AND min(fd_open) > 2";
    // The response answers a query that differs only in its constant (2 instead of 1). Since the
    // evaluator finds nothing for the descriptor's exact condition text, it yields
    // NO_RESPONSE_FOR_CONDITION.
    TimeSeriesQueryResponse response = generateEmptyResponse(modifiedTsquery);
    AlarmConditionEvaluator evaluator = new AlarmConditionEvaluator();
    AlarmDescriptor desc = createAlarmDescriptor("test1", tsquery);
    AlarmEvaluationResult alarmResult =
        evaluator.getConditionResult(desc, response);
    Assert.assertEquals(ConditionResult.UNKNOWN, alarmResult.result);
    Assert.assertEquals(AlarmEvaluationError.NO_RESPONSE_FOR_CONDITION,
        alarmResult.error);
    // The errors must be added to 'firingConditions' list.
    Assert.assertEquals(1, alarmResult.firingConditions.size());
    // Unlike the error tests, the firing condition here is the bare tsquery text.
    Assert.assertEquals(tsquery, alarmResult.firingConditions.get(0));
  }

  @Test
  public void testComplexCondionsTree() {
    String datanodeNameBase = "test-datanode-";
    // Create lots of datanodes and lots of data.
    for (int ii = 0; ii < 100; ii++) {
      // Datanode ii gets fd_open 1000 + ii, giving one series per datanode with values 1000
      // through 1099.
      TimeSeriesMetadataStore.TimeSeriesEntity aDatanode = tsStore.createTimeSeriesEntity(
          MonitoringTypes.DATANODE_ENTITY_TYPE,
          datanodeNameBase + ii,
          ImmutableMap.of("hostId", "hostYY-" + ii,
              "roleType", "DATANODE",
              "serviceType", "HDFS",
              "serviceName", "hdfs-1"));
      generateMetrics(ImmutableList.of(aDatanode), start,
          MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"), ii + 1000D);
    }
    // Neither condition matches any time series.
    StringBuilder sb = new StringBuilder();
    sb.append("IF (");
    sb.append("(")
      .append("SELECT fd_open WHERE roleType=DATANODE AND min(fd_open) < 1000")
      .append(")");
    sb.append(" OR ");
    sb.append("(")
      .append("SELECT fd_open WHERE roleType=DATANODE AND min(fd_open) > 10000")
      .append(")");
    sb.append(") DO something");
    AlarmDescriptor desc = new AlarmDescriptor(new AlarmConfig("test1", sb
        .toString(), 0, AlarmConfig.DEFAULT_VALIDITY_WINDOW));
    // Two distinct tsqueries are expected. Neither matches: the lowest value, 1000, is not below
    // 1000, and none exceeds 10000.
    validateAlarm(desc, ConditionResult.NOT_MET, start, end,
        AlarmEvaluationError.OK, 2);

    // The same conditions, combined with "AND" instead of "OR".
    sb = new StringBuilder();
    sb.append("IF (");
    sb.append("(")
      .append("SELECT fd_open WHERE roleType=DATANODE AND min(fd_open) < 1000")
      .append(")");
    sb.append(" AND ");
    sb.append("(")
      .append("SELECT fd_open WHERE roleType=DATANODE AND min(fd_open) > 10000")
      .append(")");
    sb.append(") DO something");
    desc = new AlarmDescriptor(new AlarmConfig("test1", sb
        .toString(), 0, AlarmConfig.DEFAULT_VALIDITY_WINDOW));
    // With no matching series in either clause, AND is also NOT_MET.
    validateAlarm(desc, ConditionResult.NOT_MET, start, end,
        AlarmEvaluationError.OK, 2);

    // Now one of the conditions will match.
    String firingTsquery =
        "SELECT fd_open WHERE roleType=DATANODE AND min(fd_open) > 1090";
    sb = new StringBuilder();
    sb.append("IF (");
    sb.append("(");
    sb.append("(")
      .append("SELECT fd_open WHERE roleType=DATANODE AND min(fd_open) < 1000")
      .append(")");
    sb.append(" AND ");
    sb.append("(")
      .append("SELECT fd_open WHERE roleType=DATANODE AND min(fd_open) > 10000")
      .append(")");
    sb.append(")");
    sb.append(" OR ");
    // Matching clause
    sb.append("(").append(firingTsquery).append(")");
    sb.append(") DO something");
    // The tree is (A AND B) OR C. C, min > 1090, matches values 1091 through 1099, nine series, so
    // the OR is met through C alone.
    desc = new AlarmDescriptor(new AlarmConfig("test1", sb
        .toString(), 0, AlarmConfig.DEFAULT_VALIDITY_WINDOW));
    // 2 will be not met, one will be met.
    AlarmEvaluationResult alarmResult =
        validateAlarm(desc, ConditionResult.MET, start, end,
        AlarmEvaluationError.OK, 3);
    // Only the clause that actually matched is reported as firing, not the unmet A and B.
    Assert.assertEquals(1, alarmResult.firingConditions.size());
    Assert.assertEquals(firingTsquery, alarmResult.firingConditions.get(0));
  }

  @Test
  public void testThresholds() {
    String datanodeNameBase = "test-datanode-";
    // Create lots of datanodes and lots of data.
    for (int ii = 0; ii < 100; ii++) {
      // Same data as the tree test: fd_open values 1000 through 1099, one series per datanode.
      TimeSeriesMetadataStore.TimeSeriesEntity aDatanode = tsStore.createTimeSeriesEntity(
          MonitoringTypes.DATANODE_ENTITY_TYPE,
          datanodeNameBase + ii,
          ImmutableMap.of("hostId", "hostYY-" + ii,
              "roleType", "DATANODE",
              "serviceType", "HDFS",
              "serviceName", "hdfs-1"));
      generateMetrics(ImmutableList.of(aDatanode), start,
          MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open"), ii + 1000D);
    }
    // Neither condition matches any time series.
    StringBuilder sb = new StringBuilder();
    sb.append("IF (");
    sb.append("(")
      .append("SELECT fd_open WHERE roleType=DATANODE AND min(fd_open) < 1000")
      .append(")");
    sb.append(" OR ");
    sb.append("(")
      .append("SELECT fd_open WHERE roleType=DATANODE AND min(fd_open) > 10000")
      .append(")");
    sb.append(") DO something");
    AlarmDescriptor desc = new AlarmDescriptor(new AlarmConfig("test1", sb
        .toString(), 0, AlarmConfig.DEFAULT_VALIDITY_WINDOW));
    // Threshold 0 is the baseline: no clause matches any series.
    validateAlarm(desc, ConditionResult.NOT_MET, start, end,
        AlarmEvaluationError.OK, 2);

    // With a threshold of 10 the conditions are still not met.
    desc = new AlarmDescriptor(new AlarmConfig("test1", sb.toString(), 10,
        AlarmConfig.DEFAULT_VALIDITY_WINDOW));
    // A threshold never turns an unmet condition into a met one; zero matching series stays
    // NOT_MET at 10.
    validateAlarm(desc, ConditionResult.NOT_MET, start, end,
        AlarmEvaluationError.OK, 2);

    // Now one of the conditions will match.
    String firingTsquery =
        "SELECT fd_open WHERE roleType=DATANODE AND min(fd_open) > 1090";
    sb = new StringBuilder();
    sb.append("IF (");
    sb.append("(");
    sb.append("(")
      .append("SELECT fd_open WHERE roleType=DATANODE AND min(fd_open) < 1000")
      .append(")");
    sb.append(" AND ");
    sb.append("(")
      .append("SELECT fd_open WHERE roleType=DATANODE AND min(fd_open) > 10000")
      .append(")");
    sb.append(")");
    sb.append(" OR ");
    // Matching clause
    sb.append("(").append(firingTsquery).append(")");
    sb.append(") DO something");
    desc = new AlarmDescriptor(new AlarmConfig("test1", sb
        .toString(), 0, AlarmConfig.DEFAULT_VALIDITY_WINDOW));
    // 2 will be not met, one will be met.
    AlarmEvaluationResult alarmResult =
        validateAlarm(desc, ConditionResult.MET, start, end,
            AlarmEvaluationError.OK, 3);
    Assert.assertEquals(1, alarmResult.firingConditions.size());
    Assert.assertEquals(firingTsquery, alarmResult.firingConditions.get(0));

    // With a threshold of 8, the nine matching time series of the third
    // condition still surpass it.
    desc = new AlarmDescriptor(new AlarmConfig("test1", sb.toString(), 8,
        AlarmConfig.DEFAULT_VALIDITY_WINDOW));
    // C matches nine series and 9 > 8, so the alarm still fires.
    alarmResult =
        validateAlarm(desc, ConditionResult.MET, start, end,
            AlarmEvaluationError.OK, 3);
    Assert.assertEquals(1, alarmResult.firingConditions.size());
    Assert.assertEquals(firingTsquery, alarmResult.firingConditions.get(0));

    // But if the threshold is greater by 1, it will not match.
    desc = new AlarmDescriptor(new AlarmConfig("test1", sb.toString(), 9,
        AlarmConfig.DEFAULT_VALIDITY_WINDOW));
    // Nine series do not exceed 9, so the matching count must be strictly greater than the
    // threshold.
    validateAlarm(desc, ConditionResult.NOT_MET, start, end,
        AlarmEvaluationError.OK, 3);

    // Now let's see what happens with threshold.
    String firingTsquery2 =
        "SELECT fd_open WHERE roleType=DATANODE AND min(fd_open) < 1010 AND min(fd_open) > 1000";
    sb = new StringBuilder();
    sb.append("IF (");
    sb.append("(").append(firingTsquery2).append(")");
    sb.append(" OR ");
    sb.append("(").append(firingTsquery).append(")");
    sb.append(") DO something");
    // firingTsquery2 matches 1001 through 1009, nine series, and C also matches nine. The result
    // stays NOT_MET at threshold 9 even though the two clauses together cover 18 series, so each
    // condition is compared with the threshold on its own.
    desc = new AlarmDescriptor(new AlarmConfig("test1", sb
        .toString(), 9, AlarmConfig.DEFAULT_VALIDITY_WINDOW));
    // With a threshold of 9, the combination of conditions will not surpass it.
    alarmResult =
        validateAlarm(desc, ConditionResult.NOT_MET, start, end,
            AlarmEvaluationError.OK, 2);

    // If the first condition changes slightly
    firingTsquery2 =
        "SELECT fd_open WHERE roleType=DATANODE AND min(fd_open) < 1011 AND min(fd_open) > 1000";
    sb = new StringBuilder();
    sb.append("IF (");
    sb.append("(").append(firingTsquery2).append(")");
    sb.append(" OR ");
    sb.append("(").append(firingTsquery).append(")");
    sb.append(") DO something");
    // Raising the bound to 1011 adds the series at 1010, giving ten series, which exceeds 9. C
    // still has nine and does not exceed it, which is why only firingTsquery2 is reported as
    // firing.
    desc = new AlarmDescriptor(new AlarmConfig("test1", sb
        .toString(), 9, AlarmConfig.DEFAULT_VALIDITY_WINDOW));
    // The condition will be met and the threshold surpassed.
    alarmResult =
        validateAlarm(desc, ConditionResult.MET, start, end,
            AlarmEvaluationError.OK, 2);
    // With 'OR', only the first condition is reported as firing.
    Assert.assertEquals(1, alarmResult.firingConditions.size());
    Assert.assertEquals(firingTsquery2, alarmResult.firingConditions.get(0));

    // If it was 'AND' and threshold was 8, it should catch.
    sb = new StringBuilder();
    sb.append("IF (");
    sb.append("(").append(firingTsquery2).append(")");
    sb.append(" AND ");
    sb.append("(").append(firingTsquery).append(")");
    sb.append(") DO something");
    desc = new AlarmDescriptor(new AlarmConfig("test1", sb
        .toString(), 8, AlarmConfig.DEFAULT_VALIDITY_WINDOW));
    // At threshold 8 both counts, 10 and 9, exceed it, so the AND holds and both clauses are
    // reported as firing.
    alarmResult =
        validateAlarm(desc, ConditionResult.MET, start, end,
            AlarmEvaluationError.OK, 2);
    // Both clauses would be firing conditions.
    Assert.assertEquals(2, alarmResult.firingConditions.size());
  }

  /**
   * Expects error OK, so callers use it only for queries the store can answer.
   */
  private AlarmEvaluationResult validateAlarm(String query,
      ConditionResult expectedValue, Instant start, Instant end)
          throws RecognitionException {
    return validateAlarm(query, expectedValue, start, end,
        AlarmEvaluationError.OK);
  }

  /**
   * Wraps a single query into an alarm with threshold 0, so exactly one tsquery is expected.
   */
  private AlarmEvaluationResult validateAlarm(String query,
      ConditionResult expectedValue, Instant start, Instant end,
      AlarmEvaluationError expectedError) {
    AlarmDescriptor desc = createAlarmDescriptor("test1", query);
    return validateAlarm(desc, expectedValue, start, end, expectedError, 1);
  }

  private AlarmEvaluationResult validateAlarm(AlarmDescriptor desc,
      ConditionResult expectedValue, Instant start, Instant end,
      AlarmEvaluationError expectedError, int tsqueryNum) {
    // The same start and end as metric generation, so the generated points are inside the window.
    TimeSeriesQueryRequest request = newTimeSeriesQueryRequest(start, end);
    // The conditions come back as a set, so identical condition texts count once toward
    // tsqueryNum.
    Set<String> queries = desc.getAlarm().getTsqueryAlarmConditions();
    Assert.assertEquals(tsqueryNum, queries.size());
    // All conditions are joined with ";" into one request, so a single response must carry an
    // answer for each condition text.
    String theQuery = Joiner.on(";").join(queries);
    request.setQuery(theQuery);

    TimeSeriesQueryRequestHandler requestHandler =
        createRequestHandler(request);
    TimeSeriesQueryResponse response = requestHandler.getResponse();

    AlarmConditionEvaluator evaluator = new AlarmConditionEvaluator();
    AlarmEvaluationResult alarmResult =
        evaluator.getConditionResult(desc, response);
    Assert.assertEquals(expectedValue, alarmResult.result);
    Assert.assertEquals(expectedError, alarmResult.error);
    // A NOT_MET result must never list firing conditions; MET results are checked further by the
    // callers.
    if (ConditionResult.NOT_MET == expectedValue) {
      Assert.assertEquals(0, alarmResult.firingConditions.size());
    }
    return alarmResult;
  }

  // Helper methods
  private static AlarmDescriptor createAlarmDescriptor(String alarmName,
      String tsquery) {
    // Threshold 0 means a single matching series is enough to fire, as the simple test shows.
    return createAlarmDescriptor(alarmName, tsquery, 0);
  }

  private static AlarmDescriptor createAlarmDescriptor(String alarmName,
      String tsquery, int threshold) {
    // The validity window is always the default here; only name, expression and threshold vary.
    return new AlarmDescriptor(new AlarmConfig(alarmName,
        createAlarmExpression(tsquery), threshold,
        AlarmConfig.DEFAULT_VALIDITY_WINDOW));
  }

  private static String createAlarmExpression(String tsquery) {
    // The tsquery sits inside the IF parentheses; the action text is fixed and does not affect
    // evaluation in these tests.
    return "IF (" + tsquery + ") DO something";
  }

}
