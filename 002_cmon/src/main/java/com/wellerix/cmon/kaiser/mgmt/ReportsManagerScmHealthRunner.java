package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.ScmHealthRunner;

/**
 * Runner class for Reports Manager SCM Health check. Details are in the
 * ScmHealthRunner class that this class extends.
 */
public class ReportsManagerScmHealthRunner extends ScmHealthRunner {
  public ReportsManagerScmHealthRunner() {
    super(MgmtTestDescriptors.REPORTS_MANAGER_SCM_HEALTH);
  }

  /**
   * Returns the raw Reports Manager SCM health enabled setting for this subject's key and version.
   */
  @Override
  protected String getEnabledString(HealthTestSubject subject,
                                    ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(
        subject.getConfigKey(),
        "REPORTSMANAGER",
        subject.getVersion(),
        MgmtThresholdConstants.REPORTSMANAGER_SCM_HEALTH_ENABLED_NAME);
  }
}
