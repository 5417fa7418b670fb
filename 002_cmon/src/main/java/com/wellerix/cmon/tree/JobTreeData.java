package com.wellerix.cmon.tree;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.domain.FhMetric;
import com.wellerix.cmon.firehose.ValueAggregator;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.StateChange;
import com.wellerix.enterprise.IndentableStringBuilder;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.joda.time.Instant;

/**
 * A job (MR or streaming activity) of one MapReduce service. It keeps the
 * values reported for the job itself, aggregates the metrics of its attempts,
 * and hands its values on to its service and to its synthetic parent (a pig
 * activity or an oozie workflow), if any.
 */
public class JobTreeData extends BaseTreeData {

  /** Gauge metrics aggregated from the attempts of a job. */
  static final ImmutableSet<MetricEnum> GAUGE_AGGREGATED_METRICS = ImmutableSet.of(
      MetricEnum.CPU_USER,
      MetricEnum.CPU_SYSTEM,
      MetricEnum.MEM_RSS,
      MetricEnum.MAPS_RUNNING,
      MetricEnum.REDUCES_RUNNING,
      MetricEnum.REDUCES_RUNNING_IN_SHUFFLE_PHASE,
      MetricEnum.REDUCES_RUNNING_IN_SORT_PHASE,
      MetricEnum.REDUCES_RUNNING_IN_REDUCE_PHASE);

  /** Counter metrics aggregated from the attempts of a job. */
  static final ImmutableSet<MetricEnum> COUNTER_AGGREGATED_METRICS = ImmutableSet.of(
      MetricEnum.TOTAL_CPU_USER,
      MetricEnum.TOTAL_CPU_SYSTEM);

  private final MrServiceTreeData mrService;
  private final String jobId;
  private MetricSchema.ActivityType activityType;
  private final ConcurrentMap<String, AttemptTreeData> byAttempt = Maps.newConcurrentMap();
  private final ImmutableMap<MetricEnum, ValueAggregator<AttemptTreeData>> aggregators;
  private final Map<MetricEnum, Long> aggregatorDatabaseIds = Maps.newHashMap();
  private SyntheticTreeData parent;
  /** Set once the job itself (not one of its attempts) has reported. */
  private boolean receivedJobTrackerUpdates;
  /** Cleared once the job is done and has left the aggregators of its service and parent. */
  private boolean aggregatorsOpen = true;

  public JobTreeData(ActivityMonitoringTree tree, MrServiceTreeData mrService, String jobId,
      MetricSchema.ActivityType activityType) {
    super(tree);
    this.mrService = mrService;
    this.jobId = jobId;
    this.activityType = activityType;
    this.aggregators = createAggregators(GAUGE_AGGREGATED_METRICS, COUNTER_AGGREGATED_METRICS);
  }

  /**
   * Values reported by the job tracker or the agents for this job.
   */
  public void receiveFhMetrics(List<FhMetric> metrics) {
    receiveMetricValues(convertFhMetrics(metrics));
  }

