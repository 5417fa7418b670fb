package com.wellerix.cmon.tstore.leveldb;

import com.google.common.base.Preconditions;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * RawCounterDataPointResult is an implementation for the raw
 * counter data points. When reporting for instance a value
 * for a Counter of the derived type then we return the computed
 * rate based on that
 */
public class RawCounterDataPointResult extends RawDataPointResult {
  /**
   * Must be strictly positive; getValue() divides by it.
   */
  private Duration timeDelta;  // How much time has elapsed
  private double counterDelta; // The delta. For instance 200 completed jobs
  private double counterValue; // The counter value, the actual raw value which is stored in LevelDB

  public RawCounterDataPointResult(Instant timestamp, double counterValue,
                                   double counterDelta, Duration timeDelta) {
    super(timestamp);
    Preconditions.checkNotNull(timeDelta);
    Preconditions.checkArgument(timeDelta.isLongerThan(Duration.ZERO));
    this.counterDelta = counterDelta;
    this.counterValue = counterValue;
    this.timeDelta = timeDelta;
  }

  // rate per second
  @Override
  public double getValue() {
    // Converts milliseconds to seconds. For example, a delta of 200 over 100000 ms gives 2.0 per
    // second.
    double timeDeltaSec = this.timeDelta.getMillis() / 1000.0;
    return this.counterDelta / timeDeltaSec;
  }

  public double getCounterRate() {
    return getValue();
  }

  /**
   * The raw stored counter is what gets written or exported, not the computed rate.
   */
  @Override
  public double getValueWritten() {
    return counterValue;
  }

  public double getCounterValue() {
    return counterValue;
  }

  @Override
  public Double getSampleCounterValue() {
    return counterValue;
  }

  public double getCounterDelta() {
    return counterDelta;
  }

  public Duration getTimeDelta() {
    return timeDelta;
  }
}
