package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.ScmHealthRunner;

/**
 * Runner class for Service Monitor SCM Health check. Details are in the
 * ScmHealthRunner class that this class extends.
 */
public class ServiceMonitorScmHealthRunner extends ScmHealthRunner {
  public ServiceMonitorScmHealthRunner() {
    super(MgmtTestDescriptors.SERVICE_MONITOR_SCM_HEALTH);
  }

  /**
   * Returns the raw Service Monitor SCM health enabled setting for this subject's key and version.
   */
  @Override
  protected String getEnabledString(HealthTestSubject subject,
                                    ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(
        subject.getConfigKey(),
        "SERVICEMONITOR",
        subject.getVersion(),
        MgmtThresholdConstants.SERVICEMONITOR_SCM_HEALTH_ENABLED_NAME);
  }
}
