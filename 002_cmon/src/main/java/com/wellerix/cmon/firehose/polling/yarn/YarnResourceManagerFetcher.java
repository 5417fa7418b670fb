/*
 * Polls the active YARN ResourceManager of one service for executing and recently completed
 * applications and passes them to the YarnApplicationManager. Each doWork call first finds the
 * ResourceManager whose HA state is ACTIVE, then queries its cluster apps REST endpoint twice:
 * once for non-terminal states and once for terminal states within a finish-time window. While
 * handling executing apps it also resizes a pool of MapReduce running-app fetcher tasks to the
 * configured count and feeds them a queue of running MapReduce apps. RunningAppsInfoFetchersCache
 * holds the fetchers, their tasks and that queue across calls. Completed MapReduce apps in
 * FINISHED or FINISHING state are routed separately from other completed apps.
 */
package com.wellerix.cmon.firehose.polling.yarn;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.common.yarn.ResourceManagerPolledAppInfo.Application;
import com.wellerix.cmf.cdhclient.common.yarn.ResourceManagerPolledAppInfoWrapper;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.polling.CdhTask;
import com.wellerix.cmon.firehose.polling.CdhTaskType;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.yarn.ResourceManagerHAState;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches Yarn application info from the active ResourceManager,
 * also starts and stops the MapReduce running application information fetchers
 */
public class YarnResourceManagerFetcher extends AbstractYarnWork {

  private static final Logger LOG = LoggerFactory.getLogger(YarnResourceManagerFetcher.class);
  /**
   * Wraps LOG with a 15-minute duration; used for the messages that can recur on every poll, such
   * as a missing active ResourceManager or a failed REST call.
   */
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * Joined with commas into the states query parameter of the executing-apps request.
   */
  @VisibleForTesting
  static final ImmutableList<String> CDH_NON_TERMINAL_APP_STATES = ImmutableList
          .of("NEW", "NEW_SAVING", "SUBMITTED", "ACCEPTED", "RUNNING");

  /**
   * Used as the states filter for the completed-apps request, combined with a finish-time range.
   */
  @VisibleForTesting
  static final ImmutableList<String> TERMINAL_APP_STATES = ImmutableList
          .of("FINISHED", "FAILED", "KILLED");

  @VisibleForTesting
  static final String TRACKING_UI_HISTORY = "History";

  /**
   * Checked by isMRApplication together with the application type.
   */
  @VisibleForTesting
  /**
   * States in which completed MapReduce applications are passed on as
   * MapReduce app info instead of being reported as regular completed applications
   */
  static final ImmutableSet<String> SKIPPED_MR2_TERMINAL_STATES = ImmutableSet
          .of("FINISHED", "FINISHING");

  /**
   * Caches the map-reduce running application information fetchers
   */
  public static class RunningAppsInfoFetchersCache {

    /**
     * Shared with every fetcher spawned for this service; doWork fills it with running MapReduce
     * apps and the fetchers read from it.
     */
    private final RunningApplicationsQueue<MRRunningAppPollerInfo> appsQueue;
    /**
     * Keyed by the same task name as runningAppsInfoFetchers; putFetcher and removeFetchers always
     * change both maps together so each name maps to a task and its fetcher.
     */
    private final Map<String, CdhTask> runningAppsInfoFetchersCdhTasks;
    private final Map<String, MapReduceRunningApplicationInfoFetcher> runningAppsInfoFetchers;
    /**
     * Grows with each spawned fetcher and is never reset, so task names built from it stay
     * distinct for the life of this cache.
     */
    private int currentFetcherIndex;

    public RunningAppsInfoFetchersCache(ReadOnlyServiceDescriptor service, CMONConfiguration config,
                    int maxRunningAppToTrack, Duration runningAppPollingFrequency) {
      Preconditions.checkNotNull(service);
      Preconditions.checkNotNull(config);
      Preconditions.checkNotNull(runningAppPollingFrequency);
      this.appsQueue = new RunningApplicationsQueue<MRRunningAppPollerInfo>(service.getName(), 
                        maxRunningAppToTrack, runningAppPollingFrequency);

      this.runningAppsInfoFetchersCdhTasks = Maps.newHashMap();
      this.runningAppsInfoFetchers = Maps.newHashMap();
      this.currentFetcherIndex = 0;
    }

    @VisibleForTesting
    protected RunningApplicationsQueue<MRRunningAppPollerInfo> getAppsQueue() {
      return appsQueue;
    }

