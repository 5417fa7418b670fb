package com.wellerix.cmon.kaiser.zookeeper;

import com.wellerix.cmon.kaiser.MovingAverageRunner;
import com.wellerix.enterprise.MessageCode;

/**
 * Checks the number of open connections.  This is an average over the configured window
 * to filter any noise.
 */
public class ZooKeeperServerConnectionCountRunner extends MovingAverageRunner {
  
  /**
   * Averages the "open_connections" metric over the window read from
   * "zookeeper_server_connection_count_window" and compares it with the configured connection
   * count thresholds.
   */
  public ZooKeeperServerConnectionCountRunner() {
    super(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_CONNECTION_COUNT,
        MessageCode.HEALTH_TEST_ZOOKEEPER_SERVER_CONNECTION_COUNT_RESULT,
        "open_connections", "zookeeper_server_connection_count_thresholds", 
        ZooKeeperThresholdConstants.ZOOKEEPER_SERVER_CONNECTION_COUNT_RELATION,
        "zookeeper_server_connection_count_window");
  }
}
