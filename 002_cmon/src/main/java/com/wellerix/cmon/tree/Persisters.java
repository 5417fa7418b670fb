/*
 * Copies snapshots of in-memory monitoring tree nodes (task attempts, jobs, synthetic activities
 * and MapReduce service aggregates) into an activity/attempt database and an optional time-series
 * store. Each public persist method takes the node's persistence lock with tryLock, so a persist
 * already running for that node makes the new call return without doing anything. The internal
 * methods copy values under the node's monitor, call the slow stores without it, and then re-enter
 * the monitor to write back database ids, clear dirty flags and close finished nodes. An attempt
 * row needs its job's activity row, so when that row is missing the attempt path persists the job
 * itself and retries.
 */
package com.wellerix.cmon.tree;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricInfo.MetricType;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MetricSchema.ActivityType;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.ValueAggregator;
import com.wellerix.cmon.tree.BaseTreeData.TreeState;
import com.wellerix.cmon.tree.db.ActivityAndAttemptStore;
import com.wellerix.cmon.tree.db.DbActivity;
import com.wellerix.cmon.tree.db.DbAttempt;
import com.wellerix.cmon.tree.db.MetricValueForDb;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.MetricDescription;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logic for persisting data in the various trees in ActivityMonitor.
 */
class Persisters {
  private static final Logger LOG = LoggerFactory.getLogger(Persisters.class);
  /**
   * Wraps LOG with a 30-minute duration and is used only for the missing-id warnings, which could
   * otherwise repeat on every persist pass.
   */
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Only ACTIVITY_MISSING results use up a try, because every other result breaks out of the loop,
   * so the attempt is processed at most five times per call.
   */
  private static final int MAX_NUM_TRIES_FOR_ATTEMPT_PERSISTENCE = 5;

  /**
   * Added to the current time when a FINISHED node is closed, giving the node's expiration date.
   */
  private static final Duration JOB_EXPIRATION_DELAY = Duration.standardMinutes(5);
  private static final Duration ATTEMPT_EXPIRATION_DELAY = Duration.standardMinutes(5);

  /**
   * For these metrics an aggregator that holds no data produces no entry at all, instead of an
   * aggregate computed from nothing.
   */
  private static final ImmutableSet<MetricEnum> IGNORE_EMPTY_AGGREGATORS =
      ImmutableSet.of(MetricEnum.TOTAL_CPU_USER, MetricEnum.MEM_RSS);

  /**
   * May be null; both time-series writers then return early, and the constructor does not check
   * it.
   */
  private final TimeSeriesStore timeSeriesStore;
  private final ActivityAndAttemptStore activityAndAttemptStore;

  public Persisters(EntityManagerFactory emf, TimeSeriesStore timeSeriesStore,
      ActivityAndAttemptStore activityAndAttemptStore) {
    Preconditions.checkNotNull(emf);
    Preconditions.checkNotNull(activityAndAttemptStore);
    this.timeSeriesStore = timeSeriesStore;
    this.activityAndAttemptStore = activityAndAttemptStore;
  }

