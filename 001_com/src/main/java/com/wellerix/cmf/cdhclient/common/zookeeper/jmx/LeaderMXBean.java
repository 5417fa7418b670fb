package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

/**
 * The MXBean of the ZooKeeper leader.
 */
public interface LeaderMXBean extends ZooKeeperServerMXBean {
  /**
   * The current transaction id, as hex text ({@code 0x...}).
   */
  String getCurrentZxid();
}
