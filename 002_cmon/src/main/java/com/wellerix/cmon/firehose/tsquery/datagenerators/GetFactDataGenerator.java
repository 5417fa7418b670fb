package com.wellerix.cmon.firehose.tsquery.datagenerators;

import com.wellerix.cmf.tsquery.FunctionMetric;
import com.wellerix.cmf.tsquery.FunctionMetric.MetricFunction;
import com.wellerix.cmf.tsquery.InvalidTsqueryFunctionArgument;
import com.wellerix.cmf.tsquery.Metric.MetricType;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesScalarUtilities;
import com.wellerix.cmon.firehose.tsquery.datagenerators.TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

/**
 * A generator GetFact(factName, defaultVal) that returns the value
 * of factName on the time series' host, if it can be found.
 * If not, return the default val.
 *
 */
public class GetFactDataGenerator extends AbstractDataGenerator {
  // the function defined by the metric
  private final MetricFunction func;
  // factFunction is used to process each metric's fact
  private final FactFunction factFunction;
  TimeSeriesWarning warning;

  /**
   * Construct a generator for GetFact metrics.
   * @param metric               the Metric associated with this data generator.
   * @param context              the context this metric is to be queried in
   * @param factFunction         the factFunction used to process the fact queries
   */
  public GetFactDataGenerator(FunctionMetric metric, TimeSeriesQueryContext context,
                              FactFunction factFunction) {
    // The child metrics are literal arguments, not series, so this is a FACT_FUNCTION rather than
    // a schema function.
    super(metric, MetricType.FACT_FUNCTION, context);
    Preconditions.checkNotNull(metric);
    Preconditions.checkNotNull(factFunction);
    this.func = metric.getMetricFunction();
    warning = null;
    this.factFunction = factFunction;
  }

  @Override
  public GenerateDataResults generateData(
    TimeSeriesEntity tsid,
    Map<MetricInfo, List<DataPoint>> data, int recursionLimit) {
    Preconditions.checkNotNull(tsid);
    Preconditions.checkNotNull(data);
    validateRecursionLimit(recursionLimit);
    // GetFact takes exactly two arguments: the fact name and the default value.
    if (2 != metric.getChildMetrics().size()) {
      throw InvalidTsqueryFunctionArgument.newInvalidTsqueryFunctionArgument(
        func.toString(), 2, metric.getChildMetrics().size());
    }
    // Both arguments are read as raw expression text and never evaluated as metrics.
    String factName = metric.getChildMetrics().get(0).getExpression();
    double defaultVal = 0d;
    try {
      // Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity", so those are
      // valid defaults.
      defaultVal = Double.parseDouble(metric.getChildMetrics().get(1).getExpression());
    } catch (NumberFormatException ex) {
      throw InvalidTsqueryFunctionArgument.newInvalidTsqueryFunctionArgument(
        func.toString(), InvalidTsqueryFunctionArgument.ArgIndex.SECOND,
        InvalidTsqueryFunctionArgument.ArgType.DOUBLE);
    }

    // The fact function reports a failed lookup through the response, not by throwing, so a
    // missing host or fact still yields a scalar.
    FactFunction.FactResponse response = factFunction.getFact(tsid, factName, context);
    GenerateDataResults ret;
    if (response.factValue != null) {
      ret = TimeSeriesScalarUtilities.newScalarResult(response.factValue);
    } else {
      ret = TimeSeriesScalarUtilities.newScalarResult(defaultVal);
    }
    // The warning is kept even with a default value, so the caller can tell the result did not
    // come from the host.
    if (response.warning != null) {
      ret.addWarning(response.warning);
    }
    return ret;
  }
}
