package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.enterprise.MetricDescription;

/**
 * A simple implementation of the MetricDescription interface for tests.
 */

public class SimpleMetric implements MetricDescription {

  private final int id;

  /**
   * The id is returned unchanged as the unique metric id.
   */
  public SimpleMetric(int id) {
    this.id = id;
  }

  @Override
  public int getUniqueMetricId() {
    return id;
  }
}
