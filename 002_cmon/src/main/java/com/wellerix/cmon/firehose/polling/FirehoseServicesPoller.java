package com.wellerix.cmon.firehose.polling;

import com.wellerix.cmf.CdhVersionUtils;
import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.SolrMetricsHelper;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.firehose.polling.hbase.HBaseConnectionManager;
import com.wellerix.cmon.firehose.polling.hbase.HBaseErasureCodeCanary;
import com.wellerix.cmon.firehose.polling.hbase.HbaseServiceStateFetcher;
import com.wellerix.cmon.firehose.polling.hbase.RegionHealthCanary;
import com.wellerix.cmon.firehose.polling.hbase.TableAndRegionInfoFetcher;
import com.wellerix.cmon.firehose.polling.hdfs.HdfsCacheStateUpdater;
import com.wellerix.cmon.firehose.polling.hdfs.HdfsCanary;
import com.wellerix.cmon.firehose.polling.hdfs.HdfsServiceStateFetcher;
import com.wellerix.cmon.firehose.polling.hive.HiveMetastoreCanary;
import com.wellerix.cmon.firehose.polling.impala.ImpalaServiceStateFetcher;
import com.wellerix.cmon.firehose.polling.impala.LlamaApplicationMasterStateFetcher;
import com.wellerix.cmon.firehose.polling.kafka.KafkaEntitiesInfoFetcher;
import com.wellerix.cmon.firehose.polling.kudu.KuduEntitiesInfoFetcher;
import com.wellerix.cmon.firehose.polling.mapreduce.JobTrackerMapLocalityCounters;
import com.wellerix.cmon.firehose.polling.mapreduce.MapReduceServiceStateFetcher;
import com.wellerix.cmon.firehose.polling.oozie.OozieServerStateFetcher;
import com.wellerix.cmon.firehose.polling.solr.SolrEntitiesInfoFetcher;
import com.wellerix.cmon.firehose.polling.yarn.YarnJobHistoryFetcher;
import com.wellerix.cmon.firehose.polling.yarn.YarnPollerSlidingWindowManager;
import com.wellerix.cmon.firehose.polling.yarn.YarnPollingUtilities;
import com.wellerix.cmon.firehose.polling.yarn.YarnResourceManagerFetcher;
import com.wellerix.cmon.firehose.polling.yarn.YarnServiceStateFetcher;
import com.wellerix.cmon.firehose.polling.yarn.YarnUsageAggregator;
import com.wellerix.cmon.firehose.polling.zookeeper.ZooKeeperCanary;
import com.wellerix.cmon.firehose.polling.zookeeper.ZooKeeperServiceStateFetcher;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerMode;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coordinates reading data from services and persisting it into the tstore. This
 * class is not extensible but the classes it coordinates are.
 */
public class FirehoseServicesPoller extends PeriodicEnterpriseService {
  private static final Logger LOG = LoggerFactory
      .getLogger(FirehoseServicesPoller.class);

  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(
      LOG, Duration.standardMinutes(15));

  // Configuration passed on to the polling tasks
  private final CMONConfiguration config;

  // The TSStore
  private final TimeSeriesStore tstore;

  // The SCM proxy
  private final PollingScmProxy scmProxy;

  // Configures the HTTP connections used by the polling tasks
  private final HttpConnectionConfigurator httpConnectionConfigurator;

  private final YarnApplicationManager yarnApplicationManager;

  // Sliding window which dictates what history period to fetch every time
  // the Job History service is polled
  private final YarnPollerSlidingWindowManager yarnJobHistoryWindowManager;

  // Sliding window which dictates what resource manager period to fetch
  // every time the service is polled
  private final YarnPollerSlidingWindowManager
    yarnRunningApplicationsWindowManager;

  // Tasks that have been started, keyed by their unique task name.
  private final ConcurrentMap<String, CdhTask> runningTasks;

  // Determines how often this thread will wake up and run, based on the
  // minimum task interval
  private Duration runFrequency;

  private final SolrMetricsHelper solrMetricsHelper;

  /**
   * Cache containing map locality counters of the job trackers.
   */
  private final Cache<String, JobTrackerMapLocalityCounters> jobTrackersCounters;

  /**
   * Cache containing service name to boolean value indicating whether the hive
   * service has an hue dependency on the hdfs home dir.
   */
  @VisibleForTesting
  final Cache<String, Boolean> hiveHueHomeDirDependencyState;

  /**
   * Cache containing service->connection managers. This cache is long-lived cache (no eviction
   * happens automatically) since the connection manager is needed for lifetime of the service.
   */
  private final Cache<String, HBaseConnectionManager> hbaseConnectionManagerCache;

  /**
   * ZooKeeper service name -> servers that have been contacted across all
   * roles in the service, with their modes.
   */
  private final Cache<String, ImmutableMap<String, ZooKeeperServerMode>> zkService2ServersContactedCache;

  /**
   * In memory cache of the fetchers for the currently running applications of
   * a Yarn service, keyed by the service name. An entry is evicted when it
   * hasn't been accessed for the polling state expiration time.
   */
  private final Cache<String, YarnResourceManagerFetcher.RunningAppsInfoFetchersCache>
    serviceRunningAppsInfoFetchersCache;

