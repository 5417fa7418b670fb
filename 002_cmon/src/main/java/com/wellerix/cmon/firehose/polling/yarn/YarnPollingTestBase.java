/*
 * Shared fixtures for YARN polling tests: newSetup builds a service with one ResourceManager and
 * three NodeManagers, wraps the descriptor in a spy forced to non-secure, and mocks the proxy,
 * application and window managers. The RM and AM fetcher subclasses replace network reads with
 * classpath JSON fixtures or an injected IOException, count calls, and release semaphores so tests
 * can wait for work to finish. A test usually calls newSetup first and hands the Setup to the
 * fetcher factories, which share its descriptor, managers and running-apps cache. Further helpers
 * build sample MapReduce applications and check the cache's fetcher, task and queue sizes.
 */
package com.wellerix.cmon.firehose.polling.yarn;

import static com.google.common.collect.Lists.newArrayList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.anyObject;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.common.yarn.ResourceManagerPolledAppInfo;
import com.wellerix.cmf.cdhclient.common.yarn.ResourceManagerPolledAppInfo.Application;
import com.wellerix.cmf.cdhclient.common.yarn.ResourceManagerPolledAppInfoWrapper;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.descriptors.RoleConfigGroupDescriptor;
import com.wellerix.cmf.descriptors.RoleDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.firehose.polling.CdhTask;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.firehose.polling.yarn.RunningApplicationsQueue.RunningApplication;
import com.wellerix.cmon.firehose.polling.yarn.YarnResourceManagerFetcher.RunningAppsInfoFetchersCache;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.cmon.kaiser.yarn.ResourceManagerHAState;
import com.wellerix.enterprise.ssl.AcceptAllCertificates;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.mutable.MutableInt;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;

/**
 * Base class for YARN polling tests.
 *
 */
public class YarnPollingTestBase extends KaiserTestBase {
  /**
   * Number of NodeManager roles newSetup creates, named NODEMANAGER-1 to NODEMANAGER-3 on host1 to
   * host3, so host1 carries both the ResourceManager and the first NodeManager.
   */
  public final int NUM_OF_NODE_MANAGERS = 3;

  protected final String SERVICE_NAME = "YARN-TEST";
  protected final FirehoseClientConfiguration mockConf = mock(FirehoseClientConfiguration.class);

  // Used to construct unique AmPollers
  private static final AtomicInteger fetcherIndex = new AtomicInteger(0);

  /**
   * A Fetcher with additional behavior for testing.
   */
  protected static class RmFetcherWithBehavior extends YarnResourceManagerFetcher {
    /**
     * When non-null, safeGetHAState returns this value without querying the ResourceManager; null
     * falls through to the real lookup.
     */
    public ResourceManagerHAState haState;
    /**
     * Incremented on every getAppsInStatesCluster call before the exception check, so calls that
     * throw are counted too.
     */
    public final MutableInt apiCalls = new MutableInt(0);
    /**
     * When non-null, getAppsInStatesCluster throws this same instance on every call instead of
     * reading the fixture.
     */
    public IOException throwOnGetInputStream;

    /**
     * Counts newAmInfoFetcherCdhTask calls, including those that return cdhTaskToReturn.
     */
    public int cdhTasksCreated = 0;
    /**
     * Classpath resource that getAppsInStatesCluster parses into the application list; a test can
     * point it at another fixture before polling.
     */
    public String rmFixtureToReturn = "/yarn-rm-apps-fixture.json";
    /**
     * When null, newAmInfoFetcherCdhTask returns a fresh mock on each call instead of this shared
     * task.
     */
    public CdhTask cdhTaskToReturn;

    public RmFetcherWithBehavior(
        ReadOnlyServiceDescriptor yarnService,
        ReadOnlyScmDescriptorPlus descriptor,
        CMONConfiguration config,
        YarnApplicationManager yarnApplicationManager,
        YarnPollerSlidingWindowManager windowManager,
        HttpConnectionConfigurator httpConnectionConfigurator,
        RunningAppsInfoFetchersCache serviceCache,
        PollingScmProxy scmProxy) {
      super(
          yarnService,
          descriptor,
          config,
          yarnApplicationManager,
          windowManager,
          httpConnectionConfigurator,
          serviceCache,
          scmProxy);
    }

