/*
 * Builds and runs one monitoring daemon, of the service, host or activity monitoring kind, chosen
 * by a pipeline type. main opens the underlying time series store and, except for the activity
 * tree, a subject record store. It then passes them to the constructor, which layers a caching or
 * aggregating store over them, starts a polling SCM proxy, and registers each long-running
 * component through addDependency on the EnterpriseService base. The pipeline type decides which
 * work stores, pollers, health-test runner and nozzle servers are created. A shutdown hook stops
 * the service and then closes both stores.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.BasicScmProxy;
import com.wellerix.cmf.DescriptorAndFragments;
import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.cdhclient.util.SecurityUtil;
import com.wellerix.cmf.descriptors.AbstractDescriptorFragment;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.event.publish.EventStorePublisherWithRetry;
import com.wellerix.cmon.DatabaseManager;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MetricsAndHash;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.YarnCounterDescription;
import com.wellerix.cmon.csd.CsdMonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaQuery;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplication;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.polling.FirehoseServicesPoller;
import com.wellerix.cmon.kaiser.HMONDescriptorListener;
import com.wellerix.cmon.kaiser.HMONTestRunner;
import com.wellerix.cmon.kaiser.HealthReportProvider;
import com.wellerix.cmon.kaiser.KaiserService;
import com.wellerix.cmon.kaiser.MetricWritingPollingScmProxy;
import com.wellerix.cmon.kaiser.SMONDescriptorListener;
import com.wellerix.cmon.kaiser.SMONTestRunner;
import com.wellerix.cmon.snitch.ActivityEventPublisher;
import com.wellerix.cmon.snitch.ActivityMonitoringReceiver;
import com.wellerix.cmon.snitch.ActivityMonitoringService;
import com.wellerix.cmon.snitch.CMONConfigurationFacade;
import com.wellerix.cmon.tree.ActivityAndAttemptPurgeService;
import com.wellerix.cmon.tree.ActivityMonitoringTree;
import com.wellerix.cmon.tree.ActivityTreeReceiver;
import com.wellerix.cmon.tree.ActivityTreeWalkerAndPersister;
import com.wellerix.cmon.tree.TreeNozzleImpl;
import com.wellerix.cmon.tree.db.ActivityAndAttemptStore;
import com.wellerix.cmon.tstore.AggregatingTimeSeriesStore;
import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.cmon.tstore.CachingTimeSeriesStoreImpl;
import com.wellerix.cmon.tstore.PartitioningTimeSeriesStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.TsidExpirationService;
import com.wellerix.cmon.tstore.db.DbLongLivedPoint;
import com.wellerix.cmon.tstore.db.DbLongLivedPointHourly;
import com.wellerix.cmon.tstore.db.DbTimeSeriesStore;
import com.wellerix.cmon.tstore.db.TimeSeriesEntityCache;
import com.wellerix.cmon.tstore.db.TsSummarizationService;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionManager;
import com.wellerix.cmon.tstore.leveldb.LDBResourceManager;
import com.wellerix.cmon.tstore.leveldb.LDBSizeBasedElasticDelegatingPartitionPolicy;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBWorkSummaryStore;
import com.wellerix.cmon.tstore.leveldb.LDBYarnUsageManager;
import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.JavaMelodyFacade;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.JmxUtil;
import com.wellerix.enterprise.Translator;
import com.wellerix.enterprise.debug.JvmPauseMonitor;
import com.wellerix.enterprise.ssl.SSLFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.configuration.Configuration;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All wiring happens in the constructor; startService only records the start time for reportState.
 */
public class Firehose extends EnterpriseService {

  private static Logger LOG = LoggerFactory.getLogger(Firehose.class);

  /**
   * Stays null until startService runs, so reportState prints "Started null" before that.
   */
  private Date started; // used for reporting

  /**
   * Created in the constructor and shared with the agent message service, pollers, stats logger
   * and debug server; setupActivityMonitoring adds stages to it, so it must exist before that
   * call.
   */
  private FirehosePipeline pipeline;

  /**
   * Executor running the health tests.
   */
  private ThreadPoolExecutor testRunnerExecutor;

  /**
   * Started first in the constructor, before any store work, so pauses during startup are reported
   * too.
   */
  private final JvmPauseMonitor jvmPauseMonitor;

  /**
   * Static, so every instance's rejection handler adds to the same count of queued health-test
   * tasks dropped to make room.
   */
  private static final Counter testRunnerNumTasksDiscarded = Metrics.newCounter(Firehose.class, "testRunnerDiscardedTasks");
  /**
   * Null when event publication is disabled; it is passed as-is to the test runners, the services
   * poller and the activity event publisher.
   */
  protected final EventStorePublisherWithRetry retryPublisher;

