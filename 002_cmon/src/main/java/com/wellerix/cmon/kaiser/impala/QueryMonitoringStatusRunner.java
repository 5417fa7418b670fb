/*
 * Health test that counts query monitoring failures an Impala Daemon reported over a configurable
 * window, for executing and completed queries. getResult reads three settings and lets
 * validateConfigurations stop early with a disabled, user-disabled or invalid-configuration
 * result. It then fetches and validates the metrics and takes the counter change of each failure
 * metric. Both counts are checked against the same thresholds in
 * ImpaladQueryMonitoringStatusResult. The window length, five minutes by default, also sets the
 * start instant returned by getValidStartInstant, so the data and the reported window agree.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check if the query monitoring report being received from an impalad has any failure.
 */
public class QueryMonitoringStatusRunner extends AbstractTestRunner {

  private static final Logger LOG = LoggerFactory.getLogger(QueryMonitoringStatusRunner.class);
  /**
   * Parse failures of the monitoring period are logged through this wrapper, throttled over 30
   * minutes, because the check can run repeatedly for the same subject.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30)); // 30 minutes
  
  /**
   * getResult reads only the two failure counters directly; the role state and start time are
   * fetched with them in the same request.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics =
      ImmutableSet.of(MetricEnum.EXECUTING_QUERY_MONITORING_FAILURE,
                      MetricEnum.COMPLETED_QUERY_MONITORING_FAILURE,
                      MetricEnum.SCM_ROLE_STATE,
                      MetricEnum.ROLE_START_TIME);
  
  public QueryMonitoringStatusRunner() {
    super(ImpalaTestDescriptors.QUERY_MONITORING_STATUS);
  }

  static class ImpaladQueryMonitoringStatusResult extends AbstractHealthTestResult {

    private final HealthTestResult.Summary result;
    private final String message;

    public ImpaladQueryMonitoringStatusResult(long executingQueryMonFailures,
                                              long completedQueryMonFailures,
                                              DualThreshold thresholds,
                                              long windowInMinutes) {
      super(ImpalaTestDescriptors.QUERY_MONITORING_STATUS);

      // Each counter is graded on its own against the same thresholds, and the two summaries are
      // merged by Summary.summarize. When both summaries are equal the set holds a single element.
      HealthTestResult.Summary executingQueryMonResult = getValidatedTestSummary(executingQueryMonFailures, thresholds);
      HealthTestResult.Summary completedQueryMonResult = getValidatedTestSummary(completedQueryMonFailures, thresholds);
      result = HealthTestResult.Summary.summarize(ImmutableSet.of(executingQueryMonResult, completedQueryMonResult));

      // The window is stored in minutes and multiplied by 60 for prettyDuration, so the default of
      // 5 becomes 300.
      StringBuilder m = new StringBuilder()
          .append(MessageFormat.format(Translator.t("health.test.impalad_query_monitoring_check.result"),
              executingQueryMonFailures, completedQueryMonFailures, MgmtHumanize.prettyDuration(windowInMinutes * 60)));
      // The merged summary is passed so that threshold text is added depending on the overall
      // outcome, not on either counter alone.
      appendThresholdsMessageIfNecessary(result, thresholds, m);
      message = m.toString();
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return result;
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // All three settings are read up front so that validateConfigurations can apply its checks in
    // a fixed order.
    String queryMonPeriodStr = getConfig(
        subject, scmConfigDescriptor, "query_monitoring_period_seconds");
    String enabledString = getConfig(
        subject, scmConfigDescriptor, "impala_query_monitoring_status_check_enabled");
    String thresholdsString = getConfig(
        subject, scmConfigDescriptor, "impala_query_monitoring_failure_thresholds");

    DualThreshold thresholds = DualThreshold.safeFromJsonString(thresholdsString,
        ImpalaThresholdConstants.QUERY_MONITORING_FAILURE_RELATION);

    HealthTestResult validationResult = validateConfigurations(subject, queryMonPeriodStr, enabledString, thresholds);
    if (validationResult != null) {
      return validationResult;
    }

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);
    validationResult = validateRoleMetrics(tsData, session, subject);
    if (validationResult != null) {
      return validationResult;
    }

    // getChangeInCounter measures how far each counter moved within the fetched window; the cast
    // to long drops any fraction.
    long executingQueryMonFailures =
        (long) getChangeInCounter(tsData.get(MetricEnum.EXECUTING_QUERY_MONITORING_FAILURE));
    long completedQueryMonFailures =
        (long) getChangeInCounter(tsData.get(MetricEnum.COMPLETED_QUERY_MONITORING_FAILURE));

    // The window is looked up again here rather than passed in, and it comes from the same setting
    // as getValidStartInstant.
    return new ImpaladQueryMonitoringStatusResult(executingQueryMonFailures, completedQueryMonFailures, thresholds,
        getWindowMinutes(subject, scmConfigDescriptor));
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }

  @Override
  public Instant getValidStartInstant(Instant end,
      HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // The window reaches back from end by the configured minutes; with the default, data from the
    // last 5 minutes before end is used.
    long windowMinutes = getWindowMinutes(subject, scmConfigDescriptor);
    return end.minus(Duration.standardMinutes(windowMinutes));
  }

  private long getWindowMinutes(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // The value falls back to 5 minutes when the setting yields nothing, and both the data range
    // and the message rely on it.
    return getLongFromConfig(
        subject, scmConfigDescriptor,
        "impala_query_monitoring_failure_window",
        5L);
  }

  private HealthTestResult validateConfigurations(HealthTestSubject subject, String queryMonPeriodStr,
      String enabledString, DualThreshold thresholds) {
    Double queryMonPeriod = null;
    try {
      // A null string stays null without parsing. Text that is not a number is logged and also
      // leaves the period null, which disables the test below.
      queryMonPeriod = queryMonPeriodStr == null ? null : Double.valueOf(queryMonPeriodStr);
    } catch (NumberFormatException nfe) {
      String errorMsg= String.format("Failed to parse '%s' config for %s with value %s",
          "query_monitoring_period_seconds", subject, queryMonPeriodStr);
      THROTTLED_LOG.error(errorMsg, nfe);
    }
    // A missing, unparseable or zero period gives DISABLED with its own message. Because this is
    // checked first, it hides a bad enabled flag or bad thresholds. The Double unboxes for the
    // comparison, so 0.0 matches.
    if (queryMonPeriod == null || queryMonPeriod == 0) {
      return new AbstractHealthTestResult(descriptor) {
        @Override
        public HealthTestResult.Summary getTestSummary() {
          return HealthTestResult.Summary.DISABLED;
        }
        @Override
        public String getTestResultExplanation() {
          return Translator.t("health.test.impalad_query_monitoring_disabled.result");
        }
      };
    }

    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // Null or invalid thresholds are rejected before the disabled check, so a malformed value is
    // never reported as user-disabled; returning null means every check passed.
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }
    return null;
  }
}
