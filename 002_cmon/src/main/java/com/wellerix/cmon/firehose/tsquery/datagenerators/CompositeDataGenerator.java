/*
 * Evaluates a composite expression by folding its child metrics from left to right. The first
 * child's series becomes the running result. Each later child's series is combined with it through
 * the binary operation at the matching position in the operation list, using one operation
 * generator shared by all instances.
 */
package com.wellerix.cmon.firehose.tsquery.datagenerators;

import com.wellerix.cmf.tsquery.CompositeMetric;
import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesBinaryOpDataGenerator;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;

import java.util.List;
import java.util.Map;

class CompositeDataGenerator extends AbstractDataGenerator {

  private static final TimeSeriesBinaryOpDataGenerator operationGenerator =
      new TimeSeriesBinaryOpDataGenerator();

  public CompositeDataGenerator(Metric metric, TimeSeriesQueryContext context) {
    super(metric, Metric.MetricType.COMPOSITE, context);
  }

  @Override
  public TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults generateData(TimeSeriesMetadataStore.TimeSeriesEntity tsid,
                                                        Map<MetricInfo, List<TimeSeriesDataStore.DataPoint>> data,
                                                        int recursionLimit) {
    validateRecursionLimit(recursionLimit);

    TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults results = null;
    // Operation i joins the accumulated result with child i + 1, so a op0 b op1 c is computed as
    // (a op0 b) op1 c; no operator precedence is applied here.
    int operationIndex = 0;
    for (Metric childMetric : metric.getChildMetrics()) {
      TimeSeriesDataGeneratorFactory.DataGenerator generator = TimeSeriesDataGeneratorFactory.getDataGeneratorForMetric(childMetric, context);
      if (results == null) {
        results = generator.generateData(tsid, data, recursionLimit - 1);
      } else {
        TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults tempResults = generator.generateData(tsid, data, recursionLimit - 1);
        TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults opResults = operationGenerator.getResults(
            metric,
            metric.getOperations().get(operationIndex),
            results, tempResults
        );
        // The first child's result object serves as the accumulator. Only the points and frequency
        // of the operation's output are copied into it, and the new child's warnings are appended
        // to those already collected.
        results.setResults(opResults.getResults());
        results.setCollectionFrequency(opResults.getCollectionFrequency());
        results.addWarnings(tempResults.getWarnings());
        operationIndex++;
      }
    }

    return results;
  }
}
