/*
 * Fills in the TaskTracker-specific hooks of the shared slave-to-master connectivity test: display
 * names for both sides, the role type string, the tolerance setting name and the enable check.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.SlaveMasterConnectivityRunner;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;

public class TaskTrackerConnectivityRunner extends SlaveMasterConnectivityRunner {
  public TaskTrackerConnectivityRunner() {
    super(MapReduceTestDescriptors.TASK_TRACKER_CONNECTIVITY);
  }

  @Override
  protected String getSlaveTypeDisplayName() {
    return "TaskTracker";
  }

  @Override
  protected String getMasterTypeDisplayName() {
    return "JobTracker";
  }

  /**
   * Returns null to let the connectivity check proceed. A missing enabled setting yields invalid
   * configuration, and any value other than "true" (case-insensitive) yields a user-disabled
   * result.
   */
  @Override
  protected HealthTestResult checkTestConfig(
      ReadOnlyConfigDescriptor scmConfigDescriptor, HealthTestSubject subject) {
    String enabledString = getConfig(subject, scmConfigDescriptor,
      MapReduceThresholdConstants.TASKTRACKER_CONNECTIVITY_HEALTH_ENABLED_NAME);

    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(this.descriptor);
    }
    if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(this.descriptor);
    }
    return null;
  }

  /**
   * Upper-case role type string, distinct from the mixed-case display name above.
   */
  @Override
  protected String getSlaveRoleType() {
    return "TASKTRACKER";
  }

  @Override
  protected String getRoleStartToleranceConfigName() {
    return MapReduceThresholdConstants.TASKTRACKER_CONNECTIVITY_TOLERANCE_NAME;
  }
}
