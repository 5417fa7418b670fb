/*
 * Converts a child series into counter deltas. The first child metric is evaluated with one less
 * recursion level, and each point's stored counter delta becomes a calculated point at the same
 * timestamp. Points without a delta are dropped, unless the context enables integral compatibility
 * mode; then their value is integrated over the child's collection frequency instead. Any use of
 * that fallback adds one INTEGRAL_COMPATIBILITY_MODE warning to the query context.
 */
package com.wellerix.cmon.firehose.tsquery.datagenerators;

import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;

public class CounterDeltaDataGenerator extends AbstractDataGenerator {

  /**
   * Base constructor
   *
   * @param metric   the current node in the expression tree
   * @param context
   */
  protected CounterDeltaDataGenerator(Metric metric, TimeSeriesQueryContext context) {
    super(metric, Metric.MetricType.SCHEMA_FUNCTION, context);
  }

  @Override
  public TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults generateData(TimeSeriesMetadataStore.TimeSeriesEntity tsid,
                                                        Map<MetricInfo, List<TimeSeriesDataStore.DataPoint>> data,
                                                        int recursionLimit) {

    Preconditions.checkNotNull(tsid);
    Preconditions.checkNotNull(data);

    validateRecursionLimit(recursionLimit);

    // Only the first child metric is read; any further arguments are ignored.
    TimeSeriesDataGeneratorFactory.DataGenerator generator = TimeSeriesDataGeneratorFactory.getDataGeneratorForMetric(
        metric.getChildMetrics().get(0), context);
    TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults sortedData = generator.generateData(tsid, data, recursionLimit - 1);

    TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults ret =  new TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults(sortedData.getCollectionFrequency());
    List<TimeSeriesDataPoint> counterDeltaPoints = generateCounterDeltaDataPoints(sortedData.getResults(), context, sortedData.getCollectionFrequency());
    ret.setResults(counterDeltaPoints);
    return ret;
  }

  @VisibleForTesting
  static List<TimeSeriesDataPoint> generateCounterDeltaDataPoints(List<TimeSeriesDataPoint> inputPoints, TimeSeriesQueryContext context, Duration frequency) {
    Preconditions.checkNotNull(inputPoints);
    Preconditions.checkNotNull(context);

    Long maxIntegralTimestamp = null;
    List<TimeSeriesDataPoint> ret = Lists.newArrayList();
    for (TimeSeriesDataPoint dataPoint : inputPoints) {
      // Example: with compatibility mode off, inputs whose deltas are 5, missing and 7 give two
      // points, 5 and 7. With the mode on, the middle point is kept with an integrated value.
      if (dataPoint.getCounterDelta() == null && !context.getIntegralCompatibilityModeEnabled()) {
        continue;
      } else {
        TimeSeriesDataPoint newPoint = new TimeSeriesDataPoint();
        newPoint.setTimestampMs(dataPoint.getTimestampMs());
        newPoint.setType(TimeSeriesDataPointType.CALCULATED);
        if (dataPoint.getCounterDelta() != null) {
          newPoint.setValue(dataPoint.getCounterDelta());
        } else {
          newPoint.setValue(IntegralDataGenerator.integrateValue(dataPoint, frequency));
          // Holds the timestamp of the latest point, in input order, that needed integration; this
          // becomes the warning's message.
          maxIntegralTimestamp = dataPoint.getTimestampMs();
        }

        ret.add(newPoint);
      }
    }
    if (maxIntegralTimestamp != null) {
      TimeSeriesWarning tsw = TimeSeriesWarning.newBuilder()
          .setType(TimeSeriesWarningType.INTEGRAL_COMPATIBILITY_MODE)
          .setMessage(maxIntegralTimestamp.toString())
          .build();
      // The warning goes onto the query context, not the returned results, and is added once per
      // call however many points were integrated.
      context.addWarnings(ImmutableList.of(tsw));
    }
    return ret;
  }
}