  /**
   * Returns at once if another thread holds the attempt's persistence lock. Otherwise it loops
   * over persistAttemptDataInternal and reacts to each result.
   */
  public void persistAttemptData(AttemptTreeData attemptData) {
    if (attemptData.getPersistenceLock().tryLock()) {
      try {
        PersistAttemptResult res = null;
        int tries = 0;
        while (tries < MAX_NUM_TRIES_FOR_ATTEMPT_PERSISTENCE) {
          res = persistAttemptDataInternal(attemptData);

          if (res == PersistAttemptResult.ACTIVITY_MISSING) {
            try {
              // If we successfully acquire the lock, the job has not been written
              // to the db. Write it.
              if (attemptData.getJobData().getPersistenceLock().tryLock(10, TimeUnit.SECONDS)) {
                try {
                  persistJobData(attemptData.getJobData());
                } finally {
                  attemptData.getJobData().getPersistenceLock().unlock();
                }
              }
            } catch (InterruptedException e) {
              // If we were interrupted, we try again
              LOG.info("Persistence lock timeout for jobdata. {}", attemptData.getJobData(), e);
              // Restores the interrupt flag. With the flag set, later tryLock calls with a timeout
              // throw at once, so the remaining tries rerun the attempt without persisting the
              // job.
              Thread.currentThread().interrupt();
              // intentionally fall through to retry persisting the attempt
            }
            // Counted only on this branch, so five straight ACTIVITY_MISSING results end the loop.
            tries++;
          } else if (res == PersistAttemptResult.NO_TASK_TYPE) {
            // These three outcomes are counted on the owning tree rather than logged, and are not
            // retried.
            attemptData.tree.noTaskTypePersisters.incrementAndGet();
            break;
          } else if (res == PersistAttemptResult.ACTIVITY_MISSING_START_TIME) {
            attemptData.tree.noActivityStartTime.incrementAndGet();
            break;
          } else if (res == PersistAttemptResult.ATTEMPT_TOO_OLD) {
            attemptData.tree.oldAttempts.incrementAndGet();
            break;
          } else {
            // Any other result must be OK or ATTEMPT_NOT_DIRTY. A new enum constant not handled
            // above would make checkState throw IllegalStateException here.
            Preconditions.checkState(res == PersistAttemptResult.ATTEMPT_NOT_DIRTY
                || res == PersistAttemptResult.OK);
            break;
          }
        }
        // Reached in practice for ATTEMPT_NOT_DIRTY, or for ACTIVITY_MISSING once all five tries
        // are used up.
        if (res != PersistAttemptResult.OK && res != PersistAttemptResult.NO_TASK_TYPE
            && res != PersistAttemptResult.ACTIVITY_MISSING_START_TIME
            && res != PersistAttemptResult.ATTEMPT_TOO_OLD) {
          LOG.info("Trouble persisting attempt data: {}, {}", attemptData.getAttemptId(), res);
        }
      } finally {
        attemptData.getPersistenceLock().unlock();
      }
    }

  }

  /**
   * Outcome of one pass of persistAttemptDataInternal. The caller retries only ACTIVITY_MISSING.
   */
  enum PersistAttemptResult {
    OK,
    ACTIVITY_MISSING,
    ATTEMPT_NOT_DIRTY,
    NO_TASK_TYPE,
    ACTIVITY_MISSING_START_TIME,
    ATTEMPT_TOO_OLD
  }

  @VisibleForTesting
  PersistAttemptResult persistAttemptDataInternal(AttemptTreeData attemptData) {
    final Map<MetricEnum, MetricValueForDb<Double>> metrics = Maps.newHashMap();
    final Long databaseId;
    final String name;
    final String hostName;
    final Instant timestamp;
    final Instant startTime;
    final Instant endTime;
    JobTreeData jobData = null;
    synchronized (attemptData) {
      // Cleared inside the same monitor that guards the values copied below, so the flag and the
      // snapshot change together.
      attemptData.setEnquedForPersistence(false);

      databaseId = attemptData.getDatabaseId();
      name = attemptData.getAttemptId();
      copy(attemptData.getMetricMap(), metrics);
      DirtyMarker<String> hostVal = attemptData.getAttrMap().get(MetricEnum.HOST);
      hostName = (hostVal == null) ? null : hostVal.getValue();
      jobData = attemptData.getJobData();
      timestamp = attemptData.getLastUpdate();
      // Final values are copied after the live metric map, so for a key present in both the final
      // value overwrites the live one in the HashMap.
      if (TreeState.FINISHED == attemptData.getState() || TreeState.FINISHED_AND_CLOSED == attemptData.getState()) {
        copy(attemptData.getFinalMetricValues(), metrics);
      }
      startTime = attemptData.getStartTime();
      endTime = attemptData.getEndTime();
    }
    Instant jobStartTime = null;
    final Long jobDatabaseId;
    final String jobName;

    synchronized (jobData) {
      jobDatabaseId = jobData.getDatabaseId();
      jobName = jobData.getJobId();
      jobStartTime = jobData.getStartTime();
    }

    // The job's start time, not the attempt's, is checked against the attempt purge duration. The
    // attempt is closed in this branch either way, and a null start time is reported apart from an
    // old one.
    if (!ActivityAndAttemptStore.isValidStartTime(jobStartTime, activityAndAttemptStore.getAttemptPurgeDuration())) {
      synchronized (attemptData) {
        // Note that we close the attempt if the start time is too old.
        closeEntityIfNeeded(attemptData, new Instant().plus(ATTEMPT_EXPIRATION_DELAY));
      }
      if (null == jobStartTime) {
        return PersistAttemptResult.ACTIVITY_MISSING_START_TIME;
      }
      return PersistAttemptResult.ATTEMPT_TOO_OLD;
    }

    // TASK_TYPE is stored as a double and truncated by intValue, so 2.0 yields task type 2.
    Integer taskType = extractState(metrics, MetricEnum.TASK_TYPE);
    if (taskType == null) {
      return PersistAttemptResult.NO_TASK_TYPE;
    }

    DbActivity activity = activityAndAttemptStore.tryFindActivity(jobDatabaseId, jobName, false);
    // The caller responds by persisting the job so that the activity row exists on the next try.
    if (activity == null) {
      return PersistAttemptResult.ACTIVITY_MISSING;
    }

    DbAttempt attempt = activityAndAttemptStore.persistAttempt(activity, databaseId, name,
        startTime, endTime, timestamp, taskType, hostName, metrics);

    synchronized (attemptData) {
      // No need to make time series for attempts.
      attemptData.setDatabaseId(attempt.getId());
      // The ids are read from the same MetricValueForDb objects passed to persistAttempt, and
      // entries still without an id stay dirty.
      writeBackDatabaseIdsAndClearDirty(metrics.values(), attemptData.getMetricMap());
      closeEntityIfNeeded(attemptData, new Instant().plus(ATTEMPT_EXPIRATION_DELAY));
    }

    return PersistAttemptResult.OK;
  }

