package com.wellerix.cmf.tsquery;

import com.google.common.collect.ImmutableList;

/**
 * A query nested deeper than the configured limit.
 */
public class TooManyNestedParenthesisQueryException extends QueryException {

  private static final long serialVersionUID = 1L;

  public TooManyNestedParenthesisQueryException() {
    // The error takes no arguments; its key alone says what went wrong.
    super("tsquery.error.too_many_nested_levels", ImmutableList.<String>of());
  }
}
