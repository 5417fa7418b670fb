package com.wellerix.cmon.firehose;

import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.CdhExecutorFactory;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.model.Work.WorkListSetting;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.firehose.FirehosePipeline.PipelineType;
import com.wellerix.cmon.tstore.leveldb.LDBTableInfo.TableConfigType;
import com.wellerix.enterprise.HibernateConnectionConfigHelper;
import com.wellerix.enterprise.JodaUtil;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.authentication.HttpAuthenticator;
import com.wellerix.enterprise.config.ConfigUtil;
import com.wellerix.enterprise.config.EnterpriseServiceConfig;
import com.wellerix.enterprise.crypto.EncryptUtil;
import com.wellerix.enterprise.dbpartition.PartitionDesignator.PartitionRollup;
import com.wellerix.enterprise.ssl.SSLFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.CombinedConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CMON specific configurations on top of general enterprise configurations.
 */
public class CMONConfiguration implements EnterpriseServiceConfig {
  static Logger LOG = LoggerFactory.getLogger(CMONConfiguration.class);

  public static final String CONF_FILE = "cmon.conf";
  static final String CM_AUTH_CONF_FILE = "cmon-cm-auth.conf";
  public static final String KEYCLOAK_DEPLOYMENT_JSON_FILENAME =
      "sso-config.json";

  static final String HIBERNATE_PREFIX = "db.";

  private final Configuration config;
  private final Map<String, String> hibernateConfig = new TreeMap<String, String>();
  private final Map<TableConfigType, Long> ldbWriteBufferUserOverride =
          Maps.newHashMap();
  private ClusterSize clusterSize = ClusterSize.LARGE;

  private volatile CdhExecutorFactory cdhExecutorFactory;
  private volatile HttpAuthenticator authenticator;
  private volatile MapConfiguration securityConfigs;

  private static final ImmutableMap<LDBTimeSeriesRollup, Double> DEFAULT_ROLLUP_SIZES;

  private static final ImmutableMap<LDBTimeSeriesRollup, Double> DISABLED_ROLLUP_SIZES;

  /**
   * SUBJECT_RECORD_FRACTION takes 0.15 of the time-series storage total. Together with the 0.85
   * given to rollups, that accounts for the whole budget.
   */
  private static final double SUBJECT_RECORD_FRACTION = 0.15;

  static {
    // Time-series storage is split across rollup levels. With rollups on, the fractions add up to
    // 0.85 of the total.
    ImmutableMap.Builder<LDBTimeSeriesRollup, Double> builder = ImmutableMap.builder();
    builder.put(LDBTimeSeriesRollup.RAW, 0.35);
    builder.put(LDBTimeSeriesRollup.TEN_MINUTELY, 0.25);
    builder.put(LDBTimeSeriesRollup.HOURLY, 0.1);
    builder.put(LDBTimeSeriesRollup.SIX_HOURLY, 0.05);
    builder.put(LDBTimeSeriesRollup.DAILY, 0.05);
    builder.put(LDBTimeSeriesRollup.WEEKLY, 0.05);
    DEFAULT_ROLLUP_SIZES = builder.build();
    ImmutableMap.Builder<LDBTimeSeriesRollup, Double> disabledRollupBuilder =
      ImmutableMap.builder();
    // With rollups disabled, the 0.85 goes entirely to RAW and every rollup level gets 0.
    disabledRollupBuilder.put(LDBTimeSeriesRollup.RAW, 0.85);
    disabledRollupBuilder.put(LDBTimeSeriesRollup.TEN_MINUTELY, 0d);
    disabledRollupBuilder.put(LDBTimeSeriesRollup.HOURLY, 0d);
    disabledRollupBuilder.put(LDBTimeSeriesRollup.SIX_HOURLY, 0d);
    disabledRollupBuilder.put(LDBTimeSeriesRollup.DAILY, 0d);
    disabledRollupBuilder.put(LDBTimeSeriesRollup.WEEKLY, 0d);
    DISABLED_ROLLUP_SIZES = disabledRollupBuilder.build();
  }

  /**
   * The partition sizes get set to these values if the cluster is
   * small/medium/large, unless the user sets the value in the
   * safety valve.
   */
  private static final ImmutableMap<ClusterSize, ImmutableMap<TableConfigType, Long>>
      LDB_PARTITION_SIZE_DEFAULTS;

  /**
   * The write buffer sizes get set to these values if the cluster is
   * small/medium/large, unless the user sets the value in the
   * safety valve.
   */
  private static final ImmutableMap<ClusterSize, ImmutableMap<TableConfigType, Long>>
      LDB_WRITE_BUFFER_SIZE_DEFAULTS;

  /**
   * The max number of file descriptor sizes get set to these values if the
   * cluster is small/medium/large, unless the user sets the value in the
   * safety valve.
   */
  private static final ImmutableMap<ClusterSize, ImmutableMap<TableConfigType, Long>>
      LDB_FILE_DESCRIPTOR_DEFAULTS;

  /**
   * The file block sizes get set to these values if the
   * cluster is small/medium/large, unless the user sets the value in the
   * safety valve.
   */
  private static final ImmutableMap<ClusterSize, ImmutableMap<TableConfigType, Long>>
      LDB_BLOCK_SIZE_DEFAULTS;

  /**
   * The class initialization is done under classloader lock so the synchronization is
   * done implicitly and allows us to avoid explicit synchronization.
   */
  private static class SingletonHolder {
    /**
     * The instance is created on first use of SingletonHolder. The JVM's class initialization lock
     * makes that creation happen once without explicit locking.
     */
    public static CMONConfiguration SINGLETON;

    static {
      SINGLETON = new CMONConfiguration();
    }
  }

  public static CMONConfiguration getSingleton() {
    return SingletonHolder.SINGLETON;
  }

  public static org.apache.commons.configuration.Configuration getSingletonConfig() {
    return getSingleton().getConfig();
  }

  /**
   * The production instance reads the fixed resource names. Tests use the package-private
   * constructor with other files.
   */
  private CMONConfiguration() {
    this(CONF_FILE, CM_AUTH_CONF_FILE);
  }

  @VisibleForTesting
  CMONConfiguration(String confFileName, String cmAuthConfFileName) {
    Preconditions.checkNotNull(confFileName);
    Preconditions.checkNotNull(cmAuthConfFileName);
    CombinedConfiguration cc = new CombinedConfiguration();
    cc.addConfiguration(ConfigUtil.loadConfig(confFileName));
    cc.addConfiguration(ConfigUtil.loadConfig(cmAuthConfFileName));
    this.config = cc;

    // Initialize the hibernate configuration settings. Drop the hibernate prefix
    // and pass through the rest of the configuration values.
    Iterator<?> iter = this.config.getKeys();
    while (iter.hasNext()) {
      String keyName = (String) iter.next();
      Object val = this.config.getProperty(keyName);
      if (keyName != null && val != null && keyName.startsWith(HIBERNATE_PREFIX)) {
        // The cast assumes db.* values are strings. A key repeated in the config would come back
        // as a list and fail this cast.
        String dbValue = (String) val;
        // Check whether username or password fields are encrypted.
        if (keyName.endsWith("connection.password") ||
            keyName.endsWith("connection.username")) {
          try {
            dbValue = EncryptUtil.decryptUsingEnvironment(dbValue,
              "MGMT_DAEMON_CREDENTIAL_PASSWORD");
          } catch (GeneralSecurityException gse) {
            // A decryption failure aborts construction and names the key, so the service does not
            // start with an undecryptable credential.
            throw new RuntimeException(String.format("Problem decrypting %s", keyName),
              gse);
          }
        }
        hibernateConfig.put(keyName.substring(HIBERNATE_PREFIX.length()),
            dbValue);
      }
    }

    // The JavaMelody driver swap must run after the db.* copy, because it reads the driver_class
    // that was just loaded.
    if (useJavaMelody()) {
      if (useJavaMelodyJDBC()) {
        // The real driver class is kept under hibernate.connection.driver before driver_class is
        // replaced with the JavaMelody driver.
        hibernateConfig.put("hibernate.connection.driver",
          hibernateConfig.get("hibernate.connection.driver_class")
        );
        hibernateConfig.put("hibernate.connection.driver_class",
          "net.bull.javamelody.JdbcDriver");
      }
      System.setProperty("javamelody.storage-directory", "javamelody_firehose");
    }

    // SQL tracing runs after the JavaMelody step, so its connection.driver value overwrites the
    // one JavaMelody set.
    if(config.getBoolean("debug.sql.tracing.enabled", false)) {
      // Only turn the time on when tracing is running.
      System.setProperty("jdbcdslog.showTime", "true");

      // Integrate into hibernate. jdbcdslog is a proxy driver that will wrap another driver
      // to collect SQL log information.
      try {
        // Loading the proxy class makes it available before Hibernate opens connections. A missing
        // class is only logged, and the URL is still rewritten.
        Class.forName("org.jdbcdslog.DriverLoggingProxy");
      } catch (ClassNotFoundException e) {
        LOG.error("Unexpected error while touching DriverLoggingProxy", e);
      }
      // The URL is rewritten from the current url and driver_class, so those keys must already be
      // in the map.
      hibernateConfig.put("hibernate.connection.url",
        HibernateConnectionConfigHelper.jdbcdslogUrl(hibernateConfig.get("hibernate.connection.url"),
          hibernateConfig.get("hibernate.connection.driver_class")));
      hibernateConfig.put("hibernate.connection.driver",
        "org.jdbcdslog.DriverLoggingProxy");
    }

    // This is set after the db.* copy, so it overrides any db.hibernate.id.new_generator_mappings
    // value.
    hibernateConfig.put("hibernate.id.new_generator_mappings", "false");

    // A missing override key stores null under that type, because getLong is given a null default.
    // getClusterSizeBasedConfig treats a null entry as "no override".
    this.ldbWriteBufferUserOverride.put(TableConfigType.RAW_TS,
            config.getLong("firehose.ldb.write.buffer.rawts.override", null));
    this.ldbWriteBufferUserOverride.put(TableConfigType.ROLLUP_TS,
            config.getLong("firehose.ldb.write.buffer.rollupts.override", null));
    this.ldbWriteBufferUserOverride.put(TableConfigType.SUBJECT_STORE,
            config.getLong("firehose.ldb.write.buffer.subjectstore.override", null));
  }

  /**
   * Should javamelody be used?
   */
  public boolean useJavaMelody() {
    return this.config.getBoolean("debug.javamelody.enabled", false);
  }

  public boolean useJavaMelodyJDBC() {
    return this.config.getBoolean("debug.javamelody.jdbc.enabled", false);
  }

  public Configuration getConfig() {
    return this.config;
  }

  public void logConfigs() {
    logConfig(CONF_FILE);
    logConfig(CM_AUTH_CONF_FILE);
  }

  private void logConfig(String confFileName) {
    // The resource is looked up on the context class loader. If it is missing, that is logged, and
    // nothing is thrown.
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    URL resourceURL = classLoader.getResource(confFileName);
    if (resourceURL != null) {
      LOG.info("Config resource for " + confFileName + " : " + resourceURL);
      try {
        // The URL path is read as a filesystem path. A resource inside a jar fails to read, and
        // that failure is only logged.
        Path path = Paths.get(resourceURL.getPath());
        LOG.info("Config content: \n" +
            new String(Files.readAllBytes(path)));
      } catch (Exception e) {
        LOG.error("Could not write config content to log", e);
      }
    } else {
      LOG.error("Cannot find config resource: " + confFileName);
    }
  }

