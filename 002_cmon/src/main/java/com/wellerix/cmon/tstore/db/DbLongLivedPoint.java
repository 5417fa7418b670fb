/*
 * Persistent data point stored against a DbLongLivedTimeSeriesId. The full constructor fills the
 * series reference plus the timestamp, metricId and value fields inherited from AbstractDataPoint,
 * taking the value as a boxed Double. toString prints all four fields, and the empty constructor
 * leaves them at their defaults.
 */
package com.wellerix.cmon.tstore.db;

import com.google.common.base.MoreObjects;

import org.joda.time.Instant;

/**
 * Data point for long lived entities.
 */
public class DbLongLivedPoint extends AbstractDataPoint {

  private DbLongLivedTimeSeriesId seriesId;

  public DbLongLivedPoint() {
  }

  public DbLongLivedPoint(DbLongLivedTimeSeriesId seriesId, Instant timestamp,
      int metricId, Double value) {
    this.seriesId = seriesId;
    this.timestamp = timestamp;
    this.metricId = metricId;
    this.value = value;
  }

  public void setSeriesId(DbLongLivedTimeSeriesId seriesId) {
    this.seriesId = seriesId;
  }

  public DbLongLivedTimeSeriesId getSeriesId() {
    return this.seriesId;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("seriesId", seriesId)
        .add("timestamp", timestamp)
        .add("metricId", metricId)
        .add("value", value)
        .toString();
  }
}
