/*
 * Tests that PartitionManager's repeated management runs continue after addPartitions or
 * expirePartitions throws. A mock subclass replaces both hooks: it counts every call, throws on
 * the first call of the chosen hook, and releases a latch on a call that does not throw. Each
 * scenario clears the static PartitionManager counters, starts a manager with a one-millisecond
 * period, waits on the latch, stops it and waits for its executor to finish. It then checks the
 * mock's counts against those shared counters.
 */
package com.wellerix.enterprise.dbpartition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;

public class TestPartitionManager {
  /**
   * Mock implementation of PartitionManager which takes responsibility for
   * causing an exception, which will allow testing of the framework's
   * exception handling capability, and provides CountDownLatch control for
   * waiting for execution to complete.
   */
  public static class MockPartitionManager extends PartitionManager {
    /**
     * Each flag makes only the first call of its hook throw; later calls succeed.
     */
    private final boolean throwOnFirstAddPartitionsCall;
    private final boolean throwOnFirstExpirePartitionsCall;
    /**
     * Volatile so the test thread sees counts written by whichever thread runs the hooks.
     */
    public volatile int runAddPartitionsCount;
    public volatile int runExpirePartitionsCount;
    /**
     * A count of one lets the first call that does not throw release the waiting test.
     */
    public CountDownLatch addPartitionsLatch = new CountDownLatch(1);
    public CountDownLatch expirePartitionsLatch = new CountDownLatch(1);

    public MockPartitionManager(boolean throwOnFirstAddPartitionsCall,
        boolean throwOnFirstExpirePartitionsCall, Duration managementPeriod) {
      super(managementPeriod);
      runAddPartitionsCount = 0;
      runExpirePartitionsCount = 0;
      this.throwOnFirstAddPartitionsCall = throwOnFirstAddPartitionsCall;
      this.throwOnFirstExpirePartitionsCall = throwOnFirstExpirePartitionsCall;
    }

    @Override
    protected void addPartitions(Instant timestamp) {
      // The throwing call is still counted, so the count equals all invocations and can match
      // numManagementRunsCounter.
      if (runAddPartitionsCount == 0 && throwOnFirstAddPartitionsCall) {
        runAddPartitionsCount++;
        throw new RuntimeException("!!");
      }
      runAddPartitionsCount++;
      addPartitionsLatch.countDown();
    }

    @Override
    protected void expirePartitions(Instant timestamp) {
      if (runExpirePartitionsCount == 0 && throwOnFirstExpirePartitionsCall) {
        runExpirePartitionsCount++;
        throw new RuntimeException("!!");
      }
      runExpirePartitionsCount++;
      expirePartitionsLatch.countDown();
    }
  }

  @Test
  public void testExceptionHandling() throws InterruptedException {
    PartitionManager.addPartitionsExceptionsCounter.clear();
    PartitionManager.expirePartitionsExceptionsCounter.clear();
    PartitionManager.numManagementRunsCounter.clear();

    // make sure that a failure in addPartitions is handled
    MockPartitionManager partitionMgr = new MockPartitionManager(
        true, false, new Duration(1));
    partitionMgr.start();
    // A timeout here returns false without failing; the >= 2 check below catches it instead.
    partitionMgr.addPartitionsLatch.await(10, TimeUnit.SECONDS);
    partitionMgr.stop();
    assertTrue(partitionMgr.executor.awaitTermination(10, TimeUnit.SECONDS));
    // At least two: the throwing first call plus the call that released the latch.
    assertTrue(partitionMgr.runAddPartitionsCount >= 2);
    assertEquals(1, PartitionManager.addPartitionsExceptionsCounter.count());
    assertEquals(0, PartitionManager.expirePartitionsExceptionsCounter.count());
    // Both counts equal the run count, so each run invoked both hooks, even the run whose
    // addPartitions threw.
    assertEquals(PartitionManager.numManagementRunsCounter.count(),
        partitionMgr.runAddPartitionsCount);
    assertEquals(PartitionManager.numManagementRunsCounter.count(),
        partitionMgr.runExpirePartitionsCount);

    // The counters are static and shared across managers, so they must be cleared before the
    // second scenario.
    PartitionManager.addPartitionsExceptionsCounter.clear();
    PartitionManager.expirePartitionsExceptionsCounter.clear();
    PartitionManager.numManagementRunsCounter.clear();

    // make sure that a failure in expirePartitions is handled
    partitionMgr = new MockPartitionManager(false, true, new Duration(1));
    partitionMgr.start();
    partitionMgr.expirePartitionsLatch.await(10, TimeUnit.SECONDS);
    partitionMgr.stop();
    assertTrue(partitionMgr.executor.awaitTermination(10, TimeUnit.SECONDS));
    assertTrue(partitionMgr.runExpirePartitionsCount >= 2);
    assertEquals(0, PartitionManager.addPartitionsExceptionsCounter.count());
    assertEquals(1, PartitionManager.expirePartitionsExceptionsCounter.count());
    assertEquals(PartitionManager.numManagementRunsCounter.count(),
        partitionMgr.runAddPartitionsCount);
    assertEquals(PartitionManager.numManagementRunsCounter.count(),
        partitionMgr.runExpirePartitionsCount);
  }
}
