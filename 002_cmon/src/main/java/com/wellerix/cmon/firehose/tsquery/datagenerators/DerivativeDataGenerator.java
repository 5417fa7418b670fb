package com.wellerix.cmon.firehose.tsquery.datagenerators;

import static com.wellerix.cmon.firehose.tsquery.datagenerators.TimeSeriesDataGeneratorFactory.getDataGeneratorForMetric;

import com.wellerix.cmf.tsquery.FunctionMetric;
import com.wellerix.cmf.tsquery.FunctionMetric.MetricFunction;
import com.wellerix.cmf.tsquery.InvalidTsqueryFunctionArgument;
import com.wellerix.cmf.tsquery.Metric.MetricType;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.firehose.tsquery.datagenerators.TimeSeriesDataGeneratorFactory.DataGenerator;
import com.wellerix.cmon.firehose.tsquery.datagenerators.TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * For DS and DT,
 * A generator that creates data based on the input params. This generator forms slopes between consecutive
 * data points from the input data.  The equation for the slope between two pairs of points from the
 * original data set is:
 *
 * [ (x1,y1) - (x0,y0) ]
 *   -------------------
 *   [ (t1-t0) / 1000]
 *
 * The reason for dividing by (t1-t0) is to make the DS measurement independent from the configured scrape frequency.
 * t1 - t0 would return scrape frequency in milliseconds.. so by dividing by 1000, we convert slope calculations
 * to seconds thus making DS value scrape frequency independent.
 *
 * For DS, negative slopes are dropped from the result.
 */
public class DerivativeDataGenerator extends AbstractDataGenerator {

   // the function defined by the metric
  private final MetricFunction func;

  /**
   * Construct a generator for DS/DT metrics.
   * @param metric the Metric associated with this data generator.
   * @param context the context this metric is to be queried in
   */
  public DerivativeDataGenerator(FunctionMetric metric, TimeSeriesQueryContext context) {
    // DS and DT both go through this generator; the function stored below decides whether negative
    // slopes are kept.
    super(metric, MetricType.SCHEMA_FUNCTION, context);
    func = metric.getMetricFunction();
  }

  @Override
  public GenerateDataResults generateData(
      TimeSeriesEntity tsid,
      Map<MetricInfo, List<DataPoint>> data, int recursionLimit) {
    // Each nested generator gets the limit minus one, so this check stops deeply nested
    // expressions before they recurse further.
    validateRecursionLimit(recursionLimit);
    // DS and DT take exactly one argument; any other count is a query error, not an empty result.
    if (metric.getChildMetrics().size() != 1) {
      throw InvalidTsqueryFunctionArgument.newInvalidTsqueryFunctionArgument(
          func.toString(), 1, metric.getChildMetrics().size());
    }
    DataGenerator generator = getDataGeneratorForMetric(metric.getChildMetrics().get(0), context);
    // The child results are used in list order and are expected to be sorted by time; the loop
    // below enforces strictly ascending timestamps.
    GenerateDataResults sortedData = generator.generateData(tsid, data, recursionLimit - 1);
    List<TimeSeriesDataPoint> dpRet = Lists.newArrayList();
    // The output keeps the child's collection frequency, because each slope lies on the child's
    // sample timestamps.
    GenerateDataResults ret = new GenerateDataResults(sortedData.getCollectionFrequency());

    // A single data point has no slope, so return a zero point at its timestamp.
    if (sortedData.getResults().size() == 1) {
      Preconditions.checkArgument(dpRet.isEmpty());
      TimeSeriesDataPoint zeroPoint = new TimeSeriesDataPoint();
      zeroPoint.setTimestampMs(sortedData.getResults().get(0).getTimestampMs());
      zeroPoint.setType(TimeSeriesDataPointType.CALCULATED);
      zeroPoint.setValue(0.0);
      dpRet.add(zeroPoint);
      ret.setResults(dpRet);
      return ret;
    }

    // Given the following data points: (x0,y0), (x1,y1), ..., (xn,yn)
    // Given the following slopes: s0, s1, ..., s(n-1)
    // and where sj is calculated between (xj,yj) and (x(j+1),y(j+1))
    // Return an array of DataPoint from slope s0 ... s(n-1).
    TimeSeriesDataPoint lastDataPoint = null;
    // Empty child data skips this loop and returns an empty list. Each slope is stamped with the
    // later point of its pair, so n input points give at most n-1 outputs.
    for (TimeSeriesDataPoint dataPoint : sortedData.getResults()) {
      double slope = 0;
      if (lastDataPoint == null) {
        lastDataPoint = dataPoint;
        continue;
      }
      // We require that the times be ascending uniquely between data points.
      Preconditions.checkState(lastDataPoint.getTimestampMs() < dataPoint.getTimestampMs());
      // The change in the y axis:
      double changeInY = dataPoint.getValue() - lastDataPoint.getValue();
      // the change in the x axis
      double changeInX = (double)(dataPoint.getTimestampMs() - lastDataPoint
        .getTimestampMs())/1000;

      // Example: 100 at t=0 ms and 160 at t=30000 ms gives changeInY 60 and changeInX 30 s, so the
      // slope is 2.0 per second.
      slope = changeInY / changeInX;

      // DT keeps every slope, DS only the non-negative ones.
      if ((func.equals(MetricFunction.DT)) || (slope >= 0)) {
        TimeSeriesDataPoint newPoint = new TimeSeriesDataPoint();
        newPoint.setTimestampMs(dataPoint.getTimestampMs());
        newPoint.setType(TimeSeriesDataPointType.CALCULATED);
        newPoint.setValue(slope);
        dpRet.add(newPoint);
      }

      // This advances even when a DS slope is dropped, so the next slope is still taken against
      // the point just before it, not the last one kept.
      lastDataPoint = dataPoint;
    }
    ret.setResults(dpRet);
    return ret;
  }
}