  /**
   * Captured once at class load; each store forces partition management at this same instant so
   * the partitions covering startup exist before periodic management begins.
   */
  public static final Instant FIREHOSE_START_TIME = new Instant();

  /**
   * Precondition: for the service and host types, timeSeriesStore must be an LDBTimeSeriesStore
   * and the subject record store non-null, because both are cast or used without checks;
   * resourceManager is only used for those types.
   */
  public Firehose(LDBResourceManager resourceManager, PartitioningTimeSeriesStore timeSeriesStore,
      LDBSubjectRecordStore ldbSubjectRecordStore, CMONConfiguration cmonConf,
      FirehosePipeline.PipelineType pipelineType,
      DescriptorAndFragments descriptorAndFragments,
      HttpConnectionConfigurator httpConnectionConfigurator) throws ClassNotFoundException, IOException {
    super("Firehose_" + pipelineType);

    jvmPauseMonitor = new JvmPauseMonitor(cmonConf.getJvmPauseMonitorWarnThreshold(), cmonConf.getJvmPauseMonitorInfoThreshold());
    jvmPauseMonitor.start();

    // The elastic size-based policy only applies to the LevelDB store; the database store used by
    // the activity tree gets none.
    if (cmonConf.isTimeSeriesElasticPartitionPolicyEnabled() && timeSeriesStore instanceof LDBTimeSeriesStore) {
      ((LDBTimeSeriesStore)timeSeriesStore).registerDelegatingPolicy(new LDBSizeBasedElasticDelegatingPartitionPolicy());
    }

    // Set up the partitions for the start time before starting partition management.
    timeSeriesStore.forcePartitionManagement(FIREHOSE_START_TIME);
    timeSeriesStore.startPartitionManagement();

    TimeSeriesStore monitoredTimeSeriesStore = timeSeriesStore;
    if (cmonConf.useJavaMelody()) {
      // Later writers go through monitoredTimeSeriesStore so their calls are measured, while
      // timeSeriesStore stays unwrapped for the instanceof checks and casts below.
      monitoredTimeSeriesStore = (TimeSeriesStore) JavaMelodyFacade.createProxy(timeSeriesStore);
    }

    // The timeseries store must have an entity cache manager
    addDependency((TimeSeriesEntityCache) timeSeriesStore.getTimeSeriesEntityStore());

    // Stays null for the activity monitoring tree, which has no LevelDB store.
    LDBTimeSeriesStore ldbStore = null;

    long summarizationIntervalMs = cmonConf.getSummarizationIntervalMs();
    // A non-positive setting falls back to one hour; for example 0 gives 3,600,000 ms, which sizes
    // the in-memory cache below.
    long effectiveSummarizationIntervalMs = summarizationIntervalMs > 0 ? summarizationIntervalMs :
      TimeUnit.MINUTES.toMillis(60);

    ReadOnlyScmDescriptorPlus descriptorPlus = new ReadOnlyScmDescriptorPlus(descriptorAndFragments.scmDescriptor);
    // The singleton management role matching this pipeline's role type, plus its host, identify
    // this daemon to the resource manager and the YARN usage manager.
    ReadOnlyRoleDescriptor role = descriptorPlus.findMgmtServiceSingletonRole(pipelineType.getRoleType());
    ReadOnlyHostDescriptor host = descriptorPlus.getHost(role);

    CachingTimeSeriesStore timeSeriesCache;
    // Only the activity tree gets an in-memory caching layer over the (possibly proxied) store;
    // the other types use the LevelDB store directly as their cache.
    if (pipelineType == FirehosePipeline.PipelineType.ACTIVITY_MONITORING_TREE) {
      timeSeriesCache = new CachingTimeSeriesStoreImpl(monitoredTimeSeriesStore,
          cmonConf.getMetricsCacheNumPoints(),
          effectiveSummarizationIntervalMs, cmonConf.getMetricsCacheConcurrency(),
          cmonConf.getMetricsCacheEvictionMinutes());
    } else {
     // The cast throws ClassCastException if main supplied anything but an LDBTimeSeriesStore
     // here.
     addDependency(resourceManager);
      timeSeriesCache = ldbStore = (LDBTimeSeriesStore)timeSeriesStore;
      // registering the ldb time series store with the resource manager
      resourceManager
        .setLDBTimeSeriesStore(ldbStore, role.getName(), role.getRoleType(), host.getHostId(),
            host.getName());
    }

    // Service and host monitoring write through an aggregating layer over the LevelDB store.
    AggregatingTimeSeriesStore aggregatingTimeSeriesStore = null;
    if (pipelineType != FirehosePipeline.PipelineType.ACTIVITY_MONITORING_TREE) {
      aggregatingTimeSeriesStore = new AggregatingTimeSeriesStore(ldbStore,
          cmonConf.getHealthCheckInterval(),
          cmonConf.getFirehoseAggregationGapTolerance(),
          cmonConf.getAggregatingStoreMetricFlushThreshold(),
          cmonConf.getAggregatingStoreSlowRunLoggingThreshold());
      addDependency(aggregatingTimeSeriesStore);
      timeSeriesCache = aggregatingTimeSeriesStore;
      // Replacing both the cache and the monitored store means every later consumer writes through
      // aggregation, and for these types the JavaMelody proxy made above is no longer used.
      monitoredTimeSeriesStore = aggregatingTimeSeriesStore;
    }

    // createScmPollingProxy throws if the proxy cannot be created or started, so the returned
    // proxy is non-null and started.
    PollingScmProxy pollingScmProxy = createScmPollingProxy(pipelineType,
        cmonConf, timeSeriesCache, ldbSubjectRecordStore, descriptorAndFragments.fragments,
        httpConnectionConfigurator);
    // Authenticator.setDefault is JVM-wide, so the digest authenticator applies to every HTTP
    // connection this process opens.
    if (CMONConfiguration.getSingleton().shouldDoHttpDigestAuthentication()) {
      LOG.info("Setting up the HTTP authentication service.");
      Authenticator.setDefault(CMONConfiguration.getSingleton().getHttpAuthenticator());
    } else {
      LOG.info("Skipping HTTP authentication service setup.");
    }

    Translator.initializeMessages(cmonConf.getLocale());

    // The TGT login validity period is only set when security is enabled.
    if (cmonConf.getSecurityEnabled()) {
      SecurityUtil.setTgtLoginValidityPeriodMin(cmonConf.getTgtLoginValidityPeriodMin());
    }

    ImpalaQueryManager impalaQueryManager = null;
    YarnApplicationManager yarnApplicationManager = null;
    SolrMetricsHelper solrMetricsWriter = null;

    if (pipelineType.equals(FirehosePipeline.PipelineType.SERVICE_MONITORING)) {
      // One counter writer is shared by the Impala query and YARN application managers created
      // below.
      PeriodicCounterWriter counterWriter = new PeriodicCounterWriter(monitoredTimeSeriesStore,
          cmonConf.getPeriodicCounterWriteFrequency());
      addDependency(counterWriter);

      // Each work store, like the time series store, is forced to FIREHOSE_START_TIME before its
      // partition management starts.
      LDBWorkSummaryStore<ImpalaQuery, AvroImpalaQuery> impalaStore = LDBWorkStoreFactory.createImpalaWorkSummaryStore(cmonConf);
      impalaStore.forcePartitionManagement(FIREHOSE_START_TIME);
      impalaStore.startPartitionManagement();

      LDBWorkDetailsStore<AvroImpalaRuntimeProfile> profilesStore = LDBWorkStoreFactory.createImpalaWorkDetailsStore(cmonConf);
      profilesStore.forcePartitionManagement(FIREHOSE_START_TIME);
      profilesStore.startPartitionManagement();

      impalaQueryManager = new ImpalaQueryManager(counterWriter,
          monitoredTimeSeriesStore, impalaStore, profilesStore, pollingScmProxy, cmonConf);

      // Reading the descriptor here relies on the proxy already being started, which
      // createScmPollingProxy ensures.
      List<YarnCounterDescription> yarnCounterDescriptions = pollingScmProxy.getScmDescriptor().getYarnCounterDescriptions();
      LDBWorkSummaryStore<YarnApplication, AvroYarnApplication> applicationsStore = LDBWorkStoreFactory.createYarnWorkSummaryStore(cmonConf, yarnCounterDescriptions);
      applicationsStore.forcePartitionManagement(FIREHOSE_START_TIME);
      applicationsStore.startPartitionManagement();

      LDBWorkDetailsStore<AvroYarnApplicationDetails> appDetailsStore = LDBWorkStoreFactory.createYarnWorkDetailsStore(cmonConf);
      appDetailsStore.forcePartitionManagement(FIREHOSE_START_TIME);
      appDetailsStore.startPartitionManagement();

      // Registered as a dependency so its lifecycle follows the service; it also feeds the YARN
      // application manager.
      LDBYarnUsageManager yarnUsageManager = new LDBYarnUsageManager(
          cmonConf, monitoredTimeSeriesStore, role, host);
      addDependency(yarnUsageManager);

      yarnApplicationManager = new YarnApplicationManager(counterWriter,
          monitoredTimeSeriesStore, applicationsStore, appDetailsStore, yarnCounterDescriptions,
          cmonConf, pollingScmProxy, yarnUsageManager);

      solrMetricsWriter = new SolrMetricsHelper(
          monitoredTimeSeriesStore,
          cmonConf);
    } else if (pipelineType.equals(FirehosePipeline.PipelineType.HOST_MONITORING)) {
      // register publisher of HMON host subjects to SMON.
      ldbSubjectRecordStore.registerPersistedListener(
          new HMONToSMONHostSubjectRecordPublisher(pollingScmProxy));
    }

    // The aggregating store had to exist before the proxy, because the proxy's descriptor listener
    // writes into it, so the proxy is injected back here afterwards.
    if (aggregatingTimeSeriesStore != null) {
      aggregatingTimeSeriesStore.setScmProxy(pollingScmProxy);
      aggregatingTimeSeriesStore.getTimeSeriesEntityStore().setPollingScmProxy(pollingScmProxy);
    }

    // The pipeline receives the monitored store, which for service and host monitoring is the
    // aggregating store.
    pipeline = new FirehosePipeline(
      monitoredTimeSeriesStore, ldbSubjectRecordStore, pipelineType, pollingScmProxy,
      httpConnectionConfigurator, impalaQueryManager, solrMetricsWriter);

    // Agent messages arrive through this service and are pushed into the pipeline.
    AgentMessageService agentMessageService = new AgentMessageService(cmonConf, pipeline);
    addDependency(agentMessageService);

    // With AbortPolicy, a submission that finds the publish queue full is rejected rather than run
    // by the caller.
    if (cmonConf.getEventPublicationEnabled()) {
      this.retryPublisher =
        EventStorePublisherWithRetry.createWithAvroRpc(
            cmonConf.getEventServerHost(),
            cmonConf.getEventServerPort(),
            cmonConf.getKaiserEventPublishRetryPeriodMs(),
            cmonConf.getKaiserEventPublishQueueSize(),
            new ThreadPoolExecutor.AbortPolicy(),
            cmonConf.getKaiserEventPublishLogSuppressionWindowSeconds(),
            500);

      // Exposes the publisher's retry state over JMX under this object name.
      JmxUtil.register(this.retryPublisher,
          "com.wellerix.cmf.event.publish:type=EventStorePublisherWithRetryMXBean");
    } else {
      this.retryPublisher = null;
    }

    // Schedule summarization only if timeSeriesStore instanceof DbTimeSeriesStore
    if (timeSeriesStore instanceof DbTimeSeriesStore) {
      TsSummarizationService<DbLongLivedPoint, DbLongLivedPointHourly> summarizationService =
          ((DbTimeSeriesStore) timeSeriesStore).createSummarizationService(
              DbLongLivedPoint.class,
              DbLongLivedPointHourly.class,
              cmonConf.useJavaMelody(),
              cmonConf.getSummarizationIntervalMs(),
              timeSeriesCache);

      if (summarizationService != null) {
        addDependency(summarizationService);
      }
    }

    // Must come after the pipeline is built, because it adds pipeline stages.
    if (pipelineType == FirehosePipeline.PipelineType.ACTIVITY_MONITORING_TREE) {
      setupActivityMonitoring(cmonConf, timeSeriesCache, pollingScmProxy,
          httpConnectionConfigurator);
    }

    // Throws RuntimeException if hadoop-core is found, aborting construction after all the wiring
    // above.
    validateClasspath();

    // Rollups, tsid expiration, pollers and health tests for the service and host monitors.
    if (pipelineType == FirehosePipeline.PipelineType.SERVICE_MONITORING ||
        pipelineType == FirehosePipeline.PipelineType.HOST_MONITORING) {
      // main builds an LDBTimeSeriesStore for both of these types, which the cast relies on.
      LDBTimeSeriesStore ldbTimeSeriesStore = (LDBTimeSeriesStore)timeSeriesStore;
      if (cmonConf.isTimeSeriesRollupDisabled()) {
        LOG.info("RollupManager is disabled");
      } else {
        addDependency(ldbTimeSeriesStore.getRollupManager());
      }

      // Expiration works through the aggregating store and is also handed to the raw store.
      TsidExpirationService tsidExpirationService = new TsidExpirationService(
          cmonConf.getTsidExpirationSleepInterval(), cmonConf.getTsExpirationHours(),
          cmonConf.getTsidExpirationInitialSleep(), aggregatingTimeSeriesStore);
      timeSeriesStore.setTsidExpirationService(tsidExpirationService);
      addDependency(tsidExpirationService);

      // For host monitoring setupServiceMonitoringPollers returns without adding anything, so only
      // service monitoring gets the services poller.
      if (!cmonConf.isServicePollersDisabled()) {
        setupServiceMonitoringPollers(
            pipelineType, cmonConf, aggregatingTimeSeriesStore, pollingScmProxy,
            httpConnectionConfigurator, yarnApplicationManager, retryPublisher, solrMetricsWriter);
      }

      setupHealthTestInfrastructure(pipelineType, cmonConf, aggregatingTimeSeriesStore,
          ldbSubjectRecordStore, impalaQueryManager, yarnApplicationManager,
          ldbSubjectRecordStore, pollingScmProxy);
    }

    if (pipelineType.equals(FirehosePipeline.PipelineType.SERVICE_MONITORING)) {
      // Creates one fixed entity of type CMSERVER_ENTITY_TYPE with an empty attribute map, only in
      // service monitoring.
      createSpecialEntities(timeSeriesStore);
    }

    // Logs pipeline statistics every hour.
    addDependency(new StatsLoggerService(pipeline, Duration.standardHours(1)));
  
    if (cmonConf.isDebugServerEnabled()) {
      addDependency(new FirehoseDebugServer(cmonConf, this, pipeline, pollingScmProxy));
    }

    // shutdown last, always
    addDependency(new KeepAliveService());
    
  }

