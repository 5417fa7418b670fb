package com.wellerix.cmon.firehose.tsquery.datagenerators;

import com.wellerix.cmf.tsquery.CompositeMetric;
import com.wellerix.cmf.tsquery.FunctionMetric;
import com.wellerix.cmf.tsquery.InvalidTsqueryFunctionArgument;
import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.leveldb.AggregateDataPoint;
import com.wellerix.cmon.tstore.leveldb.RawCounterDataPointResult;
import com.wellerix.cmon.tstore.leveldb.RollupDataPointWrapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;

public class TimeSeriesDataGeneratorFactory {

  public interface BinaryOperator {
    /**
     * Returns the result of calculations from {@code left} and {@code right} arguments.
     *
     * @param metric - The metric that the operation is being calculated on.
     * @param op - The operation to calculate on the arguments.
     * @param left - Calculations from the left sub-expression of a composite metric.
     * @param right - Calculations from the right sub-expression of a composite metric.
     *
     * @return Result of calculation with {@code left} and {@code right} as arguments.
     */
    DataGenerator.GenerateDataResults getResults(Metric metric,
        CompositeMetric.ArithmeticOperation op,
        DataGenerator.GenerateDataResults left,
        DataGenerator.GenerateDataResults right);
  }

  public interface DataGenerator {

    /**
     * Results are handed out as read-only views, while the warnings list is fixed at construction
     * and only grows.
     */
    public static class GenerateDataResults {
      private List<TimeSeriesDataPoint> results;
      private final List<TimeSeriesWarning> warnings;
      private Duration collectionFrequency;

      /**
       * Starts with an empty, mutable result list that a caller can replace later through
       * setResults.
       */
      public GenerateDataResults(Duration collectionFrequency) {
        this(Lists.<TimeSeriesDataPoint>newArrayList(), collectionFrequency);
      }

      public GenerateDataResults(List<TimeSeriesDataPoint> results, Duration collectionFrequency) {
        Preconditions.checkNotNull(results);
        Preconditions.checkNotNull(collectionFrequency);
        this.results = results;
        this.collectionFrequency = collectionFrequency;
        this.warnings = Lists.newArrayList();
      }

      public void setResults(List<TimeSeriesDataPoint> results) {
        Preconditions.checkNotNull(results);
        this.results = results;
      }

      public void addWarning(TimeSeriesWarning warning) {
        Preconditions.checkNotNull(warning);
        this.warnings.add(warning);
      }

      public void addWarnings(List<TimeSeriesWarning> warnings) {
        Preconditions.checkNotNull(warnings);
        this.warnings.addAll(warnings);
      }

      public List<TimeSeriesDataPoint> getResults() {
        return Collections.unmodifiableList(results);
      }

      public List<TimeSeriesWarning> getWarnings() {
        return Collections.unmodifiableList(warnings);
      }

      public void setCollectionFrequency(Duration collectionFrequency) {
        Preconditions.checkNotNull(collectionFrequency);
        this.collectionFrequency = collectionFrequency;
      }

      public Duration getCollectionFrequency() {
        return collectionFrequency;
      }
    }

    /**
     *
     * @param tsid The tsid to calculate data for.
     * @param data The map to query for data from.
     * @param recursionLimit The remaining depth of nested queries allowed.
     * @return The generated data points and any warnings.
     */
    GenerateDataResults generateData(
        TimeSeriesMetadataStore.TimeSeriesEntity tsid,
        Map<MetricInfo, List<TimeSeriesDataStore.DataPoint>> data,
        int recursionLimit);
  }

  /**
   * Shared by every GetFactDataGenerator the factory creates.
   */
  private static HostFactFunction HOST_FACT_FUNCTION = new HostFactFunction();
  private static ClusterFactFunction CLUSTER_FACT_FUNCTION = new ClusterFactFunction();

