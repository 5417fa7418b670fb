package com.wellerix.cmon.tree;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MetricSchema.AttemptStatus;
import com.wellerix.cmon.MetricSchema.TaskType;
import com.wellerix.cmon.domain.AttemptPhase;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.StateChange;
import com.wellerix.enterprise.IndentableStringBuilder;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Internal data structure to keep track of the state of attempts as metrics
* are received. This object gets handed to the client of the Tree as well
* so fields are protected by the semantics of this object.
*/
@VisibleForTesting
public class AttemptTreeData extends BaseTreeData {
  private static final Logger LOG =
  LoggerFactory.getLogger(AttemptTreeData.class);
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  // For aggregated metrics, we need to make sure we find the correct aggregator
  private final JobTreeData jobData;
  private final String attemptId;
  /** Is this enqueued to be persisted? */
  private boolean markedForPersistence;
  /**
   * Flag to record whether the aggregators were closed. This ensures
   * we don't try to close them more than once (like, if multiple consumers
   * got a state change for an attempt).
   */
  private boolean aggregatorsOpen;

  /**
   * Constructor.
   * @param tree the tree
   * @param jobData job data
   * @param attemptId the activity id
   */
  public AttemptTreeData(ActivityMonitoringTree tree, JobTreeData jobData,
          String attemptId) {
    super(tree);
    this.jobData = jobData;
    this.attemptId = attemptId;
    this.aggregatorsOpen = true;
  }

  /**
   * Add metrics to this record. The last update timestamp will be
   * updated accordingly. If the attempt already transitioned to a done state
   * this call is ignored.
   * @param timestamp timestamp for the metric updates
   * @param metrics metrics
   */
  @VisibleForTesting
  public synchronized void receiveMetrics(Instant timestamp,
      List<MetricValue> metrics) {
    // Metrics arriving after the attempt leaves RUNNING are dropped entirely, so a FINISHED
    // attempt's cached values and aggregates stay frozen.
    if (getState() != TreeState.RUNNING) {
      LOG.debug("Ignoring metrics for finished attempt {}: {}", this,
          metrics);
      return;
    }
    // The timestamp is recorded before the loop, so even a batch whose metrics are all unknown
    // still marks the object as updated since the last save.
    setLastUpdate(timestamp);

    // A simple cache  to aggregate the last values.
    AttemptStatus attemptStatus = null;
    TaskType taskType = null;
    AttemptPhase phase = null;

    // Each value is cached first and then fed to the job aggregators. Status, task type and phase
    // are only collected here and acted on after the whole batch, so their order inside the batch
    // does not matter.
    for (MetricValue mv : metrics) {
      receiveMetric(mv);
      // The metric info is looked up without a null check on its enum. A null enum falls through
      // every branch below, and receiveMetric has already skipped caching it.
      MetricEnum metric =
          MetricSchema.getCurrentSchema().getMetricInfo(mv.getId()).
          getMetricEnum();
      if (jobData.shouldAggregate(metric)
          && aggregatorsOpen) {
        jobData.aggregate(this, timestamp, metric,
            ActivityMonitoringTree.coerceToDouble(mv.getValue()));
      }
      if (metric == MetricEnum.ATTEMPT_STATUS) {
        attemptStatus =
            AttemptStatus.getByOrdinal(((StateChange) mv.getValue()).
                getStateIdx());
      }
      if (metric == MetricEnum.TASK_TYPE) {
        // The state index is used directly as an ordinal into TaskType, so an index outside the
        // enum's range throws ArrayIndexOutOfBoundsException.
        taskType = TaskType.values()[((StateChange) mv.getValue()).
          getStateIdx()];
      }
      if (metric == MetricEnum.PHASE) {
        phase = AttemptPhase.values()[((StateChange) mv.getValue()).
          getStateIdx()];
      }
    }
    // This runs even when no metric in the batch changed a cached value. A repeat mark while still
    // enqueued only bumps the redundant counter.
    markForPersistence();

    // Mark the task as done if the completion status is a finished state.
    if (attemptStatus != null ) {
      if (attemptStatus.isCompleted()) {
        setState(TreeState.FINISHED);
      }
      if (aggregatorsOpen) {
        if (taskType == TaskType.MAP) {
          // A running attempt contributes 1 and a completed one 0. For example, a map attempt
          // reporting RUNNING adds 1 to MAPS_RUNNING, and a later SUCCEEDED update replaces it
          // with 0.
          double oneIfRunning = attemptStatus.isCompleted() ? 0 : 1;
          jobData.aggregate(this, timestamp, MetricEnum.MAPS_RUNNING, oneIfRunning);
        }
        if (taskType == TaskType.REDUCE) {
          double oneIfRunning = attemptStatus.isCompleted() ? 0 : 1;
          jobData.aggregate(this, timestamp, MetricEnum.REDUCES_RUNNING, oneIfRunning);
          // The phase comes from this batch only. A reduce update without a phase still counts in
          // REDUCES_RUNNING but in no per-phase count.
          if (phase == AttemptPhase.SHUFFLE) {
            jobData.aggregate(this, timestamp, MetricEnum.REDUCES_RUNNING_IN_SHUFFLE_PHASE, oneIfRunning);
          } else if (phase == AttemptPhase.SORT) {
            jobData.aggregate(this, timestamp, MetricEnum.REDUCES_RUNNING_IN_SORT_PHASE, oneIfRunning);
          } else if (phase == AttemptPhase.REDUCE) {
            jobData.aggregate(this, timestamp, MetricEnum.REDUCES_RUNNING_IN_REDUCE_PHASE, oneIfRunning);
          }
        }
      } else {
        THROTTLED_LOG.warn("Got an attempt update for attempt {} after it was completed.",
            getAttemptId());
      }
      // The aggregators are closed after the final 0 has been fed above, so the completed value is
      // recorded before this attempt is removed. Clearing the flag keeps later updates from
      // closing them a second time.
      if (getState() == TreeState.FINISHED) {
        getJobData().closeAggregators(this);
        aggregatorsOpen = false;
      }
    }
  }