  public Map<String,String> getHibernateConfig() {
    // Callers get a read-only view of the Hibernate map, not a copy.
    return Collections.unmodifiableMap(hibernateConfig);
  }

  /**
   * Has the user configured a database? This requires a JDBC connection URL.
   */
  public boolean hasJdbcConfig() {
    // A database counts as configured only when a connection URL is present after the db.* keys
    // are copied and rewritten.
    return null != getHibernateConfig().get("hibernate.connection.url");
  }

  public String getFirehoseServerHost() {
     return this.config.getString("firehose.server.host","0.0.0.0");
  }

  public int getFirehoseServerPort() {
    return this.config.getInt("firehose.server.port", 9999);
  }

  public int getNozzleServerPort() {
    return this.config.getInt("nozzle.server.port", 9998);
  }

  public boolean getMockNozzle() {
    return this.config.getBoolean("nozzle.mock", false);
  }

  public boolean getSecurityEnabled() {
    return this.config.getBoolean("firehose.security.enabled", false);
  }

  public int getPipelineQueueSize() {
    return this.config.getInt("pipeline.queue.size", 4096);
  }

  public int getPipelineHostNumThreads() {
    return this.config.getInt("pipeline.host.num.threads", 8);
  }

  public int getPipelineRoleNumThreads() {
    return this.config.getInt("pipeline.role.num.threads", 8);
  }

  public int getMaxGraphPoints() {
    return this.config.getInt("max.graph.points", 128);
  }

  public int getTimeSeriesInsertBatchSize() {
    return this.config.getInt("timeseries.insert.batchsize", 100);
  }

  public Duration getNozzleMaxTimeSeries2LookupDuration() {
    return new Duration(this.config.getLong("nozzle.max.ts.lookup.duration.ms",
        Constants.DEFAULT_NOZZLE_MAX_TS2_REQUEST_DURATION_MS));
  }

  public Duration getNozzleSlowGetTimeSeries2RequestThreshold() {
    return new Duration(this.config.getLong("nozzle.ts2.request.slow.threshold.ms", 1000));
  }

  public String getDebugRecordingFilename() {
    String filename = this.config.getString("firehose.debug.recording.filename", null);
    // An empty filename is treated the same as an unset one, so callers only need to check for
    // null.
    if (filename == null || "".equals(filename)) {
      return null;
    }
    return filename;
  }

  public PartitionRollup getTsPartitionRollup(PipelineType pipelineType) {
    String partitionRollupDefault = Constants.DEFAULT_TIMESERIES_PARTITION_ROLLUP;
    if (pipelineType == PipelineType.ACTIVITY_MONITORING_TREE) {
      partitionRollupDefault = Constants.DEFAULT_AMON_TIMESERIES_PARTITION_ROLLUP;
    }

    String rollup = this.config.getString("timeseries.partition.rollup",
        partitionRollupDefault);
    // Enum.valueOf is case-sensitive, and an unknown name throws IllegalArgumentException.
    return Enum.valueOf(PartitionRollup.class, rollup);
  }


  public PartitionRollup getTsHourlyPartitionRollup(PipelineType pipelineType) {
    String partitionRollupDefault = null;

    // Only the host, service and activity-tree pipelines have an hourly default. Any other type is
    // rejected before the config is read.
    switch (pipelineType) {
      case HOST_MONITORING:
      case SERVICE_MONITORING:
        partitionRollupDefault = Constants.DEFAULT_TIMESERIES_HOURLY_PARTITION_ROLLUP;
        break;
      case ACTIVITY_MONITORING_TREE:
        partitionRollupDefault = Constants.DEFAULT_AMON_TIMESERIES_HOURLY_PARTITION_ROLLUP;
        break;
      default:
        throw new UnsupportedOperationException("Invalid pipeline type: " + pipelineType);
    }

    String rollup = this.config.getString("timeseries.partition.hourly.rollup",
        partitionRollupDefault);
    return Enum.valueOf(PartitionRollup.class, rollup);
  }

  /**
   * Get the sleep interval after metric expiration completes before the next attempt.
   */
  public Duration getTsPartitionExpirationSleepInterval() {
    return Duration.standardMinutes(
        this.config.getLong("timeseries.partition.expiration.thread.sleep.minutes", 60));
  }

  public Duration getTsidExpirationSleepInterval() {
    return Duration.standardMinutes(this.config.getInt(
        "timeseries.tsid.expiration.thread.interval.sleep.minutes",
        1440));
  }

  /**
   * How long to sleep before the first tsid expiration run, after the service boots
   * up.
   */
  public Duration getTsidExpirationInitialSleep() {
    return Duration.standardMinutes(this.config.getInt(
        "timeseries.tsid.expiration.thread.intial.sleep.minutes",
        60));
  }

  public Duration getTsExpirationHours() {
    return Duration.standardHours(
        this.config.getLong("timeseries.expiration.hours", 30 * 24));
  }

  /**
   * Get the time interval that specifies how often work should be done to ensure
   * the appropriate number of partitions are available for writing the new metrics
   * that enter the system and perform split operations.
   */
  public Duration getTsPartitionManagementPeriod() {
    return Duration.standardMinutes(this.config.getLong(
        "timeseries.partition.management.period.minutes", 5));
  }

  public Integer getHBaseRegionHealthCanaryMaxResults() {
    return this.config.getInt("hbase.region.canary.max.results", 10000);
  }

  public Duration getHBaseRegionHealthCanaryInterval() {
    // The default is 30 minutes in ms, which is 1800000.
    return new Duration(this.config.getInt(
        "hbase.region.canary.interval.ms", 30 * 60 * 1000));
  }

  public Duration getHBaseErasureCodeCanaryInterval() {
    return new Duration(this.config.getInt(
            "hbase.ec.canary.interval.ms", 30 * 60 * 1000));
  }

  public Duration getHealthCheckInterval() {
    return new Duration(this.config.getInt("healthcheck.interval.max.ms", 60000));
  }

  public Duration getFirehoseServicesPollerInterval() {
      // The default is half the health-check interval. With the default 60000 ms, that gives 30000
      // ms.
      return new Duration(this.config.getLong("firehose.services.poller.initial.interval.ms",
          getHealthCheckInterval().getMillis() / 2));
  }

  public Duration getJobHistoryPollingInterval() {
    return new Duration(this.config.getInt("yarn.job.history.polling.interval.ms", 10000));
  }

  public int getSMONFirehoseClientConnectionTimeoutMillis() {
    return this.config.getInt("smon.firehose.client.timeout", 5000);
  }

  public Duration getKaiserFullRunPeriod() {
    return new Duration(this.config.getInt("kaiser.full.run.period.ms", 5000));
  }

  public int getKaiserTestRunnerNumExecutorThreads() {
    return this.config.getInt("healthcheck.executor.max.threads", 8);
  }

  public int getKaiserTestRunnerExecutorRunnableQueueCapacity() {
    return this.config.getInt("kaiser.test.runner.executor.queue.capacity", 10000);
  }

  public Duration getMetricFreshnessPeriod() {
    //Exceeding this value in a downsampled metric should be cause for concern.
    return new Duration(this.config.getInt("metric.freshness.ms", 60000));
  }

  public Duration getHealthCheckValidity() {
    return new Duration(this.config.getInt("healthcheck.validity.ms", 120000));
  }

  public Duration getFirehoseAggregationGapTolerance() {
    return new Duration(this.config.getInt("firehose.aggregation.gap.tolerance", 120000));
  }

  public int getAggregatingStoreMetricFlushThreshold() {
    return this.config.getInt("firehose.aggregation.metric.flush.threshold", 10000);
  }

  public Duration getAggregatingStoreSlowRunLoggingThreshold() {
    return new Duration(this.config.getLong(
        "firehose.aggregation.slow.run.logging.threshold.ms",
        Constants.DEFAULT_AGGREGATION_SLOW_RUN_LOGGING_THRESHOLD_MS));
  }

  public Duration getRoleStartupTolerance() {
    return Duration.standardSeconds(this.config.getInt("healthcheck.role.startup.tolerance.seconds", 120));
  }

  public boolean getIntegralCompatibilityModeEnabled() {
    return this.config.getBoolean("firehose.integral.compatibility.mode.enabled",
        true);
  }

  public boolean getEventPublicationEnabled() {
    // The flag is stored as "disable", so the value is negated to report "enabled".
    return !this.config.getBoolean("firehose.disable.event.publication", false);
  }

  public String getEventServerHost() {
    return this.config.getString("firehose.event.server.host","localhost");
  }

  public int getEventServerPort() {
    return this.config.getInt("firehose.event.server.port", 7184);
  }

  public Duration getActivityPurgeDuration() {
    // 30 days
    return Duration.standardHours(
        this.config.getInt("firehose.activity.purge.duration.hours", 30*24));
  }

  public Duration getAttemptPurgeDuration() {
    // 30 days
    return Duration.standardHours(
        this.config.getInt("firehose.attempt.purge.duration.hours", 30 * 24));
  }

  public int getFirehoseServerTimeoutMillis() {
    return this.config.getInt("firehose.server.timeout", 120000);
  }

  public int getFirehoseServerMaxThreads() {
    return this.config.getInt("firehose.server.max.threads", 25);
  }

  public int getFirehoseServerThreadPoolMaxIdleTimeMs() {
    // The default is 24 hours in ms, which is 86400000 and still fits in an int.
    return this.config.getInt("firehose.server.threadpool.max.idle.time.ms", 24*3600*1000);
  }

  public int getNozzleThreadPoolMaxIdleTimeMs() {
    return this.config.getInt("firehose.nozzle.threadpool.max.idle.time.ms", 24*3600*1000);
  }

  public int getNozzleMaxThreads() {
    return this.config.getInt("firehose.nozzle.max.threads", 32);
  }

  public long getKaiserEventPublishRetryPeriodMs(){
    return this.config.getLong("health.event.publish.retry.ms", Constants.DEFAULT_EVENT_PUBLISH_RETRY_MS);
  }

  public int getKaiserEventPublishQueueSize(){
    return this.config.getInt("health.event.publish.queue.max", 40000);
  }

  public long getKaiserEventPublishLogSuppressionWindowSeconds(){
    return this.config.getLong("health.event.publish.log.suppress.window.ms",
        Constants.DEFAULT_EVENT_LOG_SUPPRESS_WINDOW_S);
  }

  public int getPerfAttemptMultiplication() {
    return this.config.getInt("firehose.perf.attempt.multiplication", 0);
  }

  public int getMetricsCacheNumPoints() {
    long retentionPeriodHours =
        this.config.getLong("firehose.time.series.cache.retention.period.minutes", 60);
    // 60 minutes -> 60 data points each 1 minute apart
    return (int)retentionPeriodHours;
  }

  public long getSummarizationIntervalMs() {
    int minutes = this.config.getInt("firehose.summarization.interval.minutes", 60);
    // Minutes from config are converted to ms. For example, the default 60 gives 3600000.
    return TimeUnit.MINUTES.toMillis(minutes);
  }

  public int getMetricsCacheConcurrency() {
    return this.config.getInt("firehose.metrics.cache.concurrency", 32);
  }

  public int getMetricsCacheEvictionMinutes() {
    return this.config.getInt("firehose.metrics.cache.eviction.minutes", 6 * 60);
  }

  public Duration getScmProxyTimeout() {
    return new Duration(this.config.getLong("scm.server.proxy.timeout",
        com.wellerix.cmf.Constants.DEFAULT_SCM_PROXY_TIMEOUT.getMillis()));
  }

