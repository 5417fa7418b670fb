package com.wellerix.cmon.alarms;

import com.wellerix.cmf.tsquery.AlarmCondition;
import com.wellerix.cmf.tsquery.AlarmConditionExpr;
import com.wellerix.cmf.tsquery.AlarmConditionLeaf;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesError;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes an alarm condition and evaluates it against a set of time-series data
 * provided by a tsquery request.
 */
public class AlarmConditionEvaluator {
  private static Logger LOG = LoggerFactory.getLogger(AlarmConditionEvaluator.class);
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  /**
   * Shared empty list for NOT_MET results. It is immutable, so sharing it is harmless.
   */
  private static final ImmutableList<String> NO_FIRING_CONDITION = ImmutableList.of();

  /**
   * Represents the result of evaluating the alarm condition.
   */
  public static enum ConditionResult {
    /**
     * Met and not met are mutually exclusive, and every alarm evaluates to one
     * or the other result.
     */
    MET, NOT_MET,

    /**
     * The alarm cannot be evaluated: results missing or corrupted.
     */
    UNKNOWN;

    public boolean met() {
      return this.equals(MET);
    }

    public boolean notMet() {
      return this.equals(NOT_MET);
    }

    public boolean unknown() {
      return this.equals(UNKNOWN);
    }
  }

  /**
   * Represents warnings returned along with the result of evaluating an alarm
   * condition. There may be multiple warnings or no warnings.
   */
  public static enum AlarmEvaluationWarning {
    /** No data points were returned for the asked-for metric. These may be
     * returned even if the alarm evaluates to an Ok state, so these should
     * be handled as an additional matter.
     */
    NO_DATA;
  }

  /**
   * Represents errors encountered while evaluating an alarm condition. Will
   * be zero or one errors for any particular alarm evaluation (and usually
   * zero).
   */
  public static enum AlarmEvaluationError {
    /**
     * Status Ok. The alarm evaluated without errors.
     */
    OK,

    /** At least one tsquery error was encountered when retrieving the tsquery data. */
    TSQUERY_ERROR,

    /** Couldn't retrieve all the tsquery data. */
    PARTIAL_RESULTS,

    /**
     * Unable to evaluate the alarm against the full set of tsquery data because
     * no response was found for one of the (sub)condition queries.
     */
    NO_RESPONSE_FOR_CONDITION;
  }

  /**
   * The results of evaluating an alarm against a set of tsquery results. The
   * alarm will either be fired, meaning the configured condition was met, or
   * not fired, meaning the configured condition was not met.
   */
  public static class AlarmEvaluationResult {
    /**
     * Whether the alarm was fired or not.
     */
    public final ConditionResult result;

    /**
     * Indicates which (if any) warnings were encountered when evaluating the
     * alarm. Cannot be null (may be empty).
     */
    public final ImmutableSet<AlarmEvaluationWarning> warnings;

    /**
     * The alarm evaluation error, if any.
     */
    public final AlarmEvaluationError error;

    /*
     * A list describing the conditions that fired, or the errors that were
     * encountered. Can be empty.
     */
    public final ImmutableList<String> firingConditions;

    /**
     * An UNKNOWN result from createErrorResult always carries empty warnings and a non-OK error.
     * MET and NOT_MET results carry OK.
     */
    @VisibleForTesting
    AlarmEvaluationResult(ConditionResult result, ImmutableSet<AlarmEvaluationWarning> warnings,
        AlarmEvaluationError error, List<String> firingConditions) {
      Preconditions.checkNotNull(result);
      Preconditions.checkNotNull(warnings);
      Preconditions.checkNotNull(error);
      Preconditions.checkNotNull(firingConditions);
      this.result = result;
      this.warnings = warnings;
      this.error = error;
      // The copy stops later changes to the caller's list from reaching this result.
      this.firingConditions = ImmutableList.copyOf(firingConditions);
    }

