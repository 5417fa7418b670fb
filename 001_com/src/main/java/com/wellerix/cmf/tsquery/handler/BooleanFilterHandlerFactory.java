package com.wellerix.cmf.tsquery.handler;

import com.wellerix.cmf.tsquery.Filter;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Builds the handler tree of a filter tree; subclasses make the leaves.
 */
public abstract class BooleanFilterHandlerFactory<T> {

  /** The handler of a leaf filter (an attribute comparison or null test). */
  public abstract BooleanFilterHandler<T> getLeafFilterHandler(Filter filter);

  /**
   * @throws ExceededMaxFilterDepthException if the filter is nested deeper than
   *     {@code maxDepth}
   */
  public BooleanFilterHandler<T> getBooleanFilterHandler(Filter filter, int maxDepth) {
    // The root is at depth 0. Example: a and (b or c) puts b at depth 2, so it needs maxDepth 2 or
    // more. With maxDepth 0 only a single leaf passes.
    return getBooleanFilterHandler(filter, 0, maxDepth);
  }

  private BooleanFilterHandler<T> getBooleanFilterHandler(Filter filter, int depth,
      int maxDepth) {
    Preconditions.checkNotNull(filter);
    // The depth is checked before the leaf test, so a leaf that is too deep also fails.
    if (depth > maxDepth) {
      throw new ExceededMaxFilterDepthException(maxDepth);
    }
    // Any type other than AND or OR goes to the subclass as a leaf.
    if (!filter.getType().isAndFilterType() && !filter.getType().isOrFilterType()) {
      return getLeafFilterHandler(filter);
    }
    // An AND or OR without children makes the handler's constructor throw
    // IllegalArgumentException.
    List<BooleanFilterHandler<T>> children = Lists.newArrayList();
    for (Filter child : filter.getFilters()) {
      children.add(getBooleanFilterHandler(child, depth + 1, maxDepth));
    }
    if (filter.getType().isAndFilterType()) {
      return new BooleanAndFilterHandler<T>(children);
    }
    return new BooleanOrFilterHandler<T>(children);
  }
}
