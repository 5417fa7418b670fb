package com.wellerix.cmon;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

/**
 * A utility class to track how many times an iteration is performed
 * and to measure the time taken by iterations.
 */
public class IterationCounter {
  @JsonIgnore
  private final Stopwatch sw = Stopwatch.createUnstarted();
  private long count = 0L;

  /**
   * The number of millis spent doing iterations.
   */
  @JsonProperty
  public long getTotalDurationMillis() {
    // Sum of all started-to-stopped intervals, including the one still running.
    return sw.elapsed(TimeUnit.MILLISECONDS);
  }

  /**
   * The number of iterations started.
   */
  public long getCount() {
    return count;
  }

  /**
   * Counts iterations as they start, so an unfinished iteration is already counted. Calling start
   * twice without stop throws from the Stopwatch.
   */
  public void start() {
    sw.start();
    count++;
  }

  public void stop() {
    sw.stop();
  }
}
