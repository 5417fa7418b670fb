/*
 * Keeps a cached database size that a metrics gauge reports. The constructor starts one daemon
 * thread that calls run every minute, beginning one minute after construction. run queries the
 * size and stores it, with the contact time, under the object lock; the gauge reads the stored
 * value through the synchronized getter. close stops the schedule. Until the first successful
 * query, the gauge reports -1.
 */
package com.wellerix.enterprise;

import com.wellerix.enterprise.dbutil.DbUtil;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Gauge;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically calculates the size of the database and adds it as a Gauge
 * to the yammer metrics.
 */
public class DatabaseSizeGauge implements Runnable {
  private static final long ONE_MINUTE_SECONDS = 60;
  private static final Logger LOG =
      LoggerFactory.getLogger(DatabaseSizeGauge.class);
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  private final EntityManagerFactory emf;
  private final ScheduledExecutorService executor;
  private final ScheduledFuture<?> future;
  private Instant lastDatabaseContact;
  /**
   * A value of -1 marks that no query has succeeded yet.
   */
  private long lastDatabaseSize = -1;

  public DatabaseSizeGauge(EntityManagerFactory emf) {
    Preconditions.checkNotNull(emf);
    this.emf = emf;
    this.executor = Executors.newSingleThreadScheduledExecutor(
        new ThreadFactoryBuilder().setDaemon(true)
            .setNameFormat("DatabaseSizeGauge-%d").build());

    // With a fixed delay, the next query starts one minute after the previous one ends, so slow
    // queries never overlap.
    this.future = this.executor.scheduleWithFixedDelay(this,
        ONE_MINUTE_SECONDS, ONE_MINUTE_SECONDS, TimeUnit.SECONDS);

    Metrics.defaultRegistry().newGauge(getClass(), "databaseSize",
        new Gauge<Long>() {
          @Override
          public Long value() {
            return getLastDatabaseSize();
          }
        });

  }

  public void close() {
    // Passing false lets a query already running finish, and shutdown then lets the thread end.
    this.future.cancel(false);
    this.executor.shutdown();
  }

  public synchronized Long getLastDatabaseSize() {
    return this.lastDatabaseSize;
  }

  @Override
  public void run() {
    try {
      long size = DbUtil.getDatabaseSize(this.emf);
      synchronized(this) {
        this.lastDatabaseSize = size;
        this.lastDatabaseContact = new Instant();
      }
      LOG.debug("Database size: {}", this.lastDatabaseSize);
    } catch (Exception e) {
      // On failure, the previous size and contact time stay in place, and the throttled logger
      // limits how often the error is logged.
      THROTTLED_LOG.error("Failed to execute db size query.", e);
    }
  }

  public Instant getLastContact() {
    return lastDatabaseContact;
  }
}
