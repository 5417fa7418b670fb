package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.common.yarn.MapReduceApplicationMasterJobInfo;
import com.wellerix.cmf.cdhclient.common.yarn.ResourceManagerPolledAppInfo;
import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.tsquery.QueryException;
import com.wellerix.cmf.tsquery.handler.BooleanFilterHandler;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.WorkResponse;
import com.wellerix.cmon.YarnCounterDescription;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramsRequest;
import com.wellerix.cmon.firehose.nozzle.AvroMapReduceProgressDetail;
import com.wellerix.cmon.firehose.nozzle.AvroYarnAppUsage;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplication;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.nozzle.GetStoredWorkInfoResponse;
import com.wellerix.cmon.tstore.TimeSeriesEntityRetriever;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBWorkSummaryStore;
import com.wellerix.cmon.tstore.leveldb.LDBWorkSummaryTable;
import com.wellerix.cmon.tstore.leveldb.LDBYarnUsageManager;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.ipe.rules.AnalysisRule;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for storing and retrieving YARN applications and their details.  It
 * delegates the persistence of work summaries and details to an instance of
 * {@link LDBWorkSummaryStore} and an instance of {@link LDBWorkDetailsStore}
 * respectively.
 * <p>
 * Executing applications are kept in memory per service, together with MapReduce job
 * progress obtained from the application masters.  Completed applications are
 * analyzed, merged with resource manager information where available, persisted and
 * removed from the executing maps.
 */
public class YarnApplicationManager extends AbstractWorkManager<YarnApplication, AvroYarnApplicationDetails> {
  private static final Logger LOG = LoggerFactory.getLogger(YarnApplicationManager.class);
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  @VisibleForTesting
  public static boolean ENFORCE_ACCEPTANCE_WINDOW = CMONConfiguration.getSingleton().getEnforceWorkItemAcceptanceWindow();

  /**
   * Keeps track of time spent in getExecutingApplication calls.
   */
  private final Histogram getExecutingApplicationsDurationHistogram = Metrics.newHistogram(getClass(), "yarn-get-executing-applications-duration", true);

  /**
   * Keeps track of time spent in getCompletedApplication calls.
   */
  private final Histogram getCompletedApplicationsDurationHistogram = Metrics.newHistogram(getClass(), "yarn-get-completed-applications-duration", true);

  /**
   * Keeps track of time spent in getApplicationDetails calls.
   */
  private final Histogram getDetailsDurationHistogram = Metrics.newHistogram(getClass(), "yarn-get-details-duration", true);

  /**
   * Keeps track of executing applications update cycle duration.
   */
  private final Histogram updateExecutingApplicationsDurationHistogram = Metrics.newHistogram(getClass(), "yarn-update-executing-applications-duration", true);

  /**
   * Keeps track of completed applications update cycle duration.
   */
  private final Histogram updateCompletedApplicationsDurationHistogram = Metrics.newHistogram(getClass(), "yarn-update-completed-applications-duration", true);

  /**
   * Keeps track of the number of executing applications per update cycle.
   */
  private final Histogram numExecutingApplicationsHistogram = Metrics.newHistogram(getClass(), "yarn-num-executing-applications", true);

  /**
   * Keeps track of the number of completed applications per update cycle.
   */
  private final Histogram numCompletedApplicationsHistogram = Metrics.newHistogram(getClass(), "yarn-num-completed-applications", true);

  /**
   * Metric that tracks the time taken to run the analysis engine per work item.
   */
  private final Histogram analysisTimeHistogram = Metrics.newHistogram(getClass(), "yarn-analysis-time", true);

  /**
   * Metric that tracks the number of YARN applications that are scanned in queries to
   * the applicationsStore.  This includes those that may get filtered out by query
   * processing.
   */
  private final Histogram applicationsScanned = Metrics.newHistogram(getClass(), "yarn-applications-scanned", true);

  /**
   * Metric that tracks applications ignored because they are outside the acceptance window
   */
  private final Counter outsideWindowApplications = Metrics.newCounter(getClass(), "yarn-outside-window-applications");

  /**
   * Whether completed applications without details should be skipped.
   */
  private final boolean SKIP_APPLICATIONS_WITHOUT_DETAILS = true;

  public static final String JOB_PREFIX = "job_";

  @VisibleForTesting
  static final String APP_PREFIX = "application_";

  /**
   * Stores application ids we've recently completed.  The cache is bounded in size, so
   * old entries are evicted as new applications complete.
   */
  private final ConcurrentMap<String, Boolean> recentlyCompletedApplications;

  /**
   * Job progress information for running MapReduce jobs, divided by service.  These
   * are retrieved from the application masters by the YARN service crawler and
   * included here when application details are requested.
   */
  private final ConcurrentMap<String, ConcurrentMap<String, AvroMapReduceProgressDetail>> executingMrProgressMap;

  /**
   * Runs the analysis rules over application details to produce synthetic attributes.
   */
  @VisibleForTesting
  final public WorkDetailsManager<AvroYarnApplicationDetails> detailsManager;

  /**
   * The work summary store for yarn applications.
   */
  @VisibleForTesting
  LDBWorkSummaryStore<YarnApplication, AvroYarnApplication> applicationsStore;

  /**
   * The work details store for yarn application details, e.g., AvroYarnApplicationDetails.
   */
  @VisibleForTesting
  LDBWorkDetailsStore<AvroYarnApplicationDetails> detailsStore;

  /**
   * Helper used to convert applications for work counter updates.
   */
  private final YarnApplicationConverter converter;

  /**
   * Proxy used to get the SCM descriptor for visibility checks.
   */
  private final PollingScmProxy scmProxy;

  /**
   * Keeps usage metadata for executing and completed applications.
   */
  private final LDBYarnUsageManager yarnUsageManager;

  /**
   * Application info from the resource manager, per service and keyed by application
   * id.  The applicationTags field may have a comma separated set of tags, which is
   * turned into a list of tags on the matching MapReduce job together with its
   * allocated resources.
   */
  private final ConcurrentMap<String, Map<String, MrAppInfoFromRm>> mrAppInfoFromRM;

