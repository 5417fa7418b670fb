/*
 * Turns a TaskTracker role's reported blacklist state into a green, red or not-available health
 * result. getResult checks the enabled flag first. It then validates the role status in the
 * session against TaskTrackerStatus. Only when both pass does it cast the status and hand its
 * blacklist state to the nested result class, which fixes the summary and a translated explanation
 * at construction.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.TaskTrackerStatus;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;

public class TaskTrackerBlacklistedRunner extends AbstractTestRunner {
  public TaskTrackerBlacklistedRunner() {
    super(MapReduceTestDescriptors.TASK_TRACKER_BLACKLISTED);
  }

  /**
   * Immutable result whose summary and message are both chosen once, in the constructor, from the
   * blacklist status.
   */
  static class TaskTrackerBlacklistedResult extends AbstractHealthTestResult {
    private final Summary result;
    private final String message;


    public TaskTrackerBlacklistedResult(TaskTrackerBlacklistedStatus status) {
      super(MapReduceTestDescriptors.TASK_TRACKER_BLACKLISTED);
      Preconditions.checkNotNull(status);
      MessageCode code;
      // NOT_BLACKLISTED maps to GREEN and BLACKLISTED_FOR_ALL_JOBS maps to RED; every other status
      // value falls through to NOT_AVAIL with the unknown-state message.
      switch (status) {
        case NOT_BLACKLISTED:
          result = HealthTestResult.Summary.GREEN;
          code = MessageCode.HEALTH_TEST_TASKTRACKER_NOT_BLACKLISTED_RESULT;
          break;

        case BLACKLISTED_FOR_ALL_JOBS:
          result = HealthTestResult.Summary.RED;
          code = MessageCode.HEALTH_TEST_TASKTRACKER_CLUSTER_BLACKLISTED_RESULT;
          break;

        default:
          result = HealthTestResult.Summary.NOT_AVAIL;
          code = MessageCode.HEALTH_TEST_TASKTRACKER_UNKNOWN_BLACKLISTED_RESULT;
      }
      this.message = Translator.t(code.key);
    }

    @Override
    public Summary getTestSummary() {
      return this.result;
    }

    @Override
    public String getTestResultExplanation() {
      return this.message;
    }
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // 0. Check test enabled
    String enabledString = getConfig(subject, scmConfigDescriptor,
      MapReduceThresholdConstants.TASKTRACKER_BLACKLISTED_HEALTH_ENABLED_NAME);

    // A missing enabled setting is reported as invalid configuration rather than treated as
    // disabled.
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(this.descriptor);
    }
    // Boolean.valueOf is true only for "true" in any letter case, so a value such as "yes" or "1"
    // disables the test.
    if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(this.descriptor);
    }

    // 1. Validate session
    HealthTestResult validationFailure = validateRoleStatus(subject, session,
      TaskTrackerStatus.class);
    if (validationFailure != null) {
      return validationFailure;
    }

    // The cast relies on the validation above having been given TaskTrackerStatus.class and having
    // returned no failure.
    TaskTrackerStatus taskTrackerStatus = (TaskTrackerStatus) getRoleStatus(subject, session);

    return new TaskTrackerBlacklistedResult(taskTrackerStatus.getTaskTrackerBlacklistedStatus());
  }
}
