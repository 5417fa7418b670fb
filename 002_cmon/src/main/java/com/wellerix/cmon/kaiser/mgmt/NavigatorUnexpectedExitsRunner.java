package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * Runner class for Navigator Unexpected Exits monitoring. Any Navigator
 * process that had a recent unexpected exit is in trouble, and therefore, fails
 * this check.
 */
public class NavigatorUnexpectedExitsRunner extends UnexpectedExitsRunner {
  /**
   * All behavior is inherited; only the descriptor ties the unexpected exits check to Navigator.
   */
  public NavigatorUnexpectedExitsRunner() {
    super(CommonTestDescriptors.getUnexpectedExitsHealthCheck(
        MonitoringTypes.NAVIGATOR_SUBJECT_TYPE));
  }
}
