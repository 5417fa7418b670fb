package com.wellerix.cmon.firehose;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An aggregator that deals with counter data. Aggregates the values of counters to find out totals.
 *  Counters that are reset (go down) do not contribute a negative delta.
 */
public class CounterValueAggregator<K> implements ValueAggregator<K> {
  private static final Logger LOG = LoggerFactory.getLogger(CounterValueAggregator.class);

  /**
   * Latest value per key; value already includes the numEntities multiplier.
   */
  private static class InstantAndData {
    Instant timestamp;
    double value;
  }

  public enum IncludeFirstCounter {NO, YES};

  //The most recent values of the counter per key and when we saw the latest counter value
  private final Map<K, InstantAndData> previousValues = Maps.newHashMap();
  
  //The latest value per K ordered by Instant.  We keep track of the ordering
  //to make it easy to expire entries that we don't expect to see again
  private final TreeMap<Instant, Set<K>> byTimestamp;

  private double aggregate = 0;

  // How big a span of time to keep track of.
  private final Duration tolerance;
  
  //Whether to include the first seen counter in the aggregation.
  private final IncludeFirstCounter includeFirstCounter;

  private Instant highestPushedTimestamp;
  private boolean empty = true;
  
  /**
   * Sends a warning on the first call to push() that goes past tolerance.
   */
  boolean warningSent;

  public CounterValueAggregator(Duration tolerance) {
    this(tolerance, IncludeFirstCounter.NO);
  }

  /**
   * @param tolerance How long to keep track of the latest values of the counter.  If the counter is reset, counters
   *                  that reappear within this window of the latest values will be aggregated correctly.  Likewise,
   *                  counters that are valued less than this window of the latest pushed value will be dropped.
   */

  public CounterValueAggregator(Duration tolerance, IncludeFirstCounter includeFirstCounter) {      
    this.byTimestamp = new TreeMap<Instant, Set<K>>();
    this.tolerance = tolerance;
    this.includeFirstCounter = includeFirstCounter;
  }

  @Override
  public synchronized void push(K key, Instant timestamp, double value) {
      push(key, timestamp, value, 1);      
  }

  @Override
  public synchronized void push(K key, Instant timestamp, double value, long numEntities) {
    // Out-of-order points within tolerance still update state; only the highest timestamp is
    // tracked for the warning, and the warning is logged once per instance.
    if (highestPushedTimestamp == null) {
      highestPushedTimestamp = timestamp;
    } else if (highestPushedTimestamp.minus(tolerance).isAfter(timestamp)) {
      if (!warningSent) {
        LOG.warn("Aggregator pushing values back in time past tolerance.");
        warningSent = true;
      }
    } else if (timestamp.isAfter(highestPushedTimestamp)) {
      highestPushedTimestamp = timestamp;
    }
    
    // Values are scaled by numEntities before comparison, so a value of 5 pushed with 3 entities
    // is stored and compared as 15.
    double v = value * numEntities;

    // Looking up the key before the tolerance check means a point older than this key's latest is
    // dropped even when it is still inside the tolerance window.
    InstantAndData iad = previousValues.get(key);
    if (iad != null) {
      // If we already have newer data for this key, ignore this point
      if (iad.timestamp.isAfter(timestamp)) {
        return;
      }

      // The delta counts only when the previous point is less than tolerance old. With a 60s
      // tolerance, 100 then 130 forty seconds later adds 30; if 90s had passed, nothing is added
      // but 130 still becomes the new baseline.
      if (iad.timestamp.plus(tolerance).isAfter(timestamp)) {
        double delta = v - iad.value;
        // A drop means the counter was reset, so the negative delta is discarded. Going 500 then
        // 20 adds 0, and the next point is measured from 20.
        if (delta > 0) {
          aggregate += delta;
        }
      } // else: If the datapoint is out of tolerance, its delta is not counted.
    } else {
      //First seen counter; it is only counted when includeFirstCounter is YES.
      iad = new InstantAndData();
      previousValues.put(key, iad);
      if (includeFirstCounter == IncludeFirstCounter.YES) {
        aggregate += v;
      }
      // empty only ever goes from true to false. Removing or expiring keys does not reset it.
      empty = false;
    }
    // Need to get rid of the older timestamp if there is one 
    if (iad.timestamp != null) {
      // Keeps byTimestamp and previousValues in step: each key sits in exactly one timestamp
      // bucket, the one matching its stored timestamp, as checkInvariant verifies.
      byTimestamp.get(iad.timestamp).remove(key);
    }
    iad.timestamp = timestamp;
    iad.value = v;

    Set<K> keysAtThisTimestamp = byTimestamp.get(timestamp);
    if (keysAtThisTimestamp == null) {
      keysAtThisTimestamp = Sets.newHashSet();
      byTimestamp.put(timestamp, keysAtThisTimestamp);
    }
    keysAtThisTimestamp.add(key);

    // If we've seen a later data point than the cache size, then expire the old data.
    SortedMap<Instant,Set<K>> oldEntries = byTimestamp.headMap(timestamp.minus(tolerance));
    for (Iterator<Set<K>> it = oldEntries.values().iterator(); it.hasNext(); ) {
      for (Iterator<K> it2 = it.next().iterator(); it2.hasNext(); ) {
        previousValues.remove(it2.next());
      }
    }
    // Clearing the head-map view removes those buckets from byTimestamp itself.
    oldEntries.clear();
  }
  
  @Override
  public boolean isEmpty() {
    return empty;
  }

  public synchronized double getAggregate() {
    return aggregate;
  }

  /**
   * Counter supports streaming API
   */
  @Override
  public synchronized double getAggregate(Instant ignored) {
    return getAggregate();
  }

  @Override
  public synchronized void remove(K key) {
    InstantAndData iad = previousValues.remove(key);
    if (iad != null) {
      // Leaves an empty set behind for that timestamp; it is removed later when expiry passes it.
      byTimestamp.get(iad.timestamp).remove(key);
    }
  }

  /**
   * Will count the number of entries which were submitted in the last tolerance window.
   */
  @VisibleForTesting
  public synchronized int size() {
    return previousValues.size();
  }
  
  @Override 
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("size", size())
	.toString();
  }
  
  @VisibleForTesting
  protected synchronized void checkInvariant() {
    for (Map.Entry<K,InstantAndData> e : previousValues.entrySet()) {
      Preconditions.checkState(byTimestamp.get(e.getValue().timestamp).contains(e.getKey()));
    }
    for (Map.Entry<Instant,Set<K>> e : byTimestamp.entrySet()) {
      for (K k : e.getValue()) {
        Preconditions.checkState(e.getKey().equals(previousValues.get(k).timestamp));
      }
    }
  }
}
