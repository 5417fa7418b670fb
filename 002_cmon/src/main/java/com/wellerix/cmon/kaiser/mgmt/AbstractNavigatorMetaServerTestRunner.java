/*
 * Template for health tests that judge the latest value of a single count metric against warning
 * and critical thresholds. getResult runs in a fixed order: it fetches the subclass thresholds and
 * rejects them if null or invalid, and a disabled threshold stops the test. It then fetches and
 * validates the subject metrics and requires the required metrics to be present. Only after that
 * does it read the subclass metric. Subclasses supply the metric, the thresholds and three message
 * codes, and NavigatorCountResult picks among the codes by summary. Configuration and
 * missing-metric problems are logged through a throttled logger.
 */
package com.wellerix.cmon.kaiser.mgmt;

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
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractNavigatorMetaServerTestRunner extends
    AbstractTestRunner {
  private static final Logger LOG = LoggerFactory
      .getLogger(AbstractNavigatorMetaServerTestRunner.class);
  /**
   * Wraps LOG with a thirty-minute duration; getResult logs through it on every run where
   * thresholds are bad or required metrics are missing.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  public AbstractNavigatorMetaServerTestRunner(HealthTestDescriptor desc) {
    super(desc);
  }

  protected static class NavigatorCountResult extends AbstractHealthTestResult {
    private final Summary result;
    private final String message;

    public NavigatorCountResult(final HealthTestDescriptor descriptor, final long actualCount,
                                final DualThreshold thresholds, final MessageCode warningMessageCode,
                                final MessageCode failureMessageCode, final MessageCode successMessageCode) {
      super(descriptor);
      Preconditions.checkNotNull(descriptor);
      Preconditions.checkNotNull(thresholds);

      this.result = getValidatedTestSummary(actualCount, thresholds);

      MessageCode code;
      // GREEN picks the success code and YELLOW the warning code; RED and any other summary fall
      // to the failure code.
      switch (this.result) {
        case GREEN:
          code = successMessageCode;
          break;

        case YELLOW:
          code = warningMessageCode;
          break;

        default:
          code = failureMessageCode;
      }

      // The count is argument {0} of the translated pattern; MessageFormat applies locale number
      // formatting, so 12345 renders as "12,345" in an English locale.
      final StringBuilder m = new StringBuilder().append(MessageFormat.format(Translator.t(code.key), actualCount));
      appendThresholdsMessageIfNecessary(this.result, thresholds, m);
      this.message = m.toString();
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
    final DualThreshold thresholds = getThresholds(subject, scmConfigDescriptor);

    // Invalid configurations?
    if (thresholds == null || !thresholds.valid()) {
      THROTTLED_LOG.error("Could not get thresholds for '{}' for test: {}.", subject, descriptor);
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    // Disabled? No counters details
    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // 2. Validate session
    final Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);
    // Any failure result from metric validation is returned as is, ahead of the required-metrics
    // check.
    final HealthTestResult validationFailure = validateRoleMetrics(tsData, session, subject);
    if (validationFailure != null) {
      return validationFailure;
    }

    // 3. Check that required metrics are in place
    if (!requiredMetricsPresent(tsData, subject)) {
      THROTTLED_LOG.info("Required Metrics not present for {}", subject.getSubjectType().getHostHealthEnabledName());
      return new UnavailableHealthTestResult(descriptor);
    }

    // 4. Gather data and return result
    final long actualCount = (long) getMostRecentMetricValue(tsData, getMetricEnum());
    // A negative reading, such as -1, is reported as unavailable rather than scored against the
    // thresholds.
    if (actualCount < 0) {
      return new UnavailableHealthTestResult(descriptor);
    }
    return new NavigatorCountResult(descriptor, actualCount, thresholds,
            getWarningThresholdMessage(), getFailureThresholdMessage(), getSuccessThresholdMessage());
  }

  /**
   * NavigatorCountResult uses these three codes for the yellow, other and green summaries, and
   * formats each message with the count as its only argument.
   */
  protected abstract MessageCode getWarningThresholdMessage();
  protected abstract MessageCode getFailureThresholdMessage();
  protected abstract MessageCode getSuccessThresholdMessage();
  protected abstract MetricEnum getMetricEnum();
  /**
   * May return null; getResult treats a null and an invalid threshold alike.
   */
  protected abstract DualThreshold getThresholds(final HealthTestSubject subject,
                                                 final ReadOnlyConfigDescriptor scmConfigDescriptor);
}
