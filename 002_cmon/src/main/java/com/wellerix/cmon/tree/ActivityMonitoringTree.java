package com.wellerix.cmon.tree;

import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.event.StateChange;
import com.wellerix.cmon.tree.db.ActivityAndAttemptStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;

/**
 * The in-memory tree of the activity monitor: MapReduce services, their jobs
 * and synthetic activities (oozie workflows, pig scripts), and the jobs'
 * attempts. Nodes are created on first sight; the walker persists and
 * expires them.
 */
public class ActivityMonitoringTree {

  /** How far back in time the aggregators of the tree accept values. */
  public static final Duration DEFAULT_AGGREGATOR_TOLERANCE = Duration.standardMinutes(5);

  private final String name;
  private final ConcurrentMap<String, MrServiceTreeData> byService = Maps.newConcurrentMap();
  /** Where attempts marked for persistence go; null when nothing persists them. */
  private volatile AttemptPersister attemptPersister;

  // statistics
  final AtomicInteger attemptsExpired = new AtomicInteger();
  final AtomicInteger redundantMarksForAttemptPersistence = new AtomicInteger();
  final AtomicInteger noTaskTypePersisters = new AtomicInteger();
  final AtomicInteger noActivityStartTime = new AtomicInteger();
  final AtomicInteger oldAttempts = new AtomicInteger();
  final AtomicInteger syntheticActivitiesExpired = new AtomicInteger();

  public ActivityMonitoringTree() {
    this("ActivityMonitoringTree");
  }

  public ActivityMonitoringTree(String name) {
    this.name = name;
  }

  /**
   * The numeric value of a metric value, or null if it has none: strings,
   * NaN and infinite values have none; a state change counts as its index.
   */
  public static Double coerceToDouble(Object value) {
    // Boolean is not a Number, so the order of these checks does not matter. Integer 3 gives 3.0,
    // NaN gives null, true gives 1.0.
    if (value instanceof Number) {
      double d = ((Number) value).doubleValue();
      if (Double.isNaN(d) || Double.isInfinite(d)) {
        return null;
      }
      return d;
    }
    if (value instanceof StateChange) {
      // A state change is aggregated as its state index.
      return (double) ((StateChange) value).getStateIdx();
    }
    if (value instanceof Boolean) {
      return ((Boolean) value) ? 1d : 0d;
    }
    return null;
  }

  public ConcurrentMap<String, MrServiceTreeData> getByService() {
    return byService;
  }

  /** Returns the data of the given MapReduce service, creating it if needed. */
  public MrServiceTreeData getMrServiceData(String serviceName) {
    Preconditions.checkNotNull(serviceName);
    MrServiceTreeData service = byService.get(serviceName);
    if (service == null) {
      service = new MrServiceTreeData(this, serviceName);
      // If two threads race here, both may build a service, but only the one stored first is kept
      // and returned. The other is discarded, so building a service must have no other effect.
      MrServiceTreeData prev = byService.putIfAbsent(serviceName, service);
      if (prev != null) {
        service = prev;
      }
    }
    return service;
  }

  /** Returns the job with the given id, creating it (as an MR job) if needed. */
  public JobTreeData getJobData(String serviceName, String jobId) {
    // If the job already exists, its stored type is kept; MR applies only to a new job.
    return getMrServiceData(serviceName).getActivityData(MetricSchema.ActivityType.MR, jobId);
  }

  /** Returns the attempt with the given id, creating it and its job if needed. */
  public AttemptTreeData getAttemptData(String serviceName, String jobId, String attemptId) {
    return getJobData(serviceName, jobId).getAttemptData(attemptId);
  }

  /** Returns the synthetic activity with the given id, creating it if needed. */
  public SyntheticTreeData getSyntheticData(String serviceName, MetricSchema.ActivityType type,
      String activityId) {
    return getMrServiceData(serviceName).getSyntheticActivityData(type, activityId);
  }

  /** Hands an attempt that has new values to the attempt persister, if there is one. */
  void markForAttemptPersistence(AttemptTreeData attempt) {
    // The volatile field is read once, so the null check and the call see the same persister.
    // Marks made before any persister exists are dropped.
    AttemptPersister persister = attemptPersister;
    if (persister != null) {
      persister.enqueue(attempt);
    }
  }

  /**
   * Starts handing the attempts marked for persistence to an attempt
   * persister named after this tree. The caller starts and stops the
   * returned service.
   */
  public AttemptPersister createAttemptPersister(EntityManagerFactory emf,
      TimeSeriesStore timeSeriesStore, ActivityAndAttemptStore activityAndAttemptStore) {
    AttemptPersister persister =
        new AttemptPersister(name, emf, timeSeriesStore, activityAndAttemptStore);
    // A second call replaces the first persister; from then on, marks go only to the new one.
    attemptPersister = persister;
    return persister;
  }
}
