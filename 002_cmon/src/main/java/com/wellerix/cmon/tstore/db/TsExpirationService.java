/*
 * Deletes time-series rows older than a set number of hours, for a list of entity classes, on a
 * background daemon thread that sleeps between runs. The constructor builds an ExpirationDaemon,
 * startService starts it, and stopService clears its loop flag, interrupts it and joins it. Each
 * run either deletes everything in one transaction, or, when batching is on, splits each class's
 * expired time range into equal slices that a fixed thread pool deletes in parallel, in batched
 * transactions. The daemon writes the run state (isRunning, lastRun, lastDuration,
 * lastDeleteCounts and the stopwatch), and reportState reads it.
 */
package com.wellerix.cmon.tstore.db;

import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.JavaMelodyFacade;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.lang.time.StopWatch;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle the expiration of old data. This service will use a
 * daemon thread to periodically remove data.
 */
public class TsExpirationService extends EnterpriseService {
  private static Logger LOG = LoggerFactory
      .getLogger(TsExpirationService.class);

  /**
   * Seven days, so 168 hours; a configured value of zero or less makes startService skip starting
   * the daemon.
   */
  private static final long DEFAULT_EXPIRATION_HOURS =
      TimeUnit.DAYS.toHours(7);
  // default amount of time to sleep before expiring
  private static final long DEFAULT_SLEEP_MILLIS = TimeUnit.MINUTES.toMillis(5);

  /**
   * A batch size of zero or less selects the unbatched, single-transaction path in doWork.
   */
  private static final int DEFAULT_BATCH_SIZE = 1000;

  private static final int DEFAULT_THREAD_COUNT = 8;

  /**
   * Passed unchanged to every batched expireTimeSeries call; the constructor switches to the
   * unbatched path if this value is zero or less.
   */
  private static final int DEFAULT_BATCHES_PER_TX = Integer.MAX_VALUE;

  final private EntityManagerFactory emf;
  private final long hoursToStore;
  private final long sleepInterval;
  private final ExpirationDaemon daemon;
  private ImmutableList<Class<?>> tablesToExpire;

  /**
   * Count of one, counted down by the daemon's run, so waitTillUp returns once the thread has
   * begun.
   */
  private CountDownLatch runLatch;

  private final int batchSize;

  private final int threadCount;
  private final int batchesPerTx;

  /**
   * Zero means no run has completed; reportState checks for it.
   */
  private long lastRun = 0;
  private long lastDuration = 0;
  /**
   * Volatile because reportState and isDeleting read it from other threads.
   */
  private volatile boolean isRunning = false;

  // TODO maybe we should report specially in the UI, in red, if we
  // detect a lot of rows waiting in the to-clean class.
  private Map<String, Integer> lastDeleteCounts;

  private class ExpirationDaemon extends Thread {

    /**
     * Exposes doWork through the TsExpiration interface, which lets JavaMelodyFacade.createProxy
     * wrap it when monitoring is on.
     */
    public class WrappedDaemon implements TsExpiration {

      /**
       * The actual deletion logic.
       * 
       * @throws InterruptedException
       * @throws ExecutionException
       */
      @Override
      public void doExpiration() throws InterruptedException,
          ExecutionException {
        doWork();
      }
    }

    /**
     * run loops while the current thread equals this field; stopDaemon sets it to null, and
     * volatile makes that write visible to the loop.
     */
    private volatile Thread daemonThread = this;

    /**
     * Times only the sleep, so reportState can work out how long remains before the next run.
     */
    StopWatch stopWatch = new StopWatch();

    final private TsExpiration monitoredDaemon;

    private final ExecutorService executor;

    public ExpirationDaemon() {
      // The pool exists only in batched mode; when it is null, doWork never reaches the code that
      // submits to it.
      if (batchSize > 0) {
        executor =
            Executors.newFixedThreadPool(threadCount, new ThreadFactoryBuilder()
                .setDaemon(true).setNameFormat("Expiration Executor %d")
                .build());
      } else {
        // We are doing everything in one thread.
        executor = null;
      }

      if (CMONConfiguration.getSingleton().useJavaMelody()) {
        monitoredDaemon = (TsExpiration)
            JavaMelodyFacade.createProxy(new ExpirationDaemon.WrappedDaemon());
      } else {
        monitoredDaemon = new ExpirationDaemon.WrappedDaemon();
      }
    }

