/*
 * Holds a numeric literal from a query as a metric; the text is parsed once at construction and
 * the metric is always a scalar with no units.
 */
package com.wellerix.cmf.tsquery;

/**
 * A number written in the query.
 */
public class ScalarMetric extends Metric {

  private final double value;

  public ScalarMetric(String expression) {
    super(MetricType.SCALAR, expression);
    // Text that Java cannot read as a double throws NumberFormatException here.
    this.value = Double.parseDouble(expression);
  }

  public double getValue() {
    return value;
  }

  @Override
  public DataType getReturnType() {
    return DataType.SCALAR;
  }

  @Override
  public Units calculateUnits(int depth) {
    checkDepth(depth);
    return Units.NO_UNITS;
  }
}
