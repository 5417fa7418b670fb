package com.wellerix.cmon.tstore.db;

import org.joda.time.Instant;

/**
 * Base of the persistent summaries of data points over a time range: the average is the inherited
 * value, beside the minimum and maximum of the range. The summary stands at the start of its range.
 */
public abstract class AbstractDataPointSummarized extends AbstractDataPoint {

  /**
   * This field, not the inherited timestamp, dates the summary.
   */
  protected Instant startTs;
  protected Instant endTs;
  /**
   * Either bound may be null when the row holds no value.
   */
  protected Double minimum;
  protected Double maximum;

  /**
   * Returns the start of the range, ignoring the inherited timestamp field.
   */
  @Override
  public Instant getTimestamp() {
    return startTs;
  }

  public Instant getStartTs() {
    return startTs;
  }

  public void setStartTs(Instant startTs) {
    this.startTs = startTs;
  }

  public Instant getEndTs() {
    return endTs;
  }

  public void setEndTs(Instant endTs) {
    this.endTs = endTs;
  }

  public Double getMinimum() {
    return minimum;
  }

  public void setMinimum(Double minimum) {
    this.minimum = minimum;
  }

  public Double getMaximum() {
    return maximum;
  }

  public void setMaximum(Double maximum) {
    this.maximum = maximum;
  }
}
