package com.wellerix.cmon.tree;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.tree.db.ActivityAndAttemptStore;
import com.wellerix.cmon.tree.db.DbActivity;
import com.wellerix.cmon.tree.db.DbActivityLastMetricValue;
import com.wellerix.cmon.tree.db.TreeEntityManager;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks the activity trees and persists their data periodically.
 */
public class ActivityTreeWalkerAndPersister extends PeriodicEnterpriseService {

  private static final Logger LOG =
      LoggerFactory.getLogger(ActivityTreeWalkerAndPersister.class);

  private static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  // How often to run the main loop
  private static final Duration ACTIVITY_WALK_INTERVAL = Duration.standardSeconds(10);
  // How long to wait before we give-up on a running job and declare it finished.
  private static final Duration OLD_JOB_THRESHHOLD = Duration.standardMinutes(5);
  // How long to wait before we give-up on a running attempt and declare it finished.
  private static final Duration OLD_ATTEMPT_THRESHHOLD = Duration.standardMinutes(5);
  // How long to wait before we give-up on a running activity and declare it finished.
  private static final Duration OLD_SYN_THRESHHOLD = Duration.standardMinutes(5);

  private final ActivityMonitoringTree tree;
  private final EntityManagerFactory emf;
  private final TimeSeriesStore timeSeriesStore;
  private final ActivityAndAttemptStore activityAndAttemptStore;

  static final Duration ACTIVITY_TIME_SERIES_PERSISTANCE_INTERVAL =
      Duration.standardMinutes(1);

  static final Duration CLUSTER_TIME_SERIES_PERSISTANCE_INTERVAL =
      Duration.standardMinutes(1);


  @VisibleForTesting
  public ActivityTreeWalkerAndPersister(String name,
      EntityManagerFactory emf, ActivityMonitoringTree tree,
      TimeSeriesStore timeSeriesStore,
      ActivityAndAttemptStore activityAndAttemptStore) {
    super(ACTIVITY_WALK_INTERVAL, name);
    Preconditions.checkNotNull(emf);
    Preconditions.checkNotNull(tree);
    Preconditions.checkNotNull(activityAndAttemptStore);
    this.emf = emf;
    this.tree = tree;
    this.timeSeriesStore = timeSeriesStore;
    this.activityAndAttemptStore = activityAndAttemptStore;
  }

  /**
   * Uses the wall clock as the current time; run(Instant) lets tests pass a fixed time.
   */
  @Override
  public void run() {
    Instant now = new Instant();

    run(now);
  }

  /**
   * Walks the trees once, using the given time as the current time.
   */
  public void run(Instant now) {
    for (MrServiceTreeData mrServiceData : tree.getByService().values()) {
      ConcurrentMap<String, JobTreeData> byJob = mrServiceData.getByJob();
      ConcurrentMap<String, SyntheticTreeData> bySynthetic =
          mrServiceData.getBySynthetic();
      // The maps are concurrent, so entries can be removed during iteration without
      // ConcurrentModificationException.
      for (Map.Entry<String, SyntheticTreeData> e : bySynthetic.entrySet()) {
        final SyntheticTreeData synData = e.getValue();
        boolean tryToExpire = false;
        Long synDataDbActId = null;
        Instant synDataStartTime = null;

        // State is read under the node's lock, but the database check runs outside it so the
        // receiver is not blocked while the query runs.
        synchronized (synData) {
          synDataStartTime = synData.getStartTime();
          // A start time the store does not accept as valid drops the node from memory right away,
          // without persisting it.
          if (null != synDataStartTime &&
              !activityAndAttemptStore.isValidActivityStartTime(synDataStartTime)) {
            bySynthetic.remove(e.getKey());
            continue;
          }
          // An expired finished node is removed from the map but still persisted once more below
          // in this pass.
          if (synData.getState() == BaseTreeData.TreeState.FINISHED_AND_CLOSED &&
              synData.getExpirationDate().isBefore(now)) {
            bySynthetic.remove(e.getKey());
          }
          // A running synthetic activity is a candidate once it has had no update for 5 minutes,
          // or when it has flagged itself. Without a database id there is nothing to check, so it
          // expires directly.
          if (synData.getState() == BaseTreeData.TreeState.RUNNING
              && (synData.getLastUpdate().plus(OLD_SYN_THRESHHOLD).isBefore(now)
              || synData.isCandidateForExpiration())) {
            tryToExpire = true;
            synDataDbActId = synData.getDatabaseId();
          }
        }
        if (tryToExpire && null != synDataDbActId) {
          tryToExpire = shouldSynActBeExpired(synDataDbActId, synDataStartTime);
        }
        if (tryToExpire) {
          synData.expire();
        }
        new Persisters(emf, timeSeriesStore, activityAndAttemptStore).
            persistSyntheticActivityData(synData);
      }

      for (Map.Entry<String, JobTreeData> e : byJob.entrySet()) {
        JobTreeData jobData = e.getValue();
        boolean isJobDone = false;
        boolean tryToExpire = false;
        boolean hasReceivedUpdates = false;
        boolean persistJobData = true;
        Instant jobStartTime = null;

        // Data copied under the lock is used after it is released; the node can keep receiving
        // updates in between.
        synchronized (jobData) {
          jobStartTime = jobData.getStartTime();
          if (null != jobStartTime &&
              !activityAndAttemptStore.isValidActivityStartTime(jobStartTime)) {
            byJob.remove(e.getKey());
            continue;
          }
          if (jobData.getState() == BaseTreeData.TreeState.FINISHED_AND_CLOSED &&
              jobData.getExpirationDate().isBefore(now)) {
            byJob.remove(e.getKey());
          }
          if (jobData.getState() == BaseTreeData.TreeState.RUNNING
              && jobData.getLastUpdate().plus(OLD_JOB_THRESHHOLD).isBefore(now)) {
            tryToExpire = true;
            hasReceivedUpdates = jobData.hasReceivedJobTrackerUpdates();
          }
        }
        if (tryToExpire) {
          // A job the tracker never reported on is checked against the database first. If the
          // database says it is finished with an end time, the in-memory node is dropped and not
          // persisted again.
          if (!hasReceivedUpdates) {
            if (shouldJobBeExpired(jobData.getJobId(), jobStartTime)) {
              synchronized (jobData) {
                jobData.expire();
                isJobDone = true;
              }
            } else {
              LOG.warn("Retiring job {} as it was done and persisted before.",
                  jobData.getJobId());
              byJob.remove(e.getKey());
              persistJobData = false;
            }
          } else {
            synchronized (jobData) {
              jobData.expire();
              isJobDone = true;
            }
          }
        }
        // Attempts are walked even for jobs removed above, so their expiry still takes effect on
        // the node being persisted.
        for (Map.Entry<String, AttemptTreeData> attemptEntry :
          jobData.getByAttempt().entrySet()) {
          AttemptTreeData att = attemptEntry.getValue();
          synchronized (att) {
            if (att.getState() == BaseTreeData.TreeState.FINISHED_AND_CLOSED &&
                att.getExpirationDate().isBefore(now)) {
              jobData.getByAttempt().remove(attemptEntry.getKey());
            }
            // && binds tighter than ||, so when the job is done every attempt is expired, whatever
            // its state.
            if (att.getState() == BaseTreeData.TreeState.RUNNING
                && att.getLastUpdate().plus(OLD_ATTEMPT_THRESHHOLD).isBefore(now)
                || isJobDone) {
              // Expire stale running attempts and all attempts of a finished job.
              att.expire();
            }
          }
        }
        if (persistJobData) {
          new Persisters(emf, timeSeriesStore, activityAndAttemptStore).
          persistJobData(jobData);
        }
      }
      new Persisters(emf, timeSeriesStore, activityAndAttemptStore).
          persistMrServiceData(mrServiceData);
    }
  }

