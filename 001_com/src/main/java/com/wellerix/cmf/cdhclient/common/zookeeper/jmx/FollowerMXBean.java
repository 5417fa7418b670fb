package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

/**
 * The MXBean of a ZooKeeper server that follows the leader.
 */
public interface FollowerMXBean extends ZooKeeperServerMXBean {
  /**
   * The last queued transaction id, as hex text ({@code 0x...}).
   */
  String getLastQueuedZxid();
}
