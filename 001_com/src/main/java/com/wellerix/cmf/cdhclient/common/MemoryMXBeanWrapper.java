/*
 * Snapshots the heap and non-heap memory usage of a JVM, either from a local MemoryMXBean or over
 * a JMX connection. Both usages are fixed when the object is created, so the getters return the
 * same figures until a new wrapper is built. getMaxMemory falls back to the committed heap size
 * when the heap reports no maximum.
 */
package com.wellerix.cmf.cdhclient.common;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * The memory figures of a (remote) JVM, in bytes.
 */
public class MemoryMXBeanWrapper {
  private final MemoryUsage heap;
  private final MemoryUsage nonHeap;

  private MemoryMXBeanWrapper(MemoryUsage heap, MemoryUsage nonHeap) {
    this.heap = heap;
    this.nonHeap = nonHeap;
  }

  /**
   * Reads both usages in one call; null when the bean is not there.
   */
  public static MemoryMXBeanWrapper create(MBeanServerConnection conn)
      throws JMException, IOException {
    ObjectName name = new ObjectName(ManagementFactory.MEMORY_MXBEAN_NAME);
    // An unregistered memory bean gives null rather than an exception, so callers must check for
    // null.
    if (!conn.isRegistered(name)) {
      return null;
    }
    CompositeData heap = null;
    CompositeData nonHeap = null;
    // Both attributes are fetched in one round trip; JMX leaves out of the returned list any
    // attribute it could not read, so that usage stays null.
    for (Object o : conn.getAttributes(name,
        new String[] {"HeapMemoryUsage", "NonHeapMemoryUsage"}).asList()) {
      javax.management.Attribute a = (javax.management.Attribute) o;
      if ("HeapMemoryUsage".equals(a.getName())) {
        heap = (CompositeData) a.getValue();
      } else {
        nonHeap = (CompositeData) a.getValue();
      }
    }
    // A partial read yields null instead of a wrapper with one side missing.
    if (heap == null || nonHeap == null) {
      return null;
    }
    return new MemoryMXBeanWrapper(MemoryUsage.from(heap), MemoryUsage.from(nonHeap));
  }

  public static MemoryMXBeanWrapper create(MemoryMXBean bean) {
    return new MemoryMXBeanWrapper(bean.getHeapMemoryUsage(), bean.getNonHeapMemoryUsage());
  }

  public Long getHeapMemoryUsed() {
    return heap.getUsed();
  }

  public Long getHeapMemoryCommitted() {
    return heap.getCommitted();
  }

  public Long getNonHeapMemoryUsed() {
    return nonHeap.getUsed();
  }

  public Long getNonHeapMemoryCommitted() {
    return nonHeap.getCommitted();
  }

  /**
   * The heap's maximum, or its committed size when it has no maximum.
   */
  public Long getMaxMemory() {
    // MemoryUsage reports -1 for an undefined maximum; for example, max -1 with 256 MiB committed
    // returns 256 MiB.
    return heap.getMax() < 0 ? heap.getCommitted() : heap.getMax();
  }
}
