/*
 * Checks a role's resident set size memory against byte-valued thresholds. getResult reads the
 * "process_resident_set_size_thresholds" config, then returns an invalid-configuration,
 * user-disabled, role-status or unavailable result when the matching check fails. It then fetches
 * the subject's metrics and takes the most recent MEM_RSS value. RssMemoryResult compares that
 * value with the thresholds and formats an explanation that shows the value, and any threshold
 * that was passed, as byte sizes.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A test runner for the resident set size memory metric. It reports the memory used at the
 * most recent point in time.
 */
public class RssMemoryRunner extends AbstractTestRunner {

  private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(
      RssMemoryRunner.class);
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * The single metric this test needs. getRequiredSubjectMetrics returns it, and getResult checks
   * that it is present before reading it.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(
      MetricEnum.MEM_RSS);

  /**
   * A class to represent the result of a memory check test. It emits the most recent memory value
   * in the time series data.
   */
  static class RssMemoryResult extends AbstractHealthTestResult {

    private final Summary result;
    private final String message;

    public RssMemoryResult(HealthTestDescriptor descriptor, long memUsed,
        DualThreshold thresholds) {
      super(descriptor);

      // The summary comes only from the byte count compared against the thresholds.
      this.result = getValidatedTestSummary(memUsed, thresholds);

      MessageCode code = MessageCode.HEALTH_TEST_RESIDENT_SET_SIZE_RESULT;
      StringBuilder m = new StringBuilder(
          Translator.t(code.key, MgmtHumanize.humanizeBytes(memUsed)));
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
     * Thresholds are held as doubles, so they are cut down to a long and shown as byte sizes,
     * matching the memory value in the message.
     */
    @Override
    protected String humanizeThresholdValue(double thresholdValue) {
      return MgmtHumanize.humanizeBytes((long) thresholdValue);
    }
  }

  public RssMemoryRunner(HealthTestDescriptor desc) {
    super(desc);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    String thresholdsString =
        getConfig(subject, scmConfigDescriptor, "process_resident_set_size_thresholds");

    DualThreshold thresholds =
        DualThreshold.safeFromJsonString(thresholdsString,
            ThresholdConstants.MEM_RSS_RELATION);
    // Null means the config could not be parsed.
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    HealthTestResult validationFailure = validateRoleStatus(subject, session);
    if (validationFailure != null) {
      return validationFailure;
    }

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);

    // Without MEM_RSS data there is no value to test, so the test reports unavailable.
    if (!requiredMetricsPresent(tsData, subject)) {
      return new UnavailableHealthTestResult(descriptor);
    }

    // Getting the most recent point-in-time memory metrics
    long memUsed = (long) getMostRecentMetricValue(tsData, MetricEnum.MEM_RSS);

    // Zero or negative readings count as bad data, not as low memory. Because the cast above
    // truncates, a reading of 0.5 becomes 0 and is also reported as unavailable.
    if (memUsed <= 0) {
      THROTTLED_LOG.warn(String.format("Invalid value %d for memory metric %s", memUsed,
          MetricEnum.MEM_RSS.toString()));
      return new UnavailableHealthTestResult(descriptor);
    }

    return new RssMemoryResult(descriptor, memUsed, thresholds);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }
}
