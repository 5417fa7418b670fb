/*
 * Reads the server attributes plus LastQueuedZxid in one JMX call and reuses the parent's getters
 * for the shared metrics.
 */
package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

import java.io.IOException;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServerConnection;

/**
 * The metrics of a ZooKeeper follower bean.
 */
public class FollowerMXBeanWrapper extends ZooKeeperServerMXBeanWrapper {
  /**
   * Protected so that ObserverMXBeanWrapper can extend it.
   */
  protected FollowerMXBeanWrapper(Map<String, Object> values) {
    super(values);
  }

  public static FollowerMXBeanWrapper create(String objectName, MBeanServerConnection conn)
      throws JMException, IOException {
    return new FollowerMXBeanWrapper(
        JmxAttributes.read(conn, objectName, with("LastQueuedZxid")));
  }

  public String getLastQueuedZxid() {
    return JmxAttributes.getString(values, "LastQueuedZxid");
  }
}
