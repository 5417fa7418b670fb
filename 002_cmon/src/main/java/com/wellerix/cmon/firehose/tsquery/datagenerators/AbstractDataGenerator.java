package com.wellerix.cmon.firehose.tsquery.datagenerators;

import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.google.common.base.Preconditions;

abstract class AbstractDataGenerator implements TimeSeriesDataGeneratorFactory.DataGenerator {
  
  protected final Metric metric;
  protected final TimeSeriesQueryContext context;
  
  /**
   * Base constructor
   * @param metric the current node in the expression tree
   * @param expectedMetricType the expected type of the metric (static sanity tracking check)
   */
  protected AbstractDataGenerator(Metric metric, Metric.MetricType expectedMetricType, TimeSeriesQueryContext context) {
    Preconditions.checkNotNull(metric);
    // Rejects a metric node whose type does not match the generator subclass, so a wrong dispatch
    // fails at construction rather than during generation.
    Preconditions.checkArgument(metric.getType() == expectedMetricType);
    Preconditions.checkNotNull(context);
    this.metric = metric;
    this.context = context;
  }
  
  /**
   * Each nested generator passes recursionLimit - 1 to its children, so a limit of 0 means the
   * query tree is deeper than the caller allowed. A negative start value is never caught here.
   */
  protected void validateRecursionLimit(int recursionLimit) {
    if (recursionLimit == 0) {
      throw new UnsupportedOperationException("Query has too many nested levels");
    }
  }
}
