package com.wellerix.navigator.tracker;

import com.google.common.annotations.VisibleForTesting;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * A class that tracks events, based on their field values, over time. When events match
 * within a given time slice, only the first one is accepted, and the others are
 * discarded.
 *
 * When a new key has to be tracked and the tracker is full, keys older than the time
 * to live are thrown out first, then the earliest key if there are still too many.
 */
public class EventTracker {

  /**
   * Number of time buckets tracked per key.
   */
  private static final int MAX_TRACKED_BUCKETS = 3;

  /**
   * Soft limit on tracked keys; concurrent accepts can briefly exceed it.
   */
  private int maxSize;
  private final TrackerConfig config;

  @VisibleForTesting
  final ConcurrentMap<TrackerKey, BoundedSortedSet<Long>> events;

  @VisibleForTesting
  final SortedSet<TrackerKey> keyOrder;

  public EventTracker(TrackerConfig config, int maxSize) {
    this.config = config;
    this.events = new ConcurrentHashMap<TrackerKey, BoundedSortedSet<Long>>();
    this.keyOrder = new ConcurrentSkipListSet<TrackerKey>();
    this.maxSize = maxSize;
  }

  /**
   * Checks whether the given event is new. An event is considered new if no other event
   * with the same field evaluations has been recorded, or if its time bucket has not
   * been recorded yet for those field evaluations.
   *
   * The event's creation time is used instead of current time.
   */
  public boolean accept(Object event) {
    if (config.getTimeToLive() == 0L) {
      // When time to live is 0, all events are new.
      return true;
    }

    TrackerKey key = config.createKey(event);
    // Buckets align to multiples of the time to live. With ttl 1000, times 1500 and 1999 share
    // bucket 1000.
    Long bucket = key.getBucket(config.getTimeToLive());
    BoundedSortedSet<Long> existing = events.get(key);
    if (existing != null) {
      return existing.addIfAbsent(bucket);
    }

    if (events.size() >= maxSize) {
      makeRoom();
    }
    BoundedSortedSet<Long> newVal = new BoundedSortedSet<Long>(MAX_TRACKED_BUCKETS);
    newVal.add(bucket);
    // Another thread may have inserted the same key since the get above. In that case, merge into
    // its set instead.
    existing = events.putIfAbsent(key, newVal);
    if (existing != null) {
      return existing.addIfAbsent(bucket);
    }
    // Added to keyOrder only by the thread that won putIfAbsent, so each key appears once.
    keyOrder.add(key);
    return true;
  }

  /**
   * Forgets the time bucket of an accepted event, so that the same event is new again.
   */
  public void forget(Object event) {
    if (config.getTimeToLive() == 0L) {
      return;
    }
    TrackerKey key = config.createKey(event);
    BoundedSortedSet<Long> existing = events.get(key);
    if (existing != null) {
      synchronized (existing) {
        existing.remove(key.getBucket(config.getTimeToLive()));
      }
    }
  }

  /**
   * Removes entries older than the time to live, then the oldest entry if the
   * current size is still larger than the max size.
   */
  private void makeRoom() {
    long now = config.getCurrentTime();

    // First, clean up entries that are older than what is tracked.
    Iterator<TrackerKey> it = keyOrder.iterator();
    while (it.hasNext()) {
      TrackerKey key = it.next();
      // keyOrder is sorted by create time, so the first young key ends the scan.
      if (now - key.getCreateTime() <= config.getTimeToLive()) {
        break;
      }

      it.remove();
      events.remove(key);
    }

    // Then clean up extra entries, if they're still there.
    if (events.size() > maxSize) {
      // Keys are sorted so the first is the earliest one. Get it, remove it
      // from local structures.
      Iterator<TrackerKey> oldestFirst = keyOrder.iterator();
      TrackerKey key = oldestFirst.next();
      oldestFirst.remove();
      events.remove(key);
    }
  }

  /**
   * A sorted set that is bounded by size. It's a simple override that makes sure older
   * objects are thrown out by newer ones.
   *
   * Synchronization is implemented in the methods so that the add-and-chop-off-earliest
   * operation is atomic.
   */
  private static class BoundedSortedSet<K extends Comparable<? super K>> extends
      TreeSet<K> {

    private static final long serialVersionUID = 1L;

    private final int bound;

    public BoundedSortedSet(int bound) {
      // A null comparator means natural ordering.
      super((Comparator<? super K>) null);
      this.bound = bound;
    }

    public synchronized boolean addIfAbsent(K key) {
      boolean added;
      added = super.add(key);
      if (added && size() > bound) {
        K first = first();
        remove(first);
        // When the new value was itself the smallest and got evicted, it counts as not accepted.
        // This is the case of an event older than every tracked bucket.
        if (first.compareTo(key) == 0) {
          return false;
        }
      }

      return added;
    }
  }
}