  private final EventStorePublishAPI eventPublisher;

  public FirehoseServicesPoller(CMONConfiguration config,
      TimeSeriesStore tstore, PollingScmProxy scmProxy,
      HttpConnectionConfigurator httpConnectionConfigurator,
      YarnApplicationManager yarnApplicationManager,
      EventStorePublishAPI eventPublisher,
      SolrMetricsHelper solrMetricsHelper) {
    // Starts at the configured poller interval. After the first run, updateRunFrequencyIfNeeded
    // may replace this period.
    super(config.getFirehoseServicesPollerInterval(),
        FirehoseServicesPoller.class.getSimpleName());

    this.config = config;
    this.tstore = tstore;
    this.scmProxy = scmProxy;
    this.httpConnectionConfigurator = httpConnectionConfigurator;
    this.runningTasks = Maps.newConcurrentMap();

    this.yarnApplicationManager = yarnApplicationManager;
    this.yarnJobHistoryWindowManager =
      new YarnPollerSlidingWindowManager(
            config.getJobHistoryPollingWindow(),
            config.getJobHistoryInitialPollingWindow());

    this.yarnRunningApplicationsWindowManager =
        new YarnPollerSlidingWindowManager(
            config.getResourceManagerPollingWindow(),
            config.getResourceManagerInitialPollingWindow());

    // Seeded with the health check interval, so the first run resets the period whenever the
    // derived rate differs from it.
    this.runFrequency = config.getHealthCheckInterval();
    this.eventPublisher = eventPublisher;
    this.solrMetricsHelper = solrMetricsHelper;

    // These caches drop entries that have gone unread for the polling state expiration time, so
    // state for removed services is eventually freed.
    this.jobTrackersCounters = CacheBuilder.newBuilder()
        .expireAfterAccess(CMONConfiguration.getSingleton()
            .getPollingStateExpirationTimeMs(), TimeUnit.MILLISECONDS)
        .build();
    this.hiveHueHomeDirDependencyState = CacheBuilder.newBuilder()
        .expireAfterAccess(CMONConfiguration.getSingleton()
            .getPollingStateExpirationTimeMs(), TimeUnit.MILLISECONDS)
        .build();
    this.zkService2ServersContactedCache = CacheBuilder.newBuilder()
        .expireAfterAccess(CMONConfiguration.getSingleton()
            .getPollingStateExpirationTimeMs(), TimeUnit.MILLISECONDS)
        .build();
    this.hbaseConnectionManagerCache = CacheBuilder.newBuilder()
        .build();
    this.serviceRunningAppsInfoFetchersCache = CacheBuilder.newBuilder()
        .expireAfterAccess(CMONConfiguration.getSingleton()
            .getPollingStateExpirationTimeMs(), TimeUnit.MILLISECONDS)
        .build();

    LOG.info("initial frequency: " + config.getFirehoseServicesPollerInterval().toString());
  }

  @Override
  public void run() {
    // Every service family below is spawned in its own try block, so a failure in one family does
    // not stop the others.
    ReadOnlyScmDescriptorPlus descriptor = getDescriptorAndHandleChanges(scmProxy);

    // Currently it makes sense to use the same wrapping for all services
    try {
      spawnHdfsServicesTasks(descriptor);
    } catch (Exception ex) {
      THROTTLED_LOG.warn("Failed to spawn HDFS services tasks", ex);
    }

    try {
      spawnYarnServicesTasks(descriptor);
    } catch (Exception ex) {
      THROTTLED_LOG.warn("Failed to spawn YARN services tasks", ex);
    }

    try {
      spawnMapReduceServicesTasks(descriptor);
    } catch (Exception ex) {
      THROTTLED_LOG.warn("Failed to spawn MAPREDUCE services tasks", ex);
    }

    try {
      spawnHbaseServiceTasks(descriptor);
    } catch (Exception ex) {
      THROTTLED_LOG.warn("Failed to spawn HBASE services tasks", ex);
    }

    try {
      spawnSolrServiceTasks(descriptor);
    } catch (Exception ex) {
      THROTTLED_LOG.warn("Failed to spawn SOLR services tasks", ex);
    }

    // Oozie related tasks
    try {
      spawnOozieServiceTasks(descriptor);
    } catch (Exception ex) {
      THROTTLED_LOG.warn("Failed to spawn OOZIE services tasks", ex);
    }

    // Hive related tasks
    try {
      spawnHiveServiceTasks(descriptor);
    } catch (Exception ex) {
      THROTTLED_LOG.warn("Failed to spawn HIVE services tasks", ex);
    }

    try {
      spawnImpalaServiceTasks(descriptor);
    } catch (Exception ex) {
      THROTTLED_LOG.warn("Failed to spawn IMPALA services tasks", ex);
    }

    try {
      spawnZooKeeperServiceTasks(descriptor);
    } catch (Exception ex) {
      THROTTLED_LOG.warn("Failed to spawn ZOOKEEPER services tasks", ex);
    }

    try {
      spawnKafkaServiceTasks(descriptor);
    } catch (Exception ex) {
      THROTTLED_LOG.warn("Failed to spawn KAFKA services tasks", ex);
    }

    try {
      spawnKuduServiceTasks(descriptor);
    } catch (Exception ex) {
      THROTTLED_LOG.warn("Failed to spawn KUDU services tasks", ex);
    }

    // Maybe update sleep frequency
    updateRunFrequencyIfNeeded(descriptor);
  }

