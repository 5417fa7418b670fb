package com.wellerix.cmon.kaiser;

import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;

/**
 * Result of a service health test whose data comes only from a master role (e.g. the NameNode)
 * when no such role is running.
 */
public class NoRunningMasterRoleHealthTestResult extends AbstractHealthTestResult {
  private final String message;
  private final HealthTestResult.Summary summary;

  /**
   * Private, so failure() is the only way to create one, and the summary is always RED.
   */
  private NoRunningMasterRoleHealthTestResult(HealthTestDescriptor descriptor,
      HealthTestResult.Summary summary, String message) {
    super(descriptor);
    this.summary = summary;
    this.message = message;
  }

  /**
   * A RED result naming the humanized master role type that is not running.
   */
  public static NoRunningMasterRoleHealthTestResult failure(HealthTestDescriptor descriptor,
      String humanizedRoleType) {
    // The role type is the only message argument, and the caller passes it already humanized.
    return new NoRunningMasterRoleHealthTestResult(descriptor, HealthTestResult.Summary.RED,
        Translator.t(MessageCode.HEALTH_TEST_ROLE_NOT_RUNNING_RESULT.key, humanizedRoleType));
  }

  @Override
  public HealthTestResult.Summary getTestSummary() {
    return summary;
  }

  @Override
  public String getTestResultExplanation() {
    return message;
  }
}
