/*
 * Represents a synthetic activity node in the monitoring tree, one that has no metrics of its own
 * but combines values pushed up from child jobs and child synthetic activities. Children call
 * aggregate, and each update is re-aggregated and forwarded to the parent, so values roll up the
 * whole chain. Start and end times, name, user and group are collected as suggestions, with the
 * earliest start, the latest end and the first name, user or group winning. The activity finishes
 * either when an OOZIE status report marks it completed or when expire is called, and a finished
 * status is forced before final metrics are written.
 */
package com.wellerix.cmon.tree;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.domain.FhMetric;
import com.wellerix.cmon.firehose.ValueAggregator;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.enterprise.IndentableStringBuilder;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A synthetic activity (such as an Oozie workflow) that aggregates metrics
 * from its child jobs and synthetic activities. Its parent, if any, is
 * another synthetic activity.
 */
public class SyntheticTreeData extends BaseTreeData {
    private static final Logger LOG = LoggerFactory
            .getLogger(SyntheticTreeData.class);
    /**
     * Selects how start and end times are resolved and whether user, group and expiration rules
     * apply; OOZIE activities take their times from reported metrics.
     */
    private MetricSchema.ActivityType activityType;
    private MrServiceTreeData mrService;
    private final String activityId;

    /**
     * Set at most once, by the first suggestParent call, and used both to forward aggregates and
     * to decide expiration.
     */
    private SyntheticTreeData parent;
    /**
     * Holds one aggregator per gauge or counter metric, built in the constructor; metrics missing
     * from this map are never aggregated or forwarded.
     */
    private ImmutableMap<MetricEnum, ValueAggregator<BaseTreeData>> aggregators;
    /**
     * Returned mutable through getAggregatorDatabaseIds, so callers fill and read it directly;
     * nothing in this class writes to it.
     */
    private Map<MetricEnum, Long> aggregatorDatabaseIds = Maps.newHashMap();

    /**
     * Earliest start time suggested so far, used as the start fallback when no reported submit
     * time exists.
     */
    private Instant begin;
    /**
     * Latest end time suggested so far; it is only reported once the activity has left the RUNNING
     * state.
     */
    private Instant suggestedEnd;

    /**
     * Limits the conflicting-parent warning to one log line per activity.
     */
    private boolean hasLoggedAboutActivityIdConflict;
    /**
     * Sticky flag that is never cleared, so a single failed or killed child makes expire report
     * CMF_UNKNOWN instead of CMF_SUCCEEDED.
     */
    private boolean oneChildFailedOrKilled;

    // set once metrics received from Oozie report the activity as completed
    private boolean completedAndNotExpired;

    /**
     * Builds aggregators from the static gauge and counter sets, so every synthetic activity
     * aggregates the same metric list; those statics are already initialized when the class loads.
     */
    public SyntheticTreeData(ActivityMonitoringTree tree,
                             MrServiceTreeData mrServiceTreeData,
                             String activityId,
                             MetricSchema.ActivityType activityType) {
        super(tree);
        this.activityType = activityType;
        this.activityId = activityId;
        this.mrService = mrServiceTreeData;
        this.aggregators = createAggregators(GAUGE_AGGREGATED_METRICS,
                COUNTER_AGGREGATED_METRICS);
        this.completedAndNotExpired = false;
    }

    /**
     * Called while holding this lock, and it then takes the parent's lock through the recursive
     * call, so locks are always taken child before parent. The parent receives this activity's
     * current aggregate stamped with the current time, not the child's timestamp. For example, two
     * jobs pushing 3 and 5 for a counter would forward whatever the aggregator combines them into.
     */
    public synchronized void aggregate(BaseTreeData job, Instant timestamp,
                                       MetricEnum metric, double value) {
        Preconditions.checkArgument(job instanceof JobTreeData ||
                job instanceof SyntheticTreeData);

        ValueAggregator<BaseTreeData> aggregator = aggregators.get(metric);
        // Metrics without an aggregator are dropped silently, which also stops them from
        // travelling upward.
        if (aggregator == null) return;

        aggregator.push(job, timestamp, value);
        // Forwarding only happens when the parent aggregates this metric too; since every instance
        // builds the same aggregator set, this check only fails when there is no parent.
        if (parent != null && parent.shouldAggregate(metric)) {
            Instant now = new Instant();
            parent.aggregate(this, now, metric,
                    aggregator.getAggregate(now));
        }
    }

    /**
     * Removes the given child from every gauge and counter aggregator through the base class
     * helper, so its values stop counting toward this activity and, on later updates, toward its
     * ancestors.
     */
    public void closeAggregators(BaseTreeData jobData) {
        removeFromAggregators(jobData, aggregators,
                Iterables.concat(GAUGE_AGGREGATED_METRICS,
                        COUNTER_AGGREGATED_METRICS));
    }