    @VisibleForTesting
    protected Map<String, CdhTask> getRunningAppsInfoFetchersCdhTasks() {
      // Read-only view for tests; changes go through putFetcher and removeFetchers so the two maps
      // stay in step.
      return Collections.unmodifiableMap(runningAppsInfoFetchersCdhTasks);
    }

    @VisibleForTesting
    protected Map<String, MapReduceRunningApplicationInfoFetcher> getRunningAppsInfoFetchers() {
      return Collections.unmodifiableMap(runningAppsInfoFetchers);
    }

    private void putFetcher(String taskName, CdhTask task,
                    MapReduceRunningApplicationInfoFetcher fetcher) {
      Preconditions.checkNotNull(taskName);
      Preconditions.checkNotNull(task);
      Preconditions.checkNotNull(fetcher);
      this.runningAppsInfoFetchersCdhTasks.put(taskName, task);
      this.runningAppsInfoFetchers.put(taskName, fetcher);
    }

    private void removeFetchers(Set<String> fetchersToRemove) {
      Preconditions.checkNotNull(fetchersToRemove);
      for (String fetcher : fetchersToRemove) {
        runningAppsInfoFetchersCdhTasks.remove(fetcher);
        runningAppsInfoFetchers.remove(fetcher);
      }
    }

    /**
     * Increments before returning, so the first fetcher gets index 1, the next 2, and so on.
     */
    private int getNextFetcherIndex() {
      this.currentFetcherIndex++;
      return currentFetcherIndex;
    }

    /**
     * Gets the running MapReduce running application information fetchers
     * @return the running fetchers
     */
    public Set<MapReduceRunningApplicationInfoFetcher> getRunningFetchers() {
      Set<MapReduceRunningApplicationInfoFetcher> ret = Sets.newHashSet();
      for(Map.Entry<String, CdhTask> entry : runningAppsInfoFetchersCdhTasks.entrySet()) {
        if (entry.getValue().isRunning()) {
          ret.add(runningAppsInfoFetchers.get(entry.getKey()));
        }
      }
      return ret;
    }

    /**
     * Removes the finished tasks from our cache
     */
    public void cleanFinishedTasks() {
      Set<String> fetchersToRemove = Sets.newHashSet();
      for (Map.Entry<String, CdhTask> entry : runningAppsInfoFetchersCdhTasks.entrySet()) {
        if (!entry.getValue().isRunning()) {
          LOG.info("Removing MapReduce running application information fetcher "
                  + entry.getKey() + ".");
          fetchersToRemove.add(entry.getKey());
        }
      }
      removeFetchers(fetchersToRemove);
      // Clear the RunningApplicationQueue when the fetchers
      // are stopped
      if (runningAppsInfoFetchersCdhTasks.isEmpty()) {
        getAppsQueue().clear();
      }
    }

  }
  
  private final ReadOnlyServiceDescriptor service;
  private final ReadOnlyScmDescriptorPlus descriptor;
  private final YarnApplicationManager yarnApplicationManager;
  private final YarnPollerSlidingWindowManager windowManager;
  private final Duration timeout;
  private final HttpConnectionConfigurator httpConnectionConfigurator;
  private final CMONConfiguration config;

  private final RunningAppsInfoFetchersCache runningAppsInfoFetchersCache;
  private final PollingScmProxy scmProxy;
  
  public YarnResourceManagerFetcher(ReadOnlyServiceDescriptor yarnService,
                                    ReadOnlyScmDescriptorPlus descriptor,
                                    CMONConfiguration config,
                                    YarnApplicationManager yarnApplicationManager,
                                    YarnPollerSlidingWindowManager windowManager,
                                    HttpConnectionConfigurator httpConnectionConfigurator,
                                    RunningAppsInfoFetchersCache runningAppsInfoFetchersCache,
                                    PollingScmProxy scmProxy) {
    // We check that it is a service with type YARN
    super();
    Preconditions.checkNotNull(yarnService);
    // Only a service whose type is exactly YARN is accepted; anything else fails with
    // IllegalArgumentException.
    Preconditions.checkArgument("YARN".equals(yarnService.getServiceType()));
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(config);
    Preconditions.checkNotNull(yarnApplicationManager);
    Preconditions.checkNotNull(runningAppsInfoFetchersCache);
    Preconditions.checkNotNull(scmProxy);
    this.service = yarnService;
    this.descriptor = descriptor;
    this.yarnApplicationManager = yarnApplicationManager;
    this.windowManager = windowManager;
    // The REST timeout is read once here and reused for every HA-state check and apps request made
    // by this instance.
    this.timeout = config.getResourceManagerRestTimeout();
    this.httpConnectionConfigurator = httpConnectionConfigurator;
    this.config = config;
    this.runningAppsInfoFetchersCache = runningAppsInfoFetchersCache;
    this.scmProxy = scmProxy;
  }

