package com.wellerix.cmf.tsquery;

import com.google.common.collect.ImmutableList;

/**
 * A function used where it cannot be; {@link #getExpression()} is the call as written.
 */
public class InvalidTsqueryFunction extends QueryException {

  private static final long serialVersionUID = 1L;

  private final String expression;

  public InvalidTsqueryFunction(String expression) {
    // The call text is both the bundle argument and the value that getExpression returns.
    super("tsquery.error.invalid_function", ImmutableList.of(expression));
    this.expression = expression;
  }

  public String getExpression() {
    return expression;
  }
}
