/*
 * Persists attempt tree nodes on a pool of ten daemon threads. enqueue submits a PersistAttempt
 * task unless a system property disables it or the executor queue already holds 100000 tasks; when
 * full, the node's enqueued-for-persistence flag is cleared so it can be offered again, and the
 * drop is counted. A failing task reschedules itself two minutes later, at most three times, and
 * atomic counters record successes, retries, drops and final failures for reportState.
 * startService must run before enqueue or getQueueSize, because it creates the executor.
 */
package com.wellerix.cmon.tree;

import com.wellerix.cmon.RateMonitor;
import com.wellerix.cmon.tree.db.ActivityAndAttemptStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.PrintWriter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;

/**
 * Handles persistence of attempt-level data. It is backed by a threadpool. If there are too
 * many items waiting to be persisted (the threshold is MAX_QUEUE_SIZE), the items get dropped.
 */
public class AttemptPersister extends EnterpriseService {
  private final static int MAX_RETRIES = 3;
  private final static Duration RETRY_DURATION = Duration.standardMinutes(2);
  private final EntityManagerFactory emf;

  private ScheduledThreadPoolExecutor executor;

  private final static int NUM_THREADS = 10; // number of parallelism of the persisters
  private final static int MAX_QUEUE_SIZE = 100000;
  /**
   * Boolean.getBoolean is true only when the system property is set to "true"; it is read once,
   * when the class loads.
   */
  private final static boolean DISABLED =
      Boolean.getBoolean("com.wellerix.cmon.tree.AttemptPersister.DISABLED");

  /**
   * Successes and final failures together feed the rate monitor; retries and drops do not.
   */
  private final AtomicInteger persistersRunSuccessfully = new AtomicInteger();
  private final AtomicInteger droppedItems = new AtomicInteger();
  private final AtomicInteger failedItems = new AtomicInteger();
  private final AtomicInteger retriesScheduled = new AtomicInteger();
  private RateMonitor rateMonitor;

  private final TimeSeriesStore timeSeriesStore;
  private final ActivityAndAttemptStore activityAndAttemptStore;

  AttemptPersister(String name, EntityManagerFactory emf,
      TimeSeriesStore timeSeriesStore,
      ActivityAndAttemptStore activityAndAttemptStore) {
    super(name);
    Preconditions.checkNotNull(emf);
    Preconditions.checkNotNull(activityAndAttemptStore);
    this.emf = emf;
    this.timeSeriesStore = timeSeriesStore;
    this.activityAndAttemptStore = activityAndAttemptStore;
  }

  @Override
  public void startService() throws EnterpriseServiceException {
    // The cast holds because newScheduledThreadPool returns a ScheduledThreadPoolExecutor, whose
    // active count, completed count and queue are used below.
    executor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(NUM_THREADS,
        new ThreadFactoryBuilder().setDaemon(true)
        .setNameFormat("AttemptPersister-" + getName() + "-%s").build());
    // The event count adds successes and final failures, so each item is counted at most once,
    // when it finishes either way.
    rateMonitor = new RateMonitor("attempt persistence", 60000, 0.5) {
      @Override
      protected long getEventCount() {
        return persistersRunSuccessfully.longValue() +
            failedItems.longValue();
      }
    };
  }

  @Override
  public void stopService() throws EnterpriseServiceException {
    // shutdown still allows processing the enqueued items.
    executor.shutdown();
  }

  @Override
  public void reportState(PrintWriter writer) {
    if (executor == null) {
      writer.append("Service not started.");
      return;
    }
    super.reportLastException(writer);
    writer.append("<pre>");
    // The completed-task count includes failed runs and retries, so it can exceed the success
    // count.
    writer.append("Persisters currently running: ").append(executor.getActiveCount()+"").append("\n");
    writer.append("Persisters run: ").append(executor.getCompletedTaskCount()+"").append("\n");
    writer.append("Persisters run successfully: ").append(persistersRunSuccessfully+"").append("\n");
    writer.append("Dropped: ").append(droppedItems.get()+"").append("\n");
    writer.append("Failed: ").append(failedItems.get()+"").append("\n");
    writer.append("Retries Scheduled: ").append(retriesScheduled.get()+"").append("\n");
    writer.append("Thread pool executor: ").append(executor+"").append("\n");
    writer.append("Executor queue size: ").append(executor.getQueue().size()+"").append("\n");
    writer.append("Rate: ").append(rateMonitor.toString()).append("\n");
    writer.append("</pre>");
  }

  class PersistAttempt implements Runnable {
    private final AttemptTreeData attemptTreeData;
    /**
     * Lives on the task object, and the same object is rescheduled, so one item runs at most four
     * times: the first try plus three retries.
     */
    int retryCount = 0;

    public PersistAttempt(AttemptTreeData attemptTreeData) {
      this.attemptTreeData = attemptTreeData;
    }

    @Override
    public void run() {
      try {
        new Persisters(emf, timeSeriesStore, activityAndAttemptStore).
          persistAttemptData(attemptTreeData);
        persistersRunSuccessfully.incrementAndGet();
      } catch (Throwable t) {
        AttemptPersister.this.captureException(t);
        // We failed to persist a result. Re-schedule.
        if (retryCount < MAX_RETRIES) {
          retryCount++;
          // Retries face the same queue cap; when the queue is full the item is counted as dropped
          // rather than failed.
          if (isNotFull()) {
            retriesScheduled.incrementAndGet();
            executor.schedule(this, RETRY_DURATION.getMillis(), TimeUnit.MILLISECONDS);
          } else {
            droppedItems.incrementAndGet();
          }
        } else {
          failedItems.incrementAndGet();
        }
      }
    }
  }

  public void enqueue(AttemptTreeData attemptTreeData) {
    if (DISABLED) {
      return;
    }
    if (isNotFull()) {
      executor.submit(new PersistAttempt(attemptTreeData));
    } else {
      // Locks the node as other code in this document does before changing tree node state.
      synchronized (attemptTreeData) {
        // The persistence was not successful, so setting this to false allows re-enqueing.
        attemptTreeData.setEnquedForPersistence(false);
      }
      droppedItems.incrementAndGet();
    }
  }

  /**
   * The executor queue also holds delayed retries, so pending retries count toward the 100000
   * limit.
   */
  private boolean isNotFull() {
    return getQueueSize() < MAX_QUEUE_SIZE;
  }

  public int getNumDroppedMessages() {
    return droppedItems.get();
  }

  public int getNumProcessedMessages() {
    return persistersRunSuccessfully.get();
  }

  public int getQueueSize() {
    return executor.getQueue().size();
  }
}