  @Override
  public Void doWork(FirehoseClientConfiguration hadoopConfig, boolean isNewClientState)
          throws Exception {
    boolean secureWebUIEnabled = descriptor.isSecureWebUIEnabled(service);

    ReadOnlyRoleDescriptor activeResourceManager = null;
    // Takes the first ResourceManager in role order whose HA state comes back ACTIVE; if none
    // does, nothing is polled this round.
    for (ReadOnlyRoleDescriptor resourceManager : ReadOnlyScmDescriptorPlus
        .getRolesByType(service, "RESOURCEMANAGER")) {
      ResourceManagerHAState haState = safeGetHAState(descriptor, resourceManager,
          secureWebUIEnabled, timeout, httpConnectionConfigurator);
      if (haState == ResourceManagerHAState.ACTIVE) {
        activeResourceManager = resourceManager;
        break;
      }
    }

    if (activeResourceManager == null) {
      THROTTLED_LOG.info("Could not find an active ResourceManager in " + service.getName());
      return null;
    }

    // Captured once before any polling so the same instant ends the completed-apps window and is
    // then recorded as the window position for this service.
    Instant finishedTimeEnd = Instant.now();
    boolean updateUsage = YarnPollingUtilities.isUsageAggregationEnabledForService(descriptor, service);

    try {
      // Poll for executing applications
      Collection<Application> runningApps = getAppsInStatesCluster(activeResourceManager,
          secureWebUIEnabled, CDH_NON_TERMINAL_APP_STATES, null);
      // A null result skips both the executing-apps update and fetcher management for this round.
      if (runningApps != null) {
        yarnApplicationManager.updateExecutingApplications(service.getName(),
                convertToDetails(runningApps, activeResourceManager), updateUsage);

        // Fetchers are resized on every successful executing-apps poll, before the queue is
        // updated, so newly spawned fetchers read the queue filled just after.
        int numOfConfiguredFetchers = manageFetchers();
        // There's no point updating the queue containing the running app info
        // if no map-reduce info fetchers are configured
        if (numOfConfiguredFetchers > 0 ) {
          updateRunningApplicationsQueue(runningApps);
        }

      }
    } catch (IOException e) {
      THROTTLED_LOG.warn("Could not fetch executing applications for service " +
          service.getName(), e);
    }

    // Poll for completed applications
    List<Application> nonJhsApps = Lists.newArrayList();
    List<Application> jhsApps = Lists.newArrayList();
    try {
      // The window starts at whatever the window manager returns for this service and ends at
      // finishedTimeEnd.
      getCompletedInWindow(activeResourceManager, secureWebUIEnabled,
          windowManager.getWindowStart(service.getName(), finishedTimeEnd), finishedTimeEnd,
          nonJhsApps, jhsApps);

      if (!nonJhsApps.isEmpty()) {
        // Only non-MapReduce completions, and MapReduce apps outside FINISHED or FINISHING, are
        // reported as ResourceManager-sourced completed applications.
        yarnApplicationManager.updateCompletedApplications(
          service.getName(), convertToDetails(nonJhsApps, activeResourceManager),
          YarnApplicationManager.CompletedAppSource.RESOURCEMANAGER, updateUsage);
      }

      yarnApplicationManager.updateMrAppInfoFromRm(jhsApps, service.getName(), finishedTimeEnd);
      // Reached only after the query and both updates finish without IOException, so a failed poll
      // never records finishedTimeEnd.
      windowManager.put(service.getName(), finishedTimeEnd);
    } catch (IOException e) {
      THROTTLED_LOG.warn("Could not fetch completed applications for service " +
          service.getName(), e);
    }

    return null;
  }

  /**
   * Updates the running applications queue by the incoming running applications and adds
   * the new running applications
   * @param runningApps
   * @throws IOException
   */
  private void updateRunningApplicationsQueue(Collection<Application> runningApps) throws IOException {
    Preconditions.checkNotNull(runningApps);

    service.getServiceVersion().major();

    Set<RunningApplicationsQueue.RunningApplication<MRRunningAppPollerInfo>> runningMrApps = Sets.newHashSet();
    for (Application app : runningApps) {
      // First check if the tracking URL is not empty
      if (!(Strings.isNullOrEmpty(app.trackingUrl))) {
        // Only apps having the application type MAPREDUCE are put
        // in the running applications queue

          if ("MAPREDUCE".equals(app.applicationType)) {
            runningMrApps.add( new RunningApplicationsQueue
                    .RunningApplication<MRRunningAppPollerInfo>( new MRRunningAppPollerInfo(app)));
          }
      }
    }
    this.runningAppsInfoFetchersCache.getAppsQueue().updateRunningApplications(runningMrApps);
  }