  /**
   * Fails fast with NullPointerException on a null store instead of failing inside the entity
   * creation.
   */
  private void createSpecialEntities(TimeSeriesStore timeSeriesStore) {
    Preconditions.checkNotNull(timeSeriesStore);
    // Create the Cloudera Manager server entity.
    timeSeriesStore.createTimeSeriesEntity(MonitoringTypes.CMSERVER_ENTITY_TYPE,
        "cloudera_manager_server", ImmutableMap.<String, String>of());
  }

  /**
   * Host and service monitoring get a metric-writing proxy whose descriptor listener writes into
   * timeSeriesCache and the subject record store; any other type gets a plain PollingScmProxy
   * built from the scm.server.* settings. Construction or start failures are logged and rethrown
   * unchecked, so the constructor never proceeds without a started proxy.
   */
  private PollingScmProxy createScmPollingProxy(FirehosePipeline.PipelineType pipelineType, CMONConfiguration cmonConf,
      CachingTimeSeriesStore timeSeriesCache, LDBSubjectRecordStore ldbSubjectRecordStore,
      Map<AbstractDescriptorFragment.FragmentName, AbstractDescriptorFragment.FragmentAndHash> initialFragments,
      HttpConnectionConfigurator httpConnectionConfigurator) {
    PollingScmProxy pollingScmProxy = null;
    try {
      switch (pipelineType) {
        case HOST_MONITORING:
          pollingScmProxy = new MetricWritingPollingScmProxy(cmonConf, new HMONDescriptorListener(
              timeSeriesCache, ldbSubjectRecordStore), initialFragments, httpConnectionConfigurator);
          break;
        case SERVICE_MONITORING:
          pollingScmProxy = new MetricWritingPollingScmProxy(cmonConf, new SMONDescriptorListener(
              timeSeriesCache, ldbSubjectRecordStore), initialFragments, httpConnectionConfigurator);
          break;
        default:
          // Reached by the activity monitoring tree; credentials come straight from the raw
          // configuration keys.
          pollingScmProxy = new PollingScmProxy(cmonConf.getConfig().getString("scm.server.url"),
              cmonConf.getConfig().getString("scm.server.user"),
              cmonConf.getConfig().getString("scm.server.password"),
              cmonConf.getScmProxyTimeout(),
              cmonConf.getScmProxyPollInterval(),
              initialFragments,
              httpConnectionConfigurator,
              true);
          break;
      }
      // Start the proxy now
      pollingScmProxy.start();
    } catch (Exception e) {
      LOG.error("Failed to create SCM proxy", e);
      throw new RuntimeException("Failed to create SCM proxy", e);
    }
    return pollingScmProxy;
  }

