/*
 * Specializes the host health runner for the Host Monitor: the constructor fixes its test
 * descriptor, and the override supplies where its enable setting lives.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HostHealthRunner;

public class HostMonitorHostHealthRunner extends HostHealthRunner {
  public HostMonitorHostHealthRunner() {
    super(MgmtTestDescriptors.HOST_MONITOR_HOST_HEALTH);
  }

  /**
   * The value comes from Host Monitor role configuration, looked up by the subject's config key
   * and version. It is returned as the raw string, without parsing.
   */
  protected String getEnabledString(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "HOSTMONITOR", subject.getVersion(),
        MgmtThresholdConstants.HOSTMONITOR_HOST_HEALTH_ENABLED_NAME);
  }
}
