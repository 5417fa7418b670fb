/*
 * Holds default values for the health checks: names of threshold parameters, the Relation used to
 * compare each pair of defaults, warning and critical defaults, and window lengths. Everything is
 * a static constant, so there is no state and no required call order. The defaults follow their
 * relations: each CRITICAL_MORE pair with both values positive has critical above warning, for
 * example 50 then 70 for file descriptors and 500 then 1000 for KDC and LDAP. The CRITICAL_LESS
 * pairs with both values positive have critical below warning, such as 60 then 7 for certificate
 * expiry.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.kaiser.DualThreshold.Relation;

public class ThresholdConstants {
  // Swap memory
  public static final String MEM_SWAP_THRESHOLDS_NAME = "process_swap_memory_thresholds";
  /**
   * Swap memory has a parameter name and a relation here, but no warning or critical default.
   */
  public static final Relation MEM_SWAP_RELATION = Relation.CRITICAL_MORE;

  // File descriptor percentage
  public static final Relation FILE_DESCRIPTOR_RELATION = Relation.CRITICAL_MORE;
  /**
   * Warning 50 is below critical 70, matching the CRITICAL_MORE relation above.
   */
  public static final double FILE_DESCRIPTOR_WARNING_DEFAULT = 50.0;
  public static final double FILE_DESCRIPTOR_CRITICAL_DEFAULT = 70.0;

  // Role type healthy
  public static final Relation ROLE_TYPE_HEALTHY_RELATION = Relation.CRITICAL_LESS;

  // Java Heap Size
  public static final Relation HEAP_SIZE_RELATION = Relation.CRITICAL_MORE;
  /**
   * Warning 90 is below critical 95, matching CRITICAL_MORE.
   */
  public static final double HEAP_SIZE_WARNING_DEFAULT = 90.0;
  public static final double HEAP_SIZE_CRITICAL_DEFAULT = 95.0;

  // Role resident memory
  public static final double MEM_RSS_WARNING_DEFAULT = -2.0;
  public static final double MEM_RSS_CRITICAL_DEFAULT = -2.0;
  public static final String MEM_RSS_THRESHOLDS_NAME =
      "process_resident_set_size_thresholds";
  public static final Relation MEM_RSS_RELATION = Relation.CRITICAL_MORE;

  // Memory Swapping
  public static final Relation MEMORY_SWAPPING_RELATION = Relation.CRITICAL_MORE;
  /**
   * Only the warning default is a positive number here; the critical default is -2.0, the same
   * value used for several other defaults in this class.
   */
  public static final double MEMORY_SWAPPING_WARNING_DEFAULT = 200.0;
  public static final double MEMORY_SWAPPING_CRITICAL_DEFAULT = -2.0;

  // Garbage collection duration
  public static final Relation GC_DURATION_RELATION = Relation.CRITICAL_MORE;
  /**
   * The 30- and 60-second limits apply together with the 5-minute window on the next lines.
   */
  public static final double GC_DURATION_WARNING_DEFAULT = 30.0;  // seconds
  public static final double GC_DURATION_CRITICAL_DEFAULT = 60.0;  // seconds
  public static final long GC_DURATION_WINDOW_DEFAULT = 5;  // minutes

  // PauseMonitor JvmPause Duration
  public static final Relation PAUSE_DURATION_RELATION = Relation.CRITICAL_MORE;
  public static final double PAUSE_DURATION_WARNING_DEFAULT = 30.0;  // seconds
  public static final double PAUSE_DURATION_CRITICAL_DEFAULT = 60.0;  // seconds
  public static final long PAUSE_DURATION_WINDOW_DEFAULT = 5;  // minutes

  // Slave connectivity
  public static final long SLAVE_CONNECTIVITY_TOLERANCE_DEFAULT_SEC = 180;  // seconds

  // Pipeline window
  public static final long PIPELINE_WINDOW_DEFAULT = 5;  // minutes

  // Web metric collection duration
  public static final double WEB_METRIC_COLLECTION_DURATION_WARNING_DEFAULT = 10000.0;
  public static final double WEB_METRIC_COLLECTION_DURATION_CRITICAL_DEFAULT = -2.0;
  public static final Relation WEB_METRIC_COLLECTION_DURATION_RELATION =
      Relation.CRITICAL_MORE;

  // Directory Free Space
  public static final double DIRECTORY_FREE_SPACE_ABSOLUTE_WARNING_DEFAULT = 10.0 * 1024*1024*1024;
  /**
   * 5 * 1024^3 = 5,368,709,120, half the warning default, so critical is below warning.
   */
  public static final double DIRECTORY_FREE_SPACE_ABSOLUTE_CRITICAL_DEFAULT = 5.0 * 1024*1024*1024;
  public static final double DIRECTORY_FREE_SPACE_PERCENTAGE_WARNING_DEFAULT = -2.0;
  public static final double DIRECTORY_FREE_SPACE_PERCENTAGE_CRITICAL_DEFAULT = -2.0;

  // Log Directory Free Space
  public static final String LOG_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS_NAME =
      "log_directory_free_space_absolute_thresholds";
  /**
   * Same 10 * 1024^3 and 5 * 1024^3 values as the general directory defaults; with CRITICAL_LESS,
   * the lower value is the critical one.
   */
  public static final double LOG_DIRECTORY_FREE_SPACE_ABSOLUTE_WARNING_DEFAULT = 10.0 * 1024*1024*1024;
  public static final double LOG_DIRECTORY_FREE_SPACE_ABSOLUTE_CRITICAL_DEFAULT = 5.0 * 1024*1024*1024;
  public static final String LOG_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS_NAME =
      "log_directory_free_space_percentage_thresholds";
  public static final double LOG_DIRECTORY_FREE_SPACE_PERCENTAGE_WARNING_DEFAULT = -2.0;
  public static final double LOG_DIRECTORY_FREE_SPACE_PERCENTAGE_CRITICAL_DEFAULT = -2.0;
  public static final Relation LOG_DIRECTORY_FREE_SPACE_RELATION =
      Relation.CRITICAL_LESS;

  // Heap Dump Directory Free Space
  public static final String HEAP_DUMP_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS_NAME =
      "heap_dump_directory_free_space_absolute_thresholds";
  /**
   * Heap dump directories use the same absolute defaults and relation as log directories but have
   * their own parameter names.
   */
  public static final double HEAP_DUMP_DIRECTORY_FREE_SPACE_ABSOLUTE_WARNING_DEFAULT =
      10.0 * 1024*1024*1024;
  public static final double HEAP_DUMP_DIRECTORY_FREE_SPACE_ABSOLUTE_CRITICAL_DEFAULT =
      5.0 * 1024*1024*1024;
  public static final String HEAP_DUMP_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS_NAME =
      "heap_dump_directory_free_space_percentage_thresholds";
  public static final double HEAP_DUMP_DIRECTORY_FREE_SPACE_PERCENTAGE_WARNING_DEFAULT = -2.0;
  public static final double HEAP_DUMP_DIRECTORY_FREE_SPACE_PERCENTAGE_CRITICAL_DEFAULT = -2.0;
  public static final Relation HEAP_DUMP_DIRECTORY_FREE_SPACE_RELATION =
      Relation.CRITICAL_LESS;

  // Unexpected exits
  public static final String UNEXPECTED_EXITS_THRESHOLDS_NAME =
      "unexpected_exits_thresholds";
  /**
   * CRITICAL_MORE with critical -1.0 and warning -2.0; the critical default is the larger of the
   * two values.
   */
  public static final Relation UNEXPECTED_EXITS_RELATION = Relation.CRITICAL_MORE;
  public static final double UNEXPECTED_EXITS_WARNING_DEFAULT = -2.0;
  public static final double UNEXPECTED_EXITS_CRITICAL_DEFAULT = -1.0;

  public static final String UNEXPECTED_EXITS_WINDOW_NAME =
      "unexpected_exits_window";
  // minutes
  public static final long UNEXPECTED_EXITS_WINDOW_DEFAULT = 5;

  public static final String FAILOVER_CONTROLLERS_HEALTHY_ENABLED_NAME =
      "failover_controllers_healthy_enabled";

  /**
   * These are suffixes used on the role-type level for creating constants
   * such as role-type-healthy. For example, HDFS_DATANODE_HEALTHY.
   */
  public static final String ROLE_TYPE_MONITOR_PARAM_THRESHOLD_NAME_SUFFIX =
      "_healthy_thresholds";
  /**
   * Joined to a role-type prefix this yields names such as HDFS_DATANODE_HEALTHY, while the
   * threshold-name suffix above is lower-case.
   */
  public static final String ROLE_TYPE_MONITOR_PARAM_UNIQUE_NAME_SUFFIX = "_HEALTHY";

  /**
   * These are suffixes used on the singleton-role level for creating constants
   * such as failover-controllers-healthy. For example, HDFS_FAILOVER_CONTROLLERS_HEALTHY.
   **/
  public static final String SINGLETON_ROLE_MONITOR_PARAM_THRESHOLD_NAME_SUFFIX =
      "_health_enabled";

  /**
   * Warning 60 is above critical 7, matching CRITICAL_LESS.
   */
  public static final Relation CERTIFICATE_EXPIRY_RELATION = Relation.CRITICAL_LESS;
  public static final double CERTIFICATE_EXPIRY_WARNING_DEFAULT = 60.0;
  public static final double CERTIFICATE_EXPIRY_CRITICAL_DEFAULT = 7.0;

  /**
   * Warning 500 is below critical 1000, matching CRITICAL_MORE; LDAP uses the same numbers.
   */
  public static final Relation KDC_AVAILABILITY_RELATION = Relation.CRITICAL_MORE;
  public static final double KDC_AVAILABILITY_WARNING_DEFAULT = 500.0;
  public static final double KDC_AVAILABILITY_CRITICAL_DEFAULT = 1000.0;

  public static final Relation LDAP_AVAILABILITY_RELATION = Relation.CRITICAL_MORE;
  public static final double LDAP_AVAILABILITY_WARNING_DEFAULT = 500.0;
  public static final double LDAP_AVAILABILITY_CRITICAL_DEFAULT = 1000.0;
}
