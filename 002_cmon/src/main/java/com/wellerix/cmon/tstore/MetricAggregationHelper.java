package com.wellerix.cmon.tstore;

import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.base.Preconditions;

import org.joda.time.Duration;

/**
 * Helper class for creating {@link MetricAggregation} instances.
 */
public class MetricAggregationHelper {
  /**
   * The schema singleton is fetched once at class load and shared by every call.
   */
  private static final MetricSchema metricSchema = CMONSchema.getSingleton();

  /**
   * Creates an aggregation for the given metric and entity type. The aggregation metadata
   * of the metric in the schema, like the gauge metrics to aggregate to, determines the
   * aggregation that is created.
   *
   * @param metric The metric to use when determing the default aggregation type.
   * @param entityType The entity type the metric applies to.
   * @param aggregationTolerance Use an entity only if its last datapoint is newer than
   * the aggregation time minus aggregationTolerance.
   * @return the aggregation, or null if the schema has no aggregation metadata for the metric.
   */
  public static MetricAggregation createMetricAggregation(MetricDescription metric, TimeSeriesEntityType entityType,
                                                          Duration aggregationTolerance) {
    Preconditions.checkNotNull(metric);
    Preconditions.checkNotNull(entityType);
    Preconditions.checkNotNull(aggregationTolerance);

    MetricSchema.AggregateMetrics aggregatesMetadata =
      metricSchema.getAggregationMetrics(metric, entityType.toString());
    // Metrics without aggregation metadata get no aggregation; callers must handle null.
    if (aggregatesMetadata == null) {
      return null;
    }

    MetricDescription counterMetric = aggregatesMetadata.getCounterMetricToAggregateTo();
    // A counter target takes precedence: when one is set, the weighting check below is never
    // consulted.
    if (counterMetric != null) {
      return new CounterMetricAggregation(aggregationTolerance,
          aggregatesMetadata.getGaugeMetricsToAggregateTo(),
          aggregatesMetadata.getCounterMetricToAggregateTo());
    }

    // A gauge is weighted exactly when the schema names a weighting metric for this metric and
    // entity type.
    boolean weightedGauge = metricSchema.getWeightingMetric(metric, entityType.toString()) != null;
    return new GaugeMetricAggregation(aggregationTolerance,
      aggregatesMetadata.getGaugeMetricsToAggregateTo(), weightedGauge);
  }
}
