/*
 * Tests the MapReduce application master fetcher, using setups and fetcher variants from
 * YarnPollingTestBase. Two tests load one app into the service's apps queue and run pollOneApp
 * against a spy descriptor: on success the job record passed to the application manager is
 * captured and checked field by field, and on a fetch error the manager must not be called at all.
 * The other two run doWork on its own thread and check that it returns once the service is marked
 * deleted or the fetcher is stopped. The fetcher's monitor and its doneCalled and doWorkReturned
 * semaphores set the order in which the two threads move.
 */
package com.wellerix.cmon.firehose.polling.yarn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.anyObject;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.verifyZeroInteractions;

import com.wellerix.cmf.cdhclient.common.yarn.MapReduceApplicationMasterJobInfo;
import com.wellerix.cmf.model.RoleState;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class TestMapReduceApplicationMasterInfoFetcher extends YarnPollingTestBase {

  @Test
  public void testRetrieval() throws Exception {
    Setup setup = newSetup(RoleState.RUNNING);
    setup.serviceCache.getAppsQueue().updateRunningApplications(
        ImmutableList.of(getRunningApp("application_1406674215155_0005")));
    AmFetcherWithBehavior fetcher = newAmFetcherWithBehavior(setup);
    // The one-element array lets the anonymous Answer store the captured argument where the test
    // method can read it.
    final MapReduceApplicationMasterJobInfo[] jobs = new MapReduceApplicationMasterJobInfo[1];
    doAnswer(new Answer<Void>() {
      @Override
      public Void answer(InvocationOnMock invocation) throws Throwable {
        // Index 2 is the third argument of updateExecutingApplication, which is the job info
        // record.
        jobs[0] = (MapReduceApplicationMasterJobInfo)invocation.getArguments()[2];
        return null;
      }}
    ).when(setup.applicationManager).updateExecutingApplication(anyString(), anyString(),
        (MapReduceApplicationMasterJobInfo)anyObject());
    fetcher.pollOneApp(setup.spyDescriptor);

    MapReduceApplicationMasterJobInfo jobInfo = jobs[0];
    assertNotNull(jobInfo);
    assertEquals(1406934372152L, jobInfo.job.startTime.longValue());
    assertEquals(0L, jobInfo.job.finishTime.longValue());
    assertEquals(529019L, jobInfo.job.elapsedTime.longValue());
    assertEquals("job_1406674215155_0005", jobInfo.job.id);
    assertEquals("dancingElephant", jobInfo.job.name);
    assertEquals("systest", jobInfo.job.user);
    assertEquals("RUNNING", jobInfo.job.state);
    // The counts agree: 235 completed, 2009 pending and 4 running add up to the 2248 total maps,
    // and for reduces 0 + 1 + 0 gives the total of 1.
    assertEquals(2248, jobInfo.job.mapsTotal.longValue());
    assertEquals(235, jobInfo.job.mapsCompleted.longValue());
    assertEquals(1, jobInfo.job.reducesTotal.longValue());
    assertEquals(0, jobInfo.job.reducesCompleted.longValue());
    assertEquals(10.453737, jobInfo.job.mapProgress.doubleValue(), 0.00001);
    assertEquals(0.0, jobInfo.job.reduceProgress.doubleValue(), 0.00001);
    assertEquals(2009L, jobInfo.job.mapsPending.longValue());
    assertEquals(4L, jobInfo.job.mapsRunning.longValue());
    assertEquals(1L, jobInfo.job.reducesPending.longValue());
    assertEquals(0L, jobInfo.job.reducesRunning.longValue());
    assertEquals(Boolean.FALSE, jobInfo.job.uberized);
    assertEquals("", jobInfo.job.diagnostics);
    assertEquals(1L, jobInfo.job.newReduceAttempts.longValue());
    assertEquals(0L, jobInfo.job.runningReduceAttempts.longValue());
    assertEquals(0L, jobInfo.job.failedReduceAttempts.longValue());
    assertEquals(0L, jobInfo.job.killedReduceAttempts.longValue());
    assertEquals(0L, jobInfo.job.successfulReduceAttempts.longValue());
    assertEquals(2009L, jobInfo.job.newMapAttempts.longValue());
    assertEquals(4L, jobInfo.job.runningMapAttempts.longValue());
    assertEquals(0, jobInfo.job.failedMapAttempts.longValue());
    assertEquals(0L, jobInfo.job.killedMapAttempts.longValue());
    assertEquals(235, jobInfo.job.successfulMapAttempts.longValue());
  }

  @Test
  public void testErrorFetching() throws Exception {
    Setup setup = newSetup(RoleState.RUNNING);
    setup.serviceCache.getAppsQueue().updateRunningApplications(
        ImmutableList.of(getRunningApp("application_1406674215155_0005")));
    AmFetcherWithBehavior fetcher = newAmFetcherWithBehavior(setup);
    // Makes reading the application master's response fail, and pollOneApp must still return
    // without throwing or the test fails.
    fetcher.throwOnGetInputStream = new IOException("Boom!");
    fetcher.pollOneApp(setup.spyDescriptor);

    // When the fetch fails, no update reaches the application manager.
    verifyZeroInteractions(setup.applicationManager);
  }

  @Test
  public void testDoneOnServiceDeleted() throws Exception {
    Setup setup = newSetup(RoleState.RUNNING);
    final AmFetcherWithBehavior fetcher = newAmFetcherWithBehavior(setup);
    // Run the service in another thread.
    Thread thread = getRunningFetcherThread(fetcher);
    // Setup the behavior to return done and let the thread complete.
    synchronized (fetcher) {
      fetcher.serviceWasDeletedOverride = true;
      fetcher.wait(5000);
    }
    // doWork must return within one second, and it signals this through doWorkReturned.
    if (!fetcher.doWorkReturned.tryAcquire(1, 1, TimeUnit.SECONDS)) {
      fail();
    }
    // The thread should die after this.
    thread.join(1000L);
  }

  @Test
  public void testDoneOnStop() throws Exception {
    Setup setup = newSetup(RoleState.RUNNING);
    final AmFetcherWithBehavior fetcher = newAmFetcherWithBehavior(setup);
    // Run the service in another thread.
    Thread thread = getRunningFetcherThread(fetcher);
    // Setup the behavior to return done and let the thread complete.
    synchronized (fetcher) {
      // stop is called while the test holds the fetcher's monitor, and wait then hands the monitor
      // to the worker thread, as in the deleted-service test.
      fetcher.stop();
      fetcher.wait(5000);
    }
    if (!fetcher.doWorkReturned.tryAcquire(1, 1, TimeUnit.SECONDS)) {
      fail();
    }
    // The thread should die after this.
    thread.join(1000L);
  }

  private Thread getRunningFetcherThread(final AmFetcherWithBehavior fetcher)
      throws InterruptedException {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          fetcher.doWork(mockConf, false);
        } catch (Exception ex) {
          fail("We should not get here: " + ex.getMessage());
        }
      }
    });
    thread.start();
    // Safe measure to give the fetcher the time to enter the synchronized block and wait.
    // TODO: find a better solution.
    if (!fetcher.doneCalled.tryAcquire(1, 1, TimeUnit.SECONDS)) {
      fail();
    }

    return thread;
  }
}