    /**
     * Keeps the earliest suggestion: with begin at 10:05, a suggestion of 10:00 replaces it and
     * one of 10:10 is ignored. STARTED is only set when no status exists yet, so a later status is
     * never overwritten here.
     */
    void suggestStartTime(Instant possibleBegin) {
        if (begin == null || begin.isAfter(possibleBegin)) {
            this.begin = possibleBegin;
            if (!metricMap.containsKey(MetricEnum.ACTIVITY_STATUS)) {
                metricMap.put(MetricEnum.ACTIVITY_STATUS,
                        DoubleDirtyMarker.of(ActivityStatus.STARTED.ordinal()));
            }
        }
    }

    /**
     * Keeps the latest end seen so far and records whether any child ended KILLED or FAILED, which
     * expire later uses to choose the final status.
     */
    synchronized void suggestEndTime(Instant possibleEnd, ActivityStatus
            childEndStatus) {
        if (suggestedEnd == null || suggestedEnd.isBefore(possibleEnd)) {
            this.suggestedEnd = possibleEnd;
        }
        if (childEndStatus.equals(ActivityStatus.KILLED) ||
                childEndStatus.equals(ActivityStatus.FAILED)) {
            oneChildFailedOrKilled = true;
        }
    }

    /**
     * The first suggested name wins, and later suggestions are ignored even if they differ.
     */
    public void suggestActivityName(String name) {
        if (attrMap.containsKey(MetricEnum.ACTIVITY_NAME)) {
            return;
        }
        attrMap.put(MetricEnum.ACTIVITY_NAME, GenericDirtyMarker.of(name));
    }

    public boolean shouldAggregate(MetricEnum metric) {
        return aggregators.containsKey(metric);
    }

    public String getId() {
        return this.activityId;
    }

    public MrServiceTreeData getMrServiceData() {
        return this.mrService;
    }

    public MetricSchema.ActivityType getActivityType() {
        return this.activityType;
    }

    public ImmutableMap<MetricEnum, ValueAggregator<BaseTreeData>> getAggregators
            () {
        return aggregators;
    }

    public Map<MetricEnum, Long> getAggregatorDatabaseIds() {
        return aggregatorDatabaseIds;
    }

    @Override
    public Instant getStartTime() {
        Instant ret = null;
        if (activityType == MetricSchema.ActivityType.OOZIE) {
            ret = getMetricValueInstant(MetricEnum.SUBMIT_TIME,
                    MetricEnum.FINISH_TIME, activityId);
        }
        if (ret == null) ret = begin;
        return ret;
    }

    @Override
    public Instant getEndTime() {
        Instant ret = null;
        if (activityType == MetricSchema.ActivityType.OOZIE) {
            ret = getMetricValueInstant(MetricEnum.FINISH_TIME,
                    null, activityId);
        }
        if (ret == null && state != TreeState.RUNNING) {
            ret = suggestedEnd;
        }
        return ret;
    }

    /**
     * Only a RUNNING activity can expire, so repeated calls change nothing and do not increment
     * the counter twice. The end defaults to now when no child suggested one.
     */
    public synchronized void expire() {
        if (TreeState.RUNNING != getState()) {
            return;
        }

        state = TreeState.FINISHED;

        setLastUpdate(new Instant());

        if (suggestedEnd == null) {
            this.suggestedEnd = new Instant();
        }
        if (oneChildFailedOrKilled) {
            metricMap.put(MetricEnum.ACTIVITY_STATUS,
                    DoubleDirtyMarker.of(ActivityStatus.CMF_UNKNOWN.ordinal()));
        } else {
            metricMap.put(MetricEnum.ACTIVITY_STATUS,
                    DoubleDirtyMarker.of
                            (ActivityStatus.CMF_SUCCEEDED.ordinal()));
        }

        // increment statistics
        this.tree.syntheticActivitiesExpired.incrementAndGet();
    }

