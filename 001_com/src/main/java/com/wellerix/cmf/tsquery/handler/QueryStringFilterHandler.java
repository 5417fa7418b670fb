/*
 * Base for leaf handlers that test a string attribute: the constructor checks the operator and,
 * for rlike, compiles the value once as a regular expression, and satisfiesFilter applies that
 * test to the subclass's reading.
 */
package com.wellerix.cmf.tsquery.handler;

import com.wellerix.cmf.tsquery.Comparator;
import com.wellerix.cmf.tsquery.FilterEntityAttribute;
import com.wellerix.cmf.tsquery.InvalidRegExFilterValue;
import com.wellerix.cmf.tsquery.QueryException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Compares a string attribute with =, != or rlike. An object without the attribute passes no
 * comparison.
 */
public abstract class QueryStringFilterHandler<T> implements BooleanFilterHandler<T> {

  protected final FilterEntityAttribute filter;
  private final Pattern pattern;

  public QueryStringFilterHandler(FilterEntityAttribute filter) {
    this.filter = Preconditions.checkNotNull(filter);
    switch (filter.getOp()) {
    case EQUAL:
    case NOT_EQUAL:
      // The pattern stays null for = and !=, and satisfiesFilter reads it only under RLIKE.
      pattern = null;
      break;
    case RLIKE:
      try {
        pattern = Pattern.compile(filter.getValue());
      } catch (PatternSyntaxException e) {
        // A bad regular expression fails at construction as InvalidRegExFilterValue rather than
        // PatternSyntaxException.
        throw new InvalidRegExFilterValue(filter.getValue());
      }
      break;
    default:
      throw new QueryException("tsquery.error.invalid_operator",
          ImmutableList.of(filter.getFilterExpression(), filter.getOp().name()));
    }
  }

  /** The attribute of the object, or null. */
  public abstract String getValue(T object, String filterPredicate);

  @Override
  public boolean satisfiesFilter(T t) {
    String value = getValue(t, filter.getPredicate());
    // A missing attribute fails all three operators, != included.
    if (null == value) {
      return false;
    }
    if (filter.getOp() == Comparator.RLIKE) {
      // matches() needs the whole value to match, so rlike "ab" does not pass "cab".
      return pattern.matcher(value).matches();
    }
    // Equality is exact and case-sensitive.
    boolean equal = value.equals(filter.getValue());
    return filter.getOp() == Comparator.EQUAL ? equal : !equal;
  }
}