  /**
   * The activity monitor: its pipeline stages, the tree's persistence and purge on the database
   * that DatabaseManager opened, the Oozie pollers and the activity nozzle.
   */
  private void setupActivityMonitoring(CMONConfiguration cmonConf, TimeSeriesStore tstore,
      PollingScmProxy scmProxy, HttpConnectionConfigurator httpConnectionConfigurator) {
    // main initializes the DatabaseManager before constructing the activity tree daemon, so the
    // factory is ready here.
    EntityManagerFactory emf = DatabaseManager.getSingleton().getEntityManagerFactory();
    // One tree is shared by the receiver stage, attempt persister, walker and nozzle, so they all
    // see the same activity state.
    ActivityMonitoringTree tree = new ActivityMonitoringTree();
    ActivityMonitoringService activityMonitoringService = new ActivityMonitoringService(
        new CMONConfigurationFacade(cmonConf), new ActivityEventPublisher(retryPublisher), scmProxy);
    addDependency(activityMonitoringService);
    // The tree receiver stage is added before the activity monitor stage.
    pipeline.addStage(FirehosePipeline.PipelineType.ACTIVITY_MONITORING_TREE + "-activityTree", 1,
        new ActivityTreeReceiver(tree));
    pipeline.addStage(FirehosePipeline.PipelineType.ACTIVITY_MONITORING_TREE + "-activityMonitor",
        1, new ActivityMonitoringReceiver(activityMonitoringService));

    // The store supplies both partition creation and partition expiration services, and the
    // persisters and nozzle write through it.
    ActivityAndAttemptStore store = new ActivityAndAttemptStore(emf, cmonConf);
    addDependency(store.createPartitionService());
    addDependency(store.createPartitionExpirationService(cmonConf));
    addDependency(tree.createAttemptPersister(emf, tstore, store));
    addDependency(new ActivityTreeWalkerAndPersister("ActivityTreeWalker", emf, tree, tstore, store));
    addDependency(new ActivityAndAttemptPurgeService("ActivityPurger", emf,
        cmonConf.getActivityPurgeDuration(), cmonConf.getAttemptPurgeDuration(), 1000));
    // One Oozie poller and one job tracker poller are always added; a second pair, differing only
    // in the final flag set to true, is added when security is enabled.
    addDependency(new TreeOoziePoller(emf, cmonConf, pipeline, scmProxy,
        httpConnectionConfigurator, CdhVersion.CDH5, false));
    addDependency(new TreeJobTrackerPoller(emf, cmonConf, pipeline, scmProxy,
        httpConnectionConfigurator, CdhVersion.CDH5, false));
    if (cmonConf.getSecurityEnabled()) {
      addDependency(new TreeOoziePoller(emf, cmonConf, pipeline, scmProxy,
          httpConnectionConfigurator, CdhVersion.CDH5, true));
      addDependency(new TreeJobTrackerPoller(emf, cmonConf, pipeline, scmProxy,
          httpConnectionConfigurator, CdhVersion.CDH5, true));
    }
    // Serves the shared tree and its stored activities on the configured nozzle port.
    addDependency(new NozzleServer(cmonConf.getNozzleServerPort(), new TreeNozzleImpl(tree, emf,
        tstore, new JobTrackerExecutor(scmProxy), store)));
  }

