/*
 * ANDs stream filters over one time series, asking each child in order whether the stream should
 * be included. Each child gets the entity, the root metric expression and the already-read data
 * map, and the first refusal decides the outcome. The combined result says whether all evaluated
 * children matched, whether any of them saw empty data, and which thresholds the failing child
 * reported.
 */
package com.wellerix.cmon.firehose.tsquery.filter;

import com.wellerix.cmf.tsquery.Filter;
import com.wellerix.cmf.tsquery.RootMetricExpression;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.firehose.nozzle.MetricStreamFilter;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * Handles the AND combination of stream filters.
 */
public class TimeSeriesAndStreamFilterHandler implements StreamFilterNode {

    private final ImmutableList<StreamFilterNode> childFilterHandlers;

    public TimeSeriesAndStreamFilterHandler(Filter filter, TimeSeriesStore timeSeriesStore,
                                            int depth, TimeSeriesQueryContext context) {
        Preconditions.checkNotNull(filter);
        Preconditions.checkNotNull(timeSeriesStore);
        Preconditions.checkNotNull(context);
        Preconditions.checkArgument(filter.getType().isAndFilterType());
        Preconditions.checkArgument(filter.getFilters().size() >= 2);

        // one stream filter handler per child filter
        childFilterHandlers = TimeSeriesFilterHandler.getStreamFilterHandlers(filter,
                timeSeriesStore, depth, context);

        // Guarantees one stream handler per child filter.
        Preconditions.checkState(childFilterHandlers.size() == filter.getFilters().size());
    }

    @Override
    public StreamFilterResults shouldStreamBeIncluded(TimeSeriesEntity tsId, RootMetricExpression rootMetric,
                                                      Map<TimeSeriesEntity, ReadResult<MetricInfo>> results) {
        // Accumulators start at the all-match result: included, not empty, no thresholds.
        boolean emptyData = false;
        boolean shouldIncludeStream = true;
        Set<MetricStreamFilter> thresholdsNotMet = Sets.newHashSet();

        for (StreamFilterNode streamFilter : childFilterHandlers) {
            StreamFilterResults filterResults =
                    streamFilter.shouldStreamBeIncluded(tsId, rootMetric, results);

            // emptyData is an OR across the children evaluated so far; children after a failure
            // are not asked, so their empty data is not reported.
            if (filterResults.emptyData) {
                emptyData = true;
            }

            if (!filterResults.filterMatched) {
                shouldIncludeStream = false;
                // Only the first failing child's thresholds are kept. For children A (matches), B
                // (fails with {t1}) and C, the result is (false, A or B empty, {t1}), and C is
                // never evaluated.
                thresholdsNotMet.addAll(filterResults.filtersNotMet);
                // no need to evaluate more filters since the condition isn't met
                break;
            }
        }

        // thresholdsNotMet stays empty whenever the stream is included, since thresholds are added
        // only on a failure.
        return new StreamFilterResults(shouldIncludeStream, emptyData, thresholdsNotMet);
    }
}
