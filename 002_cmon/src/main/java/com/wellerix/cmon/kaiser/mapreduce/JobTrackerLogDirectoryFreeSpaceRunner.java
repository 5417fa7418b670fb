/*
 * Points the log directory free space test at the JobTracker's configured log directory.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.LogDirectoryFreeSpaceRunner;
import com.google.common.base.Preconditions;

public class JobTrackerLogDirectoryFreeSpaceRunner extends LogDirectoryFreeSpaceRunner {
  public JobTrackerLogDirectoryFreeSpaceRunner() {
    super(MapReduceTestDescriptors.JOB_TRACKER_LOG_DIRECTORY_FREE_SPACE);
  }

  /**
   * Both arguments are checked for null first, so a missing subject or config fails fast with a
   * NullPointerException. The directory comes from the jobtracker_log_dir role setting.
   */
  @Override
  protected String getLogDirectory(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(scmConfigDescriptor);
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "JOBTRACKER", subject.getVersion(), "jobtracker_log_dir");
  }
}
