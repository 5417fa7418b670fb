/*
 * Holds an is-null or is-not-null test on one attribute; the constructor refuses a null attribute
 * name or expression text, and the getters return the attribute, which of the two forms was
 * written, and the original text.
 */
package com.wellerix.cmf.tsquery;

import com.google.common.base.Preconditions;

/**
 * {@code attribute is null} or {@code attribute is not null}.
 */
public class IsNullFilter extends Filter {

  private final String predicate;
  private final boolean shouldBeNull;
  private final String expression;

  public IsNullFilter(String predicate, boolean shouldBeNull, String expression) {
    super(FilterType.IS_NULL);
    this.predicate = Preconditions.checkNotNull(predicate);
    this.shouldBeNull = shouldBeNull;
    this.expression = Preconditions.checkNotNull(expression);
  }

  public String getPredicate() {
    return predicate;
  }

  public boolean getShouldBeNull() {
    return shouldBeNull;
  }

  @Override
  public String getFilterExpression() {
    return expression;
  }
}