  /**
   * Returns a data generator for the given metric.
   *
   * @param metric Metric to be measured by the data generator.
   * @param context Context for building the {@code DataGenerator}.
   *
   * @see DataGenerator
   *
   * @return The DataGenerator for the given metric.
   */
  public static DataGenerator getDataGeneratorForMetric(Metric metric, TimeSeriesQueryContext
      context) {
    Preconditions.checkNotNull(metric);
    Preconditions.checkNotNull(context);
    // SCHEMA_FUNCTION and FACT_FUNCTION share one path because both are expected to be
    // FunctionMetric instances and are dispatched by function kind.
    switch (metric.getType()) {
    case ATOM:
      return new SchemaDataGenerator(metric, context);
    case SCALAR:
      return new ScalarDataGenerator(metric, context);
    case COMPOSITE:
      return new CompositeDataGenerator(metric, context);
    case SCHEMA_FUNCTION:
    case FACT_FUNCTION:
      return getFunctionDataGenerator(metric, context);
    default:
      throw new UnsupportedOperationException("Unsupported metric type " + metric.getType()
          .toString());
    }
  }

  private static DataGenerator getFunctionDataGenerator(Metric metric, TimeSeriesQueryContext
      context) {
    Preconditions.checkNotNull(metric);
    Preconditions.checkArgument(metric.getType() == Metric.MetricType.SCHEMA_FUNCTION ||
        metric.getType() == Metric.MetricType.FACT_FUNCTION);
    Preconditions.checkNotNull(context);
    // The cast assumes that every metric of a function type is a FunctionMetric.
    FunctionMetric func = (FunctionMetric) metric;
    // The argument count is checked before any generator is built, so generators may index their
    // child metrics without checking.
    checkNumArgs(func, metric);
    // DT and DT0 share a generator, as do MIN and MAX and GREATEST and LEAST. Each generator gets
    // func and tells the variants apart itself.
    switch (func.getMetricFunction()) {
      case DT:
      case DT0:
        return new DerivativeDataGenerator(func, context);
      case GETHOSTFACT:
        return new GetFactDataGenerator(func, context, HOST_FACT_FUNCTION);
      case GETCLUSTERFACT:
        return new GetFactDataGenerator(func, context, CLUSTER_FACT_FUNCTION);
      case MOVING_AVG:
        return new MovingAverageDataGenerator(func, context);
      case MIN:
      case MAX:
        return new ExtremumDataGenerator(func, context);
      case GREATEST:
      case LEAST:
        return new StreamExtremumDataGenerator(func, context);
      case LAST:
        return new LastDataGenerator(func, context);
      case AVG:
        return new AverageDataGenerator(func, context);
      case COUNT_SERVICE_ROLES:
        return new CountServiceRolesDataGenerator(func, context);
      case SUM:
        return new SumDataGenerator(func, context);
      case INTEGRAL:
        return new IntegralDataGenerator(func, context);
      case STATS:
        return new StatsDataGenerator(func, context);
      case COUNTER_DELTA:
        return new CounterDeltaDataGenerator(func, context);
      default:
        throw new UnsupportedOperationException("Unsupported function type " + func
            .getMetricFunction() + " for metric " + metric.getExpression());
    }
  }

  /**
   * Validates to make sure that the function has the correct number of arguments passed in
   *
   * @param func Function to check
   * @param metric Metric with expression to include as part of the exception if thrown
   */
  @VisibleForTesting
  public static void checkNumArgs(FunctionMetric func, Metric metric) {
    Preconditions.checkNotNull(func);
    Preconditions.checkNotNull(metric);
    // The number of declared input types is the upper bound and getMinRequiredArgs is the lower
    // bound.
    int maxArgs = func.getMetricFunction().getInputTypes().size();
    int minArgs = func.getMetricFunction().getMinRequiredArgs();
    int numArgs = metric.getChildMetrics().size();
    // When both bounds are equal, the arity is fixed and uses the exact-count error. For example,
    // 2 and 2 with 3 children throws saying 2 were expected and 3 were given.
    if (maxArgs == minArgs) {
      if (numArgs != maxArgs) {
        throw InvalidTsqueryFunctionArgument.newInvalidTsqueryFunctionArgument(func
            .getMetricFunction().toString(), maxArgs, numArgs);
      }
    } else if (numArgs > maxArgs || numArgs < minArgs) {
        throw InvalidTsqueryFunctionArgument.newInvalidTsqueryFunctionVarNumArgument(
            func.getMetricFunction().toString(), minArgs, maxArgs, numArgs);
    }
  }

