/*
 * Sets up the Java garbage-collection duration test for ZooKeeper servers by passing the base
 * runner the SERVER role type and the config names of its thresholds and window.
 */
package com.wellerix.cmon.kaiser.zookeeper;

import com.wellerix.cmon.kaiser.JavaGCDurationRunner;

public class ZooKeeperServerGCDurationRunner extends JavaGCDurationRunner {

  public ZooKeeperServerGCDurationRunner() {
    super(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_GC_DURATION, "SERVER",
        ZooKeeperThresholdConstants.ZOOKEEPER_SERVER_GC_DURATION_THRESHOLDS_NAME,
        ZooKeeperThresholdConstants.ZOOKEEPER_SERVER_GC_DURATION_WINDOW_NAME);
  }
}
