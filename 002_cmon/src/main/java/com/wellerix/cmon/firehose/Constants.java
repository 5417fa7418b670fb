/*
 * Holds only static final defaults and fixed values, grouped by comment: time-series partition
 * rollups and read limits, periods and time-outs, work-item settings for Impala queries and YARN
 * applications, and pairs of MapReduce configuration keys. The collections are Guava immutable
 * lists and sets, so every reader shares one instance that can't be changed, and an ImmutableSet
 * iterates in the order its values are written.
 */
package com.wellerix.cmon.firehose;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.joda.time.Duration;

/**
 * Defaults of the firehose settings read by {@link CMONConfiguration}, and other constants of the
 * daemon.
 */
public final class Constants {

  private Constants() {
  }

  // Time-series partitions.
  public static final String DEFAULT_TIMESERIES_PARTITION_ROLLUP = "DAILY";
  public static final String DEFAULT_AMON_TIMESERIES_PARTITION_ROLLUP = "DAILY";
  public static final String DEFAULT_TIMESERIES_HOURLY_PARTITION_ROLLUP = "MONTHLY";
  public static final String DEFAULT_AMON_TIMESERIES_HOURLY_PARTITION_ROLLUP = "MONTHLY";
  public static final long DEFAULT_MAX_SIZE_TIME_INDEX_TABLE = 100000L;
  public static final long DEFAULT_TIME_SERIES_MAX_DATAPOINTS_TO_READ = 1000000L;
  /**
   * A Joda Duration of one minute rather than a count of milliseconds like the section below.
   */
  public static final Duration LDB_RESOURCE_METRICS_WRITE_FREQUENCY = Duration.standardMinutes(1);

  // Periods and time-outs, in milliseconds.
  public static final long DEFAULT_NOZZLE_MAX_TS2_REQUEST_DURATION_MS = 30L * 24 * 3600 * 1000;
  public static final long DEFAULT_AGGREGATION_SLOW_RUN_LOGGING_THRESHOLD_MS = 10000L;
  public static final long DEFAULT_EVENT_PUBLISH_RETRY_MS = 5000L;
  /**
   * Its _S suffix marks a count of seconds rather than milliseconds: 300 s is five minutes.
   */
  public static final long DEFAULT_EVENT_LOG_SUPPRESS_WINDOW_S = 300L;
  /**
   * 5 × 60 × 1000 = 300,000 ms, five minutes; the L on the first factor makes each product long,
   * since a product such as thirty days in ms (2,592,000,000) exceeds the int range.
   */
  public static final long DEFAULT_SUBJECT_RECORD_FACTORY_CACHE_EXPIRATION_MS = 5L * 60 * 1000;
  public static final long DEFAULT_HEALTH_TIME_TRACKER_CACHE_EXPIRATION_MS = 60L * 60 * 1000;
  public static final long DEFAULT_PERIODIC_COUNTER_WRITE_FREQUENCY_MS = 60L * 1000;
  /**
   * 24 × 3600 × 1000 = 86,400,000 ms, one day.
   */
  public static final long DEFAULT_YARN_USAGE_APPS_EXPIRATION_MS = 24L * 3600 * 1000;
  public static final long DEFAULT_YARN_USAGE_AGGREGATION_INTERVAL_MS = 60L * 60 * 1000;
  /**
   * 30 × 60 × 1000 = 1,800,000 ms, half an hour, half of the hourly aggregation interval above.
   */
  public static final long DEFAULT_YARN_USAGE_AGGREGATION_JOB_TIMEOUT_MS = 30L * 60 * 1000;
  // Usage comes from the hourly aggregation job (which may run for half an hour) after the apps end.
  public static final long DEFAULT_YARN_APP_USAGE_UPDATE_WINDOW_MS = 2L * 60 * 60 * 1000;
  /**
   * These carry no _MS suffix, but the values are milliseconds like their section: one hour here
   * and five minutes on the next line, and the resource-manager pair below repeats both.
   */
  public static final long DEFAULT_JOB_HISTORY_INITIAL_POLLING_WINDOW = 60L * 60 * 1000;
  public static final long DEFAULT_JOB_HISTORY_POLLING_WINDOW = 5L * 60 * 1000;
  public static final long DEFAULT_RESOURCE_MANAGER_INITIAL_POLLING_WINDOW = 60L * 60 * 1000;
  public static final long DEFAULT_RESOURCE_MANAGER_POLLING_WINDOW = 5L * 60 * 1000;
  public static final long DEFAULT_DEBUG_SERVLET_LOGGING_PERIOD = 60L * 1000;
  public static final long DEFAULT_TSQUERY_PROFILES_TIME_TO_LIVE = 60L * 60 * 1000;
  public static final long DEFAULT_JVM_PAUSE_MONITOR_INFO_THRESHOLD_MS = 1000L;
  public static final long DEFAULT_POLLING_STATE_EXPIRATION_TIME_MS = 10L * 60 * 1000;
  public static final long DEFAULT_URL_CREDENTIAL_PROVIDER_EXPIRATION_MS = 60L * 60 * 1000;
  public static final long DEFAULT_IMPALA_AUTH_INFO_VALIDITY_WINDOW_MS = 60L * 60 * 1000;
  public static final long DEFAULT_ZK_JMX_AUTH_INFO_VALIDITY_WINDOW_MS = 60L * 60 * 1000;
  /**
   * Declared int, not long like its neighbours; 60 × 1000 on the next line stays far inside the
   * int range.
   */
  public static final int DEFAULT_RUNNING_APPLICATION_QUEUE_POLL_TIMEOUT_MS = 1000;
  public static final int DEFAULT_RUNNING_APPLICATION_POLL_FREQUENCY_MS = 60 * 1000;
  /**
   * Kafka and Kudu use the same pair of values: a fetch every 60,000 ms (one minute) and an HTTP
   * time-out of 10,000 ms (ten seconds).
   */
  public static final long DEFAULT_KAFKA_SERVER_FETCH_INTERVAL_MS = 60L * 1000;
  public static final long DEFAULT_KAFKA_BROKER_HTTP_TIMEOUT_MS = 10L * 1000;
  public static final long DEFAULT_KUDU_SERVER_FETCH_INTERVAL_MS = 60L * 1000;
  public static final long DEFAULT_KUDU_MASTER_HTTP_TIMEOUT_MS = 10L * 1000;