    @Override
    protected ResourceManagerHAState safeGetHAState(
        ReadOnlyScmDescriptorPlus descriptor,
        ReadOnlyRoleDescriptor resourceManager,
        boolean secureWebUIEnabled,
        Duration timeout,
        HttpConnectionConfigurator httpConnectionConfigurator) {
      if (null != haState) {
        return haState;
      } else {
        return super.safeGetHAState(
            descriptor,
            resourceManager,
            secureWebUIEnabled,
            timeout,
            httpConnectionConfigurator);
      }
    }

    /**
     * Ignores the role, security flag, states and time range, so every application in the fixture
     * is returned whatever states are asked for.
     */
    protected
    Collection<ResourceManagerPolledAppInfo.Application> getAppsInStatesCluster(
        ReadOnlyRoleDescriptor resourceManager,
        boolean secureWebUIEnabled,
        ImmutableList<String> states,
        String timeRangeSuffix) throws IOException {
      apiCalls.increment();
      if (null != throwOnGetInputStream) {
        throw throwOnGetInputStream;
      }

      return ResourceManagerPolledAppInfoWrapper.create(
          YarnPollingTestBase.class.getResourceAsStream(rmFixtureToReturn)).getApplications();
    }

    CdhTask newAmInfoFetcherCdhTask(String appId) {
      cdhTasksCreated++;
      if (null != cdhTaskToReturn) {
        return cdhTaskToReturn;
      } else {
        // Only isRunning is stubbed to true; the mock's other methods keep Mockito defaults.
        CdhTask ret = mock(CdhTask.class);
        doReturn(true).when(ret).isRunning();
        return ret;
      }
    }
  }

  /**
   * Holder for the objects newSetup wires together; its fields are public so tests can read or
   * replace them before building fetchers.
   */
  protected static class Setup {
    public ServiceDescriptor service;
    public ReadOnlyScmDescriptorPlus spyDescriptor;
    public YarnApplicationManager applicationManager;
    public YarnPollerSlidingWindowManager windowManager;
    public RoleDescriptor resourceManager;
    public RunningAppsInfoFetchersCache serviceCache;
    public PollingScmProxy scmProxy;
    public List<RoleDescriptor> nodeManagers;
  }

  /**
   * rmRoleState becomes the ResourceManager's configured status, letting tests poll against a
   * stopped or running RM.
   */
  protected Setup newSetup(RoleState rmRoleState)
      throws KeyManagementException, NoSuchAlgorithmException {
    Setup ret = new Setup();

    ret.service = new ServiceDescriptor.Builder(SERVICE_NAME, SERVICE_NAME,
        "YARN", CdhReleases.CDH5_0_0).build();

    RoleConfigGroupDescriptor group = new RoleConfigGroupDescriptor.Builder("YARN-RCG-1",
        "RESOURCEMANAGER", true, SERVICE_NAME, "YARN-RCG-1").build();

    ret.resourceManager = new RoleDescriptor.Builder(
        "RESOURCEMANAGER-1", "RESOURCEMANAGER"
        , "host1", SERVICE_NAME, "YARN-RCG-1"
    ).build();

    RoleConfigGroupDescriptor nmGroup = new RoleConfigGroupDescriptor.Builder("YARN-NMG-1",
        "NODEMANAGER", true, SERVICE_NAME, "YARN-NMG-1").build();

    ret.resourceManager.setConfiguredStatus(rmRoleState);

    ret.nodeManagers = newArrayList();
    // Role names and hosts are 1-based here, while the loop that adds the roles below indexes the
    // same list from 0.
    for (int ii = 1; ii <= NUM_OF_NODE_MANAGERS; ii++) {
      ret.nodeManagers.add(new RoleDescriptor.Builder(
          "NODEMANAGER-" + ii, "NODEMANAGER",
          "host" + ii, SERVICE_NAME, "YARN-NMG-1").build()
      );
    }

    ScmDescriptor descriptor = createScmDescriptor();
    descriptor.addService(ret.service);
    descriptor.addRoleConfigGroup(group);
    descriptor.addRoleConfigGroup(nmGroup);
    descriptor.addRole(ret.resourceManager);

    for (int ii = 0; ii < NUM_OF_NODE_MANAGERS; ii++) {
      descriptor.addRole(ret.nodeManagers.get(ii));
    }


    // A spy keeps the real descriptor lookups working while the two security checks below are
    // stubbed.
    ret.spyDescriptor = spy(new ReadOnlyScmDescriptorPlus(descriptor));

    // by default, non-secure
    doReturn(false).when(ret.spyDescriptor).isHttpsWebUIEnabled(anyObject());
    doReturn(false).when(ret.spyDescriptor)
        .isServiceRequiresKerberosAuthentication((ReadOnlyServiceDescriptor) anyObject());

    ret.scmProxy = mock(PollingScmProxy.class);
    // Anything reading the descriptor through this proxy gets the same spy, so later stubbing on
    // the spy shows up there too.
    doReturn(ret.spyDescriptor).when(ret.scmProxy).getScmDescriptor();

    ret.applicationManager = mock(YarnApplicationManager.class);
    ret.windowManager = mock(YarnPollerSlidingWindowManager.class);

    // The cache uses the configured queue size and poll frequency; AM fetchers built from this
    // Setup share its apps queue.
    ret.serviceCache = newRunningAppsInfoFetchersCache(ret.service);

    return ret;
  }

