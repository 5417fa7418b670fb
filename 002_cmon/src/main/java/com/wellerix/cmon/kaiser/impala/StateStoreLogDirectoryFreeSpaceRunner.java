/*
 * Adapts the common log-directory free-space test to the Impala StateStore by telling it which
 * directory setting to read.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.LogDirectoryFreeSpaceRunner;
import com.google.common.base.Preconditions;

/**
 * Log directory free space test for Impala StateStore.
 */
public class StateStoreLogDirectoryFreeSpaceRunner extends LogDirectoryFreeSpaceRunner {
  public StateStoreLogDirectoryFreeSpaceRunner() {
    super(ImpalaTestDescriptors.STATESTORE_LOG_DIRECTORY_FREE_SPACE);
  }

  @Override
  protected String getLogDirectory(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Both checks throw NullPointerException before any lookup, so a null argument fails here
    // rather than inside the config read.
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(scmConfigDescriptor);
    // The directory is the STATESTORE role's log_dir setting, named by a literal rather than a
    // constant.
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "STATESTORE", subject.getVersion(),
        "log_dir");
  }
}
