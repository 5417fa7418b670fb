/*
 * Runs the shared unexpected-exits health check for the master subject type, using the common
 * descriptor built for that type, with no behaviour of its own.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

public class MasterUnexpectedExitsRunner extends UnexpectedExitsRunner {

  public MasterUnexpectedExitsRunner() {
    super(CommonTestDescriptors.getUnexpectedExitsHealthCheck(
        MonitoringTypes.MASTER_SUBJECT_TYPE));
  }
}