  protected RmFetcherWithBehavior newRmFetcherWithBehavior(
      Setup setup) throws Exception {
    Preconditions.checkNotNull(setup);
    // The RM fetcher receives the spy descriptor directly but gets a proxy from
    // createAndPopulateProxy rather than setup.scmProxy.
    return new RmFetcherWithBehavior(
        setup.service
        , setup.spyDescriptor
        , CMONConfiguration.getSingleton()
        , setup.applicationManager
        , setup.windowManager
        , new AcceptAllCertificates()
        , setup.serviceCache
        , createAndPopulateProxy()
    );
  }

  /**
   * A AM Fetcher with additional behavior for testing
   */
  protected class AmFetcherWithBehavior extends MapReduceRunningApplicationInfoFetcher {
    public IOException throwOnGetInputStream;
    /**
     * Served for any request whose URL contains the MapReduce jobs path.
     */
    public String resourceName = "/yarnFixtures/am-running-app-1.json";
    /**
     * Both semaphores start with zero permits and gain one per completed call, so a test can
     * acquire to block until done or doWork has run.
     */
    public Semaphore doneCalled = new Semaphore(0);
    public Semaphore doWorkReturned = new Semaphore(0);
    /**
     * Null defers to the real deleted-service check; true or false forces the result.
     */
    public Boolean serviceWasDeletedOverride = null;

    public AmFetcherWithBehavior(ReadOnlyServiceDescriptor service, CMONConfiguration config,
        YarnApplicationManager yarnApplicationManager,
        HttpConnectionConfigurator httpConnectionConfigurator,
        RunningApplicationsQueue<MRRunningAppPollerInfo> appsQueue,
        PollingScmProxy scmProxy) {
      // The poll interval is one millisecond, and each fetcher gets a distinct id from the shared
      // counter, for example "1" for the first one built.
      super(service, new Duration(1), yarnApplicationManager, httpConnectionConfigurator,
          Integer.toString(fetcherIndex.incrementAndGet()), appsQueue, scmProxy);
    }

    @Override
    public Void doWork(FirehoseClientConfiguration hadoopConf, boolean isNewClientState)
        throws Exception {
      super.doWork(hadoopConf, isNewClientState);
      // The permit is released only after super.doWork returns; if it throws, no permit is added
      // and a test waiting on it stays blocked.
      doWorkReturned.release();
      return null;
    }

    protected InputStream getInputStream(URL url, boolean secureWebUIEnabled,
        Duration timeout,
        HttpConnectionConfigurator httpConnectionConfigurator)
        throws IOException {
      if (null != throwOnGetInputStream) {
        throw throwOnGetInputStream;
      } else {
        // Any other URL fails the test with an AssertionError, so the following return null is
        // never reached.
        if (url.toString().contains("ws/v1/mapreduce/jobs/")) {
          return YarnPollingTestBase.class.getResourceAsStream(resourceName);
        } else {
          Assert.fail("Unexpected API call.");
          return null;
        }
      }
    }

    @Override
    protected boolean done(ReadOnlyScmDescriptorPlus descriptor) {
      boolean ret = super.done(descriptor);
      // The permit is released after super.done has computed its result, so a test woken by it can
      // rely on done having finished.
      doneCalled.release();
      return ret;
    }

    @Override
    protected boolean wasServiceDeleted(ReadOnlyScmDescriptorPlus descriptor) {
      if (null != serviceWasDeletedOverride) {
        return serviceWasDeletedOverride;
      } else {
        return super.wasServiceDeleted(descriptor);
      }
    }
  }

