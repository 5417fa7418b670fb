/*
 * Holds a metric, a Long database id, a typed value and a dirty flag, built only through the
 * static of factory; the id is the only field that can change afterwards.
 */
package com.wellerix.cmon.tree;

import com.wellerix.cmon.MetricEnum;
import com.google.common.base.Objects;

class MetricValueForDb<T> {
  final MetricEnum metric;
  /**
   * Not final, unlike the other fields, so it can be set after construction.
   */
  Long databaseId;
  final T value;
  final boolean dirty;
  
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
   * The output leaves out databaseId.
   */
  public String toString() {
    return Objects.toStringHelper(this)
        .add("value", value)
        .add("metric", metric)
        .add("dirty", dirty)
        .toString();
  }
}
