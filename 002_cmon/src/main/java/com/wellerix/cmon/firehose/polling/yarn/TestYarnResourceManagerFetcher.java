/*
 * Unit tests for the YARN resource manager fetcher, run through the test subclass
 * RmFetcherWithBehavior, whose fields the tests set to pick the HA state, the JSON fixture, an
 * injected read failure and the CdhTask to hand out. Each test builds a YARN service, a spied
 * descriptor, mocked application and window managers, and a running-apps fetcher cache. It then
 * calls doWork, usually followed by postWork, and checks the cache plus the mocks and counters the
 * subclass exposes. The cache is the shared state: it keeps fetchers across calls, so later steps
 * in a test depend on earlier ones. One test drains the static CdhTask.adHocTaskSemaphore, which
 * other tests also use, and restores it in a finally block.
 */
package com.wellerix.cmon.firehose.polling.yarn;

import static com.wellerix.cmon.firehose.polling.yarn.YarnResourceManagerFetcher.CDH_NON_TERMINAL_APP_STATES;
import static com.wellerix.cmon.firehose.polling.yarn.YarnResourceManagerFetcher.SKIPPED_MR2_TERMINAL_STATES;
import static com.wellerix.cmon.firehose.polling.yarn.YarnResourceManagerFetcher.TERMINAL_APP_STATES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyInt;
import static org.mockito.Matchers.anyObject;
import static org.mockito.Matchers.matches;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.cdhclient.common.yarn.ResourceManagerPolledAppInfo;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.firehose.polling.CdhTask;
import com.wellerix.cmon.firehose.polling.CdhTaskType;
import com.wellerix.cmon.firehose.polling.yarn.YarnResourceManagerFetcher.RunningAppsInfoFetchersCache;
import com.wellerix.cmon.kaiser.yarn.ResourceManagerHAState;
import com.wellerix.enterprise.ssl.AcceptAllCertificates;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;

public class TestYarnResourceManagerFetcher extends YarnPollingTestBase {

  /**
   * Test a YARN service with no resource manager role
   */
  @Test
  public void testNoResouceManager() throws Exception {
    // Create the service. We intentionally do not add any roles.
    ServiceDescriptor service = new ServiceDescriptor.Builder("YARN-TEST", "YARN-TEST",
        "YARN", CdhReleases.CDH5_0_0).build();

    // The service is built without roles, so the fetcher finds no resource manager to poll.
    ScmDescriptor descriptor = createScmDescriptor();
    descriptor.addService(service);

    ReadOnlyScmDescriptorPlus spyDescriptor = spy(new ReadOnlyScmDescriptorPlus(descriptor));
    // Stubbing both descriptor checks to false fixes the web UI scheme and authentication
    // settings, whatever the descriptor's configuration holds.
    doReturn(false).when(spyDescriptor).isHttpsWebUIEnabled((ReadOnlyServiceDescriptor) anyObject());
    doReturn(false).when(spyDescriptor)
        .isServiceRequiresKerberosAuthentication((ReadOnlyServiceDescriptor) anyObject());

    YarnApplicationManager applicationManager = mock(YarnApplicationManager.class);
    YarnPollerSlidingWindowManager windowManager = mock(YarnPollerSlidingWindowManager.class);
    // The same cache object is passed to the fetcher and then inspected, which is how the outcome
    // of doWork is seen.
    RunningAppsInfoFetchersCache serviceCache = newRunningAppsInfoFetchersCache(service);
    RmFetcherWithBehavior fetcher = new RmFetcherWithBehavior(service, spyDescriptor,
        CMONConfiguration.getSingleton(), applicationManager, windowManager,
        new AcceptAllCertificates(), serviceCache, scmProxy);
    // With no resource manager, doWork must leave the cache empty and never call either mock.
    fetcher.doWork(mockConf, false);
    verifyNoRunningApps(serviceCache);
    verifyZeroInteractions(applicationManager);
    verifyZeroInteractions(windowManager);
  }

  /**
   * Test a resource manager which exists but is not running. Should be the same as no running applications.
   */
  @Test
  public void testNonRunningResourceManager() throws Exception {
    // A STOPPED resource manager role should be handled like having none at all.
    Setup setup = newSetup(RoleState.STOPPED);
    RmFetcherWithBehavior fetcher = newRmFetcherWithBehavior(setup);
    fetcher.doWork(mockConf, false);

    verifyNoRunningApps(setup.serviceCache);
    verifyZeroInteractions(setup.applicationManager);
    verifyZeroInteractions(setup.windowManager);
  }

