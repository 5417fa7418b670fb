package com.wellerix.enterprise;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.PrintWriter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A periodic enterprise service runs periodically with a given duration. It makes a best effort
 * to run the service at that duration but at least waits that long between executions.
 *
 * Any Throwable exceptions in the service are logged, the service keeps updated about when it is
 * running and how long the latest runs have taken.
 */
public abstract class PeriodicEnterpriseService extends EnterpriseService implements Runnable, PeriodicEnterpriseServiceMXBean {

  /**
   * Runs the subclass work on its own daemon thread, waiting out the rest of the period after each
   * run.
   */
  protected Thread thread;
  // The period is volatile to make sure changes to it are visible. It
  // can be updated during the lifecycle of a service.
  protected volatile Duration period;

  private final AtomicInteger runCount = new AtomicInteger();
  private final AtomicInteger slowRunCount = new AtomicInteger();
  private final AtomicInteger runCountWithExceptions = new AtomicInteger();
  private volatile Duration totalDuration = Duration.ZERO;
  private volatile Duration lastDuration = Duration.ZERO;
  private volatile Instant lastStart = new Instant(0);
  private volatile Instant lastEnd = new Instant(0);
  private volatile boolean isRunning = false;

  private static Logger LOG = LoggerFactory.getLogger(EnterpriseService.class);

  public PeriodicEnterpriseService(Duration period, String name) {
    super(name);
    this.period = period;
  }

  /**
   * Returns the minimum duration before a run is considered "slow".
   * @return the minimum duration before a run is considered "slow". The default
   * implementation returns 0 to allow any time longer than the desired period,
   * but this may be adjusted for users that require not to be notified on
   * long running operations that don't adversely impact performance.
   */
  protected long getSlowRunTolerance() {
    return 0;
  }

  // This thread runs periodically, catching any Throwable that may get thrown.
  private class UnexceptionablePeriodicRunnable implements Runnable {
    @Override
    public void run() {
      Runnable task = getRunnable();
      // Interruption ends the loop; it is checked before each run and also breaks out of the wait.
      while (!Thread.currentThread().isInterrupted()) {
        lastStart = new Instant();
        try {
          isRunning = true;
          // Throwable is caught so one failing run never ends the thread; the run still counts and
          // its time is recorded.
          task.run();
        } catch (Throwable t) {
          LOG.warn("Exception in scheduled runnable.", t);
          captureException(t);
          runCountWithExceptions.incrementAndGet();
        } finally {
          isRunning = false;
        }
        runCount.incrementAndGet();
        lastEnd = new Instant();
        lastDuration = new Duration(lastStart, lastEnd);
        totalDuration = totalDuration.plus(lastDuration);
        // Sleep is period minus last duration; for example a 60000 ms period with a 45000 ms run
        // waits 15000 ms.
        long sleepTime = getSleepTimeMs();
        // If the last duration was longer than the period, immediately
        // re-trigger the thread and log.
        if (sleepTime <= 0) {
          // With the default tolerance of 0, any overrun of at least 1 ms counts as slow and is
          // logged.
          if (Math.abs(sleepTime) > getSlowRunTolerance()) {
            Monitor monitor = getMonitor();
            String message = String.format("%s: run duration exceeded desired period. " +
                "Duration: %d ms. Desired period: %d ms.%s",
                getName(), lastDuration.getMillis(), period.getMillis(),
                monitor == null? "": monitor.message);
            LOG.warn(message);
            slowRunCount.incrementAndGet();
          }
        } else {
          try {
            synchronized (PeriodicEnterpriseService.this) {
              // The wait is recomputed from the current period and wakes early on doWorkNow's
              // notify; it is a plain wait, so it may also return early.
              long remainingMs = getSleepTimeMs();
              if (remainingMs > 0) {
                PeriodicEnterpriseService.this.wait(remainingMs);
              }
            }
          } catch (InterruptedException e) {
            break;
          }
        }
      }
      LOG.info("Stopped " + Thread.currentThread().getName());
    }

    private long getSleepTimeMs() {
      return period.getMillis() - lastDuration.getMillis();
    }
  }

  @Override
  public synchronized void startService() throws EnterpriseServiceException {
    // Starting twice without a stop fails the precondition.
    Preconditions.checkState(thread == null);
    thread = new Thread(new UnexceptionablePeriodicRunnable());
    thread.setName(getName());
    // Make this a daemon thread
    // The JVM should not wait for this thread to exit when trying to quit.
    thread.setDaemon(true);
    thread.start();
  }

