package com.wellerix.ipe;

import com.google.common.base.Preconditions;

import org.joda.time.Instant;

/**
 * One value of a profile time series at a point in time.
 */
public class TimedDataPoint {
  private final Instant timestamp;
  private final double value;

  public TimedDataPoint(Instant timestamp, double value) {
    // The timestamp is required; the value is not checked and may be NaN.
    Preconditions.checkNotNull(timestamp);
    this.timestamp = timestamp;
    this.value = value;
  }

  public Instant getTimestamp() {
    return timestamp;
  }

  public double getValue() {
    return value;
  }
}
