package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HostHealthRunner;

/**
 * Runner class for Service Monitor Host Health check. Details are in the
 * HostHealthRunner class that this class extends.
 */
public class ServiceMonitorHostHealthRunner extends HostHealthRunner {
  /**
   * Binds the host health check to the Service Monitor descriptor.
   */
  public ServiceMonitorHostHealthRunner() {
    super(MgmtTestDescriptors.SERVICE_MONITOR_HOST_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject,
                                    ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Reads the Service Monitor host health enabled flag; the raw value may be null and is
    // interpreted by the base class.
    return scmConfigDescriptor.getConfigForRole(
        subject.getConfigKey(),
        "SERVICEMONITOR",
        subject.getVersion(),
        MgmtThresholdConstants.SERVICEMONITOR_HOST_HEALTH_ENABLED_NAME);
  }
}