  /**
   * Test a resource manager which is not active
   */
  @Test
  public void testNonActiveResourceManager() throws Exception {
    Setup setup = newSetup(RoleState.RUNNING);
    RmFetcherWithBehavior fetcher = newRmFetcherWithBehavior(setup);
    // STANDBY marks the resource manager as not active, so no applications may be fetched from it.
    fetcher.haState = ResourceManagerHAState.STANDBY;
    fetcher.doWork(mockConf, false);

    verifyNoRunningApps(setup.serviceCache);
    verifyZeroInteractions(setup.applicationManager);
    verifyZeroInteractions(setup.windowManager);
  }

  /**
   * Test basic interaction with polled applications.
   */
  @Test
  public void testFetchingApplicationsCDH5() throws Exception {
    Setup setup = newSetup(RoleState.RUNNING);
    // matches takes a regular expression, so this stub covers the service name with any Instant.
    // Returning a start one day back gives the fetcher a window of one day.
    when(setup.windowManager.getWindowStart(matches("YARN-TEST"), any(Instant.class)))
        .thenReturn(new Instant().minus(Duration.standardDays(1)));
    RmFetcherWithBehavior fetcher = newRmFetcherWithBehavior(setup);

    // We expect init+fetching = two invocations of the API
    fetcher.haState = ResourceManagerHAState.ACTIVE;

    // Every stream read now fails. The window manager's put must not be called, so a failed fetch
    // never moves the window forward.
    fetcher.throwOnGetInputStream = new IOException("BOOM!");
    fetcher.doWork(mockConf, false);

    verifyZeroInteractions(setup.applicationManager);
    verify(setup.windowManager, times(0)).put(matches("YARN-TEST"), any(Instant.class));
    assertEquals(2, fetcher.apiCalls.intValue());

    verifyNoRunningApps(setup.serviceCache);

    // apiCalls is cumulative. The 4 means the 2 calls from the failed run plus 2 from this
    // successful one, and the default fixture then yields ten fetchers.
    fetcher.throwOnGetInputStream = null;
    fetcher.doWork(mockConf, false);
    verifyRunningAppsNum(setup.serviceCache, 1, 10);
    assertEquals(4, fetcher.apiCalls.intValue());
  }

  /**
   * Test AM scheduling, processing and termination.
   */
  @Test
  public void testAmFetchingSchedulingLifeCycle() throws Exception {
    Setup setup = newSetup(RoleState.RUNNING);
    when(setup.windowManager.getWindowStart(matches("YARN-TEST"), any(Instant.class)))
        .thenReturn(new Instant().minus(Duration.standardDays(1)));
    RmFetcherWithBehavior fetcher = newRmFetcherWithBehavior(setup);

    fetcher.haState = ResourceManagerHAState.ACTIVE;

    // create our initial 10 fetchers
    fetcher.doWork(mockConf, false);
    // postWork runs after each doWork, and the following checks see the state after both calls.
    fetcher.postWork(mockConf);
    verifyRunningAppsNum(setup.serviceCache, 1, 10);
    // cdhTasksCreated is cumulative across calls, one task per fetcher created.
    assertEquals(10, fetcher.cdhTasksCreated);

    // no applications are returned now; the fetchers are kept
    fetcher.rmFixtureToReturn = "/yarn-rm-apps-empty-fixture.json";
    // An empty application list must not tear down the existing fetchers.
    fetcher.doWork(mockConf, false);
    fetcher.postWork(mockConf);
    verifyRunningAppsNum(setup.serviceCache, 1, 10);

    // Lower the fetcher limit to 5; no new tasks should be created.
    doReturn(5).when(setup.spyDescriptor).getYarnNumRunningAppInfoFetchers((ReadOnlyServiceDescriptor) anyObject(), anyInt());
    fetcher.doWork(mockConf, false);
    fetcher.postWork(mockConf);
    verifyRunningAppsNum(setup.serviceCache, 1, 10);
    assertEquals(10, fetcher.cdhTasksCreated);

    // Now, consider original 10 fetchers down to 5 total
    int numSignaledToExit = 0;
    // Both cache maps use the same key. Stubbing isRunning to false on each flagged fetcher's task
    // makes that task look stopped.
    for (Map.Entry<String, MapReduceRunningApplicationInfoFetcher> entry:
        setup.serviceCache.getRunningAppsInfoFetchers().entrySet()) {
      if (entry.getValue().getShouldExit()) {
        numSignaledToExit++;
        doReturn(false)
            .when(setup.serviceCache.getRunningAppsInfoFetchersCdhTasks().get(entry.getKey()))
            .isRunning();
      }
    }
    assertEquals(5, numSignaledToExit);
    // should clean out the 5 we've signalled
    fetcher.doWork(mockConf, false);
    fetcher.postWork(mockConf);
    verifyRunningAppsNum(setup.serviceCache, 1, 5);

    // and create up to 7
    doReturn(7).when(setup.spyDescriptor).getYarnNumRunningAppInfoFetchers((ReadOnlyServiceDescriptor) anyObject(), anyInt());
    fetcher.doWork(mockConf, false);
    fetcher.postWork(mockConf);
    verifyRunningAppsNum(setup.serviceCache, 1, 7);
    assertEquals(12, fetcher.cdhTasksCreated);

    // setting the fetcher limit to 0 should signal *all* of the fetchers to exit
    doReturn(0).when(setup.spyDescriptor).getYarnNumRunningAppInfoFetchers((ReadOnlyServiceDescriptor) anyObject(), anyInt());
    fetcher.doWork(mockConf, false);
    fetcher.postWork(mockConf);
    verifyRunningAppsNum(setup.serviceCache, 1, 7);
    assertEquals(12, fetcher.cdhTasksCreated);
    numSignaledToExit = 0;
    for (Map.Entry<String, MapReduceRunningApplicationInfoFetcher> entry:
        setup.serviceCache.getRunningAppsInfoFetchers().entrySet()) {
      if (entry.getValue().getShouldExit()) {
        numSignaledToExit++;
        doReturn(false)
            .when(setup.serviceCache.getRunningAppsInfoFetchersCdhTasks().get(entry.getKey()))
            .isRunning();
      }
    }
    assertEquals(7, numSignaledToExit);

    // Once every flagged task reports not running, the cache is fully emptied, and both expected
    // values fall to 0.
    fetcher.doWork(mockConf, false);
    fetcher.postWork(mockConf);
    verifyRunningAppsNum(setup.serviceCache, 0, 0);
  }

