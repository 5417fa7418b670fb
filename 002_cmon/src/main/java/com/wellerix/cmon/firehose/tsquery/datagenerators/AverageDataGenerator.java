/*
 * Turns a single child series into its running average: the generator for the one argument is
 * built and evaluated first with one less recursion level, and output point i carries the mean of
 * input values 0 through i at the input's timestamp, typed as calculated. The child's collection
 * frequency is carried over unchanged, and input timestamps must strictly increase.
 */
package com.wellerix.cmon.firehose.tsquery.datagenerators;

import com.wellerix.cmf.tsquery.FunctionMetric;
import com.wellerix.cmf.tsquery.InvalidTsqueryFunctionArgument;
import com.wellerix.cmf.tsquery.Metric;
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

public class AverageDataGenerator extends AbstractDataGenerator {

  /**
   * Base constructor
   * @param metric the current node in the expression tree
   * @param context
   */
  protected AverageDataGenerator(Metric metric, TimeSeriesQueryContext context) {
    // The metric must be a schema function node, or the base constructor rejects it.
    super(metric, Metric.MetricType.SCHEMA_FUNCTION, context);
  }

  @Override
  public TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults generateData(TimeSeriesMetadataStore.TimeSeriesEntity tsid,
      Map<MetricInfo, List<TimeSeriesDataStore.DataPoint>> data, int recursionLimit) {
    Preconditions.checkNotNull(tsid);
    Preconditions.checkNotNull(data);

    validateRecursionLimit(recursionLimit);

    // AVG takes exactly one argument; zero or several raise an invalid-argument error that names
    // the expected count of 1.
    if (metric.getChildMetrics().size() != 1) {
      throw InvalidTsqueryFunctionArgument.newInvalidTsqueryFunctionArgument(
          FunctionMetric.MetricFunction.AVG.toString(), 1, metric.getChildMetrics().size());
    }

    TimeSeriesDataGeneratorFactory.DataGenerator generator = TimeSeriesDataGeneratorFactory.getDataGeneratorForMetric(
        metric.getChildMetrics().get(0), context);

    // call child node - might be a metric name or another Avg function call
    TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults sortedData = generator.generateData(tsid, data, recursionLimit - 1);

    // average calculation - given input[], output[] output[i] = avg( input[0...i] )
    List<TimeSeriesDataPoint> dpRet = Lists.newArrayList();
    TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults ret =
        new TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults(sortedData.getCollectionFrequency());

    // An empty child series yields an empty result that still keeps the child's collection
    // frequency.
    if (sortedData.getResults().isEmpty()) {
      ret.setResults(dpRet);
      return ret;
    }

    // For the first data point, just return it.
    TimeSeriesDataPoint singlePoint = new TimeSeriesDataPoint();

    TimeSeriesDataPoint lastDataPoint = sortedData.getResults().get(0);
    double sum = lastDataPoint.getValue();
    int count = 1;
    double average = lastDataPoint.getValue();

    singlePoint.setTimestampMs(lastDataPoint.getTimestampMs());
    singlePoint.setType(TimeSeriesDataPointType.CALCULATED);
    singlePoint.setValue(average);

    dpRet.add(singlePoint);
    ret.setResults(dpRet);

    // The loop walks the whole list, so the reference check below skips the first point, which was
    // already emitted. Example: values 2, 4, 9 give sums 2, 6, 15 over counts 1, 2, 3, so the
    // outputs are 2, 3, 5.
    for (TimeSeriesDataPoint dataPoint : sortedData.getResults()) {
      if (lastDataPoint == dataPoint) {
        continue;
      }
      // Equal or decreasing timestamps fail here with an IllegalStateException, which aborts the
      // whole evaluation instead of producing an out-of-order average.
      Preconditions.checkState(lastDataPoint.getTimestampMs() < dataPoint.getTimestampMs());
      sum += dataPoint.getValue();
      count += 1;
      average = sum / count;
      TimeSeriesDataPoint newPoint = new TimeSeriesDataPoint();
      newPoint.setTimestampMs(dataPoint.getTimestampMs());
      newPoint.setType(TimeSeriesDataPointType.CALCULATED);
      newPoint.setValue(average);
      dpRet.add(newPoint);
      lastDataPoint = dataPoint;
    }

    ret.setResults(dpRet);
    return ret;
  }
}
