/*
 * Sums the collection counts and times over all of a JVM's garbage collectors. The JVM may be
 * remote, reached through an MBean server connection and read through platform proxies. The result
 * is captured once, at creation.
 */
package com.wellerix.cmf.cdhclient.common;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * The collection count and time of a (remote) JVM, summed over its collectors.
 */
public class GarbageCollectorMXBeanWrapper {
  private final long gcCount;
  private final long gcTimeMs;

  private GarbageCollectorMXBeanWrapper(long gcCount, long gcTimeMs) {
    this.gcCount = gcCount;
    this.gcTimeMs = gcTimeMs;
  }

  /**
   * Null when the JVM shows no collector.
   */
  public static GarbageCollectorMXBeanWrapper create(MBeanServerConnection conn)
      throws JMException, IOException {
    Set<GarbageCollectorMXBean> beans = Sets.newHashSet();
    // The domain type plus ",*" matches every collector MBean, whatever its name.
    for (ObjectName name : conn.queryNames(
        new ObjectName(ManagementFactory.GARBAGE_COLLECTOR_MXBEAN_DOMAIN_TYPE + ",*"), null)) {
      beans.add(ManagementFactory.newPlatformMXBeanProxy(conn, name.getCanonicalName(),
          GarbageCollectorMXBean.class));
    }
    // An empty result gives null here, whereas the collection overload would give zeros.
    return beans.isEmpty() ? null : create(beans);
  }

  public static GarbageCollectorMXBeanWrapper create(
      Collection<GarbageCollectorMXBean> beans) {
    long count = 0;
    long time = 0;
    for (GarbageCollectorMXBean bean : beans) {
      // -1 means the collector does not tell
      count += Math.max(0, bean.getCollectionCount());
      time += Math.max(0, bean.getCollectionTime());
    }
    // An empty collection yields a count and time of zero.
    return new GarbageCollectorMXBeanWrapper(count, time);
  }

  /**
   * Boxes a primitive, so this never returns null.
   */
  public Long getGcCount() {
    return gcCount;
  }

  public Long getGcTimeMs() {
    return gcTimeMs;
  }
}
