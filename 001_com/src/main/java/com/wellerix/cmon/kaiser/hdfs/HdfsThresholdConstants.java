/*
 * Holds the HDFS health check defaults: string keys that name each configurable setting and, for
 * threshold checks, a DualThreshold relation plus default warning and critical values. Enable
 * switches and some tolerances and windows carry only a key, or a key and a default, with no
 * relation. Nothing here reads configuration or evaluates a threshold; the values matter only
 * where other code pairs a key with its default.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.kaiser.DualThreshold;

import org.joda.time.Duration;

/**
 * Most fields are public static but not final, so they are not compile-time constants: other
 * classes read the current value at run time, and every later reader sees any assignment to one.
 */
public class HdfsThresholdConstants {

  public static String NAMENODE_RPC_LATENCY_THRESHOLDS_NAME =
          "namenode_rpc_latency_thresholds";
  /**
   * Every CRITICAL_MORE pair in this class has its warning default below its critical default,
   * here 1000.0 against 5000.0. The one CRITICAL_LESS pair, free space, has warning 20.0 above
   * critical 10.0.
   */
  public static double NAMENODE_RPC_LATENCY_WARNING_DEFAULT = 1000.0;
  public static double NAMENODE_RPC_LATENCY_CRITICAL_DEFAULT = 5000.0;
  public static DualThreshold.Relation NAMENODE_RPC_LATENCY_RELATION =
          DualThreshold.Relation.CRITICAL_MORE;

  public static String NAMENODE_RPC_LATENCY_WINDOW_NAME =
          "namenode_rpc_latency_window";
  public static long NAMENODE_RPC_LATENCY_WINDOW_DEFAULT = 5;

  // corrupt blocks thresholds.
  public static String HDFS_BLOCKS_WITH_CORRUPT_REPLICAS_THRESHOLDS_NAME =
          "hdfs_blocks_with_corrupt_replicas_thresholds";
  public static DualThreshold.Relation HDFS_BLOCKS_WITH_CORRUPT_REPLICAS_RELATION =
          DualThreshold.Relation.CRITICAL_MORE;
  public static double HDFS_BLOCKS_WITH_CORRUPT_REPLICAS_WARNING_DEFAULT = 0.5;
  public static double HDFS_BLOCKS_WITH_CORRUPT_REPLICAS_CRITICAL_DEFAULT = 1.0;

  // missing blocks thresholds.
  public static String HDFS_MISSING_BLOCKS_THRESHOLDS_NAME =
          "hdfs_missing_blocks_thresholds";
  public static DualThreshold.Relation HDFS_MISSING_BLOCKS_RELATION =
          DualThreshold.Relation.CRITICAL_MORE;
  /**
   * The -2.0 warning and -1.0 critical pair recurs for missing blocks, DataNode volume failures,
   * NameNode directory failures and out-of-sync journal nodes. Each is its own field, so changing
   * one leaves the others as they are.
   */
  public static double HDFS_MISSING_BLOCKS_WARNING_DEFAULT = -2.0;
  public static double HDFS_MISSING_BLOCKS_CRITICAL_DEFAULT = -1.0;

  // under replicated blocks thresholds.
  public static String HDFS_UNDER_REPLICATED_BLOCKS_THRESHOLDS_NAME =
          "hdfs_under_replicated_blocks_thresholds";
  public static DualThreshold.Relation HDFS_UNDER_REPLICATED_BLOCKS_RELATION =
          DualThreshold.Relation.CRITICAL_MORE;
  /**
   * Whole-number defaults 10 and 40, stored as doubles like every other warning and critical
   * default here.
   */
  public static double HDFS_UNDER_REPLICATED_BLOCKS_WARNING_DEFAULT = 10;
  public static double HDFS_UNDER_REPLICATED_BLOCKS_CRITICAL_DEFAULT = 40;

  // Free space thresholds. Note that for HDFS we have both datanode and dfs_free
  public static String HDFS_FREE_SPACE_THRESHOLDS_NAME =
          "hdfs_free_space_thresholds";
  /**
   * The HDFS and DataNode free space keys share FREE_SPACE_RELATION and the FREE_SPACE defaults
   * below, so editing those defaults changes both checks.
   */
  public static String DATANODE_FREE_SPACE_THRESHOLDS_NAME =
          "datanode_free_space_thresholds";
  public static DualThreshold.Relation FREE_SPACE_RELATION =
          DualThreshold.Relation.CRITICAL_LESS;
  public static double FREE_SPACE_WARNING_DEFAULT = 20.0;
  public static double FREE_SPACE_CRITICAL_DEFAULT = 10.0;

