/*
 * Immutable value holding one application's usage figures (used and allocated memory and vcore
 * seconds, used CPU seconds and peak used memory) together with the instant they apply to. Every
 * field is set once in the constructor and read through getters, and equality and hashing cover
 * all seven fields, so two instances built from the same arguments compare equal.
 */
package com.wellerix.cmon.firehose.polling.yarn;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;

import org.joda.time.Instant;

/**
 * YarnHourlyAppUsageData is a holder class to track application usage data.
 *
 */
public class YarnHourlyAppUsageData {
  private final double usedMemorySeconds;
  private final double usedMemoryMax;
  private final double usedCpuSeconds;
  private final double usedVcoreSeconds;
  private final double allocatedMemorySeconds;
  private final double allocatedVcoreSeconds;
  private final Instant usageTimestamp;

  public YarnHourlyAppUsageData(double usedMemorySeconds, double usedMemoryMax,
                                double usedCpuSeconds, double usedVcoreSeconds,
                                double allocatedMemorySeconds, double allocatedVcoreSeconds,
                                long usageTimestamp) {
    this.usedMemorySeconds = usedMemorySeconds;
    this.usedMemoryMax = usedMemoryMax;
    this.usedCpuSeconds = usedCpuSeconds;
    this.usedVcoreSeconds = usedVcoreSeconds;
    this.allocatedMemorySeconds = allocatedMemorySeconds;
    this.allocatedVcoreSeconds = allocatedVcoreSeconds;
    // The timestamp arrives as epoch milliseconds and is wrapped in a Joda Instant, so for example
    // 3600000 becomes one hour after the epoch.
    this.usageTimestamp = new Instant(usageTimestamp);
  }

  public double getUsedMemorySeconds() {
    return this.usedMemorySeconds;
  }

  public double getUsedMemoryMax() {
    return this.usedMemoryMax;
  }

  public double getUsedCpuSeconds() {
    return this.usedCpuSeconds;
  }

  public double getUsedVcoreSeconds() {
    return this.usedVcoreSeconds;
  }

  public double getAllocatedMemorySeconds() {
    return this.allocatedMemorySeconds;
  }

  public double getAllocatedVcoreSeconds() {
    return this.allocatedVcoreSeconds;
  }

  public Instant getUsageTimestamp() {
    return this.usageTimestamp;
  }

  @VisibleForTesting
  @Override
  public int hashCode() {
    // Hashes exactly the seven fields that equals compares, so instances that are equal always
    // produce the same hash code.
    return Objects.hashCode(allocatedMemorySeconds, allocatedVcoreSeconds, usageTimestamp, usedCpuSeconds, usedMemorySeconds, usedMemoryMax, usedVcoreSeconds);
  }

  @VisibleForTesting
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    YarnHourlyAppUsageData other = (YarnHourlyAppUsageData) obj;
    // Objects.equal boxes each double to Double, whose equals compares bit patterns, so NaN equals
    // NaN and 0.0 does not equal -0.0, unlike the == operator.
    return Objects.equal(allocatedMemorySeconds, other.allocatedMemorySeconds)
        && Objects.equal(allocatedVcoreSeconds, other.allocatedVcoreSeconds)
        && Objects.equal(usageTimestamp, other.usageTimestamp)
        && Objects.equal(usedCpuSeconds, other.usedCpuSeconds)
        && Objects.equal(usedMemorySeconds, other.usedMemorySeconds)
        && Objects.equal(usedMemoryMax, other.usedMemoryMax)
        && Objects.equal(usedVcoreSeconds, other.usedVcoreSeconds);
  }

}
