package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.BasicScmProxy;
import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.kaiser.MetricWritingPollingScmProxy.DescriptorListener;
import com.wellerix.cmon.kaiser.MetricWritingPollingScmProxy.PeriodicDescriptorWriterRunnable;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test behavior of {@link MetricWritingPollingScmProxy} and its nested
 * {@link PeriodicDescriptorWriterRunnable}
 *
 */
public class TestMetricWritingPollingScmProxy {

  static Logger LOG =
      LoggerFactory.getLogger(TestMetricWritingPollingScmProxy.class);

  /**
   * This interval is short enough that five periodic writes arrive well within the assert timeout.
   */
  private final static Duration SHORT_INTERVAL = Duration.millis(50);

  /**
   * Interval for tests that do not care about how often writes to the metric
   * store happen (e.g. tests that trigger a write and assert on the result).
   */
  private final static Duration LONG_INTERVAL = Duration.standardDays(10);

  /**
   * The time out duration when a test is validating that an expected write
   * occurred. Something big enough that it should never time out for an
   * unexpected reason, but not too big otherwise we end up having to wait too
   * long if the test should fail.
   */
  private final static Duration ASSERT_TESTING_TIMEOUT =
      Duration.standardSeconds(60);

  private ReadOnlyScmDescriptorPlus descriptor;
  private BasicScmProxy basicScmProxy;
  private PollingScmProxy pollingScmProxy;
  private MockListener mockWriter;

  @Before 
  public void before() {
    

    descriptor = Mockito.mock(ReadOnlyScmDescriptorPlus.class);
    basicScmProxy = Mockito.mock(BasicScmProxy.class);
    mockWriter = new MockListener();
    
    // clients are only expected to call getScmDescriptor on the PollingScmProxy
    pollingScmProxy = Mockito.mock(PollingScmProxy.class);
    // Only getScmDescriptor is stubbed, so the writer's last descriptor must be this exact mock.
    Mockito.when(pollingScmProxy.getScmDescriptor()).thenReturn(descriptor);
  }
  
  /**
   * Basic test that the writer runs periodically
   */
  @Test 
  public void testMetricsWrittenByPeriodicWriterThread() throws Exception {
    
    PeriodicDescriptorWriterRunnable writerRunnable = 
        new PeriodicDescriptorWriterRunnable(pollingScmProxy, mockWriter, SHORT_INTERVAL);
    // The proxy's own LONG_INTERVAL is never reached during the test, so every write observed
    // comes from the runnable's SHORT_INTERVAL.
    MetricWritingPollingScmProxy metricWritingProxy = 
        new MetricWritingPollingScmProxy(basicScmProxy, LONG_INTERVAL, writerRunnable);
    
    metricWritingProxy.startMetricWriterThread();
    // The writer thread is stopped in finally so that a failed assertion does not leave it running
    // into later tests.
    try {
      // wait for a few writes to know that the scheduler is running
      int numPolls = 5;
      mockWriter.assertWritesOccur(numPolls, ASSERT_TESTING_TIMEOUT);

      // validate result
      Assert.assertEquals(descriptor, mockWriter.lastDescriptor);
    } finally {
      metricWritingProxy.stopMetricWriterThread();
    }

  }

  /**
   * Basic test that a write runs when requested.
   */
  @Test
  public void testMetricsWrittenOnRequest() throws InterruptedException, ExecutionException, TimeoutException {
    PeriodicDescriptorWriterRunnable writerRunnable = 
        new PeriodicDescriptorWriterRunnable(pollingScmProxy, mockWriter, LONG_INTERVAL);
    
    // The cached pool's threads are not shut down; each request waits on its own future.
    ExecutorService executor = Executors.newCachedThreadPool();

    /* request writes several times, waiting for each one to occur
     */
    for (int writeCnt = 1; writeCnt <= 3; writeCnt++) {
      // Each request is waited on before the next, so the write count must rise by exactly one per
      // loop.
      makeWriterRunnableRequest(writerRunnable, executor);
      // ensure that the write actually occurred
      Assert.assertEquals(writeCnt, mockWriter.numWrites);
    }
  }