  /**
   * Mark this object as needing to be persisted. The object is handed to the
   * tree's persistence list only once; further marks while it is still
   * enqueued are only counted as redundant. This method must be called with
   * the lock for this object held.
   */
  void markForPersistence() {
    // The flag is read and written without other synchronization, so the object's monitor must
    // already be held by the caller.
    Preconditions.checkState(Thread.holdsLock(this));
    if (markedForPersistence) {
      tree.redundantMarksForAttemptPersistence.incrementAndGet();
    } else {
      markedForPersistence = true;
      // The flag is set before handing the object to the tree, so a re-entrant mark from the same
      // thread counts as redundant instead of enqueuing it twice.
      tree.markForAttemptPersistence(this);
    }
  }

  /**
   * Expire an attempt, potentially forcibly setting its final values.
   */
  public synchronized void expire() {
    // Unlike receiveMetrics, this does not check or clear aggregatorsOpen, so a later status
    // update would still see aggregators marked open.
    setState(TreeState.FINISHED);
    getJobData().closeAggregators(this);

    // Set the final attempt status to UNKNOWN if it hasn't reached a
    // terminal state (if we knew the ending state, we wouldn't be expiring the
    // attempt!).
    if (metricMap.containsKey(MetricEnum.ATTEMPT_STATUS)) {
      int statusVal = metricMap.get(MetricEnum.ATTEMPT_STATUS).getValue().intValue();
      AttemptStatus status = AttemptStatus.getByOrdinal(statusVal);
      if (!status.isCompleted()) {
        metricMap.put(MetricEnum.ATTEMPT_STATUS,
            DoubleDirtyMarker.of(AttemptStatus.CMF_UNKNOWN.ordinal()));
      }
    } else { // set to unknown
      metricMap.put(MetricEnum.ATTEMPT_STATUS,
          DoubleDirtyMarker.of(AttemptStatus.CMF_UNKNOWN.ordinal()));
    }
    LOG.debug("Expiring attempt {}", attemptId);
    tree.attemptsExpired.incrementAndGet();
    markForPersistence();
  }

