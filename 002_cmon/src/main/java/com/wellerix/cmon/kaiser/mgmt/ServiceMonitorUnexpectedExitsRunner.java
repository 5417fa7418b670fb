package com.wellerix.cmon.kaiser.mgmt;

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
    super(MgmtTestDescriptors.SERVICE_MONITOR_UNEXPECTED_EXITS);
  }
}
