package com.wellerix.cmon.firehose.tsquery.datagenerators;

import com.wellerix.cmf.tsquery.FunctionMetric;
import com.wellerix.cmf.tsquery.InvalidTsqueryFunctionArgument;
import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmf.tsquery.ScalarMetric;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Handles tsquery language element "greatest" or "least".
 * Both greatest and least are treated as MetricFunction in tsquery language,
 * and, once they are parsed, get converted into a FunctionMetric.
 * Their semantics, adjust each individual point of a metric, against a scalar.
 * "least" never yields a value above the scalar, "greatest" never one below it.
 *
 * This function performs the necessary transformations on a child metric in order to provide
 * the same semantics.
 *
 * Using this function, it is possible to create 'arbitrary maxes': you give an arbitrary
 * constant to compare against, and never receive larger than that value.
 */
public class StreamExtremumDataGenerator extends AbstractDataGenerator {
  /**
   * Always GREATEST or LEAST, as checked in the constructor.
   */
  private final FunctionMetric.MetricFunction func;

  /**
   * This is what tsquery will give us: e.g, least ( X, 0 ) or greatest ( X, 1024 )
   */
  public StreamExtremumDataGenerator(FunctionMetric metric,
                                     TimeSeriesQueryContext context) {
    super(metric, Metric.MetricType.SCHEMA_FUNCTION, context);
    Preconditions.checkNotNull(metric.getMetricFunction());
    Preconditions.checkArgument(FunctionMetric.MetricFunction.GREATEST.equals(metric.getMetricFunction())
                                || FunctionMetric.MetricFunction.LEAST.equals(metric.getMetricFunction()));
    this.func = metric.getMetricFunction();
  }

  @Override
  public TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults generateData(
      TimeSeriesMetadataStore.TimeSeriesEntity tsid,
      Map<MetricInfo, List<TimeSeriesDataStore.DataPoint>> data,
      int recursionLimit) {
    Preconditions.checkNotNull(tsid);
    Preconditions.checkNotNull(data);

    validateRecursionLimit(recursionLimit);

    //There must be two sub-metrics.
    if (metric.getChildMetrics().size() != 2) {
      throw InvalidTsqueryFunctionArgument.newInvalidTsqueryFunctionArgument(func.toString(),
          2, metric.getChildMetrics().size());
    }
    Metric nonScalarMetric = null;
    ScalarMetric scalarMetric = null;
    // Argument order does not matter: least(X, 0) and least(0, X) behave alike. If both children
    // are scalars, or neither, the later one wins each slot and the other remains null.
    for (Metric childMetric : metric.getChildMetrics()) {
      if (Metric.MetricType.SCALAR.equals(childMetric.getType())) {
        scalarMetric = (ScalarMetric)childMetric;
      } else {
        nonScalarMetric = childMetric;
      }
    }
    if (null == scalarMetric) {
      throw InvalidTsqueryFunctionArgument.newInvalidTsqueryFunctionMissingArgument(func.toString(),
          InvalidTsqueryFunctionArgument.ArgType.DOUBLE);
    }
    if (null == nonScalarMetric) {
      throw InvalidTsqueryFunctionArgument.newInvalidTsqueryFunctionMissingArgument(func.toString(),
          InvalidTsqueryFunctionArgument.ArgType.METRIC_EXPRESSION);
    }
    TimeSeriesDataGeneratorFactory.DataGenerator generator = TimeSeriesDataGeneratorFactory.getDataGeneratorForMetric(
        nonScalarMetric,
        context);
    TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults sortedData =
        generator.generateData(tsid, data, recursionLimit - 1);

    List<TimeSeriesDataPoint> dpRet = Lists.newArrayList();
    TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults ret =
        new TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults(sortedData.getCollectionFrequency());

    // The list is attached before it is filled, so the returned result sees every point added in
    // the loop.
    ret.setResults(dpRet);

    //Compare each point against the scalar
    for (TimeSeriesDataPoint dp : sortedData.getResults()) {
      TimeSeriesDataPoint extremumDp = new TimeSeriesDataPoint();
      extremumDp.setTimestampMs(dp.getTimestampMs());
      if (FunctionMetric.MetricFunction.LEAST.equals(func)) {
        // For example least(X, 0) turns a value of 5 into 0 and leaves -3 as -3.
        extremumDp.setValue(Math.min(scalarMetric.getValue(), dp.getValue().doubleValue()));
      } else {
        Preconditions.checkState(FunctionMetric.MetricFunction.GREATEST.equals(func));
        extremumDp.setValue(Math.max(scalarMetric.getValue(), dp.getValue().doubleValue()));
      }
      // Boxed equality: when the scalar equals the original value the point stays SAMPLE, since
      // its value is unchanged.
      if (extremumDp.getValue().equals(dp.getValue())) {
        //The original value was kept, so the point stays a sample.
        extremumDp.setType(TimeSeriesDataPointType.SAMPLE);
      } else {
        extremumDp.setType(TimeSeriesDataPointType.CALCULATED);
      }
      dpRet.add(extremumDp);
    }
    return ret;
  }
}
