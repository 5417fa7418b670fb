/*
 * Keeps only the newest reading per key, as a timestamp, a total and a count, and answers sum,
 * mean and median queries over readings still within tolerance of a query time. A push older than
 * the stored reading is dropped; an equal timestamp replaces it. getAggregate deletes the stale
 * readings it meets, while getAverage and getMedian only skip them.
 */
package com.wellerix.cmon.firehose;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Tracks the current set of values for a particular set of objects and
 * provides aggregations of those values.
 */
public class GaugeValueAggregator<K> implements ValueAggregator<K> {
  
  // Tracks the current set of values for a particular set of objects.
  private final Map<K, InstantAndData> previousValues;

  // How far backwards the values are still valid.
  private final Duration tolerance;

  /**
   * value holds average times count, so sums weight each reading by its count.
   */
  private static class InstantAndData {
    Instant timestamp;
    double value;
    long count;
  }
  
  /**
   * Set on the first new key and never cleared, even when remove empties the map.
   */
  private boolean empty = true;

  public GaugeValueAggregator(Duration tolerance) {
    this(tolerance, Maps.<K, Object>newHashMap());
  }

  /**
   * A non-empty map fails with IllegalArgumentException; the map is cast unchecked and used
   * directly as the store.
   */
  @SuppressWarnings("rawtypes")
  public GaugeValueAggregator(Duration tolerance, Map<K, Object> backingMap) {
    Preconditions.checkArgument(backingMap.isEmpty());
    Map<K, InstantAndData> previousValues = (Map) backingMap;
    this.previousValues = previousValues;
    this.tolerance = tolerance;
  }

  @Override
  public synchronized void push(K key, Instant timestamp, double value) {
    push(key, timestamp, value, 1);
  }
  
  @Override
  public synchronized void push(K key, Instant timestamp, double average, long count) {
    // E.g. average 2.5 over 4 samples stores 10.
    double value = average * count;
    InstantAndData previous = previousValues.get(key);
    if (previous != null) {
      if (previous.timestamp.isAfter(timestamp)) {
        // ignore the incoming data, since it's old
        return;
      }
    } else {
      previous = new InstantAndData();
      previousValues.put(key, previous);
      empty = false;
    }
    previous.timestamp = timestamp;
    previous.value = value;
    previous.count = count;
  }
  
  @Override
  public boolean isEmpty() {
    return empty;
  }
  
  @Override
  public synchronized double getAggregate(Instant timestamp) {
    double aggregate = 0;
    List<K> toRemove = Lists.newArrayList();

    for (Map.Entry<K, InstantAndData> e : previousValues.entrySet()) {
      InstantAndData val = e.getValue();
      // A reading is live while timestamp plus tolerance is strictly after the query time: with
      // 60s tolerance, a reading at 100s counts at 159s but is dropped at 160s.
      if (val.timestamp.plus(tolerance).isAfter(timestamp)) {
        aggregate += val.value;
      } else {
        // The stale data is removed.
        toRemove.add(e.getKey());
      }
    }
    
    // Keys are removed after the loop so the map is not changed while its entries are iterated.
    previousValues.keySet().removeAll(toRemove);
    return aggregate;
  }
  
  
  public synchronized double getAverage(Instant timestamp) {
    double total = 0;
    int population = 0;

    for (InstantAndData val : previousValues.values()) {
      if (val.timestamp.plus(tolerance).isAfter(timestamp)) {
        total += val.value;
        population += val.count;
      }
    }
    // E.g. totals 6 (count 3) and 4 (count 1) give 10 / 4 = 2.5; no live readings give 0.
    return population == 0 ? 0 : total / (double) population;
  }

  public synchronized double getMedian(Instant timestamp) {
    int count = 0;
    double[] values = new double[previousValues.values().size()];

    for (InstantAndData val : previousValues.values()) {
      if (val.timestamp.plus(tolerance).isAfter(timestamp)) {
        // Each key contributes its own average; a zero count yields 0 instead of dividing.
        values[count++] = val.count == 0 ? 0 : val.value / val.count;
      }
    }

    if (count == 0) {
      // No data which applied.
      return 0.0d;
    } else {
      // Only the filled prefix is sorted; e.g. 9, 1, 5, 2 sort to 1, 2, 5, 9 and give (2 + 5) / 2
      // = 3.5.
      Arrays.sort(values, 0, count);
      if (count % 2 == 1) {
        return values[(count - 1) / 2];
      } else {
        return 0.5d * (values[(count / 2) - 1] + values[count / 2]);
      }
    }
  }

  @Override
  public synchronized void remove(K key) {
    previousValues.remove(key);
  }
  
  @VisibleForTesting
  public synchronized Instant getLastTimestamp(K key) {
    InstantAndData v = previousValues.get(key);
    if (v == null) {
      return null;
    } else {
      return v.timestamp;
    }
  }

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

}
