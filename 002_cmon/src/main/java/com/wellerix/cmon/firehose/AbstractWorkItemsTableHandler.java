/*
 * Builds the entity set for a time-series query from work items held by a work manager instead of
 * from the time-series store. getTsidsResults fetches executing items first and fills any
 * remaining capacity with completed items. It wraps each item in a WorkItemTsEntity together with
 * the entity type and attribute getter, and records counters, filtering time and the limit-reached
 * flag on the query context. isMetricApplicableToEntity later receives those same entities and
 * asks the getter for the metric's attribute. A null work manager makes skipQuery return true and
 * getTsidsResults return an empty result.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.tsquery.QueryException;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.WorkResponse;
import com.wellerix.cmon.firehose.tsquery.AbstractTimeSeriesTableHandler;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryCounters;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesTableHandler;
import com.wellerix.cmon.firehose.tsquery.TsIdsSearchResults;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Skeletal implementation of a table handler for work items. The items are
 * obtained from an {@code AbstractWorkManager} rather than from the time-series
 * store, and are filtered locally with an {@code AttributeGetter}.
 */
public abstract class AbstractWorkItemsTableHandler<T extends Work> extends
        AbstractTimeSeriesTableHandler {

    /**
     * Returned when there is no work manager: no entities and no more results, shared by every
     * instance.
     */
    private static final TsIdsSearchResults EMPTY_TSIDS_RESULTS = new TsIdsSearchResults(
            ImmutableSet.of(), ImmutableSet.of(), false);

    /**
     * Static, so one histogram of filtering milliseconds is shared by all subclasses.
     */
    private static final Histogram filteringHistogram = Metrics.newHistogram(
            AbstractWorkItemsTableHandler.class, "filteringMs", true);

    /**
     * Used both as the offset passed to the work manager and as the start index of the kept
     * sublist, so items always come from the head of the response.
     */
    private final static int START_OFFSET = 0; // Always start from zero for the moment

    /**
     * Outcome of one fetch: whether items existed beyond the limit, the items kept, and how many
     * items the manager scanned to produce them.
     */
    private static class Results<T> {
        public boolean haveNext;
        public List<T> items;
        public int numScanned;
    }

    protected final AbstractWorkManager<T, ?> workManager;
    protected final TimeSeriesQueryContext context;
    protected final TimeSeriesEntityType type;
    protected final AttributeGetter<T> getter;

    /**
     * Cap on the total items returned across both the executing and the completed stage.
     */
    private final int entityLimit;

    public AbstractWorkItemsTableHandler(AbstractWorkManager<T, ?> workManager,
            TimeSeriesQueryContext context, TimeSeriesEntityType type,
            AttributeGetter<T> getter, int entityLimit) {
        // workManager is deliberately not checked, because null is the supported "skip this query"
        // state.
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(getter);
        this.workManager = workManager;
        this.context = context;
        this.type = type;
        this.getter = getter;
        // The stream capacity also bounds the limit: a capacity of 500 with a requested limit of
        // 1000 gives 500.
        this.entityLimit = Math.min(context.getStreamCapacity(), entityLimit);
    }

    /**
     * Fetches up to {@code limit} executing or completed work items visible to
     * the querying user.
     */
    private Results<T> getResults(boolean getExecuting, int limit) {
        // What the user may see depends on the user, the admin flag and the SCM descriptor, all
        // taken from the query context.
        AbstractWorkManager.WorkVisibilitySettings visibilitySettings =
                workManager.getVisibilitySettings(context.getUser(),
                        context.isAdminUser(), context.getScmDescriptor());

        /*-
         * We return one extra result so we can report if there are more items.
         */
        WorkResponse<T> response =
                workManager.getWorkForTsquery(context, START_OFFSET, limit + 1,
                        context.getUser(), visibilitySettings, getExecuting);
        // Any error aborts the query, and more than one error fails the state check instead of
        // being reported.
        if (!response.getErrors().isEmpty()) {
            Preconditions.checkState(response.getErrors().size() == 1);
            throw new QueryException(response.getErrors().get(0));
        }

        Results<T> ret = new Results<T>();
        // With limit 10, a response of 11 items gives haveNext true and keeps 10 items, while a
        // response of 7 gives haveNext false and keeps all 7.
        ret.haveNext = response.getItems().size() > limit;
        ret.items = response.getItems().subList(START_OFFSET,
                Math.min(response.getItems().size(), limit));
        ret.numScanned = response.getScanned();
        return ret;
    }

    @Override
    public TsIdsSearchResults getTsidsResults() {
        // Timing starts here, so the recorded filtering duration covers both fetches and the
        // wrapping loop.
        Instant start = new Instant();
        if (workManager == null) {
            return EMPTY_TSIDS_RESULTS;
        }

        // STAGE 1: get ACTIVE work items.

        Results<T> results = getResults(true, entityLimit);
        // Scan counts from both stages are summed into the "considered" counter.
        int numScanned = results.numScanned;

        // STAGE 2: if there is remaining capacity, get COMPLETED work items.
        if (!results.haveNext) {
            // With entityLimit 100 and 60 executing items, up to 40 completed items are requested.
            // If exactly 100 were executing, the limit is 0 and the extra probe item only sets
            // haveNext.
            Results<T> completedResults =
                    getResults(false, entityLimit - results.items.size());
            // The executing stage had nothing beyond its limit, so the completed stage alone
            // decides whether more results exist.
            results.haveNext = completedResults.haveNext;
            results.items.addAll(completedResults.items);
            numScanned += completedResults.numScanned;
        }
        context.getQueryCounters().addCounter(
                TimeSeriesQueryCounters.CounterMetric.TIME_SERIES_ENTITIES_CONSIDERED, numScanned);

        ImmutableSet.Builder<TimeSeriesMetadataStore.TimeSeriesEntity> builder = ImmutableSet.builder();
        for (T item : results.items) {
            builder.add(new WorkItemTsEntity<T>(item, type, getter));
        }
        // A null end instant makes Joda measure up to the current time.
        Duration filteringDuration = new Duration(start, null);
        context.getQueryCounters().addDurationMetric(
                TimeSeriesQueryCounters.DurationMetric.TOTAL_FILTERING_DURATION, filteringDuration);
        context.getQueryCounters().addCounter(
                TimeSeriesQueryCounters.CounterMetric.TIME_SERIES_ENTITIES_SELECTED, results.items.size());
        context.getQueryCounters().addTag(TimeSeriesQueryCounters.Tag.REACHED_ENTITY_LIMIT,
                Boolean.toString(results.haveNext));
        filteringHistogram.update(filteringDuration.getMillis());
        return new TsIdsSearchResults(builder.build(), ImmutableSet.of(), results.haveNext);
    }

    @Override
    public boolean skipQuery() {
        return workManager == null;
    }

    @Override
    public int getTsidLimit() {
        return entityLimit;
    }

    @Override
    public boolean isMetricApplicableToEntity(FirehosePipeline.PipelineType pipelineType, MetricInfo metric,
            TimeSeriesMetadataStore.TimeSeriesEntity tsId, TimeSeriesEntityType entityType) {
        Preconditions.checkNotNull(pipelineType);
        Preconditions.checkNotNull(metric);
        Preconditions.checkNotNull(tsId);
        // Only entities built by this handler are accepted, which makes the unchecked cast below
        // hold.
        Preconditions.checkArgument(tsId instanceof WorkItemTsEntity);
        Preconditions.checkNotNull(entityType);

        @SuppressWarnings("unchecked")
        WorkItemTsEntity<T> item = (WorkItemTsEntity<T>) tsId;
        T workItem = item.getWorkItem();
        // A metric applies to an item exactly when the getter yields a non-null string for the
        // metric's name.
        return getter.getAttributeAsString(workItem, metric.getName()) != null;
    }

    @Override
    public List<TimeSeriesTableHandler.Replacement> getDeprecatedMetricReplacements() {
        return ImmutableList.of(); // No deprecated metrics.
    }

}
