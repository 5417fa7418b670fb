package com.wellerix.cmf.tsquery.time;

import org.joda.time.Instant;

/**
 * A time predicate whose start is after its end. The message is {@code start - end}.
 */
public class StartTimeAfterEndTimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public StartTimeAfterEndTimeException(Instant start, Instant end) {
    // Each side is printed by Instant.toString, in ISO-8601 form.
    super(start.toString() + " - " + end.toString());
  }
}
