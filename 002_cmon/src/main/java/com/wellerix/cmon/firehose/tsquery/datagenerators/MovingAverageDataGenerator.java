package com.wellerix.cmon.firehose.tsquery.datagenerators;

import com.wellerix.cmf.tsquery.FunctionMetric;
import com.wellerix.cmf.tsquery.InvalidTsqueryFunctionArgument;
import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;

/**
 * Generates the raw moving average of a metric over a window given in
 * seconds. Every output point is of type CALCULATED.
 */
public class MovingAverageDataGenerator extends AbstractDataGenerator {

  /**
   * This is what tsquery will give us: moving_avg ( X, window_seconds )
   */
  public MovingAverageDataGenerator(FunctionMetric metric,
                                    TimeSeriesQueryContext context) {
    super(metric, Metric.MetricType.SCHEMA_FUNCTION, context);
  }

  @Override
  public TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults generateData(
      TimeSeriesMetadataStore.TimeSeriesEntity tsid,
      Map<MetricInfo, List<TimeSeriesDataStore.DataPoint>> data,
      int recursionLimit) {
    Preconditions.checkNotNull(tsid);
    Preconditions.checkNotNull(data);

    validateRecursionLimit(recursionLimit);

    //The first argument is the metric being averaged
    //The second argument is the window size in seconds
    if (metric.getChildMetrics().size() != 2) {
      throw InvalidTsqueryFunctionArgument.newInvalidTsqueryFunctionArgument(FunctionMetric.MetricFunction.MOVING_AVG.toString(),
          2, metric.getChildMetrics().size());
    }
    double windowSizeInSeconds = 0;
    try {
      windowSizeInSeconds = Double.parseDouble(metric.getChildMetrics().get(1).getExpression());
    } catch (NumberFormatException ex) {
      throw InvalidTsqueryFunctionArgument.newInvalidTsqueryFunctionArgument(
          FunctionMetric.MetricFunction.MOVING_AVG.toString(),
          InvalidTsqueryFunctionArgument.ArgIndex.SECOND, InvalidTsqueryFunctionArgument.ArgType.DOUBLE);
    }
    // The fraction below one millisecond is truncated, so a window of 0.0004 seconds becomes 0 ms
    // and is rejected below.
    long windowSizeMs = (long)(windowSizeInSeconds*1000);
    // Negative windows, zero and sub-millisecond windows are all refused as not strictly positive.
    if (windowSizeMs <= 0) {
      throw InvalidTsqueryFunctionArgument.newInvalidTsqueryFunctionArgument(
          FunctionMetric.MetricFunction.MOVING_AVG.toString(),
          InvalidTsqueryFunctionArgument.ArgIndex.SECOND,
          InvalidTsqueryFunctionArgument.ArgType.STRICT_POSITIVE_DOUBLE);
    }
    Duration window = new Duration(windowSizeMs);
    //Check the second metric to get the window size, and then the first to
    //get the data

    TimeSeriesDataGeneratorFactory.DataGenerator generator = TimeSeriesDataGeneratorFactory
        .getDataGeneratorForMetric(metric.getChildMetrics().get(0), context);

    //First we generate all the data for the raw metric. These are the points
    //that we will use to generate the moving averaged points.
    TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults sortedData =
        generator.generateData(tsid, data, recursionLimit - 1);

    List<TimeSeriesDataPoint> dpRet = Lists.newArrayList();
    TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults ret =
        new TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults(sortedData.getCollectionFrequency());

    if (sortedData.getResults().isEmpty()) {
      ret.setResults(dpRet);
      return ret;
    }

    TimeSeriesDataPoint singlePoint = new TimeSeriesDataPoint();
    //The first point's value is the initial average.
    TimeSeriesDataPoint lastDataPoint = sortedData.getResults().get(0);
    double average = lastDataPoint.getValue();
    singlePoint.setTimestampMs(lastDataPoint.getTimestampMs());
    singlePoint.setType(TimeSeriesDataPointType.CALCULATED);
    singlePoint.setValue(average);
    dpRet.add(singlePoint);
    // The results list is attached now and filled in place; the later setResults hands over the
    // same list.
    ret.setResults(dpRet);
    for (TimeSeriesDataPoint dataPoint : sortedData.getResults()) {
      // Identity comparison, not equals, so only the seeding point itself is skipped even if
      // another point holds an equal value.
      if (lastDataPoint == dataPoint) {
        //Special case for first point
        continue;
      }
      // Timestamps must strictly increase; a duplicate or out-of-order timestamp fails here, since
      // a zero gap would give no time step to weight by.
      Preconditions.checkState(lastDataPoint.getTimestampMs() < dataPoint.getTimestampMs());
      // Gap since the previous point in milliseconds, e.g. points at 1000 and 61000 give 60000.
      double changeInX = dataPoint.getTimestampMs() - lastDataPoint.getTimestampMs();
      //Now, we update the current average
      average = AbstractTestRunner.computeMovingAverageForPoint(
          changeInX, window, average, dataPoint.getValue());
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