  /**
   * Holds incomplete job info coming from JHS. These records are kept in memory until:
   *   the process is restarted, or
   *   they are old enough to match a window from resourcemanager poller and they are removed in processing completed applications, or
   *   there are too many of them (as observed by maxMrAppInfoFromJhsInMemory)
   */
  @VisibleForTesting
  Multimap<String, AvroYarnApplicationDetails> incompleteJhsJobs;

  /**
   * If a service has this many incomplete JHS jobs, further ones are persisted without waiting
   */
  @VisibleForTesting
  int maxMrAppInfoFromJhsInMemory;

  /**
   * Keep track of when mr app info from rm windows end.  If we get a job before we've
   * walked a time window big enough to cover it in rm, we will hold it in memory.
   */
  @VisibleForTesting
  ConcurrentMap<String, Instant> rmPollerCurrentWindowEnd;

  private final int maxPartitionsToUpdateForUsage;

  private final Duration yarnAppUsageUpdateWindow;

  /**
   * Minimal constructor using default settings, for tests.
   */
  @VisibleForTesting
  public YarnApplicationManager(TimeSeriesStore tstore,
                                LDBWorkSummaryStore<YarnApplication, AvroYarnApplication> applicationsStore,
                                LDBWorkDetailsStore<AvroYarnApplicationDetails> detailsStore,
                                PollingScmProxy scmProxy,
                                LDBYarnUsageManager yarnUsageManager) {
    // Test defaults: 600000 ms executing expiry, 100 executing applications, 100 completed ids,
    // 100000 ms RM info lifetime, 100 RM services, 100 held JHS jobs per service and 2 usage
    // partitions.
    this(null, tstore, applicationsStore, detailsStore,
         YarnCounterDescription.getDefaultCounterDescriptions(), new Duration(600000),
         100, 1000, 10, Constants.DEFAULT_YARN_WORKLOAD_ATTRIBUTES,
         Constants.DEFAULT_YARN_SINGLE_APPLICATION_ATTRIBUTES, 100, new Duration(100000), 100, 100, scmProxy, yarnUsageManager,
         new Duration(Constants.DEFAULT_JOB_HISTORY_INITIAL_POLLING_WINDOW),
         new Duration(Constants.DEFAULT_RESOURCE_MANAGER_INITIAL_POLLING_WINDOW),
         2, new Duration(Constants.DEFAULT_YARN_APP_USAGE_UPDATE_WINDOW_MS));
  }

  /**
   * Constructs a new yarn application manager providing persistence via the provided
   * stores and using the given list of counter descriptions.  All other settings are
   * read from the given configuration.
   *
   * @param counterWriter where to report work counters
   * @param tstore time series store used by parent class
   * @param applicationsStore the store for persisting applications to disk and being
   *        able to read them back.
   * @param detailsStore the store for persisting details about applications to disk and
   *        being able to read them back.
   * @param counterDescriptions the list of primary counter descriptions.
   * @param cmonConf the configuration the remaining settings are taken from
   * @param scmProxy the PollingScmProxy used for visibility checks
   * @param yarnUsageManager the LDBYarnUsageManager where application usage metadata is stored
   */
  public YarnApplicationManager(PeriodicCounterWriter counterWriter,
                                TimeSeriesStore tstore,
                                LDBWorkSummaryStore<YarnApplication, AvroYarnApplication> applicationsStore,
                                LDBWorkDetailsStore<AvroYarnApplicationDetails> detailsStore,
                                List<YarnCounterDescription> counterDescriptions,
                                CMONConfiguration cmonConf,
                                PollingScmProxy scmProxy,
                                LDBYarnUsageManager yarnUsageManager) {
    this(counterWriter, tstore, applicationsStore, detailsStore, counterDescriptions,
         cmonConf.getYarnExecutingApplicationsExpirationDuration(),
         cmonConf.getMaxYarnExecutingApplicationsInMemory(),
         cmonConf.getMaxPointsBeforeCalculatingHistogramBins(),
         cmonConf.getMaxHistogramBins(),
         cmonConf.getYarnWorkloadAttributes(),
         cmonConf.getYarnSingleApplicationAttributes(),
         cmonConf.getMaxYarnCompletedApplicationsInMemory(),
         cmonConf.getMaxMrAppInfoFromRmDurationInMemory(),
         cmonConf.getMaxMrAppInfoFromRmInMemory(),
         cmonConf.getMaxMrAppInfoFromJhsInMemory(),
         scmProxy, yarnUsageManager,
        cmonConf.getJobHistoryInitialPollingWindow(),
        cmonConf.getResourceManagerInitialPollingWindow(),
        cmonConf.getMaxPartitionsToUpdateForYarnAppUsage(),
        cmonConf.getYarnAppUsageUpdateWindow());
  }