  // Namenode checkpoint age thresholds
  public static String NAMENODE_CHECKPOINT_AGE_THRESHOLDS_NAME =
          "namenode_checkpoint_age_thresholds";
  public static DualThreshold.Relation NAMENODE_CHECKPOINT_AGE_RELATION =
          DualThreshold.Relation.CRITICAL_MORE;
  public static double NAMENODE_CHECKPOINT_AGE_WARNING_DEFAULT = 200;
  public static double NAMENODE_CHECKPOINT_AGE_CRITICAL_DEFAULT = 400;

  // Namenode checkpoint transactions number thresholds
  public static String NAMENODE_CHECKPOINT_TRANSACTIONS_THRESHOLDS_NAME =
          "namenode_checkpoint_transactions_thresholds";
  public static DualThreshold.Relation NAMENODE_CHECKPOINT_TRANSACTIONS_RELATION =
          DualThreshold.Relation.CRITICAL_MORE;
  /**
   * Same 200 and 400 defaults as the checkpoint age pair above, but held in separate fields, so
   * either pair can change on its own.
   */
  public static double NAMENODE_CHECKPOINT_TRANSACTIONS_WARNING_DEFAULT = 200;
  public static double NAMENODE_CHECKPOINT_TRANSACTIONS_CRITICAL_DEFAULT = 400;

  // subjects enabled for health.
  public static String HDFS_NAMENODE_HEALTH_ENABLED_NAME =
          "hdfs_namenode_health_enabled";
  public static String HDFS_CANARY_HEALTH_ENABLED_NAME =
          "hdfs_canary_health_enabled";
  public static String DATANODE_CONNECTIVITY_HEALTH_ENABLED_NAME =
          "datanode_connectivity_health_enabled";
  public static String NAMENODE_SAFE_MODE_ENABLED_NAME =
          "namenode_safe_mode_enabled";
  public static String DATANODE_VOLUME_FAILURES_THRESHOLDS_NAME =
          "datanode_volume_failures_thresholds";
  public static DualThreshold.Relation DATANODE_VOLUME_FAILURES_RELATION =
          DualThreshold.Relation.CRITICAL_MORE;
  public static double DATANODE_VOLUME_FAILURES_WARNING_DEFAULT = -2.0;
  public static double DATANODE_VOLUME_FAILURES_CRITICAL_DEFAULT = -1.0;
  public static String DATANODE_TRANSCEIVERS_USAGE_THRESHOLDS_NAME =
          "datanode_transceivers_usage_thresholds";
  public static DualThreshold.Relation DATANODE_TRANSCEIVERS_USAGE_RELATION =
          DualThreshold.Relation.CRITICAL_MORE;
  public static double DATANODE_TRANSCEIVERS_USAGE_WARNING_DEFAULT = 75.0;
  public static double DATANODE_TRANSCEIVERS_USAGE_CRITICAL_DEFAULT = 95.0;

  /**
   * Block count has a key and a relation but no default values in this class.
   */
  public static String DATANODE_BLOCK_COUNT_THRESHOLDS_NAME =
          "datanode_block_count_thresholds";
  public static DualThreshold.Relation DATANODE_BLOCK_COUNT_RELATION =
          DualThreshold.Relation.CRITICAL_MORE;

  public static String NAMENODE_DIRECTORY_FAILURES_THRESHOLDS_NAME =
          "namenode_directory_failures_thresholds";
  public static DualThreshold.Relation NAMENODE_DIRECTORY_FAILURES_RELATION =
          DualThreshold.Relation.CRITICAL_MORE;
  public static double NAMENODE_DIRECTORY_FAILURES_WARNING_DEFAULT = -2.0;
  public static double NAMENODE_DIRECTORY_FAILURES_CRITICAL_DEFAULT = -1.0;

  /**
   * A key with no default here, unlike the NameNode startup tolerance below, which defaults to 5.
   */
  public static String DATANODE_CONNECTIVITY_TOLERANCE_NAME =
          "datanode_connectivity_tolerance";

  // Tolerance after namenode startup.
  public static String NAMENODE_STARTUP_TOLERANCE_NAME =
          "namenode_startup_tolerance";

  public static long NAMENODE_STARTUP_TOLERANCE_DEFAULT = 5;