  public int getNameNodeJmxQueryTimeoutMs() {
    return this.config.getInt("namenode.jmx.query.timeout", 10000);
  }

  public int getStateStoreMetricsTimeoutMs() {
    return this.config.getInt("statestore.metrics.query.timeout", 10000);
  }

  public Duration getScmProxyPollInterval() {
    return new Duration(this.config.getLong("scm.server.proxy.poll.interval", 1000));
  }

  public Duration getScmMetricsWriteInterval() {
    return Duration.standardSeconds(
      this.config.getLong("scm.metrics.write.interval", 60));
  }

  public SupportedLocale getLocale() {
    String locale = this.config.getString("firehose.locale", null);
    // A null or unrecognized locale falls back to English.
    SupportedLocale supportedLocale = SupportedLocale.fromString(locale);
    if (supportedLocale != null) {
      return supportedLocale;
    }
    return SupportedLocale.ENGLISH;
  }

  public Duration getOoziePollerInterval() {
    return Duration.standardSeconds(
        this.config.getInt("oozie.poller.interval.sec", 10));
  }

  public Duration getOoziePollerTimeout() {
    return new Duration(this.config.getInt("oozie.poller.timeout.millis", 10000));
  }

  public Duration getOozieRESTNonWorkflowTimeout() {
    return new Duration(this.config.getInt("oozie.rest.non.workflow.timeout.millis", 30000));
  }

  public static enum HealthEventGenerationPolicy { NONE, BAD, ALL };

  public HealthEventGenerationPolicy getStartupHealthEventGenerationPolicy() {
    String policy = this.config.getString("health.event.publish.startup.policy", "bad");
    // Only the exact lowercase strings "all" and "bad" are recognized. Any other value means NONE.
    if (policy.equals("all")) return HealthEventGenerationPolicy.ALL;
    else if (policy.equals("bad")) return HealthEventGenerationPolicy.BAD;
    return HealthEventGenerationPolicy.NONE;
  }

  public Duration getJobTrackerPollerInterval() {
    return Duration.standardSeconds(this.config.getInt("jobtracker.poller.interval.sec", 5));
  }

  public Duration getJobTrackerPollerTimeout() {
    return new Duration(this.config.getInt("jobtracker.poller.timeout", 50000));
  }
  //***************************************************//
  // Enterprise Service Security Configuration         //
  //***************************************************//
  @Override
  public String getEnterpriseServiceKeytabFileKey() {
    return "firehose.kerberos.keytab";
  }

  @Override
  public String getEnterpriseServicePrincipalKey() {
    return "firehose.kerberos.principal";
  }

  @Override
  public String getSecurityResourceName() {
    return "cmon-security.conf";
  }

  public String getDebugServerHost() {
     return this.config.getString("debug.servlet.host","0.0.0.0");
  }

  public int getDebugServerPort() {
    // Set to -1 to disable
    return this.config.getInt("debug.servlet.port", 8087);
  }

  public boolean isDebugServerEnabled() {
    // A port of -1 is the only value that disables the debug server.
    return -1 != getDebugServerPort();
  }

  public boolean isDebugServerTLSEnabled() {
    return this.config.getBoolean("debug.servlet.https.enabled", false);
  }

  public int getDebugServerTLSPort() {
    return this.config.getInt("debug.servlet.https.port", 9087);
  }

  public String getKeystorePath() {
    return this.config.getString("debug.servlet.https.keystorePath", "");
  }

  public String getKeystorePasswd() {
    String encryptedValue = this.config.getString(
      "debug.servlet.https.keystorePassword", "");

    try {
      // The keystore password is always passed through decryption, including the empty default.
      String decryptedValue = EncryptUtil.decryptUsingEnvironment(
        encryptedValue, "MGMT_DAEMON_CREDENTIAL_PASSWORD");

      return decryptedValue;
    } catch (GeneralSecurityException gse) {
      throw new RuntimeException("Problem decrypting keystore password", gse);
    }
  }

  public String getKeystoreType() {
    return this.config.getString("debug.servlet.https.keystoreType", "");
  }

  public String getTruststorePath() {
    return this.config.getString(
      "com.wellerix.enterprise.ssl.client.truststore.location", "");
  }

  public String getTruststorePasswd() {
    return this.config.getString(
      "com.wellerix.enterprise.ssl.client.truststore.password", "");
  }

  public String getTlsVersions() {
    return this.config.getString("debug.servlet.https.tlsVersions", "");
  }

  public boolean isDebugServerAuthEnabled() {
    return this.config.getBoolean("debug.servlet.auth.enabled", false);
  }

  public Duration getActivityExpirationPeriod() {
    // Add a 5 minute grace period to account for lag in overall system.
    return Duration.standardMinutes(
        this.config.getInt("firehose.activity.grace.period.minutes", 5));
  }

  // HBase client configurations
  public int getHbaseClientZkRecoverWaittimeMs() {
    return this.config.getInt("smon.hbase.client.zk.recover.waittime.ms", 1000);
  }

  public int getHbaseClientZkSeesionTimeoutMs() {
    return this.config.getInt("smon.hbase.client.zk.session.timeout.ms", 30000);
  }

  public int getHbaseRpcTimeoutMs() {
    return this.config.getInt("smon.hbase.client.rpc.timeout.ms", 30000);
  }

  public int getHbaseClientRetriesNum() {
    return this.config.getInt("smon.hbase.client.retries.num", 3);
  }

  public int getHbaseClientRpcMaxAttemts() {
    return this.config.getInt("smon.hbase.client.rpc.maxattempts", 3);
  }

  public int getHbaseClientZkRecoveryRetryNum() {
    return this.config.getInt("smon.hbase.client.zk.recovery.retry.num", 0);
  }

  public int getHbaseClientZkRecoveryIntervalMs() {
    return this.config.getInt("smon.hbase.client.zk.recovery.retry.interval.ms", 3000);
  }

  public Duration getHbaseFsckPollerIntervalMs() {
    return new Duration(this.config.getLong("smon.hbase.fsckpoller.interval.ms", 300000L));
  }

  public int getHbaseFsckPollerThreadPoolSize() {
    return this.config.getInt("smon.hbase.fsckpoller.thread.pool.size", 1);
  }

  public Duration getHBaseRegionHealthCanarySlowReadThreshold() {
    return new Duration(this.config.getInt(
        "smon.hbase.region.health.canary.slow.read.threshold.ms", 1000));
  }

  public Duration getTgtLoginValidityPeriodMin() {
    return Duration.standardMinutes(this.config.getInt(
        "tgt.login.validity.period", 10));
  }

  public long getInterpolationRangeMs() {
    // The default range is 5 minutes, which is 300000 ms.
    return this.config.getLong("time.series.query.interpolation.range.ms", 5 * 60 * 1000);
  }

  public int getTimeSeriesQueryStreamLimit() {
    return this.config.getInt("time.series.query.stream.limit", Integer.MAX_VALUE);
  }

  public int getSubjectRecordQueryLimit() {
    return this.config.getInt("subject.record.query.limit", 10000);
  }

  public Duration getSubjectRecordValidityWindow() {
    return new Duration(this.config.getInt("subject.record.validity.window.ms", 120000));
  }

  public Duration getSubjectRecordFactoryCacheExpiration() {
    return new Duration(this.config.getLong("subject.record.factory.cache.expiration.ms",
        Constants.DEFAULT_SUBJECT_RECORD_FACTORY_CACHE_EXPIRATION_MS));
  }

  public Duration getHealthTimeTrackerCacheExpiration() {
    return new Duration(this.config.getLong("subject.record.factory.cache.expiration.ms",
        Constants.DEFAULT_HEALTH_TIME_TRACKER_CACHE_EXPIRATION_MS));
  }

  /**
   * Get the config for max number of impala queries allowed per query.
   */
  public int getImpalaQueriesQueryMaximumLimit() {
    return this.config.getInt("impala.queries.query.max.limit", 10000);
  }

  public int getImpalaQueriesDetailsBatchLimit() {
    return this.config.getInt("impala.queries.details.batch.limit", 100);
  }

  public int getImpalaQueryMaxLength() {
    return this.config.getInt("impala.query.max.length", 10000);
  }

  public int getAmonMaxDeletesPerTx() {
    return this.config.getInt("firehose.amon.deletion.per.transaction", 1000);
  }

  public int getMaxTsQueryRecursion() {
      return this.config.getInt("time.series.query.recurion.max", 30);
  }

  public int getTsMigrationBatchSize() {
    return this.config.getInt("ts.migration.batch.size", 10000);
  }

  public int getTsidInitializationBatchSize() {
    return this.config.getInt("firehose.tscache.initialization.batch.size", 999);
  }

  public int getTsidCacheConcurrency() {
    return this.config.getInt("firehose.tscache.concurrency", 4);
  }

  public int getTsQueryLogicalExtension() {
    return this.config.getInt("time.series.query.logical.extension.ms", 61000);
  }

  public String getInterpolationFunctionClass() {
    return this.config.getString("time.series.interpolation.function.class",
        "org.apache.commons.math.analysis.interpolation.SplineInterpolator");
  }

  public int maxNumberOfAttrValForJmx() {
    return this.config.getInt("firehose.tscache.max.num.attr.val.jmx", 50);
  }

  public Duration getSlowHealthTestDurationThreshold() {
    return new Duration(this.config.getInt("firehose.slow.healthtest.duration.theshold",
        5000));
  }

  public Duration getSlowTsQueryDurationThreshold() {
    return new Duration(this.config.getInt("firehose.slow.tsquery.duration.theshold",
        1000));
  }

  public Duration getSlowMultiTsQueryDurationThreshold() {
    return new Duration(this.config.getInt(
        "firehose.slow.multi.tsquery.duration.theshold", 10000));
  }

  public Duration getImpalaExecutingQueriesExpirationDuration() {
    // Seconds are converted to ms in int arithmetic. For example, the default 120 gives 120000.
    return new Duration(1000 * this.config.getInt(
        "firehose.impala.executing.queries.expiration.seconds", 120));
  }

  public int getMaxImpalaExecutingQueriesInMemory() {
    return this.config.getInt(
        "firehose.impala.max.executing.queries.inmemory", 10000);
  }

  public List<String> getImpalaRuntimeProfileTimeFormatStrings() {
    String timeFormats = this.config.getString("impala.runtime.profile.time.formats");
    if (timeFormats != null) {
      // Formats are separated by the three-character "|||" string.
      return Lists.newArrayList(ConfigUtil.split(timeFormats, "|||"));
    }

    return Constants.DEFAULT_IMPALA_RUNTIME_PROFILE_TIME_FORMATS;
  }

  public ImmutableList<DateTimeFormatter> getImpalaRuntimeProfileTimeFormatters() {
    ImmutableList.Builder<DateTimeFormatter> timeFormatBuilder = ImmutableList.builder();
    for (String format : getImpalaRuntimeProfileTimeFormatStrings()) {
      try {
        // Every pattern is bound to the default time zone. The first invalid pattern fails the
        // whole list.
        timeFormatBuilder.add(DateTimeFormat.forPattern(format).withZone(JodaUtil.TZ_DEFAULT));
      } catch (IllegalArgumentException e) {
        throw new UnsupportedOperationException("Invalid time format: " + format);
      }
    }

    return timeFormatBuilder.build();
  }

