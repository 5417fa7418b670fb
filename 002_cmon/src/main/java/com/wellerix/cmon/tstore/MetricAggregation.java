package com.wellerix.cmon.tstore;

import com.wellerix.cmon.ldb.RawDataPoint;
import com.wellerix.enterprise.MetricDescription;

import java.util.Map;

import org.joda.time.Instant;

/**
 * Aggregates a stream of inputs for multiple objects.
 */
public interface MetricAggregation {
  /**
   * Record a metric value for an object at a particular point in time. If the aggregation needs to
   * return the difference between the previous value and the current one, returns a Double instance
   * pointing to the difference between this value and the previous one.
   */
  public Double update(TimeSeriesMetadataStore.TimeSeriesEntity entity, Instant timestamp, double value, long weight);

  /**
   * Get all the aggregated values for each aggregated metric
   */
  public Map<MetricDescription, RawDataPoint> getAggregatedValues(Instant time);
}
