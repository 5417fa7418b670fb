/*
 * Persistent data point tying a timestamped metric value to a DbActivity series. The full
 * constructor fills the series reference plus the timestamp, metricId and value fields inherited
 * from AbstractDataPoint, and toString prints all four. The empty constructor leaves them at
 * defaults for later population.
 */
package com.wellerix.cmon.tstore.db;

import com.wellerix.cmon.tree.db.DbActivity;
import com.google.common.base.MoreObjects;

import org.joda.time.Instant;

/**
 * Persistent version of a time-series data point.
 */
public class DbActivityPoint extends AbstractDataPoint {

  private DbActivity seriesId;

  public DbActivityPoint() {
  }

  public DbActivityPoint(DbActivity seriesId, Instant timestamp, int metricId,
      double value) {
    this.seriesId = seriesId;
    this.timestamp = timestamp;
    this.metricId = metricId;
    this.value = value;
  }

  public void setSeriesId(DbActivity seriesId) {
    this.seriesId = seriesId;
  }

  public DbActivity getSeriesId() {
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
