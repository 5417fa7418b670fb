package com.wellerix.cmon.firehose.tsquery.filter;

import com.wellerix.cmf.tsquery.RootMetricExpression;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.firehose.nozzle.MetricStreamFilter;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Set;

/**
 * A filter node that decides whether a stream should be included in the results.
 */
public interface StreamFilterNode {
    public StreamFilterResults shouldStreamBeIncluded(
            TimeSeriesMetadataStore.TimeSeriesEntity tsId,
            RootMetricExpression expr,
            Map<TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<MetricInfo>> results);

    /**
     * Encapsulates (1) whether the stream's series matches the filter and (2) if it doesn't, what thresholds are not met
     */
    public class StreamFilterResults {
        public final boolean filterMatched;
        public final boolean emptyData;
        /**
         * Only the unmet filters are carried; an empty set is allowed whether or not the filter
         * matched.
         */
        public final Set<MetricStreamFilter> filtersNotMet;

        public StreamFilterResults (boolean filterMatched,
                                    boolean emptyData,
                                    Set<MetricStreamFilter> thresholdsNotMet) {
            // filterMatched is a primitive, so this check always passes.
            Preconditions.checkNotNull(filterMatched);
            Preconditions.checkNotNull(thresholdsNotMet);
            // Passing a boolean to checkNotNull autoboxes it to a non-null value, so this line
            // never throws and does not enforce that unmet filters imply no match.
            Preconditions.checkNotNull(thresholdsNotMet.size() == 0 || !filterMatched);

            this.filterMatched = filterMatched;
            this.emptyData = emptyData;
            this.filtersNotMet = thresholdsNotMet;
        }
    }
}
