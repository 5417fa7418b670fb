package com.wellerix.cmf.tsquery;

/**
 * An hour predicate with an hour outside 0..23. Not a {@link QueryException}: the request
 * handler reports it with its own error type.
 */
public class InvalidHourPredicateValue extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * The message is kept as given; no bundle key is attached.
   */
  public InvalidHourPredicateValue(String message) {
    super(message);
  }
}
