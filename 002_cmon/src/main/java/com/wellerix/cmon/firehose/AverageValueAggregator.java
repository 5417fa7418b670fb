package com.wellerix.cmon.firehose;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * An aggregator that when aggregates will return the average of the
 * values stored in this bin.
 */
public class AverageValueAggregator<K> extends GaugeValueAggregator<K> {

  public AverageValueAggregator(Duration tolerance) {
    super(tolerance);
  }

  /**
   * Synchronized so that reading the average cannot interleave with other synchronized calls on
   * the same bin.
   */
  @Override
  public synchronized double getAggregate(Instant timestamp) {
    return getAverage(timestamp);
  }
}
