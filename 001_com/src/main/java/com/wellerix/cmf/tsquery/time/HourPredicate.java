package com.wellerix.cmf.tsquery.time;

import com.wellerix.cmf.tsquery.InvalidHourPredicateValue;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.google.common.collect.ImmutableSet;

/**
 * {@code hour in [start:end]}: keep the points whose hour of day is in the range, both ends
 * included.
 */
public class HourPredicate {

  /** Rollups whose points fall on a single hour, so that the predicate can apply to them. */
  public static final ImmutableSet<LDBTimeSeriesRollup> SUPPORTED_ROLLUPS = ImmutableSet.of(
      LDBTimeSeriesRollup.RAW, LDBTimeSeriesRollup.TEN_MINUTELY, LDBTimeSeriesRollup.HOURLY);

  private final int startHour;
  private final int endHour;

  /**
   * @throws InvalidHourPredicateValue if an hour is outside 0..23
   */
  public HourPredicate(int startHour, int endHour) {
    // Each end is checked on its own; the constructor does not compare the two.
    checkHour(startHour);
    checkHour(endHour);
    this.startHour = startHour;
    this.endHour = endHour;
  }

  private static void checkHour(int hour) {
    // The midnight hour is 0, so 24 is rejected.
    if (hour < 0 || hour > 23) {
      throw new InvalidHourPredicateValue(String.valueOf(hour));
    }
  }

  public int getStartHour() {
    return startHour;
  }

  public int getEndHour() {
    return endHour;
  }
}