    /**
     * Returns a string representation of the firing conditions list.
     *
     * @return See above.
     */
    public String getFiringConditionsString() {
      // Newline-joined, so an empty list gives an empty string.
      return Joiner.on("\n").join(firingConditions);
  }
}

  /**
   * Returns an AlarmEvaluationError result with the given error status and
   * array of human-readable firing conditions.
   *
   * @param error The error status of the result.
   * @param firingConditions Human-readable descriptions of the conditions.
   * @return See above.
   */
  public static AlarmEvaluationResult createErrorResult(AlarmEvaluationError error, List<String> firingConditions) {
    Preconditions.checkNotNull(error);
    Preconditions.checkNotNull(firingConditions);

    return new AlarmEvaluationResult(ConditionResult.UNKNOWN, ImmutableSet.<AlarmEvaluationWarning>of(), error,
        firingConditions);
  }

  /**
   * Retrieves the result of evaluating the condition in the given alarm, and a
   * set of tsquery results.
   *
   * @param alarmDescriptor The alarm to evaluate.
   * @param timeSeriesData The data to evaluate the alarm against.
   * @return The result of evaluating the alarm against the result.
   */
  public AlarmEvaluationResult getConditionResult(AlarmDescriptor alarmDescriptor,
      TimeSeriesQueryResponse timeSeriesData) {
    Preconditions.checkNotNull(alarmDescriptor);
    Preconditions.checkNotNull(timeSeriesData);

    ImmutableSet.Builder<AlarmEvaluationWarning> builder = ImmutableSet.builder();
    // Validation runs before evaluation. Any tsquery error, or a PARTIAL_RESULTS warning, ends
    // evaluation with UNKNOWN, while NO_DATA warnings are collected into the builder and
    // evaluation continues.
    AlarmEvaluationResult ret = validateResultsAndAddWarnings(alarmDescriptor.getAlarmName(), timeSeriesData, builder);
    if (null != ret) {
      return ret;
    }

    // Responses are keyed by their tsquery text, so a leaf is matched to its response by exact
    // string. If two responses share the same text, the later one wins.
    Map<String, TimeSeriesSingleQueryResponse> responseMap = Maps.newHashMap();
    for (TimeSeriesSingleQueryResponse response : timeSeriesData.getResponses()) {
      responseMap.put(response.getTsquery(), response);
    }

    try {
      AlarmEvaluationResult result = getConditionResultImpl(alarmDescriptor,
          alarmDescriptor.getAlarm().getAlarmCondition(), responseMap);
        // Merges the top-level NO_DATA warnings with the warnings gathered while evaluating the
        // condition tree.
        return new AlarmEvaluationResult(result.result, builder.addAll(result.warnings).build(), result.error,
            result.firingConditions);
    } catch (NoResponseForQueryException ex) {
      THROTTLED_LOG.warn("Missing time-series response for trigger " + alarmDescriptor.getAlarmName(), ex);
      return createErrorResult(AlarmEvaluationError.NO_RESPONSE_FOR_CONDITION,
          ImmutableList.of(ex.getTsquery()));
    }
  }

