/*
 * Result reported for a health test the user has disabled. Its summary is always DISABLED, and its
 * explanation is fixed at construction: the translated disabled-by-user message, a space, then the
 * test's name.
 */
package com.wellerix.cmon.kaiser;

import static com.wellerix.enterprise.Translator.t;

import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.enterprise.MessageCode;
import com.google.common.base.Preconditions;

public class UserDisabledHealthTestResult extends AbstractHealthTestResult {

  private final String message;

  public UserDisabledHealthTestResult(HealthTestDescriptor descriptor) {
    super(descriptor);
    // The test's name is looked up by translating the descriptor's description key.
    message = t(MessageCode.HEALTH_TEST_DISABLED_BY_USER.key) + " " +
        t(descriptor.getDescriptionKey());
  }

  /**
   * An alternative constructor that doesn't search the translation table for the alarm name, but
   * instead uses it directly.
   */
  public UserDisabledHealthTestResult(HealthTestDescriptor descriptor, String alarmName) {
    super(descriptor);
    // The alarm name must not be null, because it is appended to the message exactly as given.
    Preconditions.checkNotNull(alarmName);
    message = t(MessageCode.HEALTH_TEST_DISABLED_BY_USER.key) + " " + alarmName;
  }

  @Override
  public Summary getTestSummary() {
    return Summary.DISABLED;
  }

  @Override
  public String getTestResultExplanation() {
    return message;
  }
}
