package com.wellerix.cmon.firehose;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * An aggregator that reports the median of the pushed values, counting each
 * push as a single sample.
 */
public class MedianValueAggregator<K> extends GaugeValueAggregator<K> {
  public MedianValueAggregator(Duration tolerance) {
    super(tolerance);
  }

  @Override
  public synchronized void push(K key, Instant timestamp, double average, long count) {
    // The caller's count is replaced with 1 so each push weighs equally in the median, however
    // many raw samples it averaged.
    super.push(key, timestamp, average, 1);
  }

  @Override
  public synchronized double getAggregate(Instant timestamp) {
    // Delegates to the parent's median over values stored within the tolerance of the timestamp.
    return getMedian(timestamp);
  }
}
