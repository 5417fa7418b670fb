package com.wellerix.cmf.tsquery.handler;

/**
 * Decides whether an object passes a filter.
 */
public interface BooleanFilterHandler<T> {

  /**
   * True when t passes. And and Or handlers stop early, so not every child is always called.
   */
  boolean satisfiesFilter(T t);
}