    @SuppressWarnings("finally")
    @Override
    public void run() {
      signalUp();
      // Loop until stopDaemon() clears daemonThread.
      while (Thread.currentThread() == daemonThread) {
        try {
          stopWatch.reset();
          stopWatch.start();
          // The sleep comes first, so the first expiration runs one interval after start; an
          // interrupt from stopDaemon lands here and is caught below, and the loop then sees the
          // cleared flag and exits.
          Thread.sleep(sleepInterval);
          stopWatch.stop();
          long start = new Instant().getMillis();
          
          try {
            // The finally clears isRunning even when doExpiration throws.
            isRunning = true;
            monitoredDaemon.doExpiration();
          } finally {
            isRunning = false;
          }

          // Reached only when doExpiration returns normally, so failed runs leave lastRun and
          // lastDuration unchanged.
          lastRun = start;
          lastDuration = new Instant().getMillis() - lastRun;
        } catch (Exception e) {
          LOG.warn("Exception while running", e);
        }
      }
    }

    private void doWork() throws InterruptedException, ExecutionException {
      // In batched mode this manager serves only the read-only oldest-point query; each worker
      // task opens its own.
      final TsEntityManager tsem = new TsEntityManager(emf);
      if (batchSize <= 0) {
        // Unbatched: clean up all the data in one transaction
        try {
          tsem.begin();
          // lastDeleteCounts is set only on this unbatched path.
          lastDeleteCounts =
              tsem.expireTimeSeries(tablesToExpire,
                  Duration.standardHours(hoursToStore));
          tsem.commit();
        } catch (RuntimeException e) {
          LOG.warn("Exception while doing work", e);
        } finally {
          tsem.close();
        }
      } else {
        // go through each of the tables one-by-one, and slowly delete
        // from the DB
        for (final Class<?> klass : tablesToExpire) {
          // Recomputed per class from the current time, so later classes get a slightly later
          // cutoff.
          Instant deleteBefore =
              new Instant().minus(Duration.standardHours(hoursToStore));
          Instant tmpOldestDp = null;
          try {
            // The read-only transaction is closed before any deletes start.
            tsem.beginForRollbackAndReadonly();
            tmpOldestDp = tsem.getOldestTsDataPointBefore(klass, deleteBefore);
          } finally {
            tsem.close();
          }
          // A null result means no rows of this class are older than the cutoff.
          if (null == tmpOldestDp) {
            LOG.debug("Nothing to do for {}", klass.getName());
            continue;
          }
          // We have something to do!
          final Instant oldestDp = tmpOldestDp;

          // Example: oldest point at 0 ms, cutoff at 80,005 ms, 8 threads gives slices of 10,000
          // ms; the remainder from integer division goes to the last slice, which ends at the
          // cutoff.
          long sliceSize =
              deleteBefore.minus(oldestDp.getMillis()).getMillis()
                  / threadCount;

          List<FutureTask<Integer>> deleteFutures = Lists.newArrayList();

          for (int i = 0; i < threadCount; i++) {
            // Copied into a final local so the anonymous Runnable can read it.
            final int iteration = i;
            FutureTask<Integer> task =
                new FutureTask<Integer>(new Runnable() {

                  @Override
                  public void run() {
                    // Task i starts at oldestDp + i × sliceSize; with the example above, task 3
                    // starts at 30,000 ms.
                    Instant startCutoff =
                        oldestDp.plus(iteration * sliceSize);
                    Instant endCutoff = startCutoff.plus(sliceSize);
                    if (iteration == threadCount - 1) {
                      endCutoff = deleteBefore;
                    }
                    // Each concurrent task needs its own entity manager and transactions.
                    TsEntityManager localTsem = new TsEntityManager(emf);
                    try {
                      boolean moreToDelete = true;
                      // Each call runs in its own transaction, and the loop repeats until
                      // expireTimeSeries reports nothing left in this slice.
                      while (moreToDelete) {
                        localTsem.begin();
                        moreToDelete =
                            localTsem.expireTimeSeries(klass,
                                startCutoff, endCutoff, batchSize,
                                batchesPerTx);
                        localTsem.commit();
                      }
                    } catch (Exception ex) {
                      LOG.warn("Error expiring data for {}",
                          klass.getName());
                    } finally {
                      localTsem.close();
                    }
                  }

                }, i);
            deleteFutures.add(task);
            executor.submit(task);
          }
          // Wait for these to all finish, in order
          for (FutureTask<Integer> task : deleteFutures) {
            task.get();
          }
        }
      }
    }

    /**
     * Runs doWork on the caller's thread rather than the daemon's, and logs any exception instead
     * of throwing it.
     */
    protected void forceDoWork() {
      try {
        doWork();
      } catch (Exception ex) {
        LOG.warn("Exception while doing work", ex);
      }

    }

    public void stopDaemon() {
      // The flag is cleared before the interrupt, so when the interrupted sleep returns, the loop
      // condition already fails.
      daemonThread = null;
      interrupt();
    }

  }

  public static interface TsExpiration {
    void doExpiration() throws InterruptedException, ExecutionException;
  }