  /**
   * Constructs a new yarn application manager providing persistence via the provided
   * stores and using the given list of counter descriptions.  Applications that are
   * running for longer than the provided executingApplicationsExpirationDuration will
   * be expired and no longer returned from getExecutingApplications.
   *
   * @param counterWriter where to report work counters
   * @param tstore time series store used by parent class
   * @param applicationsStore the store for persisting applications to disk and being
   *                          able to read them back.
   * @param detailsStore the store for persisting details about applications to disk and
   *                     being able to read them back.
   * @param counterDescriptions the list of primary counter descriptions.
   * @param executingApplicationsExpirationDuration after which applications that are
   *                                                still running will no longer be returned from getExecutingApplications
   * @param maxExecutingApplicationsInMemory maximum number of executing applications to
   *                                         keep in memory.
   * @param maxPointsBeforeCalculatingBins histogram percentile calculation target
   * @param maxBins maximum number of bins returned from histograms in results
   * @param defaultWorkloadAttributes the list of attributes to report in workload histograms.
   * @param defaultSingleApplicationAttributes the list of attributes to report in non-workload histograms.
   * @param maxCompletedApplicationsInMemory maximum number of recently completed application ids
   *                                         kept in memory.
   * @param maxMrAppInfoFromRmDurationInMemory how long resource manager app info is kept in memory
   * @param maxMrAppInfoFromRmInMemory maximum number of services with resource manager app info in memory
   * @param maxMrAppInfoFromJhsInMemory maximum number of incomplete JHS jobs per service held in memory
   * @param scmProxy the PollingScmProxy used for visibility checks
   * @param yarnUsageManager the LDBYarnUsageManager where application usage metadata is stored
   * @param initalJhsPollingWindow initial job history server polling window
   * @param initialRmPollingWindow initial resource manager polling window
   * @param maxPartitionsToUpdateForUsage maximum number of partitions to read in on single usage update
   * @param yarnAppUsageUpdateWindow how far back completed applications may get usage updates
   */
  public YarnApplicationManager(PeriodicCounterWriter counterWriter,
                                TimeSeriesStore tstore,
                                LDBWorkSummaryStore<YarnApplication, AvroYarnApplication> applicationsStore,
                                LDBWorkDetailsStore<AvroYarnApplicationDetails> detailsStore,
                                List<YarnCounterDescription> counterDescriptions,
                                Duration executingApplicationsExpirationDuration,
                                int maxExecutingApplicationsInMemory,
                                int maxPointsBeforeCalculatingBins,
                                int maxBins,
                                ImmutableSet<String> defaultWorkloadAttributes,
                                ImmutableSet<String> defaultSingleApplicationAttributes,
                                int maxCompletedApplicationsInMemory,
                                Duration maxMrAppInfoFromRmDurationInMemory,
                                int maxMrAppInfoFromRmInMemory,
                                int maxMrAppInfoFromJhsInMemory,
                                PollingScmProxy scmProxy,
                                LDBYarnUsageManager yarnUsageManager,
                                Duration initalJhsPollingWindow,
                                Duration initialRmPollingWindow,
                                int maxPartitionsToUpdateForUsage,
                                Duration yarnAppUsageUpdateWindow) {
    super(counterWriter, tstore, Work.WorkType.YARN_APPLICATION);

    Preconditions.checkNotNull(applicationsStore);
    Preconditions.checkNotNull(detailsStore);
    Preconditions.checkNotNull(counterDescriptions);
    Preconditions.checkNotNull(executingApplicationsExpirationDuration);
    Preconditions.checkNotNull(defaultWorkloadAttributes);
    Preconditions.checkNotNull(defaultSingleApplicationAttributes);
    Preconditions.checkNotNull(scmProxy);

    // Create attribute getter
    YarnApplicationAttributeGetter getter = new YarnApplicationAttributeGetter();
    ImmutableList<AnalysisRule<AvroYarnApplicationDetails>> analysisRules = WorkItemUtils.generateAnalysisRulesForYARN();
    detailsManager = new WorkDetailsManager<AvroYarnApplicationDetails>(
        analysisRules,
        YarnApplicationFilterHandlerFactory.getPredefinedFilterPredicates());

    FilterHandlerFactory<YarnApplication> filterHandlerFactory =
        YarnApplicationFilterHandlerFactory.buildYarnApplicationFilterHandlerFactory(
            detailsManager,
            getter,
            defaultWorkloadAttributes,
            defaultSingleApplicationAttributes,
            counterDescriptions);

    this.applicationsStore = applicationsStore;
    this.detailsStore = detailsStore;
    this.scmProxy = scmProxy;
    // This is a size-bounded cache. Once it is full, older ids are evicted, and an application
    // seen again after eviction would be persisted again.
    this.recentlyCompletedApplications = CacheBuilder.newBuilder().maximumSize(maxCompletedApplicationsInMemory).<String, Boolean>build().asMap();

    converter = new YarnApplicationConverter(counterDescriptions);

    super.initialize(MonitoringTypes.YARN_APPLICATION_ENTITY_TYPE,
                     filterHandlerFactory,
                     getter,
                     maxPointsBeforeCalculatingBins,
                     maxBins,
                     maxExecutingApplicationsInMemory,
                     executingApplicationsExpirationDuration,
                     applicationsStore);

    // Progress maps per service use the same eviction settings as the executing work items from
    // the parent class. For that reason this line must come after super.initialize.
    this.executingMrProgressMap = this.<ConcurrentMap<String, AvroMapReduceProgressDetail>>newExecutingWorkItemCache().asMap();

    //initialized cache for mr app info from the resource manager
    this.mrAppInfoFromRM = CacheBuilder.newBuilder().expireAfterWrite(
        maxMrAppInfoFromRmDurationInMemory.getMillis(), TimeUnit.MILLISECONDS).maximumSize(maxMrAppInfoFromRmInMemory).<String, Map<String, MrAppInfoFromRm>>build().asMap();
    incompleteJhsJobs = Multimaps.synchronizedMultimap(HashMultimap.<String, AvroYarnApplicationDetails>create());
    this.maxMrAppInfoFromJhsInMemory = maxMrAppInfoFromJhsInMemory;

    rmPollerCurrentWindowEnd = Maps.newConcurrentMap();

    this.yarnUsageManager = Preconditions.checkNotNull(yarnUsageManager);

    // This needs applicationsStore to be set. It scans the store once at construction time.
    initializeRecentlyCompletedApps(initalJhsPollingWindow, initialRmPollingWindow);

    this.maxPartitionsToUpdateForUsage = maxPartitionsToUpdateForUsage;
    this.yarnAppUsageUpdateWindow = yarnAppUsageUpdateWindow;
  }

  /**
   * Load cache with completed yarn applications stored within the longer of the two
   * initial polling windows, so that applications polled again from JHS or the RM are
   * not persisted twice.
   */
  private void initializeRecentlyCompletedApps(Duration jhsPollingWindow, Duration rmPollingWindow) {
    // The longer of the two windows is used, so that any application either poller may fetch again
    // is already marked as completed.
    Duration maxPollingWindow = jhsPollingWindow.isLongerThan(rmPollingWindow)
        ? jhsPollingWindow : rmPollingWindow;
    Instant endTime = Instant.now();
    int count = 0;

    LDBWorkSummaryTable.WorkIterator<YarnApplication, AvroYarnApplication> appIter = null;
    try {
      // The start time is now minus the longer window. For example, with windows of 1h and 6h, the
      // applications stored in the last 6h are loaded.
      appIter = applicationsStore.getSummaryIterator(endTime.minus(maxPollingWindow), endTime, false, false);
      while (appIter.hasNext()) {
        YarnApplication ya = appIter.next();
        // Null entries from the iterator are skipped and not counted.
        if (ya != null) {
          recentlyCompletedApplications.put(ya.getId(), Boolean.TRUE);
          count += 1;
        }
      }
    } finally {
      if (appIter != null) {
        appIter.close();
      }
    }

    THROTTLED_LOG.info("Loaded " + count + " applications into recently completed cache.");
  }

