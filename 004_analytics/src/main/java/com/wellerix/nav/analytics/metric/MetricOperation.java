package com.wellerix.nav.analytics.metric;

/**
 * The operations a metric can perform.
 */
public enum MetricOperation {
  /**
   * Only operation a metric can carry.
   */
  COUNT
}
