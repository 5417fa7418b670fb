/*
 * Three metric descriptions whose unique metric ids are fixed at 1, 2 and 3.
 */
package com.wellerix.cmon.tstore.db;

import com.wellerix.enterprise.MetricDescription;

/**
 * Dummy metrics for testing.
 */
public enum DummyMetrics implements MetricDescription {
  A(1), B(2), C(3);

  final int id;

  private DummyMetrics(int id) {
    this.id = id;
  }

  @Override
  public int getUniqueMetricId() {
    return id;
  }
}
