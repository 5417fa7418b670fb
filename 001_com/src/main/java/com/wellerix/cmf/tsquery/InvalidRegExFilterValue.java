package com.wellerix.cmf.tsquery;

import com.google.common.collect.ImmutableList;

/**
 * An rlike filter whose value is not a regular expression. The message is the value.
 */
public class InvalidRegExFilterValue extends QueryException {

  private static final long serialVersionUID = 1L;

  private final String value;

  public InvalidRegExFilterValue(String value) {
    super("tsquery.error.invalid_regex", ImmutableList.of(value));
    this.value = value;
  }

  /**
   * Reports the bare value, not the key and argument list that the superclass message holds.
   */
  @Override
  public String getMessage() {
    return value;
  }
}
