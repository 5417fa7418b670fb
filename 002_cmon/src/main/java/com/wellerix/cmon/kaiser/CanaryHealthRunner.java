package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;

/**
 * Base class for canary based health runners. A result is computed by
 * first checking the test config with checkTestConfig(), then calling out
 * to validateData() and getCanaryHealthResult().
 *
 * validateData() is a function that provides a binary check as to whether the
 * health check should be allowed to go forward. It returns a health test result
 * that encapsulates same and that goes back as the result.
 *
 * getCanaryHealthResult() looks at the data and determines the canary health
 * value, which makeResult() turns into a health test result.
 */
public abstract class CanaryHealthRunner extends AbstractTestRunner {
  /**
   * Subclasses define the config check, the data check, the health value and how that value
   * becomes a result. getResult runs them in that fixed order.
   */
  public CanaryHealthRunner(HealthTestDescriptor testDescriptor) {
    super(testDescriptor);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    // Validation comes first, so the subclass hooks only see arguments that
    // validateGetResultArguments has accepted.
    validateGetResultArguments(subject, session, scmConfigDescriptor);
    HealthTestResult configCheckResult = checkTestConfig(scmConfigDescriptor,
        subject);
    // A non-null config result short-circuits, so validateData and getCanaryHealthResult never run
    // when the config is unusable.
    if (configCheckResult != null) {
      return configCheckResult;
    }

    HealthTestResult validationFailure = validateData(subject, session);
    if (validationFailure != null) {
      return validationFailure;
    }

    // Reached only when both checks returned null, so getCanaryHealthResult may assume the session
    // data is valid.
    int healthValue = getCanaryHealthResult(subject, session);
    return makeResult(healthValue, scmConfigDescriptor, subject);
  }

  /**
   * Return a health test result corresponding to a canary health value and
   * other input passed in by the base canary class functionality.
   */
  protected abstract HealthTestResult makeResult(
      int healthValue, ReadOnlyConfigDescriptorPlus scmConfigDescriptor,
      HealthTestSubject subject);

  /**
   * Check the config for the test. Return a health test result, which will
   * be returned directly from getResult() if non-null.
   */
  protected abstract HealthTestResult checkTestConfig(
      ReadOnlyConfigDescriptor scmConfigDescriptor,
      HealthTestSubject subject);

  /**
   * Check whether the data for the test is valid. If it is, return null. If
   * it is not, return the appropriate result, and getResult() will simply
   * return that result without calling getCanaryHealthResult().
   */
  protected abstract HealthTestResult validateData(HealthTestSubject subject,
      HealthCheckSession session);

  /**
   * Given the data in the given health check session, and for the given
   * subject, return the canary health value that is passed to makeResult().
   */
  protected abstract int getCanaryHealthResult(HealthTestSubject subject,
      HealthCheckSession session);
}
