package com.wellerix.cmon.firehose.tsquery.filter;

import com.wellerix.cmf.tsquery.Filter;
import com.wellerix.cmf.tsquery.RootMetricExpression;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.firehose.nozzle.MetricStreamFilter;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * This handler takes into account the <tt>or</tt> semantics of the filter defined by the
 * filter that it works on. This StreamFilterNode implements an semantics that when
 * several of the filter children evaluate to <tt>true</tt>, the implementation takes a
 * <tt>OR</tt> meaning, where it <tt>OR</tt>s the results of all the children filter
 * handler decisions.
 */
public class TimeSeriesOrStreamFilterHandler implements StreamFilterNode {

  /**
   * The list of children filter nodes needed to compute the children filters. Each time
   * the filter is used, an OR implementation will try to find a single result computed
   * by iterating over the child nodes and returning the first discovery of a match.
   */
  private final ImmutableList<StreamFilterNode> childFilterHandlers;

  /**
   * Constructor for the OrStreamFilterHandler.
   *
   * @param filter the <tt>Filter</tt> for which this class implements
   * @param timeSeriesStore the metadata store
   * @param context the query context
   */
  public TimeSeriesOrStreamFilterHandler(Filter filter,
      TimeSeriesStore timeSeriesStore, int depth, TimeSeriesQueryContext context) {
    Preconditions.checkNotNull(filter);
    Preconditions.checkNotNull(timeSeriesStore);
    Preconditions.checkNotNull(context);
    Preconditions.checkArgument(filter.getType().isOrFilterType());
    // An OR with no children is rejected, so the loop below always runs at least once.
    Preconditions.checkArgument(filter.getFilters().size() > 0);

    // Compute the handlers for each one of the children filter nodes. Note that for an
    // intermediate query like OR, we will only assign children handlers handling
    // their corresponding parts of the boolean expression that they are handling. In
    // effect, the result of this filter handler object is a union of the results of all
    // its children filter handlers.
    childFilterHandlers =
        TimeSeriesFilterHandler.getStreamFilterHandlers(filter, timeSeriesStore, depth,
            context);
    // Every child filter must yield exactly one stream handler.
    Preconditions.checkState(childFilterHandlers.size() == filter.getFilters().size());
  }

  /**
   * Computes whether the tree rooted by the current StreamFilterNode is satisfied by the
   * provided results of a query execution (together with the query expression root node).
   * For an <tt>OR</tt> filter, this implementation would return true if one of its
   * child filters return true, following <tt>OR</tt> semantics.
   *
   * @param tsId the tsid under consideration
   * @param rootMetric the root metric of the query expression
   * @param queryResult the results keyed by tsid
   * @return the filter results, matched if any of the child filters is satisfied by the
   *     data provided
   */
  @Override
  public StreamFilterResults shouldStreamBeIncluded(TimeSeriesMetadataStore.TimeSeriesEntity tsId,
      RootMetricExpression rootMetric,
      Map<TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<MetricInfo>> queryResult) {

    // Set if any child evaluated before a match reported empty data; children after the first
    // match are never evaluated.
    boolean emptyData = false;
    boolean shouldIncludeStream = false;
    Set<MetricStreamFilter> thresholdsNotMet = Sets.newHashSet();

    // Iterating through each of the children and checking the results
    for (StreamFilterNode streamFilter : childFilterHandlers) {
      final StreamFilterResults filterResults =
          streamFilter.shouldStreamBeIncluded(tsId, rootMetric, queryResult);

      // If this filter's results are marked empty
      if (filterResults.emptyData) {
        emptyData = true;
      }

      // All the filters that are children of this filter (regardless if they
      // are matched from the perspective of the OR or by themselves) contribute
      // to the list of unmet filters.
      thresholdsNotMet.addAll(filterResults.filtersNotMet);

      // If this filter resolves to true, then break and stop the search
      // It has matched, and all filters that did not match can be ignored
      if (filterResults.filterMatched) {
        shouldIncludeStream = true;
        // Wipe all filters that are not matched but should not be part of the
        // result, as it is sufficient for this filter to have matched
        thresholdsNotMet.clear();
        break;
      }
    }

    // With no match, thresholdsNotMet holds the unmet filters of every child.
    return new StreamFilterResults(shouldIncludeStream, emptyData, thresholdsNotMet);
  }
}
