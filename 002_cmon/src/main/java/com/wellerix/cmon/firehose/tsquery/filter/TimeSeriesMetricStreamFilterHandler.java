package com.wellerix.cmon.firehose.tsquery.filter;

import com.wellerix.cmf.tsquery.NonEntityFilter;
import com.wellerix.cmf.tsquery.QueryException;
import com.wellerix.cmf.tsquery.RootMetricExpression;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.filter.MetricStreamFilterUtil;
import com.wellerix.cmon.firehose.nozzle.MetricStreamFilter;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryHandler;
import com.wellerix.cmon.firehose.tsquery.datagenerators.TimeSeriesDataGeneratorFactory;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;

/**
 * <p/>
 * This handler operates on a single input stream, and it assumes that the stream is
 * scalar. If the stream is not scalar, an exception is thrown.
 * <p/>
 * This class computes and provides implementation for the
 * <tt>shouldStreamBeIncluded</tt> method, which basically implements the filtering of
 * data in metric filters: it determines if the input time series stream should be
 * excluded or included based on the given metric filter.
 */
public class TimeSeriesMetricStreamFilterHandler implements StreamFilterNode {
  /**
   * The input Metric Filter.
   */
  private final NonEntityFilter metricFilter;

  /**
   * The data generator that generates the data based on the underlying metric that is
   * compared with the metric filter.
   */
  private final TimeSeriesDataGeneratorFactory.DataGenerator dataGenerator;

  /**
   * Query context with access to the warnings produced during the generation of data.
   */
  private final TimeSeriesQueryContext context;

  /**
   * Instantiates a new TimeSeriesMetricStreamFilterHandler instance for the provided
   * input metric filter.
   *
   * @param metricFilter the metric filter that the handler needs to process
   * @param context the query context
   */
  public TimeSeriesMetricStreamFilterHandler(NonEntityFilter metricFilter,
      TimeSeriesQueryContext context) {
    Preconditions.checkNotNull(metricFilter);
    Preconditions.checkNotNull(context);
    // Only equality and ordering comparators are accepted, matching the cases evaluateCondition
    // handles.
    Preconditions.checkArgument(metricFilter.getOp().isEqualityComparator()
        || metricFilter.getOp().isOrderingComparator());
    this.metricFilter = metricFilter;
    this.dataGenerator =
        TimeSeriesDataGeneratorFactory.getDataGeneratorForMetric(metricFilter
            .getRootMetric(), context);
    this.context = context;
  }

  /**
   * Method that computes whether the tree rooted by the current StreamFilterNode is
   * satisfied by the provided results of a query execution (together with the query
   * expression root node). In effect, this method evaluates a metric expression that is
   * the right hand side of a metric filter and compares it against the left hand side of
   * the filter (also the root node). Once the two sides have been computed, the method
   * computes the actual filter condition and returns the results.
   *
   * @param tsId the tsid under consideration
   * @param unused the root metric of the query expression
   * @param results the results keyed by tsid
   */
  @Override
  public StreamFilterResults shouldStreamBeIncluded(TimeSeriesMetadataStore.TimeSeriesEntity tsId,
      RootMetricExpression unused,
      Map<TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<MetricInfo>> results) {
    // results must hold an entry for tsId, since results.get(tsId) is dereferenced below.
    Preconditions.checkNotNull(tsId);
    Preconditions.checkNotNull(results);

    // Compute the right hand side of the filter
    final TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults generateDataResults =
        dataGenerator.generateData(tsId, results.get(tsId).getResults(),
            TimeSeriesQueryHandler.MAX_QUERY_RECURSION_DEPTH);
    // Warnings from data generation are passed to the query context even when the stream later
    // fails to match or is rejected.
    context.addWarnings(generateDataResults.getWarnings());
    final List<TimeSeriesDataPoint> dps = generateDataResults.getResults();

    // An empty stream never matches and is flagged as empty data; the filter is still reported as
    // not met.
    if (dps.isEmpty()) {
      // If right hand side is empty, then the left hand side is also empty,
      // so whatever the filter condition is it does not match.
      return new StreamFilterResults(false, true, Sets
          .newHashSet(MetricStreamFilterUtil.fromNonEntityFilter(metricFilter)));
    } else if (dps.size() > 1) {
      throw new QueryException("tsquery.error.scalar_stream_expected", Lists.newArrayList(metricFilter.getFilterExpression()));
    }

    final TimeSeriesDataPoint onlyPoint = dps.get(0);
    // The filter is always listed as a stream filter, whether it matched or not; callers such as
    // the OR handler decide whether to drop it.
    return new StreamFilterResults(evaluateCondition(onlyPoint),
        // Not an empty stream
        false,
        Sets.newHashSet(MetricStreamFilterUtil.fromNonEntityFilter(metricFilter)));
  }

  /**
   * Computes the actual filter condition to be evaluated based on the right hand side of
   * the metric filter and the stream of data produced by the MetricExpression.
   *
   * @param onlyPoint the point representing the right hand side of the filter
   * @return true if the filtering condition is matched for the particular point
   */
  private boolean evaluateCondition(TimeSeriesDataPoint onlyPoint) {
    Preconditions.checkNotNull(onlyPoint);

    switch (metricFilter.getOp()) {
      case EQUAL:
        // EQUAL and NOT_EQUAL compare as primitive doubles; for example, a point of 5.0 equals a
        // filter value of 5.
        return onlyPoint.getValue().doubleValue() == metricFilter.getValue();
      case NOT_EQUAL:
        return onlyPoint.getValue().doubleValue() != metricFilter.getValue();
      case GREATER:
        return onlyPoint.getValue() > metricFilter.getValue();
      case GREATER_EQUAL:
        return onlyPoint.getValue() >= metricFilter.getValue();
      case LESS:
        return onlyPoint.getValue() < metricFilter.getValue();
      case LESS_EQUAL:
        return onlyPoint.getValue() <= metricFilter.getValue();
      default:
        throw new UnsupportedOperationException("Unsupported comparator "
            + metricFilter.getOp());
    }
  }

}
