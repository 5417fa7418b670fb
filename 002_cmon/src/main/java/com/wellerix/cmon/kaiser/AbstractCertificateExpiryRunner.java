/*
 * Runs a certificate-expiry health check and grades the days left against configured thresholds.
 * getResult validates its arguments, then reads a JSON threshold pair through getThresholds. It
 * returns early with an invalid-configuration result when that pair is null or invalid, and with a
 * user-disabled result when it is disabled. Otherwise it fetches metrics through the overridable
 * getMetrics and asks the subclass whether certificate metrics are present. It then turns the
 * newest value of the subclass's metric into a non-negative day count. CertificateExpiryTestResult
 * grades that count and builds a translated explanation from the subclass's three message codes.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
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

/**
 * Common logic for various expiry test runners.
 */
public abstract class AbstractCertificateExpiryRunner extends AbstractTestRunner {

  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractCertificateExpiryRunner.class);
  /**
   * Wraps LOG in a ThrottlingLogger with a 30-minute duration; only the bad-threshold error in
   * getResult is written through it.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  /**
   * Constructor.
   */
  public AbstractCertificateExpiryRunner(HealthTestDescriptor descriptor) {
    super(descriptor);
  }

  /**
   * Test result for a certificate expiry test, based on the number of days left.
   */
  protected static class CertificateExpiryTestResult extends AbstractHealthTestResult {

    private final Summary result;
    private final String message;

    public CertificateExpiryTestResult(HealthTestDescriptor descriptor,
        long actualCount, DualThreshold thresholds,
        MessageCode warningMessageCode,
        MessageCode failureMessageCode,
        MessageCode successMessageCode) {
      super(descriptor);
      Preconditions.checkNotNull(descriptor);
      Preconditions.checkNotNull(thresholds);
      // getValidatedTestSummary throws IllegalStateException when the thresholds are invalid or
      // the count is not a valid value for them, so callers must pass checked thresholds.
      this.result = getValidatedTestSummary(actualCount, thresholds);

      MessageCode code;
      // GREEN picks the success code and YELLOW the warning code; RED and any other summary fall
      // through to the failure code.
      switch(result) {
        case GREEN:
          code = successMessageCode;
          break;
        case YELLOW:
          code = warningMessageCode;
          break;
        default:
          code = failureMessageCode;
          break;
      }

      // The translated message is a MessageFormat pattern whose {0} receives the day count, for
      // example 12.
      StringBuilder m = new StringBuilder().append(
          MessageFormat.format(Translator.t(code.key), actualCount));

      // Threshold text is added only for YELLOW or RED, naming the warning or critical value that
      // was crossed.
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
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);
    MetricEnum metric = getMetricEnum();

    DualThreshold thresholds = getThresholds(subject, scmConfigDescriptor);
    // A missing or invalid pair stops here, before any metrics are read, so the result
    // constructor's state checks never see invalid thresholds from this path.
    if (thresholds == null || !thresholds.valid()) {
      THROTTLED_LOG.error("Could not get thresholds for '{}' for test: {}.",
          subject, descriptor);
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData = getMetrics(subject, session,
        scmConfigDescriptor, metric);

    // The subclass decides what counts as certificate metrics; without them the test reports
    // itself disabled under a fixed message code instead of grading.
    if (!isCertMetrics(subject, tsData)) {
      return new DisabledHealthTestResult(descriptor,
          MessageCode.HEALTH_TEST_MGMT_CERTIFICATES_DISABLED_NO_METRICS);
    }

    // The cast truncates toward zero and max clamps negatives, so 3.9 becomes 3 and -2.5 becomes
    // 0.
    long daysLeft = Math.max(0, (long)getMostRecentMetricValue(tsData, metric));
    return new CertificateExpiryTestResult(descriptor, daysLeft, thresholds,
        getWarningThresholdMessage(), getFailureThresholdMessage(),
        getSuccessThresholdMessage());
  }

  /**
   * The metric argument is ignored here and all subject metrics are returned; subclasses may
   * override this to fetch differently.
   */
  protected Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> getMetrics(HealthTestSubject subject,
      HealthCheckSession session, ReadOnlyConfigDescriptorPlus scmConfigDescriptor,
      MetricEnum metric) {
    return getSubjectMetrics(subject, session, scmConfigDescriptor);
  }

  /**
   * Returns whether the certificate metrics are present for the subject.
   */
  protected abstract boolean isCertMetrics(HealthTestSubject subject,
      Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData);

  protected abstract MessageCode getWarningThresholdMessage();

  protected abstract MessageCode getFailureThresholdMessage();

  protected abstract MessageCode getSuccessThresholdMessage();

  /**
   * Returns the {@link MetricEnum} to check.
   */
  protected abstract MetricEnum getMetricEnum();

  /**
   * Returns the name of the thresholds configuration.
   */
  protected abstract String getThresholdsConfigName();

  /**
   * Get thresholds of the configuration with {@code getThresholdsConfigName}.
   */
  protected DualThreshold getThresholds(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // The JSON string comes from the configuration named by the subclass and is parsed with the
    // certificate-expiry relation; getResult treats a null parse as invalid configuration.
    String thresholdsString = getConfig(subject, scmConfigDescriptor,
        getThresholdsConfigName());
    return DualThreshold.safeFromJsonString(thresholdsString,
        ThresholdConstants.CERTIFICATE_EXPIRY_RELATION);
  }
}
