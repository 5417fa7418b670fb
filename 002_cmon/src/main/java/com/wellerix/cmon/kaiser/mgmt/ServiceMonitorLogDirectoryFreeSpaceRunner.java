package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.LogDirectoryFreeSpaceRunner;
import com.google.common.base.Preconditions;

/**
 * Runner class for Service Monitor Log Directory Free Space check. Details are
 * in the LogDirectoryFreeSpaceRunner class that this class extends.
 */
public class ServiceMonitorLogDirectoryFreeSpaceRunner extends LogDirectoryFreeSpaceRunner {
  public ServiceMonitorLogDirectoryFreeSpaceRunner() {
    super(MgmtTestDescriptors.SERVICE_MONITOR_LOG_DIRECTORY_FREE_SPACE);
  }

  /**
   * Looks up the Service Monitor log directory from the mgmt_log_dir key shared by the management
   * roles.
   */
  @Override
  protected String getLogDirectory(HealthTestSubject subject,
      ReadOnlyConfigDescriptor cfg) {
    // Null arguments are rejected here so the config lookup never sees them.
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(cfg);

    return cfg.getConfigForRole(subject.getConfigKey(),
        "SERVICEMONITOR",
        subject.getVersion(),
        "mgmt_log_dir");
  }
}
