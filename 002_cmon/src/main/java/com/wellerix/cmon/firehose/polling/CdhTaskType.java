/*
 * Defines each kind of polling task with its service type, default frequency, whether one instance
 * runs per service, whether it repeats, how many executor threads it reserves and which service
 * releases it applies to. Most frequencies are read from the CMONConfiguration singleton while the
 * enum constants are created, so that singleton must be usable before this class is first loaded.
 * The constructor rejects inconsistent schedules, and a static block gathers the distinct service
 * types into SUPPORTED_SERVICE_TYPES.
 */
package com.wellerix.cmon.firehose.polling;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import org.joda.time.Duration;

public enum CdhTaskType
{
  HDFS_SERVICE_STATE_TASK(
    "HDFS",
    CMONConfiguration.getSingleton().getHealthCheckInterval(),
    true,
    true,
    1),
  HDFS_CANARY(
    "HDFS",
    CMONConfiguration.getSingleton().getHealthCheckInterval(),
    true,
    true,
    1),
  /**
   * This is the task that fetches HDFS cache information from the NN
   */
  HDFS_CACHE_STATE_TASK(
    "HDFS",
    CMONConfiguration.getSingleton().getHealthCheckInterval(),
    true,
    true,
    1),
  YARN_SERVICE_STATE_TASK(
    "YARN",
    CMONConfiguration.getSingleton().getHealthCheckInterval(),
    true,
    true,
    1),
  YARN_JOB_HISTORY_TASK(
    "YARN",
    CMONConfiguration.getSingleton().getJobHistoryPollingInterval(),
    true,
    true,
    1),
  /**
   * The task fetches running applications information from RM
   */
  YARN_RUNNING_APPLICATIONS_TASK(
    "YARN",
    CMONConfiguration.getSingleton().getResourceManagerAppInfoPollingInterval(),
    true,
    true,
    1),
  YARN_USAGE_AGGREGATION_TASK(
    "YARN",
    CMONConfiguration.getSingleton().getYarnUsageAggregationInterval(),
    true,
    true,
    1),
  /**
   * Non-periodic tasks must pass a zero duration, because the constructor requires a zero
   * frequency whenever periodic is false.
   */
  YARN_USAGE_AGGREGATION_SUB_TASK(
    "YARN",
    new Duration(0), // not periodic
    true,
    false,
    1),
  MAPREDUCE_SERVICE_STATE_TASK(
    "MAPREDUCE",
    CMONConfiguration.getSingleton().getHealthCheckInterval(),
    true,
    true,
    1),
  HBASE_SERVICE_STATE_TASK(
    "HBASE",
    CMONConfiguration.getSingleton().getHealthCheckInterval(),
    true,
    true,
    1),
  HBASE_TABLE_AND_REGION_INFO_TASK(
    "HBASE",
    CMONConfiguration.getSingleton().getUpdateTablesAndRegionsPollDuration(),
    true,
    true,
    1),
  HBASE_REGION_HEALTH_CANARY(
    "HBASE",
    CMONConfiguration.getSingleton().getHBaseRegionHealthCanaryInterval(),
    true, true, 1),
  HBASE_ERASURE_CODE_CANARY(
    "HBASE",
    CMONConfiguration.getSingleton().getHBaseErasureCodeCanaryInterval(),
    true, true, 1),
  SOLR_ENTITIES_INFO_TASK(
    "SOLR",
    CMONConfiguration.getSingleton().getUpdateSolrEntitiesPollDuration(),
    true,
    true,
    1),
  OOZIE_SERVICE_STATE_FETCHER(
    "OOZIE",
    CMONConfiguration.getSingleton().getHealthCheckInterval(),
    true,
    true,
    1),
  /**
   * With singleInstancePerService false, this canary is the only periodic task here not marked as
   * single instance per service.
   */
  HIVE_METASTORE_CANARY(
    "HIVE",
    CMONConfiguration.getSingleton().getHiveMetastoreCanaryInterval(),
    false,
    true,
    1),
  // One-off task that creates a directory on hdfs for Hive.
  HIVE_CREATE_DIR_TASK(
    "HIVE",
    new Duration(0), // not periodic
    true,
    false,
    1),
  IMPALA_SERVICE_STATE_FETCHER(
    "IMPALA",
    CMONConfiguration.getSingleton().getHealthCheckInterval(),
    true,
    true,
    1),
  /**
   * The only constant given an explicit release range; isApplicable returns false for any release
   * outside Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0.
   */
  LLAMA_APPLICATION_MASTER_FETCHER(
    "IMPALA",
    CMONConfiguration.getSingleton().getHealthCheckInterval(),
    true,
    true,
    1,
    Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0),
  ZOOKEEPER_SERVICE_STATE_FETCHER(
    "ZOOKEEPER",
    CMONConfiguration.getSingleton().getHealthCheckInterval(),
    true,
    true,
    1),
  ZOOKEEPER_SERVER_CANARY(
    "ZOOKEEPER",
    CMONConfiguration.getSingleton().getHealthCheckInterval(),
    true,
    true,
    1),
  /**
   * Task that fetches info about the MapReduce application master.
   */
  MAPREDUCE_APPLICATION_MASTER_INFO_FETCHER(
    "YARN",
    Duration.ZERO, // not periodic
    false, false, Integer.MAX_VALUE),
  KAFKA_ENTITIES_INFO_FETCHER(
    "KAFKA",
    CMONConfiguration.getSingleton().getKafkaEntitiesInfoFetchInterval(),
    true, true,
    1),
  KUDU_ENTITIES_INFO_FETCHER(
    "KUDU",
    CMONConfiguration.getSingleton().getKuduEntitiesInfoFetchInterval(),
    true, true,
    1),;

