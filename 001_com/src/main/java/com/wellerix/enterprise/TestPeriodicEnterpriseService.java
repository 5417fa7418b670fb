/*
 * Tests PeriodicEnterpriseService through anonymous subclasses whose run() counts down latches, so
 * the test thread waits for a set number of runs instead of sleeping. The first test checks that a
 * run throwing a RuntimeException is recorded by getLastExceptionString while later runs still
 * happen. The second checks that updateServicePeriod replaces the period of a service already
 * started. Each test starts the service, waits on its latch, then calls stopService.
 */
package com.wellerix.enterprise;

import static java.util.Collections.synchronizedList;
import static org.joda.time.Duration.millis;
import static org.joda.time.Duration.standardMinutes;
import static org.joda.time.Duration.standardSeconds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestPeriodicEnterpriseService {
  private static final Logger LOG = LoggerFactory
      .getLogger(TestPeriodicEnterpriseService.class);
  private static final Duration FIVE_MINUTES = standardMinutes(5);
  private static final Duration TENTH_SECOND = millis(100);

  @Test
  public void testPeriodicEnterpriseService() throws InterruptedException,
      EnterpriseServiceException {
    final AtomicInteger runCount = new AtomicInteger();
    // Reaches zero after three runs have finished, whether they returned or threw.
    final CountDownLatch latch = new CountDownLatch(3);
    // Holds every run until the test has checked the getters right after startService.
    final CountDownLatch testNpeLatch = new CountDownLatch(1);
    // Synchronized because runs append on the service's thread while the test thread logs the
    // list.
    final List<Instant> runs = synchronizedList(Lists.<Instant> newArrayList());

    PeriodicEnterpriseService myService = new PeriodicEnterpriseService(standardSeconds(1), "test") {
      @SuppressWarnings("synthetic-access")
      @Override
      public void run() {
        try {
          testNpeLatch.await();
        } catch (InterruptedException e) {
          // gulp
        }
        try {
          runs.add(new Instant());
          // Only the first run throws; the count is raised before the throw, so three runs still
          // leave runCount at 3.
          if (runCount.get() == 0) {
            runCount.incrementAndGet();
            throw new RuntimeException("test exception");
          } else {
            runCount.incrementAndGet();
          }
        } finally {
          // In finally so the throwing run also counts toward the latch.
          latch.countDown();
        }
      }
    };

    Instant now = new Instant();
    myService.startService();
    // Run end, last duration and total duration are all asserted as 0 here, while the run is still
    // held by testNpeLatch.
    assertEquals(0, myService.getLastRunEnd());
    assertNotNull(myService.getLastRunStart());
    assertEquals(0, myService.getLastRunDuration());
    assertEquals(0, myService.getRunsTotalDuration());
    // Releases the held run so the service's runs can proceed.
    testNpeLatch.countDown();

    // Wait for the run updates from execution to occur.
    latch.await();

    LOG.info("Runs: {}", runs);
    Duration elapsed = new Duration(now, new Instant());

    assertTrue(myService.getLastExceptionString().contains("test exception"));
    // With a 1 second period, three runs have at least two gaps between them, so at least 2
    // seconds must pass.
    assertFalse(
        "Should have taken at least 2 seconds to run.  Took " + elapsed,
        elapsed.isShorterThan(standardSeconds(2)));
    assertEquals(3, runCount.get());
    myService.stopService();
  }

  @Test
  public void testPeriodicServicePeriodUpdate() throws EnterpriseServiceException, InterruptedException {
    final CountDownLatch latch = new CountDownLatch(3);
    // Five-minute period: without the update, three runs could not fit inside the one-minute wait
    // below.
    PeriodicEnterpriseService myService = new PeriodicEnterpriseService(FIVE_MINUTES, "test") {
      @SuppressWarnings("synthetic-access")
      @Override
      public void run() {
        latch.countDown();
      }
    };
    myService.startService();
    assertEquals(FIVE_MINUTES, myService.getPeriod());
    myService.updateServicePeriod(TENTH_SECOND);
    assertEquals(TENTH_SECOND, myService.getPeriod());
    // Three runs within a minute show the 100 ms period was applied to the service while it was
    // running.
    assertTrue("Timed out after service ran " + latch.getCount() + " times",
               latch.await(1, TimeUnit.MINUTES));
    myService.stopService();
  }
}
