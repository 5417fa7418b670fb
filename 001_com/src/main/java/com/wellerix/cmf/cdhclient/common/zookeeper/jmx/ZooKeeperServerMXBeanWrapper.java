/*
 * Keeps a server bean's metrics as a name-to-value map and returns each one as a Long through
 * JmxAttributes.getLong. The map is filled either by one remote getAttributes call or by copying a
 * local bean. Subclasses pass extra attribute names through with, so a single call fetches the
 * shared set plus their own. They then read their extra attributes from the same protected map.
 */
package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServerConnection;

/**
 * The metrics of a ZooKeeper server bean. Attributes an older server does not have read null.
 */
public class ZooKeeperServerMXBeanWrapper {
  /**
   * The attribute names read for every server role; the getters below look values up by these
   * exact names.
   */
  static final String[] SERVER_ATTRIBUTES = {"MinRequestLatency", "AvgRequestLatency",
      "MaxRequestLatency", "OutstandingRequests", "PacketsReceived", "PacketsSent",
      "FsyncThresholdExceedCount", "LastClientResponseSize", "MinClientResponseSize",
      "MaxClientResponseSize"};

  /**
   * Shared with subclasses. An attribute that could not be read is absent from the map, so its
   * getter returns null.
   */
  protected final Map<String, Object> values;

  protected ZooKeeperServerMXBeanWrapper(Map<String, Object> values) {
    this.values = values;
  }

  public static ZooKeeperServerMXBeanWrapper create(String objectName,
      MBeanServerConnection conn) throws JMException, IOException {
    return new ZooKeeperServerMXBeanWrapper(
        JmxAttributes.read(conn, objectName, SERVER_ATTRIBUTES));
  }

  public static ZooKeeperServerMXBeanWrapper create(ZooKeeperServerMXBean bean) {
    return new ZooKeeperServerMXBeanWrapper(readServer(bean));
  }

  static Map<String, Object> readServer(ZooKeeperServerMXBean bean) {
    Map<String, Object> v = Maps.newHashMap();
    v.put("MinRequestLatency", bean.getMinRequestLatency());
    v.put("AvgRequestLatency", bean.getAvgRequestLatency());
    v.put("MaxRequestLatency", bean.getMaxRequestLatency());
    v.put("OutstandingRequests", bean.getOutstandingRequests());
    v.put("PacketsReceived", bean.getPacketsReceived());
    v.put("PacketsSent", bean.getPacketsSent());
    // The last four getters share one try block, so if one throws, the getters before it stay in
    // the map and the rest are absent. For example, a failure on LastClientResponseSize keeps only
    // FsyncThresholdExceedCount.
    try {
      v.put("FsyncThresholdExceedCount", bean.getFsyncThresholdExceedCount());
      v.put("LastClientResponseSize", bean.getLastClientResponseSize());
      v.put("MinClientResponseSize", bean.getMinClientResponseSize());
      v.put("MaxClientResponseSize", bean.getMaxClientResponseSize());
    } catch (RuntimeException e) {
      // older servers have none of these
    }
    return v;
  }

  /**
   * Builds a new array with SERVER_ATTRIBUTES first and the extra names after them. For example,
   * with("CurrentZxid") gives eleven names: the ten shared ones, then CurrentZxid.
   */
  static String[] with(String... more) {
    String[] all = new String[SERVER_ATTRIBUTES.length + more.length];
    System.arraycopy(SERVER_ATTRIBUTES, 0, all, 0, SERVER_ATTRIBUTES.length);
    System.arraycopy(more, 0, all, SERVER_ATTRIBUTES.length, more.length);
    return all;
  }

  public Long getMinRequestLatency() {
    return JmxAttributes.getLong(values, "MinRequestLatency");
  }

  public Long getAvgRequestLatency() {
    return JmxAttributes.getLong(values, "AvgRequestLatency");
  }

  public Long getMaxRequestLatency() {
    return JmxAttributes.getLong(values, "MaxRequestLatency");
  }

  public Long getOutstandingRequests() {
    return JmxAttributes.getLong(values, "OutstandingRequests");
  }

  public Long getPacketsReceived() {
    return JmxAttributes.getLong(values, "PacketsReceived");
  }

  public Long getPacketsSent() {
    return JmxAttributes.getLong(values, "PacketsSent");
  }

  public Long getFsyncThresholdExceedCount() {
    return JmxAttributes.getLong(values, "FsyncThresholdExceedCount");
  }

  public Long getLastClientResponseSize() {
    return JmxAttributes.getLong(values, "LastClientResponseSize");
  }

  public Long getMinClientResponseSize() {
    return JmxAttributes.getLong(values, "MinClientResponseSize");
  }

  public Long getMaxClientResponseSize() {
    return JmxAttributes.getLong(values, "MaxClientResponseSize");
  }
}
