/*
 * Reuses the shared unexpected-exits check for the Host Monitor, with no hooks overridden.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

public class HostMonitorUnexpectedExitsRunner extends UnexpectedExitsRunner {
  public HostMonitorUnexpectedExitsRunner() {
    // The descriptor is built by the common factory for the Host Monitor subject type rather than
    // taken from the management descriptors.
    super(CommonTestDescriptors.getUnexpectedExitsHealthCheck(
        MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE));
  }
}
