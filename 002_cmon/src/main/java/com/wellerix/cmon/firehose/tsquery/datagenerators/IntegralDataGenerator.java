package com.wellerix.cmon.firehose.tsquery.datagenerators;

import static com.wellerix.cmon.firehose.tsquery.datagenerators.TimeSeriesDataGeneratorFactory.getDataGeneratorForMetric;

import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmf.tsquery.Metric.MetricType;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesRollupStatistics;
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
 * The IntegralDataGenerator turns gauges into accumulators (like bytes into
 * total bytes), by multiplying the value of each data point with the
 * appropriate frequency of each data point, and returning a new data point
 * that is interpreted as a 'calculated' data point
 */

public class IntegralDataGenerator extends AbstractDataGenerator {

  /**
   * Construct a generator for integral metrics.
   * @param metric The Metric associated with this data generator.
   * @param context the context this metric is to be queried in
   */
  public IntegralDataGenerator(Metric metric, TimeSeriesQueryContext context) {
    super(metric, MetricType.SCHEMA_FUNCTION, context);
  }

  /**
   * Generates the data of the first child metric and integrates each of its
   * data points over the collection frequency of that data.
   */
  @Override
  public GenerateDataResults generateData(TimeSeriesEntity tsid,
      Map<MetricInfo, List<DataPoint>> data, int recursionLimit) {

    Preconditions.checkNotNull(tsid);
    Preconditions.checkNotNull(data);
    validateRecursionLimit(recursionLimit);

    // Only the first child metric is integrated; any further children are ignored.
    DataGenerator generator = getDataGeneratorForMetric(
        metric.getChildMetrics().get(0), context);
    GenerateDataResults sortedData = generator.generateData(tsid, data,
        recursionLimit - 1);
    // The output keeps the child's collection frequency, and that frequency is also the time span
    // each value is multiplied by.
    GenerateDataResults ret = new GenerateDataResults(
        sortedData.getCollectionFrequency());
    List<TimeSeriesDataPoint> integralPoints = generateIntegratedDataPoints(
        sortedData.getResults(), context, sortedData.getCollectionFrequency());
    ret.setResults(integralPoints);
    return ret;
  }

  /**
   * Generates a list of data points that are integrated, ie each individual
   * data point is integrated over time using the frequency of its rollup
   * to determine the time.
   *
   * @param inputPoints is a list of potentially integrated data points
   * @param ctx is the query context
   * @param frequency is the collection frequency of the data points
   */
  static List<TimeSeriesDataPoint> generateIntegratedDataPoints(
      List<TimeSeriesDataPoint> inputPoints, TimeSeriesQueryContext ctx,
      Duration frequency) {


    Preconditions.checkNotNull(inputPoints);
    Preconditions.checkNotNull(ctx);

    List<TimeSeriesDataPoint> ret = Lists.newArrayList();

    for (TimeSeriesDataPoint dataPoint : inputPoints) {
      // adjust the count because for time series entities that are aggregated
      // the samples represent the sum of all time series entities.
      double count = getCount(dataPoint);

      // The rollup statistics of the current datapoint are only integrated
      // if they carry cross entity metadata and the raw ldb rollup was used
      // in the query; otherwise the new point has no rollup statistics.
      // The datapoint's value is always integrated.
      // TODO: how do we want to handle this...if we don't have raw
      // data, are we forced to have a histogram?
      TimeSeriesRollupStatistics integratedStats = null;
      TimeSeriesRollupStatistics stats = dataPoint.getRollupStatistics();
      // Rollup stats are scaled only for cross-entity data from the raw rollup; in every other
      // case the new point has no rollup statistics.
      if (stats != null && stats.getCrossEntityMetadata() != null) {
        if (ctx.getRollupUsed() == LDBTimeSeriesRollup.RAW) {
          integratedStats = TimeSeriesRollupStatistics.newBuilder()
              .setCount(stats.getCount())
              .setCrossEntityMetadata(stats.getCrossEntityMetadata())
              .setMax(integrate(stats.getMax(), count, frequency))
              .setMaxTimestampMs(stats.getMaxTimestampMs())
              .setMean(integrate(stats.getMean(), count, frequency))
              .setMin(integrate(stats.getMin(), count, frequency))
              .setMinTimestampMs(stats.getMinTimestampMs())
              .setSampleTimestampMs(stats.getSampleTimestampMs())
              .setSampleValue(integrate(stats.getSampleValue(), count, frequency))
              .setStdDev(integrate(stats.getStdDev(), count, frequency))
              .setSum(integrate(stats.getSum(), count, frequency)).build();
        }
      }

      // TODO: the stats and value aren't really aligned in my mind
      // for an integral statistic. I suppose we could create sums of the max and
      // min stats but I'm not really sure that is a valid interpretation of the
      // data. Is it ok to integrate the max metric and create a sum? Probably but
      // I'm not sure. Maybe that's something the UI should make that decision.

      // handle integrated raw data with scaled stats
      TimeSeriesDataPoint newPoint = new TimeSeriesDataPoint();
      newPoint.setTimestampMs(dataPoint.getTimestampMs());
      newPoint.setType(TimeSeriesDataPointType.CALCULATED);
      newPoint.setValue(integrateValue(dataPoint, frequency));
      // The value is always integrated even when integratedStats is null.
      newPoint.setRollupStatistics(integratedStats);
      ret.add(newPoint);
    }

    return ret;
  }

  /**
   * Computes the value after it has been aggregated (eg over cores, over spindles)
   * and integrated over time.
   */
  private static double integrate(double originalValue, double count,
      Duration frequency) {
    // now scale by the count
    return originalValue * count * frequency.getStandardSeconds();
  }

  /**
   * @param dataPoint is the data point to get the count of
   * @return the number of samples per entity the data point represents.
   */
  private static double getCount(TimeSeriesDataPoint dataPoint) {
    // A point without rollup statistics stands for one sample.
    double count = 1;
    TimeSeriesRollupStatistics stats = dataPoint.getRollupStatistics();
    if (stats != null) {
      count = stats.getCount().longValue();
      if (stats.getCrossEntityMetadata() != null) {
        // Example: a count of 10 across 5 entities gives 2 samples per entity. This division is in
        // double arithmetic, so uneven counts keep their fraction.
        count /= stats.getCrossEntityMetadata().getNumEntities();
      }
    }
    return count;
  }

  /**
   * @param dataPoint is the data point whose value is integrated.
   * @param frequency is the collection frequency of the data point.
   * @return the integrated value of the payload.
   */
  public static double integrateValue(TimeSeriesDataPoint dataPoint,
      Duration frequency) {
    return integrate(dataPoint.getValue(), getCount(dataPoint), frequency);
  }
}
