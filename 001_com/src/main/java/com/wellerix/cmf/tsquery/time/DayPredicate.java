package com.wellerix.cmf.tsquery.time;

import com.wellerix.cmf.tsquery.QueryException;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Set;

/**
 * {@code day in (d1, d2, ...)}: keep the points whose day of the week is listed, Monday being 1
 * and Sunday 7.
 */
public class DayPredicate {

  /** Rollups whose points fall on a single day, so that the predicate can apply to them. */
  public static final ImmutableSet<LDBTimeSeriesRollup> SUPPORTED_ROLLUPS = ImmutableSet.of(
      LDBTimeSeriesRollup.RAW, LDBTimeSeriesRollup.TEN_MINUTELY, LDBTimeSeriesRollup.HOURLY,
      LDBTimeSeriesRollup.SIX_HOURLY, LDBTimeSeriesRollup.DAILY);

  private final Set<Integer> daysOfWeek;

  /**
   * @throws QueryException if a day is outside 1..7
   */
  public DayPredicate(Collection<Integer> daysOfWeek) {
    // Each day is unboxed, so a null element throws NullPointerException. An empty collection
    // passes the check and gives an empty set.
    for (int day : daysOfWeek) {
      if (day < 1 || day > 7) {
        throw new QueryException("tsquery.error.invalid_day_predicate_value",
            ImmutableList.of(String.valueOf(day)));
      }
    }
    // The copy also removes duplicates: (1, 1, 3) keeps 1 and 3. Later changes to the caller's
    // collection do not reach it.
    this.daysOfWeek = ImmutableSet.copyOf(daysOfWeek);
  }

  public Set<Integer> getDaysOfWeek() {
    return daysOfWeek;
  }
}