  /**
   * Returns true when the job should be expired in memory. That is when it is in memory but not
   * yet in the database, or when the stored status is missing, not completed, or completed without
   * an end time. Opens a rollback-only read transaction that is always closed.
   */
  private boolean shouldJobBeExpired(String jobId, Instant jobStartTime) {
    TreeEntityManager tem =
        new TreeEntityManager(emf, activityAndAttemptStore.getDesignator());
    try {
      tem.beginForRollbackAndReadonly();
      DbActivity activity = tem.findActivityByName(jobId, true);
      if (activity == null && jobStartTime == null) {
        // No data in database and memory.
        return false;
      } else if (null == activity) {
        // data in memory, but not yet in database.
        return true;
      } else {
        if (!activity.getLastMetricValues().
            containsKey(MetricEnum.ACTIVITY_STATUS.getUniqueMetricId())) {
          // there is a row in the activity table, but there is no status in
          // lastMetricValues
          return true;
        }

        // The last status is stored as a numeric string, for example "3.0", and is turned into an
        // ActivityStatus ordinal.
        int activityStatusCode = Double.valueOf(activity.getLastMetricValues().
            get(MetricEnum.ACTIVITY_STATUS.getUniqueMetricId()).getValue()).intValue();
        ActivityStatus status = ActivityStatus.getByOrdinal(activityStatusCode);
        if (!status.isCompleted()) {
          // job has not completed yet
          return true;
        } else if (activity.getEnd() != null) {
          // job is done and has an end timestamp. No reason to expire.
          return false;
        } else {
          LOG.warn("job {} is completed but has no end time. Expiring.", jobId);
          // job is done but has no end timestamp, expire.
          return true;
        }
      }
    } finally {
      tem.close();
    }
  }

  /**
   * Determine if a synthetic activity should be expired.
   *
   * A synthetic activity should be expired if it does not have any children that are
   * in the STARTED, SUBMITTED or SUSPENDED state.
   *
   * @param synDataDbActId db id of the synthetic activity.
   * @param syntheticActivityStartTime the time at which the synthetic
   * activity was started in memory.
   */
  private boolean shouldSynActBeExpired(Long synDataDbActId,
      Instant syntheticActivityStartTime) {
    Preconditions.checkNotNull(synDataDbActId);

    // Without a start time the child query cannot be bounded, so expiry goes ahead.
    if (null == syntheticActivityStartTime) {
      THROTTLED_LOG.info("Synthetic activity " + synDataDbActId +
          " does not have a start time.");
      return true;
    }

    TreeEntityManager tem =
        new TreeEntityManager(emf, activityAndAttemptStore.getDesignator());
    boolean shouldBeExpired = true;

    try {
      tem.beginForRollbackAndReadonly();
      if (tem.hasChildActivitiesWithStatus(
          synDataDbActId,
          ImmutableList.of(
              ActivityStatus.STARTED.ordinal(),
              ActivityStatus.SUBMITTED.ordinal(),
              ActivityStatus.SUSPENDED.ordinal()),
          syntheticActivityStartTime)) {
        shouldBeExpired = false;
      }
    } finally {
      tem.close();
    }
    return shouldBeExpired;
  }
}
