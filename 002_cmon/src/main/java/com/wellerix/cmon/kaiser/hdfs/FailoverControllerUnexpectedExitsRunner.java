/*
 * Runs the shared unexpected-exits test for failover controller roles, using a descriptor built
 * from the common descriptors for the HDFS failover controller subject type.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

public class FailoverControllerUnexpectedExitsRunner extends UnexpectedExitsRunner {

  public FailoverControllerUnexpectedExitsRunner() {
    super(CommonTestDescriptors.getUnexpectedExitsHealthCheck(
        MonitoringTypes.HDFS_FAILOVERCONTROLLER_SUBJECT_TYPE));
  }
}
