/*
 * Adapts the common log-directory free-space test to Impala daemons by telling it which directory
 * setting to read.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.LogDirectoryFreeSpaceRunner;
import com.google.common.base.Preconditions;

/**
 * Log directory free space test for Impala Daemon.
 */
public class ImpaladLogDirectoryFreeSpaceRunner extends LogDirectoryFreeSpaceRunner {
  public ImpaladLogDirectoryFreeSpaceRunner() {
    super(ImpalaTestDescriptors.IMPALAD_LOG_DIRECTORY_FREE_SPACE);
  }

  @Override
  protected String getLogDirectory(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Both checks throw NullPointerException before any lookup, so a null argument fails here
    // rather than inside the config read.
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(scmConfigDescriptor);
    // The directory is the role's log_dir setting, named by a literal rather than a threshold
    // constant.
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "IMPALAD", subject.getVersion(),
        "log_dir");
  }
}