  public TsExpirationService(EntityManagerFactory emf, CMONConfiguration config,
      ImmutableList<Class<?>> tablesToExpire) {
    // Each setting falls back to its default when its key is absent from the configuration.
    this(emf, config.getConfig().getLong("timeseries.expiration.hours",
        DEFAULT_EXPIRATION_HOURS), config.getConfig().getLong(
        "timeseries.expiration.thread.sleep.ms", DEFAULT_SLEEP_MILLIS),
        config.getConfig().getInt("timeseries.expiration.batch.size",
            DEFAULT_BATCH_SIZE), config.getConfig().getInt(
            "timeseries.expiration.thread.count", DEFAULT_THREAD_COUNT), config
            .getConfig().getInt("timeseries.expiration.batches_per_tx",
                DEFAULT_BATCHES_PER_TX), tablesToExpire);
  }

  public TsExpirationService(EntityManagerFactory emf, long hoursToStore,
      long sleepInterval, ImmutableList<Class<?>> tablesToExpire) {
    // A batch size of -1 selects the unbatched path, so the executor pool is never created.
    this(emf, hoursToStore, sleepInterval, -1, 1, Integer.MAX_VALUE, tablesToExpire);
  }

  public TsExpirationService(EntityManagerFactory emf, long hoursToStore,
      long sleepInterval, int batchSize, int threadCount, int batchesPerTx,
      ImmutableList<Class<?>> tablesToExpire) {
    super("expiration service");
    this.emf = emf;
    this.hoursToStore = hoursToStore;
    this.sleepInterval = sleepInterval;
    this.runLatch = new CountDownLatch(1);
    this.tablesToExpire = tablesToExpire;

    // Example: a thread count of 0 forces batchSize to -1, which avoids dividing by zero when
    // sliceSize is computed.
    if (threadCount <= 0) {
      batchSize = -1;
    }
    if (batchesPerTx <= 0) {
      batchSize = -1;
    }
    this.batchSize = batchSize;
    this.threadCount = threadCount;
    this.batchesPerTx = batchesPerTx;

    // Built last because the ExpirationDaemon constructor reads batchSize and threadCount.
    this.daemon = new ExpirationDaemon();
    // As a daemon thread, it does not keep the JVM alive.
    daemon.setDaemon(true);
    daemon.setName("expiration thread");
  }

  @VisibleForTesting
  public void forceDoWork() {
    daemon.forceDoWork();
  }

  @Override
  public void reportState(PrintWriter writer) {
    // Writes an HTML fragment, using pre and br tags, for a status page.
    writer.println("Tables: ");
    writer.println(tablesToExpire);
    writer.println("<pre>");

    writer.print("Amount of data to keep (hours): ");
    writer.println(hoursToStore);

    writer.print("Is running: ");
    writer.print(Boolean.toString(isRunning));
    writer.println("<br/>");

    writer.print("Batch size: " + Integer.toString(batchSize));
    writer.println("<br/>");

    writer.print("Thread count: " + Integer.toString(threadCount));
    writer.println("<br/>");

    if (lastRun != 0) {
      writer.println("Last run at " + (new Date(lastRun)) + "<br/>");
      writer.println("Last deletes: " + lastDeleteCounts);
    } else {
      writer.println("Has not yet run. <br/>");
    }
    writer.format("To run every %.3f sec<br/>", sleepInterval / 1000.0);
    writer.println("Last duration was " + lastDuration + " ms<br/>");
    // Before the first sleep the stopwatch reads 0, giving the full interval; after a sleep
    // completes it reads about the whole interval, giving a value near zero.
    Duration timeTillExpiration =
        new Duration(sleepInterval - daemon.stopWatch.getTime());
    writer.println("Time till next expiration: "
        + timeTillExpiration.getMillis());
    writer.println("</pre>");
  }

  @Override
  public void startService() throws EnterpriseServiceException {
    // When retention is disabled, the daemon never starts, so the latch is never counted down and
    // waitTillUp would block.
    if (hoursToStore <= 0) {
      LOG.info("Not starting timeseries expiration service");
      return;
    }

    LOG.info("Starting timeseries expiration service, with threshold of "
        + hoursToStore + " hours");
    daemon.start();
  }

  @Override
  public void stopService() throws EnterpriseServiceException {
    try {
      daemon.stopDaemon();
      // join returns at once if the daemon was never started.
      daemon.join();
    } catch (InterruptedException e) {
      LOG.warn("Interrupted during shutdown", e);
    }
  }

  /**
   * Waits till the service is up and running
   * 
   * @throws InterruptedException
   */
  public void waitTillUp() throws InterruptedException {
    runLatch.await();
  }

  protected void signalUp() {
    runLatch.countDown();
  }

  public boolean isDeleting() {
    return isRunning;
  }
}
