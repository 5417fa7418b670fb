package com.wellerix.cmon.tstore.db;

import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.JavaMelodyFacade;
import com.wellerix.enterprise.JodaUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.dbpartition.PartitionLookup;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.lang.time.StopWatch;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for summarizing time series data.
 *
 * @param <U>
 *          - the type of the data points in the original log.
 * @param <V>
 *          - the type of the data summary.
 */
public class TsSummarizationService<U extends AbstractDataPoint, V extends AbstractDataPointSummarized>
    extends EnterpriseService {

  private static Logger LOG =
      LoggerFactory.getLogger(TsSummarizationService.class);

  // logger to be used when we want to throttle how often we log something.
  // Ensures we won't pollute the log with a large number of very similar logs
  // when an exception occurs that prevents summarization from occurring.
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(5));

  // EntityManagerFactory used to perform the summarization.
  private final EntityManagerFactory emf;

  // The source table from which we're summarizing, and the destination table to
  // which we write summarized data.
  private final Class<U> srcTable;
  private final Class<V> destTable;

  // Summarization interval length in milliseconds.
  private final long intervalInMillis;


  // A caching time series data store from which we will **obtain** summarized
  // data.
  private final CachingTimeSeriesStore cachingStore;

  // Daemon thread which performs the periodic summarization.
  private final SummarizationDaemon daemon;

  private final PartitionLookup<Class<?>, String> partitionLookup;

  // Latch which is used to verify the service is up, and also to block until it
  // is.
  private final CountDownLatch runLatch;

  // Wiggle room -- some arbitrary amount of time after which we ensure any data
  // which may have been delayed has made
  // it into the summarization period. For example, if we summarize every hour,
  // acknowledge that there may be some
  // straggler records delayed due to transit and ensure we give them an extra
  // 15 minutes to be written in.
  private static final Duration WIGGLE_ROOM = new Duration(
      TimeUnit.MINUTES.toMillis(15));

  // The start time of the last summarization that we successfully performed; in
  // other words, data has been
  // summarized for all points prior to this instant.
  private volatile Instant lastSummaryTime;

  // The last number of records that we summarized.
  private volatile long lastSummaryCount;

  // The total number of summaries inserted by this instance.
  private volatile long totalSummaryCount;

  /**
   * Simple interface for doing the summarization. This is used to wrap the
   * actual summarization work (see doSummarization() below) with Java Melody.
   */
  public interface TsSummarization {
    public void doSummarization();
  }

  /**
   * Daemon thread responsible for periodically summarizing the cached data.
   */
  private class SummarizationDaemon extends Thread {

    public class WrappedDaemon implements TsSummarization {
      public void doSummarization() {
        SummarizationDaemon.this.doWork();
      }
    }

    private final StopWatch stopWatch = new StopWatch();

    // The object which will summarize
    private final TsSummarization monitoredDaemon;
    private volatile Thread daemonThread = this;

    // Some state variables used by reportState()
    private volatile boolean currentlySummarizing = false;
    private volatile Duration lastDuration;

    /**
     * Constructor. Starts at the start of the current summary period of the
     * caching store.
     *
     * @param useMelody
     *          - whether or not to use daemon instrumented by java melody.
     */
    public SummarizationDaemon(boolean useMelody) {
      // Start at the beginning of the current summary interval.
      lastSummaryTime = cachingStore.getCurrentSummaryStartMs();
      if (useMelody) {
        monitoredDaemon = (TsSummarization) JavaMelodyFacade
            .createProxy(new WrappedDaemon());
      } else {
        monitoredDaemon = new WrappedDaemon();
      }
    }

    /**
     * The main timed loop which summarizes the cached data once per
     * summarization interval.
     */
    @Override
    public void run() {
      // Counted down before the loop starts, so waitTillUp() returns once the thread is running
      // even if the first summarization is hours away or fails.
      signalUp();
      while (!shouldStop()) {
        try {
          // The next run is due one interval plus WIGGLE_ROOM after the start of the current
          // summary period. For example, with a one-hour interval and a period starting at 10:00,
          // the run happens at 11:15, so late records still land in the 10:00 period.
          Instant nextSummarization = lastSummaryTime.plus(intervalInMillis)
              .plus(WIGGLE_ROOM);
          long wait = nextSummarization.getMillis()
              - new Instant().getMillis();
          // A negative wait means the run is overdue, for example after a failure or a slow run.
          // The loop then summarizes again at once, until lastSummaryTime catches up with the
          // clock.
          if (wait > 0) {
            stopWatch.reset();
            stopWatch.start();
            Thread.sleep(wait);
            stopWatch.stop();
          }
          currentlySummarizing = true;
          Instant startTime = new Instant();
          monitoredDaemon.doSummarization();
          lastDuration = new Duration(startTime, new Instant());
        } catch (Exception e) {
          // Any failure, including an interrupt during the sleep, ends up here. lastSummaryTime
          // does not advance in that case, so the same period is tried again after the pause.
          captureException(e);
          // If the daemon has been shut down, don't bother trying again.
          if (!shouldStop()) {
            THROTTLED_LOG.warn(
                  "Exception while summarizing. Will sleep 30 seconds before retrying:",
                  e);
            // An interrupt during this pause is swallowed. The while condition then checks
            // shouldStop() and ends the loop if stopDaemon() was called.
            try { Thread.sleep(30000); } catch (InterruptedException ie) {}
          }
        } finally {
          currentlySummarizing = false;
        }
      }
    }

    /**
     * Obtains summary data from local caches and persists it.
     */
    private void doWork() {
      // We begin the transaction, get the relevant summary data and persist
      // it. Only after the commit succeeds do we advance the summarization
      // period of the cache.
      TsEntityManager tsem = new TsEntityManager(emf, partitionLookup);
      try {
        // Save the successful summary data to the backend RDBMS store.
        tsem.begin();
        // The cache is advanced only after commit() succeeds. If the insert or commit throws, the
        // same summaries stay in the cache and are written on the next attempt.
        List<TimeSeriesDataStore.SummarizedWriteEntry> summaries = cachingStore.getSummaries();
        tsem.insertSummarizedData(destTable, summaries);
        tsem.commit();
        cachingStore.advanceSummarizationPeriod();
        // lastSummaryTime is read back from the cache, not computed here, so it always matches the
        // period the cache is now on.
        lastSummaryTime = cachingStore.getCurrentSummaryStartMs();
        lastSummaryCount = summaries.size();
        // This is a plain read-modify-write on a volatile field, and it is correct only while
        // doWork() runs on one thread at a time.
        totalSummaryCount += lastSummaryCount;
      } finally {
        if (tsem.isOpen()) {
          tsem.close();
        }
      }
    }

    /**
     * This runs on the caller's thread, not the daemon, so it can run at the same time as a
     * scheduled run on the daemon thread.
     */
    protected void forceDoWork() {
      monitoredDaemon.doSummarization();
    }

    /**
     * Clearing daemonThread first makes shouldStop() true. The interrupt then wakes a sleeping
     * run() so it can see that and exit.
     */
    public void stopDaemon() {
      this.daemonThread = null;
      this.interrupt();
    }

    private boolean shouldStop() {
      // True on any thread other than this one, and true on every thread once stopDaemon() has set
      // daemonThread to null.
      return Thread.currentThread() != this.daemonThread;
    }
  };
  /**
   * Factory function to create a new instance.
   *
   * @param emf
   * @param srcTable
   * @param destTable
   * @param useMelody
   *          - whether or not to configure JavaMelody
   * @param summarizationIntervalMs
   *          - interval for summarization to run, in ms.
   * @param partitionLookup
   * @return the new service, or null if the interval is not positive.
   */
  public static <U extends AbstractDataPoint, V extends AbstractDataPointSummarized> TsSummarizationService<U, V> create(
      EntityManagerFactory emf, Class<U> srcTable, Class<V> destTable,
      boolean useMelody, long summarizationIntervalMs, PartitionLookup<Class<?>, String> partitionLookup,
      CachingTimeSeriesStore cachingStore) {
    // Returning null, rather than throwing, is how a non-positive interval disables summarization.
    // Callers must handle a null service.
    if (summarizationIntervalMs <= 0) {
      LOG.warn(
          "Summarization interval set to {} in configuration. Summarization will be disabled.",
          summarizationIntervalMs);
      return null;
    }

    return new TsSummarizationService<U, V>(emf, srcTable, destTable,
        useMelody, summarizationIntervalMs, partitionLookup, cachingStore);
  }

  protected TsSummarizationService(EntityManagerFactory emf,
      Class<U> srcTable, Class<V> destTable,
                        boolean useMelody,
                        long summarizationIntervalMs,
                        PartitionLookup<Class<?>, String> partitionLookup,
                        CachingTimeSeriesStore cachingStore) {
    super("summarizer (" + srcTable.getSimpleName() + " -> "
        + destTable.getSimpleName() + ")");
    Preconditions.checkNotNull(cachingStore);
    // This repeats the check in create(), because subclasses can call this constructor directly.
    Preconditions.checkState(summarizationIntervalMs > 0);
    this.emf = emf;
    this.destTable = destTable;
    this.srcTable = srcTable;
    this.runLatch = new CountDownLatch(1);
    this.partitionLookup = partitionLookup;
    this.cachingStore = cachingStore;

    this.intervalInMillis = summarizationIntervalMs;
    LOG.info("Summarization interval is " + intervalInMillis + " ms.");

    this.daemon = new SummarizationDaemon(useMelody);
    // A daemon thread does not keep the JVM alive if stopService() is never called.
    daemon.setDaemon(true);
    daemon.setName("summarizer thread (" + srcTable.getSimpleName() + " -> "
        + destTable.getSimpleName() + ")");
  }

  @VisibleForTesting
  public void forceSummarization() {
    daemon.forceDoWork();
  }

  @VisibleForTesting
  public Instant getLastSummaryTime() {
    return lastSummaryTime;
  }

  @VisibleForTesting
  public long getLastSummaryCount() {
    return lastSummaryCount;
  }

  @VisibleForTesting
  public long getTotalSummaryCount() {
    return totalSummaryCount;
  }

  /**
   * Report information about the internal state of this service.
   *
   * @param writer - the writer to print the report to.
   */
  public void reportState(PrintWriter writer) {
    writer.println("<pre>");
    writer.println("Last data summarized: "
        + JodaUtil.FORMATTER.print(lastSummaryTime));
    writer.println(totalSummaryCount + " data points inserted.");
    if (daemon.lastDuration != null) {
      writer.println("Last completed run took "
          + daemon.lastDuration.getMillis() + "ms");
      writer.println(lastSummaryCount + " data points inserted on last run.");
    }
    writer.println("Is daemon currently summarizing? "
        + daemon.currentlySummarizing);
    if (!daemon.currentlySummarizing) {
      // This is only an estimate. It subtracts the time slept in the last sleep from a full
      // interval. It ignores WIGGLE_ROOM and catch-up runs that do not sleep, so it can be
      // negative or stale.
      Duration timeTillSummarization = new Duration(intervalInMillis
          - daemon.stopWatch.getTime());
      writer.println("Time till next summarization: "
          + timeTillSummarization.getMillis() + "ms");
    }
    writer.println("</pre>");
  }

  @Override
  public void startService() throws EnterpriseServiceException {
    daemon.start();
  }

  @Override
  public void stopService() throws EnterpriseServiceException {
    try {
      daemon.stopDaemon();
      // join() waits until an in-progress doWork() has finished before the service counts as
      // stopped.
      daemon.join();
    } catch (InterruptedException e) {
      LOG.warn("summarizer {} -> {}", new Object[] {srcTable, destTable, e});
    }
  }

  /**
   * Wait for this service to fully start up.
   *
   * @throws InterruptedException
   *           - on interruption.
   */
  public void waitTillUp() throws InterruptedException {
    runLatch.await();
  }

  /**
   * Signal that this service has finished starting up and is now running.
   */
  protected void signalUp() {
    runLatch.countDown();
  }

  public boolean isSummarizing() {
    return daemon.currentlySummarizing;
  }
}
