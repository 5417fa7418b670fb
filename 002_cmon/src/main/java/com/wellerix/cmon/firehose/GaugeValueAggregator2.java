package com.wellerix.cmon.firehose;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Implements an aggregator where each input value overrides the previous value
 * for its key. For example, if you push 1 at t=0, 2 at t=1, 3 at t=2 for one key,
 * you get 3 ( the last value ) @ t=4, etc.
 *
 */
public class GaugeValueAggregator2<K> implements ValueAggregator<K> {
  /**
   * Logs under the CounterValueAggregator logger name.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(CounterValueAggregator.class);

  private static class InstantAndData {
    Instant      timestamp;
    double       value;
    long         count;

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("timestamp", timestamp)
          .add("value", value)
          .add("count", count)
          .toString();
    }
  }

  private final Map<K, InstantAndData> previousValues = Maps.newHashMap();

  /** Index of the keys by their timestamp. */
  private final TreeMap<Instant, Set<K>> byTimestamp = new TreeMap<Instant, Set<K>>();

  /** Last known aggregate. */
  private double                       aggregate     = 0;

  /** Last known aggregate count. */
  private int                          count         = 0;

  /** Whether we've ever added a value. */
  private boolean                      empty         = true;

  /** How far backwards in time the values are still valid. */
  private final Duration               tolerance;

  /** The highest timestamp that has been pushed. */
  private Instant                      highestPushedTimestamp;

  /**
   * Limits the past-tolerance warning to once per instance.
   */
  boolean                              warningSent;

  public GaugeValueAggregator2(Duration tolerance) {
    this.tolerance = tolerance;
  }

  @Override
  public synchronized void push(K key, Instant timestamp, double value, long valueCount) {
    // Track the highest timestamp and warn once about values older than the tolerance
    if (highestPushedTimestamp == null) {
      highestPushedTimestamp = timestamp;
    } else {
      // Late values only trigger a warning here; they still go through the normal update below.
      if (highestPushedTimestamp.minus(tolerance).isAfter(timestamp)) {
        if (!warningSent) {
          LOG.warn("Aggregator pushing values back in time past tolerance.");
          warningSent = true;
        }
      } else if (timestamp.isAfter(highestPushedTimestamp)) {
        highestPushedTimestamp = timestamp;
      }
    }

    InstantAndData previous = previousValues.get(key);
    if (previous != null) {
      // An equal timestamp replaces the stored value, so only strictly older pushes are dropped.
      if (previous.timestamp.isAfter(timestamp)) {
        // ignore the incoming data, since it's old
        return;
      } else {
        // Update existing entry
        aggregate = aggregate - (previous.value * previous.count) + (value * valueCount);
        count += valueCount - previous.count;
      }
    } else {
      // Add a new entry
      previous = new InstantAndData();
      previousValues.put(key, previous);
      aggregate += value * valueCount;
      count += valueCount;
      empty = false;
    }

    // Update the previous entry
    if (previous.timestamp != null) {
      // A new entry still has a null timestamp, which is why that case is skipped. An existing key
      // must leave its old timestamp bucket before joining the new one, or checkInvariant fails.
      // The old bucket may be left empty.
      byTimestamp.get(previous.timestamp).remove(key);
    }
    previous.timestamp = timestamp;
    previous.value = value;
    previous.count = valueCount;

    // update the timestamp grouped index
    Set<K> keysAtThisTimestamp = byTimestamp.get(timestamp);
    if (keysAtThisTimestamp == null) {
      keysAtThisTimestamp = Sets.newHashSet();
      byTimestamp.put(timestamp, keysAtThisTimestamp);
    }
    keysAtThisTimestamp.add(key);

    // Clear old entries
    clearOldEntries(timestamp);

  }

  protected synchronized void clearOldEntries(Instant timestamp) {
    // Clear out the entries older than the tolerance.
    final SortedMap<Instant, Set<K>> oldEntries =
        byTimestamp.headMap(timestamp.minus(tolerance));

    for (Set<K> keySet : oldEntries.values()) {
      for (K k : keySet) {
        // byTimestamp is assumed to contain only keys present in previousValues; if not, d is null
        // and this throws.
        InstantAndData d = previousValues.remove(k);
        aggregate -= d.value * d.count;
        count -= d.count;
      }
    }
    oldEntries.clear();

  }

  @Override
  public boolean isEmpty() {
    // Stays false after entries are removed or evicted.
    return empty;
  }

  /**
   * Returns the cached total without evicting stale entries.
   */
  public synchronized double getAggregate() {
    return aggregate;
  }

  @Override
  public synchronized double getAggregate(Instant timestamp) {
    clearOldEntries(timestamp);
    return getAggregate();
  }

  @Override
  public synchronized void remove(K key) {
    InstantAndData iad = previousValues.remove(key);
    if (iad != null) {
      // Remove index by timestamp
      byTimestamp.get(iad.timestamp).remove(key);

      // Update aggregate
      aggregate -= (iad.value * iad.count);
      count -= iad.count;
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
        .add("aggregate", aggregate)
        .add("count", count)
        .toString();
  }

  /**
   * Verify the aggregator invariant - internal consistency of the maps and
   * aggregates.
   */
  @VisibleForTesting
  protected synchronized void checkInvariant() {
    int localCount = 0;
    double localAggregate = 0;

    // Check that every key in previousValues has a corresponding timestamp in
    // byTimestamp
    for (Map.Entry<K, InstantAndData> e : previousValues.entrySet()) {
      // Each key must be listed under its own timestamp.
      Preconditions.checkState(byTimestamp.get(e.getValue().timestamp).contains(e.getKey()));
      localCount += (e.getValue().count);
      localAggregate += (e.getValue().value * e.getValue().count);
    }

    // Check that for every timestamp in byTimestamp, every key is also in
    // previousValues
    for (Map.Entry<Instant, Set<K>> e : byTimestamp.entrySet()) {
      for (K k : e.getValue()) {
        // The reverse direction: every indexed key must exist and carry that timestamp.
        Preconditions.checkState(e.getKey().equals(previousValues.get(k).timestamp));
      }
      Preconditions.checkState(!byTimestamp.isEmpty());
    }

    // Check the aggregate
    Preconditions.checkState(Math.abs(aggregate - localAggregate) < 0.0000001);
    Preconditions.checkState(count == localCount);
  }

  @Override
  public void push(K key, Instant timestamp, double value) {
    push(key, timestamp, value, 1);
  }


  /**
   * Get average value of all the "cached" entries
   *
   * @param minute "now"
   * @return the average, or NaN if there are no entries
   */
  public synchronized double getAverage(Instant minute) {
    // Evicts stale entries first, so the count reflects only live values.
    double total = getAggregate(minute);
    if (count == 0) {
      return Double.NaN;
    }
    // Divides the sum of value times count by the total count, which gives a count-weighted
    // average.
    return total / count;
  }


  @VisibleForTesting
  public synchronized Instant getLastTimestamp(K key) {
    InstantAndData prevValue = previousValues.get(key);
    if (prevValue == null) {
      return null;
    } else {
      return prevValue.timestamp;
    }
  }
}
