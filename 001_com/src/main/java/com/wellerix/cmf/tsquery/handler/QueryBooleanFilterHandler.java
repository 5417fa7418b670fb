/*
 * Base for leaf handlers that test a boolean attribute: the subclass reads the attribute, and this
 * class compares it with the filter's value under = or !=.
 */
package com.wellerix.cmf.tsquery.handler;

import com.wellerix.cmf.tsquery.Comparator;
import com.wellerix.cmf.tsquery.FilterEntityAttribute;
import com.wellerix.cmf.tsquery.QueryException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * Compares a boolean attribute with a value ({@code true}, else false), using = or !=.
 */
public abstract class QueryBooleanFilterHandler<T> implements BooleanFilterHandler<T> {

  protected final FilterEntityAttribute filter;
  private final boolean expected;

  public QueryBooleanFilterHandler(FilterEntityAttribute filter) {
    this.filter = Preconditions.checkNotNull(filter);
    // Other operators are refused at construction, so satisfiesFilter only ever sees EQUAL or
    // NOT_EQUAL.
    if (filter.getOp() != Comparator.EQUAL && filter.getOp() != Comparator.NOT_EQUAL) {
      throw new QueryException("tsquery.error.invalid_operator",
          ImmutableList.of(filter.getFilterExpression(), filter.getOp().name()));
    }
    // Boolean.parseBoolean gives true only for "true" in any case, so any other text, even "yes",
    // counts as false.
    this.expected = Boolean.parseBoolean(filter.getValue());
  }

  /** The attribute of the object. */
  public abstract boolean getValue(T object, String filterPredicate);

  @Override
  public boolean satisfiesFilter(T t) {
    boolean matches = getValue(t, filter.getPredicate()) == expected;
    // Example: with the value false and the operator !=, an object whose attribute is true has
    // matches false, and inverting it lets the object pass.
    return filter.getOp() == Comparator.EQUAL ? matches : !matches;
  }
}
