/*
 * Specializes the SCM health runner for the Host Monitor: the constructor fixes the descriptor,
 * and the override says where the enable setting lives.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.ScmHealthRunner;

public class HostMonitorScmHealthRunner extends ScmHealthRunner {
  public HostMonitorScmHealthRunner() {
    super(MgmtTestDescriptors.HOST_MONITOR_SCM_HEALTH);
  }

  /**
   * Role-level lookup under HOSTMONITOR, keyed by the subject's config key and version. The raw
   * string is returned unparsed.
   */
  protected String getEnabledString(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "HOSTMONITOR", subject.getVersion(),
        MgmtThresholdConstants.HOSTMONITOR_SCM_HEALTH_ENABLED_NAME);
  }
}
