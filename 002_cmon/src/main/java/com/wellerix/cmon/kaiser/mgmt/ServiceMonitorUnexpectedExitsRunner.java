package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * Runner class for Service Monitor Unexpected Exits monitoring. Any Service
 * Monitor process that had a recent unexpected exit is in trouble, and
 * therefore, fails this check.
 */
public class ServiceMonitorUnexpectedExitsRunner extends UnexpectedExitsRunner {
  /**
   * All behavior is inherited; the descriptor ties the check to Service Monitor.
   */
  public ServiceMonitorUnexpectedExitsRunner() {
    super(CommonTestDescriptors.getUnexpectedExitsHealthCheck(
        MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE));
  }
}