  /**
   * Request {@link PeriodicDescriptorWriterRunnable} to perform a write. Wait
   * asynchronously using a thread in {@code executor} for the write to occur,
   * then timeout appropriately if that takes too long.
   *
   * @param writerRunnable the runnable
   * @param executor where to launch a thread to wait for the write
   */
  private void makeWriterRunnableRequest(
      final PeriodicDescriptorWriterRunnable writerRunnable,
      ExecutorService executor) throws InterruptedException,
      ExecutionException, TimeoutException {
    // we have to wait for the writing later so launch in an executor
    Future<?> writeFuture = executor.submit(new Runnable() {
      @Override
      public void run() {
        // This blocks until a request arrives, which is why it runs on the executor rather than on
        // the test thread.
        writerRunnable.waitAndWriteMetricsOnce();
      }
    });

    // requests are non-blocking and safe to call anytime
    writerRunnable.request();

    // wait for the write to occur for a sufficient amount of time
    writeFuture.get(ASSERT_TESTING_TIMEOUT.getMillis(), TimeUnit.MILLISECONDS);
  }

  /**
   * A {@link DescriptorListener} that does nothing with descriptor information
   * except store it for later retrieval. Also allows waiting using
   * {@link #assertWritesOccur(int, Duration)}.
   */
  static class MockListener implements DescriptorListener {
    /**
     * These fields are volatile so the test thread sees updates made by the writer thread without
     * taking the lock.
     */
    public volatile ReadOnlyScmDescriptorPlus lastDescriptor;
    public volatile int numWrites;

    /**
     * The lock guards lastWrite and links processDescriptor's signal to the waiter in
     * assertWritesOccur.
     */
    private Lock writeLock = new ReentrantLock();
    private Condition writeOccurred = writeLock.newCondition();
    private Instant lastWrite = null;

    @Override
    public void processDescriptor(ReadOnlyScmDescriptorPlus descriptor,
        Instant timestamp) {
      Preconditions.checkNotNull(descriptor);
      Preconditions.checkNotNull(timestamp);

      writeLock.lock();
      try {
        if (lastWrite != null) {
          Duration delta = new Duration(lastWrite, timestamp);
          LOG.info("Time diff: " + delta.getMillis());
        } else {
          LOG.info("First write for descriptor metrics");
        }
        
        this.lastWrite = timestamp;
        
        // record how many writes occurred so we know everything worked OK
        lastDescriptor = descriptor;
        // The increment happens under writeLock; volatile alone would not make ++ atomic between
        // writers.
        numWrites++;
        
        // signalAll wakes every waiter, and each waiter rechecks its own target count.
        writeOccurred.signalAll();
      } finally {
        writeLock.unlock();
      }
    }

    /**
     * Waits up to {@code maxWait} for {@code expectedWrites}
     * <em>additional</em> writes to occur, then asserts that they did.
     *
     * @param expectedWrites
     *          the <em>additional</em> number of writes to wait for from this
     *          point
     * @param maxWait
     *          the maximum time to take waiting for the writes
     * @throws InterruptedException
     *           if interrupted while waiting
     */
    public void assertWritesOccur(int expectedWrites, Duration maxWait)
        throws InterruptedException, TimeoutException {
      writeLock.lock();

      // The target is relative to the count when the lock is taken, so writes that happened
      // earlier do not count; for example, 3 earlier writes plus 5 expected gives a target of 8.
      int targetWrites = numWrites + expectedWrites;
      Instant timeCutoff = new Instant().plus(maxWait);
      try {
        // loop for spurious wakeups, but keep an eye on the clock
        while (numWrites < targetWrites && new Instant().isBefore(timeCutoff)) {
          // A null start instant means now, so this is the time left until the cutoff.
          Duration wait = new Duration(null, timeCutoff);
          LOG.info("Waiting for " + wait + " numWrites=" + numWrites
              + " targetWrites=" + targetWrites);

          writeOccurred.await(wait.getMillis(), TimeUnit.MILLISECONDS);
        }
      } finally {
        writeLock.unlock();
      }
      
      // This runs after unlocking; the volatile read still sees the latest count, and a timeout
      // shows up as an assertion failure.
      Assert.assertTrue(numWrites >= targetWrites);
    }
  }
}
