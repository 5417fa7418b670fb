/*
 * Health check that compares a role's most recent JVM heap usage with its maximum heap size.
 * getResult runs a fixed chain of gates in order: threshold config, user disable, role status,
 * presence of both required metrics, metric validity, then a positive heap maximum. The first gate
 * that fails returns its own result. Only when all of them pass does HeapSizeResult compute the
 * percentage, map it to a summary through the thresholds and build the translated explanation.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HeapSizeRunner checks that the given subject (role) is not using too much
 * java heap space.
 */
public class HeapSizeRunner extends AbstractTestRunner {

  private static final Logger LOG = LoggerFactory.getLogger(HeapSizeRunner.class);
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Both heap metrics, in megabytes, must be reported for the test to produce a real result; the
   * same set is returned for every subject.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(
      MetricEnum.JVM_HEAP_USED_MB,
      MetricEnum.JVM_MAX_MEMORY_MB
  );

  public HeapSizeRunner(HealthTestDescriptor desc) {
    super(desc);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }

  static class HeapSizeResult extends AbstractHealthTestResult {
    private final Summary result;
    private final String message;

    public HeapSizeResult(HealthTestDescriptor descriptor,
        long heapUsed,
        long heapAvailable,
        DualPercentThreshold thresholds) {
      super(descriptor);

      // getResult returns before reaching this constructor when the maximum is zero or negative,
      // so this precondition only fires for other callers passing a bad denominator.
      Preconditions.checkState(heapAvailable > 0);

      // Multiplying by 100.0 first makes the division floating point: 768 used of 1024 available
      // gives 75.0, where long division would give 0.
      double percentHeapUsed = 100.0 * heapUsed / heapAvailable;

      this.result = getValidatedTestSummary(percentHeapUsed, thresholds);

      MessageCode code = MessageCode.HEALTH_TEST_HEAP_SIZE_RESULT;
      StringBuilder sb = new StringBuilder();

      // The message pattern receives used MB, available MB and the humanized percentage, in that
      // order.
      sb.append(MessageFormat.format(Translator.t(code.key),
          heapUsed,
          heapAvailable,
          MgmtHumanize.humanizePercentage(percentHeapUsed, 2)
          ));

      appendThresholdsMessageIfNecessary(result, thresholds, sb);

      message = sb.toString();
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }

    @Override
    public Summary getTestSummary() {
      return result;
    }
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // Make sure thresholds are valid.
    String thresholdsString =
        getConfig(subject,
            scmConfigDescriptor,
            subject.getSubjectType().getJavaHeapSizeThresholdsName());

    DualPercentThreshold thresholds =
        DualPercentThreshold.safeFromJsonString(thresholdsString,
            ThresholdConstants.HEAP_SIZE_RELATION);

    // A null or invalid threshold object is reported as a configuration error before any role or
    // metric checks run.
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // Make sure the role is valid and running
    HealthTestResult validationFailure = validateRoleStatus(subject, session);
    if (validationFailure != null) {
      return validationFailure;
    }

    // Make sure role is reporting necessary metrics
    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);

    if (!requiredMetricsPresent(tsData, subject)) {
      return new UnavailableHealthTestResult(descriptor);
    }

    // Make sure role's metrics are valid and recent.
    validationFailure = validateRoleMetrics(tsData, session, subject);
    if (validationFailure != null) {
      return validationFailure;
    }

    // Compute the score and return a result.
    long heapUsed =
        (long) getMostRecentMetricValue(tsData, MetricEnum.JVM_HEAP_USED_MB);

    // The casts drop any fractional megabytes, so 511.9 becomes 511.
    long heapConfigured =
        (long) getMostRecentMetricValue(tsData, MetricEnum.JVM_MAX_MEMORY_MB);

    // Guards the division in HeapSizeResult, whose precondition would otherwise throw on a zero or
    // negative maximum.
    if (heapConfigured <= 0) {
      THROTTLED_LOG.warn("Invalid value for configured java heap: " + heapConfigured);
      return new UnavailableHealthTestResult(descriptor);
    }

    return new HeapSizeResult(descriptor, heapUsed, heapConfigured, thresholds);
  }
}
