package com.wellerix.cmf.tsquery.time;

/**
 * A time or duration of a time predicate that cannot be read. The message is the value.
 */
public class InvalidTimeFormatException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public InvalidTimeFormatException(String value) {
    // The message is the value as written, so the caller can show it.
    super(value);
  }
}