  /**
   * Checks to see if the smallest period of a service has changed and, if so,
   * updates the polling thread to run at that frequency.
   *
   * @param descriptor
   */
  @VisibleForTesting
  void updateRunFrequencyIfNeeded(ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(descriptor);
    Duration minFrequency = null;

    for (CdhTaskType type : CdhTaskType.values()) {
      Duration minPerServiceFrequency = getMinTaskFrequency(type, descriptor);
      // The first type seeds the minimum; later types replace it only when strictly shorter.
      if (null == minFrequency ||
          minPerServiceFrequency.isShorterThan(minFrequency)) {
        minFrequency = minPerServiceFrequency;
      }
    }

    // Every task type yields a non-null duration from getMinTaskFrequency, so this only guards an
    // empty CdhTaskType enum.
    if (minFrequency != null) {
      // Run the poll loop at half of the shortest task frequency
      minFrequency = new Duration(minFrequency.getMillis() / 2);
    }

    // Compares the halved minimum with the current rate, so the period is only reset when the
    // shortest enabled task frequency has changed. Example: tasks at 60s and 30s give a minimum of
    // 30s, and the loop then runs every 15s.
    if (!runFrequency.isEqual(minFrequency)) {
      LOG.info("Updating polling services run frequency to: " + minFrequency +
          " from: " + runFrequency.toString());
      this.updateServicePeriod(minFrequency);
      this.runFrequency = minFrequency;
    }
  }

  /**
   * Calculates the smallest period of a task across any service of a certain
   * type. If no service has this task enabled, returns the health
   * check interval
   *
   * @param type
   * @param descriptor
   */
  @VisibleForTesting
  Duration getMinTaskFrequency(CdhTaskType type,
      ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(type);

    Duration ret = null;

    for (ReadOnlyServiceDescriptor service :
        descriptor.getRunningServicesByTypeAndVersion(type.getServiceType(),
            0L)) {
      // The lower-cased enum name is the config key, and the safety valve name is where
      // per-service overrides of that key are read.
      Duration taskFrequency = descriptor.getPollingTaskFrequencyForService(
          type.name().toLowerCase(), service, type.getDefaultFrequency(),
          "smon_derived_configs_safety_valve");
      // Tasks with a zero or negative frequency count as disabled and do not lower the minimum.
      if (isTaskEnabled(taskFrequency) &&
          (null == ret || taskFrequency.isShorterThan(ret))) {
        ret = taskFrequency;
      }
    }

    // Falls back to the health check interval when no running service of this type has the task
    // enabled. A type that is wholly disabled therefore never pushes the loop rate below that
    // interval.
    if (null == ret) {
      ret = config.getHealthCheckInterval();
    }

    return ret;
  }

  private boolean isTaskEnabled(Duration taskFrequency) {
    // A frequency of zero or less disables a task; only a strictly positive duration counts as
    // enabled.
    return taskFrequency.getMillis() > 0;
  }

  /**
   * Spawns the iterative task classes needed to handle querying the data
   * from each of the running HDFS services and writing the data into the
   * tstore. There is one instance of each iterative task per-service.
   * @param descriptor
   */
  private void spawnHdfsServicesTasks(ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(descriptor);

    for (ReadOnlyServiceDescriptor hdfsService :
        descriptor.getRunningServicesByTypeAndVersion(
            "HDFS", 0L)) {
      try {
        if (shouldScheduleTask(hdfsService,
            CdhTaskType.HDFS_SERVICE_STATE_TASK, descriptor)) {
          runTask(CdhTaskType.HDFS_SERVICE_STATE_TASK, hdfsService, descriptor,
              new HdfsServiceStateFetcher(hdfsService, descriptor, config,
                  tstore, httpConnectionConfigurator));
        }

        // The canary-enabled check comes after shouldScheduleTask, so a disabled canary is still
        // checked against its schedule but never started.
        if (shouldScheduleTask(hdfsService, CdhTaskType.HDFS_CANARY,
            descriptor) && descriptor.isHdfsCanaryEnabled(hdfsService)) {
          runTask(CdhTaskType.HDFS_CANARY, hdfsService, descriptor,
              new HdfsCanary(hdfsService, descriptor, tstore));
        }

        // Cache state tracking needs three things: the task must be due, the global tracking flag
        // must be on, and the service's client version must support HDFS caching.
        if (shouldScheduleTask(hdfsService,
            CdhTaskType.HDFS_CACHE_STATE_TASK, descriptor) &&
            config.getHdfsCacheEntityTrackingEnabled() &&
            canRunCacheStateTaskForService(descriptor, hdfsService)) {
              runTask(CdhTaskType.HDFS_CACHE_STATE_TASK, hdfsService, descriptor,
                  new HdfsCacheStateUpdater(hdfsService, descriptor, tstore));
        }
      } catch (Exception ex) {
        THROTTLED_LOG.warn("Could not spawn polling task for service " +
            hdfsService.getName(), ex);
      }
    }
  }

  @VisibleForTesting
  boolean canRunCacheStateTaskForService(ReadOnlyScmDescriptorPlus descriptor,
      ReadOnlyServiceDescriptor hdfsService) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(hdfsService);