  @Override
  public synchronized void stopService() throws EnterpriseServiceException {
    if (thread != null) {
      Thread t = thread;
      // Clearing the field before interrupting lets startService create a new thread afterwards.
      thread = null;
      t.interrupt();
    }
  }

  protected Runnable getRunnable() {
    return this;
  }

  /**
   * Update the service's period and, if the end of the last run plus the new
   * period is already in the past, immediately perform the work.
   *
   * @param newPeriod new value for period.
   */
  public synchronized void updateServicePeriod(final Duration newPeriod) {
    Preconditions.checkNotNull(newPeriod);
    Preconditions.checkState(thread != null);
    // An unchanged period does nothing; a shorter one can trigger an immediate run.
    if (!newPeriod.equals(period)) {
      // Update the period to respect the new frequency
      period = newPeriod;

      // If the next scheduled work occurred prior to now, do work immediately.
      if (lastEnd.plus(period).isBeforeNow()) {
        // This only wakes a thread that is waiting; if a run is in progress, the notify is lost
        // and the next wait uses the new period.
        doWorkNow();
      }
    }
  }

  /**
   * Indicates that the service should run now, rather than sleeping until its
   * next run.
   */
  public synchronized void doWorkNow() {
    // Caller holds this monitor, which is the one the run loop waits on.
    notify();
  }

  @Override
  public void reportState(PrintWriter writer) {
    // lastStart and lastEnd are never null here; before the first run they show the epoch.
    writer.append(String.format("<br>Currently %s running.<br>" +
        "%d runs so far (%d slow), of them %d reported exceptions.<br>" +
        "Last duration: %d ms. Total duration: %d ms.<br>Last start: %s. Last end: %s.",
        isRunning? "": "not ",
        runCount.get(), slowRunCount.get(), runCountWithExceptions.get(),
        lastDuration.getMillis(), totalDuration.getMillis(),
        lastStart == null ? "n/a" : JodaUtil.FORMATTER.print(lastStart),
        lastEnd == null ? "n/a" : JodaUtil.FORMATTER.print(lastEnd)));
    reportLastException(writer);
  }

  public boolean isRunning() {
    return isRunning;
  }

  @Override
  public int getRunCount() {
    return runCount.get();
  }

  @Override
  public int getSlowRunCount() {
    return slowRunCount.get();
  }

  @Override
  public int getRunWithExceptionCount() {
    return runCountWithExceptions.get();
  }

  @Override
  public long getRunsTotalDuration() {
    return totalDuration.getMillis();
  }

  @Override
  public long getLastRunDuration() {
    return lastDuration.getMillis();
  }

  @Override
  public long getLastRunStart() {
    return lastStart.getMillis();
  }

  @Override
  public long getLastRunEnd() {
    return lastEnd.getMillis();
  }

  @Override
  public String getServiceName() {
    return getClass().getSimpleName();
  }

  @VisibleForTesting
  public Duration getPeriod() {
    return period;
  }

  /**
   * Returns a monitor for conveniently logging slow run times. Implementers
   * may override this method to provide any instrumented information that
   * could give an idea why a run took as long as it did. Its message is
   * appended to the slow run warning. The default implementation returns null.
   * @return a {@link Monitor}, or null.
   */
  protected Monitor getMonitor() {
    return null;
  }

  /**
   * A timer for a {@link PeriodicEnterpriseService}.
   */
  public static class SlowRunTimer {

    private final PeriodicEnterpriseService service;
    private final ScheduledExecutorService executor;

    /**
     * Constructor.
     * @param service The {@link PeriodicEnterpriseService} for the timer.
     */
    public SlowRunTimer(final PeriodicEnterpriseService service) {
      Preconditions.checkNotNull(service);
      this.service = service;
      executor = Executors.newSingleThreadScheduledExecutor(
          new ThreadFactoryBuilder()
              .setDaemon(true)
              .setNameFormat(service.getName() + "-slow-run-timer-%d")
              .build());
    }

    /**
     * Schedules the provided {@link Runnable} to run after the service's
     * {@link PeriodicEnterpriseService#period} elapses.
     * @param runnable the runnable to run.
     * @return the {@link ScheduledFuture} for cancellation.
     */
    public ScheduledFuture<?> schedule(final Runnable runnable) {
      // The delay is read at scheduling time, so a later period change does not affect timers
      // already scheduled.
      return executor.schedule(runnable, service.getPeriod().getMillis(),
          TimeUnit.MILLISECONDS);
    }
  }
}
