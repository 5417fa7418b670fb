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

import org.joda.time.Duration;

/**
 * DataGenerator that generates the minimum or maximum metric in its child metric.
 *
 * The data produced has at most a single data point and a zero duration.
 *
 */
public class ExtremumDataGenerator extends AbstractDataGenerator {

  private final MetricFunction func;

  /**
   * Construct an ExtremumDataGenerator.
   * @param metric The Metric that is bound to this data generator.
   * @param context the context this metric is to be queried in
   */
  public ExtremumDataGenerator(FunctionMetric metric, TimeSeriesQueryContext context) {
    // The constructor rejects every function except MIN and MAX, so the loop below never has to
    // handle a third case.
    super(metric, MetricType.SCHEMA_FUNCTION, context);
    Preconditions.checkNotNull(metric.getMetricFunction());
    Preconditions.checkArgument(MetricFunction.MIN.equals(metric.getMetricFunction()) ||
      MetricFunction.MAX.equals(metric.getMetricFunction()));
    func = metric.getMetricFunction();
  }

  @Override
  public GenerateDataResults generateData(TimeSeriesEntity tsid,
      Map<MetricInfo, List<DataPoint>> data, int recursionLimit) {
    Preconditions.checkNotNull(tsid);
    Preconditions.checkNotNull(data);
    validateRecursionLimit(recursionLimit);
    if (metric.getChildMetrics().size() != 1) {
      throw InvalidTsqueryFunctionArgument.newInvalidTsqueryFunctionArgument(
          func.toString(), 1, metric.getChildMetrics().size());
    }
    DataGenerator generator = getDataGeneratorForMetric(metric.getChildMetrics().get(0), context);
    GenerateDataResults sortedData = generator.generateData(tsid, data, recursionLimit - 1);
    List<TimeSeriesDataPoint> dpRet = Lists.newArrayList();
    // The result is a single point, not a series, so its collection frequency is zero.
    GenerateDataResults ret = new GenerateDataResults(Duration.ZERO);
    // No child data gives an empty result instead of a point holding the infinite starting value.
    if (sortedData.getResults().isEmpty()) {
      ret.setResults(dpRet);
      return ret;
    }

    // The start is the identity for the comparison: any finite value is below positive infinity
    // and above negative infinity.
    double extremum = MetricFunction.MIN.equals(func) ? Double.POSITIVE_INFINITY :
        Double.NEGATIVE_INFINITY;
    long timestampMs = 0;
    boolean found = false;
    for (TimeSeriesDataPoint dp: sortedData.getResults()) {
      // Only consider values within the actual time range.
      // This is necessary in cases where we aligned start or end to have the calculation
      // work out.
      if(!context.isInQueryTimeRange(dp.getTimestampMs()))
        continue;
      found = true;

      // The comparisons are strict, so when values tie the earliest timestamp is kept.
      if (MetricFunction.MIN.equals(func)) {
        // For rolled up data, MIN operates on the rollup's minimum.
        double value;
        // A rollup point's value is a summary, so the rollup's own min, or max below, is used to
        // find the true extreme of that interval.
        if (dp.getRollupStatistics() != null ){
          value = dp.getRollupStatistics().getMin();
        } else {
          value = dp.getValue();
        }
        if (value < extremum) {
          extremum = value;
          timestampMs = dp.getTimestampMs();
        }
      } else if (MetricFunction.MAX.equals(func)) {
        double value;
        if (dp.getRollupStatistics() != null ){
          value = dp.getRollupStatistics().getMax();
        } else {
          value = dp.getValue();
        }
        if (value > extremum) {
          extremum = value;
          timestampMs = dp.getTimestampMs();
        }
      }
    }
    if (!found) {
      ret.setResults(dpRet);
      return ret;
    }
    TimeSeriesDataPoint singlePoint = new TimeSeriesDataPoint();
    singlePoint.setTimestampMs(timestampMs);
    // The output is SAMPLE, not CALCULATED, because it copies an observed value and its timestamp.
    singlePoint.setType(TimeSeriesDataPointType.SAMPLE);
    singlePoint.setValue(extremum);
    dpRet.add(singlePoint);
    ret.setResults(dpRet);
    return ret;
  }
}