  /**
   * Built once, after every constant exists, and holds each service type a single time; for
   * example the three HDFS constants contribute one "HDFS", and the YARN-typed application master
   * fetcher adds nothing new.
   */
  public static final ImmutableSet<String> SUPPORTED_SERVICE_TYPES;
  static {
    ImmutableSet.Builder<String> b = ImmutableSet.builder();
    for (CdhTaskType t : values()) {
      b.add(t.getServiceType());
    }
    SUPPORTED_SERVICE_TYPES = b.build();
  }

  /**
   * The service type this task applies to.
   */
  private final String serviceType;
  /**
   * The default frequency for this task.
   */
  private final Duration defaultFrequency;
  /**
   * Whether only a single instance of this task runs per service.
   */
  private final boolean singleInstancePerService;
  /**
   * Whether the task runs repeatedly rather than once.
   */
  private final boolean periodic;

  /**
   * How many threads should be reserved in the executor.
   */
  private final int defaultNumOfExectorThreads;

  /** Only launch this task for services matching the given range. */
  private final Range<Release> applicableRange;

  /**
   * Makes the task apply to every release by passing Constants.SERVICE_ALL_VERSIONS_RANGE.
   */
  CdhTaskType(String serviceType,
      Duration defaultFrequency,
      boolean singleInstancePerService,
      boolean periodic,
      int defaultNumOfExectorThreads) {
    this(serviceType, defaultFrequency, singleInstancePerService,
        periodic, defaultNumOfExectorThreads,
        Constants.SERVICE_ALL_VERSIONS_RANGE);
  }

  CdhTaskType(String serviceType,
      Duration defaultFrequency,
      boolean singleInstancePerService,
      boolean periodic,
      int defaultNumOfExectorThreads,
      Range<Release> applicableRange) {
    Preconditions.checkNotNull(serviceType);
    Preconditions.checkNotNull(defaultFrequency);
    // A periodic task needs a frequency above zero and a non-periodic one exactly zero; periodic
    // with Duration.ZERO fails the first check and non-periodic with five minutes fails the
    // second, each with IllegalArgumentException. These checks run during enum initialization, so
    // a failure stops CdhTaskType from loading. The thread count is not checked.
    Preconditions.checkArgument(
        !periodic || defaultFrequency.isLongerThan(new Duration(0)));
    Preconditions.checkArgument(
        periodic || defaultFrequency.equals(new Duration(0)));
    Preconditions.checkNotNull(applicableRange);

    this.serviceType = serviceType;
    this.defaultFrequency = defaultFrequency;
    this.singleInstancePerService = singleInstancePerService;
    this.periodic = periodic;
    this.defaultNumOfExectorThreads = defaultNumOfExectorThreads;
    this.applicableRange = applicableRange;
  }

  public String getServiceType()
  {
    return serviceType;
  }

  public Duration getDefaultFrequency()
  {
    return defaultFrequency;
  }

  public boolean isSingleInstancePerService()
  {
    return singleInstancePerService;
  }

  public boolean isPeriodic()
  {
    return periodic;
  }

  public int getDefaultNumOfExectorThreads() {
    return defaultNumOfExectorThreads;
  }

  /**
   * Delegates to Guava Range.contains, so whether a boundary release counts depends on the range's
   * open or closed ends.
   */
  public boolean isApplicable(Release release) {
    return applicableRange.contains(release);
  }
}