  /**
   * Updates in-memory cache of application info from Resource Manager.  This cache
   * can be configured for max size and time that records are kept in memory.
   * The tags and the allocated memory and vcore seconds from RM are later set on
   * the MapReduce jobs completed in JHS.
   *
   * @param apps to cache in memory
   * @param serviceName of resource manager service
   * @param endTime of current resource manager polling window
   */
  public synchronized void updateMrAppInfoFromRm(List<ResourceManagerPolledAppInfo.Application> apps,
                                                 String serviceName, Instant endTime) {
    Preconditions.checkNotNull(apps);
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(endTime);

    // Since jobs complete in rm and then only sometime later in JHS, get previous set of app info for this service
    Map<String, MrAppInfoFromRm> appsForService = mrAppInfoFromRM.get(serviceName);
    if (appsForService == null) {
      // Important that this map is expandable
      appsForService = Maps.newHashMap();
    } else {
      // Make a copy since this may be cached in the Map.
      appsForService = Maps.newHashMap(appsForService);
    }

    for (ResourceManagerPolledAppInfo.Application app : apps) {
      appsForService.put(app.id, new MrAppInfoFromRm(app));
    }
    // Writing the map back also renews the cache's expire-after-write timer for this service.
    mrAppInfoFromRM.put(serviceName, appsForService);

    // We need to be able to detect jobs too old to look up in rm
    rmPollerCurrentWindowEnd.put(serviceName, endTime);
  }

  /**
   * Updates the manager's internal state with a list of executing applications
   * retrieved from the yarn service crawler for the named yarn service.  The
   * summaries and details replace the previous ones kept for that service.
   *
   * @param serviceName the name of the yarn service as defined in the YARN services model
   * @param applications a List of AvroYarnApplicationDetails members corresponding to
   *                     the executing applications
   * @param updateUsage whether to update usage metadata of running applications
   */
  public void updateExecutingApplications(String serviceName, List<AvroYarnApplicationDetails> applications, boolean updateUsage) {
    Preconditions.checkNotNull(applications);

    Instant start = new Instant();
    int numExecutingApplications = 0;
    Map<String, YarnApplication> summaries = Maps.newHashMap();
    Map<String, AvroYarnApplicationDetails> details = Maps.newHashMap();

    numExecutingApplications += applications.size();
    for (AvroYarnApplicationDetails appDetails : applications) {
      AvroYarnApplication application = appDetails.getApplication();
      application.setSyntheticAttributes(Maps.<String, String>newHashMap());
      YarnApplication yarnApp = new YarnApplication(application);
      summaries.put(yarnApp.getId(), yarnApp);
      details.put(yarnApp.getId(), appDetails);

      if (updateUsage && Objects.equal(application.getRmAppState(), "RUNNING")) {
        yarnUsageManager.updateExecutingAppMetadata(appDetails);
      }
    }

    // Summaries and details for a service are swapped as a pair under the lock, so readers never
    // see one map newer than the other.
    synchronized(this) {
      executingSummariesMap.put(serviceName, summaries);
      executingDetailsMap.put(serviceName, details);

      // Remove apps that are no longer running from executingMrProgressMap.  The map
      // containing job progress information is used to add this information to
      // details requested for running jobs only.
      Map<String, AvroMapReduceProgressDetail> appsProgressForService = executingMrProgressMap.get(serviceName);
      if(null != appsProgressForService) {
        // Progress entries whose application is no longer reported as executing are pruned. Their
        // progress would otherwise stay until the cache evicts it.
        Set<String> appIdsToRemoveFromRunning = Sets.difference(appsProgressForService.keySet(), details.keySet());
        appsProgressForService.keySet().removeAll(appIdsToRemoveFromRunning);
      }
    }

    // No need to persist these since they're not completed.
    numExecutingApplicationsHistogram.update(numExecutingApplications);
    updateExecutingApplicationsDurationHistogram.update(new Duration(start, null).getMillis());
  }

  public static enum CompletedAppSource {
    JOBHISTORY,
    RESOURCEMANAGER
  }

  /**
   * Updates the manager's internal state with a list of completed applications
   * retrieved from the yarn service crawler for the named yarn service.  Completed
   * applications are persisted with their details and removed from the manager's
   * executing application summaries, details and progress.
   *
   * @param serviceName the name of the yarn service as defined in the YARN services
   *                    model
   * @param applications a List of AvroYarnApplicationDetails members corresponding to
   *                     the completed applications
   * @param completedAppSource where the completed applications were retrieved from
   * @param updateUsage whether to update usage metadata of the completed applications
   */
  public void updateCompletedApplications(String serviceName,
                                   List<AvroYarnApplicationDetails> applications,
                                   CompletedAppSource completedAppSource,
                                   boolean updateUsage) {
    Preconditions.checkNotNull(applications);

    Instant start = new Instant();
    int numCompletedApplications = 0;

    // The whole read-copy-modify-write of the per-service maps runs under one lock. A concurrent
    // executing update therefore cannot be lost between the read and the write back.
    synchronized(this) {
      // Important that this map is expandable
      Map<String, YarnApplication> previousSummaries = executingSummariesMap.get(serviceName);
      Map<String, YarnApplication> editableSummaries;
      if (previousSummaries != null) {
        editableSummaries = Maps.newHashMap(previousSummaries);
      } else {
        editableSummaries = Maps.newHashMap();
      }

      // Important that this map is expandable
      Map<String, MrAppInfoFromRm> appsForService = mrAppInfoFromRM.get(serviceName);
      if (appsForService != null) {
        // Make a copy since this may be cached in the Map.
        appsForService = Maps.newHashMap(appsForService);
      } else {
        appsForService = Maps.newHashMap();
      }

      Map<String, AvroYarnApplicationDetails> previousDetails = executingDetailsMap.get(serviceName);
      Map<String, AvroYarnApplicationDetails> editableDetails;
      if (previousDetails != null) {
        editableDetails = Maps.newHashMap(previousDetails);
      } else {
        editableDetails = Maps.newHashMap();
      }

      // Progress of finished applications is removed from this map directly.
      Map<String, AvroMapReduceProgressDetail> editableProgress = executingMrProgressMap.get(serviceName);

      numCompletedApplications += applications.size();
      for (AvroYarnApplicationDetails appDetails : applications) {
        handleCompletedApplication(appDetails, serviceName, appsForService, editableDetails, editableSummaries, editableProgress, updateUsage);
      }

      // For this service, try to handle cached yarn jobs that couldn't be updated with
      // mr app info from RM
      if (completedAppSource == CompletedAppSource.JOBHISTORY && incompleteJhsJobs.containsKey(serviceName)) {
        // Pull out into separate list so we can modify underlying map and this at the same time
        List<AvroYarnApplicationDetails> incompleteJhsJobsForService = Lists.newArrayList(incompleteJhsJobs.get(serviceName));

        // As long as we've got the global lock, safely remove
        incompleteJhsJobs.removeAll(serviceName);
        for (AvroYarnApplicationDetails appDetails : incompleteJhsJobsForService) {
          handleCompletedApplication(appDetails, serviceName, appsForService, editableDetails, editableSummaries, editableProgress, updateUsage);
        }
      }

      // Write out the new versions of the maps, still under the lock in which the
      // previous versions were read.
      executingSummariesMap.put(serviceName, editableSummaries);
      executingDetailsMap.put(serviceName, editableDetails);
      // Putting the map back also drops RM info that matched jobs in this batch.
      mrAppInfoFromRM.put(serviceName, appsForService);
    }

    numCompletedApplicationsHistogram.update(numCompletedApplications);
    updateCompletedApplicationsDurationHistogram.update(new Duration(start, null).getMillis());
  }

