/*
 * Starts a periodic service whose first run throws, and checks that it keeps running. It waits
 * until three runs have finished, then checks that the first exception was recorded, that at least
 * two periods passed, and that at least three runs happened. The config is a Mockito mock backed
 * by a MockCdhExecutorFactory. Setup creates the factory and teardown shuts it down. run() records
 * its start time and count in thread-safe holders because the service calls it from another
 * thread.
 */
package com.wellerix.enterprise.config;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.cdhclient.AbstractCdhContextTest;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.cdhclient.MockCdhExecutorFactory;
import com.wellerix.enterprise.AbstractCDHVersionAwarePeriodicService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies that a CDH version aware periodic service keeps running periodically,
 * even after a run has thrown an exception.
 */
public class TestAbstractCDHVersionAwarePeriodicService extends AbstractCdhContextTest {
  private static final Logger LOG = LoggerFactory.getLogger(TestAbstractCDHVersionAwarePeriodicService.class);
  private EnterpriseServiceConfig config;
  private MockCdhExecutorFactory executorFactory;

  @Before
  public void setup() throws IOException {
    // The mock enables security and gives principal and keytab key names.
    config = mock(EnterpriseServiceConfig.class);
    doReturn(true).when(config).getSecurityEnabled();
    doReturn("superuser.principal.name").when(config).getEnterpriseServicePrincipalKey();
    doReturn("superuser.principal.keytab").when(config).getEnterpriseServiceKeytabFileKey();

    executorFactory = new MockCdhExecutorFactory();
    // The service gets its executors through the config, so the mock factory is what runs it.
    when(config.getExecutorFactory()).thenReturn(executorFactory);
  }

  @After
  public void cleanup() {
    executorFactory.shutdown();
  }

  @Test
  public void testAbstractCDHVersionAwarePeriodicService() throws InterruptedException,
    EnterpriseServiceException {
    final AtomicInteger runCount = new AtomicInteger();
    // Counted down once per run, including the failing one, so await returns after exactly three
    // runs have finished.
    final CountDownLatch latch = new CountDownLatch(3);
    // Synchronized because runs append from the service thread while the test thread logs the
    // list.
    final List<Instant> runs = Collections.synchronizedList(Lists.<Instant>newArrayList());
    // A 10 ms period keeps the test short.
    final Duration period = new Duration(10);
    PeriodicEnterpriseService myService = getPes(period, runCount, latch, runs, false, config);
    try {
      Instant now = new Instant();
      myService.startService();
      // This blocks until the third run finishes. If the service stopped after the exception, the
      // test would hang here.
      latch.await();
      LOG.info("Runs: {}", runs);
      Duration elapsed = new Duration(now, new Instant());
      // make sure we took at least 2 run periods
      assertTrue(myService.getLastExceptionString().contains("test exception"));
      // Three runs are separated by at least two periods, so at least 2 × 10 = 20 ms must have
      // passed.
      final Duration expected = new Duration(period.getMillis() * 2);
      assertTrue(String.format("Should have taken at least %dms to run. Took %dms. ",
          expected.getMillis(),
          elapsed.getMillis()),
          elapsed.isLongerThan(expected) ||
          elapsed.isEqual(expected));
      // At least three, because the service may start another run before the assertion.
      assertTrue(runCount.get() >= 3);
    } finally {
      // Stops the service even when an assertion fails, so its thread does not outlive the test.
      myService.stopService();
    }
  }

  private PeriodicEnterpriseService getPes(final Duration period,
      final AtomicInteger runCount,
      final CountDownLatch latch,
      final List<Instant> runs,
      final boolean usingSecurity,
      EnterpriseServiceConfig config) {
    PeriodicEnterpriseService myService = new AbstractCDHVersionAwarePeriodicService(period, "test", CdhVersion.CDH5, usingSecurity, config) {
      @Override
      public void run() {
        try {
          runs.add(new Instant());
          runCount.incrementAndGet();
          // Only the first run throws. The finally below still counts it down so the latch can
          // reach zero.
          if (runCount.get() == 1) {
            throw new RuntimeException("test exception");
          }
        } finally {
          latch.countDown();
        }
      }
    };
    return myService;
  }
}