  public void persistMrServiceData(MrServiceTreeData mrServiceData) {
    // As with attempts, the call is dropped rather than queued when the lock is busy.
    if (mrServiceData.getPersistenceLock().tryLock()) {
      try {
        persistMrServiceDataInternal(mrServiceData);
      } finally {
        mrServiceData.getPersistenceLock().unlock();
      }
    }
  }

  /**
   * Persist a service aggregation.
   */
  private void persistMrServiceDataInternal(MrServiceTreeData serviceData) {
    if (timeSeriesStore == null) {
      return;
    }

    Instant now = new Instant();

    // A LinkedHashMap keeps the aggregators' iteration order in the written values.
    Map<MetricEnum, Double> metrics = Maps.newLinkedHashMap();
    synchronized (serviceData) {
      // Returns early, inside the monitor, when the cluster interval has not yet elapsed.
      // Aggregates are then evaluated at the same instant that is later used as the write
      // timestamp.
      if (!serviceData.shouldWriteTimeSeries(now, ActivityTreeWalkerAndPersister.CLUSTER_TIME_SERIES_PERSISTANCE_INTERVAL)) {
        return;
      }
      for (Map.Entry<MetricEnum, ValueAggregator<JobTreeData>> e : serviceData.getAggregators().entrySet()) {
        metrics.put(e.getKey(), e.getValue().getAggregate(now));
      }
    }
    // Note that we operate on objects that snapshot the actual activity data so we don't
    // have to worry about synchronization anymore.

    TimeSeriesEntity id =
        timeSeriesStore.lookupTimeSeriesEntity(MonitoringTypes.MAPREDUCE_ENTITY_TYPE,
            serviceData.getServiceName());

    if (id == null) {
      // The entity is created the first time the service is written, tagged with its service name
      // and the service type linked to the MapReduce entity type.
      id = timeSeriesStore.createTimeSeriesEntity(MonitoringTypes.MAPREDUCE_ENTITY_TYPE,
          serviceData.getServiceName(),
          ImmutableMap.of(
              MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(), serviceData.getServiceName(),
              MonitoringTypes.SERVICE_TYPE_ATTRIBUTE.toString(), MonitoringTypes.MAPREDUCE_ENTITY_TYPE.getAssociatedServiceType()));
    }

    timeSeriesStore.write(id, now, metrics);
  }

  /**
   * Database is being updated based on job identified by 'jobData'.
   */
  public void persistJobData(JobTreeData jobData) {
    // Skips the job if another thread is already persisting it. The attempt path also reaches here
    // while holding this same lock.
    if (jobData.getPersistenceLock().tryLock()) {
      try {
        persistJobDataInternal(jobData);
      } finally {
        jobData.getPersistenceLock().unlock();
      }
    }
  }

