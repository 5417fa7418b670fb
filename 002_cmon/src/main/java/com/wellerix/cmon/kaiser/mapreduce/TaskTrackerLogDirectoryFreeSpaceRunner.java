/*
 * Log directory free space test for task trackers, whose directory is read from TASKTRACKER role
 * config under tasktracker_log_dir. Both arguments are null-checked first, so a null subject or
 * config descriptor throws NullPointerException before any lookup.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.LogDirectoryFreeSpaceRunner;
import com.google.common.base.Preconditions;

public class TaskTrackerLogDirectoryFreeSpaceRunner extends LogDirectoryFreeSpaceRunner {
  public TaskTrackerLogDirectoryFreeSpaceRunner() {
    super(MapReduceTestDescriptors.TASK_TRACKER_LOG_DIRECTORY_FREE_SPACE);
  }

  @Override
  protected String getLogDirectory(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(scmConfigDescriptor);
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "TASKTRACKER", subject.getVersion(),
        "tasktracker_log_dir");
  }
}
