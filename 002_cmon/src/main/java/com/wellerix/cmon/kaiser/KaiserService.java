/*
 * Drives periodic full health-test runs on a dedicated daemon thread. After each run it sleeps
 * until a configured period has passed, measured from when the previous run finished. Each run's
 * duration feeds a latency histogram, and every loop pass marks a runs meter whether or not the
 * run threw. startService creates and starts the thread. stopService raises a volatile stop flag
 * first and then interrupts the thread, so the sleeping loop sees the flag when woken.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;

import java.io.PrintWriter;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically runs health tests on all subjects.
 */
public class KaiserService extends EnterpriseService {
  /**
   * THROTTLED_LOG wraps this logger with a 30-minute throttling window and is used for errors that
   * repeat every run.
   */
  private static Logger LOG = LoggerFactory.getLogger(KaiserService.class);
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Class to implement the actual run method.
   */
  @VisibleForTesting
  protected KaiserServiceRunner kaiserServiceRunner;

  /**
   * Runs health tests, either on all subjects or on a given set of subjects.
   */
  public static interface KaiserTestRunner {
    /**
     * Used by the run loop for each full pass. runTestsOnSubjects is not called in this class.
     */
    public void runTestsOnAllSubjects() throws InterruptedException,
        ExecutionException;
    public void runTestsOnSubjects(Set<HealthTestSubject> subjects)
        throws InterruptedException, ExecutionException;
  }

  private final KaiserTestRunner kaiserTestExecutor;

  // The interval between attempts to run a full kaiser run
  private final Duration kaiserFullRunPeriod;

  private final Meter fullKaiserRunsMeter;
  private final Histogram fullKaiserRunHistogram;
  private Thread kaiserServiceThread;

  /**
   * Takes the full-run period from the CMON configuration singleton, so that configuration must be
   * available when this constructor is used.
   */
  @VisibleForTesting
  public KaiserService(KaiserTestRunner kaiserTestExecutor,
      TimeSeriesStore tstore) {
    // If not provided, default to the full rate from CMON configuration.
    this(kaiserTestExecutor, tstore,
        CMONConfiguration.getSingleton().getKaiserFullRunPeriod());
  }

  public KaiserService(KaiserTestRunner kaiserTestExecutor,
      TimeSeriesStore tstore, Duration kaiserFullRunPeriod) {
    super(KaiserService.class.getSimpleName());
    Preconditions.checkNotNull(kaiserTestExecutor);
    Preconditions.checkNotNull(tstore);
    Preconditions.checkNotNull(kaiserFullRunPeriod);

    this.kaiserTestExecutor = kaiserTestExecutor;
    this.kaiserFullRunPeriod = kaiserFullRunPeriod;

    this.kaiserServiceRunner = new KaiserServiceRunner();

    this.fullKaiserRunsMeter = Metrics.newMeter(getClass(), "full-kaiser-runs",
        "executions", TimeUnit.MINUTES);
    this.fullKaiserRunHistogram = Metrics.newHistogram(
        getClass(), "full-kaiser-run-latency");
  }

  public void startService() throws EnterpriseServiceException {
    // The thread is named after the runner class and marked daemon, so it does not keep the JVM
    // alive on its own.
    kaiserServiceThread = new Thread(kaiserServiceRunner);
    kaiserServiceThread.setName(KaiserServiceRunner.class.getName());
    kaiserServiceThread.setDaemon(true);
    kaiserServiceThread.start();
  }

  public void stopService() throws EnterpriseServiceException {
    // The flag is set before the interrupt so that the InterruptedException handler in run sees
    // shouldStop and returns.
    kaiserServiceRunner.setShouldStop();
    Thread t = kaiserServiceThread;
    kaiserServiceThread = null;
    t.interrupt();
  }

  @Override
  public void reportState(PrintWriter writer) {
    // do nothing
  }

  /**
   * Class that implements the actual run loop for the KaiserService
   */
  public class KaiserServiceRunner implements Runnable {
    /**
     * Volatile because it is written by the thread calling stopService and read by the loop
     * thread.
     */
    private volatile boolean shouldStop = false;

    public void setShouldStop() {
      shouldStop = true;
    }

    @Override
    public void run() {
      // Starting at the epoch makes the first next-run time lie in the past, so the first full run
      // starts immediately without sleeping.
      Instant lastFullRunTime = new Instant(0);

      while (!shouldStop) {
        // The period is counted from the end of the previous run. With a 60 s period and a 20 s
        // run, runs start about 80 s apart.
        Instant nextFullRunTime = lastFullRunTime.plus(kaiserFullRunPeriod);

        // We can't guarantee that we will wake up immediately after the
        // sleep() function returns, so check the time and determine when to
        // run the next set of tests.
        Duration waitTime = new Duration(null, nextFullRunTime);
        // Sleeps in a loop so that an early wake-up or an interrupt without a stop request just
        // recomputes the remaining wait.
        while (waitTime.isLongerThan(Duration.ZERO)) {
          try {
            Thread.sleep(waitTime.getMillis());
          } catch (InterruptedException e) {
            LOG.info("KaiserService interrupted.");
            if (shouldStop) {
              LOG.info("KaiserService stopping.");
              return;
            }
          }
          waitTime = new Duration(null, nextFullRunTime);
        }

        try {
          Instant startTime = Instant.now();
          kaiserTestExecutor.runTestsOnAllSubjects();
          Instant endTime = Instant.now();
          Duration elapsedMs = new Duration(startTime, endTime);
          // Only runs that finish without throwing are recorded in the histogram, in milliseconds.
          fullKaiserRunHistogram.update(elapsedMs.getMillis());
        } catch (Exception ex) {
          THROTTLED_LOG.error("Error running tests.", ex);
        }
        // Set after the run, even a failed one, so a failing executor is still retried once per
        // period rather than continuously.
        lastFullRunTime = Instant.now();

        fullKaiserRunsMeter.mark();
      }
    }
  }
}