  /**
   * Same three phases as the attempt path: snapshot under the job's monitor, store call without
   * it, then write-back under the monitor again. A time-series point follows only when the
   * activity interval has elapsed.
   */
  private void persistJobDataInternal(JobTreeData jobData) {
    Instant now = new Instant();

    final Long databaseId;
    final String name;
    final String serviceName;
    String parentName = null;
    Long parentDbId = null;
    final ActivityType type;
    final Instant startTime;
    final Instant endTime;
    Map<MetricEnum, MetricValueForDb<Double>> metrics = Maps.newHashMap();
    Map<MetricEnum, MetricValueForDb<String>> strAttrs = Maps.newHashMap();
    Instant modTime = null;
    synchronized (jobData) {
      databaseId = jobData.getDatabaseId();
      name = jobData.getJobId();
      serviceName = jobData.getMrServiceData().getServiceName();
      type = jobData.getActivityType();
      Map<MetricEnum, ValueAggregator<AttemptTreeData>> aggregators = jobData.getAggregators();
      Map<MetricEnum, Long> aggregatorDatabaseIds = jobData.getAggregatorDatabaseIds();
      startTime = jobData.getStartTime();
      endTime = jobData.getEndTime();
      // modTime stays null unless the job changed since the last save, and the flag is cleared in
      // the same monitor in which it is read.
      if (jobData.isUpdatedSinceLastSave()) {
        jobData.setUpdatedSinceLastSave(false);
        modTime = new Instant();
        LOG.trace("Setting modTime for {}", jobData.getJobId());
      }

      SyntheticTreeData parent = jobData.getParent();
      if (parent != null) {
        // The parent's monitor is taken while the job's is held, so the lock order here is child
        // then parent.
        synchronized (parent) {
          parentName = parent.getActivityId();
          parentDbId = parent.getDatabaseId();
        }
      }

      // The order matters because later puts win. Live metrics go first, then aggregates overwrite
      // them (with a duplicate warning), and final values go last for finished jobs.
      copy(jobData.getMetricMap(), metrics);
      copy(jobData.getAttrMap(), strAttrs);
      copy(now, aggregators, aggregatorDatabaseIds, metrics);

      if (TreeState.FINISHED == jobData.getState() || TreeState.FINISHED_AND_CLOSED == jobData.getState()) {
        copy(jobData.getFinalMetricValues(), metrics);
      }

      // A job whose start time is outside the activity purge window is closed and not written, and
      // this happens before the monitor is released.
      if (!ActivityAndAttemptStore.isValidStartTime(startTime, activityAndAttemptStore.getActivityPurgeDuration())) {
        closeEntityIfNeeded(jobData, new Instant().plus(JOB_EXPIRATION_DELAY));
        return;
      }
    }
    // A job without an id is never written to the store, but too-old jobs are still closed before
    // this point.
    if (null == name || name.isEmpty()) {

      THROTTLED_LOG.warn("Encountered job with no id. The job started at: " + startTime.getMillis());
      return;
    }
    // Note that we operate on objects that snapshot the actual activity data so we don't
    // have to worry about synchronization anymore.
    DbActivity activity = activityAndAttemptStore.persistJob(databaseId, name, serviceName,
        type, startTime, endTime, parentName, parentDbId, modTime, metrics, strAttrs);

    boolean shouldWriteTimeseries;
    synchronized (jobData) {
      jobData.setDatabaseId(activity.getId());
      writeBackDatabaseIdsAndClearDirty(metrics.values(), jobData.getMetricMap());
      writeBackDatabaseIdsAndClearDirty(strAttrs.values(), jobData.getAttrMap());
      // Remembers the id of each aggregate metric so the next copy of the aggregators passes it
      // back to the store.
      for (MetricValueForDb<?> m : metrics.values()) {
        if (jobData.getAggregators().containsKey(m.getMetric())) {
          jobData.getAggregatorDatabaseIds().put(m.getMetric(), m.getDatabaseId());
        }
      }
      closeEntityIfNeeded(jobData, new Instant().plus(JOB_EXPIRATION_DELAY));

      // Decided under the monitor, but the write itself happens after the monitor is released.
      shouldWriteTimeseries = jobData.shouldWriteTimeSeries(now, ActivityTreeWalkerAndPersister.ACTIVITY_TIME_SERIES_PERSISTANCE_INTERVAL);
    }
    if (shouldWriteTimeseries) {
      writeActivityTimeSeries(now, name, metrics);
    }
  }

