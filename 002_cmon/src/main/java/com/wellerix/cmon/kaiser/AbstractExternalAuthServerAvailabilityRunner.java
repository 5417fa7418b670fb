/*
 * Grades an external authentication server check from one metric taken from the management
 * server's metrics. getResult parses thresholds from the configuration named by the subclass,
 * using the subclass's relation. It returns invalid-configuration or user-disabled results early
 * and returns a disabled result when the metric is absent. Otherwise it wraps the metric's most
 * recent value in AuthServiceAvailabilityTestResult. That inner class treats -1 as a failed login
 * and otherwise grades the value against the thresholds. It picks its message from the runner's
 * abstract codes and shows threshold values as millisecond durations.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractExternalAuthServerAvailabilityRunner extends
    AbstractTestRunner {
  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractExternalAuthServerAvailabilityRunner.class);
  /**
   * Sentinel metric value meaning the login itself failed; it is matched with exact double
   * equality.
   */
  private static final double LOGIN_FAILURE = -1.0d;

  public AbstractExternalAuthServerAvailabilityRunner(HealthTestDescriptor desc) {
    super(desc);
  }

  /**
   * Non-static so that it can call the enclosing runner's abstract message-code getters.
   */
  protected class AuthServiceAvailabilityTestResult extends AbstractHealthTestResult {
    private final Summary result;
    private final String message;

    public AuthServiceAvailabilityTestResult(
        HealthTestDescriptor descriptor,
        DualThreshold thresholds,
        double metricValue) {
      super(descriptor);

      Preconditions.checkNotNull(descriptor);

      MessageCode messageCode;
      // A failed login is RED without consulting the thresholds, so -1 never reaches
      // getValidatedTestSummary, whose validity check could otherwise throw.
      if (metricValue == LOGIN_FAILURE) {
        result = HealthTestResult.Summary.RED;
        messageCode = getFailureMessageCode();
      } else {
        result = getValidatedTestSummary(metricValue, thresholds);
        switch (result) {
          case GREEN:
            messageCode = getSuccessMessageCode();
            break;
          case YELLOW:
            messageCode = getWarningMessageCode();
            break;
          case RED:
            messageCode = getCriticalMessageCode();
            break;
          default:
            messageCode = getDisabledMessageCode();
            break;
        }
      }
      // {0} in the translated pattern receives the raw metric value, including -1 for a failed
      // login.
      StringBuilder msb = new StringBuilder().append(
          MessageFormat.format(Translator.t(messageCode.key), metricValue));
      appendThresholdsMessageIfNecessary(result, thresholds, msb, metricValue);
      message = msb.toString();
    }

    /**
     * Overload with the metric value: for a failed login no threshold text is added, because that
     * RED did not come from a threshold.
     */
    protected void appendThresholdsMessageIfNecessary(Summary result,
        DualThreshold thresholds, StringBuilder message, double metricValue) {
      if (metricValue != LOGIN_FAILURE) {
        super.appendThresholdsMessageIfNecessary(result, thresholds, message);
      }
    }

    /**
     * Threshold values are rendered as millisecond durations; the cast drops any fractional
     * millisecond.
     */
    @Override
    protected String humanizeThresholdValue(double thresholdValue) {
      return MgmtHumanize.prettyDurationMillis((long)thresholdValue);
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

  /**
   * This runner just grab the metric for returning the test result. It does not
   * apply the health test if the metrics are not present.
   */
  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
                                    HealthCheckSession session,
                                    ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);
    MetricEnum metric = getMetricEnum();
    // The relation comes from the subclass, so the same parsing serves metrics where either higher
    // or lower values are worse.
    DualThreshold thresholds = DualThreshold.safeFromJsonString(
        getThresholdsString(subject, scmConfigDescriptor), getThresholdsRelation());
    if (thresholds == null || !thresholds.valid()) {
      LOG.error("Could not get thresholds for '{}' for test: {}.",
          subject, descriptor);
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // Metrics are read from the management server through the session; the subject is used only to
    // look up configuration.
    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData = getCmServerMetrics(session);
    // When the single required metric is missing, the test is reported as disabled with the
    // subclass's disabled code.
    if (!requiredCmserverMetricsPresent(tsData, ImmutableSet.of(metric))) {
      LOG.debug(metric.toString() + " is not present.");
      return new DisabledHealthTestResult(descriptor, getDisabledMessageCode());
    }
    double metricValue = getMostRecentMetricValue(tsData, metric);
    return new AuthServiceAvailabilityTestResult(descriptor, thresholds, metricValue);
  }

  /**
   * Advertises only the one metric regardless of the metrics type or subject, matching what
   * getResult reads.
   */
  @Override
  public ImmutableSet<MetricEnum> getRequiredMetrics(
      HealthTestRunner.MetricsType type, HealthTestSubject subject) {
    return ImmutableSet.of(getMetricEnum());
  }

  protected abstract MetricEnum getMetricEnum();
  protected abstract String getThresholdsName();
  protected abstract MessageCode getSuccessMessageCode();
  protected abstract MessageCode getWarningMessageCode();
  protected abstract MessageCode getCriticalMessageCode();
  protected abstract MessageCode getFailureMessageCode();
  protected abstract MessageCode getDisabledMessageCode();
  protected abstract DualThreshold.Relation getThresholdsRelation();

  private String getThresholdsString(HealthTestSubject subject,
                                     ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    return getConfig(subject, scmConfigDescriptor, getThresholdsName());
  }
}
