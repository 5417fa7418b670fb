/*
 * Test double for feeding the activity monitoring tree: one in-memory ActivityMonitoringTree is
 * shared by the nozzle and by the job and attempt builders. A builder collects metric values, and
 * save() applies them to its node in that tree. It then persists the node through a new Persisters
 * built from the same factory, time-series store and activity store.
 */
package com.wellerix.cmon.tree;

import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.cmon.tree.db.ActivityAndAttemptStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.IndentableStringBuilder;
import com.google.common.collect.Lists;

import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a front-end for modifying the activity monitoring tree, along
 * with backends for persisting and nozzling that data. For testing.
 */
public class MockActivityMonitor {

  private static final Logger LOG = LoggerFactory.getLogger("MockActivityMonitor.class");

  private final TreeNozzleImpl nozzle;

  private final ActivityMonitoringTree tree = new ActivityMonitoringTree();

  private final EntityManagerFactory emf;

  private final TimeSeriesStore tstore;

  private final ActivityAndAttemptStore activityAndAttemptStore;

  public MockActivityMonitor(EntityManagerFactory emf, TimeSeriesStore tstore, ActivityAndAttemptStore activityAndAttemptStore) {
    // The nozzle is built over the same tree instance the builders change, so saved values end up
    // in the tree the nozzle was given.
    this.nozzle = new TreeNozzleImpl(tree, emf, tstore, null, activityAndAttemptStore);
    this.emf = emf;
    this.tstore = tstore;
    this.activityAndAttemptStore = activityAndAttemptStore;
  }

  public NozzleIPC getNozzle() {
    return nozzle;
  }

  public JobBuilder jobBuilder(String mrService, String jobid, MetricSchema.ActivityType type) {
    return new JobBuilder(mrService, jobid, type);
  }

  public AttemptBuilder attemptBuilder(String mrService, String jobid, String attemptid) {
    return new AttemptBuilder(mrService, jobid, attemptid);
  }

  public class JobBuilder {
    private final JobTreeData job;

    private final List<MetricValue> metrics;

    public JobBuilder(String mr, String jobid, MetricSchema.ActivityType type) {
      // The node is fetched from the shared tree when the builder is created, before any value is
      // set.
      job = tree.getMrServiceData(mr).getActivityData(type, jobid);
      metrics = Lists.newArrayList();
      job.getActivityType();
    }

    public JobBuilder set(MetricValue mv) {
      metrics.add(mv);
      return this;
    }

    /**
     * The collected list is not cleared, so a second save applies every value set so far again
     * before persisting.
     */
    public void save() {
      job.receiveMetricValues(metrics);
      LOG.debug("Saving: {}", job.toBigString(new IndentableStringBuilder()).toString());
      new Persisters(emf, tstore, activityAndAttemptStore).persistJobData(job);
    }
  }

  public class AttemptBuilder {
    private final AttemptTreeData attempt;

    private final List<MetricValue> metrics;

    public AttemptBuilder(String mr, String jobid, String attemptid) {
      attempt = tree.getAttemptData(mr, jobid, attemptid);
      metrics = Lists.newArrayList();
    }

    public AttemptBuilder set(MetricValue mv) {
      metrics.add(mv);
      return this;
    }

    public void save() {
      // Attempt values are applied with the current time rather than a caller-supplied one.
      attempt.receiveMetrics(new Instant(), metrics);
      new Persisters(emf, tstore, activityAndAttemptStore).persistAttemptData(attempt);
    }
  }
}