  <T> void copy(Instant now, Map<MetricEnum, ValueAggregator<T>> aggregators,
      Map<MetricEnum, Long> aggregatorDatabaseIds, Map<MetricEnum, MetricValueForDb<Double>> metrics) {
    for (Map.Entry<MetricEnum, ValueAggregator<T>> e : aggregators.entrySet()) {
      // Aggregators listed in IGNORE_EMPTY_AGGREGATORS are only written out
      // when they hold data.
      if (IGNORE_EMPTY_AGGREGATORS.contains(e.getKey())) {
        if (e.getValue().isEmpty()) {
          continue;
        }
      }
      MetricValueForDb<Double> prev =
          metrics.put(e.getKey(), MetricValueForDb.of(e.getKey(), aggregatorDatabaseIds.get(e
              .getKey()), e.getValue().getAggregate(now), true));
      // A non-null previous value means the live metric map already had this key, and the
      // aggregate replaces it.
      if (prev != null) {
        LOG.warn("Duplicate aggregate/non-aggregate metric: {} {}", prev.getMetric()
            .getUniqueMetricId(), prev);
      }
    }
  }

  /**
   * Does not create the activity entity; it throws IllegalStateException if the lookup finds none.
   * Metrics whose schema type is TIMESTAMP are left out of the written values.
   */
  void writeActivityTimeSeries(Instant now, String name, Map<MetricEnum, MetricValueForDb<Double>> metrics) {
    if (timeSeriesStore == null) {
      return;
    }
    TimeSeriesEntity id = timeSeriesStore.lookupTimeSeriesEntity(MonitoringTypes.ACTIVITY_ENTITY_TYPE, name);
    Preconditions.checkState(id != null,
        "Database ID for activity " + name + " does not exist");
    Map<MetricDescription, Double> values = Maps.newHashMap();
    for (MetricValueForDb<Double> mv : metrics.values()) {
      MetricInfo metricInfo = MetricSchema.getCurrentSchema().getMetricInfo(mv.getMetric());
      if (metricInfo.getType() != MetricType.TIMESTAMP) {
        // Timestamps should NOT be written out to TSStore.
        values.put(mv.getMetric(), mv.getValue());
      }
    }
    timeSeriesStore.write(id, now, values);
  }

  /**
   * Skips the activity if its persistence lock is already held by another thread.
   */
  public void persistSyntheticActivityData(SyntheticTreeData synData) {
    if (synData.getPersistenceLock().tryLock()) {
      try {
        persistSyntheticActivityDataInternal(synData);
      } finally {
        synData.getPersistenceLock().unlock();
      }
    }
  }