  /**
   * The caller must hold this object's lock, which is satisfied by synchronized, because the
   * getters below check it.
   */
  public synchronized void toBigString(IndentableStringBuilder sb) {
    sb.append("Attempt: ").appendNoIndent(getAttemptId()).newline();
    sb.append("State: ").appendNoIndent(getState().toString()).newline();
    sb.append("Expiration Date: ").appendNoIndent("" + getExpirationDate())
    .newline();
    sb.append("Last update: ").appendNoIndent(getLastUpdate().toString())
    .newline();
    sb.append("Queued For Persistence: ").
    appendNoIndent(Boolean.toString(isEnqueuedForPersistence()));
    sb.append("Metrics: ").newline();
    toBigStringMap(sb, getMetricMap());
    sb.append("Attributes: ").appendNoIndent(getAttrMap().toString()).newline();
  }

  public String getAttemptId() {
    return attemptId;
  }

  /**
   * @return The job data that this attempt belongs to.
   */
  JobTreeData getJobData() {
    return jobData;
  }

  /**
   * @return True if this object is queued to be persisted. This method *must*
   * be called with the lock for this object held.
   */
  public boolean isEnqueuedForPersistence() {
    // Callers outside this class must synchronize on the object before calling, or checkState
    // throws IllegalStateException.
    Preconditions.checkState(Thread.holdsLock(this));
    return markedForPersistence;
  }

  /**
   * Set persistence queue flag.
   * @param marked flag
   */
  public void setEnquedForPersistence(boolean marked) {
    Preconditions.checkState(Thread.holdsLock(this));
    markedForPersistence = marked;
  }

  @Override
  public Instant getStartTime() {
    // A missing start time on a finished attempt falls back to its finish time, and then to the
    // current time.
    return getMetricValueInstant(MetricEnum.START_TIME, MetricEnum.FINISH_TIME, attemptId);
  }

  @Override
  public Instant getEndTime() {
    // No fallback metric is given, so a finished attempt without a finish time is reported as
    // ending now.
    return getMetricValueInstant(MetricEnum.FINISH_TIME, null, attemptId);
  }

  @Override
  public Map<MetricEnum, DirtyMarker<Double>> getFinalMetricValues() {
    Preconditions.checkState(Thread.holdsLock(this));
    Map<MetricEnum, DirtyMarker<Double>> finalMetrics = super.getFinalMetricValues();
    if (TreeState.FINISHED == getState() ||
        TreeState.FINISHED_AND_CLOSED == getState()) {
      // Finished attempts always report 100 progress, whatever the last reported value was.
      finalMetrics.put(MetricEnum.PROGRESS, DoubleDirtyMarker.of(100D));
      DirtyMarker<Double> statusVal = metricMap.get(MetricEnum.ATTEMPT_STATUS);
      if (null != statusVal) {
        AttemptStatus status = AttemptStatus.getByOrdinal(statusVal.getValue().intValue());
        if (!status.isCompleted()) {
          LOG.warn("Attempt {} is being finalized in status: {}",
              attemptId, status);
          // This rewrites the cached metricMap, not just the returned map, so the unknown status
          // is persisted along with the final values.
          metricMap.put(MetricEnum.ATTEMPT_STATUS,
              DoubleDirtyMarker.of(AttemptStatus.CMF_UNKNOWN.ordinal()));
        }
      } else {
        LOG.warn("Attempt {} is being finalized with no status.", attemptId);
        metricMap.put(MetricEnum.ATTEMPT_STATUS,
            DoubleDirtyMarker.of(AttemptStatus.CMF_UNKNOWN.ordinal()));
      }
    }
    return finalMetrics;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("attemptId",attemptId)
        .add("jobId",jobData.getJobId())
        .toString();
  }
}
