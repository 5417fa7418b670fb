/*
 * Grades host memory swapping by how much the SWAP_OUT page counter grew over a configurable
 * window (host_memswap_window, default 15 minutes). getValidStartInstant uses that window to set
 * where the metric data starts. getResult reads the same setting again only to phrase the message,
 * so both reads must use the same key and default. getResult returns invalid-configuration or
 * user-disabled results from the thresholds before fetching metrics, and an unavailable result
 * when the counter change is negative.
 */
package com.wellerix.cmon.kaiser.host;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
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
import com.wellerix.cmon.kaiser.ThresholdConstants;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;

public class HostMemorySwappingRunner extends AbstractTestRunner {
  private static class MemorySwappingResult extends AbstractHealthTestResult {
    private final Summary result;

    private final String message;

    public MemorySwappingResult(
        HealthTestDescriptor descriptor,
        double swapRate,
        DualThreshold thresholds,
        long windowMinutes) {
      super(descriptor);
      // The swapped page count itself is compared against the thresholds, not a per-second rate.
      result = getValidatedTestSummary(swapRate, thresholds);
      MessageCode code = MessageCode.HEALTH_TEST_SWAPPING_RESULT;
      // Pages are shown with no decimals. The window is multiplied by 60 because prettyDuration
      // takes seconds, so 15 minutes is passed as 900.
      String swapRateString = MgmtHumanize.humanizeNumber(swapRate, 0);
      StringBuilder m = new StringBuilder(MessageFormat.format(
          Translator.t(code.key),
          swapRateString,
          MgmtHumanize.prettyDuration(windowMinutes * 60L)));
      appendThresholdsMessageIfNecessary(result, thresholds, m);
      message = m.toString();
    }

    @Override
    public Summary getTestSummary() {
      return result;
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }

    @Override
    protected String humanizeThresholdValue(double thresholdValue) {
      // Thresholds are shown in the pages unit with no decimals, matching the swap count.
      return humanizeNumberWithUnitAndPrecision(thresholdValue, "health.test.results.units.pages", 0);
    }
  }

  private static final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(MetricEnum.SWAP_OUT);

  public HostMemorySwappingRunner() {
    super(HostTestDescriptors.HOST_MEMORY_SWAPPING);
  }

  @Override
  public HealthTestResult getResult(
      HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    String thresholdsString =
        scmConfigDescriptor.getConfigForHost(
            subject.getConfigKey(), HostThresholdConstants.HOST_MEMORY_SWAPPING_THRESHOLDS_NAME);
    DualThreshold thresholds =
        DualThreshold.safeFromJsonString(thresholdsString, ThresholdConstants.MEMORY_SWAPPING_RELATION);
    // Unparseable or invalid thresholds are reported before checking whether they are disabled.
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // Retrieve metrics from the TSB
    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);
    HealthTestResult validationFailure = validateMetrics(tsData, session, subject);
    if (validationFailure != null) return validationFailure;

    // A negative change means no usable counter growth over the window, which is reported as
    // unavailable instead of being graded.
    double pagesSwapped = getChangeInCounter(tsData.get(MetricEnum.SWAP_OUT));
    if (pagesSwapped < 0) {
      return new UnavailableHealthTestResult(descriptor);
    }

    // Must use the same key and default as getValidStartInstant, or the message would describe a
    // different window than the data covered.
    long windowMinutes = getLongFromConfig(
        subject, scmConfigDescriptor, "host_memswap_window", 15L);
    return new MemorySwappingResult(descriptor, pagesSwapped, thresholds, windowMinutes);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }

  @Override
  public Instant getValidStartInstant(Instant end,
                                      HealthTestSubject subject,
                                      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Get the time window over which we'll check for swapping.
    long windowMinutes = getLongFromConfig(
        subject, scmConfigDescriptor, "host_memswap_window", 15L);
    // For example, an end of 12:00 with the default 15 minutes gives a start of 11:45.
    return end.minus(Duration.standardMinutes(windowMinutes));
  }

}