  /**
   * Mirrors the job path, with the same snapshot order, purge-window close, missing-id check and
   * id write-back. The one difference is that a time-series point is written on every successful
   * pass, with no interval check.
   */
  private void persistSyntheticActivityDataInternal(SyntheticTreeData synData) {
    Instant now = new Instant();

    final Long databaseId;
    final String name;
    final String serviceName;
    String parentName = null;
    Long parentDbId = null;
    final ActivityType type;
    Instant begin = null;
    Instant end = null;
    Map<MetricEnum, MetricValueForDb<Double>> metrics = Maps.newHashMap();
    Map<MetricEnum, MetricValueForDb<String>> strAttrs = Maps.newHashMap();
    Instant modTime = null;
    synchronized (synData) {
      databaseId = synData.getDatabaseId();
      name = synData.getId();
      serviceName = synData.getMrServiceData().getServiceName();
      type = synData.getActivityType();
      Map<MetricEnum, ValueAggregator<BaseTreeData>> aggregators = synData.getAggregators();
      Map<MetricEnum, Long> aggregatorDatabaseIds = synData.getAggregatorDatabaseIds();
      begin = synData.getStartTime();
      end = synData.getEndTime();
      if (synData.isUpdatedSinceLastSave()) {
        synData.setUpdatedSinceLastSave(false);
        modTime = new Instant();
        LOG.trace("Setting modTime for {}", synData.getActivityId());
      }

      SyntheticTreeData parent = synData.getParent();
      if (parent != null) {
        // Same child-then-parent lock order as the job path.
        synchronized (parent) {
          parentName = parent.getActivityId();
          parentDbId = parent.getDatabaseId();
        }
      }

      copy(synData.getMetricMap(), metrics);
      copy(synData.getAttrMap(), strAttrs);
      copy(now, aggregators, aggregatorDatabaseIds, metrics);

      if (TreeState.FINISHED == synData.getState() || TreeState.FINISHED_AND_CLOSED == synData.getState()) {
        copy(synData.getFinalMetricValues(), metrics);
      }

      // The synthetic activity's own begin time is checked against the activity purge duration,
      // and an activity outside that window is closed without being written.
      if (!ActivityAndAttemptStore.isValidStartTime(begin, activityAndAttemptStore.getActivityPurgeDuration())) {
        closeEntityIfNeeded(synData, new Instant().plus(JOB_EXPIRATION_DELAY));
        return;
      }
    }
    if (null == name || name.isEmpty()) {
      THROTTLED_LOG.warn("Encountered synthetic job with no id. The job started at: " + begin.getMillis());
      return;
    }

    DbActivity activity = activityAndAttemptStore.persistJob(databaseId, name, serviceName, type,
        begin, end, parentName, parentDbId, modTime, metrics, strAttrs);

    synchronized (synData) {
      synData.setDatabaseId(activity.getId());
      writeBackDatabaseIdsAndClearDirty(metrics.values(), synData.getMetricMap());
      writeBackDatabaseIdsAndClearDirty(strAttrs.values(), synData.getAttrMap());
      for (MetricValueForDb<?> m : metrics.values()) {
        if (synData.getAggregators().containsKey(m.getMetric())) {
          synData.getAggregatorDatabaseIds().put(m.getMetric(), m.getDatabaseId());
        }
      }
      closeEntityIfNeeded(synData, new Instant().plus(JOB_EXPIRATION_DELAY));
    }
    // Unlike the job path, this is not gated by shouldWriteTimeSeries.
    writeActivityTimeSeries(now, name, metrics);
  }

  /**
   * Converts each DirtyMarker into a MetricValueForDb that keeps its database id and dirty flag,
   * overwriting any entry already under the same key.
   */
  private <T> void copy(Map<MetricEnum, DirtyMarker<T>> metricMap, Map<MetricEnum, MetricValueForDb<T>> metrics) {
    for (Map.Entry<MetricEnum, DirtyMarker<T>> e : metricMap.entrySet()) {
      metrics.put(e.getKey(),
          MetricValueForDb.of(e.getKey(), e.getValue().getDatabaseId(), e.getValue().getValue(),
              e.getValue().isDirty()));
    }
  }

  /**
   * Returns null when the metric is absent, otherwise the value truncated toward zero by intValue.
   */
  private Integer extractState(Map<MetricEnum, MetricValueForDb<Double>> metrics,
      MetricEnum m) {
    MetricValueForDb<Double> val = metrics.get(m);
    if (val != null) {
      return val.getValue().intValue();
    }
    return null;
  }

  /**
   * Skips metrics that have no DirtyMarker in the store or that came back without a database id,
   * so those keep their dirty state for the next pass.
   */
  protected <T> void writeBackDatabaseIdsAndClearDirty(Collection<MetricValueForDb<T>> written,
      Map<MetricEnum, DirtyMarker<T>> store) {
    for (MetricValueForDb<T> w : written) {
      DirtyMarker<T> dm = store.get(w.getMetric());
      if (dm != null && w.getDatabaseId() != null) {
        dm.setDatabaseIdAndClearDirty(w.getDatabaseId(), w.getValue());
      }
    }
  }

  /**
   * Only FINISHED moves to FINISHED_AND_CLOSED. Calling this again on a closed node leaves its
   * expiration date unchanged, and a running node is left as it is.
   */
  private void closeEntityIfNeeded(BaseTreeData entity, Instant expirationDate) {
    Preconditions.checkNotNull(entity);
    Preconditions.checkNotNull(expirationDate);
    if (TreeState.FINISHED == entity.getState()) {
      entity.setState(TreeState.FINISHED_AND_CLOSED);
      entity.setExpirationDate(expirationDate);
    }
  }
}
