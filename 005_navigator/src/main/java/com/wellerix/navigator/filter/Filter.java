package com.wellerix.navigator.filter;

/**
 * Decides whether an audit event is kept.
 */
public interface Filter {
  /** True if the event is kept (stored and published), false if it is discarded. */
  boolean accept(Object event);
}