  /**
   * A successful lookup of org.apache.hadoop.mapred.JobClient means hadoop-core is on the
   * classpath and construction fails; ClassNotFoundException is the expected path and is ignored.
   */
  private void validateClasspath() {
    try {
      LOG.debug("Making sure that hadoop-core is not already in the classpath...");
      Class.forName("org.apache.hadoop.mapred.JobClient");
      LOG.error("hadoop-core is already in the classpath.");
      throw new RuntimeException("Found unexpected hadoop jars in classpath");
    } catch (ClassNotFoundException e) {
      // Good - we shouldn't have hadoop-core in our classpath on the Firehose.
    }
  }

  private void setupServiceMonitoringPollers(FirehosePipeline.PipelineType pipelineType, CMONConfiguration cmonConf,
      TimeSeriesStore timeSeriesStore, PollingScmProxy pollingScmProxy,
      HttpConnectionConfigurator httpConnectionConfigurator,
      YarnApplicationManager yarnApplicationManager,
      EventStorePublishAPI eventPublisher,
      SolrMetricsHelper solrMetricsWriter) {
    // Host monitoring also reaches this method, so this guard keeps the services poller to service
    // monitoring only.
    if (pipelineType != FirehosePipeline.PipelineType.SERVICE_MONITORING) {
      return;
    }
    addDependency(new FirehoseServicesPoller(cmonConf, timeSeriesStore, pollingScmProxy,
        httpConnectionConfigurator, yarnApplicationManager, eventPublisher, solrMetricsWriter));
  }

