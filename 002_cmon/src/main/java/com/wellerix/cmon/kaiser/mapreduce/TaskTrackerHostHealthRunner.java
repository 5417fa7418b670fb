/*
 * Host health test for task trackers. The inherited runner gets its enable flag from TASKTRACKER
 * role config under the task tracker host health enabled name, keyed by the subject's config key
 * and version.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HostHealthRunner;

public class TaskTrackerHostHealthRunner extends HostHealthRunner {

  public TaskTrackerHostHealthRunner() {
    super(MapReduceTestDescriptors.TASK_TRACKER_HOST_HEALTH);
  }

  @Override
  protected String getEnabledString(
      HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "TASKTRACKER", subject.getVersion(),
        MapReduceThresholdConstants.TASKTRACKER_HOST_HEALTH_ENABLED_NAME);
  }
}
