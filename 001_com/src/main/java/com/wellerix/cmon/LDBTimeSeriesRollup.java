package com.wellerix.cmon;

import com.google.common.collect.ImmutableList;

import org.joda.time.Duration;

/**
 * The granularities time-series data is stored at: the raw points and the rollups computed from
 * them, finest first.
 */
public enum LDBTimeSeriesRollup {
  /**
   * Declared finest first, as the type comment says; keep that order when adding a rollup. One RAW
   * point covers one minute.
   */
  RAW(Duration.standardMinutes(1)),
  TEN_MINUTELY(Duration.standardMinutes(10)),
  HOURLY(Duration.standardHours(1)),
  SIX_HOURLY(Duration.standardHours(6)),
  DAILY(Duration.standardDays(1)),
  WEEKLY(Duration.standardDays(7));

  /** Every rollup except RAW, finest first. */
  public static final ImmutableList<LDBTimeSeriesRollup> nonRawRollups =
      ImmutableList.of(TEN_MINUTELY, HOURLY, SIX_HOURLY, DAILY, WEEKLY);

  private final Duration rollupDuration;

  LDBTimeSeriesRollup(Duration rollupDuration) {
    this.rollupDuration = rollupDuration;
  }

  /** The time one point of this rollup covers. */
  public Duration getRollupDuration() {
    return rollupDuration;
  }

  /** The rollup of the given name, in any case; throws IllegalArgumentException for another. */
  public static LDBTimeSeriesRollup fromString(String name) {
    // Example: " hourly " gives HOURLY and ten_minutely gives TEN_MINUTELY. A null name throws
    // NullPointerException.
    return valueOf(name.trim().toUpperCase());
  }

  /** Like fromString, but RAW for a null or unknown name: a read always has a rollup to start from. */
  public static LDBTimeSeriesRollup safeFromString(String name) {
    // Null is handled here because fromString would throw NullPointerException on it.
    if (name == null) {
      return RAW;
    }
    try {
      return fromString(name);
    } catch (IllegalArgumentException e) {
      return RAW;
    }
  }
}
