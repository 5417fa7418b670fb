/*
 * Health test that grades how old the SCM descriptor is, using the mgmt_scm_descriptor_age metric.
 * getResult first parses the scm_descriptor_age_thresholds config, then fetches the subject's
 * metrics and takes the newest age value. It passes that age and the thresholds to the nested
 * result, which derives the summary and a message showing the age as a duration.
 * getRequiredSubjectMetrics caches the metric lookup lazily in two volatile fields. getResult
 * reads the map, so that method must already have run with a non-null lookup.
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

public class ScmDescriptorFetchingRunner extends AbstractTestRunner {

  /**
   * Stays null until a lookup in getRequiredSubjectMetrics succeeds; it then holds the values of
   * requiredMetricsMap.
   */
  private volatile ImmutableSet<MetricEnum> requiredMetrics;
  private volatile ImmutableMap<String, MetricEnum> requiredMetricsMap;

  private static class ScmDescriptorFetchingResult extends AbstractHealthTestResult {

    private final HealthTestResult.Summary result;

    private final String message;

    public ScmDescriptorFetchingResult(HealthTestDescriptor descriptor,
        long scmDescriptorAge, DualThreshold thresholds) {
      super(descriptor);
      // The summary must be computed before the message is built, because
      // appendThresholdsMessageIfNecessary below receives it together with the thresholds.
      this.result = getValidatedTestSummary(scmDescriptorAge, thresholds);
      StringBuilder m = new StringBuilder().append(
          Translator.t("health.test.fetch_descriptor.result",
              new Object[] { MgmtHumanize.prettyDurationMillis(scmDescriptorAge) }));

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
      // Thresholds come in as doubles of milliseconds and the cast truncates them, so 90000.9 is
      // shown as the duration of 90000 ms, the same unit used for the age.
      return MgmtHumanize.prettyDurationMillis((long) thresholdValue);
    }
  }

  public ScmDescriptorFetchingRunner(HealthTestDescriptor descriptor) {
    super(descriptor);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    if (requiredMetrics == null) {
      requiredMetricsMap =
          getMetricsEnumsByName(ImmutableSet.of("mgmt_scm_descriptor_age"));
      // A null lookup returns an empty set without caching anything, so the next call tries the
      // lookup again.
      if (requiredMetricsMap == null) {
        return ImmutableSet.of();
      }
      requiredMetrics = ImmutableSet.<MetricEnum> builder().addAll(
          requiredMetricsMap.values()).build();
    }
    return requiredMetrics;
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session, ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);
    String thresholdsString =
        getConfig(subject, scmConfigDescriptor, "scm_descriptor_age_thresholds");
    DualThreshold thresholds =
        DualThreshold.safeFromJsonString(thresholdsString,
            DualThreshold.Relation.CRITICAL_MORE);
    // Configuration is checked before any metric is fetched. An unparseable or invalid threshold
    // gives an invalid-configuration result, and a disabled one gives a user-disabled result.
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    } else if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }
    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);
    if (!requiredMetricsPresent(tsData, subject)) {
      return new UnavailableHealthTestResult(descriptor);
    } else {
      // The newest value is cast to long, which drops any fraction, so 1500.7 becomes 1500 ms.
      long scmDescriptorAgeMs =
          (long) getMostRecentMetricValue(tsData,
              requiredMetricsMap.get("mgmt_scm_descriptor_age"));
      // A negative age counts as no usable data rather than being graded.
      if (scmDescriptorAgeMs < 0L) {
        return new UnavailableHealthTestResult(descriptor);
      }
      return new ScmDescriptorFetchingResult(descriptor, scmDescriptorAgeMs,
          thresholds);
    }
  }
}