  /**
   * This field and the three after it are final and set from literals, so they are compile-time
   * constants that the compiler copies into the classes using them. Changing one needs those
   * classes recompiled.
   */
  public static final String HDFS_ACTIVE_NAMENODE_DETECTION_WINDOW_NAME =
          "hdfs_active_namenode_detection_window";

  public static final long HDFS_ACTIVE_NAMENODE_DETECTION_WINDOW_DEFAULT = 3;

  /**
   * The key string drops the _seconds part of the field name, so a search for the lowercased field
   * name will not find it. The default is 180.
   */
  public static final String HDFS_NAMENODE_ACTIVATION_STARTUP_TOLERANCE_SECONDS_NAME =
          "hdfs_namenode_activation_startup_tolerance";

  public static final long HDFS_NAMENODE_ACTIVATION_STARTUP_TOLERANCE_SECONDS_DEFAULT = 180;

  // Enable upgrade and finalization status check
  public static String NAMENODE_UPGRADE_STATUS_ENABLED_NAME =
          "namenode_upgrade_status_enabled";
  // Enable rolling upgrade status check
  public static String NAMENODE_ROLLING_UPGRADE_STATUS_ENABLED_NAME =
          "namenode_rolling_upgrade_status_enabled";

  public static String HDFS_STANDBY_NAMENODES_HEALTH_ENABLED_NAME =
          "hdfs_standby_namenodes_health_enabled";

  public static String NAMENODE_HOST_HEALTH_ENABLED_NAME =
          "namenode_host_health_enabled";

  public static String DATANODE_HOST_HEALTH_ENABLED_NAME =
          "datanode_host_health_enabled";

  public static String JOURNALNODE_HOST_HEALTH_ENABLED_NAME =
          "journalnode_host_health_enabled";

  public static String SECONDARYNAMENODE_HOST_HEALTH_ENABLED_NAME =
          "secondarynamenode_host_health_enabled";

  public static String HTTPFS_HOST_HEALTH_ENABLED_NAME =
          "httpfs_host_health_enabled";

  public static String FAILOVERCONTROLLER_HOST_HEALTH_ENABLED_NAME =
          "failovercontroller_host_health_enabled";

  // journal node sync status settings
  public static String JOURNALNODE_SYNC_STATUS_ENABLED_NAME =
          "journalnode_sync_status_enabled";

  public static String JOURNALNODE_SYNC_STATUS_STARTUP_TOLERANCE_NAME =
          "journalnode_sync_status_startup_tolerance";

  /**
   * Defaults to 180, equal to the NameNode activation startup tolerance above but kept in a
   * separate field.
   */
  public static long JOURNALNODE_SYNC_STATUS_STARTUP_TOLERANCE_DEFAULT = 180;

  // number of out of sync journal nodes thresholds
  public static String NAMENODE_OUT_OF_SYNC_JOURNAL_NODES_THRESHOLDS_NAME =
          "namenode_out_of_sync_journal_nodes_thresholds";
  public static double NAMENODE_OUT_OF_SYNC_JOURNAL_NODES_WARNING_DEFAULT = -2.0;
  public static double NAMENODE_OUT_OF_SYNC_JOURNAL_NODES_CRITICAL_DEFAULT = -1.0;
  public static DualThreshold.Relation NAMENODE_OUT_OF_SYNC_JOURNAL_NODES_RELATION =
          DualThreshold.Relation.CRITICAL_MORE;

  // journal node fsync latency thresholds
  public static String JOURNALNODE_FSYNC_LATENCY_THRESHOLDS_NAME =
          "journalnode_fsync_latency_thresholds";
  public static DualThreshold.Relation JOURNALNODE_FSYNC_LATENCY_RELATION =
          DualThreshold.Relation.CRITICAL_MORE;
  /**
   * Duration.standardSeconds(1).getMillis() gives the long 1000, widened to the double 1000.0. The
   * critical default below works the same way and gives 3000.0, so both are in milliseconds.
   */
  public static double JOURNALNODE_FSYNC_LATENCY_WARNING_DEFAULT =
          Duration.standardSeconds(1).getMillis();
  public static double JOURNALNODE_FSYNC_LATENCY_CRITICAL_DEFAULT =
          Duration.standardSeconds(3).getMillis();

  // verify EC.
  public static String HDFS_VERIFY_EC_WITH_TOPOLOGY_ENABLED_NAME =
    "hdfs_verify_ec_with_topology_enabled";
}
