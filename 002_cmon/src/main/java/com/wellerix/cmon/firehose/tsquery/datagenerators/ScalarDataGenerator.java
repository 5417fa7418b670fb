package com.wellerix.cmon.firehose.tsquery.datagenerators;

import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmf.tsquery.ScalarMetric;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesScalarUtilities;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;

import java.util.List;
import java.util.Map;

/**
 * Represents a single scalar. This generates the series of constant values for
 * the scalar that can then be compared to other data series.
 * See {@link TimeSeriesScalarUtilities} for more.
 */
class ScalarDataGenerator extends AbstractDataGenerator {
  /**
   * Scalar leaves take no data from the map; the constant comes from the metric itself.
   */
  public ScalarDataGenerator(Metric metric,
                            TimeSeriesQueryContext context) {
    super(metric, Metric.MetricType.SCALAR, context);
  }

  @Override
  public TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults generateData(
      TimeSeriesMetadataStore.TimeSeriesEntity tsid,
      Map<MetricInfo, List<TimeSeriesDataStore.DataPoint>> data,
      int recursionLimit) {
    validateRecursionLimit(recursionLimit);
    // The cast holds because the constructor registers this generator as a SCALAR type.
    return TimeSeriesScalarUtilities.newScalarResult((ScalarMetric)metric);
  }
}