  protected AmFetcherWithBehavior newAmFetcherWithBehavior(Setup setup)
      throws KeyManagementException, NoSuchAlgorithmException {

    // Uses the same service, application manager, proxy and apps queue as the Setup, so apps
    // queued by an RM fetcher built from this Setup reach this fetcher.
    return new AmFetcherWithBehavior(
        setup.service,
        CMONConfiguration.getSingleton(),
        setup.applicationManager,
        new AcceptAllCertificates(),
        setup.serviceCache.getAppsQueue(),
        setup.scmProxy);
  }

  protected RunningAppsInfoFetchersCache newRunningAppsInfoFetchersCache(
      ReadOnlyServiceDescriptor yarnService) {
    CMONConfiguration conf = CMONConfiguration.getSingleton();
    // Reads the queue size and poll frequency from the configuration singleton, so tests share
    // whatever values it holds.
    return newRunningAppsInfoFetchersCache(yarnService, conf,
        conf.getMaxMrRunningAppsQueueSize(),
        conf.getYarnRunningAppPollingFrequency());
  }

  protected RunningAppsInfoFetchersCache newRunningAppsInfoFetchersCache(
      ReadOnlyServiceDescriptor yarnService,
      CMONConfiguration config,
      int maxAppsInQueue,
      Duration pollFrequency) {
    return new RunningAppsInfoFetchersCache(yarnService, config, maxAppsInQueue, pollFrequency);
  }

  /**
   * Builds a queue entry around a fresh MapReduce application from newApplication.
   */
  protected RunningApplication<MRRunningAppPollerInfo> getRunningApp(String appId) {
    Application app = newApplication(appId);
    MRRunningAppPollerInfo runningMrApp = new MRRunningAppPollerInfo(app);
    return new RunningApplication<MRRunningAppPollerInfo>(runningMrApp);
  }

  protected Application newApplication(String appId) {
    // Strips the prefix for the container id, e.g. "application_1374627536365_0001" becomes
    // "1374627536365_0001" and yields "container_1374627536365_0001_01_000001".
    String id = appId.replace("application_", "");

    Application ret = new Application();
    ret.applicationType = "MAPREDUCE";
    ret.id = appId;
    ret.trackingUrl = "http://somehost.com:8088/proxy/" + appId + "/";
    ret.amContainerLogs =
        "http://somehost.com:8042/node/containerlogs/container_" + id + "_01_000001/someuser";
    ret.amHostHttpAddress = "somehost.com:8042";
    ret.clusterId = 1374627536365L;
    ret.diagnostics = "";
    ret.elapsedTime = 7670L;
    ret.finalStatus = "UNDEFINED";
    ret.finishedTime = 0L;
    ret.name = "QuasiMonteCarlo";
    ret.progress = 10.1;
    ret.queue = "default";
    // Started 7670 ms before now, matching elapsedTime, while finishedTime stays 0 as for a
    // running app.
    ret.startedTime = new Instant().minus(7670L).getMillis();
    ret.state = "RUNNING";
    ret.trackingUI = "ApplicationMaster";
    ret.user = "someuser";
    return ret;
  }

  /**
   * All three are checked: no fetchers, no fetcher tasks and an empty apps queue.
   */
  protected void verifyNoRunningApps(RunningAppsInfoFetchersCache serviceCache) {
    // verify that no AmInfoFetchers nor CdhTasks nor pollers were created, and that the
    // app queue is empty.
    assertTrue(serviceCache.getRunningAppsInfoFetchers().isEmpty());
    assertTrue(serviceCache.getRunningAppsInfoFetchersCdhTasks().isEmpty());
    assertTrue(serviceCache.getAppsQueue().isEmpty());
  }

  /**
   * Fetchers and their tasks must both equal numExpectedPollers, while the queue must hold
   * numExpectedApps.
   */
  protected void verifyRunningAppsNum(RunningAppsInfoFetchersCache serviceCache,
      int numExpectedApps,
      int numExpectedPollers) {
    // verify the number of fetchers, their tasks and the queued apps
    assertEquals(numExpectedPollers, serviceCache.getRunningAppsInfoFetchers().size());
    assertEquals(numExpectedPollers,
        serviceCache.getRunningAppsInfoFetchersCdhTasks().size());
    assertEquals(numExpectedApps, serviceCache.getAppsQueue().size());
  }
}
