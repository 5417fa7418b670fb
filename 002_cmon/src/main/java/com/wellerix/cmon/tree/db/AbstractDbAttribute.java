/*
 * Base for stored attribute rows with an id, a metric and a string value. The metric is kept as a
 * MetricEnum and crosses to and from the database as its unique integer id via the current
 * MetricSchema.
 */
package com.wellerix.cmon.tree.db;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;

public abstract class AbstractDbAttribute {
  private long id;
  private MetricEnum metric;
  private String stringAttribute;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getStringAttribute() {
    return stringAttribute;
  }

  public void setStringAttribute(String stringAttribute) {
    // A null argument is stored as an empty string.
    this.stringAttribute = stringAttribute != null ? stringAttribute : "";
  }

  public MetricEnum getMetric() {
    return metric;
  }

  public void setMetric(MetricEnum metricEnum) {
    this.metric = metricEnum;
  }

  public int getMetricIdForDb() {
    return metric.getUniqueMetricId();
  }

  public void setMetricIdForDb(int metricId) {
    metric = MetricSchema.getCurrentSchema().getMetricInfo(metricId).getMetricEnum();
  }
}
