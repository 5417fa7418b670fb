package com.wellerix.enterprise;

/**
 * Implemented by metric descriptions that need an id for translation.
 */
public interface MetricDescription {

  /**
   * Every metric must have an Id that is unique to that
   * metric within a class implementing a metric description,
   * for translation purposes.
   */
  public int getUniqueMetricId();
}