  /**
   * Called only for service and host monitoring; any other type would leave testExecuter null. The
   * one executor is shared by the test runner and the health report provider, and
   * ldbSubjectRecordStore and subjectRecordStore receive the same object from the constructor.
   */
  private void setupHealthTestInfrastructure(FirehosePipeline.PipelineType pipelineType,
      CMONConfiguration cmonConf, CachingTimeSeriesStore tstore,
      LDBSubjectRecordStore ldbSubjectRecordStore,
      ImpalaQueryManager impalaQueryManager,
      YarnApplicationManager yarnApplicationManager,
      LDBSubjectRecordStore subjectRecordStore,
      PollingScmProxy scmProxy) {
     testRunnerExecutor = createKaiserExecutor("Kaiser-test-executor",
        cmonConf.getKaiserTestRunnerNumExecutorThreads(),
        cmonConf.getKaiserTestRunnerExecutorRunnableQueueCapacity());

    KaiserService.KaiserTestRunner testExecuter = null;
    switch (pipelineType) {
      case SERVICE_MONITORING:
        testExecuter = new SMONTestRunner(tstore, ldbSubjectRecordStore, impalaQueryManager,
            yarnApplicationManager, scmProxy, cmonConf, testRunnerExecutor, retryPublisher);
        break;
      case HOST_MONITORING:
        testExecuter = new HMONTestRunner(tstore, ldbSubjectRecordStore, impalaQueryManager,
            yarnApplicationManager, scmProxy, cmonConf, testRunnerExecutor, retryPublisher);
        break;
    }

    // The nozzle server is added even when the health-test runner is disabled, so health reports
    // stay available.
    addDependency(new NozzleServer(tstore, pipelineType,
        new HealthReportProvider(tstore, ldbSubjectRecordStore, impalaQueryManager,
            yarnApplicationManager, scmProxy, testRunnerExecutor, cmonConf, pipelineType),
        impalaQueryManager, yarnApplicationManager, subjectRecordStore, cmonConf, scmProxy));
    // Only this flag decides whether health tests are scheduled; the executor exists either way.
    if (!cmonConf.isHealthTestRunnerDisabled()) {
      KaiserService kaiserService = new KaiserService(testExecuter, tstore);
      addDependency(kaiserService);
    }
  }

