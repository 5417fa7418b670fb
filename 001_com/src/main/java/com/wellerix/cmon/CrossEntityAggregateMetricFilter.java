/*
 * Declares a test on a source entity type, a target entity type, a metric and an aggregation kind,
 * with a shared instance that matches nothing.
 */
package com.wellerix.cmon;

/**
 * Filter used to control CrossEntityAggregateMetricBuilder behavior.
 */
public interface CrossEntityAggregateMetricFilter {

  /** Total vs. statistical aggregation.
   */
  public enum Type {
    TOTAL,
    STATISTICAL
  }

  boolean matches(TimeSeriesEntityType sourceType, TimeSeriesEntityType targetType,
      MetricInfo metric, Type aggregationType);
  
  /**
   * Returns false for every input, so as a blacklist it blocks no aggregate.
   */
  CrossEntityAggregateMetricFilter NEVER_MATCHES =
    new CrossEntityAggregateMetricFilter() {
      @Override
      public boolean matches(TimeSeriesEntityType sourceType,
          TimeSeriesEntityType targetType, MetricInfo metric,
          CrossEntityAggregateMetricFilter.Type aggregationType) {
        return false;
      }
    };
}
