/*
 * A chain of operands and operators that the parser builds through of, negate and parenthesized.
 * Its return type and units come from its operands.
 */
package com.wellerix.cmf.tsquery;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Metrics joined by arithmetic, evaluated left to right: {@code a + b - c} is
 * {@code (a + b) - c}. The parser gives multiplication and division their own level.
 */
public class CompositeMetric extends Metric {

  public enum ArithmeticOperation {
    PLUS,
    MINUS,
    MULTI,
    DIV
  }

  private final List<Metric> metrics;
  private final List<ArithmeticOperation> operations;

  public CompositeMetric(List<Metric> metrics, List<ArithmeticOperation> operations,
      String expression) {
    super(MetricType.COMPOSITE, expression);
    // Holds one more operand than operators. For a + b - c that is 3 operands and 2 operators.
    Preconditions.checkArgument(metrics.size() == operations.size() + 1);
    this.metrics = ImmutableList.copyOf(metrics);
    this.operations = ImmutableList.copyOf(operations);
  }

  /** The single operand itself, or the composite of several. */
  static Metric of(List<Metric> metrics, List<ArithmeticOperation> operations, String expression) {
    // A single operand is returned as is, so no composite wraps just one metric.
    if (metrics.size() == 1) {
      return metrics.get(0);
    }
    return new CompositeMetric(metrics, operations, expression);
  }

  /** Unary minus: a negative constant, or -1 times the operand. */
  static Metric negate(Metric metric, String expression) {
    // A constant is folded, so -(5) becomes the scalar -5.0. Any other operand becomes -1 times
    // the operand.
    if (metric instanceof ScalarMetric) {
      return new ScalarMetric(String.valueOf(-((ScalarMetric) metric).getValue()));
    }
    return new CompositeMetric(ImmutableList.<Metric>of(new ScalarMetric("-1"), metric),
        ImmutableList.of(ArithmeticOperation.MULTI), expression);
  }

  /**
   * Parentheses add no node. Grouping comes from the tree the parser builds.
   */
  static Metric parenthesized(Metric metric, String expression) {
    return metric;
  }

  @Override
  public List<Metric> getChildMetrics() {
    return metrics;
  }

  @Override
  public List<ArithmeticOperation> getOperations() {
    return operations;
  }

  @Override
  public DataType getReturnType() {
    // The result is a stream if any operand is a stream. For example, 2 * m is a stream when m is
    // one.
    for (Metric metric : metrics) {
      if (metric.getReturnType() == DataType.STREAM) {
        return DataType.STREAM;
      }
    }
    return DataType.SCALAR;
  }

  @Override
  public Units calculateUnits(int depth) {
    // For addition and subtraction, unitless operands take the other operand's units: 5 + bytes
    // gives bytes. Mixed units give UNKNOWN_UNITS: bytes + seconds. Multiplication and division
    // combine units, so bytes / seconds gives bytes per second.
    int next = checkDepth(depth);
    Units ret = metrics.get(0).calculateUnits(next);
    for (int i = 0; i < operations.size(); i++) {
      Units right = metrics.get(i + 1).calculateUnits(next);
      switch (operations.get(i)) {
      case PLUS:
      case MINUS:
        if (ret.equals(Units.NO_UNITS)) {
          ret = right;
        } else if (!right.equals(Units.NO_UNITS) && !right.equals(ret)) {
          ret = Units.UNKNOWN_UNITS;
        }
        break;
      case MULTI:
        ret = ret.times(right);
        break;
      case DIV:
        ret = ret.times(right.inverse());
        break;
      default:
        throw new UnsupportedOperationException(operations.get(i).toString());
      }
    }
    return ret;
  }
}
