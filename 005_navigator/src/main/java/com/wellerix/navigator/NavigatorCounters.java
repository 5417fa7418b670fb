/*
 * Holds the Navigator's in-memory metrics behind NavigatorCountersMXBean. Per-service event
 * tallies live in concurrent maps, and global request counters are AtomicLongs. Worker code calls
 * the increment and decrement methods, while the getters return point-in-time values. The map
 * getters return fresh HashMap copies, so a reader's result does not change after it is returned.
 * Every counter starts at zero.
 */
package com.wellerix.navigator;

import com.wellerix.cmf.VersionData;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An implementation of the Navigator metrics MBean
 */
public class NavigatorCounters implements NavigatorCountersMXBean {

  /**
   * Keyed by service name. An entry appears the first time that service is counted, so a service
   * that was never counted is absent rather than zero.
   */
  private final ConcurrentMap<String, AtomicLong> coalescedEvents =
      Maps.newConcurrentMap();
  private final ConcurrentMap<String, AtomicLong> filteredEvents =
      Maps.newConcurrentMap();
  private final ConcurrentMap<String, AtomicLong> persistedEvents =
      Maps.newConcurrentMap();
  private final AtomicLong insertedEvents = new AtomicLong();
  private final AtomicLong readRequests = new AtomicLong();
  private final AtomicLong writeRequests = new AtomicLong();
  /**
   * The active counters rise when a request starts and fall when it ends, so each holds the number
   * in flight only if every increment is paired with a decrement.
   */
  private final AtomicLong activeReadRequests = new AtomicLong();
  private final AtomicLong activeWriteRequests = new AtomicLong();

  public String getVersion() {
    return VersionData.getLongVersion();
  }

  /**
   * Reads the entries one at a time, so the snapshot is not atomic across services.
   */
  private Map<String, Long> getCountMap(ConcurrentMap<String, AtomicLong> map) {
    Map<String, Long> ret = Maps.newHashMap();
    for (Map.Entry<String, AtomicLong> entry : map.entrySet()) {
      ret.put(entry.getKey(), entry.getValue().get());
    }
    return ret;
  }

  private void addCount(ConcurrentMap<String, AtomicLong> map,
      String serviceName,
      long addCount) {
    // On the fast path an existing counter is updated without allocating anything.
    AtomicLong count = map.get(serviceName);
    if (count == null) {
      AtomicLong value = new AtomicLong();
      // When two threads add the same new service at once, putIfAbsent lets only one AtomicLong
      // in. The other thread gets the winner back and adds to it, so no count is lost on a
      // discarded object.
      count = map.putIfAbsent(serviceName, value);
      if (count == null) {
        count = value;
      }
    }
    // For example, calls adding 5 and then 3 for service s1 leave s1 at 8; a negative addCount
    // lowers the total.
    count.addAndGet(addCount);
  }

  public Map<String, Long> getAuditServerCoalesceCount() {
    return getCountMap(coalescedEvents);
  }

  public Map<String, Long> getAuditServerFilterCount() {
    return getCountMap(filteredEvents);
  }

  public Map<String, Long> getEventsPersistedCount() {
    return getCountMap(persistedEvents);
  }

  public Long getEventsInsertedCount() {
    return insertedEvents.get();
  }

  public Long getReadRequests() {
    return readRequests.get();
  }

  public Long getWriteRequests() {
    return writeRequests.get();
  }

  public Long getActiveReadRequests() {
    return activeReadRequests.get();
  }

  public Long getActiveWriteRequests() {
    return activeWriteRequests.get();
  }

  public void incrementCoalesceCount(String serviceName) {
    addCount(coalescedEvents, serviceName, 1);
  }

  public void incrementFilterCount(String serviceName) {
    addCount(filteredEvents, serviceName, 1);
  }

  public void incrementEventsPersistedCount(String serviceName,
      long numPersisted) {
    addCount(persistedEvents, serviceName, numPersisted);
  }

  /**
   * Unlike incrementEventsPersistedCount, this total is not split by service.
   */
  public void incrementEventsInsertedCount(long numPersisted) {
    insertedEvents.addAndGet(numPersisted);
  }

  public void incrementReadRequests() {
    readRequests.incrementAndGet();
  }

  public void incrementWriteRequests() {
    writeRequests.incrementAndGet();
  }

  public void incrementActiveReadRequests() {
    activeReadRequests.incrementAndGet();
  }

  public void decrementActiveReadRequests() {
    activeReadRequests.decrementAndGet();
  }

  public void incrementActiveWriteRequests() {
    activeWriteRequests.incrementAndGet();
  }

  public void decrementActiveWriteRequests() {
    activeWriteRequests.decrementAndGet();
  }
}
