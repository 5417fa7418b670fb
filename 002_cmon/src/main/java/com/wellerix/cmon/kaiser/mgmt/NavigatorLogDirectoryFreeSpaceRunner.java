package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.LogDirectoryFreeSpaceRunner;
import com.google.common.base.Preconditions;

/**
 * Runner class for Navigator Log Directory Free Space check. Details are in
 * the LogDirectoryFreeSpaceRunner class that this class extends.
 */
public class NavigatorLogDirectoryFreeSpaceRunner extends LogDirectoryFreeSpaceRunner {
  public NavigatorLogDirectoryFreeSpaceRunner() {
    super(MgmtTestDescriptors.NAVIGATOR_LOG_DIRECTORY_FREE_SPACE);
  }

  /**
   * Resolves the Navigator role's log directory from the shared mgmt_log_dir setting, so the free
   * space check watches the same directory the role writes its logs to.
   */
  @Override
  protected String getLogDirectory(HealthTestSubject subject,
      ReadOnlyConfigDescriptor cfg) {
    // Fails fast with a NullPointerException rather than passing a null into the config lookup.
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(cfg);

    return cfg.getConfigForRole(subject.getConfigKey(),
        "NAVIGATOR",
        subject.getVersion(),
        "mgmt_log_dir");
  }
}
