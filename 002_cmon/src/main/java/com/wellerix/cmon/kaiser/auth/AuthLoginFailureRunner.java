/*
 * Runs a health test that turns the change in the auth service's login-failure counter into a RED
 * or GREEN summary. getResult checks the fixed "login_check_enabled" setting first, then the
 * service status, then whether the counter metric is present. Any failing step returns its own
 * result. Only when all pass is the counter delta computed and handed to the nested result class,
 * which picks the color and translated message.
 */
package com.wellerix.cmon.kaiser.auth;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

/**
 * This health test computes the number of login failures by the auth server
 * by computing the change in the metric
 * MetricEnum.AUTH_SERVICE_LOGIN_FAILURES in the time-series store.
 *
 */
public class AuthLoginFailureRunner extends AbstractTestRunner {

  /**
   * The descriptor is fixed, so every instance reports under the auth login-failure test.
   */
  public AuthLoginFailureRunner() {
    super(AuthTestDescriptors.AUTH_LOGIN_FAILURE);
  }

  /**
   * A result based on the presence of login failures.
   */
  static class AuthLoginFailureRunnerResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;
    // Threshold at or over which we treat the test results as red as opposed to green.
    private static double OK_THRESHOLD = 0.001;

    /**
     * Any delta below the threshold, including a negative one, is GREEN. Anything else is RED. The
     * message carries no numbers.
     */
    AuthLoginFailureRunnerResult(double failureDelta) {
      super(AuthTestDescriptors.AUTH_LOGIN_FAILURE);
      MessageCode code;
      if (failureDelta < OK_THRESHOLD) {
        this.result = HealthTestResult.Summary.GREEN;
        code = MessageCode.HEALTH_TEST_AUTH_SERVICE_LOGIN_SUCCESS;
      } else {
        this.result = HealthTestResult.Summary.RED;
        code = MessageCode.HEALTH_TEST_AUTH_SERVICE_LOGIN_FAILURE;
      }
      this.message = Translator.t(code.key);
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return result;
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }
  };

  /**
   * Shared by all instances. This is the only metric that getResult reads.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics =
      ImmutableSet.of(MetricEnum.AUTH_SERVICE_LOGIN_FAILURES);

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(
      HealthTestSubject subject) {
    return requiredMetrics;
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session, ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // Check if the checks are enabled at all.
    String enabledString =
        getConfig(subject, scmConfigDescriptor, "login_check_enabled");
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    if (!(Boolean.valueOf(enabledString))) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // Check the service status.
    HealthTestResult validationFailure = validateServiceStatus(subject, session);
    if (validationFailure != null) {
      return validationFailure;
    }

    // Get the metrics.
    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);
    if (!requiredMetricsPresent(tsData, subject)) {
      return new UnavailableHealthTestResult(descriptor);
    }
    // The presence check above means the counter's data points exist. getChangeInCounter reduces
    // them to the change over the session's window.
    double failureDelta =
        getChangeInCounter(tsData.get(MetricEnum.AUTH_SERVICE_LOGIN_FAILURES));

    return new AuthLoginFailureRunnerResult(failureDelta);
  }
}