  /**
   * Manages the running applications information fetchers for this service
   * @return number of configured fetchers
   * @throws IOException
   */
  private int manageFetchers() throws IOException {
    // Finished tasks are dropped first so they are not counted as running fetchers below.
    this.runningAppsInfoFetchersCache.cleanFinishedTasks();

    int configuredNumOfFetchers =
        descriptor.getYarnNumRunningAppInfoFetchers(service, config.getYarnNumRunningAppInfoFetchers());
    Set<MapReduceRunningApplicationInfoFetcher> runningFetchers =
        this.runningAppsInfoFetchersCache.getRunningFetchers();

    if (runningFetchers.size() == configuredNumOfFetchers) {
      return configuredNumOfFetchers;
    }

    // Equal sizes already returned above, so this branch only runs when there are strictly more
    // running fetchers than configured.
    if (runningFetchers.size() >= configuredNumOfFetchers) {
      // There are more running fetchers than configured,
      // request the extra fetchers for them to finish up
      int fetchersToRemove = runningFetchers.size() - configuredNumOfFetchers;
      // Which fetchers get stopped depends on HashSet iteration order. Stopped fetchers stay
      // cached until their task stops running and a later cleanFinishedTasks removes them.
      for (MapReduceRunningApplicationInfoFetcher fetcher : runningFetchers) {
        fetcher.stop();
        fetchersToRemove--;
        if (0 == fetchersToRemove) {
          return configuredNumOfFetchers;
        }
      }
    }

    // Else there are fewer running fetchers than configured,
    // we need to add more fetchers
    int additionalFetchers = configuredNumOfFetchers - runningFetchers.size();
    for (int ii = 0; ii < additionalFetchers; ii++) {
      spawnOneFetcher();
    }

    return configuredNumOfFetchers;
  }

  /**
   * Starts polling the AM information for the given service.
   * @throws IOException 
   */
  private void spawnOneFetcher() throws IOException {

      String fetcherIndexStr = Integer.toString(
              this.runningAppsInfoFetchersCache.getNextFetcherIndex());
      String taskName = CdhTask.getUniqueName(CdhTaskType.MAPREDUCE_APPLICATION_MASTER_INFO_FETCHER,
              service.getName(),
              fetcherIndexStr);

      MapReduceRunningApplicationInfoFetcher fetcher =
              new MapReduceRunningApplicationInfoFetcher(
                      service,
                      config.getRunningApplicationQueuePollTimeout(),
                      yarnApplicationManager,
                      httpConnectionConfigurator,
                      taskName,
                      this.runningAppsInfoFetchersCache.getAppsQueue(),
                      this.scmProxy);

      CdhTask task = newAmInfoFetcherCdhTask(fetcherIndexStr);
      task.runTask(fetcher);
      runningAppsInfoFetchersCache.putFetcher(taskName, task, fetcher);
  }

  @VisibleForTesting
  CdhTask newAmInfoFetcherCdhTask(String fetcherIndexStr) {
    Preconditions.checkNotNull(fetcherIndexStr);
    return new CdhTask(CdhTaskType.MAPREDUCE_APPLICATION_MASTER_INFO_FETCHER, 
            fetcherIndexStr, service, descriptor, config);
  }

  /**
   * Gets all the YARN applications in the given states. For access permissions,
   * this method goes through the (cluster-level) YARN application resource.
   *
   * @param states the states of the applications to be fetched
   * @throws IOException
   */
  @VisibleForTesting
  protected Collection<Application> getAppsInStatesCluster(
      ReadOnlyRoleDescriptor resourceManager, boolean secureWebUIEnabled,
      ImmutableList<String> states, String timeRangeSuffix) throws IOException {
    return getAppsInStatesCluster(resourceManager, secureWebUIEnabled, states, timeRangeSuffix,
        this.descriptor, this.timeout, this.httpConnectionConfigurator);
  }

