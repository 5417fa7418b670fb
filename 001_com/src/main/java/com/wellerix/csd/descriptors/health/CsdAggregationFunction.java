package com.wellerix.csd.descriptors.health;

/** How the points of a metric within the test window are combined. */
public enum CsdAggregationFunction {
  /**
   * Jackson reads enum constants by name, so renaming one stops existing SDL from parsing.
   */
  AVG, SUM, MAX, MIN, LAST
}
