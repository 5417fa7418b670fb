package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * Runner class for Reports Manager Unexpected Exits monitoring. Any Reports Manager
 * process that had a recent unexpected exit is in trouble, and therefore, fails
 * this check.
 */
public class ReportsManagerUnexpectedExitsRunner extends UnexpectedExitsRunner {
  /**
   * Only the descriptor is supplied here; the exit detection comes from UnexpectedExitsRunner.
   */
  public ReportsManagerUnexpectedExitsRunner() {
    super(CommonTestDescriptors.getUnexpectedExitsHealthCheck(
        MonitoringTypes.REPORTSMANAGER_SUBJECT_TYPE));
  }
}
