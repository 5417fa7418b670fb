/*
 * Supplies the inherited file descriptor test with its thresholds string, read from TASKTRACKER
 * role config under the task tracker file descriptor thresholds name for the subject's config key
 * and version.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.FileDescriptorRunner;
import com.wellerix.cmon.kaiser.HealthTestSubject;

public class TaskTrackerFileDescriptorRunner extends FileDescriptorRunner {

  public TaskTrackerFileDescriptorRunner() {
    super(MapReduceTestDescriptors.TASK_TRACKER_FILE_DESCRIPTOR);
  }

  @Override
  protected String getThresholdsString(
      HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "TASKTRACKER", subject.getVersion(),
        MapReduceThresholdConstants.TASKTRACKER_FILE_DESCRIPTOR_THRESHOLDS_NAME);
  }
}
