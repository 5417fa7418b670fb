package com.wellerix.cmon.kaiser;

import com.wellerix.enterprise.Translator;

/**
 * Result of a checkpoint test when the NameNode reports that no role is configured to make
 * checkpoints.
 */
public class NoCheckpointingRoleConfiguredResult extends AbstractHealthTestResult {
  private final HealthTestResult.Summary summary;

  /**
   * The caller picks the summary; the explanation is the same whatever summary is given.
   */
  public NoCheckpointingRoleConfiguredResult(HealthTestDescriptor descriptor,
      HealthTestResult.Summary summary) {
    super(descriptor);
    this.summary = summary;
  }

  @Override
  public HealthTestResult.Summary getTestSummary() {
    return summary;
  }

  @Override
  public String getTestResultExplanation() {
    // The message key takes no arguments.
    return Translator.t("health.test.no_checkpointing_role_configured.result");
  }
}
