package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

/**
 * The MXBean of a ZooKeeper server's data tree.
 */
public interface DataTreeMXBean {
  int getNodeCount();

  int getWatchCount();

  /**
   * An operation, not a getter. Over a connection it must be invoked, not read as an attribute.
   */
  long approximateDataSize();
}
