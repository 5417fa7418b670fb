package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.ScmHealthRunner;

/**
 * Runner class for Navigator SCM Health check. Details are in the
 * ScmHealthRunner class that this class extends.
 */
public class NavigatorScmHealthRunner extends ScmHealthRunner {
  public NavigatorScmHealthRunner() {
    super(MgmtTestDescriptors.NAVIGATOR_SCM_HEALTH);
  }

  /**
   * Returns the raw Navigator setting that switches the SCM health check on or off, read under the
   * NAVIGATOR role type for the subject's key and version.
   */
  @Override
  protected String getEnabledString(HealthTestSubject subject,
                                    ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(
        subject.getConfigKey(),
        "NAVIGATOR",
        subject.getVersion(),
        MgmtThresholdConstants.NAVIGATOR_SCM_HEALTH_ENABLED_NAME);
  }
}
