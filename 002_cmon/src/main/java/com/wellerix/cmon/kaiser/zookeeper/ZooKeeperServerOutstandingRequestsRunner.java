package com.wellerix.cmon.kaiser.zookeeper;

import com.wellerix.cmon.kaiser.MovingAverageRunner;
import com.wellerix.enterprise.MessageCode;

/**
 * Check the number of outstanding requests.  This is an average over the configured window
 * to filter any noise.
 */
public class ZooKeeperServerOutstandingRequestsRunner extends MovingAverageRunner {

  /**
   * Averages the "outstanding_requests" metric over the window from
   * "zookeeper_server_outstanding_requests_window", so short request bursts do not trip the
   * thresholds alone.
   */
  public ZooKeeperServerOutstandingRequestsRunner() {
    super(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS,
        MessageCode.HEALTH_TEST_ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS_RESULT,
        "outstanding_requests", "zookeeper_server_outstanding_requests_thresholds",
        ZooKeeperThresholdConstants.ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS_RELATION,
        "zookeeper_server_outstanding_requests_window");
  }
}