  /**
   * A fixed pool of numThreads daemon threads named name-0, name-1 and so on, fed by a queue
   * bounded at runnableQueueCapacity. Example with capacity 2: all threads busy and [a, b] queued,
   * task c is rejected, so a is removed, the counter goes up by 1, and c is queued, giving [b, c].
   */
  private ThreadPoolExecutor createKaiserExecutor(String name, int numThreads,
      int runnableQueueCapacity) {
    return new ThreadPoolExecutor(numThreads, numThreads, 0L, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<Runnable>(runnableQueueCapacity),
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat(name + "-%d").build(),
        new RejectedExecutionHandler() {
          // When the queue is full, drop the oldest queued task and retry.
          @Override
          public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // After shutdown the rejected task is dropped silently, without counting it.
            if (!executor.isShutdown()) {
              testRunnerNumTasksDiscarded.inc();
              executor.getQueue().poll();
              executor.execute(r);
            }
          }
        });
  }

  /**
   * Records the start time shown by reportState; the components are set up in the constructor.
   */
  public void startService() {
    started = new Date();
  }

  public void stopService() {
  }

  @Override
  public void reportState(PrintWriter w) {
    w.println("Started " + started);
  }

  /**
   * Returns the pipeline built in the constructor, with any activity stages already added.
   */
  public FirehosePipeline getPipeline() {
    return pipeline;
  }

  /**
   * Starts the daemon for the pipeline type named on the command line (SERVICE_MONITORING,
   * HOST_MONITORING or ACTIVITY_MONITORING_TREE), with cmon.conf and cmon-cm-auth.conf from the
   * classpath, and stops it when the process is stopped.
   */
  public static void main(String[] args) throws Exception {
    // Exactly one argument, the pipeline type name, is accepted.
    if (args.length != 1) {
      System.err.println("Usage: Firehose SERVICE_MONITORING|HOST_MONITORING|ACTIVITY_MONITORING_TREE");
      System.exit(1);
    }
    // valueOf throws IllegalArgumentException for any name that is not a PipelineType constant.
    FirehosePipeline.PipelineType pipelineType = FirehosePipeline.PipelineType.valueOf(args[0]);
    MonitoringTypes.touch();
    CMONConfiguration conf = CMONConfiguration.getSingleton();
    conf.logConfigs();
    // The Kerberos login happens before any connection to the SCM server when security is enabled.
    if (conf.getSecurityEnabled()) {
      Configuration securityConf = conf.getSecurityConfigs();
      new FirehoseKerberosLoginContext(
          securityConf.getString(conf.getEnterpriseServicePrincipalKey()),
          securityConf.getString(conf.getEnterpriseServiceKeytabFileKey()), null).login();
    }
    // The initialized SSL factory is later passed to the constructor as its
    // HttpConnectionConfigurator.
    SSLFactory sslFactory = new SSLFactory(SSLFactory.Mode.CLIENT, conf.getSSLFactoryConfiguration());
    sslFactory.init();

    // A one-shot proxy fetches the descriptor, monitoring types and metric schema needed to build
    // the stores; the polling proxy created in the constructor takes over afterwards.
    BasicScmProxy scmProxy = new BasicScmProxy(
        conf.getConfig().getString("scm.server.url"), conf.getConfig().getString("scm.server.user"),
        conf.getConfig().getString("scm.server.password"), conf.getScmProxyTimeout());
    DescriptorAndFragments descriptorAndFragments = scmProxy.getDescriptorAndFragments();
    // Custom monitoring types are registered before any store or manager that might look them up
    // is built.
    CsdMonitoringTypes.register(scmProxy.getMonitoringTypes());
    // The stores and managers read the metric schema as they are built; the proxy keeps it current.
    MetricSchema.updateSchema(
        JsonUtil2.valueFromString(MetricsAndHash.class, scmProxy.getMetricSchema()));
    ReadOnlyScmDescriptorPlus descriptor =
        new ReadOnlyScmDescriptorPlus(descriptorAndFragments.scmDescriptor);
    // The cluster size is taken from the number of hosts in the fetched descriptor.
    conf.setClusterSize(descriptor.getHosts().size());

    // The resource manager must be known before any LevelDB table is opened.
    LDBResourceManager resourceManager = new LDBResourceManager();
    // Static assignment, so every partition manager in the process uses this resource manager.
    LDBPartitionManager.resourceManager = resourceManager;
    final PartitioningTimeSeriesStore timeSeriesStore;
    final LDBSubjectRecordStore subjectRecordStore;
    // The activity tree stores its series in a database and has no subject record store, which the
    // shutdown hook's null check accounts for.
    if (pipelineType == FirehosePipeline.PipelineType.ACTIVITY_MONITORING_TREE) {
      // The activity monitor keeps its data in the database of the db.* settings.
      DatabaseManager.getSingleton().initialize();
      DbTimeSeriesStore dbStore = DbTimeSeriesStore.create(
          DatabaseManager.getSingleton().getEntityManagerFactory(), descriptor, conf, pipelineType);
      dbStore.initializeCache();
      timeSeriesStore = dbStore;
      subjectRecordStore = null;
    } else {
      // Any type other than SERVICE_MONITORING reaching this branch, in practice HOST_MONITORING,
      // uses the host-monitoring name.
      String application = pipelineType == FirehosePipeline.PipelineType.SERVICE_MONITORING
          ? "service-monitoring" : "host-monitoring";
      TimeSeriesEntityCache entityCache =
          new TimeSeriesEntityCache(descriptor, conf.getTsidCacheConcurrency());
      LDBTimeSeriesMetadataStore metadataStore =
          new LDBTimeSeriesMetadataStore(conf.getTimeSeriesStoreDirectory(), entityCache);
      LDBTimeSeriesStore ldbStore = LDBTimeSeriesStore.create(application, metadataStore,
          conf.getTimeSeriesStoreDirectory(), conf.getReportsStoreDirectory(), conf);
      // The metadata cache is loaded only after the store is created on the same directory.
      metadataStore.initializeCache();
      // Partition managers align to the raw stream table's global start time.
      LDBPartitionManager.setGlobalStartTime(ldbStore.getRawStreamTable().getGlobalStartTime());
      timeSeriesStore = ldbStore;
      subjectRecordStore = LDBSubjectRecordStore.create(application, conf);
      // Like the other stores, partitions for FIREHOSE_START_TIME are forced before management
      // starts.
      subjectRecordStore.forcePartitionManagement(FIREHOSE_START_TIME);
      subjectRecordStore.startPartitionManagement();
    }

    final Firehose firehose = new Firehose(resourceManager, timeSeriesStore, subjectRecordStore,
        conf, pipelineType, descriptorAndFragments, sslFactory);
    // On process stop, the service is stopped before the stores it writes to are closed; a failure
    // is logged and stops the remaining closes.
    Runtime.getRuntime().addShutdownHook(new Thread("Firehose shutdown") {
      @Override
      public void run() {
        try {
          firehose.stop();
          timeSeriesStore.close();
          if (subjectRecordStore != null) {
            subjectRecordStore.close();
          }
        } catch (Exception e) {
          LOG.error("Failed to stop the firehose", e);
        }
      }
    });
    // Starts the service and its registered dependencies after the hook is in place.
    firehose.start();
  }
}
