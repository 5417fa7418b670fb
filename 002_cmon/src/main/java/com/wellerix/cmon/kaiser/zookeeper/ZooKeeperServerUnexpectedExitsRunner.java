/*
 * Reuses the common unexpected-exits health check, built for the server subject type, as the
 * ZooKeeper server test.
 */
package com.wellerix.cmon.kaiser.zookeeper;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

public class ZooKeeperServerUnexpectedExitsRunner extends UnexpectedExitsRunner {

  public ZooKeeperServerUnexpectedExitsRunner() {
    super(CommonTestDescriptors.getUnexpectedExitsHealthCheck(
        MonitoringTypes.SERVER_SUBJECT_TYPE));
  }
}
