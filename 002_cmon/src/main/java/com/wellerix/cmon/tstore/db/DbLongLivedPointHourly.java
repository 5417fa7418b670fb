/*
 * Summary point for a DbLongLivedTimeSeriesId spanning startTs to endTs, holding average, minimum
 * and maximum in fields inherited from AbstractDataPointSummarized. It defines no toString of its
 * own.
 */
package com.wellerix.cmon.tstore.db;

import org.joda.time.Instant;

/**
 * Summarized data point for long lived entities.
 */
public class DbLongLivedPointHourly extends AbstractDataPointSummarized {

  private DbLongLivedTimeSeriesId seriesId;

  public DbLongLivedPointHourly() {

  }

  public DbLongLivedPointHourly(DbLongLivedTimeSeriesId seriesId, Instant startTs,
      Instant endTs, int metricId, Double average, Double minimum, Double maximum) {
    this.seriesId = seriesId;
    this.startTs = startTs;
    this.endTs = endTs;
    this.metricId = metricId;
    // The average is stored in the inherited value field, so readers of value get the interval
    // mean.
    this.value = average;
    this.minimum = minimum;
    this.maximum = maximum;
  }

  public void setSeriesId(DbLongLivedTimeSeriesId seriesId) {
    this.seriesId = seriesId;
  }

  public DbLongLivedTimeSeriesId getSeriesId() {
    return this.seriesId;
  }
}