  /**
   * Builds the endpoint from the states and appends the optional suffix; for example,
   * TERMINAL_APP_STATES gives "/ws/v1/cluster/apps?states=FINISHED,FAILED,KILLED" before the time
   * range. A null URL from the descriptor raises RuntimeException, which doWork's IOException
   * handlers do not catch.
   */
  public static Collection<Application> getAppsInStatesCluster(
      ReadOnlyRoleDescriptor resourceManager, boolean secureWebUIEnabled,
      ImmutableList<String> states, String timeRangeSuffix, ReadOnlyScmDescriptorPlus descriptor,
      Duration timeout, HttpConnectionConfigurator httpConnectionConfigurator) throws IOException {
    Preconditions.checkNotNull(resourceManager);
    Preconditions.checkNotNull(states);

    String endpoint = "/ws/v1/cluster/apps?states="
        + Joiner.on(',').join(states);
    if (timeRangeSuffix != null) {
      endpoint += timeRangeSuffix;
    }
    URL url = descriptor.getResourceManagerWebServerUrlEndpoint(
        resourceManager, endpoint);
    if (null == url) {
      throw new RuntimeException(
          "Cannot determine apps url for " + resourceManager.getName());
    }

    return getApplicationsFromUrl(url, secureWebUIEnabled, timeout, httpConnectionConfigurator);
  }

  /**
   * Get the list of applications from ResourceManager at the given URL.
   * @param url The URL
   * @return The list of applications 
   */
  private static List<Application> getApplicationsFromUrl(URL url, boolean secureWebUIEnabled,
      Duration timeout, HttpConnectionConfigurator httpConnectionConfigurator) throws IOException {
    Preconditions.checkNotNull(url);

    InputStream is = null;
    try {
      is = getInputStreamHelper(url, secureWebUIEnabled, timeout, httpConnectionConfigurator);

      ResourceManagerPolledAppInfoWrapper wrapper =
          ResourceManagerPolledAppInfoWrapper.create(is);
      // An unparsable response is turned into IOException so callers handle it the same way as a
      // network failure.
      if (wrapper == null) {
        throw new IOException("Could not parse JSON for URL: " + url.toString());
      }
      return wrapper.getApplications();
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Fills the two caller-owned lists rather than returning them. The suffix starts with "&"
   * because it follows the states parameter; for example, begin 1000 and end 61000 give
   * "&finishedTimeBegin=1000&finishedTimeEnd=61000".
   */
  private void getCompletedInWindow(ReadOnlyRoleDescriptor resourceManager,
      boolean secureWebUIEnabled, Instant finishedTimeBegin, Instant finishedTimeEnd,
      List<Application> nonJhsApps, List<Application> jhsApps) throws IOException {
    Preconditions.checkNotNull(resourceManager);
    Preconditions.checkNotNull(finishedTimeBegin);
    Preconditions.checkNotNull(finishedTimeEnd);

    String timeRangeSuffix = "&finishedTimeBegin=" + finishedTimeBegin.getMillis()
        + "&finishedTimeEnd=" + finishedTimeEnd.getMillis();

    Collection<Application> completed =
        getAppsInStatesCluster(resourceManager, secureWebUIEnabled, TERMINAL_APP_STATES, timeRangeSuffix);

    for (Application application : completed) {
      // Apps for which isMRApplication returns true go to jhsApps, and all others go to
      // nonJhsApps, so each completed app lands in exactly one list.
      if (isMRApplication(application, service.getServiceVersion().major())) {
        jhsApps.add(application);
      } else {
        nonJhsApps.add(application);
      }
    }
  }

  @VisibleForTesting
  boolean isMRApplication(Application application, long serviceVersion) {
    if (!SKIPPED_MR2_TERMINAL_STATES.contains(application.state)) {
      return false;
    }
    return "MAPREDUCE".equals(application.applicationType);
  }

  /**
   * Converts an App status into a list of AvroYarnApplicationDetails objects
   * @param applications The list of application statuses to convert
   * @return The list of converted objects
   */
  private List<AvroYarnApplicationDetails> convertToDetails(
      Collection<Application> applications, ReadOnlyRoleDescriptor resourceManager) {
    List<AvroYarnApplicationDetails> details = Lists.newArrayList();
    URL url = descriptor.getResourceManagerWebServerUrlEndpoint(resourceManager, "");
    String rmURL;
    try {
      rmURL = url.toURI().toString();
    } catch (URISyntaxException e) {
      throw new RuntimeException("Cannot determine apps url for " +
          resourceManager.getName());
    }
    for (Application application : applications) {
      // Null entries are skipped with a throttled warning, so the output list can be shorter than
      // the input.
      if (application == null) {
        THROTTLED_LOG.warn("Received null application for service " + service.getName());
        continue;
      }
      details.add(YarnPollingUtilities.appToAvroYarnApplicationDetails(
          application, service.getName(), rmURL));
    }
    return details;
  }

}
