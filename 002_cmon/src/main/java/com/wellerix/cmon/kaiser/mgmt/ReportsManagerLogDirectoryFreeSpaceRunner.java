package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.LogDirectoryFreeSpaceRunner;
import com.google.common.base.Preconditions;

/**
 * Runner class for Reports Manager Log Directory Free Space check. Details are
 * in the LogDirectoryFreeSpaceRunner class that this class extends.
 */
public class ReportsManagerLogDirectoryFreeSpaceRunner extends LogDirectoryFreeSpaceRunner {
  public ReportsManagerLogDirectoryFreeSpaceRunner() {
    super(MgmtTestDescriptors.REPORTS_MANAGER_LOG_DIRECTORY_FREE_SPACE);
  }

  /**
   * Resolves the Reports Manager log directory from the shared mgmt_log_dir key, looked up under
   * the REPORTSMANAGER role type.
   */
  @Override
  protected String getLogDirectory(HealthTestSubject subject,
      ReadOnlyConfigDescriptor cfg) {
    // A null subject or descriptor fails here, before any config lookup runs.
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(cfg);

    return cfg.getConfigForRole(subject.getConfigKey(),
        "REPORTSMANAGER",
        subject.getVersion(),
        "mgmt_log_dir");
  }
}
