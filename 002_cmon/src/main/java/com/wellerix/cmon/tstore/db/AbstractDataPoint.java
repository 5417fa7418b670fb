package com.wellerix.cmon.tstore.db;

import com.wellerix.cmon.tstore.TimeSeriesDataStore;

import org.joda.time.Instant;

/**
 * Base of the persistent data points: one value of one metric at one time. The value is boxed, as
 * the rows may hold no value.
 */
public abstract class AbstractDataPoint extends TimeSeriesDataStore.DataPoint {

  protected Instant timestamp;
  protected int metricId;
  /**
   * Boxed so that a row with no value reads as null rather than 0.
   */
  protected Double value;

  @Override
  public Instant getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Instant timestamp) {
    this.timestamp = timestamp;
  }

  public int getMetricId() {
    return metricId;
  }

  public void setMetricId(int metricId) {
    this.metricId = metricId;
  }

  @Override
  public double getValue() {
    // A missing value is reported as NaN, so callers must test with Double.isNaN rather than
    // compare with null.
    return value == null ? Double.NaN : value;
  }

  public void setValue(Double value) {
    this.value = value;
  }
}
