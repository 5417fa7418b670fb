/*
 * Leaf generator for a plain (ATOM) metric. It reads the points stored under the metric's
 * MetricInfo from the supplied map, and the factory turns them into a sorted list. It then pairs
 * that list with the entity's collection frequency.
 */
package com.wellerix.cmon.firehose.tsquery.datagenerators;

import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;

class SchemaDataGenerator extends AbstractDataGenerator {

  /**
   * Passed on to newSortedList. The two-argument constructor sets it to true.
   */
  private final boolean counterFiltering;
  
  public SchemaDataGenerator(Metric metric,
                             TimeSeriesQueryContext context) {
    this(metric, context, true);
  }
  
  public SchemaDataGenerator(Metric metric, TimeSeriesQueryContext context, boolean counterFiltering) {
    super(metric, Metric.MetricType.ATOM, context);
    this.counterFiltering = counterFiltering;
  }
  
  @Override
  public TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults generateData(
      TimeSeriesMetadataStore.TimeSeriesEntity tsid,
      Map<MetricInfo, List<TimeSeriesDataStore.DataPoint>> data,
      int recursionLimit) {
    // No child generators are called here, but the limit is still checked.
    validateRecursionLimit(recursionLimit);

    // The map is keyed by MetricInfo, so only this metric's own entry is read.
    List<TimeSeriesDataPoint> dp = TimeSeriesDataGeneratorFactory.newSortedList(
        data.get(metric.getMetricInfo()), metric.getMetricInfo(), context, counterFiltering);
    Duration cFreq = TimeSeriesHelper.getCollectionFrequencyForEntity(
        metric.getMetricInfo(), tsid);
    return new TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults(dp, cFreq);
  }
}
