/*
 * Reduces a function metric to one total: it builds data for the first child metric through the
 * factory, integrates those points using the child's collection frequency, then adds up the
 * integrated values whose timestamps lie within the query range. The total becomes one calculated
 * point stamped at the query end time. validateRecursionLimit checks the limit before any work,
 * and each nested call receives one less level.
 */
package com.wellerix.cmon.firehose.tsquery.datagenerators;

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

import org.joda.time.Duration;

public class SumDataGenerator extends AbstractDataGenerator {
  public SumDataGenerator(Metric metric,
                          TimeSeriesQueryContext context) {
    // Registered as SCHEMA_FUNCTION; the factory creates this generator for the SUM function.
    super(metric, Metric.MetricType.SCHEMA_FUNCTION, context);
  }

  @Override
  public TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults generateData(
      final TimeSeriesMetadataStore.TimeSeriesEntity tsid,
      Map<MetricInfo, List<TimeSeriesDataStore.DataPoint>> data, final int recursionLimit) {
    Preconditions.checkNotNull(tsid);
    Preconditions.checkNotNull(data);
    validateRecursionLimit(recursionLimit);

    TimeSeriesDataGeneratorFactory.DataGenerator generator = TimeSeriesDataGeneratorFactory
        .getDataGeneratorForMetric(metric.getChildMetrics().get(0), context);
    // Passing recursionLimit-1 bounds how deeply child expressions can nest.
    TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults sortedData =
        generator.generateData(tsid, data, recursionLimit-1);

    List<TimeSeriesDataPoint> integratedPoints = IntegralDataGenerator
      .generateIntegratedDataPoints(sortedData.getResults(), context,
          sortedData.getCollectionFrequency());

    // sum up the integrated data points that fall within the query range
    double sum = 0;
    for (TimeSeriesDataPoint dp : integratedPoints) {
      // Both bounds are inclusive, so a point exactly at the start or end time counts. For
      // example, in-range values 2 and 3 give 5, and with no points in range the sum stays 0.0.
      if (dp.getTimestampMs() >= context.getQueryStartTime().getMillis() &&
          dp.getTimestampMs() <= context.getQueryEndTime().getMillis()) {
        sum = sum + dp.getValue();
      }
    }

    // create the result object with only one data point, the sum from the whole chart range
    TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults ret =
        new TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults(Duration.ZERO);
    // The Duration.ZERO passed above gives the single summed point no collection frequency of its
    // own.
    TimeSeriesDataPoint sumPoint = new TimeSeriesDataPoint();
    sumPoint.setTimestampMs(context.getQueryEndTime().getMillis());
    sumPoint.setType(TimeSeriesDataPointType.CALCULATED);
    sumPoint.setValue(sum);
    ret.setResults(Lists.newArrayList(sumPoint));
    return ret;
  }
}
