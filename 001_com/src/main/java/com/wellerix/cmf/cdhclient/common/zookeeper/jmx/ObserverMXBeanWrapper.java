/*
 * Reads the same attributes as a follower, the shared server set plus LastQueuedZxid, so every
 * inherited getter applies, getLastQueuedZxid included.
 */
package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

import java.io.IOException;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServerConnection;

/**
 * The metrics of a ZooKeeper observer bean.
 */
public class ObserverMXBeanWrapper extends FollowerMXBeanWrapper {
  private ObserverMXBeanWrapper(Map<String, Object> values) {
    super(values);
  }

  public static ObserverMXBeanWrapper create(String objectName, MBeanServerConnection conn)
      throws JMException, IOException {
    return new ObserverMXBeanWrapper(
        JmxAttributes.read(conn, objectName, with("LastQueuedZxid")));
  }
}
