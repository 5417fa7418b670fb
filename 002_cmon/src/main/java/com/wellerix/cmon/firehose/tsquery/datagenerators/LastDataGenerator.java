/*
 * Evaluates the tsquery "last" function over exactly one child metric. It gets the child's
 * generator from the factory, runs it with one fewer recursion level, and returns at most one
 * point: the latest child point inside the query time range, retyped as SAMPLE, with a zero
 * collection frequency.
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
import java.util.ListIterator;
import java.util.Map;

import org.joda.time.Duration;

public class LastDataGenerator extends AbstractDataGenerator {

  public LastDataGenerator(Metric metric,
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
    //there should be one and only one child metric
    if (metric.getChildMetrics().size() != 1) {
      throw InvalidTsqueryFunctionArgument.newInvalidTsqueryFunctionArgument(FunctionMetric.MetricFunction.LAST.toString(),
          1, metric.getChildMetrics().size());
    }
    // The child can be any metric expression, so the factory chooses its generator.
    TimeSeriesDataGeneratorFactory.DataGenerator generator = TimeSeriesDataGeneratorFactory.getDataGeneratorForMetric(
        metric.getChildMetrics().get(0),
        context);
    TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults sortedData = generator.generateData(tsid, data,
        recursionLimit - 1);
    List<TimeSeriesDataPoint> dpRet = Lists.newArrayList();
    TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults ret =
        new TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults(Duration.ZERO);
    // Empty child results give an empty list rather than an error.
    if (sortedData.getResults().isEmpty()) {
      ret.setResults(dpRet);
      return ret;
    }
    TimeSeriesDataPoint singlePoint = new TimeSeriesDataPoint();
    // Starting the iterator at size() walks the list from the end. With time-ordered child
    // results, the first in-range point met is therefore the latest one.
    ListIterator<TimeSeriesDataPoint> iter = sortedData.getResults().listIterator(sortedData.getResults().size());
    while (iter.hasPrevious()) {
      TimeSeriesDataPoint candidate = iter.previous();
      // Out-of-range points are skipped, not returned. For example, with points at 10, 20 and 30
      // and a range ending at 25, 30 is skipped and 20 is returned. If no point is in range, the
      // result is empty.
      if (!context.isInQueryTimeRange(candidate.getTimestampMs())) {
        continue;
      }
      singlePoint.setTimestampMs(candidate.getTimestampMs());
      singlePoint.setType(TimeSeriesDataPointType.SAMPLE);
      singlePoint.setValue(candidate.getValue());
      dpRet.add(singlePoint);
      // Stops after the first match so the result keeps a single point.
      break;
    }
    ret.setResults(dpRet);
    return ret;
  }
}