  public ImmutableList<String> getImpalaQueryStates() {
    String queryStates = this.config.getString("firehose.impala.query.states");
    if (queryStates != null) {
      return ImmutableList.copyOf(ConfigUtil.split(queryStates, ","));
    }

    return Constants.DEFAULT_IMPALA_QUERY_STATES;
  }

  public ImmutableList<String> getImpalaQueryTypes() {
    String queryTypes = this.config.getString("firehose.impala.query.types");
    if (queryTypes != null) {
      // Query types are split with StringUtils.split, which drops empty tokens. The other list
      // settings use ConfigUtil.split.
      return ImmutableList.copyOf(StringUtils.split(queryTypes, ","));
    }

    return Constants.DEFAULT_IMPALA_QUERY_TYPES;
  }

  public ImmutableList<String> getImpalaSessionTypes() {
    String sessionTypes = this.config.getString("firehose.impala.session.types");
    if (sessionTypes != null) {
      return ImmutableList.copyOf(ConfigUtil.split(sessionTypes, ","));
    }

    return Constants.DEFAULT_IMPALA_SESSION_TYPES;
  }

  /**
   * Check if yarn application usage metrics should be updated.
   */
  public boolean updateYarnApplicationUsage() {
    return this.config.getBoolean("enable.update.yarn.application.usage", true);
  }

  public int getMaxPartitionsToUpdateForYarnAppUsage() {
    return this.config.getInt("max.partitions.to.update.for.yarn.usage", 2);
  }

  public Duration getResourceManagerRestTimeout() {
    int timeoutMs = this.config.getInt("resourcemanager.rest.timeout.ms", 10000);
    return new Duration(timeoutMs);
  }

  public Duration getApplicationMasterRestTimeout() {
    int timeoutMs = this.config.getInt("applicationmaster.rest.timeout.ms", 10000);
    return new Duration(timeoutMs);
  }

  public Duration getJobHistoryServerRestTimeout() {
    int timeoutMs = this.config.getInt("jobhistoryserver.rest.timeout.ms", 10000);
    return new Duration(timeoutMs);
  }

  /**
   * Whether Hive authentication uses the submitting user. Defaults to true.
   */
  public boolean useHiveAuthSubmittingUser() {
    return this.config.getBoolean("firehose.hive.auth.use.submitting.user", true);
  }

  /**
   * The kerberos principal user used to configure the Hive authentication token.
   */
  public String getHiveAuthKerberosPrincipalUser() {
    return this.config.getString("firehose.hive.auth.kerberos.principal.user", "hive");
  }

  public Duration getPeriodicCounterWriteFrequency() {
    return new Duration(this.config.getLong("firehose.periodic.counter.write.frequency.ms",
        Constants.DEFAULT_PERIODIC_COUNTER_WRITE_FREQUENCY_MS));
  }

  public int getMaxPointsBeforeCalculatingHistogramBins() {
    return this.config.getInt("firehose.max.points.before.calculating.histogram.bins", 1000);
  }

  public int getMaxHistogramBins() {
    return this.config.getInt("firehose.max.histogram.bins", 10);
  }

  private long getTotalTimeSeriesStorageSizeBytes() {
    // The default total is 10 GiB. The trailing L makes the product long, because
    // 10*1024*1024*1024 would overflow int.
    return this.config.getLong("firehose_time_series_storage_bytes", 10 * 1024 * 1024 * 1024L);
  }

  /*
    If rollup is disabled in firehose, then it means Elastic Partition Policy will
    apply by default. This can though be customised by specifically setting
    firehose.timeseries.partitionpolicy.elastic.enabled for which every rollups
    will use Elastic if set true and Prescriptive if false.
  */
  public boolean isTimeSeriesRollupDisabled() {
    return this.config.getBoolean("firehose.timeseries.rollup.disabled", false);
  }

  /**
   * An explicit elastic-policy setting wins when the key is present at all. Otherwise elastic
   * follows the rollup-disabled flag.
   */
  public boolean isTimeSeriesElasticPartitionPolicyEnabled() {
    return (this.config.containsKey("firehose.timeseries.partitionpolicy.elastic.enabled")) ?
      this.config.getBoolean("firehose.timeseries.partitionpolicy.elastic.enabled") :
      isTimeSeriesRollupDisabled();
  }

  public int getRollupNumThreads() {
    int count = this.config.getInt("firehose.timeseries.rollup.num.threads", 1);
    // Values outside 1..10 are logged and replaced by 1 rather than rejected, so a bad setting
    // still starts rollup.
    if (count < 1 || count > 10) {
      LOG.error("Error in param '{}'={} allowed range is 1 <= num.threads <= {}. " +
          "Using default: {}",
          new Object[]{"firehose.timeseries.rollup.num.threads", count, 10, 1});
      count = 1;
    }
    return count;
  }

  public int getRollupDelayMinutes() {
    int minutes = this.config.getInt("firehose.timeseries.rollup.delay.minutes", 0);
    // A negative delay is logged and replaced by 0.
    if (minutes < 0) {
      LOG.error("Error in param '{}'={} allowed range is minutes >= 0. " +
              "Using default: {}",
          new Object[]{"firehose.timeseries.rollup.delay.minutes", minutes, 0});
      minutes = 0;
    }
    return minutes;
  }

  public long getTotalTsRollupPartitionSize(LDBTimeSeriesRollup rollup) {
    // The fraction table follows the rollup-disabled flag. For example, a 10 GiB total with
    // rollups on gives RAW (long)(10737418240 * 0.35) = 3758096384 bytes.
    final Double rollupFraction = isTimeSeriesRollupDisabled() ?
      DISABLED_ROLLUP_SIZES.get(rollup) :
      DEFAULT_ROLLUP_SIZES.get(rollup);
    // The cast to long truncates toward zero after the floating-point multiply.
    return (long)(getTotalTimeSeriesStorageSizeBytes() * rollupFraction);
  }

  public String getImpalaQueriesStoreDirectory() {
    return getStorageDirectory("firehose.impala.queries.store.directory", "impala");
  }

  public String getImpalaProfilesStoreDirectory() {
    return getStorageDirectory("firehose.impala.profiles.store.directory", "impala");
  }

  public long getTotalReportsStorageSizeBytes() {
    // There is no default for this key, so a missing value makes getLong throw.
    return this.config.getLong("firehose_reports_storage_bytes");
  }

  private long getTotalImpalaStorageSizeBytes() {
    return this.config.getLong("firehose_impala_storage_bytes");
  }

  public long getImpalaQueriesTotalPartitionsSize() {
    Long safetySize = this.config.getLong("firehose.impala.profiles.total.partitions.size", null);
    if (safetySize != null) {
      return safetySize;
    }
    // Without an override, queries get half of the Impala storage total.
    double queriesFraction = 0.5;
    return (long)(getTotalImpalaStorageSizeBytes() * queriesFraction);
  }

  public long getImpalaProfilesTotalPartitionsSize() {
    Long safetySize = this.config.getLong("firehose.impala.profiles.total.partitions.size", null);
    if (safetySize != null) {
      return safetySize;
    }
    double profilesFraction = 0.5;
    return (long)(getTotalImpalaStorageSizeBytes() * profilesFraction);
  }

  public long getTimeBasedPartitionCreationBuffer() {
    return this.config.getLong("firehose.time.based.partition.creation.buffer",
      60000L);
  }

  /**
   * Get the time interval that specifies how often work should be done to ensure
   * the appropriate number of time based partitions are available for writing the new
   * workload-metrics that enter the system.
   */
  public Duration getImpalaPartitionManagementPeriod() {
    // The default is 5 minutes in seconds, which is 300.
    return Duration.standardSeconds(this.config.getLong(
        "firehose.impala.partition.management.period.secs", 5*60));
  }

  public int getImpalaTsqueryDetailsResponseLimit() {
    return this.config.getInt("firehose.impala.tsquery.details.response.limit",50);
  }

  public int getWorkItemStreamResponseLimit() {
    return this.config.getInt("firehose.work.item.stream.response.limit",1000);
  }

  public String getTimeSeriesStoreDirectory() {
    return getStorageDirectory("firehose.time.series.store.directory", "ts");
  }

  public String getReportsStoreDirectory() {
    return getStorageDirectory("firehose.reports.store.directory", "reports");
  }

  public String getFirehoseBaseStorageDirectory() {
    return this.config.getString("firehose.storage.base.directory");
  }

  /**
   * Get the storage directories for some feature, e.g. impala, time series.
   *
   * If the configKey has a value and that path is absolute, that absolute path will be
   * returned.
   *
   * If the configKey does not have a value, then the returned value will be constructed
   * using the firehose.storage.base.directory and the defaultValue.
   *
   * If the configKey does have a value, but it is a relative path, then the returned
   * value will be constructed using the firehose.storage.base.directory and that value.
   *
   * An exception will be thrown if the firehose.storage.base.directory has not been set
   * and either (1) the configKey does not have a value, or (2) the configKey has a
   * value, but that value is a relative path.
   *
   * All of this means if the base storage directory has been set, you can always expect
   * the value returned to include the base directory.
   *
   * @param configKey to check for value.
   * @param defaultValue to use if the configKey has no value
   */
  @VisibleForTesting
  String getStorageDirectory(String configKey, String defaultValue) {
    Preconditions.checkNotNull(configKey);
    Preconditions.checkNotNull(defaultValue);

    final String storageDirectory = this.config.getString(configKey, defaultValue);

    // An absolute configured path is used as is, and the base directory is not consulted.
    if (new File(storageDirectory).isAbsolute()) {
      return storageDirectory;
    } else {
      // Relative paths, including the plain default name, are resolved under the base storage
      // directory.
      final String baseDirectory = getFirehoseBaseStorageDirectory();
      if (baseDirectory == null) {
        LOG.error("Error getting storage directory for key={} with relative " +
            " path={} because no base storage directory has been configured. The '{}' " +
            "configuration must be set.", configKey, storageDirectory,
          "firehose.storage.base.directory");
        // When there is no base directory, a relative path cannot be resolved and the call fails
        // instead of returning a path relative to the working directory.
        throw new RuntimeException("No base storage directory specified.");
      }
      // FilenameUtils.concat joins the two parts. For example, base "/var/lib/fh" with "ts" gives
      // "/var/lib/fh/ts".
      return FilenameUtils.concat(baseDirectory, storageDirectory);
    }
  }

  public Duration getYarnExecutingApplicationsExpirationDuration() {
    return new Duration(1000 * this.config.getInt(
            "firehose.yarn.executing.applications.expiration.seconds", 120));
  }

  public int getMaxYarnExecutingApplicationsInMemory() {
    return this.config.getInt(
            "firehose.yarn.max.executing.applications.inmemory", 10000);
  }

  public int getMaxYarnCompletedApplicationsInMemory() {
    return this.config.getInt(
            "firehose.yarn.max.completed.applications.inmemory", 10000);
  }

  public int getMaxMrAppInfoFromRmInMemory() {
    return this.config.getInt(
            "firehose.yarn.max.mr.app.info.from.rm.inmemory", 10000);
  }

  public int getMaxMrAppInfoFromJhsInMemory() {
    return this.config.getInt(
            "firehose.yarn.max.mr.app.info.from.jhs.inmemory", 10000);
  }

  private long getTotalYarnStorageSizeBytes() {
    return this.config.getLong("firehose_yarn_storage_bytes");
  }

  public long getYarnApplicationsTotalPartitionsSize() {
    Long safetySize =
        this.config.getLong("firehose.yarn.applications.total.partitions.size", null);
    if (safetySize != null) {
      return safetySize;
    }
    double applicationsFraction = 0.5;
    // Without an override, applications get half of the YARN storage total.
    return (long)(getTotalYarnStorageSizeBytes() * applicationsFraction);
  }

