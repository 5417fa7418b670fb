package com.wellerix.csd.descriptors.health;

/** How the aggregated value is compared with a threshold. */
public enum CsdComparisonOperator {
  /**
   * Jackson reads enum constants by name, so renaming one stops existing SDL from parsing.
   */
  LT, LTE, GT, GTE, EQ, NEQ
}