    /**
     * The tree is rendered inside the lock so metrics, attributes and aggregates come from one
     * consistent state; the trailing blank line is appended after the lock is released.
     */
    public void toBigString(IndentableStringBuilder sb) {
        // use one timestamp for all aggregate values
        Instant now = new Instant();

        synchronized (this) {
            sb.append("Synthetic Activity: ").appendNoIndent(activityId)
                    .appendNoIndent("\n");
            if (databaseId != null) {
                sb.append("DatabaseId: ").appendNoIndent(Long.toString
                        (databaseId)).appendNoIndent("\n");
            } else {
                sb.append("DatabaseId: null\n");
            }

            sb.append("Metrics: ").newline();
            sb.indent();
            for (Map.Entry<MetricEnum, DirtyMarker<Double>> e : getMetricMap()
                    .entrySet()) {
                sb.append(e.getKey().toString());
                sb.appendNoIndent(" -> ");
                sb.appendNoIndent(e.getValue().getValue().toString());
                sb.appendNoIndent("\n");
            }
            sb.dedent();

            sb.append("Attributes: ").newline();
            sb.indent();
            for (Map.Entry<MetricEnum, DirtyMarker<String>> e : getAttrMap()
                    .entrySet()) {
                sb.append(e.getKey().toString());
                sb.appendNoIndent(" -> ");
                sb.appendNoIndent(e.getValue().getValue().toString());
                sb.appendNoIndent("\n");
            }
            sb.dedent();

            sb.append("Aggregates:\n");
            sb.indent();
            for (Map.Entry<MetricEnum, ValueAggregator<BaseTreeData>> e :
                    aggregators.entrySet()) {
                sb.append(e.getKey().toString());
                sb.appendNoIndent(" -> ");
                sb.appendNoIndent(Double.toString(e.getValue()
                        .getAggregate(now)));
                sb.appendNoIndent("(");
                sb.appendNoIndent(e.getValue().toString());
                sb.appendNoIndent(")");
                sb.appendNoIndent("\n");
            }

            sb.dedent();
        }
        sb.append("\n");
    }

    public SyntheticTreeData getParent() {
        return parent;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("activityId", activityId)
                .add("databaseId", databaseId)
                .add("parent", parent)
                .toString();
    }

    public String getActivityId() {
        return activityId;
    }

    /**
     * Converts the firehose metrics to MetricValue form and then applies them under this
     * activity's lock.
     */
    public void receiveFhMetricsFromOozieJob(List<FhMetric> metrics) {
        List<MetricValue> convertedMetrics = convertFhMetrics(metrics);
        receiveMetricsFromOozieJob(convertedMetrics);
    }

    /**
     * Each value is applied first and the resulting status checked afterwards, so a completed
     * status sent in the same batch finishes the activity. completedAndNotExpired is what lets
     * non-OOZIE children become expiration candidates.
     */
    synchronized void receiveMetricsFromOozieJob(List<MetricValue> metricValues) {
        for (MetricValue mv : metricValues) {
            receiveMetric(mv);
        }
        DirtyMarker<Double> statusVal = metricMap.get(MetricEnum.ACTIVITY_STATUS);
        if (statusVal != null) {
            // a completed status from Oozie finishes the activity
            ActivityStatus status = ActivityStatus.getByOrdinal(statusVal.getValue().intValue());
            if (status.isCompleted()) {
                setState(TreeState.FINISHED);
                completedAndNotExpired = true;
            }
        }
        setLastUpdate(new Instant());
    }

    /**
     * The parent is resolved as an OOZIE activity through the service, whatever this activity's
     * own type is. A suggestion equal to the current parent id returns without logging.
     */
    public void suggestParent(String parentId) {
        if (this.parent != null) {
            // the first parent is kept; a conflicting suggestion is logged once
            if (!parent.getActivityId().equals(parentId)) {
                if (!hasLoggedAboutActivityIdConflict) {
                    hasLoggedAboutActivityIdConflict = true;
                    LOG.warn("Surprising parent ids. This: {}, Parent: {}, " +
                                    "Suggested Parent: {}", getActivityId
                            (), parent.getActivityId(), parentId);
                }
            }
            return;
        }
        this.parent = this.mrService.getSyntheticActivityData(MetricSchema.ActivityType
                .OOZIE, parentId);
    }

    // forces a completed status on finished activities before their
    // metrics are written out
    @Override
    public Map<MetricEnum, DirtyMarker<Double>> getFinalMetricValues() {
        // Callers must already hold this activity's lock, because the method reads and rewrites
        // metricMap.
        Preconditions.checkState(Thread.holdsLock(this));

        Map<MetricEnum, DirtyMarker<Double>> finalMetrics = super.getFinalMetricValues();

        // Only finished states are corrected. A RUNNING activity keeps whatever status it has, and
        // a missing status in a finished activity is set to CMF_SUCCEEDED just as a non-completed
        // one is.
        if (TreeState.FINISHED == getState() ||
                TreeState.FINISHED_AND_CLOSED == getState()) {
            DirtyMarker<Double> statusVal = metricMap.get(MetricEnum.ACTIVITY_STATUS);
            if (null != statusVal) {
                ActivityStatus status = ActivityStatus.getByOrdinal(statusVal.getValue().intValue());
                if (!status.isCompleted()) {
                    LOG.warn("Activity {} is being finalized in status: {}", activityId,
                            status);
                    // we force the status to succeeded.
                    metricMap.put(MetricEnum.ACTIVITY_STATUS, DoubleDirtyMarker.of(ActivityStatus.CMF_SUCCEEDED.ordinal()));
                }
            } else {
                LOG.warn("Activity {} is being finalized with no status.", activityId);
                metricMap.put(MetricEnum.ACTIVITY_STATUS, DoubleDirtyMarker.of(ActivityStatus.CMF_SUCCEEDED.ordinal()));
            }

        }

        return finalMetrics;
    }