  /**
   * Converts timeseries data into a list in iteration order. Skips points with a duplicate
   * timestamp and, when counter filtering applies, negative or stale counter values.
   *
   * @param data TimeSeries data for a particular tsid
   * @param metricInfo MetricInfo describing {@code data}
   * @param context Context for building the {@code DataGenerator}.
   * @param counterFiltering boolean indicating if we should apply filtering for counters
   *
   * @return {@code List} built from {@code data}
   */
  public static List<TimeSeriesDataPoint> newSortedList(
      Collection<TimeSeriesDataStore.DataPoint> data, MetricInfo
      metricInfo, TimeSeriesQueryContext context,
                                                  boolean counterFiltering) {
    Preconditions.checkNotNull(data);
    Preconditions.checkNotNull(metricInfo);
    Preconditions.checkNotNull(context);

    // Duplicates are found only against the previous point kept, so the input must already be in
    // timestamp order for this to catch them.
    TimeSeriesDataStore.DataPoint lastDataPoint = null;
    Duration metricValidity = metricInfo.getValidityWindow();
    List<TimeSeriesDataPoint> ret = Lists.newArrayList();
    for (TimeSeriesDataStore.DataPoint dp : data) {
      // The first point is compared with itself, which gives a zero gap, so it can never be
      // dropped as stale.
      if (null == lastDataPoint) {
        lastDataPoint = dp; // Always add the first data point
      } else if (dp.getTimestamp().getMillis() == lastDataPoint.getTimestamp().getMillis()) {
        // Skip duplicate data points
        continue;
      }
      // The gap is measured from the previous non-duplicate point, even when that point was then
      // filtered out. A run of negative values therefore does not make the next good value look
      // stale.
      Duration timeSinceLastDataPoint = new Duration(lastDataPoint.getTimestamp(),
          dp.getTimestamp());
      lastDataPoint = dp;

      TimeSeriesDataPoint tsdp = new TimeSeriesDataPoint();

      Instant timestamp = dp.getTimestamp();
      tsdp.setTimestampMs(timestamp.getMillis());
      tsdp.setValue(dp.getValue());
      tsdp.setSampleCounterValue(dp.getSampleCounterValue());

      // Only rollup wrappers and raw counter results carry a counter delta. Other point types
      // leave it unset.
      if (dp instanceof RollupDataPointWrapper) {
        tsdp.setCounterDelta(((RollupDataPointWrapper) dp).getCounterDelta());
      } else if (dp instanceof RawCounterDataPointResult) {
        tsdp.setCounterDelta(((RawCounterDataPointResult) dp).getCounterDelta());
      }

      if (dp instanceof AggregateDataPoint) {
        tsdp.setRollupStatistics(((AggregateDataPoint) dp).getTimeSeriesRollupStatistics(
            metricInfo,
            context.getTimeSeriesHelper(),
            context.getScmDescriptor()));
      }

      tsdp.setType(TimeSeriesDataPointType.SAMPLE);

      // Filter out negative values or stale ones based on the metric validity
      // Metrics with no validity window set do not filter stale data.
      // When querying from raw tables, information about rollup type is lost.
      // This re-identifies processed metrics and filters them on stale data.
      if (counterFiltering && metricInfo.isCounter()) {
        // A negative counter value is dropped whether or not the point is stale.
        if (dp.getValue() < 0.0) {
          continue;
        } else if (context.getRollupUsed().equals(LDBTimeSeriesRollup.RAW) &&
            timeSinceLastDataPoint.isLongerThan(metricValidity)) {
          continue;
        }
      }
      ret.add(tsdp);
    }
    return ret;
  }
}
