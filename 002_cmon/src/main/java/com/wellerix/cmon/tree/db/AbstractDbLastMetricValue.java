package com.wellerix.cmon.tree.db;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;

import org.joda.time.Instant;

/**
 * Base of the last-metric-value rows of tree entities: the latest value of one metric. The metric
 * is stored in the database as its unique metric id and resolved through the current schema. The id
 * is null until the row is saved.
 */
public abstract class AbstractDbLastMetricValue {
  /**
   * Null until the row is saved; the id is assigned outside this class.
   */
  private Long id;
  private MetricEnum metric;
  private Instant timestamp;
  private double value;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public MetricEnum getMetric() {
    return metric;
  }

  public void setMetric(MetricEnum metric) {
    this.metric = metric;
  }

  /**
   * Requires the metric to be set. Only the id reaches the database, not the enum.
   */
  public int getMetricIdForDb() {
    return metric.getUniqueMetricId();
  }

  /**
   * The metric is resolved against the schema that is current when the row is loaded, so the id
   * must be known to that schema.
   */
  public void setMetricIdForDb(int metricId) {
    metric = MetricSchema.getCurrentSchema().getMetricInfo(metricId).getMetricEnum();
  }

  public Instant getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Instant timestamp) {
    this.timestamp = timestamp;
  }

  public double getValue() {
    return value;
  }

  public void setValue(double value) {
    this.value = value;
  }
}