  /**
   * Test CDH task resource semaphore is well behaved
   */
  @Test
  public void testAmSchedulingWhenNoCdhTaskPermits() throws Exception {
    Setup setup = newSetup(RoleState.RUNNING);
    // The semaphore is static, so its permit count is saved here and restored in the finally block
    // to keep other tests unaffected.
    int oldPermitCount = CdhTask.adHocTaskSemaphore.availablePermits();

    when(setup.windowManager.getWindowStart(matches("YARN-TEST"), any(Instant.class)))
        .thenReturn(new Instant().minus(Duration.standardDays(1)));
    RmFetcherWithBehavior fetcher = newRmFetcherWithBehavior(setup);
    fetcher.haState = ResourceManagerHAState.ACTIVE;

    try {
      // take all permits; the original count is restored afterwards
      CdhTask.adHocTaskSemaphore.drainPermits();
      // The fetcher hands out this real task instead of a mock. Because it cannot get a permit,
      // the cache stays empty even though one task was created.
      fetcher.cdhTaskToReturn = new CdhTask(CdhTaskType.MAPREDUCE_APPLICATION_MASTER_INFO_FETCHER,
          null, setup.service, setup.spyDescriptor, CMONConfiguration.getSingleton());

      fetcher.doWork(mockConf, false);
      fetcher.postWork(mockConf);
      verifyNoRunningApps(setup.serviceCache);
      assertEquals(1L, fetcher.cdhTasksCreated);
    } finally {
      // Releasing the saved count brings availablePermits back to its value from before the drain.
      CdhTask.adHocTaskSemaphore.release(oldPermitCount);
    }
  }

  /**
   * Test that application classification into "MR" versus "not MR" works.
   */
  @Test
  public void testIsMrApplication() throws Exception {
    Setup setup = newSetup(RoleState.RUNNING);

    ResourceManagerPolledAppInfo.Application app = new ResourceManagerPolledAppInfo.Application();
    app.applicationType = "MAPREDUCE";
    app.trackingUI = "History";
    RmFetcherWithBehavior fetcher = newRmFetcherWithBehavior(setup);

    // Type MAPREDUCE and tracking UI History are held fixed while the state goes through every
    // non-terminal and terminal state. The expected value comes straight from membership in
    // SKIPPED_MR2_TERMINAL_STATES.
    for (String state: Iterables.concat(CDH_NON_TERMINAL_APP_STATES, TERMINAL_APP_STATES)) {
      app.state = state;
      // only the skipped MR2 terminal states are classified as MR here
      assertEquals(SKIPPED_MR2_TERMINAL_STATES.contains(state), fetcher.isMRApplication(app, 5L));
    }

    // Only the type changes between these two assertions: FINISHED with MAPREDUCE is MR, but
    // FINISHED with YARN is not.
    app.state = "FINISHED";
    app.applicationType = "MAPREDUCE";
    assertTrue(fetcher.isMRApplication(app, 5L));

    app.applicationType = "YARN";
    assertFalse(fetcher.isMRApplication(app, 5L));
  }
}