  /**
   * Applies the job's own values. Values that its service or parent aggregate are handed on while
   * the job runs; a completed status finishes the job and takes it out of those aggregators.
   */
  public synchronized void receiveMetricValues(List<MetricValue> metrics) {
    // All values in the batch share one timestamp.
    Instant now = new Instant();
    receivedJobTrackerUpdates = true;
    setLastUpdate(now);
    for (MetricValue mv : metrics) {
      // The value is recorded before the schema check, so metrics without an enum are still kept
      // on the job.
      receiveMetric(mv);
      MetricEnum metric = MetricSchema.getCurrentSchema().getMetricInfo(mv.getId()).getMetricEnum();
      if (metric == null) {
        continue;
      }
      if (metric == MetricEnum.ACTIVITY_TYPE && mv.getValue() instanceof StateChange) {
        MetricSchema.ActivityType t =
            MetricSchema.ActivityType.getByOrdinal(((StateChange) mv.getValue()).getStateIdx());
        // An unknown type ordinal keeps the previous type.
        if (t != null) {
          activityType = t;
        }
      } else if (metric == MetricEnum.PIG_JOB_ID) {
        // setParent ignores this when a parent is already bound, so the first pig or oozie id
        // wins.
        setParent(mrService.getSyntheticActivityData(MetricSchema.ActivityType.PIG,
            mv.getValue().toString()));
      } else if (metric == MetricEnum.OOZIE_JOB_ID) {
        String oozieId = mv.getValue().toString();
        // Without a parent, the workflow becomes the parent. Under a non-oozie parent, such as a
        // pig activity, the workflow is suggested as that parent's parent. An oozie id arriving
        // when the parent is already a workflow is ignored.
        if (parent == null) {
          setParent(mrService.getSyntheticActivityData(MetricSchema.ActivityType.OOZIE, oozieId));
        } else if (parent.getActivityType() != MetricSchema.ActivityType.OOZIE) {
          synchronized (parent) {
            parent.suggestParent(oozieId);
          }
          suggestToAncestors(getStartTime());
        }
      }
      Double val = ActivityMonitoringTree.coerceToDouble(mv.getValue());
      // Metrics the job aggregates from its attempts are not handed on from the job's own report;
      // the service and parent get only the attempts' aggregate for them. Once the job is
      // finished, nothing is handed on.
      if (val != null && aggregatorsOpen && !aggregators.containsKey(metric)) {
        handOn(now, metric, val);
      }
    }
    // This runs after the whole batch, so a start time, user or group that arrived in this batch
    // reaches the ancestors.
    if (parent != null) {
      suggestToAncestors(getStartTime());
    }
    DirtyMarker<Double> statusVal = metricMap.get(MetricEnum.ACTIVITY_STATUS);
    ActivityStatus status = statusVal == null ? null
        : ActivityStatus.getByOrdinal(statusVal.getValue().intValue());
    // Only a running job finishes, so a later completed status does not finish it twice.
    if (state == TreeState.RUNNING && status != null && status.isCompleted()) {
      setState(TreeState.FINISHED);
      finish(status);
    }
  }

  /**
   * Aggregates one value of one of the job's attempts, and hands the job's aggregate on.
   */
  public synchronized void aggregate(AttemptTreeData attempt, Instant timestamp,
      MetricEnum metric, Double value) {
    ValueAggregator<AttemptTreeData> aggregator = aggregators.get(metric);
    // Metrics the job does not aggregate, and null values, are ignored.
    if (aggregator == null || value == null) {
      return;
    }
    aggregator.push(attempt, timestamp, value);
    // A job whose attempts report is alive, whatever time its attempts report.
    setLastUpdate(new Instant());
    if (aggregatorsOpen) {
      // The job's aggregate at the attempt's timestamp is handed on, not the attempt's raw value.
      handOn(timestamp, metric, aggregator.getAggregate(timestamp));
    }
  }

  /** Hands a value of this job on to its service and to its parent. */
  private void handOn(Instant timestamp, MetricEnum metric, double value) {
    if (mrService.shouldAggregate(metric)) {
      mrService.aggregate(this, timestamp, metric, value);
    }
    if (parent != null) {
      // Locks are taken job first, then parent, here and in every parent call below.
      synchronized (parent) {
        if (parent.shouldAggregate(metric)) {
          parent.aggregate(this, timestamp, metric, value);
        }
      }
    }
  }

  /**
   * Binds this job to a synthetic parent. The first parent stays; the parent learns the job's
   * start time, user and group.
   */
  private void setParent(SyntheticTreeData newParent) {
    if (parent != null) {
      return;
    }
    // The parent is assigned before locking, since synchronizing on it needs it non-null.
    parent = newParent;
    synchronized (parent) {
      DirtyMarker<String> name = attrMap.get(MetricEnum.ACTIVITY_NAME);
      // An oozie workflow keeps its own name; other parents take the job's name.
      if (name != null && parent.getActivityType() != MetricSchema.ActivityType.OOZIE) {
        parent.suggestActivityName(name.getValue());
      }
    }
  }