  public long getYarnAppDetailsTotalPartitionsSize() {
    Long safetySize =
        this.config.getLong("firehose.yarn.app_details.total.partitions.size", null);
    if (safetySize != null) {
      return safetySize;
    }
    double detailsFraction = 0.5;
    return (long)(getTotalYarnStorageSizeBytes() * detailsFraction);
  }

  /**
   * Get the time interval that specifies how often work should be done to ensure
   * the appropriate number of time based partitions are available for writing the new
   * yarn-applications that enter the system.
   */
  public Duration getYarnPartitionManagementPeriod() {
    return Duration.standardSeconds(this.config.getLong(
            "firehose.impala.partition.management.period.secs", 5*60));
  }

  public String getYarnApplicationsStoreDirectory() {
    return getStorageDirectory("firehose.yarn.applications.store.directory", "yarn");
  }

  public String getYarnAppDetailsStoreDirectory() {
    return getStorageDirectory("firehose.yarn.app_details.store.directory", "yarn");
  }

  public String getYarnUsageStoreDirectory() {
    return getStorageDirectory("firehose.yarn.usage.store.directory", "yarn");
  }

  /**
   * Get the config for max number of yarn applications allowed per query.
   */
  public int getYarnApplicationsQueryMaximumLimit() {
    return this.config.getInt("yarn.applications.query.max.limit", 10000);
  }

  /**
   * Get the max number of jobs to allow in-memory when running usage aggregation.
   */
  public int getMaxYarnUsageApps() {
    return this.config.getInt("max.yarn.usage.apps", 100000);
  }

  /**
   * Get the amount of time that an app will be in yarn usage cache before it is evicted
   * given the app is not updated.
   */
  public Duration getYarnUsageAppsExpirationMs() {
    return new Duration(this.config.getLong("yarn.usage.apps.expiration.ms",
      Constants.DEFAULT_YARN_USAGE_APPS_EXPIRATION_MS));
  }

  public int getYarnApplicationsDetailsBatchLimit() {
    return this.config.getInt("yarn.applications.details.batch.limit", 100);
  }

  /**
   * Get the interval after which the yarn application usage aggregation completes before
   * the aggregation is performed again.
   */
  public Duration getYarnUsageAggregationInterval() {
    return new Duration(this.config.getLong("yarn.usage.aggregation.interval.ms",
      Constants.DEFAULT_YARN_USAGE_AGGREGATION_INTERVAL_MS));
  }

  /**
   * Get the interval at which appInfo is polled from the RM.
   */
  public Duration getResourceManagerAppInfoPollingInterval() {
    return new Duration(this.config.getInt("yarn.app.info.polling.interval.ms", 10000));
  }

  /**
   * Get the maximum duration for which MR appInfo from RM is kept in memory.
   */
  public Duration getMaxMrAppInfoFromRmDurationInMemory() {
    // The default is 5 minutes in ms, which is 300000.
    return new Duration(this.config.getInt(
            "yarn.max.mr.app.info.from.rm.duration.inmemory.ms", 5*60*1000));
  }

  public long getSubjectRecordTotalPartitionSizeBytes() {
    Long safetySize =
        this.config.getLong("firehose.subject_record.total.partition.size.bytes", null);
    // An explicit safety-valve size replaces the computed fraction.
    if (safetySize != null) {
      return safetySize;
    }
    Long totalSize = getTotalTimeSeriesStorageSizeBytes();
    if (totalSize != null) {
      // A 10 GiB total gives (long)(10737418240 * 0.15) = 1610612736 bytes for subject records.
      return (long)(totalSize * SUBJECT_RECORD_FRACTION);
    } else {
      // The fallback size is 20 GiB, computed with long arithmetic.
      return 20 * 1024 * 1024 * 1024L;
    }
  }

 /**
   * Get the time interval that specifies how often work should be done to ensure
   * the appropriate number of time based partitions are available for writing the new
   * subject-records that enter the system.
   */
  public Duration getSubjectRecordPartitionManagementPeriod() {
    return Duration.standardSeconds(this.config.getLong(
      "firehose.impala.partition.management.period.secs", 5*60));
  }

  public long getSubjectRecordPartitionCreationBufferMs() {
    return this.config.getLong("firehose.subject_record.partition.creation.buffer.ms",
      10000L);
  }

  public String getSubjectRecordDirectory() {
    return getStorageDirectory("firehose.subject.store.directory", "subject_record");
  }

  public boolean getWriteToTsEntityTypeTable() {
    return this.config.getBoolean("firehose.write.ts.entity.type.index", true);
  }

  public boolean getReadFromTsEntityTypeTable() {
    return this.config.getBoolean("firehose.read.ts.entity.type.index", true);
  }

  /**
   * Get the maximum number of entities for which the id table is used.
   *
   * @return the limit
   */
  public int getMaxEntitiesForIdTable() {
    return this.config.getInt("firehose.max.entities.for.id.table", 50);
  }

  public Long getMaxSizeTimeIndexTable() {
    return this.config.getLong(
      "firehose.max.size.time.index.table",
      Constants.DEFAULT_MAX_SIZE_TIME_INDEX_TABLE);
  }

  public int getMaxExpectedSubjects() {
    return this.config.getInt("firehose.maximum_expected_subjects", 10000);
  }

  public long getTimeSeriesMaxDatapointsToRead() {
    return this.config.getLong("firehose.timeseries.max.datapoints.to_read",
        Constants.DEFAULT_TIME_SERIES_MAX_DATAPOINTS_TO_READ);
  }

  public Duration getTimeSeriesReadTimeoutMillis() {
    return new Duration(this.config.getLong("firehose.timeseries.read.timeout.millis",
      10 * 1000));
  }

  public int getMaxContinuationMapSize() {
    return this.config.getInt("firehose.max.continuation.map.size", 200);
  }

  public Duration getContinuationMapExpiration() {
    return new Duration(this.config.getLong("firehose.continuation.map.expiration.ms",
      60 * 1000));
  }

  public int getNumTopAndBottomValuesForEntityHistograms() {
    return this.config.getInt("firehose.num.top.bottom.values.entity.histograms",
      25);
  }

  public int getMaxPointsPerStream() {
    return this.config.getInt("firehose.max.points.per.stream", 500);
  }

  public int getReservedPartitionsPerTable() {
    return this.config.getInt("firehose.reserved.partitions.per.table", 2);
  }

  public Duration getCloseOldPartitionsFrequency() {
    return new Duration(this.config.getInt("firehose.close.old.partitions.frequency.ms",
      10 * 60 * 1000));
  }

  public Duration getCloseOldPartitionsBuffer() {
    return new Duration(this.config.getInt("firehose.close.old.partitions.buffer.ms",
      10 * 60 * 1000));
  }

  /**
   * Get the system default maximum open file descriptor count.
   */
  public int getDefaultMaxFileDescriptors() {
    return this.config.getInt("firehose.default.max.file.descriptors",
            32*1024);
  }

  public int getOverheadFileDescriptors() {
    return this.config.getInt("firehose.overhead.file.descriptors",
      500);
  }

  public long getFirehoseNonHeapMemoryBytes() {
    // The trailing L keeps the 4 GiB product in long arithmetic.
    return this.config.getLong("firehose_non_java_memory_bytes",
      4 * 1024 * 1024 * 1024L);
  }

  public double getTargetPercentFreePartitions() {
    return this.config.getDouble("firehose.target.percent.free.partitions",
      0.2);
  }

  // Gets a map that looks like this param1:value1;param2:value2
  private Map<String, Long> getConfigMap(String configParam) {
    String configMap = this.config.getString(configParam, null);
    // An unset safety valve yields an empty immutable map, so the caller's lookup returns null and
    // resolution falls through to the next source.
    if (configMap == null) return ImmutableMap.of();
    return parseConfig(configMap);
  }

  // Pull a Map out of a string which looks like param1:value1;param2:value2
  @VisibleForTesting
  Map<String, Long> parseConfig(String configMap) {
    // Entries are separated by ';' and each name is separated from its value by ':'. For example,
    // "raw:1024;rollup:2048" becomes {raw=1024, rollup=2048}.
    String[] splits = configMap.split(";");
    Map<String, Long> ret = Maps.newHashMap();
    for (String split : splits) {
      // An entry with no ':' or with more than one ':' fails the length check. That includes the
      // empty entry left by a doubled ";;" in the middle of the string.
      String[] nameAndValue = split.split(":");
      // A malformed entry rejects the whole string rather than being skipped. This keeps a single
      // typo from silently falling back to the defaults.
      if (nameAndValue.length != 2) {
        throw new IllegalArgumentException("Invalid config, illegal split: "
            + configMap);
      }
      try {
        // A repeated table name keeps its last value, because later puts overwrite earlier ones.
        ret.put(nameAndValue[0], Long.parseLong(nameAndValue[1]));
      } catch (NumberFormatException e) {
        // The parse failure is rethrown as IllegalArgumentException, so callers see one exception
        // type for every malformed map. The message names the failing entry and the full string.
        throw new IllegalArgumentException(String.format(
            "Invalid config: %s, %s, %s", nameAndValue[0], nameAndValue[1], configMap));
      }
    }

    return ret;
  }

  /**
   * This is a helper method for the four functions that supply LDB config sizes. We
   * permit users to overwrite these sizes via an SV.
   * @param tableName The name of the LDB table
   * @param tableType the type of the LDB DB (RAW_TS, ROLLUP_TS, etc).
   * @param safetyValveConfig The name of the SV is needs to check before returning
   * a default. This is formated in "table1:size1;table2:size2" format
   * @param defaults The map of config types to sizes of the defaults
   * @param userConfigs The config overrides provided by the user, such as
   * ldbWriteBufferUserOverride
   * @return The correct default LDB sizes to use.
   */
  private long getClusterSizeBasedConfig(String tableName, TableConfigType tableType,
                                String safetyValveConfig,
                        ImmutableMap<ClusterSize,
                                ImmutableMap<TableConfigType, Long>> defaults,
                                         Map<TableConfigType, Long> userConfigs) {
    // Resolution order is fixed: a per-table entry in the named safety-valve string wins, then the
    // per-type user override, then the cluster-size default. Reordering these changes which
    // setting an operator actually gets.
    Map<String, Long> partitionSizes = getConfigMap(safetyValveConfig);
    Long value = partitionSizes.get(tableName);
    if (value != null) return value;

    value = userConfigs.get(tableType);
    if (value != null) return value;

    // The defaults always come from the clusterSize field as it stands at call time. Calls made
    // before setClusterSize see LARGE, and later calls follow whatever size was last set.
    ImmutableMap<TableConfigType, Long> defaultSizes = defaults.get(clusterSize);
    // The value is unboxed to the long return type here. Every TableConfigType the callers pass
    // must therefore have an entry in each per-size default map.
    return defaultSizes.get(tableType);
  }

  public long getLDBPartitionSizeBytes(String tableName, TableConfigType tableType) {
    // Partition sizes have no user-override map, so only the safety valve or the cluster default
    // applies.
    return getClusterSizeBasedConfig(tableName, tableType,
            "firehose.ldb.partition.sizes", LDB_PARTITION_SIZE_DEFAULTS,
            Collections.emptyMap());
  }

