/*
 * Reads the shared server attributes plus CurrentZxid in one JMX call. The latency and packet
 * getters come from the parent, and getCurrentZxid returns the zxid text, or null.
 */
package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

import java.io.IOException;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServerConnection;

/**
 * The metrics of the ZooKeeper leader bean.
 */
public class LeaderMXBeanWrapper extends ZooKeeperServerMXBeanWrapper {
  private LeaderMXBeanWrapper(Map<String, Object> values) {
    super(values);
  }

  public static LeaderMXBeanWrapper create(String objectName, MBeanServerConnection conn)
      throws JMException, IOException {
    return new LeaderMXBeanWrapper(
        JmxAttributes.read(conn, objectName, with("CurrentZxid")));
  }

  public String getCurrentZxid() {
    return JmxAttributes.getString(values, "CurrentZxid");
  }
}
