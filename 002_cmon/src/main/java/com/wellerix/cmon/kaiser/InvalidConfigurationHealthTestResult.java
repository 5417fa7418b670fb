/*
 * Test result for a health test whose configuration is missing or unusable. It is reported as
 * DISABLED, with the translated invalid-configuration text followed by a space and the test's own
 * translated description.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;

public class InvalidConfigurationHealthTestResult extends AbstractHealthTestResult {
  private final String message;

  public InvalidConfigurationHealthTestResult(HealthTestDescriptor descriptor) {
    super(descriptor);
    message = Translator.t(MessageCode.HEALTH_TEST_INVALID_CONFIGURATION.key)
        + " " + Translator.t(descriptor.getDescriptionKey());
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
