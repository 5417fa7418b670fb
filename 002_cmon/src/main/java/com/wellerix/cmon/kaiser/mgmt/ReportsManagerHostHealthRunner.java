package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HostHealthRunner;

/**
 * Runner class for Reports Manager Host Health check. Details are in the
 * HostHealthRunner class that this class extends.
 */
public class ReportsManagerHostHealthRunner extends HostHealthRunner {
  /**
   * Binds the host health check to the Reports Manager descriptor; only the config lookup below
   * differs between roles.
   */
  public ReportsManagerHostHealthRunner() {
    super(MgmtTestDescriptors.REPORTS_MANAGER_HOST_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject,
                                    ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Reads the enabled flag from the REPORTSMANAGER role config. The string is returned as it is,
    // and interpreting it is left to the base class.
    return scmConfigDescriptor.getConfigForRole(
        subject.getConfigKey(),
        "REPORTSMANAGER",
        subject.getVersion(),
        MgmtThresholdConstants.REPORTSMANAGER_HOST_HEALTH_ENABLED_NAME);
  }
}
