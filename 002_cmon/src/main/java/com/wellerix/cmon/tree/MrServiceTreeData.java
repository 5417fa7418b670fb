package com.wellerix.cmon.tree;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.ValueAggregator;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;

import org.joda.time.Instant;

/**
 * The jobs and synthetic activities of one MapReduce service, and the
 * service-wide aggregates of its jobs' values.
 */
public class MrServiceTreeData extends BaseTreeData {
  private final String serviceName;
  private final ConcurrentMap<String, JobTreeData> byJob = Maps.newConcurrentMap();
  private final ConcurrentMap<String, SyntheticTreeData> bySynthetic = Maps.newConcurrentMap();
  private final ImmutableMap<MetricEnum, ValueAggregator<JobTreeData>> aggregators;

  public MrServiceTreeData(ActivityMonitoringTree tree, String serviceName) {
    super(tree);
    this.serviceName = serviceName;
    // Gauges are the job gauges, but the counters are the set defined for synthetic activities,
    // not the job's own counter set.
    this.aggregators = createAggregators(JobTreeData.GAUGE_AGGREGATED_METRICS,
        SyntheticTreeData.COUNTER_AGGREGATED_METRICS);
  }

  /**
   * Returns the job with the given id, creating it with the given type if needed.
   */
  public JobTreeData getActivityData(MetricSchema.ActivityType type, String jobId) {
    Preconditions.checkNotNull(jobId);
    JobTreeData job = byJob.get(jobId);
    if (job == null) {
      // The type applies only when the job is new; an existing job is returned with its own type.
      job = new JobTreeData(tree, this, jobId, type);
      // If two threads race, only the job stored first is kept and returned; the other is
      // discarded.
      JobTreeData prev = byJob.putIfAbsent(jobId, job);
      if (prev != null) {
        job = prev;
      }
    }
    return job;
  }

  /**
   * Returns the synthetic activity (oozie workflow, pig script, ...) with the given id, creating it
   * with the given type if needed.
   */
  public SyntheticTreeData getSyntheticActivityData(MetricSchema.ActivityType type,
      String activityId) {
    Preconditions.checkNotNull(activityId);
    SyntheticTreeData syn = bySynthetic.get(activityId);
    if (syn == null) {
      syn = new SyntheticTreeData(tree, this, activityId, type);
      // Same race as for jobs: only the first activity stored is kept and returned.
      SyntheticTreeData prev = bySynthetic.putIfAbsent(activityId, syn);
      if (prev != null) {
        syn = prev;
      }
    }
    return syn;
  }

  public synchronized void aggregate(JobTreeData job, Instant timestamp, MetricEnum metric,
      double value) {
    ValueAggregator<JobTreeData> aggregator = aggregators.get(metric);
    // A metric this service does not aggregate is dropped silently; callers check shouldAggregate
    // first.
    if (aggregator != null) {
      aggregator.push(job, timestamp, value);
    }
  }

  public synchronized void closeAggregators(JobTreeData job) {
    // The job is removed from every aggregator of the service, so its values no longer count.
    removeFromAggregators(job, aggregators, aggregators.keySet());
  }

  public boolean shouldAggregate(MetricEnum metric) {
    return aggregators.containsKey(metric);
  }

  public ImmutableMap<MetricEnum, ValueAggregator<JobTreeData>> getAggregators() {
    return aggregators;
  }

  public ConcurrentMap<String, JobTreeData> getByJob() {
    return byJob;
  }

  public ConcurrentMap<String, SyntheticTreeData> getBySynthetic() {
    return bySynthetic;
  }

  public String getServiceName() {
    return serviceName;
  }

  /** A service has no start time of its own. */
  @Override
  public Instant getStartTime() {
    return null;
  }

  /** A service has no end time of its own. */
  @Override
  public Instant getEndTime() {
    return null;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("serviceName", serviceName).toString();
  }
}
