/*
 * Combines child handlers with a logical OR, testing them in list order and stopping at the first
 * one that accepts the object.
 */
package com.wellerix.cmf.tsquery.handler;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Passes an object that passes any of its filters.
 */
public class BooleanOrFilterHandler<T> implements BooleanFilterHandler<T> {

  private final List<BooleanFilterHandler<T>> filters;

  public BooleanOrFilterHandler(List<BooleanFilterHandler<T>> filters) {
    // An empty list is refused with IllegalArgumentException, and the copy keeps later changes to
    // the caller's list from reaching this handler.
    Preconditions.checkArgument(!filters.isEmpty());
    this.filters = ImmutableList.copyOf(filters);
  }

  @Override
  public boolean satisfiesFilter(T t) {
    for (BooleanFilterHandler<T> filter : filters) {
      if (filter.satisfiesFilter(t)) {
        return true;
      }
    }
    return false;
  }
}
