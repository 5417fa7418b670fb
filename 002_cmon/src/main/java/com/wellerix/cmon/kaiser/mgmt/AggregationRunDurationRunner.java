/*
 * Health test that scores the most recent aggregation run duration against thresholds under which
 * a larger value is worse, using a relation fixed in code. The metric enum is looked up by name
 * when the runner is built, and the resulting set is what getRequiredSubjectMetrics reports.
 * getResult checks thresholds, then role status, then metric presence. Only then does it read the
 * duration and build a result whose message and threshold text share one duration formatter.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

public class AggregationRunDurationRunner extends AbstractTestRunner {
  private final ImmutableSet<MetricEnum> requiredMetrics;
  /**
   * Instance initializers run after the super constructor and before the constructor body, so this
   * map is already set when the constructor checks it.
   */
  private final ImmutableMap<String, MetricEnum> requiredMetricsMap = getMetricsEnumsByName(ImmutableSet.of(
          "mgmt_aggregation_run_duration"));


  public AggregationRunDurationRunner(HealthTestDescriptor descriptors) {

    super(descriptors);
    // A null lookup leaves the required set empty instead of failing construction.
    if (this.requiredMetricsMap == null) {
      this.requiredMetrics = ImmutableSet.of();
    } else {
      this.requiredMetrics = ImmutableSet.<MetricEnum>builder()
              .addAll(requiredMetricsMap.values())
              .build();
    }
  }


  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }


  private static class AggregationRunDurationResult extends AbstractHealthTestResult {
    private final Summary result;
    private final String message;

    public AggregationRunDurationResult(HealthTestDescriptor descriptor, long runDuration,
                                        DualThreshold thresholds) {
      super(descriptor);

      // A negative duration such as -1 throws IllegalStateException out of getResult rather than
      // yielding a result.
      Preconditions.checkState(runDuration >= 0);

      this.result = getValidatedTestSummary(runDuration, thresholds);

      final StringBuilder m = new StringBuilder()
              .append(Translator.t("health.test.aggregation_run_duration.result",
          MgmtHumanize.prettyDurationMillis(runDuration)));
      appendThresholdsMessageIfNecessary(this.result, thresholds, m);
      this.message = m.toString();
    }

    @Override
    protected String humanizeThresholdValue(double thresholdValue) {
      // Threshold values arrive as doubles and are cast to long, dropping any fraction, before
      // formatting.
      return MgmtHumanize.prettyDurationMillis((long)thresholdValue);
    }

    @Override
    public String getTestResultExplanation() {
      return this.message;
    }

    @Override
    public Summary getTestSummary() {
      return this.result;
    }
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
                                    HealthCheckSession session,
                                    ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // 1. Retrieve test threshold configurations
    final String thresholdsString = getConfig(subject, scmConfigDescriptor,
        "aggregation_run_duration_thresholds");
    // CRITICAL_MORE is fixed here instead of being read from a relation constant as the other mgmt
    // runners do.
    final DualThreshold thresholds = DualThreshold
        .safeFromJsonString(thresholdsString, DualThreshold.Relation.CRITICAL_MORE);

    // Invalid configuration?
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(this.descriptor);
    }
    // Disabled? No counters details
    else if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(this.descriptor);
    }

    // 2. Validate session
    final HealthTestResult validationFailure = validateRoleStatus(subject, session);
    if (validationFailure != null) {
      return validationFailure;
    }

    final Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);
    if (!requiredMetricsPresent(tsData, subject)) {
      return new UnavailableHealthTestResult(this.descriptor);
    }

    // 3. Gather data and return result
    // The metric is guaranteed to exist by the required metrics check above
    long runDuration = (long)getMostRecentMetricValue(tsData, requiredMetricsMap.get("mgmt_aggregation_run_duration"));
    return new AggregationRunDurationResult(descriptor, runDuration, thresholds);
  }
}
