/*
 * Runs partition upkeep on a schedule: once started, it calls runPartitionManagement on a single
 * daemon thread every managementPeriod. Each pass first adds and then expires partitions through
 * two abstract hooks that subclasses implement. Each hook is guarded on its own, so a failure in
 * adding still lets expiry run. Failures increment a per-hook counter, and the duration of each
 * pass without errors is recorded. Calling stop shuts the executor down for good, and any later
 * start or stop fails its precondition.
 */
package com.wellerix.enterprise.dbpartition;

import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;

import java.io.PrintWriter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The PartitionManager periodically ensures that an appropriate number of partitions exist.
 * Furthermore, it expires partitions that are too old.
 */
public abstract class PartitionManager {
  private static Logger LOG = LoggerFactory.getLogger(PartitionManager.class);
  /**
   * Wraps LOG with a 30-minute duration. Errors from the periodic runs go through it because a
   * persistent failure repeats every period.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private static final Histogram managementRunDurationMillisHistogram =
      Metrics.newHistogram(PartitionManager.class, "management-run-duration-millis");
  @VisibleForTesting
  protected static final Counter addPartitionsExceptionsCounter =
      Metrics.newCounter(PartitionManager.class, "add-partitions-exceptions");
  @VisibleForTesting
  protected static final Counter expirePartitionsExceptionsCounter =
      Metrics.newCounter(PartitionManager.class, "expire-partitions-exceptions");
  @VisibleForTesting
  protected static final Counter numManagementRunsCounter =
      Metrics.newCounter(PartitionManager.class, "num-management-runs");

  @VisibleForTesting
  protected final ScheduledExecutorService executor;
  protected final Duration managementPeriod;

  /**
   * Set only by stop. Afterwards start and stop both throw IllegalArgumentException, so stop
   * cannot be called twice.
   */
  private boolean isShutdown;

  public PartitionManager(Duration managementPeriod) {
    Preconditions.checkNotNull(managementPeriod);

    this.managementPeriod = managementPeriod;
    // With one thread, runs never overlap. The thread is a daemon, so it does not keep the JVM
    // alive.
    this.executor = Executors.newSingleThreadScheduledExecutor(
        new ThreadFactoryBuilder()
            .setDaemon(true)
            .setNameFormat("partition-manager-%d")
            .build());
  }

  public void start() {
    Preconditions.checkArgument(!isShutdown);
    LOG.info("PartitionManager starting.");

    // The first run starts immediately. At a fixed rate of 10 minutes the runs start at 0, 10, 20
    // minutes; a run longer than the period delays the next one instead of overlapping it.
    executor.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        runPartitionManagement(Instant.now());
      }
    }, 0 /* initialDelay */, managementPeriod.getMillis(), TimeUnit.MILLISECONDS);
  }

  public void stop() {
    Preconditions.checkArgument(!isShutdown);
    isShutdown = true;
    LOG.info("PartitionManager shutting down.");
    // A run already in progress finishes, and no further periodic runs start.
    executor.shutdown();
  }

  /**
   * No state to report here; subclasses may override.
   */
  public void reportState(PrintWriter writer) {

  }

  /**
   * Adds new partitions based on the current time.
   */
  protected abstract void addPartitions(Instant now);

  /**
   * Expires partitions based on the current time.
   */
  protected abstract void expirePartitions(Instant now);

  /**
   * This method is run periodically to ensure that there are an appropriate number of
   * partitions and to expire any old partitions.
   */
  public void runPartitionManagement(Instant now) {
    // The same instant goes to both hooks. The scheduled task passes the current time, but a
    // caller may pass any instant.
    Preconditions.checkNotNull(now);
    boolean exceptionThrown = false;
    Instant startTime = Instant.now();
    try {
      addPartitions(now);
    } catch (Throwable ex) {
      exceptionThrown = true;
      addPartitionsExceptionsCounter.inc();
      THROTTLED_LOG.error("Error adding partitions: " + ex.getMessage(), ex);
    }

    try {
      expirePartitions(now);
    } catch (Throwable ex) {
      exceptionThrown = true;
      expirePartitionsExceptionsCounter.inc();
      THROTTLED_LOG.error("Error expiring partitions: " + ex.getMessage(), ex);
    }
    numManagementRunsCounter.inc();

    // Only fully successful runs reach the histogram. A Joda Duration with a null end is measured
    // up to now.
    if (! exceptionThrown) {
      managementRunDurationMillisHistogram
          .update(new Duration(startTime, null).getMillis());
    }
  }
}