  /**
   * Returns null if no errors were found. If a serious error occurs then an
   * AlarmEvaluationResult with the error state will return, so conditions
   * evaluation can stop early. Otherwise adds NO_DATA warnings to the passed
   * builder.
   *
   * @param alarmName The name of the alarm being validated, for logging
   *                  purposes.
   * @param timeSeriesData The data resulting from the request.
   * @param builder The builder to (potentially) add warnings to.
   * @return The AlarmEvaluationResult object, which will have an error
   *         or be null.
   */
  private AlarmEvaluationResult validateResultsAndAddWarnings(String alarmName, TimeSeriesQueryResponse timeSeriesData,
      ImmutableSet.Builder<AlarmEvaluationWarning> builder) {
    Preconditions.checkNotNull(alarmName);
    Preconditions.checkNotNull(timeSeriesData);
    Preconditions.checkNotNull(builder);

    List<TimeSeriesError> errors = Lists.newArrayList();
    List<TimeSeriesWarning> warnings = Lists.newArrayList();
    ImmutableList.Builder<String> firingConditionsBuilder = ImmutableList.builder();
    // Collects top-level and per-response errors and warnings into one pair of lists, so a single
    // failing sub-query is enough to trip the checks below.
    collectErrorsAndWarnings(timeSeriesData, errors, warnings);

    if (!errors.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      for (TimeSeriesError error : errors) {
        // Each error becomes one "TYPE: message" entry in the firing conditions. The log line
        // concatenates the entries with no separator between them.
        String errorStr = String.format("%s: %s", new Object[] { error.getType().name(), error.getMessage() });
        sb.append(errorStr);
        firingConditionsBuilder.add(errorStr);
      }
      THROTTLED_LOG.info("tsquery errors returned for trigger " + alarmName + "errors: {}", sb.toString());
      return createErrorResult(AlarmEvaluationError.TSQUERY_ERROR, firingConditionsBuilder.build());
    }

    // The first PARTIAL_RESULTS warning returns at once, so NO_DATA warnings after it are never
    // added to the builder.
    for (TimeSeriesWarning warning : warnings) {
      if (TimeSeriesWarningType.PARTIAL_RESULTS.equals(warning.getType())) {
        THROTTLED_LOG.info("tsquery for trigger " + alarmName + " returned at least one partial result: " +
            warning.getMessage());
        String errorStr = String.format("%s: %s",
          new Object[] { TimeSeriesWarningType.PARTIAL_RESULTS.name(), warning.getMessage() });
        return createErrorResult(AlarmEvaluationError.PARTIAL_RESULTS,
            ImmutableList.of(errorStr));
      }

      if (TimeSeriesWarningType.NO_DATA_POINTS_FOR_METRIC_FILTER.equals(warning.getType())) {
        builder.add(AlarmEvaluationWarning.NO_DATA);
      }
    }

    return null;
  }

  /**
   * Populates errors and warnings with the errors and warnings in the given
   * timeSeriesData object.
   *
   * @param timeSeriesData The data to parse for errors and warnings.
   * @param errors Reference to the list, can't be null. List to populate
   *               with the errors in the time series data.
   * @param warnings Reference to the list, can't be null. List to populate with
   *                 the warnings in the time series data.
   */
  private void collectErrorsAndWarnings(TimeSeriesQueryResponse timeSeriesData, List<TimeSeriesError> errors,
      List<TimeSeriesWarning> warnings) {
    Preconditions.checkNotNull(timeSeriesData);
    Preconditions.checkNotNull(errors);
    Preconditions.checkNotNull(warnings);

    errors.addAll(timeSeriesData.getErrors());
    warnings.addAll(timeSeriesData.getWarnings());
    for (TimeSeriesSingleQueryResponse response : timeSeriesData.getResponses()) {
      errors.addAll(response.getErrors());
      warnings.addAll(response.getWarnings());
    }
  }

  /**
   * Evaluates the condition result for a specified condition, traversing composite
   * conditions as necessary.
   */
  private AlarmEvaluationResult getConditionResultImpl(AlarmDescriptor alarmDescriptor, AlarmCondition condition,
      Map<String, TimeSeriesSingleQueryResponse> responseMap) throws NoResponseForQueryException {

    Preconditions.checkNotNull(alarmDescriptor);
    Preconditions.checkNotNull(condition);
    Preconditions.checkNotNull(responseMap);

    if (condition instanceof AlarmConditionLeaf) {
      return getConditionLeafResult(alarmDescriptor, (AlarmConditionLeaf) condition, responseMap);
    } else {
      Preconditions.checkState(condition instanceof AlarmConditionExpr);
      return getConditionExprResult(alarmDescriptor, (AlarmConditionExpr) condition, responseMap);
    }
  }

