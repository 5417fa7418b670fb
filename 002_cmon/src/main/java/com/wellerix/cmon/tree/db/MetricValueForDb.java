/*
 * Carries one metric value of type T with its MetricEnum, a dirty flag and a nullable database id.
 * Instances are made only through of, and every field is final except databaseId, which
 * setDatabaseId can fill in or change later.
 */
package com.wellerix.cmon.tree.db;

import com.wellerix.cmon.MetricEnum;
import com.google.common.base.MoreObjects;

public class MetricValueForDb<T> {
  final T value;
  final MetricEnum metric;
  final boolean dirty;
  private Long databaseId;

  private MetricValueForDb(MetricEnum metric, Long databaseId, T value, boolean dirty) {
    this.metric = metric;
    this.databaseId = databaseId;
    this.value = value;
    this.dirty = dirty;
  }

  public static <S> MetricValueForDb<S> of(MetricEnum metric, Long databaseId, S value, boolean dirty) {
    return new MetricValueForDb<S>(metric, databaseId, value, dirty);
  }

  /**
   * databaseId is left out of the string form.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("value", value)
      .add("metric", metric)
      .add("dirty", dirty)
      .toString();
  }

  public MetricEnum getMetric() {
    return metric;
  }

  public Long getDatabaseId() {
    return databaseId;
  }

  public T getValue() {
    return value;
  }

  public boolean isDirty() {
    return dirty;
  }

  public void setDatabaseId(Long databaseId) {
    this.databaseId = databaseId;
  }
}