  public int getLDBWriteBufferSizeBytes(String tableName, TableConfigType tableType) {
    // The narrowing cast to int keeps only the low 32 bits. A configured size at or above 2^31
    // bytes would not come through as the same number.
    return (int) getClusterSizeBasedConfig(tableName, tableType,
            "firehose.ldb.write.buffer.size", LDB_WRITE_BUFFER_SIZE_DEFAULTS,
            this.ldbWriteBufferUserOverride);
  }

  public int getLDBNumFileDescriptorsCanUse(String tableName, TableConfigType tableType) {
    return (int) getClusterSizeBasedConfig(tableName, tableType,
            "firehose.ldb.file.descriptors", LDB_FILE_DESCRIPTOR_DEFAULTS,
            Collections.emptyMap());
  }

  public int getLDBBlockSizeBytes(String tableName, TableConfigType tableType) {
    return (int) getClusterSizeBasedConfig(tableName, tableType, "firehose.ldb.block.sizes",
            LDB_BLOCK_SIZE_DEFAULTS, Collections.emptyMap());
  }

  // Default values for the LDB sizes if the user doesn't set them, one set per
  // cluster size.
  static {
    ImmutableMap.Builder<TableConfigType, Long> smallSizeBuilder = ImmutableMap.builder();
    smallSizeBuilder.put(TableConfigType.RAW_TS, 20 * 1024 * 1024L); // 20Mb
    smallSizeBuilder.put(TableConfigType.ROLLUP_TS, 10 * 1024 * 1024L); // 10Mb
    smallSizeBuilder.put(TableConfigType.SUBJECT_STORE, 10 * 1024 * 1024L); // 10Mb
    smallSizeBuilder.put(TableConfigType.WORK_SUMMARY, 10 * 1024 * 1024L); // 10Mb
    smallSizeBuilder.put(TableConfigType.WORK_DETAILS, 1024 * 1024 * 1024L); // 1Gb
    smallSizeBuilder.put(TableConfigType.WORK_INDEX, 1024 * 1024 * 1024L); // 1Gb

    ImmutableMap.Builder<TableConfigType, Long> mediumSizeBuilder = ImmutableMap.builder();
    mediumSizeBuilder.put(TableConfigType.RAW_TS, 100 * 1024 * 1024L); // 100Mb
    mediumSizeBuilder.put(TableConfigType.ROLLUP_TS, 100 * 1024 * 1024L); // 100Mb
    mediumSizeBuilder.put(TableConfigType.SUBJECT_STORE, 10 * 1024 * 1024L); // 10Mb
    mediumSizeBuilder.put(TableConfigType.WORK_SUMMARY, 20 * 1024 * 1024L); // 20Mb
    mediumSizeBuilder.put(TableConfigType.WORK_DETAILS, 1024 * 1024 * 1024L); // 1Gb
    mediumSizeBuilder.put(TableConfigType.WORK_INDEX, 1024 * 1024 * 1024L); // 1Gb

    ImmutableMap.Builder<TableConfigType, Long> largeSizeBuilder = ImmutableMap.builder();
    largeSizeBuilder.put(TableConfigType.RAW_TS, 500 * 1024 * 1024L); // 500Mb
    largeSizeBuilder.put(TableConfigType.ROLLUP_TS, 500 * 1024 * 1024L); // 500Mb
    largeSizeBuilder.put(TableConfigType.SUBJECT_STORE, 100 * 1024 * 1024L); // 100Mb
    largeSizeBuilder.put(TableConfigType.WORK_SUMMARY, 20 * 1024 * 1024L); // 20Mb
    largeSizeBuilder.put(TableConfigType.WORK_DETAILS, 1024 * 1024 * 1024L); // 1Gb
    largeSizeBuilder.put(TableConfigType.WORK_INDEX, 1024 * 1024 * 1024L); // 1Gb

    // VERY_LARGE reuses the LARGE partition sizes, so every ClusterSize still has an entry in this
    // map.
    LDB_PARTITION_SIZE_DEFAULTS = ImmutableMap.of(
            ClusterSize.SMALL, smallSizeBuilder.build(),
            ClusterSize.MEDIUM, mediumSizeBuilder.build(),
            ClusterSize.LARGE, largeSizeBuilder.build(),
            ClusterSize.VERY_LARGE, largeSizeBuilder.build());

    // Reuse the builders
    smallSizeBuilder = ImmutableMap.builder();
    smallSizeBuilder.put(TableConfigType.RAW_TS, 4 * 1024 * 1024L); // 4Mb
    smallSizeBuilder.put(TableConfigType.ROLLUP_TS, 1024 * 1024L); // 1Mb
    smallSizeBuilder.put(TableConfigType.SUBJECT_STORE, 1024 * 1024L); // 1Mb
    smallSizeBuilder.put(TableConfigType.WORK_SUMMARY, 1024 * 1024L); // 1Mb
    smallSizeBuilder.put(TableConfigType.WORK_DETAILS, 1024 * 1024L); // 1Mb
    smallSizeBuilder.put(TableConfigType.WORK_INDEX, 1024 * 1024L); // 1Mb

    mediumSizeBuilder = ImmutableMap.builder();
    mediumSizeBuilder.put(TableConfigType.RAW_TS, 20 * 1024 * 1024L); // 20Mb
    mediumSizeBuilder.put(TableConfigType.ROLLUP_TS, 10 * 1024 * 1024L); // 10Mb
    mediumSizeBuilder.put(TableConfigType.SUBJECT_STORE, 10 * 1024 * 1024L); // 10Mb
    mediumSizeBuilder.put(TableConfigType.WORK_SUMMARY, 10 * 1024 * 1024L); // 10Mb
    mediumSizeBuilder.put(TableConfigType.WORK_DETAILS, 10 * 1024 * 1024L); // 10Mb
    mediumSizeBuilder.put(TableConfigType.WORK_INDEX, 4 * 1024 * 1024L); // 4Mb

    largeSizeBuilder = ImmutableMap.builder();
    largeSizeBuilder.put(TableConfigType.RAW_TS, 100 * 1024 * 1024L); // 100Mb
    largeSizeBuilder.put(TableConfigType.ROLLUP_TS, 20 * 1024 * 1024L); // 20Mb
    largeSizeBuilder.put(TableConfigType.SUBJECT_STORE, 20 * 1024 * 1024L); // 20Mb
    largeSizeBuilder.put(TableConfigType.WORK_SUMMARY, 10 * 1024 * 1024L); // 10Mb
    largeSizeBuilder.put(TableConfigType.WORK_DETAILS, 10 * 1024 * 1024L); // 10Mb
    largeSizeBuilder.put(TableConfigType.WORK_INDEX, 4 * 1024 * 1024L); // 4Mb

    ImmutableMap.Builder<TableConfigType, Long> veryLargeSizeBuilder = ImmutableMap.builder();
    veryLargeSizeBuilder.put(TableConfigType.RAW_TS, 256 * 1024 * 1024L); // 256Mb
    veryLargeSizeBuilder.put(TableConfigType.ROLLUP_TS, 64 * 1024 * 1024L); // 64Mb
    veryLargeSizeBuilder.put(TableConfigType.SUBJECT_STORE, 32 * 1024 * 1024L); // 32Mb
    veryLargeSizeBuilder.put(TableConfigType.WORK_SUMMARY, 10 * 1024 * 1024L); // 10Mb
    veryLargeSizeBuilder.put(TableConfigType.WORK_DETAILS, 10 * 1024 * 1024L); // 10Mb
    veryLargeSizeBuilder.put(TableConfigType.WORK_INDEX, 4 * 1024 * 1024L); // 4Mb

    // Only the write buffers have a separate VERY_LARGE table. For example, RAW_TS goes from 100Mb
    // when LARGE to 256Mb when VERY_LARGE.
    LDB_WRITE_BUFFER_SIZE_DEFAULTS = ImmutableMap.of(
            ClusterSize.SMALL, smallSizeBuilder.build(),
            ClusterSize.MEDIUM, mediumSizeBuilder.build(),
            ClusterSize.LARGE, largeSizeBuilder.build(),
            ClusterSize.VERY_LARGE, veryLargeSizeBuilder.build());

    // Reuse the builders
    smallSizeBuilder = ImmutableMap.builder();
    smallSizeBuilder.put(TableConfigType.RAW_TS, 4L);
    smallSizeBuilder.put(TableConfigType.ROLLUP_TS, 2L);
    smallSizeBuilder.put(TableConfigType.SUBJECT_STORE, 2L);
    smallSizeBuilder.put(TableConfigType.WORK_SUMMARY, 2L);
    smallSizeBuilder.put(TableConfigType.WORK_DETAILS, 2L);
    smallSizeBuilder.put(TableConfigType.WORK_INDEX, 2L);

    mediumSizeBuilder = ImmutableMap.builder();
    mediumSizeBuilder.put(TableConfigType.RAW_TS, 10L);
    mediumSizeBuilder.put(TableConfigType.ROLLUP_TS, 10L);
    mediumSizeBuilder.put(TableConfigType.SUBJECT_STORE, 2L);
    mediumSizeBuilder.put(TableConfigType.WORK_SUMMARY, 2L);
    mediumSizeBuilder.put(TableConfigType.WORK_DETAILS, 5L);
    mediumSizeBuilder.put(TableConfigType.WORK_INDEX, 2L);

    largeSizeBuilder = ImmutableMap.builder();
    largeSizeBuilder.put(TableConfigType.RAW_TS, 50L);
    largeSizeBuilder.put(TableConfigType.ROLLUP_TS, 50L);
    largeSizeBuilder.put(TableConfigType.SUBJECT_STORE, 10L);
    largeSizeBuilder.put(TableConfigType.WORK_SUMMARY, 2L);
    largeSizeBuilder.put(TableConfigType.WORK_DETAILS, 10L);
    largeSizeBuilder.put(TableConfigType.WORK_INDEX, 2L);

    // VERY_LARGE reuses the LARGE file descriptor counts.
    LDB_FILE_DESCRIPTOR_DEFAULTS = ImmutableMap.of(
            ClusterSize.SMALL, smallSizeBuilder.build(),
            ClusterSize.MEDIUM, mediumSizeBuilder.build(),
            ClusterSize.LARGE, largeSizeBuilder.build(),
            ClusterSize.VERY_LARGE, largeSizeBuilder.build());

    // Block sizes are the same for every cluster size
    ImmutableMap.Builder<TableConfigType, Long> allSizesBuilder =
            ImmutableMap.builder();
    allSizesBuilder.put(TableConfigType.RAW_TS, 4 * 1024L); // 4Kb
    allSizesBuilder.put(TableConfigType.ROLLUP_TS, 4 * 1024L); // 4Kb
    allSizesBuilder.put(TableConfigType.SUBJECT_STORE, 4 * 1024L); // 4Kb
    allSizesBuilder.put(TableConfigType.WORK_SUMMARY, 1024 * 1024L); // 1Mb
    allSizesBuilder.put(TableConfigType.WORK_DETAILS, 4 * 1024L); // 4Kb
    allSizesBuilder.put(TableConfigType.WORK_INDEX, 4 * 1024L); // 4Kb

    // The same block sizes apply to every cluster size. Each build() call produces an equal map.
    LDB_BLOCK_SIZE_DEFAULTS = ImmutableMap.of(
            ClusterSize.SMALL, allSizesBuilder.build(),
            ClusterSize.MEDIUM, allSizesBuilder.build(),
            ClusterSize.LARGE, allSizesBuilder.build(),
            ClusterSize.VERY_LARGE, allSizesBuilder.build());
  }

