/*
 * Reads only StartTime from the election bean in one JMX call and keeps the resulting map.
 * getStartTime returns that value as text, or null when the bean lacks it.
 */
package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

import java.io.IOException;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServerConnection;

/**
 * The bean of a ZooKeeper server that is electing a leader.
 */
public class LeaderElectionMXBeanWrapper {
  private final Map<String, Object> values;

  private LeaderElectionMXBeanWrapper(Map<String, Object> values) {
    this.values = values;
  }

  public static LeaderElectionMXBeanWrapper create(String objectName,
      MBeanServerConnection conn) throws JMException, IOException {
    return new LeaderElectionMXBeanWrapper(JmxAttributes.read(conn, objectName, "StartTime"));
  }

  public String getStartTime() {
    return JmxAttributes.getString(values, "StartTime");
  }
}
