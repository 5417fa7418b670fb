/*
 * Specializes the log directory free-space check for the Host Monitor by fixing its descriptor and
 * naming the role setting that holds the directory to measure.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.LogDirectoryFreeSpaceRunner;
import com.google.common.base.Preconditions;

public class HostMonitorLogDirectoryFreeSpaceRunner extends LogDirectoryFreeSpaceRunner {
  public HostMonitorLogDirectoryFreeSpaceRunner() {
    super(MgmtTestDescriptors.HOST_MONITOR_LOG_DIRECTORY_FREE_SPACE);
  }
  
  protected String getLogDirectory(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Both arguments are checked first, so a null argument fails at once with a
    // NullPointerException before any configuration lookup.
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(scmConfigDescriptor);

    // Reads the Host Monitor role's mgmt_log_dir setting for this subject's config key and
    // version.
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "HOSTMONITOR", subject.getVersion(),
        "mgmt_log_dir");
  }
}