    /**
     * Oozie activities are never candidates for expiration here. Other
     * synthetic activities are candidates once their parent has completed
     * but has not yet been expired.
     */
    public boolean isCandidateForExpiration() {
        // The caller must hold this lock, and the parent is then locked inside it, keeping the
        // same child-before-parent order as aggregate.
        Preconditions.checkState(Thread.holdsLock(this));
        if (MetricSchema.ActivityType.OOZIE == activityType) {
            return false;
        }
        if (null != parent) {
            synchronized (parent) {
                return parent.isCompletedAndNotExpired();
            }
        }
        return false;
    }

    protected boolean isCompletedAndNotExpired() {
        // Requires this activity's lock; isCandidateForExpiration takes the parent's lock before
        // calling it on the parent.
        Preconditions.checkState(Thread.holdsLock(this));
        // only Oozie activities track their completion directly
        if (activityType == MetricSchema.ActivityType.OOZIE) {
            return completedAndNotExpired;
        } else {
            return false;
        }
    }

    /**
     * Requires the caller's lock. OOZIE activities ignore suggestions, and for other types the
     * first user fills both USER and PROCESS_USER, with later users ignored.
     */
    void suggestUser(String user) {
        Preconditions.checkState(Thread.holdsLock(this));

        if (MetricSchema.ActivityType.OOZIE == activityType) {
            return;
        }

        if (!this.attrMap.containsKey(MetricEnum.USER)) {
            // the suggested user is used as both user and process user
            this.attrMap.put(MetricEnum.USER, GenericDirtyMarker.of(user));
            this.attrMap.put(MetricEnum.PROCESS_USER, GenericDirtyMarker.of(user));
        }
    }

    /**
     * Requires the caller's lock. OOZIE activities ignore suggestions, and for other types only
     * the first group is kept.
     */
    void suggestGroup(String group) {
        Preconditions.checkState(Thread.holdsLock(this));
        if (MetricSchema.ActivityType.OOZIE == activityType) {
            return;
        }

        if (!this.attrMap.containsKey(MetricEnum.GROUP)) {
            this.attrMap.put(MetricEnum.GROUP, GenericDirtyMarker.of(group));
        }
    }

    /**
     * Counter metrics summed up from children; it is package-visible and not final, and each
     * aggregator map is built from whatever it holds when the constructor runs.
     */
    static ImmutableSet<MetricEnum> COUNTER_AGGREGATED_METRICS = ImmutableSet.<MetricEnum>builder()
            .add(
                    MetricEnum.TOTAL_LAUNCHED_MAPS,
                    MetricEnum.NUM_DESIRED_MAPS,
                    MetricEnum.TOTAL_LAUNCHED_REDUCES,
                    MetricEnum.NUM_DESIRED_REDUCES,

                    MetricEnum.TOTAL_CPU_USER,
                    MetricEnum.TOTAL_CPU_SYSTEM,
                    MetricEnum.SLOTS_MILLIS_MAPS,
                    MetricEnum.SLOTS_MILLIS_REDUCES,
                    MetricEnum.DISK_READ,
                    MetricEnum.DISK_WRITE,
                    MetricEnum.HDFS_READ,
                    MetricEnum.HDFS_WRITE,
                    MetricEnum.MAP_INPUT_BYTES,
                    MetricEnum.MAP_INPUT_RECORDS,
                    MetricEnum.MAP_OUTPUT_RECORDS,
                    MetricEnum.REDUCE_INPUT_GROUPS,
                    MetricEnum.REDUCE_INPUT_RECORDS,
                    MetricEnum.REDUCE_OUTPUT_RECORDS,
                    MetricEnum.REDUCE_SHUFFLE_BYTES,
                    MetricEnum.SPILLED_RECORDS
            )
            .build();

    /**
     * Copies the job-level gauge set, so synthetic activities aggregate exactly the gauges that
     * jobs report.
     */
    private static ImmutableSet<MetricEnum> GAUGE_AGGREGATED_METRICS = ImmutableSet.<MetricEnum>builder()
            .addAll(JobTreeData.GAUGE_AGGREGATED_METRICS)
            .build();
}
