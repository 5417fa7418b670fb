package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.FileDescriptorRunner;
import com.wellerix.cmon.kaiser.HealthTestSubject;

/**
 * Runner class for Service Monitor File Descriptor check. Details are in the
 * FileDescriptorRunner class that this class extends.
 */
public class ServiceMonitorFileDescriptorRunner extends FileDescriptorRunner {

  /**
   * Binds the file descriptor check to the Service Monitor descriptor; thresholds come from the
   * lookup below.
   */
  public ServiceMonitorFileDescriptorRunner() {
    super(MgmtTestDescriptors.SERVICE_MONITOR_FILE_DESCRIPTOR);
  }

  @Override
  protected String getThresholdsString(HealthTestSubject subject,
                                       ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Returns the unparsed Service Monitor file descriptor thresholds from the SERVICEMONITOR role
    // config.
    return scmConfigDescriptor.getConfigForRole(
        subject.getConfigKey(),
        "SERVICEMONITOR",
        subject.getVersion(),
        MgmtThresholdConstants.SERVICEMONITOR_FILE_DESCRIPTOR_THRESHOLDS_NAME);
  }

}
