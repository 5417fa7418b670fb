package com.wellerix.cmon.firehose.tsquery.filter;

import com.wellerix.cmf.tsquery.Filter;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The default implementation for an OR-filter. Given an <tt>OR</tt> filter, this
 * implementation computes its children filter nodes by examining the filter that has
 * been provided as an input. It then examines each child node and returns every tsid
 * that satisfies the <tt>or</tt> operator.
 */
public class TimeSeriesOrFilterHandler extends TsidFilterNode {
  /**
   * The list of children filter nodes needed to compute the children filters. Each time
   * the filter is used, an OR implementation will try to find a single result computed
   * by iterating over the child nodes and returning the first discovery of a match.
   */
   private final ImmutableList<TsidFilterNode> childFilterHandlers;

  /**
   * The iterator that is used to determine whether another entity can be found for this
   * Filter. It is used to compute {@link #hasNext()}.
   */
   private final Iterator<TsidFilterNode> childFiltersIter;

   /**
    * Can be either the first filter handler in this {@code FilterHandler} node or have
    * the value of the last known "source" of a next value to return. It is initially set
    * to be the first filter handler in the chain (via {@link #childFiltersIter}) and
    * will carry the last filter handler that claimed {@code hasNext} to be true.
    */
   private TsidFilterNode currentSource;

  /**
   * Constructor for the root filter handler of a series filter.
   *
   * @param filter the top-level filter of the SERIES filter
   * @param timeSeriesStore the metadata store
   * @param context the query context
   */
  TimeSeriesOrFilterHandler(Filter filter, TimeSeriesStore timeSeriesStore,
      int depth, TimeSeriesQueryContext context) {
    Preconditions.checkNotNull(filter);
    Preconditions.checkNotNull(timeSeriesStore);
    Preconditions.checkNotNull(context);
    Preconditions.checkArgument(filter.getType().isOrFilterType());
    Preconditions.checkArgument(filter.getFilters().size() > 0);

    // Compute the handlers for each one of the children filter nodes. Note that for an
    // intermediate query like OR, we will only assign children handlers handling
    // their corresponding parts of the boolean expression that they are handling. In
    // effect, the result of this filter handler object is a union of the results of all
    // its children filter handlers.
    childFilterHandlers =
        TimeSeriesFilterHandler.getFilterHandlers(filter, timeSeriesStore, depth, context);
    Preconditions.checkState(childFilterHandlers.size() == filter.getFilters().size());

    childFiltersIter = childFilterHandlers.iterator();
    // The constructor requires at least one child, so this first next() cannot throw.
    currentSource = childFiltersIter.next();
  }

  /**
   * At this level, the unmatched predicates will be the union of all the unmatched
   * predicates. Note that it would be consider as a more correct solution to (1)
   * evaluate the filter and return the set of unmatched predicates for this filter
   * or (2) evaluate the filter and if it is matched, it does not have any unmatched
   * predicates.
   */
  @Override
  ImmutableSet<String> computeUnmatchedPredicates() {
    // A union over every child, whether or not that child matched.
    final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
    for (TsidFilterNode filterHandler : childFilterHandlers) {
      builder.addAll(filterHandler.computeUnmatchedPredicates());
    }
    return builder.build();
  }

  /**
   * Returns true if any of the children filters for this OR-filter requires the entity
   * to be part of the result set.
   */
  @Override
  boolean isTsidInResultSet(TimeSeriesMetadataStore.TimeSeriesEntity tsid) {
    for (TsidFilterNode filterHandler : childFilterHandlers) {
      if (filterHandler.isTsidInResultSet(tsid)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if any of the children filter handlers have a next value to return.
   */
  @Override
  public boolean hasNext() {
    // Make sure we only scan the children tree once by storing the state/position of
    // the search. Do so by starting the search on the answer that was provided last.
    if (currentSource.hasNext()) {
      return true;
    } else {
      // Advances past exhausted children; once the iterator is used up, currentSource stays on the
      // last child.
      while (childFiltersIter.hasNext()) {
        currentSource = childFiltersIter.next();
        if (currentSource.hasNext()) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Returns the next {@link com.wellerix.cmon.tstore.TimeSeriesMetadataStore
   * .TimeSeriesEntity} that matches
   * the child filters. If no such next value exists, {@link NoSuchElementException} is
   * thrown.
   *
   * @return the next {@link com.wellerix.cmon.tstore.TimeSeriesMetadataStore
   * .TimeSeriesEntity}
   */
  @Override
  public TimeSeriesMetadataStore.TimeSeriesEntity next() {
    // A child may report hasNext() and then throw from next() (the generic and schema handlers can
    // do this), so a throw here moves on to the next child instead of failing.
    while (this.hasNext()) {
      try {
        return currentSource.next();
      } catch (NoSuchElementException nse) {
        // Continue as exception indicates that currentSource does not have any more
        // elements to return so hasNext indicates that we have moved on to the next
        // filter handler.
      }
    }
    throw new NoSuchElementException();
  }
}