  /**
   * Some MR Jobs are being picked up from JHS before they are considered in a window from RM.  These
   * incomplete jobs will not be persisted to disk but will be maintained in memory until an update
   * is received from RM.  What we have here is a few heuristics for which jobs can wait on a
   * complete update from rm, and also an overall threshold on the number of jobs held in memory
   *
   * @return true if the completed job should be held in memory because it's missing mr app info
   */
  @VisibleForTesting
  boolean shouldPutInIncompleteJhsCache(String completedJobId, String serviceName,
                                        Map<String, MrAppInfoFromRm> mrAppInfo, Long jobEndTimeMs) {
    // Check if we've already got a lot of missing jobs
    if (incompleteJhsJobs.containsKey(serviceName) && incompleteJhsJobs.get(serviceName).size() >= maxMrAppInfoFromJhsInMemory) {
      THROTTLED_LOG.warn("Evicting " + completedJobId + " from in-memory cache because there are too many jobs");
      return false;
    }

    // Check if this job is recent enough to find in the rm poller
    if (!mrAppInfo.containsKey(completedJobId) && (!rmPollerCurrentWindowEnd.containsKey(serviceName) ||
      rmPollerCurrentWindowEnd.get(serviceName).isBefore(jobEndTimeMs))) {
      return true; // Not finding one from the rm poller and knowing it might not get there yet
    }

    // Persist as though this record will never get mr app info
    return false;
  }

  /**
   * Update mr job attribute with the application tags and resource utilization from
   * resource manager.  This is typically called immediately before persisting the job
   * summary.
   */
  @VisibleForTesting
  void updateMrJobWithRmInfo(AvroYarnApplication mrJob, MrAppInfoFromRm rmInfo) {
    if (rmInfo.applicationTags != null) {
      // Tags are split on commas exactly as they come. A tag string of "a,b" becomes the list [a,
      // b], with no trimming. A null tag string leaves the job's existing tags unchanged.
      mrJob.setApplicationTags(Arrays.asList(rmInfo.applicationTags.split(",")));
    }
    // Memory and vcore seconds are copied even when null.
    mrJob.setAllocatedMemorySeconds(rmInfo.memorySeconds);
    mrJob.setAllocatedVcoreSeconds(rmInfo.vcoreSeconds);
  }

  private void handleCompletedApplication(AvroYarnApplicationDetails appDetails,
                                          String serviceName,
                                          Map<String, MrAppInfoFromRm> appsForService,
                                          Map<String, AvroYarnApplicationDetails> editableDetails,
                                          Map<String, YarnApplication> editableSummaries,
                                          Map<String, AvroMapReduceProgressDetail> editableProgress,
                                          boolean updateUsage) {
    AvroYarnApplication application = appDetails.getApplication();

    Instant endTime = new Instant(application.getEndTimeMs());
    // Applications outside the acceptance window are only counted and logged. They are not
    // persisted, not marked as completed, and not removed from the executing maps.
    if (ENFORCE_ACCEPTANCE_WINDOW && AgentMessageServiceHandler.isOutsideAcceptanceWindow(endTime)) {
      THROTTLED_LOG.warn("YARN app: " + application.getId() + " with endTime " + new Instant(application.getEndTimeMs()) + " is outside acceptance window.");
      outsideWindowApplications.inc();
      return;
    }

    // The duplicate check comes after the acceptance window check. An application already
    // persisted, whether from JHS, RM or an earlier run loaded at startup, is never persisted
    // twice.
    if (recentlyCompletedApplications.containsKey(application.getId())) {
      return; // Already persisted - stop.
    }

    // The id under which the application may still be tracked as executing.
    String completedId = jobToApplicationId(application.getId());

    // MapReduce jobs from the job history server need the info from RM.
    if (application.getId().startsWith(JOB_PREFIX)) {
      // Jobs that RM may not have reported yet are held in memory instead of being
      // persisted now.
      if (shouldPutInIncompleteJhsCache(completedId, serviceName, appsForService, application.getEndTimeMs())) {
        // The job is neither persisted nor marked as recently completed. It is retried on the next
        // JOBHISTORY update for this service, after newer RM info may have arrived.
        incompleteJhsJobs.put(serviceName, appDetails);
        return;
      }

      // Now look for rm obs
      MrAppInfoFromRm yarnApp = appsForService.get(completedId);
      if (yarnApp == null) {
        THROTTLED_LOG.warn("Failed to find RM info for " + completedId + ". Will persist with missing fields");
      } else {
        // The RM info is no longer needed once it has been matched to the job
        appsForService.remove(completedId);

        updateMrJobWithRmInfo(application, yarnApp);
      }
    }

    YarnApplication applicationToPersist = new YarnApplication(application);

    ImmutableMap<String, String> syntheticAttributes = processDetailedObject(serviceName, appDetails);
    // This must run after analysis, because it reads the synthetic attributes produced by
    // processDetailedObject.
    syntheticAttributes = updateUserIfNeeded(application, syntheticAttributes);
    application.setSyntheticAttributes(syntheticAttributes);

    // The id is marked before the stores are written. If persisting throws, the application is
    // still treated as done and is not retried.
    recentlyCompletedApplications.put(applicationToPersist.getId(), Boolean.TRUE);
    applicationsStore.persistSummary(applicationToPersist);
    detailsStore.persistDetails(applicationToPersist, appDetails);

    // Update counters
    updateWorkCounters(converter.from(application));

    editableSummaries.remove(completedId);
    editableDetails.remove(completedId);
    // Progress may not exist yet for this service if the application master was never polled.
    if(null != editableProgress) {
      editableProgress.remove(completedId);
    }
    if (updateUsage) {
      yarnUsageManager.updateCompletedAppMetadata(appDetails);
    }
  }

