/*
 * Rates a JournalNode by the most recent 99th-percentile fsync latency over 60 seconds, measured
 * in microseconds and converted to milliseconds. getResult parses warning and critical thresholds
 * from configuration, then checks role status and metric presence. It then builds a
 * JournalNodeFsyncLatencyResult, which compares the latency against those thresholds and writes a
 * readable message.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

/**
 * Health test to check the time a JournalNode takes to fsync edits to disk.
 */
public class JournalNodeFsyncLatencyRunner extends AbstractTestRunner {

  private static final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet
      .of(MetricEnum.SYNCS60S99TH_PERCENTILE_LATENCY_MICROS);

  /**
   * Divisor that converts the metric's microseconds into the milliseconds the thresholds and
   * messages use.
   */
  private static final long MICROS_PER_MILLIS = 1000;

  /**
   * Holds a summary computed from the latency and thresholds, and a message giving the latency as
   * a readable duration. When appendThresholdsMessageIfNecessary decides the summary calls for it,
   * the message also describes the thresholds.
   */
  static class JournalNodeFsyncLatencyResult extends AbstractHealthTestResult {

    private final Summary result;
    private final String message;

    public JournalNodeFsyncLatencyResult(long latencyMillis, DualThreshold thresholds) {
      super(HdfsTestDescriptors.JOURNAL_NODE_FSYNC_LATENCY);
      this.result = getValidatedTestSummary(latencyMillis, thresholds);
      MessageCode code = MessageCode.HEALTH_TEST_JOURNAL_NODE_FSYNC_LATENCY_RESULT;
      StringBuilder m = new StringBuilder().append(Translator.t(
          code.key, MgmtHumanize.prettyDurationMillis(latencyMillis)));

      appendThresholdsMessageIfNecessary(result, thresholds, m);

      this.message = m.toString();
    }

    @Override
    public Summary getTestSummary() {
      return result;
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }

    /**
     * Threshold values are shown as millisecond durations, truncated to a whole number. For
     * example, 1500.9 is shown as the duration of 1500 ms.
     */
    @Override
    protected String humanizeThresholdValue(double thresholdValue) {
      return MgmtHumanize.prettyDurationMillis((long) thresholdValue);
    }

  }

  public JournalNodeFsyncLatencyRunner() {
    super(HdfsTestDescriptors.JOURNAL_NODE_FSYNC_LATENCY);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus configDescriptor) {
    validateGetResultArguments(subject, session, configDescriptor);

    String thresholdsString = getConfig(subject, configDescriptor,
        HdfsThresholdConstants.JOURNALNODE_FSYNC_LATENCY_THRESHOLDS_NAME);

    DualThreshold thresholds =
        DualThreshold.safeFromJsonString(thresholdsString, HdfsThresholdConstants.JOURNALNODE_FSYNC_LATENCY_RELATION);
    // Unparseable or invalid thresholds give an invalid-configuration result. This is checked
    // before disabled(), so a broken setting is never reported as a user choice.
    if (null == thresholds || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // Role status and metrics are only checked once the test is known to be configured and
    // enabled.
    HealthTestResult validationFailure = validateRoleStatus(subject, session);
    if (validationFailure != null) {
      return validationFailure;
    }

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData = getSubjectMetrics(
        subject, session, configDescriptor);
    if (!requiredMetricsPresent(tsData, subject)) {
      return new UnavailableHealthTestResult(descriptor);
    }

    // The cast happens before the integer division, so the value truncates twice. For example,
    // 2,499,999.7 micros becomes 2,499,999, then 2499 ms.
    long latencyMillis = (long)getMostRecentMetricValue(tsData, MetricEnum.SYNCS60S99TH_PERCENTILE_LATENCY_MICROS)
        / MICROS_PER_MILLIS;
    return new JournalNodeFsyncLatencyResult(latencyMillis, thresholds);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }

}
