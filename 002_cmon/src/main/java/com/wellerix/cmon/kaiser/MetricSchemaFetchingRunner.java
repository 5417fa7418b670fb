/*
 * Checks how old the fetched metric schema is against configured thresholds. The metric for the
 * check is resolved by name at run time and then cached in the runner. getResult parses the
 * thresholds config and returns invalid-configuration or user-disabled results first. It then
 * fetches the subject metrics, returns unavailable if the metric is missing or negative, and
 * otherwise builds a result whose severity and message come from the age and the thresholds.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

public class MetricSchemaFetchingRunner extends AbstractTestRunner {
  /**
   * Computes its summary and explanation once, in the constructor, and returns them unchanged
   * afterwards.
   */
  private static class MetricSchemaFetchingResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;

    public MetricSchemaFetchingResult(HealthTestDescriptor descriptor,
        long metricSchemaAge, DualThreshold thresholds) {
      super(descriptor);

      result = getValidatedTestSummary(metricSchemaAge, thresholds);

      StringBuilder m = new StringBuilder()
          .append(Translator.t("health.test.fetch_metric_schema.result",
              MgmtHumanize.prettyDurationMillis(metricSchemaAge)));
      // The threshold text is appended only when the computed summary calls for it, as decided by
      // the base class helper.
      appendThresholdsMessageIfNecessary(result, thresholds, m);
      message = m.toString();
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return result;
    }

    @Override
    protected String humanizeThresholdValue(double thresholdValue) {
      // Thresholds for this test are in milliseconds, so they are shown as durations just like the
      // age.
      return MgmtHumanize.prettyDurationMillis((long)thresholdValue);
    }
  }

  public MetricSchemaFetchingRunner(HealthTestDescriptor descriptor) {
    super(descriptor);
  }

  /**
   * Stays null until the metric name has been resolved, and the lookup is repeated on every call
   * until then.
   */
  private volatile ImmutableSet<MetricEnum> requiredMetrics;
  private volatile ImmutableMap<String, MetricEnum> requiredMetricsMap;

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    if (requiredMetrics == null) {
      // retrieve the metrics names
      requiredMetricsMap = getMetricsEnumsByName(ImmutableSet.of("mgmt_metric_schema_age"));
      // Returns an empty set without caching it, so a later call can succeed once metric metadata
      // is loaded.
      if (requiredMetricsMap == null) {
        // metrics not ready
        return ImmutableSet.of();
      }

      // requiredMetricsMap is written before this field, so getResult can look up the age metric
      // once the metrics are reported as present.
      requiredMetrics = ImmutableSet.<MetricEnum> builder()
          .addAll(requiredMetricsMap.values())
          .build();
    }

    // Once initialized, the metrics are cached in this runner and not refreshed. Until then,
    // the metric name lookup is retried on the next call.
    return requiredMetrics;
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session, ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    // Validate args
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    String thresholdsString = getConfig(subject, scmConfigDescriptor, "metric_schema_age_thresholds_name");
    // CRITICAL_MORE means a larger schema age is the worse outcome.
    DualThreshold thresholds = DualThreshold.safeFromJsonString(thresholdsString,
        DualThreshold.Relation.CRITICAL_MORE);
    // A missing or malformed thresholds string is reported as a configuration problem before any
    // metric is read.
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData = getSubjectMetrics(subject,
        session, scmConfigDescriptor);

    if (!requiredMetricsPresent(tsData, subject)) {
      return new UnavailableHealthTestResult(descriptor);
    }

    long metricSchemaAgeMs = (long)getMostRecentMetricValue(tsData,
        requiredMetricsMap.get("mgmt_metric_schema_age"));

    // A negative age is treated as if no usable data were available.
    if (metricSchemaAgeMs < 0) {
      return new UnavailableHealthTestResult(descriptor);
    }

    return new MetricSchemaFetchingResult(descriptor, metricSchemaAgeMs, thresholds);
  }
}
