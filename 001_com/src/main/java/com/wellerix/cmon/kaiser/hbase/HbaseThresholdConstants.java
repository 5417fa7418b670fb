/*
 * Collects the string keys, default values and comparison relations for HBase health checks as
 * static constants. Most threshold families share one shape: a thresholds key, warning and
 * critical defaults, a DualThreshold.Relation, and often a window key with its default; the other
 * entries are on/off keys and a few tolerance settings. Final String and primitive fields set from
 * literals are compile-time constants, so Java copies their values into the classes that use them,
 * and a change here reaches those classes only when they are recompiled.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmon.kaiser.DualThreshold;

public class HbaseThresholdConstants {

  public static final String MASTER_CANARY_HEALTH_ENABLED_NAME = "master_canary_health_enabled";

  public static final String HBASE_REGION_HEALTH_CANARY_ENABLED_NAME = "hbase_region_health_canary_enabled";

  public static final String HBASE_REGION_HEALTH_CANARY_EXCLUDE_TABLES_NAME = "hbase_region_health_canary_exclude_tables";

  public static final String HBASE_CANARY_ALERT_UNHEALTHY_REGION_COUNT_THRESHOLD_NAME = "hbase_canary_alert_unhealthy_region_count_threshold";

  public static final String HBASE_CANARY_ALERT_UNHEALTHY_REGION_PERCENT_THRESHOLD_NAME = "hbase_canary_alert_unhealthy_region_percent_threshold";

  /**
   * Boxed Double, unlike the primitive defaults, so it is not a compile-time constant and is read
   * from this class at run time.
   */
  public static final Double HBASE_CANARY_ALERT_UNHEALTHY_REGION_PERCENT_THRESHOLD_DEFAULT = 0.1;

  public static final String HBASE_REGION_HEALTH_CANARY_SLOW_RUN_ALERT_ENABLED = "hbase_region_health_canary_slow_run_alert_enabled";

  public static final String REGIONSERVER_MASTER_CONNECTIVITY_ENABLED_NAME = "regionserver_master_connectivity_enabled";

  public static final String HBASE_ERASURE_CODE_CANARY_ENABLED_NAME = "hbase_erasure_code_canary_enabled";

  public static final String HBASE_MASTER_HEALTH_ENABLED_NAME = "hbase_master_health_enabled";

  public static final String HBASE_BACKUP_MASTERS_HEALTH_ENABLED_NAME = "hbase_backup_masters_health_enabled";

  public static final String HBASE_ACTIVE_MASTER_DETECTION_WINDOW_NAME = "hbase_active_master_detection_window";
  /**
   * Long default paired with the window key above; no unit is stated in this class.
   */
  public static final long HBASE_ACTIVE_MASTER_DETECTION_WINDOW_DEFAULT = 3;

  public static final String MASTER_REGIONS_IN_TRANSITION_HEALTH_ENABLED_NAME = "master_regions_in_transition_health_enabled";

  public static final String REGIONSERVER_READ_LATENCY_THRESHOLDS_NAME = "regionserver_read_latency_thresholds";
  /**
   * Warning default 50.0 lies below critical default 100.0; the sync latency family below keeps
   * the same ordering with 500.0 and 5000.0.
   */
  public static final double REGIONSERVER_READ_LATENCY_WARNING_DEFAULT = 50.0;
  public static final double REGIONSERVER_READ_LATENCY_CRITICAL_DEFAULT = 100.0;
  public static final DualThreshold.Relation REGIONSERVER_READ_LATENCY_RELATION = DualThreshold.Relation.CRITICAL_MORE;
  public static final String REGIONSERVER_READ_LATENCY_WINDOW_NAME = "regionserver_read_latency_window";
  public static final long REGIONSERVER_READ_LATENCY_WINDOW_DEFAULT = 5;

  public static final String REGIONSERVER_SYNC_LATENCY_THRESHOLDS_NAME = "regionserver_sync_latency_thresholds";
  public static final double REGIONSERVER_SYNC_LATENCY_WARNING_DEFAULT = 500.0;
  public static final double REGIONSERVER_SYNC_LATENCY_CRITICAL_DEFAULT = 5000.0;
  public static final DualThreshold.Relation REGIONSERVER_SYNC_LATENCY_RELATION = DualThreshold.Relation.CRITICAL_MORE;
  public static final String REGIONSERVER_SYNC_LATENCY_WINDOW_NAME = "regionserver_sync_latency_window";
  public static final long REGIONSERVER_SYNC_LATENCY_WINDOW_DEFAULT = 5;

  public static final String REGIONSERVER_COMPACTION_QUEUE_THRESHOLDS_NAME = "regionserver_compaction_queue_thresholds";
  public static final double REGIONSERVER_COMPACTION_QUEUE_WARNING_DEFAULT = 10.0;
  /**
   * Compaction queue, flush queue and store file index thresholds share a warning default of 10.0
   * and a critical default of -2.
   */
  public static final double REGIONSERVER_COMPACTION_QUEUE_CRITICAL_DEFAULT = -2;
  public static final DualThreshold.Relation REGIONSERVER_COMPACTION_QUEUE_RELATION = DualThreshold.Relation.CRITICAL_MORE;
  public static final String REGIONSERVER_COMPACTION_QUEUE_WINDOW_NAME = "regionserver_compaction_queue_window";
  public static final long REGIONSERVER_COMPACTION_QUEUE_WINDOW_DEFAULT = 5;

  public static final String REGIONSERVER_FLUSH_QUEUE_THRESHOLDS_NAME = "regionserver_flush_queue_thresholds";
  public static final double REGIONSERVER_FLUSH_QUEUE_WARNING_DEFAULT = 10.0;
  public static final double REGIONSERVER_FLUSH_QUEUE_CRITICAL_DEFAULT = -2;
  public static final DualThreshold.Relation REGIONSERVER_FLUSH_QUEUE_RELATION = DualThreshold.Relation.CRITICAL_MORE;
  public static final String REGIONSERVER_FLUSH_QUEUE_WINDOW_NAME = "regionserver_flush_queue_window";
  public static final long REGIONSERVER_FLUSH_QUEUE_WINDOW_DEFAULT = 5;

  /**
   * Store file index thresholds have no window key or window default, unlike the latency and queue
   * families.
   */
  public static final String REGIONSERVER_STORE_FILE_IDX_THRESHOLDS_NAME = "regionserver_store_file_idx_size_thresholds";
  public static final double REGIONSERVER_STORE_FILE_IDX_WARNING_DEFAULT = 10.0;
  public static final double REGIONSERVER_STORE_FILE_IDX_CRITICAL_DEFAULT = -2;
  public static final DualThreshold.Relation REGIONSERVER_STORE_FILE_IDX_RELATION = DualThreshold.Relation.CRITICAL_MORE;

  /**
   * Store files have only an enabled key, with no threshold constants.
   */
  public static final String REGIONSERVER_STORE_FILES_ENABLED_NAME = "regionserver_store_files_enabled";

  public static final String REGIONSERVER_MEMSTORE_SIZE_THRESHOLDS_NAME = "regionserver_memstore_size_thresholds";
  /**
   * Written as int literals, 95 and 100 are widened to 95.0 and 100.0 when stored in these double
   * fields.
   */
  public static final double REGIONSERVER_MEMSTORE_SIZE_WARNING_DEFAULT = 95;
  public static final double REGIONSERVER_MEMSTORE_SIZE_CRITICAL_DEFAULT = 100;
  public static final DualThreshold.Relation REGIONSERVER_MEMSTORE_SIZE_RELATION = DualThreshold.Relation.CRITICAL_MORE;
  /**
   * Only key in the memstore group with no default value declared beside it.
   */
  public static final String REGIONSERVER_MEMSTORE_UPPERLIMIT_CONFIG_NAME =
      "hbase_regionserver_global_memstore_upperLimit";

  /**
   * This field and the two below lack final, so they are not compile-time constants: users read
   * them from this class at run time and see any value assigned to them later.
   */
  public static String REGIONSERVER_CONNECTIVITY_TOLERANCE_NAME =
      "regionserver_connectivity_tolerance";

  public static String MASTER_STARTUP_TOLERANCE_NAME =
      "master_startup_tolerance";
  public static long MASTER_STARTUP_TOLERANCE_DEFAULT = 5;
}