  public enum ClusterSize { SMALL, MEDIUM, LARGE, VERY_LARGE }

  /**
   * Host-count thresholds: 0..10 gives SMALL, 11..100 gives MEDIUM, 101..500 gives LARGE, and
   * anything above gives VERY_LARGE. For example, 100 hosts is MEDIUM and 101 is LARGE.
   */
  public ClusterSize setClusterSize(int numHosts) {
    // A negative count fails the check and leaves the current size unchanged.
    Preconditions.checkArgument(numHosts >= 0,
            "number of hosts " + numHosts + "is not valid.");
    if (numHosts <= 10) {
      this.clusterSize = ClusterSize.SMALL;
    } else if (numHosts <= 100) {
      this.clusterSize = ClusterSize.MEDIUM;
    } else if (numHosts <= 500) {
      this.clusterSize = ClusterSize.LARGE;
    } else {
      this.clusterSize = ClusterSize.VERY_LARGE;
    }
    // The resolved size is returned so callers can log or act on it. It also changes the defaults
    // every later LDB size lookup on this instance reads.
    return this.clusterSize;
  }

  /**
   * Ehcache numbers used for various caches, read from
   * <code>ehcache.CACHE_NAME.maxElementsInMemory</code>
   */
  public Integer getMaxElementsInMemoryForEhcache(String cacheName) {
    final String configName = "ehcache." + cacheName + ".maxElementsInMemory";
    // A missing key returns null rather than a number, so the caller chooses the cache default.
    return this.config.getInteger(configName, null);
  }

  public boolean getCreateRegionsFromAgent() {
    return this.config.getBoolean("firehose.create.region.from.agent.msg", false);
  }

  public boolean getCreateSolrEntitiesFromAgent() {
    return this.config.getBoolean("firehose.create.solr_entities.from.agent.msg", false);
  }

  /**
   * Returns the frequency of checking for new regions/tables as a number of
   * health check cycles, e.g. if the health check cycle is every 1 minute, and this
   * value is 3, the check happens every 3 minutes.
   */
  public int getUpdateTablesAndRegionsPollFrequency() {
    return this.config.getInt("firehose.update.region.poller.frequency", 1);
  }

  public Duration getUpdateTablesAndRegionsPollDuration() {
    final int frequency = getUpdateTablesAndRegionsPollFrequency();
    // The period is frequency times the health-check interval. For example, 3 with the 60000 ms
    // default gives 180000 ms.
    return new Duration(frequency * getHealthCheckInterval().getMillis());
  }

  public int getUpdateSolrEntitiesPollFrequency() {
    return this.config.getInt("firehose.update.solr_entities.poller.frequency", 1);
  }

  public Duration getUpdateSolrEntitiesPollDuration() {
    final int frequency = getUpdateSolrEntitiesPollFrequency();
    return new Duration(frequency * getHealthCheckInterval().getMillis());
  }

  public Duration getYarnAppUsageUpdateWindow() {
      return new Duration(this.config.getLong("yarn.app.usage.update.window.ms",
              Constants.DEFAULT_YARN_APP_USAGE_UPDATE_WINDOW_MS));
  }

  /**
   * Get the max length of a MR2 configuration value.
   */
  public int getYarnMR2ConfFieldMaxLength() {
    return this.config.getInt("yarn.mr2.conf.field.max.length", 10000);
  }

  public Duration getJobHistoryInitialPollingWindow() {
    return new Duration(this.config.getLong("jobhistoryserver.inital.polling.window.ms",
          Constants.DEFAULT_JOB_HISTORY_INITIAL_POLLING_WINDOW));
  }

  public Duration getJobHistoryPollingWindow() {
    return new Duration(this.config.getLong("jobhistoryserver.polling.window.ms",
      Constants.DEFAULT_JOB_HISTORY_POLLING_WINDOW));
  }

  /**
  * Return the CdhExecutorFactory from which we can pull the CDH executors.
  */
  public CdhExecutorFactory getExecutorFactory() {
    // This is lazy initialization with double-checked locking. The volatile field lets threads
    // skip the lock once the factory is published.
    if (cdhExecutorFactory == null) {
      synchronized (this) {
        if (cdhExecutorFactory == null) {
          initializeExecutorFactory();
        }
      }
    }
    return cdhExecutorFactory;
  }

  public MapConfiguration getSecurityConfigs() {
    // The security configs are loaded on first call using the same double-checked pattern as the
    // executor factory.
    if (null == this.securityConfigs) {
      synchronized (this) {
        if (null == this.securityConfigs) {
          this.securityConfigs = ConfigUtil.loadConfig(this.getSecurityResourceName());
        }
      }
    }
    return this.securityConfigs;
  }

  /**
   * Get the CdhExecutor that corresponds to the passed CdhVersion requested.
   * @param version the CDH version that the workers should use
   * @param secure true this service is launched with security enabled
   * @param threadCount the number of worker threads to allocate for this executor
   * @return the executor
   */
  @Deprecated
  public CdhExecutor createCdhExecutor(CdhVersion version, boolean secure, int threadCount) {
    // Principal and keytab stay null unless secure.
    String principal = null;
    String keytab = null;
    // The Kerberos principal and keytab are read only in secure mode. Otherwise null is passed for
    // both.
    if (secure) {
      Configuration secConf = this.getSecurityConfigs();
      principal = secConf.getString(this.getEnterpriseServicePrincipalKey());
      keytab = secConf.getString(this.getEnterpriseServiceKeytabFileKey());
    }
    return this.getExecutorFactory().createExecutor(version, this.getExecutorFactory()
      .createConfig(secure), principal, keytab, threadCount);
  }

  /**
   * Builds the executor factory from the configured CDH jar directories.
   */
  private void initializeExecutorFactory() {
    final ImmutableMap.Builder<CdhVersion, String> cdhPaths = ImmutableMap.builder();
    // Only CDH versions with a configured jar directory are registered with the factory. Versions
    // without one are logged and left out.
    if (config.getString("cdh5.jars.dir") != null) {
      cdhPaths.put(CdhVersion.CDH5, config.getString("cdh5.jars.dir"));
    } else {
      LOG.info("No path defined for CDH 5 libraries.");
    }
    if (config.getString("cdh6.jars.dir") != null) {
      cdhPaths.put(CdhVersion.CDH6, config.getString("cdh6.jars.dir"));
    } else {
      LOG.info("No path defined for CDH 6 libraries.");
    }
    if (config.getString("cdh7.jars.dir") != null) {
      cdhPaths.put(CdhVersion.CDH7, config.getString("cdh7.jars.dir"));
    } else {
      LOG.info("No path defined for CDH 7 libraries.");
    }
    // The factory is assigned last, so other threads never see a partly built map through the
    // volatile field.
    this.cdhExecutorFactory =
      new CdhExecutorFactory(cdhPaths.build(), null, null);
  }

  public Duration getResourceManagerInitialPollingWindow() {
    return new Duration(this.config.getLong("resourcemanager.inital.polling.window.ms",
      Constants.DEFAULT_RESOURCE_MANAGER_INITIAL_POLLING_WINDOW));
  }

  public Duration getResourceManagerPollingWindow() {
    return new Duration(this.config.getLong("resourcemanager.polling.window.ms",
      Constants.DEFAULT_RESOURCE_MANAGER_POLLING_WINDOW));
  }

  public boolean getHdfsCacheEntityTrackingEnabled() {
    return this.config.getBoolean("firehose.hdfs.cache.entity.tracking.enabled", true);
  }

  /**
   * Get the number of queries that should be tracked by the longest queries profile tracker.
   */
  public int getTsqueryNumLongestQueriesToTrack() {
    return this.config.getInt("firehose.tsquery.profiles.num_longest_queries_to_track", 100);
  }

  /**
   * Get the number of queries that should be tracked by the heaviest queries profile tracker.
   */
  public int getTsqueryNumMemoryUsedQueriesToTrack() {
    return this.config.getInt("firehose.tsquery.profiles.num_memory_used_queries_to_track", 100);
  }

  /**
   * Get the amount of time that a thread should wait before logging the information of
   * the profile trackers to the debug servlet log.
   */
  public Duration getDebugServletLoggingPeriod() {
    return new Duration(this.config.getLong("firehose.debug_servlet.logging_period",
      Constants.DEFAULT_DEBUG_SERVLET_LOGGING_PERIOD));
  }

  /**
   * Get the maximum time to live for any query or aggregate query that is being tracked
   * by the tsquery profile tracker module.
   */
  public Duration getTsqueryProfilesTimeToLive() {
    return new Duration(this.config.getLong("firehose.tsquery.profiles.time_to_live",
      Constants.DEFAULT_TSQUERY_PROFILES_TIME_TO_LIVE));
  }

  /**
   * Get the time period beyond which the JVM pauses are logged as warnings.
   */
  public long getJvmPauseMonitorWarnThreshold() {
    return this.config.getLong("firehose.jvm_pause_monitor.warn_threshold_ms",
      10000L);
  }

  /**
   * Get the time period beyond which the JVM pauses are logged as info.
   */
  public long getJvmPauseMonitorInfoThreshold() {
    return this.config.getLong("firehose.jvm_pause_monitor.info_threshold_ms",
      Constants.DEFAULT_JVM_PAUSE_MONITOR_INFO_THRESHOLD_MS);
  }

  /**
   * Get the impala query attributes whose values are fetched for a single query.
   */
  public ImmutableSet<String> getImpalaSingleQueryAttributes() {
    String attributes = this.config.getString("firehose.impala.single_query.attributes");
    if (attributes != null) {
      return ImmutableSet.copyOf(ConfigUtil.split(attributes, ","));
    }
    return Constants.DEFAULT_IMPALA_SINGLE_QUERY_ATTRIBUTES;
  }

  /**
   * Get the Yarn application attributes whose values are fetched for a single
   * application.
   */
  public ImmutableSet<String> getYarnSingleApplicationAttributes() {
    String attributes = this.config.getString("firehose.yarn.single_app.attributes");
    if (attributes != null) {
      return ImmutableSet.copyOf(ConfigUtil.split(attributes, ","));
    }
    return Constants.DEFAULT_YARN_SINGLE_APPLICATION_ATTRIBUTES;
  }

  /**
   * Get the list of impala query attributes for which we need to calculate the histograms
   * for analytic queries.
   */
  public ImmutableSet<String> getImpalaWorkloadAttributes() {
    String histogramAttributes =
            this.config.getString("firehose.impala.workload.attributes");
    if (histogramAttributes != null) {
      return ImmutableSet.copyOf(ConfigUtil.split(histogramAttributes, ","));
    }
    return Constants.DEFAULT_IMPALA_WORKLOAD_ATTRIBUTES;
  }

  /**
   * Get the list of Yarn application attributes for which we need to calculate the
   * histograms for analytic queries.
   */
  public ImmutableSet<String> getYarnWorkloadAttributes() {
    String histogramAttributes = this.config.getString("firehose.yarn.workload.attributes");
    if (histogramAttributes != null) {
      return ImmutableSet.copyOf(ConfigUtil.split(histogramAttributes, ","));
    }
    return Constants.DEFAULT_YARN_WORKLOAD_ATTRIBUTES;
  }

  /**
   * Get the limit on the maximum number of tsids to display in a warning message.
   */
  public int getMaxTsidsInWarningMessage() {
    return this.config.getInt("firehose.max.tsids.in.warning.message", 10);
  }

  /**
   * Get the acceptance time window duration.
   */
  public Duration getAcceptanceTimeWindowDuration() {
    return Duration.standardSeconds(
        this.config.getInt("firehose.acceptance.time.window.seconds", 600));
  }