  /**
   * Returns the condition result for a composite expression. This involves traversing all
   * of the sub-conditions in the expression.
   */
  private AlarmEvaluationResult getConditionExprResult(AlarmDescriptor alarmDescriptor, AlarmConditionExpr condition,
      Map<String, TimeSeriesSingleQueryResponse> responseMap) throws NoResponseForQueryException {

    Preconditions.checkNotNull(alarmDescriptor);
    Preconditions.checkNotNull(condition);
    // An empty AND or OR is rejected here rather than being treated as vacuously met or not met.
    Preconditions.checkArgument(condition.getConditions().size() > 0);
    Preconditions.checkNotNull(responseMap);

    ImmutableSet.Builder<AlarmEvaluationWarning> warnings = ImmutableSet.builder();
    ImmutableList.Builder<String> firingConditionsBuilder = ImmutableList.builder();
    // Children are evaluated in order and short-circuit. UNKNOWN always stops evaluation. For AND
    // the first NOT_MET stops it, and for OR the first MET does. Children after the stopping point
    // are not evaluated, so their missing responses go unnoticed.
    for (AlarmCondition childCondition : condition.getConditions()) {
      AlarmEvaluationResult result = getConditionResultImpl(alarmDescriptor, childCondition, responseMap);

      if (result.result.unknown()) {
        // The child's result is returned as it stands, so warnings gathered from earlier siblings
        // are dropped.
        return result;
      }

      if (condition.and() && result.result.notMet()) {
        return result;
      } else if (condition.or() && result.result.met()) {
        return result;
      } else {
        warnings.addAll(result.warnings);
        // Only AND collects firing conditions, because a met AND reports every child that fired.
        // For OR, reaching this point means the child was not met, so it has nothing to report.
        if (condition.and()) {
          firingConditionsBuilder.addAll(result.firingConditions);
        }
      }
    }

    // Getting here means every child was MET for AND, or every child was NOT_MET for OR. For
    // example, a 3-child AND whose children each fire one query reports all 3 queries.
    if (condition.and()) {
      return new AlarmEvaluationResult(ConditionResult.MET, warnings.build(),
          AlarmEvaluationError.OK, firingConditionsBuilder.build());
    } else {
      return createGoodResults(warnings.build());
    }
  }

  /**
   * Evaluates a leaf condition, which is a threshold query on a single tsquery result. This is the
   * base case for the evaluation.
   */
  private AlarmEvaluationResult getConditionLeafResult(AlarmDescriptor alarmDescriptor, AlarmConditionLeaf condition,
      Map<String, TimeSeriesSingleQueryResponse> responseMap) throws NoResponseForQueryException {
    Preconditions.checkNotNull(alarmDescriptor);
    Preconditions.checkNotNull(condition);
    Preconditions.checkNotNull(responseMap);

    TimeSeriesSingleQueryResponse response = responseMap.get(condition.getTsquery());
    if (null == response) {
      throw new NoResponseForQueryException(condition.getTsquery(), alarmDescriptor.getAlarmName());
    }

    // Strictly greater. With a threshold of 0, one returned stream fires the leaf. With a
    // threshold of 2, three streams are needed.
    if (response.getTimeSeries().size() > alarmDescriptor.getStreamThreshold()) {
      return new AlarmEvaluationResult(ConditionResult.MET, ImmutableSet.<AlarmEvaluationWarning>of(),
          AlarmEvaluationError.OK, ImmutableList.of(condition.getTsquery()));
    }

    // An empty response, or one at or below the threshold, is NOT_MET. Missing data shows up only
    // as the NO_DATA warning, never as an error.
    return createGoodResults();
  }

  private AlarmEvaluationResult createGoodResults() {
    return createGoodResults(ImmutableSet.<AlarmEvaluationWarning>of());
  }

  private AlarmEvaluationResult createGoodResults(ImmutableSet<AlarmEvaluationWarning> warnings) {
    return new AlarmEvaluationResult(ConditionResult.NOT_MET, warnings, AlarmEvaluationError.OK,
        NO_FIRING_CONDITION);
  }
}
