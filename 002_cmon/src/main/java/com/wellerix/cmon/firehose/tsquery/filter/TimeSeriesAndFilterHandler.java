/*
 * Intersects two or more child filter handlers. The first child supplies candidate entities, and
 * each candidate is returned only if every other child accepts it through isTsidInResultSet.
 * Membership testing asks all children, and unmatched predicates are the union of all children's
 * sets.
 */
package com.wellerix.cmon.firehose.tsquery.filter;

import com.wellerix.cmf.tsquery.Filter;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.NoSuchElementException;

public class TimeSeriesAndFilterHandler extends TsidFilterNode {
    private final ImmutableList<TsidFilterNode> childFilterHandlers;
    private final TsidFilterNode sourceTsidsIterator;

    public TimeSeriesAndFilterHandler(Filter filter, TimeSeriesStore timeSeriesStore,
                                      int depth, TimeSeriesQueryContext context) {
        Preconditions.checkNotNull(filter);
        Preconditions.checkNotNull(timeSeriesStore);
        Preconditions.checkNotNull(context);
        Preconditions.checkArgument(filter.getType().isAndFilterType());
        Preconditions.checkArgument(filter.getFilters().size() >= 2);

        // each of these handlers returns an iterator of TimeSeriesEntity objects
        // that should be included in the result set
        childFilterHandlers = TimeSeriesFilterHandler.getFilterHandlers(filter,
                timeSeriesStore, depth, context);

        // Each child filter must yield exactly one handler, so no child filter was dropped or
        // merged.
        Preconditions.checkState(childFilterHandlers.size() == filter.getFilters().size());

        // The first child's iteration bounds the work: every entity it yields is tested against
        // the others, so its place in the filter decides how many candidates are examined.
        sourceTsidsIterator = childFilterHandlers.iterator().next();
    }

    @Override
    ImmutableSet<String> computeUnmatchedPredicates() {
        ImmutableSet.Builder<String> builder = ImmutableSet.builder();

        // Duplicates across children collapse because the result is a set.
        for (TsidFilterNode filterHandler : childFilterHandlers) {
            builder.addAll(filterHandler.computeUnmatchedPredicates());
        }

        return builder.build();
    }

    @Override
    boolean isTsidInResultSet(TimeSeriesEntity tsid) {
        // Stops at the first child that rejects the entity.
        for (TsidFilterNode filterHandler : childFilterHandlers) {
            if (!filterHandler.isTsidInResultSet(tsid)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean hasNext() {
        // True only means the source child has more entities, not that one passes the other
        // children, so next() can still throw.
        if (sourceTsidsIterator.hasNext()) {
            return true;
        }
        return false;
    }

    @Override
    public TimeSeriesEntity next() {
        while (hasNext()) {
            TimeSeriesEntity possibleRet = sourceTsidsIterator.next();

            boolean canReturn = true;
            // Starts at 1 because child 0 produced the candidate. For children [category, active],
            // a candidate from the category handler is returned only if the active handler accepts
            // it.
            for (int ii = 1; ii < childFilterHandlers.size(); ii++) {
                TsidFilterNode handler = childFilterHandlers.get(ii);
                if (!handler.isTsidInResultSet(possibleRet)) {
                    canReturn = false;
                    break;
                }
            }

            if (canReturn) {
                return possibleRet;
            }
        }

        throw new NoSuchElementException();
    }
}