    if (!CdhVersionUtils.doesSupportHdfsCaching(CdhVersionUtils
        .getCdhClientVersionForService(
            hdfsService.getServiceType(),
            hdfsService.getServiceVersion()))) {
      return false;
    }

    return true;
  }

  /**
   * Just like {@code shouldScheduleTask}, except that it only handles
   * single instance tasks (i.e. null for {@code contextKey})
   */
  @VisibleForTesting
  boolean shouldScheduleTask(ReadOnlyServiceDescriptor service, CdhTaskType type,
      ReadOnlyScmDescriptorPlus descriptor) {
    return shouldScheduleTask(service, type, null, descriptor);
  }

  /**
   * Check that the specified tasks's run interval has elapsed and it is not
   * currently running. Will not schedule if the task's frequency is 0.
   *
   * @param service
   * @param type
   * @param contextKey Can only be non null if type.isSingleInstancePerService()
   *                   returns false
   * @param descriptor
   */
  @VisibleForTesting
  boolean shouldScheduleTask(ReadOnlyServiceDescriptor service, CdhTaskType type,
      String contextKey, ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(type);
    // These two checks together require a context key exactly when the task type allows several
    // instances per service, for example one per role. A null key with a multi-instance type, or a
    // key with a single-instance type, throws IllegalArgumentException.
    Preconditions.checkArgument(
        null != contextKey || type.isSingleInstancePerService());
    Preconditions.checkArgument(null == contextKey ||
        !type.isSingleInstancePerService());

    // Task types not applicable to this service version are never scheduled, not even the first
    // time.
    if (!type.isApplicable(service.getServiceVersion())) {
      return false;
    }

    CdhTask task = getTask(service, type, contextKey);
    // A task never started for this service and key is scheduled at once, before its frequency or
    // enabled flag is read. A disabled task therefore still runs once and is only blocked from
    // then on.
    if (null == task) {
      return true; // run brand new tasks
    }

    Duration taskFrequency =
        descriptor.getPollingTaskFrequencyForService(type.name().toLowerCase(),
            service, type.getDefaultFrequency(),
            "smon_derived_configs_safety_valve");

    // Multi-instance tasks may override the type-level frequency with a per-key config, for
    // example hive_metastore_canary_<role>. The type-level value is used as the default for that
    // lookup.
    if (!type.isSingleInstancePerService()) {
      // Check configuration override
      String taskConfigName = getMultiTaskFrequencyConfigName(type, contextKey);
      taskFrequency = descriptor.getPollingTaskFrequencyForService(
          taskConfigName, service, taskFrequency,
          "smon_derived_configs_safety_valve");
    }

    if (!isTaskEnabled(taskFrequency)) {
      return false;
    }

    // The task is due once its frequency has passed since its last start, not since it finished.
    // Example: started at 12:00:00 with a 60s frequency, it is due after 12:01:00.
    boolean shouldScheduleTask =
        Instant.now().isAfter(task.getStartTime().plus(taskFrequency));

    // A running task is never started twice. If it is also overdue, the slowness is logged and
    // recorded against the task name so it can be reported.
    if (task.isRunning()) {
      if (shouldScheduleTask) {
        THROTTLED_LOG.warn("Task " + task.getName() + " is still running. It " +
            "has been running for: {}. Not scheduling another execution of "
            + "this task", task.getDuration().toString());
        KaiserSubjectRecordFactory.setTaskIsSlow(task.getName());
      }
      return false;
    }

    return shouldScheduleTask;
  }

  /**
   * Returns the config name for a multi-instance task frequency
   *
   * @param type
   * @param contextKey The values to use in the config name, must uniquely
   *                   identify the task frequency config (e.g. role name)
   */
  @VisibleForTesting
  static String getMultiTaskFrequencyConfigName(CdhTaskType type,
      String contextKey) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(contextKey);
    // Lower-cases the whole name, including the key. Example: HIVE_METASTORE_CANARY with key
    // "HMS-1" gives "hive_metastore_canary_hms-1".
    return String.format("%s_%s", type.name(), contextKey).toLowerCase();
  }

  /**
   * Spawns the iterative task classes needed to handle querying the data
   * from each of the running YARN services and writing the data into the
   * tstore. There is one instance of each iterative task per-service.
   * @param descriptor
   */
  private void spawnYarnServicesTasks(ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(descriptor);

    for (ReadOnlyServiceDescriptor yarnService :
        descriptor.getRunningServicesByTypeAndVersion(
            "YARN", 0L)) {
      try {
        if (shouldScheduleTask(yarnService,
            CdhTaskType.YARN_SERVICE_STATE_TASK, descriptor)) {
          runTask(CdhTaskType.YARN_SERVICE_STATE_TASK, yarnService, descriptor,
              new YarnServiceStateFetcher(yarnService, descriptor, config,
                  tstore, httpConnectionConfigurator));
        }

        if (shouldScheduleTask(yarnService,
            CdhTaskType.YARN_JOB_HISTORY_TASK, descriptor)) {
          runTask(CdhTaskType.YARN_JOB_HISTORY_TASK, yarnService, descriptor,
              new YarnJobHistoryFetcher(yarnService, descriptor, config,
                  yarnApplicationManager, yarnJobHistoryWindowManager,
                  httpConnectionConfigurator));
        }

        if (shouldScheduleTask(yarnService,
            CdhTaskType.YARN_RUNNING_APPLICATIONS_TASK, descriptor)) {
            // Try to load the cache
            YarnResourceManagerFetcher.RunningAppsInfoFetchersCache appsInfoCache =
                serviceRunningAppsInfoFetchersCache.getIfPresent(yarnService.getName());

          // If null create a new instance which will handle the loading
          if (null == appsInfoCache) {
            appsInfoCache = new YarnResourceManagerFetcher.RunningAppsInfoFetchersCache(
                yarnService, config,
                descriptor.getYarnMaxRunningAppToTrack(
                    yarnService, config.getMaxMrRunningAppsQueueSize()),
                descriptor.getYarnRunningAppPollingFrequency(
                    yarnService, config.getYarnRunningAppPollingFrequency()));
            serviceRunningAppsInfoFetchersCache.put(yarnService.getName(), appsInfoCache);
          }

          runTask(CdhTaskType.YARN_RUNNING_APPLICATIONS_TASK, yarnService, descriptor,
              new YarnResourceManagerFetcher(yarnService, descriptor, config,
                  yarnApplicationManager, yarnRunningApplicationsWindowManager,
                  httpConnectionConfigurator, appsInfoCache, scmProxy));
        }


        // The aggregation setting is checked first, so a service with aggregation off never
        // reaches shouldScheduleTask for this type.
        if (YarnPollingUtilities.isUsageAggregationEnabledForService(descriptor, yarnService) &&
            shouldScheduleTask(yarnService, CdhTaskType.YARN_USAGE_AGGREGATION_TASK, descriptor)) {
          runTask(CdhTaskType.YARN_USAGE_AGGREGATION_TASK, yarnService, descriptor,
              new YarnUsageAggregator(
                  yarnService, descriptor, tstore, config, yarnApplicationManager, httpConnectionConfigurator));
        }
      } catch (Exception ex) {
        THROTTLED_LOG.warn("Could not spawn polling task for service " +
            yarnService.getName(), ex);
      }
    }
  }

  /**
   * Spawns the iterative task classes needed to handle querying the data
   * from each of the running MAPREDUCE services and writing the data into the
   * tstore. There is one instance of each iterative task per-service.
   * @param descriptor
   */
  private void spawnMapReduceServicesTasks(ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(descriptor);

    for (ReadOnlyServiceDescriptor mapreduceService :
        descriptor.getRunningServicesByTypeAndVersion(
            "MAPREDUCE", 0L)) {
      try {
        if (shouldScheduleTask(mapreduceService,
            CdhTaskType.MAPREDUCE_SERVICE_STATE_TASK, descriptor)) {
          runTask(CdhTaskType.MAPREDUCE_SERVICE_STATE_TASK, mapreduceService,
              descriptor, new MapReduceServiceStateFetcher(
                  mapreduceService, descriptor, config, tstore,
                  jobTrackersCounters));
        }
      } catch (Exception ex) {
        THROTTLED_LOG.warn("Could not spawn polling task for service " +
            mapreduceService.getName(), ex);
      }
    }
  }

  /**
   * Wraps the actual implementation of {@code runTask(type, contextKey, service,
   * descriptor, task)} when the contextKey is not relevant for the task running
   * @param type
   * @param service
   * @param descriptor
   * @param task
   * @param <T>
   * @throws java.io.IOException
   */
  private <T> void runTask(CdhTaskType type, ReadOnlyServiceDescriptor service,
      ReadOnlyScmDescriptorPlus descriptor, CdhTask.FirehoseCdhWork<T> task)
      throws IOException {
    runTask(type, null, service, descriptor, task);
  }

  /**
   * Runs the task and saves it to the internal store of running tasks so it
   * can be checked on future runs
   * @param type See {@code CdhTaskType}
   * @param contextKey Discriminator to be added to the task name. Must be non-
   *                   null if the {@code type} is not single instance per service
   * @param service
   * @param descriptor
   * @param task
   * @param <T>
   * @throws IOException
   */
  @VisibleForTesting
  protected <T> void runTask(CdhTaskType type, String contextKey,
      ReadOnlyServiceDescriptor service,
      ReadOnlyScmDescriptorPlus descriptor,
      CdhTask.FirehoseCdhWork<T> task) throws IOException {
    CdhTask runner = new CdhTask(type, contextKey, service, descriptor, config);
    // Registers the task before it starts so later loop iterations see it through getTask. A new
    // runner under the same unique name replaces the old entry, so only the latest run is tracked.
    runningTasks.put(runner.getName(), runner);
    runner.runTask(task);
  }

  @VisibleForTesting
  protected CdhTask getTask(ReadOnlyServiceDescriptor service, CdhTaskType type,
      String contextKey) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(type);
    // Tasks are found by the unique name built from type, service name and context key, the same
    // name runTask stores them under.
    String uniqueTaskName = CdhTask.getUniqueName(type, service.getName(),
        contextKey);
    return runningTasks.get(uniqueTaskName);
  }

  /**
   * Get the latest descriptor and update the task cache with it if needed.
   * Failures to update the cache are logged.
   *
   * @param scmProxy The scm proxy to get current descriptor. Assumes this is
   *          non-null.
   * @return The newest up to date descriptor.
   */
  @VisibleForTesting
  protected ReadOnlyScmDescriptorPlus getDescriptorAndHandleChanges(
      PollingScmProxy scmProxy) {
    Preconditions.checkNotNull(scmProxy);

    // The descriptor is read once per run, and every spawn method in that run sees the same
    // snapshot.
    PollingScmProxy.DescriptorAndFragmentHashes descriptorAndFragmentHashes = scmProxy
        .getDescriptorAndFragmentHashes();

    // A failed cache update is only logged, and the poll still goes on with the newly read
    // descriptor.
    try {
      CdhTask.updateCacheIfNeeded(descriptorAndFragmentHashes);
    } catch (Exception ex) {
      THROTTLED_LOG.warn("Exception when updating descriptor in cache.", ex);
    }

    return descriptorAndFragmentHashes.descriptorPlus;
  }

  /**
   * Spawns the iterative task classes needed to handle querying data from each
   * of the running HBASE services and writing the data into the tstore. There
   * is one instance of each iterative task per HBASE service.
   *
   * @param descriptor
   */
  private void spawnHbaseServiceTasks(ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(descriptor);

    for (ReadOnlyServiceDescriptor hbaseService : descriptor
        .getRunningServicesByTypeAndVersion("HBASE",
            0L)) {
      HBaseConnectionManager connectionManager = null;
      try {
        // One connection manager per HBase service name, made on first use and shared by every
        // HBase task of that service. This cache never evicts, so a manager lives as long as the
        // poller does.
        connectionManager = hbaseConnectionManagerCache.get(hbaseService.getName(),
            new Callable<HBaseConnectionManager>() {
              @Override
              public HBaseConnectionManager call() throws Exception {
                return new HBaseConnectionManager();
              }
        });
      } catch (ExecutionException e) {
        throw new RuntimeException(e);
      }
      try {
        if (shouldScheduleTask(hbaseService,
            CdhTaskType.HBASE_SERVICE_STATE_TASK, descriptor)) {
          runTask(CdhTaskType.HBASE_SERVICE_STATE_TASK, hbaseService,
              descriptor, new HbaseServiceStateFetcher(descriptor,
                      hbaseService, config, tstore, connectionManager));
        }

        if (shouldScheduleTask(hbaseService,
            CdhTaskType.HBASE_TABLE_AND_REGION_INFO_TASK, descriptor)) {
          // Peer metadata needs both the global setting and the service-level setting to be on.
          boolean collectPeerMetadataForService = isReplicationPeerCollectionEnabledForService(
              descriptor, hbaseService);
          runTask(CdhTaskType.HBASE_TABLE_AND_REGION_INFO_TASK, hbaseService,
              descriptor, new TableAndRegionInfoFetcher(descriptor,
                      hbaseService, config, tstore, connectionManager, collectPeerMetadataForService));
        }

        if (shouldScheduleTask(hbaseService,
            CdhTaskType.HBASE_REGION_HEALTH_CANARY, descriptor)
            && descriptor.isRegionHealthCanaryEnabled(hbaseService)) {
          runTask(CdhTaskType.HBASE_REGION_HEALTH_CANARY, hbaseService,
              descriptor, new RegionHealthCanary(descriptor, hbaseService,
                  config, tstore, connectionManager, eventPublisher));
        }

        if (shouldScheduleTask(hbaseService,
            CdhTaskType.HBASE_ERASURE_CODE_CANARY, descriptor)
            && descriptor.isHBaseErasureCodeCanaryEnabled(hbaseService)) {
          runTask(CdhTaskType.HBASE_ERASURE_CODE_CANARY, hbaseService,
              descriptor, new HBaseErasureCodeCanary(descriptor, hbaseService,
                  config, tstore, connectionManager, eventPublisher));
        }
      } catch (Exception ex) {
        THROTTLED_LOG.warn("Could not spawn polling task for service "
            + hbaseService.getName(), ex);
      }
    }
  }

  /**
   * Check if it is enabled to collect peer metadata for the given HBase
   * service.
   *
   * @param descriptor
   *          The SCM descriptor that stores the information received from SCM.
   * @param hbaseService
   *          The service to check if replication peer metadata should be
   *          collected.
   * @return true iff both service level the overall configurations allow for
   *         collecting peer metadata.
   */
  @VisibleForTesting
  boolean isReplicationPeerCollectionEnabledForService(
      ReadOnlyScmDescriptorPlus descriptor, ReadOnlyServiceDescriptor hbaseService) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(hbaseService);

    // The global flag is checked first, and the descriptor is only asked when it is on.
    boolean ret = config.isHbaseRelicationPeerMetadataCollectionEnabled();

    // check service level config
    if (ret) {
      ret = descriptor.isReplicationPeerCollectionEnabled(hbaseService);
    }

    return ret;
  }

  /**
   * Spawns the iterative task classes needed to handle querying the data
   * from each of the running SOLR services and writing the data into the
   * tstore. There is one instance of each iterative task per-service.
   * @param descriptor
   */
  private void spawnSolrServiceTasks(ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(descriptor);

    for (ReadOnlyServiceDescriptor solrService :
        descriptor.getRunningServicesByTypeAndVersion(
            "SOLR", 0L)) {
      try {
        if (shouldScheduleTask(solrService,
            CdhTaskType.SOLR_ENTITIES_INFO_TASK, descriptor)) {
          runTask(CdhTaskType.SOLR_ENTITIES_INFO_TASK, solrService, descriptor,
              new SolrEntitiesInfoFetcher(solrService, descriptor, tstore,
                  solrMetricsHelper, httpConnectionConfigurator));
        }
      } catch (Exception ex) {
        THROTTLED_LOG.warn("Could not spawn polling task for service " +
            solrService.getName(), ex);
      }
    }
  }

  /**
   * Spawns the iterative task classes needed to handle querying the data from
   * each of the Oozie services and writing the data into the tstore. There is
   * one instance of each iterative task per Oozie service.
   *
   * @param descriptor
   */
  private void spawnOozieServiceTasks(ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(descriptor);

    for (ReadOnlyServiceDescriptor oozieService : descriptor
        .getRunningServicesByTypeAndVersion("OOZIE",
            0L)) {
      try {
        if (shouldScheduleTask(oozieService,
            CdhTaskType.OOZIE_SERVICE_STATE_FETCHER, descriptor)) {
          runTask(CdhTaskType.OOZIE_SERVICE_STATE_FETCHER,
              oozieService, descriptor,
              new OozieServerStateFetcher(oozieService, descriptor, tstore, config,
                  httpConnectionConfigurator));
        }
      } catch (Exception ex) {
        THROTTLED_LOG.warn("Could not spawn polling task for service "
            + oozieService.getName(), ex);
      }
    }
  }

  /**
   * Spawns the iterative task classes needed to handle querying data from each
   * of the Hive services and writing the data into the tstore. There is one
   * instance of each iterative task per HIVE service.
   *
   * @param descriptor
   */
  @VisibleForTesting
  void spawnHiveServiceTasks(ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(descriptor);

    for (ReadOnlyServiceDescriptor hiveService : descriptor
        .getRunningServicesByTypeAndVersion("HIVE",
            0L)) {
      // Reading the entry refreshes its access time, so the expire-after-access timer restarts
      // while the service is still running.
      hiveHueHomeDirDependencyState.getIfPresent(hiveService.getName());

      try {
        Collection<ReadOnlyRoleDescriptor> metastores = ReadOnlyScmDescriptorPlus.getRolesByType(hiveService,
            "HIVEMETASTORE");

        // Each metastore role has its own canary task, keyed by role name, so every role keeps its
        // own schedule and frequency override.
        for (ReadOnlyRoleDescriptor metastore : metastores) {
          if (shouldScheduleTask(hiveService,
              CdhTaskType.HIVE_METASTORE_CANARY, metastore.getName(), descriptor)
              && descriptor.isHiveMetastoreCanaryEnabled(metastore)) {
            runTask(CdhTaskType.HIVE_METASTORE_CANARY, metastore.getName(),
                hiveService, descriptor,
                new HiveMetastoreCanary(hiveService, metastore, descriptor,
                    tstore, config));
          }
        }
      } catch (Exception ex) {
        THROTTLED_LOG.warn("Could not spawn polling task for service "
            + hiveService.getName(), ex);
      }
    }
  }

  /**
   * Convenience method to fetch the Hive Metastore Canary task frequency for
   * a particular role.
   * @param descriptor
   * @param role
   */
  public static Duration getHiveMetastoreCanaryTaskFrequency(
      ReadOnlyScmDescriptorPlus descriptor, ReadOnlyRoleDescriptor role) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(role);

    // Works out the frequency the same way as shouldScheduleTask does for multi-instance tasks:
    // the per-role config overrides the type-level config, which overrides the type default.
    ReadOnlyServiceDescriptor service = descriptor.getService(role);
    String taskConfigName = getMultiTaskFrequencyConfigName(
        CdhTaskType.HIVE_METASTORE_CANARY, role.getName());

    Duration taskFrequency = descriptor.getPollingTaskFrequencyForService(
        CdhTaskType.HIVE_METASTORE_CANARY.name().toLowerCase(), service,
        CdhTaskType.HIVE_METASTORE_CANARY.getDefaultFrequency(),
        "smon_derived_configs_safety_valve");

    return descriptor.getPollingTaskFrequencyForService(
        taskConfigName, service, taskFrequency,
        "smon_derived_configs_safety_valve");
  }

  /**
   * Spawns the iterative task classes needed to handle querying data from each
   * of the running IMPALA services and writing the data into the tstore. There
   * is one instance of each iterative task per IMPALA service.
   *
   * @param descriptor
   */
  private void spawnImpalaServiceTasks(ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(descriptor);

    for (ReadOnlyServiceDescriptor impalaService : descriptor
        .getRunningServicesByTypeAndVersion("IMPALA",
            0L)) {
      try {
        if (shouldScheduleTask(impalaService,
            CdhTaskType.IMPALA_SERVICE_STATE_FETCHER, descriptor)) {
          runTask(CdhTaskType.IMPALA_SERVICE_STATE_FETCHER,
              impalaService, descriptor,
              new ImpalaServiceStateFetcher(impalaService, descriptor, tstore,
                  config, scmProxy, httpConnectionConfigurator));
        }

        if (shouldScheduleTask(impalaService,
            CdhTaskType.LLAMA_APPLICATION_MASTER_FETCHER, descriptor)) {
          runTask(CdhTaskType.LLAMA_APPLICATION_MASTER_FETCHER,
              impalaService, descriptor,
              new LlamaApplicationMasterStateFetcher(impalaService, descriptor,
                  config, httpConnectionConfigurator));
        }
      } catch (Exception ex) {
        THROTTLED_LOG.warn("Could not spawn polling task for service "
            + impalaService.getName(), ex);
      }
    }
  }

  /**
   * Spawns the iterative task classes needed to handle querying the data from
   * each of the running ZOOKEEPER services and writing the data into the
   * tstore. There is one instance of each iterative task per-service.
   *
   * @param descriptor
   */
  private void spawnZooKeeperServiceTasks(ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(descriptor);

    for (ReadOnlyServiceDescriptor zooKeeperService : descriptor
        .getRunningServicesByTypeAndVersion("ZOOKEEPER",
            0L)) {
      try {
        if (shouldScheduleTask(zooKeeperService,
            CdhTaskType.ZOOKEEPER_SERVICE_STATE_FETCHER, descriptor)) {
          runTask(CdhTaskType.ZOOKEEPER_SERVICE_STATE_FETCHER,
              zooKeeperService, descriptor, new ZooKeeperServiceStateFetcher(
                  zooKeeperService, descriptor, tstore, scmProxy,
                  zkService2ServersContactedCache));
        }

        if (shouldScheduleTask(zooKeeperService,
            CdhTaskType.ZOOKEEPER_SERVER_CANARY, descriptor)) {
          runTask(CdhTaskType.ZOOKEEPER_SERVER_CANARY,
              zooKeeperService, descriptor, new ZooKeeperCanary(
                  zooKeeperService, descriptor, tstore,
                  zkService2ServersContactedCache));
        }
      } catch (Exception ex) {
        THROTTLED_LOG.warn("Could not spawn polling task for service "
            + zooKeeperService.getName(), ex);
      }
    }
  }

  /**
   * Spawns the iterative task classes needed to handle querying the data
   * from each of the running KAFKA services and writing the data into the
   * tstore. There is one instance of each iterative task per-service.
   * @param descriptor
   */
  private void spawnKafkaServiceTasks(ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(descriptor);

    for (ReadOnlyServiceDescriptor kafkaService :
        descriptor.getRunningServicesByTypeAndVersion(
            "KAFKA", 0L)) {
      TimeSeriesEntityType kafkaTopic = TimeSeriesEntityType.fromString(
          "KAFKA_TOPIC");

      // Without the registered entity type no Kafka task can run. The method returns rather than
      // continuing, so all remaining Kafka services are skipped for this run.
      if (null == kafkaTopic) {
        THROTTLED_LOG.warn("Kafka entity types are not registered but at least" +
            " one Kafka service " + kafkaService.getName() + " is configured. " +
            "Please restart the Service Monitor to enable Kafka " +
            "monitoring.");
        return;
      }

      try {
        if (shouldScheduleTask(kafkaService,
            CdhTaskType.KAFKA_ENTITIES_INFO_FETCHER, descriptor)) {
          runTask(CdhTaskType.KAFKA_ENTITIES_INFO_FETCHER, kafkaService,
              descriptor, new KafkaEntitiesInfoFetcher(
                  kafkaService, descriptor, tstore, config,
                  httpConnectionConfigurator));
        }
      } catch (Exception ex) {
        THROTTLED_LOG.warn("Could not spawn polling task for service " +
            kafkaService.getName(), ex);
      }
    }
  }

  /**
   * Spawns the iterative task classes needed to handle querying the data
   * from each of the running KUDU services and writing the data into the
   * tstore. There is one instance of each iterative task per-service.
   * @param descriptor
   */
  private void spawnKuduServiceTasks(ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(descriptor);

    for (ReadOnlyServiceDescriptor kuduService :
        descriptor.getRunningServicesByTypeAndVersion(
            "KUDU", 0L)) {
      TimeSeriesEntityType kuduTable = TimeSeriesEntityType.fromString(
          "KUDU_TABLE");

      // Without the registered entity type no Kudu task can run. The method returns, so all
      // remaining Kudu services are skipped for this run.
      if (null == kuduTable) {
        THROTTLED_LOG.warn("Kudu entity types are not registered but at least" +
            " one Kudu service " + kuduService.getName() + " is configured. " +
            "Please restart the Service Monitor to enable Kudu " +
            "monitoring.");
        return;
      }

      try {
        if (shouldScheduleTask(kuduService,
            CdhTaskType.KUDU_ENTITIES_INFO_FETCHER, descriptor)) {
          runTask(CdhTaskType.KUDU_ENTITIES_INFO_FETCHER, kuduService,
              descriptor, new KuduEntitiesInfoFetcher(
              kuduService, descriptor, tstore, config,
              httpConnectionConfigurator));
        }
      } catch (Exception ex) {
        THROTTLED_LOG.warn("Could not spawn polling task for service " +
            kuduService.getName(), ex);
      }
    }
  }

}
