package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.google.common.base.Preconditions;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Base class for dataPoint data being returned. Subclasses
 * will expose the data differently depending on what is being reported
 * For example in the case of a counter, a number of derived values
 * are computed and returned, like counter rate etc.
 */
public abstract class RawDataPointResult extends TimeSeriesDataStore.DataPoint {
  private final Instant timestamp;

  public static RawGaugeDataPointResult createGauge(Instant timestamp, double value) {
    Preconditions.checkNotNull(timestamp);
    return new RawGaugeDataPointResult(timestamp, value);
  }

  public static RawCounterDataPointResult createCounter(Instant timestamp,
          double counterValue, double counterDelta, Duration timeDelta) {
    Preconditions.checkNotNull(timestamp);
    Preconditions.checkNotNull(timeDelta);
    // Repeats the constructor's check so a bad argument fails here, before construction begins.
    Preconditions.checkArgument(timeDelta.isLongerThan(Duration.ZERO));
    return new RawCounterDataPointResult(timestamp, counterValue, counterDelta, timeDelta);
  }

  protected RawDataPointResult(Instant timestamp) {
    Preconditions.checkNotNull(timestamp);
    this.timestamp = timestamp;
  }

  @Override
  public Instant getTimestamp() {
    return this.timestamp;
  }

  /**
   * Returns whether the dataPoint is a counter type. This is useful
   * for the case when say a time series data is exported. This is because
   * we should export the raw counter value instead of the computed rate.
   */
  public boolean isCounter() {
    // Counters export the raw value rather than the rate; see getValueWritten.
    return this instanceof RawCounterDataPointResult;
  }

  public boolean isGauge() {
    return this instanceof RawGaugeDataPointResult;
  }

  /**
   * Throws IllegalArgumentException for any point that is not a raw counter, gauges included.
   */
  static RawCounterDataPointResult getRawCounterPoint(TimeSeriesDataStore.DataPoint dp) {
    Preconditions.checkNotNull(dp);
    Preconditions.checkArgument(dp instanceof RawCounterDataPointResult);
    return (RawCounterDataPointResult)dp;
  }

  public static double getCounterRate(TimeSeriesDataStore.DataPoint dp) {
    return getRawCounterPoint(dp).getCounterRate();
  }

  public static double getCounterValue(TimeSeriesDataStore.DataPoint dp) {
    return getRawCounterPoint(dp).getCounterValue();
  }

  public static double getCounterDelta(TimeSeriesDataStore.DataPoint dp) {
    return getRawCounterPoint(dp).getCounterDelta();
  }

  public static Duration getTimeDelta(TimeSeriesDataStore.DataPoint dp) {
    return getRawCounterPoint(dp).getTimeDelta();
  }
}
