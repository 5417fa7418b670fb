/*
 * A local view of a ZooKeeper server bean; ZooKeeperServerMXBeanWrapper.readServer copies each of
 * these getters into its value map.
 */
package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

/**
 * The MXBean of a ZooKeeper server.
 */
public interface ZooKeeperServerMXBean {
  long getMinRequestLatency();

  long getAvgRequestLatency();

  long getMaxRequestLatency();

  long getOutstandingRequests();

  long getPacketsReceived();

  long getPacketsSent();

  long getFsyncThresholdExceedCount();

  long getLastClientResponseSize();

  long getMinClientResponseSize();

  long getMaxClientResponseSize();
}
