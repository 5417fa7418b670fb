package com.wellerix.cmon.firehose;

/**
 * Base of the synthetic time series generators: a generator covers the time range from startTime
 * to endTime (ms since the epoch) and gives one sample for a timestamp in it.
 *
 * @param <T> the type of the samples
 */
public abstract class TimeSeriesGenerator<T> {

  protected final long startTime;
  protected final long endTime;

  public TimeSeriesGenerator(long startTime, long endTime) {
    this.startTime = startTime;
    this.endTime = endTime;
  }

  /** The sample at the given timestamp (ms since the epoch). */
  public abstract T getSampleAt(long timestamp);
}
