/*
 * A tree node for AND or OR that holds child filters, along with the text it was parsed from.
 */
package com.wellerix.cmf.tsquery;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * An AND or OR of filters. The list of children can be added to.
 */
public class FilterOperator extends Filter {

  private final List<Filter> filters;
  private final String expression;

  public FilterOperator(List<Filter> filters, FilterType type, String expression) {
    super(type);
    Preconditions.checkArgument(type.isAndFilterType() || type.isOrFilterType());
    // The children are copied into a new list that can be changed. Callers can add to getFilters
    // without touching the list they passed in.
    this.filters = Lists.newArrayList(filters);
    this.expression = Preconditions.checkNotNull(expression);
  }

  @Override
  public List<Filter> getFilters() {
    return filters;
  }

  @Override
  public String getFilterExpression() {
    // The text is the one given at construction. It is not rebuilt from the children, so children
    // added later do not show in it.
    return expression;
  }
}
