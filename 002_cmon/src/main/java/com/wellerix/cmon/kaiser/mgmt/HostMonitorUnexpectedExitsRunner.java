package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * Adds only the Host Monitor descriptor; all unexpected exit logic is inherited.
 */
public class HostMonitorUnexpectedExitsRunner extends UnexpectedExitsRunner {
  public HostMonitorUnexpectedExitsRunner() {
    super(MgmtTestDescriptors.HOST_MONITOR_UNEXPECTED_EXITS);
  }
}