  /**
   * Passes the job's start time, user and group up the parent chain, and marks every ancestor as
   * updated, so that a workflow with running jobs is not expired.
   */
  private void suggestToAncestors(Instant start) {
    Instant now = new Instant();
    DirtyMarker<String> user = attrMap.get(MetricEnum.USER);
    DirtyMarker<String> group = attrMap.get(MetricEnum.GROUP);
    DirtyMarker<String> name = attrMap.get(MetricEnum.ACTIVITY_NAME);
    // Each ancestor is locked on its own, one at a time, walking upward.
    for (SyntheticTreeData p = parent; p != null; p = p.getParent()) {
      synchronized (p) {
        if (start != null) {
          p.suggestStartTime(start);
        }
        if (user != null) {
          p.suggestUser(user.getValue());
        }
        if (group != null) {
          p.suggestGroup(group.getValue());
        }
        // Only the direct parent takes the job's name, and only when it is not a workflow.
        if (name != null && p == parent && p.getActivityType() != MetricSchema.ActivityType.OOZIE) {
          p.suggestActivityName(name.getValue());
        }
        p.setLastUpdate(now);
      }
    }
  }

  /**
   * The job is done: its end is suggested to its parent, and it leaves the aggregators of its
   * service and parent.
   */
  private void finish(ActivityStatus status) {
    if (parent != null) {
      Instant end = getEndTime();
      // Without a reported finish time, no end is suggested, but the job still leaves the
      // aggregators.
      if (end != null) {
        parent.suggestEndTime(end, status);
      }
    }
    closeAggregatorsUpward();
  }

  private void closeAggregatorsUpward() {
    // Both a completed status and expiry reach here, so a second call must do nothing.
    if (!aggregatorsOpen) {
      return;
    }
    aggregatorsOpen = false;
    mrService.closeAggregators(this);
    if (parent != null) {
      synchronized (parent) {
        parent.closeAggregators(this);
      }
    }
  }

  /**
   * Removes a finished attempt from the job's aggregators.
   */
  public synchronized void closeAggregators(AttemptTreeData attempt) {
    // Both sets together are exactly the keys of this job's aggregators.
    removeFromAggregators(attempt, aggregators,
        Iterables.concat(GAUGE_AGGREGATED_METRICS, COUNTER_AGGREGATED_METRICS));
  }

  /**
   * Gives up on a running job: its status becomes unknown unless a final one was reported.
   */
  public synchronized void expire() {
    // A job that is already finished keeps its status and its last update time.
    if (getState() != TreeState.RUNNING) {
      return;
    }
    setState(TreeState.FINISHED);
    setLastUpdate(new Instant());
    DirtyMarker<Double> status = metricMap.get(MetricEnum.ACTIVITY_STATUS);
    ActivityStatus s = status == null ? null
        : ActivityStatus.getByOrdinal(status.getValue().intValue());
    // A completed status that was reported is kept. Otherwise CMF_UNKNOWN is stored in the metric
    // map, so the stored status agrees with the one the parent is told.
    if (s == null || !s.isCompleted()) {
      s = ActivityStatus.CMF_UNKNOWN;
      metricMap.put(MetricEnum.ACTIVITY_STATUS, DoubleDirtyMarker.of(s.ordinal()));
    }
    finish(s);
  }

  public boolean shouldAggregate(MetricEnum metric) {
    return aggregators.containsKey(metric);
  }

  @Override
  public Instant getStartTime() {
    return getMetricValueInstant(MetricEnum.SUBMIT_TIME, MetricEnum.FINISH_TIME, jobId);
  }

  @Override
  public Instant getEndTime() {
    return getMetricValueInstant(MetricEnum.FINISH_TIME, null, jobId);
  }

