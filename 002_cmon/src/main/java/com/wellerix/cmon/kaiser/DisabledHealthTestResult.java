/*
 * Health test result that always reports DISABLED, with an explanation made of a translated
 * reason, a space, and the translated description of the test. The two constructors take the
 * reason either as a MessageCode, whose key is translated, or as a raw message key. The static
 * factories pair a descriptor with one fixed MessageCode each, covering standby or non-running
 * masters, job trackers and name nodes, standalone mode, and missing quorum-based storage.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;

public class DisabledHealthTestResult
  extends AbstractHealthTestResult {

  /**
   * Built once in a constructor; getTestResultExplanation returns it unchanged.
   */
  private final String message;

  public DisabledHealthTestResult(HealthTestDescriptor descriptor, MessageCode code) {
    super(descriptor);
    // A null code fails here, before code.key is read.
    Preconditions.checkNotNull(code);
    // Example: reason text R and description text D give the explanation "R D".
    this.message  =  Translator.t(code.key) + " " + Translator.t(descriptor.getDescriptionKey());
  }

  public DisabledHealthTestResult(HealthTestDescriptor descriptor, String msgKey) {
    super(descriptor);
    // A null key fails here, before translation.
    Preconditions.checkNotNull(msgKey);
    this.message = Translator.t(msgKey) + " " + Translator.t(descriptor.getDescriptionKey());
  }

  public static DisabledHealthTestResult disabledForBackupMasterResult(HealthTestDescriptor descriptor) {
    return new DisabledHealthTestResult(descriptor, MessageCode.HEALTH_TEST_BACKUP_MASTER);
  }

  public static DisabledHealthTestResult disabledForStandbyJobTrackerResult(HealthTestDescriptor descriptor) {
    return new DisabledHealthTestResult(descriptor, MessageCode.HEALTH_TEST_STANDBY_JOBTRACKER);
  }

  public static DisabledHealthTestResult disabledForNonRunningMasterResult(HealthTestDescriptor descriptor) {
    return new DisabledHealthTestResult(descriptor, MessageCode.HEALTH_TEST_MASTER_NOT_RUNNING);
  }

  public static DisabledHealthTestResult disabledForNonRunningJobTrackerResult(HealthTestDescriptor descriptor) {
    return new DisabledHealthTestResult(descriptor, MessageCode.HEALTH_TEST_JOBTRACKER_NOT_RUNNING);
  }

  public static DisabledHealthTestResult disabledForStandbyNameNodeResult(HealthTestDescriptor descriptor) {
    return new DisabledHealthTestResult(descriptor, MessageCode.HEALTH_TEST_STANDBY_NAMENODE);
  }

  public static DisabledHealthTestResult disabledForNonRunningNameNodeResult(HealthTestDescriptor descriptor) {
    return new DisabledHealthTestResult(descriptor, MessageCode.HEALTH_TEST_NAMENODE_NOT_RUNNING);
  }

  public static DisabledHealthTestResult disabledInStandaloneModeResult(HealthTestDescriptor descriptor) {
    return new DisabledHealthTestResult(descriptor, MessageCode.HEALTH_TEST_DISABLED_IN_ZK_STANDALONE_MODE);
  }

  public static DisabledHealthTestResult disabledNoQuorumBasedStorage(HealthTestDescriptor descriptor) {
    return new DisabledHealthTestResult(descriptor, MessageCode.HEALTH_TEST_DISABLED_NO_QUORUM_BASED_STORAGE);
  }

  @Override
  public HealthTestResult.Summary getTestSummary() {
    return HealthTestResult.Summary.DISABLED;
  }

  @Override
  public String getTestResultExplanation() {
    return message;
  }
}
