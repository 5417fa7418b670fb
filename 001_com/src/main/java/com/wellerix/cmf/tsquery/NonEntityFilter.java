package com.wellerix.cmf.tsquery;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * A comparison of a metric expression with a value, such as {@code min(fd_open) > 1}.
 */
public class NonEntityFilter extends Filter {

  private final Metric rootMetric;
  private final Comparator op;
  private final double value;
  private final String expression;

  /**
   * @throws QueryException if the value is not a number
   */
  public NonEntityFilter(Metric rootMetric, Comparator op, String value, String expression) {
    super(FilterType.NON_ENTITY);
    this.rootMetric = Preconditions.checkNotNull(rootMetric);
    this.op = Preconditions.checkNotNull(op);
    this.expression = Preconditions.checkNotNull(expression);
    // This runs after the null checks. It accepts whatever Double.parseDouble accepts, such as
    // "1e3" or "NaN".
    try {
      this.value = Double.parseDouble(value);
    } catch (NumberFormatException e) {
      throw new QueryException("tsquery.error.invalid_metric_filter_value",
          ImmutableList.of(expression, value));
    }
  }

  public Metric getRootMetric() {
    return rootMetric;
  }

  public Comparator getOp() {
    return op;
  }

  public double getValue() {
    return value;
  }

  /**
   * The metric whose stream the filter is about: the argument of a function that turns a stream
   * into a scalar (such as {@code last(m)}), else the root metric itself.
   */
  public Metric getNonScalarMetricIfPossible() {
    // Unwraps only a function that returns a scalar and whose first input is a metric expression.
    // The isEmpty check guards get(0). For last(m) > 1 this gives m, and any other root is
    // returned as it is.
    if (rootMetric instanceof FunctionMetric
        && ((FunctionMetric) rootMetric).getMetricFunction().returnsScalar()
        && !rootMetric.getChildMetrics().isEmpty()
        && ((FunctionMetric) rootMetric).getMetricFunction().getInputTypes().get(0)
            == InvalidTsqueryFunctionArgument.ArgType.METRIC_EXPRESSION) {
      return rootMetric.getChildMetrics().get(0);
    }
    return rootMetric;
  }

  @Override
  public String getFilterExpression() {
    return expression;
  }
}
