package com.wellerix.cmon.firehose;

import org.joda.time.Instant;

/**
 * Aggregates keyed double values over time; each key acts as a separate source that can be
 * removed.
 */
public interface ValueAggregator<K> {

  /**
   * Add a data point.
   * @param key
   * @param time
   * @param value
   */
  public void push(K key, Instant time, double value);

  /**
   * Add a data point.
   * @param key
   * @param time
   * @param value
   * @param stdInputSize count of entities inserted at this key, assumes at least 1
   */
  public void push(K key, Instant time, double value, long stdInputSize);

  /**
   * Fetch an aggregated value.
   * @param time
   * @return The aggregated value of all _relevant_ tuples in the aggregation window, or if no
   * window specified, all values.
   */
  public double getAggregate(Instant time);

  /**
   * Remove a "source."
   * @param key
   */
  public void remove(K key);

  /**
   * True iff there are no values being tracked.
   */
  public boolean isEmpty();
}