  /**
   * A finished job has no running tasks and full progress.
   */
  @Override
  public Map<MetricEnum, DirtyMarker<Double>> getFinalMetricValues() {
    Map<MetricEnum, DirtyMarker<Double>> finalMetrics = super.getFinalMetricValues();
    // These values are forced only in the final values; the metric map itself is unchanged.
    if (getState().isCompletedState()) {
      for (MetricEnum m : new MetricEnum[] {MetricEnum.MAPS_RUNNING, MetricEnum.REDUCES_RUNNING,
          MetricEnum.REDUCES_RUNNING_IN_SHUFFLE_PHASE, MetricEnum.REDUCES_RUNNING_IN_SORT_PHASE,
          MetricEnum.REDUCES_RUNNING_IN_REDUCE_PHASE}) {
        finalMetrics.put(m, DoubleDirtyMarker.of(0d));
      }
      finalMetrics.put(MetricEnum.MAP_PROGRESS, DoubleDirtyMarker.of(100d));
      finalMetrics.put(MetricEnum.REDUCE_PROGRESS, DoubleDirtyMarker.of(100d));
    }
    return finalMetrics;
  }

  public synchronized IndentableStringBuilder toBigString(IndentableStringBuilder sb) {
    sb.append("Job: ").appendNoIndent(jobId).newline();
    sb.append("State: ").appendNoIndent(getState().toString()).newline();
    sb.append("DatabaseId: ").appendNoIndent("" + databaseId).newline();
    sb.append("Metrics: ").newline();
    toBigStringMap(sb, getMetricMap());
    sb.append("Attributes: ").appendNoIndent(getAttrMap().toString()).newline();
    Instant now = new Instant();
    sb.append("Aggregates:").newline();
    sb.indent();
    for (Map.Entry<MetricEnum, ValueAggregator<AttemptTreeData>> e : aggregators.entrySet()) {
      sb.append(e.getKey().toString()).appendNoIndent(" -> ")
          .appendNoIndent(Double.toString(e.getValue().getAggregate(now))).newline();
    }
    sb.dedent();
    sb.append("Attempts: ").appendNoIndent(byAttempt.keySet().toString()).newline();
    return sb;
  }

  /** Returns the attempt of this job with the given id, creating it if needed. */
  AttemptTreeData getAttemptData(String attemptId) {
    // Same race as for services: only the first attempt stored is kept and returned.
    Preconditions.checkNotNull(attemptId);
    AttemptTreeData attempt = byAttempt.get(attemptId);
    if (attempt == null) {
      attempt = new AttemptTreeData(tree, this, attemptId);
      AttemptTreeData prev = byAttempt.putIfAbsent(attemptId, attempt);
      if (prev != null) {
        attempt = prev;
      }
    }
    return attempt;
  }

  public ConcurrentMap<String, AttemptTreeData> getByAttempt() {
    return byAttempt;
  }

  public String getJobId() {
    return jobId;
  }

  public MrServiceTreeData getMrServiceData() {
    return mrService;
  }

  public MetricSchema.ActivityType getActivityType() {
    return activityType;
  }

  public SyntheticTreeData getParent() {
    return parent;
  }

  public boolean hasReceivedJobTrackerUpdates() {
    // Callers must hold this job's lock, because the flag is written only under it.
    Preconditions.checkState(Thread.holdsLock(this));
    return receivedJobTrackerUpdates;
  }

  public ImmutableMap<MetricEnum, ValueAggregator<AttemptTreeData>> getAggregators() {
    return aggregators;
  }

  @VisibleForTesting
  ImmutableMap<MetricEnum, ValueAggregator<AttemptTreeData>> getAggregatorsForTest() {
    return aggregators;
  }

  public Map<MetricEnum, Long> getAggregatorDatabaseIds() {
    return aggregatorDatabaseIds;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("jobId", jobId)
        .add("service", mrService.getServiceName())
        .toString();
  }
}
