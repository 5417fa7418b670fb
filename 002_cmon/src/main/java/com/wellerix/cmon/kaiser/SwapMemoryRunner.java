package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.host.HostThresholdConstants;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Threshold Test for swap memory on a single process
 */
public class SwapMemoryRunner extends AbstractTestRunner {
  private static final Logger LOG =
      LoggerFactory.getLogger(SwapMemoryRunner.class);

  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * This class represents the result of the swap memory test.
   */
  static class SwapMemoryResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;

    /**
     * Extracts the test summary information of the test for a particular
     * process
     *
     * @param descriptor a descriptor that represents an instance of a test or
     *                   check
     * @param memSwapped memory swapped by the process. <b>Required</b>
     * @param thresholds {@link DualThreshold} object with the warning and
     * critical thresholds for the test.
     */
    public SwapMemoryResult(HealthTestDescriptor descriptor, long memSwapped,
                            DualThreshold thresholds) {
      super(descriptor);
      // The summary depends only on the swapped byte count against the warning and critical
      // thresholds.
      this.result = getValidatedTestSummary(memSwapped, thresholds);

      // Specific message for this test
      StringBuilder m = new StringBuilder();
      m.append(MessageFormat.format(
          Translator.t("health.test.memory_swap.result"),
          MgmtHumanize.humanizeBytes(memSwapped)));

      // Threshold message appended when crossed
      appendThresholdsMessageIfNecessary(this.result, thresholds, m);

      this.message = m.toString();
    }

    @Override
    public Summary getTestSummary() {
      return this.result;
    }

    @Override
    public String getTestResultExplanation() {
      return this.message;
    }

    /**
     * Override the base class method to format the value as bytes
     */
    @Override
    protected String humanizeThresholdValue(double thresholdValue) {
      // Threshold values are byte counts, so fractional parts are dropped before humanizing.
      return MgmtHumanize.humanizeBytes((long) thresholdValue);
    }
  }

  private static final ImmutableSet<MetricEnum> requiredMetrics =
      ImmutableSet.of(MetricEnum.MEM_SWAP);

  public SwapMemoryRunner(HealthTestDescriptor desc) {
    super(desc);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    DualThreshold thresholds = getThreshold(subject, scmConfigDescriptor);

    // A missing or malformed threshold config is reported as a configuration problem before any
    // metrics are read.
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(this.descriptor);
    }
    // Disabling is checked after validity, so invalid settings are never reported as
    // user-disabled.
    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(this.descriptor);
    }

    // Validate the role status - does this subject support this test?
    HealthTestResult validationFailure =
        validateRoleStatus(subject, session);
    if (validationFailure != null) {
      return validationFailure;
    }

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);
    if (!requiredMetricsPresent(tsData, subject)) {
      return new UnavailableHealthTestResult(this.descriptor);
    }

    long memSwapped =
        (long)getMostRecentMetricValue(tsData, MetricEnum.MEM_SWAP);

    // Swapped memory cannot be negative; such a sample gives an unavailable result, with the
    // warning throttled to once per 30 minutes to avoid flooding the log.
    if (memSwapped < 0) {
      THROTTLED_LOG.warn(
          String.format("Invalid value %d for memory metric %s", memSwapped,
              MetricEnum.MEM_SWAP.toString()));
      return new UnavailableHealthTestResult(this.descriptor);
    }

    return new SwapMemoryResult(this.descriptor, memSwapped, thresholds);
  }

  /**
   * Combines role-level and host-level swap thresholds; each of warning and critical is resolved
   * independently.
   */
  private DualThreshold getThreshold(HealthTestSubject subject,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {

    SubjectType subjectType = subject.getSubjectType();

    Double roleDefaultWarningThreshold =
        subjectType.getProcessSwapMemoryWarningThreshold();
    Double roleDefaultCriticalThreshold =
        subjectType.getProcessSwapMemoryCriticalThreshold();

    String thresholdsString =
        getConfig(subject, scmConfigDescriptor,
            "process_swap_memory_thresholds");

    String hostLevelThresholdString =
        scmConfigDescriptor.getConfigForHostOfRoleOrHost(subject,
            HostThresholdConstants.
                HOST_DEFAULT_PROCESS_MEMORY_SWAPPING_THRESHOLDS_NAME);

    DualThreshold roleLevelThresholds = DualThreshold.safeFromJsonString(
        thresholdsString,
        ThresholdConstants.MEM_SWAP_RELATION);

    DualThreshold hostLevelThresholds = DualThreshold.safeFromJsonString(
        hostLevelThresholdString, ThresholdConstants.MEM_SWAP_RELATION);

    // Without usable host-level thresholds the role-level ones are used as is; if the role-level
    // ones failed to parse, null is returned, which the caller reports as invalid configuration.
    if (hostLevelThresholds == null || roleLevelThresholds == null) {
      return roleLevelThresholds;
    }

    // If the role level threshold is set to the role default, use
    // the host level thresholds where set

    Double computedWarningThreshold =
        roleDefaultWarningThreshold.equals(roleLevelThresholds.getWarning()) ?
            hostLevelThresholds.getWarning() :
            roleLevelThresholds.getWarning();

    Double computedCriticalThreshold =
        roleDefaultCriticalThreshold.equals(roleLevelThresholds.getCritical()) ?
            hostLevelThresholds.getCritical() :
            roleLevelThresholds.getCritical();

    return new DualThreshold(computedWarningThreshold, computedCriticalThreshold,
        ThresholdConstants.MEM_SWAP_RELATION);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(
      HealthTestSubject subject) {
    return requiredMetrics;
  }
}
