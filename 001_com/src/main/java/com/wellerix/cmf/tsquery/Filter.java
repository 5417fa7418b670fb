package com.wellerix.cmf.tsquery;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A node of the filter tree of a tsquery's WHERE clause.
 */
public abstract class Filter {

  public enum FilterType {
    AND,
    OR,
    ENTITY,
    NON_ENTITY,
    IS_NULL;

    public boolean isAndFilterType() {
      return this == AND;
    }

    public boolean isOrFilterType() {
      return this == OR;
    }

    public boolean isNonEntityFilterType() {
      return this == NON_ENTITY;
    }
  }

  private final FilterType type;

  protected Filter(FilterType type) {
    this.type = Preconditions.checkNotNull(type);
  }

  public FilterType getType() {
    return type;
  }

  /** The children of an AND or OR node; empty for a leaf. */
  public List<Filter> getFilters() {
    // collectLeaves treats any node with no children as a leaf, including an AND or OR whose list
    // is empty.
    return ImmutableList.of();
  }

  /** The filter as text. */
  public abstract String getFilterExpression();

  /** The leaves of this tree of the given type, left to right. */
  public List<Filter> computeLeafFiltersWithType(FilterType leafType) {
    Preconditions.checkNotNull(leafType);
    List<Filter> ret = Lists.newArrayList();
    collectLeaves(this, leafType, ret);
    return ret;
  }

  /**
   * Depth first, so leaves come out left to right as written.
   */
  private static void collectLeaves(Filter filter, FilterType leafType, List<Filter> ret) {
    if (filter.getFilters().isEmpty()) {
      if (filter.getType() == leafType) {
        ret.add(filter);
      }
      return;
    }
    for (Filter child : filter.getFilters()) {
      collectLeaves(child, leafType, ret);
    }
  }

  /** The entity attribute filters of this tree on the given attribute (case-insensitive). */
  public List<FilterEntityAttribute> computeFiltersWithPredicate(String predicate) {
    Preconditions.checkNotNull(predicate);
    List<FilterEntityAttribute> ret = Lists.newArrayList();
    for (Filter leaf : computeLeafFiltersWithType(FilterType.ENTITY)) {
      // Every ENTITY leaf is taken to be a FilterEntityAttribute.
      FilterEntityAttribute attribute = (FilterEntityAttribute) leaf;
      // The match ignores case: roleType finds ROLETYPE.
      if (attribute.getPredicate().equalsIgnoreCase(predicate)) {
        ret.add(attribute);
      }
    }
    return ret;
  }

  @Override
  public String toString() {
    return getFilterExpression();
  }
}
