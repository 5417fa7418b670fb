/*
 * Holds a fixed snapshot of a data tree's node count, watch count and approximate data size. It is
 * built either over a JMX connection or from a local DataTreeMXBean. When it is read over JMX, any
 * value may be null.
 */
package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

import java.io.IOException;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * The metrics of a ZooKeeper data tree bean.
 */
public class DataTreeMXBeanWrapper {
  private final Long nodeCount;
  private final Long watchCount;
  private final Long approximateDataSize;

  private DataTreeMXBeanWrapper(Long nodeCount, Long watchCount, Long approximateDataSize) {
    this.nodeCount = nodeCount;
    this.watchCount = watchCount;
    this.approximateDataSize = approximateDataSize;
  }

  public static DataTreeMXBeanWrapper create(String objectName, MBeanServerConnection conn)
      throws JMException, IOException {
    Map<String, Object> values =
        JmxAttributes.read(conn, objectName, "NodeCount", "WatchCount");
    // approximateDataSize is an operation of the bean, not an attribute
    Object size = conn.invoke(new ObjectName(objectName), "approximateDataSize", null, null);
    // A null or non-numeric result of the operation becomes null instead of failing. The counts go
    // through JmxAttributes.getLong, which also gives null when the attribute was absent.
    return new DataTreeMXBeanWrapper(JmxAttributes.getLong(values, "NodeCount"),
        JmxAttributes.getLong(values, "WatchCount"),
        size instanceof Number ? ((Number) size).longValue() : null);
  }

  public static DataTreeMXBeanWrapper create(DataTreeMXBean bean) {
    // The int counts are widened to long, and a local bean supplies every value, so none is null.
    return new DataTreeMXBeanWrapper((long) bean.getNodeCount(), (long) bean.getWatchCount(),
        bean.approximateDataSize());
  }

  public Long getNodeCount() {
    return nodeCount;
  }

  public Long getWatchCount() {
    return watchCount;
  }

  public Long approximateDataSize() {
    return approximateDataSize;
  }
}