  /**
   * Don't mark work items as complete if they were completed outside the
   * acceptance window.
   */
  public boolean getEnforceWorkItemAcceptanceWindow() {
    return this.config.getBoolean("firehose.enforce.work.item.acceptance.window", true);
  }

  /**
   * Get the list of executing impala queries to be ignored while ingestion.
   */
  public List<String> getIgnoredExecutingImpalaQueries() {
    String queries = this.config.getString("impala.ignored.executing.queries");
    if (queries != null) {
      return Lists.newArrayList(ConfigUtil.split(queries, ","));
    }
    return Constants.DEFAULT_IGNORED_EXECUTING_IMPALA_QUERIES;
  }

  /**
   * Get the time period in ms for which the polling states can be preserved in the cache
   * before being evicted.
   */
  public long getPollingStateExpirationTimeMs() {
    return this.config.getLong("firehose.polling.state.expiration.time.ms",
        Constants.DEFAULT_POLLING_STATE_EXPIRATION_TIME_MS);
  }

  @VisibleForTesting
  public synchronized void clearSecurityConfigs() {
    // Clearing the field makes the next getSecurityConfigs call reload the resource.
    this.securityConfigs = null;
  }

  /**
   * Get the interval at which denormalized attributes should be updated.
   */
  public Duration getUpdateDenormalizedAttributesFrequency() {
    return Duration.standardSeconds(
        this.config.getInt("firehose.update.denormalized.attributes.frequency.seconds", 60));
  }

  /**
   * Determines what work items should be shown in the work items view when the service
   * for which those work items have been logged has been deleted
   */
  public WorkListSetting getDeletedServicesWorkItemsVisibility() {
    // valueOf throws for a name that is not a WorkListSetting constant.
    return WorkListSetting.valueOf(
        this.config.getString("firehose.deleted.services.work.item.visibility",
            Constants.DEFAULT_DELETED_SERVICES_WORK_ITEMS_VISIBILITY));
  }

  /*
   * Default false so this is enabled by default.
   */
  public boolean getEnableTsqueryServletLogging() {
    // The flag is stored as "disable", so it is negated. Unset means logging is on.
    return !this.config.getBoolean("firehose.disable.time.series.query.servlet.logging",
        false);
  }

  /**
   * Default false so logging will be disabled by default.
   */
  public boolean getEnableCdhClientConfigurationLogging() {
    return this.config.getBoolean("firehose.enable.cdh.client.configuration.logging",
        false);
  }

  /**
   * Get the maximum number of Solr shards to be monitored.
   */
  public int getMaxExpectedSolrShards() {
    return this.config.getInt("firehose.maximum_expected_solr_shards", 10000);
  }

  public Duration getSolrShardValidityWindow() {
    return new Duration(config.getInt("solr.shard.validity.window.ms", 300000));
  }

  public boolean getEnableTsqueryCompatibilityLayer() {
    return this.config.getBoolean("firehose.enable.tsquery.compatibility.layer", true);
  }

  public String getTsqueryCompatibilityRegExFormat() {
    // %s is filled with a metric name. The surrounding groups stop a match inside a longer
    // identifier.
    return this.config.getString("firehose.tsquery.compatibility.regex.pattern",
        "([^_a-zA-Z])%s([^_a-zA-Z])");
  }

  public String getTsqueryCompatibilityDt0ReplacementFormat() {
    // This matches dt0( name ), allowing whitespace around the parentheses and the name.
    return this.config.getString("firehose.tsquery.compatibility.dt0.replacement.pattern",
        "dt0\\s*\\(\\s*%s\\s*\\)");
  }

  public int getShortYarnDiagnosticsStringLength() {
    return this.config.getInt("firehose.yarn.short.diagnostics.string.length", 500);
  }

  public MapConfiguration getSSLFactoryConfiguration() {
    return SSLFactory.getSSLFactoryConfiguration(this.config);
  }

  public Duration getHiveMetastoreCanaryInterval() {
    return new Duration(this.config.getLong(
        "firehose.hive.metastore.canary.interval.ms", 300000L));
  }

  public String getHiveMetastoreCanaryDbName() {
    return this.config.getString("firehose.hive.metastore.canary.db.name",
        "cloudera_manager_metastore_canary_test_db");
  }

  public String getHiveMetastoreCanaryCatalogName() {
    return this.config.getString("firehose.hive.metastore.canary.catalog.name",
        "cloudera_manager_metastore_canary_test_catalog");
  }

  public int getHiveMetastoreCanaryNumPartitionsToCreate() {
    return this.config.getInt("firehose.hive.metastore.canary.num.partitions.to.create",
        2);
  }

  public String getHiveMetastoreCanaryPrincHomeDirPermissions() {
    return this.config.getString("firehose.hive.metastore.canary.principal.home.dir.permissions",
        "775");
  }

  public String getYarnUsageAggregationOutputDirPermissions() {
    return this.config.getString("firehose.yarn.usage.aggregation.output.dir.permissions",
        "700");
  }

  public String getYarnUsageAggregationUserHomeDirPermissions() {
    return this.config.getString("firehose.yarn.usage.aggregation.user.home.dir.permissions",
        "775");
  }

  public boolean getYarnRetainRawUsageMetricsDirAfterJob() {
    return this.config.getBoolean("firehose.yarn.retain.raw.usage.metrics.dir.after.job",
        false);
  }

  /**
   * Get the timeout for the yarn usage aggregation job.
   */
  public long getYarnUsageAggregationJobTimeoutMs() {
    return this.config.getLong("firehose.yarn.usage.aggregation.job.timeout.ms",
        Constants.DEFAULT_YARN_USAGE_AGGREGATION_JOB_TIMEOUT_MS);
  }

  public String getHiveMetastoreCanaryDbLocationUri() {
    return this.config.getString("firehose.hive.metastore.canary.database.location.uri",
        ".cloudera_manager_hive_metastore_canary");
  }

  /**
   * Get an HttpAuthenticator, if necessary creating one.
   *
   * @return the authenticator
   */
  public HttpAuthenticator getHttpAuthenticator() {
    // The authenticator is created once with the cache settings read at that moment. Later config
    // changes do not affect it.
    if (this.authenticator == null) {
      synchronized (this) {
        if (this.authenticator == null) {
          this.authenticator = new HttpAuthenticator(getUrlCredentialProviderExpirationPeriod(),
              getUrlCredentialProviderMaxCacheSize());
        }
      }
    }
    return this.authenticator;
  }

  /**
   * Get the maximum number of items that the url credential provider shall cache.
   */
  private long getUrlCredentialProviderMaxCacheSize() {
    return this.config.getLong("firehose.url.credential.provider.max.cache.items", 1000);
  }

  /**
   * Get the expiration period for items in the url credential provider cache.
   */
  private Duration getUrlCredentialProviderExpirationPeriod() {
    return new Duration(this.config.getLong("firehose.url.credential.provider.expiration.ms",
        Constants.DEFAULT_URL_CREDENTIAL_PROVIDER_EXPIRATION_MS));
  }

  /**
   * Get whether HTTP digest authentication should be done while fetching data over HTTP.
   */
  public boolean shouldDoHttpDigestAuthentication() {
    return this.config.getBoolean("firehose.do.http.digest.auth", true);
  }

  /**
   * Get the auth info validity window for talking to Impala.
   */
  public Duration getImpalaAuthInfoValidityWindow() {
    return new Duration(this.config.getLong("firehose.impala.auth.info.validity.window.ms",
        Constants.DEFAULT_IMPALA_AUTH_INFO_VALIDITY_WINDOW_MS));
  }

  public Duration getZkJmxAuthInfoValidityWindow() {
    return new Duration(this.config.getLong("firehose.zk.jmx.auth.info.validity.window.ms",
        Constants.DEFAULT_ZK_JMX_AUTH_INFO_VALIDITY_WINDOW_MS));
  }

  public int getMaxAdHocConcurrentCdhTask() {
    return this.config.getInt("firehose.max.ad.hoc.concurrent.cdh.task", 1000);
  }

  public Duration getRunningApplicationQueuePollTimeout() {
    int timeoutMs =
        this.config.getInt("firehose.running.application.queue.poll.timeout.ms",
            Constants.DEFAULT_RUNNING_APPLICATION_QUEUE_POLL_TIMEOUT_MS);
    return new Duration(timeoutMs);
  }

  /**
   * Get the maximum size of the queue containing running MapReduce2 applications.
   */
  public int getMaxMrRunningAppsQueueSize() {
    return this.config.getInt("firehose.max.mr.running.apps.queue.size", 10000);
  }

  public Duration getYarnRunningAppPollingFrequency() {
    int frequencyMs = this.config.getInt("firehose.running.application.poll.frequency.ms",
            Constants.DEFAULT_RUNNING_APPLICATION_POLL_FREQUENCY_MS);
    return new Duration(frequencyMs);
  }

  /**
   * Get the number of threads that will be used to fetch running application
   * information.
   */
  public int getYarnNumRunningAppInfoFetchers() {
    return this.config.getInt("firehose.yarn.running.app.info.fetchers.num", 10);
  }

  public Duration getLlamaApplicationServerTimeoutMs() {
    int timeoutMs = this.config.getInt("firehose.llama.application.server.timeout.ms", 10000);
    return new Duration(timeoutMs);
  }

  public Duration getKafkaEntitiesInfoFetchInterval() {
    long intervalMs = this.config.getLong("firehose.kafka.server.poll.frequency.ms",
        Constants.DEFAULT_KAFKA_SERVER_FETCH_INTERVAL_MS);
    return new Duration(intervalMs);
  }

  public Duration getKafkaBrokerHttpTimeout() {
    long timeoutMs = this.config.getLong("firehose.kafka.broker.http.timeout.ms",
        Constants.DEFAULT_KAFKA_BROKER_HTTP_TIMEOUT_MS);
    return new Duration(timeoutMs);
  }

  public int getMaxKafkaBrokersToPoll() {
    return this.config.getInt("firehose.max.kafka.brokers.to.poll", 5);
  }


  public Duration getKuduEntitiesInfoFetchInterval() {
    long intervalMs = this.config.getLong("firehose.kudu.server.poll.frequency.ms",
        Constants.DEFAULT_KUDU_SERVER_FETCH_INTERVAL_MS);
    return new Duration(intervalMs);
  }

  public Duration getKuduMasterHttpTimeout() {
    long timeoutMs = this.config.getLong("firehose.kudu.master.http.timeout.ms",
        Constants.DEFAULT_KUDU_MASTER_HTTP_TIMEOUT_MS);
    return new Duration(timeoutMs);
  }

  public Duration getHostMonitorAgentCommunicationStartupTolerance() {
    return Duration.standardSeconds(
        this.config.getInt("healthcheck.host.agent.communication.startup.tolerance.seconds", 180));
  }

  public boolean performHostMonitorAgentVersionCheck() {
    return this.config.getBoolean("healthcheck.host.agent.version.checking.enabled", true);
  }

  public boolean isHbaseRelicationPeerMetadataCollectionEnabled() {
    return this.config.getBoolean("firehose.collect.hbase.replication.peer.metadata", true);
  }

  public boolean isHealthTestRunnerDisabled() {
    return this.config.getBoolean("firehose.healthtest.runner.disabled", false);
  }

  public boolean isServicePollersDisabled() {
    return this.config.getBoolean("firehose.servicepollers.disabled", false);
  }
}
