package com.wellerix.cmf.tsquery.time;

import com.google.common.base.Preconditions;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.Interval;
import org.joda.time.Period;

/**
 * {@code starting at <time>}, {@code ending at <time>} and {@code duration <duration>}. A time is
 * milliseconds since the epoch, an ISO-8601 date-time, {@code $START_TIME} or {@code $END_TIME};
 * a duration is an ISO-8601 period or {@code $DURATION}. The variables stand for the request's
 * window.
 */
public class TimePredicate {

  static final String START_TIME_VARIABLE = "$START_TIME";
  static final String END_TIME_VARIABLE = "$END_TIME";
  static final String DURATION_VARIABLE = "$DURATION";

  private final String start;
  private final String end;
  private final String duration;

  /** Each part is the value as written, or null when the query has none. */
  public TimePredicate(String start, String end, String duration) {
    this.start = start;
    this.end = end;
    this.duration = duration;
  }

  /**
   * The window the predicate asks for. A missing start is the end minus the duration, else the
   * default start; a missing end is the start plus the duration, else the default end.
   */
  public Interval calculateInterval(Instant defaultStart, Instant defaultEnd) {
    Preconditions.checkNotNull(defaultStart);
    Preconditions.checkNotNull(defaultEnd);
    // Each part is parsed before the defaults are filled in, and any of them can throw
    // InvalidTimeFormatException.
    Instant startTime = null == start ? null : parseTime(start, defaultStart, defaultEnd);
    Instant endTime = null == end ? null : parseTime(end, defaultStart, defaultEnd);
    Duration length = null == duration ? null : parseDuration(duration, defaultStart, defaultEnd);

    if (null == startTime) {
      // The end minus the duration is used only when both are given. Example: end 12:00 with PT1H
      // gives a start of 11:00.
      startTime = (null != endTime && null != length) ? endTime.minus(length) : defaultStart;
    }
    if (null == endTime) {
      // This runs after the start is settled, so with only a duration the window begins at the
      // default start. Example: PT1H gives the default start plus one hour.
      endTime = null != length ? startTime.plus(length) : defaultEnd;
    }
    // A start equal to the end is allowed and gives an empty interval.
    if (startTime.isAfter(endTime)) {
      throw new StartTimeAfterEndTimeException(startTime, endTime);
    }
    return new Interval(startTime, endTime);
  }

  private static Instant parseTime(String value, Instant defaultStart, Instant defaultEnd) {
    // The variables match in any case, so $start_time works.
    if (START_TIME_VARIABLE.equalsIgnoreCase(value)) {
      return defaultStart;
    } else if (END_TIME_VARIABLE.equalsIgnoreCase(value)) {
      return defaultEnd;
    }
    try {
      // A value made only of digits is always read as milliseconds since the epoch, never as an
      // ISO year.
      return new Instant(Long.parseLong(value));
    } catch (NumberFormatException e) {
      // not milliseconds: try a date-time
    }
    try {
      return Instant.parse(value);
    } catch (IllegalArgumentException e) {
      throw new InvalidTimeFormatException(value);
    }
  }

  private static Duration parseDuration(String value, Instant defaultStart, Instant defaultEnd) {
    if (DURATION_VARIABLE.equalsIgnoreCase(value)) {
      // The length of the default window.
      return new Duration(defaultStart, defaultEnd);
    }
    try {
      // A bare number is a length in milliseconds.
      return new Duration(Long.parseLong(value));
    } catch (NumberFormatException e) {
      // not milliseconds: try a period
    }
    try {
      // toStandardDuration throws UnsupportedOperationException for periods with years or months,
      // so P1M fails. Weeks and days count as fixed lengths. Example: PT90M gives 5400000 ms.
      return Period.parse(value).toStandardDuration();
    } catch (IllegalArgumentException | UnsupportedOperationException e) {
      throw new InvalidTimeFormatException(value);
    }
  }
}