  /**
   * Updates the user of an application to the sentry principal.
   *
   * @param application to update
   * @param syntheticAttributes containing sentry attribute
   * @return updated synthetic attributes with original user
   */
  @VisibleForTesting
  ImmutableMap<String, String> updateUserIfNeeded(AvroYarnApplication application, ImmutableMap<String, String> syntheticAttributes) {
    // With no sentry subject attribute, both the user and the attributes are returned unchanged.
    if (!syntheticAttributes.containsKey("hive_sentry_subject_name")) {
      return syntheticAttributes;
    }
    String originalUser = application.getUser();
    application.setUser(syntheticAttributes.get("hive_sentry_subject_name"));
    // If the original user is null, the ImmutableMap builder throws.
    return ImmutableMap.<String, String>builder().putAll(syntheticAttributes).put("original_user", originalUser).build();
  }

  @Override
  protected ImmutableMap<String, String> processDetailedObject(String serviceName, AvroYarnApplicationDetails details) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(details);

    Instant startAnalysis = Instant.now();
    // Progress is attached before the analysis rules run, so rules can read it. For completed
    // applications whose progress is already gone, the field is set to null.
    updateWithMrProgressIfPossible(serviceName, details);
    ImmutableMap<String, String> syntheticAttributes = detailsManager.process(details);
    analysisTimeHistogram.update(new Duration(startAnalysis, null).getMillis());
    return syntheticAttributes;
  }

  /**
   * Retrieve currently executing yarn applications visible to the given user.
   *
   * @see com.wellerix.cmon.firehose.AbstractWorkManager#getExecutingWork
   */
  public WorkResponse<YarnApplication> getExecutingApplications(Instant startTime,
                                     Instant endTime,
                                     int offset,
                                     int limit,
                                     String filter,
                                     String serviceName,
                                     String user) {
    Instant start = new Instant();

    WorkVisibilitySettings visibilitySettings = convertNozzleCallParamsToVisibilitySettings(user, serviceName);
    WorkResponse<YarnApplication> ret = super.getExecutingWork(startTime, endTime, offset, limit, filter, visibilitySettings, user);

    getExecutingApplicationsDurationHistogram.update(new Duration(start, null).getMillis());

    return ret;
  }

  public WorkResponse<YarnApplication> getCompletedApplications(Instant startTime, Instant endTime,
                                 int offset, int limit, String filter,
                                 String serviceName, String user,
                                 AvroHistogramsRequest histogramsRequest,
                                 String encodedContinuationInfo) {
    Preconditions.checkNotNull(startTime);
    Preconditions.checkNotNull(endTime);
    Preconditions.checkArgument(offset >= 0);
    Preconditions.checkArgument(limit > 0);

    GenericHistograms<YarnApplication> histograms = null;

    WorkResponse<YarnApplication> oldResponse = null;
    // A continuation key that is unknown or expired yields null, and the query then restarts
    // without the earlier histograms.
    if (encodedContinuationInfo != null) {
      oldResponse = oldResponsesMap.get(encodedContinuationInfo);
    }

    Instant start = new Instant();

    BooleanFilterHandler<YarnApplication> filterHandler = null;
    try {
      filterHandler = parseFilterHandler(filter);
      histograms = initializeHistograms(histogramsRequest, (oldResponse == null ? null :
        oldResponse.getHistograms()));
    } catch (QueryException e) {
      // Filter is not parsable so we give up
      WorkResponse<YarnApplication> ret = new WorkResponse<YarnApplication>();
      ret.getErrors().add(e.getMessage(filter));
      return ret;
    }

    WorkVisibilitySettings visibilitySettings = convertNozzleCallParamsToVisibilitySettings(user, serviceName);

    WorkResponse<YarnApplication> response = super.getCompletedWorkInternal(startTime,
                                                             endTime,
                                                             offset,
                                                             limit,
                                                             filterHandler,
                                                             visibilitySettings,
                                                             user,
                                                             histograms,
                                                             false,
                                                             oldResponse,
                                                             applicationsStore);

    getCompletedApplicationsDurationHistogram.update(new Duration(start, null).getMillis());
    applicationsScanned.update(response.getScanned());

    return response;
  }

  /**
   * Find application details by applicationId.  This first searches the work details
   * store for match, then looks for any executing applications with detail attached
   * already sitting in the in-memory executing applications map.  If not found, there
   * are no details for that application.
   */
  public Map<String, AvroYarnApplicationDetails> getApplicationDetails(List<String> applicationIds, String user, boolean isAdminUser) {
    Preconditions.checkNotNull(applicationIds);

    Instant start = new Instant();
    // Check auth on this call
    final WorkVisibilitySettings visibilitySettings = getVisibilitySettings(user, isAdminUser, scmProxy.getScmDescriptor());
    Map<String, AvroYarnApplicationDetails> ret = Maps.newHashMap();

    for(String applicationId : applicationIds) {
      // Stored details take priority over executing ones. A missing application simply leaves no
      // entry in the result.
      AvroYarnApplicationDetails completedApp = detailsStore.getDetails(applicationId);
      if (completedApp != null) {
        // Check auth for application details, only return them if they're allowed.
        YarnApplication yarnApp = new YarnApplication(completedApp.getApplication());
        if (visibilitySettings.includeWorkItem(yarnApp, user)) {
          ret.put(completedApp.getApplication().getId(), completedApp);
        }
      } else {
        // If the completed application was not found, try to find in executing
        synchronized(this) {
          // Search the executing details of every service
          for (Map.Entry<String, Map<String, AvroYarnApplicationDetails>> entry
            : executingDetailsMap.entrySet()) {
            Map<String, AvroYarnApplicationDetails> serviceSpecificMap = entry.getValue();
            AvroYarnApplicationDetails executingApp = serviceSpecificMap.get(applicationId);
            if (executingApp != null) {
              // Check auth for application details, only return them if they're allowed.
              YarnApplication yarnApp = new YarnApplication(executingApp.getApplication());
              if (visibilitySettings.includeWorkItem(yarnApp, user)) {
                ret.put(executingApp.getApplication().getId(), executingApp);
                // This fills in fresh progress on the shared in-memory details object.
                updateWithMrProgressIfPossible(entry.getKey(), executingApp);
              }
              // The search stops at the first service holding this id, even when the user may not
              // see that application.
              break;
            }
          }
        }
      }
    }

    getDetailsDurationHistogram.update(new Duration(start, null).getMillis());

    return ret;
  }

  /**
   * Returns information about the stores such as the oldest work summary and details
   * stored.  The newest times are the current time.
   */
  public GetStoredWorkInfoResponse getStoredApplicationInfo() {
    GetStoredWorkInfoResponse ret = new GetStoredWorkInfoResponse();
    // The newest summary and details times are always the current time, not read from the stores.
    ret.setNewestSummaryTimeMs(new Instant().getMillis());
    ret.setOldestSummaryTimeMs(applicationsStore.getOldestWorkSummaryStored().getMillis());
    ret.setNewestDetailsTimeMs(new Instant().getMillis());
    ret.setOldestDetailsTimeMs(detailsStore.getOldestDetailsStored().getMillis());

    return ret;
  }

  public void reportState(PrintWriter writer) {
    reportState(writer, applicationsStore, detailsStore);
  }

  @Override
  protected Instant getOldestDetailsStored() {
    GetStoredWorkInfoResponse storedInfo = getStoredApplicationInfo();
    return new Instant(storedInfo.getOldestDetailsTimeMs());
  }

  /**
   * Replaces the leading "job_" prefix with "application_" prefix so the job id can be
   * compared against YARN application ids.
   *
   * @param jobId the job id to replace the leading job_ prefix
   * @return the jobId string with job_ prefix replaced by application_ or the original
   *         string if the prefix doesn't match.
   */
  @VisibleForTesting
  String jobToApplicationId(String jobId) {
    Preconditions.checkNotNull(jobId);
    if (jobId.startsWith(JOB_PREFIX)) {
      // The replacement is safe because the prefix was just checked to be present and contains no
      // regex metacharacters.
      return jobId.replaceFirst(JOB_PREFIX, APP_PREFIX);
    }

    return jobId;
  }

  /**
   * Updates the application data structures with the latest MapReduce progress
   * information obtained from a YARN service crawler during a collection cycle.
   *
   * @param yarnServiceName the name of the YARN service whose yarn application crawler
   *        obtained the job information
   * @param appId the id of the application associated with the jobInfo results.
   * @param jobInfo the job information from the MapReduce application master
   */
  public void updateExecutingApplication(String yarnServiceName, String appId, MapReduceApplicationMasterJobInfo jobInfo) {
    Preconditions.checkNotNull(yarnServiceName);
    Preconditions.checkNotNull(appId);
    Preconditions.checkNotNull(jobInfo);
    // jobInfo.retrievalDuration is also read below and must not be null.
    Preconditions.checkNotNull(jobInfo.job);

    AvroMapReduceProgressDetail progressDetail = AvroMapReduceProgressDetail.newBuilder()
        .setMapsTotal(jobInfo.job.mapsTotal)
        .setMapsCompleted(jobInfo.job.mapsCompleted)
        .setReducesTotal(jobInfo.job.reducesTotal)
        .setReducesCompleted(jobInfo.job.reducesCompleted)
        .setMapProgress(jobInfo.job.mapProgress)
        .setReduceProgress(jobInfo.job.reduceProgress)
        .setMapsPending(jobInfo.job.mapsPending)
        .setMapsRunning(jobInfo.job.mapsRunning)
        .setReducesPending(jobInfo.job.reducesPending)
        .setReducesRunning(jobInfo.job.reducesRunning)
        .setUberized(jobInfo.job.uberized)
        .setDiagnostics(jobInfo.job.diagnostics)
        .setNewReduceAttempts(jobInfo.job.newReduceAttempts)
        .setRunningReduceAttempts(jobInfo.job.runningReduceAttempts)
        .setFailedReduceAttempts(jobInfo.job.failedReduceAttempts)
        .setKilledReduceAttempts(jobInfo.job.killedReduceAttempts)
        .setSuccessfulReduceAttempts(jobInfo.job.successfulReduceAttempts)
        .setNewMapAttempts(jobInfo.job.newMapAttempts)
        .setRunningMapAttempts(jobInfo.job.runningMapAttempts)
        .setFailedMapAttempts(jobInfo.job.failedMapAttempts)
        .setKilledMapAttempts(jobInfo.job.killedMapAttempts)
        .setSuccessfulMapAttempts(jobInfo.job.successfulMapAttempts)
        .setRetrievalDurationMillis(jobInfo.retrievalDuration.getMillis())
        .setTrackingUrl(jobInfo.trackingUrl)
        .build();

    // Only hold the lock while we update the in-memory data structures.
    synchronized(this) {
      ConcurrentMap<String, AvroMapReduceProgressDetail> serviceDetailsMap = executingMrProgressMap.get(yarnServiceName);
      // The map is created under the lock, so two concurrent crawler updates cannot each install a
      // separate map and lose an entry.
      if (null == serviceDetailsMap) {
        // No progress map for this service yet, so create one here.
        serviceDetailsMap = this.<AvroMapReduceProgressDetail>newExecutingWorkItemCache().asMap();
        executingMrProgressMap.put(yarnServiceName, serviceDetailsMap);
      }

      serviceDetailsMap.put(appId, progressDetail);
    }
  }

  /**
   * Attempt to update the details passed in with new MapReduce job progress
   * information.  This information isn't available for completed applications but for
   * ones currently running in the executing applications map, yarn service crawlers
   * fetch this information and insert it into the appropriate Map used by this method.
   * We'll use that to update the details if we can.
   *
   * @param serviceName The name of the yarn service
   * @param details The application details to be updated with job progress information
   *        available from the MRAppMaster clients.
   */
  private void updateWithMrProgressIfPossible(String serviceName, AvroYarnApplicationDetails details) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(details);

    Map<String, AvroMapReduceProgressDetail> serviceDetailsMap = executingMrProgressMap.get(serviceName);

    if (null != serviceDetailsMap) {
      details.setMrProgress(serviceDetailsMap.get(details.getApplication().getId()));
    }
  }

  @VisibleForTesting
  protected Map<String, AvroMapReduceProgressDetail> getMapReduceProgress(String serviceName) {
    Preconditions.checkNotNull(serviceName);
    return executingMrProgressMap.get(serviceName);
  }

  public LDBYarnUsageManager getYarnUsageManager() {
    return yarnUsageManager;
  }

  @VisibleForTesting
  ConcurrentMap<String, Boolean> getRecentlyCompletedApplications() {
    return recentlyCompletedApplications;
  }

  /**
   * Updates the stored summaries of completed applications with the given usage,
   * keyed by application id.  Only applications that ended within the usage update
   * window are updated.
   */
  public synchronized void updateCompletedAppsUsage(Map<String, AvroYarnAppUsage> usage) {
    Preconditions.checkNotNull(usage);
    Instant start = Instant.now();
    // An empty batch returns early, because the min and max end times below would otherwise stay
    // null.
    if (usage.isEmpty()) {
      return;
    }

    Instant minEndTime = null;
    Instant maxEndTime = null;
    for (AvroYarnAppUsage apps : usage.values()) {
      Instant endTime = new Instant(apps.getEndTimeMs());
      if (minEndTime == null || endTime.isBefore(minEndTime)) {
        minEndTime = endTime;
      }

      if (maxEndTime == null || endTime.isAfter(maxEndTime)) {
        maxEndTime = endTime;
      }
    }

    // Usage is only applied to applications that ended after now minus yarnAppUsageUpdateWindow.
    // If even the newest end time in the batch is older than that, nothing is scanned. If only the
    // oldest is older, the scan start is clamped to the cutoff, so older applications in the batch
    // are skipped silently.
    Instant lastAllowedEndTime = start.minus(yarnAppUsageUpdateWindow);
    if (maxEndTime.isBefore(lastAllowedEndTime)) {
      LOG.warn("Not updating any YARN app usage because last allowed end time is : " + lastAllowedEndTime + " and max end time is : " + maxEndTime);
      return;
    }

    if (minEndTime.isBefore(lastAllowedEndTime)) {
      LOG.warn("Min end time " + minEndTime + " is before last allowed end time" + lastAllowedEndTime + ". Will use last allowed end time.");
      minEndTime = lastAllowedEndTime;
    }

    LOG.info("Getting apps from " + minEndTime + " to " + maxEndTime);

    int persisted = 0;
    LDBWorkSummaryTable.WorkIterator<YarnApplication, AvroYarnApplication> appIter = null;
    try {
      appIter = applicationsStore.getSummaryIterator(minEndTime, maxEndTime, false, false);
      while (appIter.hasNext()) {
        YarnApplication ya = appIter.next();
        if (ya == null) {
          continue;
        }

        AvroYarnApplication yarnApp = ya.getAvro();
        // Usage is keyed by application id, so stored MapReduce job ids ("job_...") are mapped to
        // "application_..." before the lookup.
        String appId = jobToApplicationId(yarnApp.getId());
        AvroYarnAppUsage appUsage = usage.get(appId);
        if (appUsage == null) {
          continue;
        }

        yarnApp.setContainerUsedMemorySeconds(appUsage.getUsedMemorySeconds());
        yarnApp.setContainerUsedCpuSeconds(appUsage.getUsedCpuSeconds());
        yarnApp.setContainerUsedVcoreSeconds(appUsage.getUsedVcoreSeconds());
        yarnApp.setContainerAllocatedMemorySeconds(appUsage.getAllocatedMemorySeconds());
        yarnApp.setContainerAllocatedVcoreSeconds(appUsage.getAllocatedVcoreSeconds());
        yarnApp.setContainerUsedMemoryMax(appUsage.getUsedMemoryMax());

        // The summary is rewritten in place. The partition limit bounds how much of the store a
        // single usage update may touch.
        applicationsStore.persistSummary(ya, maxPartitionsToUpdateForUsage);
        persisted++;
      }
    } finally {
      if (appIter != null) {
        appIter.close();
      }
    }

    Duration elapsed = new Duration(start, Instant.now());
    LOG.info("Received " + usage.size() + " applications with usage and updated "
        + persisted + " in " + elapsed.getMillis() + " msecs");
  }

  @Override
  protected TimeSeriesMetadataStore.TimeSeriesEntity findPoolEntity(YarnApplication app, TimeSeriesStore tstore) {
    TimeSeriesEntityRetriever poolRetriever = new TimeSeriesEntityRetriever(Work.WorkType.YARN_APPLICATION.getPoolType(), app.getServiceName(), app.getPool());
    return poolRetriever.get(tstore);
  }

  /**
   * Used to keep track of application info, specifically tags and allocated
   * resources, from resource manager.
   */
  public static class MrAppInfoFromRm {
    public final String applicationTags;
    public final Long memorySeconds;
    public final Long vcoreSeconds;

    /**
     * The tags and resource seconds are copied from the polled application, which is not kept.
     */
    public MrAppInfoFromRm(ResourceManagerPolledAppInfo.Application app) {
      this.applicationTags = app.applicationTags;
      this.memorySeconds = app.memorySeconds;
      this.vcoreSeconds = app.vcoreSeconds;
    }
  }
}