  // Work items.
  public static final String DEFAULT_DELETED_SERVICES_WORK_ITEMS_VISIBILITY = "NONE";
  /**
   * Two layouts, one with nine fraction digits and one with whole seconds only; the declared type
   * is List, but the value is immutable, so add or remove throws UnsupportedOperationException.
   */
  public static final List<String> DEFAULT_IMPALA_RUNTIME_PROFILE_TIME_FORMATS =
      ImmutableList.of("yyyy-MM-dd HH:mm:ss.SSSSSSSSS", "yyyy-MM-dd HH:mm:ss");
  public static final ImmutableList<String> DEFAULT_IMPALA_QUERY_STATES =
      ImmutableList.of("CREATED", "INITIALIZED", "COMPILED", "RUNNING", "FINISHED", "EXCEPTION");
  public static final ImmutableList<String> DEFAULT_IMPALA_QUERY_TYPES =
      ImmutableList.of("QUERY", "DML", "DDL", "N/A");
  public static final ImmutableList<String> DEFAULT_IMPALA_SESSION_TYPES =
      ImmutableList.of("BEESWAX", "HIVESERVER2");
  /**
   * Empty, so by default no executing query is listed.
   */
  public static final List<String> DEFAULT_IGNORED_EXECUTING_IMPALA_QUERIES = ImmutableList.of();
  public static final ImmutableSet<String> DEFAULT_IMPALA_SINGLE_QUERY_ATTRIBUTES =
      ImmutableSet.of("query_id", "statement", "query_type", "query_state", "query_duration",
          "user", "database", "coordinator_host_id", "service_name", "executing",
          "hdfs_bytes_read");
  public static final ImmutableSet<String> DEFAULT_IMPALA_WORKLOAD_ATTRIBUTES =
      ImmutableSet.of("user", "hdfs_bytes_read");
  public static final ImmutableSet<String> DEFAULT_YARN_SINGLE_APPLICATION_ATTRIBUTES =
      ImmutableSet.of("name", "user", "executing", "application_id", "application_type",
          "service_name", "application_duration", "progress", "pool", "state",
          "allocated_memory_seconds", "allocated_vcore_seconds", "application_tags", "allocated_mb",
          "allocated_vcores", "running_containers", "used_memory_max", "unused_memory_seconds",
          "unused_vcore_seconds", "hdfs_bytes_read", "hdfs_bytes_written", "file_bytes_read",
          "file_bytes_written");
  /**
   * Empty, unlike the Impala workload set above, which holds user and hdfs_bytes_read.
   */
  public static final ImmutableSet<String> DEFAULT_YARN_WORKLOAD_ATTRIBUTES = ImmutableSet.of();

  // MapReduce job configuration keys, the newer name first.
  public static final ImmutableList<String> MR2_CONF_MAPPER_CLASSES =
      ImmutableList.of("mapreduce.job.map.class", "mapred.mapper.class");
  public static final ImmutableList<String> MR2_CONF_REDUCER_CLASSES =
      ImmutableList.of("mapreduce.job.reduce.class", "mapred.reducer.class");
  public static final ImmutableList<String> MR2_CONF_INPUT_DIRS =
      ImmutableList.of("mapreduce.input.fileinputformat.inputdir", "mapred.input.dir");
  public static final ImmutableList<String> MR2_CONF_OUTPUT_DIRS =
      ImmutableList.of("mapreduce.output.fileoutputformat.outputdir", "mapred.output.dir");
}
