/*
 * Turns one row of a raw data point query, given as an Object array, into an immutable DataPoint
 * with typed fields. The constructor checks that the first five columns are Numbers in the order
 * id, series id, metric id, epoch-millisecond timestamp and value, then narrows each. equals and
 * hashCode both cover all five fields.
 */
package com.wellerix.cmon.tstore.db;

import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.joda.time.Instant;

/**
 * Wraps a raw data point row (id, series id, metric id, timestamp, value)
 * returned by a SQL query.
 */
public class SqlDbRawDataPointWrapper extends TimeSeriesDataStore.DataPoint {

  private final long id;
  private final int seriesId;
  private final int metricId;
  private final Instant timestamp;
  private final double value;

  /**
   * Columns past the fifth are ignored, and a null column fails its instanceof check with
   * IllegalArgumentException. For example, the row {7L, 3, 12, 1000L, 2.5} yields id 7, seriesId
   * 3, metricId 12, a timestamp one second after the epoch and value 2.5.
   */
  SqlDbRawDataPointWrapper(Object[] fields) {
    Preconditions.checkNotNull(fields);
    Preconditions.checkArgument(fields.length >= 5);
    Preconditions.checkArgument(fields[0] instanceof Number);
    Preconditions.checkArgument(fields[1] instanceof Number);
    Preconditions.checkArgument(fields[2] instanceof Number);
    Preconditions.checkArgument(fields[3] instanceof Number);
    Preconditions.checkArgument(fields[4] instanceof Number);
    id = ((Number)fields[0]).longValue();
    // intValue narrows, so a series or metric id outside int range wraps rather than failing.
    seriesId = ((Number)fields[1]).intValue();
    metricId = ((Number)fields[2]).intValue();
    timestamp = new Instant(((Number)fields[3]).longValue());
    value = ((Number)fields[4]).doubleValue();
  }

  @Override
  public Instant getTimestamp() {
    return timestamp;
  }

  @Override
  public double getValue() {
    return value;
  }

  public long getId() {
    return id;
  }

  public int getSeriesId() {
    return seriesId;
  }

  public int getMetricId() {
    return metricId;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("id", id)
        .add("timestamp", timestamp)
        .add("seriesId", seriesId)
        .add("metricId", metricId)
        .add("value", value)
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof SqlDbRawDataPointWrapper)) {
      return false;
    }
    SqlDbRawDataPointWrapper rhs = (SqlDbRawDataPointWrapper)obj;
    // EqualsBuilder compares doubles by their long bits, so NaN equals NaN while 0.0 and -0.0
    // differ.
    return new EqualsBuilder()
        .append(rhs.id, id)
        .append(rhs.timestamp, timestamp)
        .append(rhs.seriesId, seriesId)
        .append(rhs.metricId, metricId)
        .append(rhs.value, value)
        .isEquals();
  }

  @Override
  public int hashCode() {
    // HashCodeBuilder requires odd non-zero seeds, which 171 and 9999 are. Fields are appended in
    // the same order as in equals, so equal wrappers hash alike.
    return new HashCodeBuilder(171, 9999)
        .append(id)
        .append(timestamp)
        .append(seriesId)
        .append(metricId)
        .append(value)
        .toHashCode();
  }
}
