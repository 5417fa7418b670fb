package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmon.kaiser.DualThreshold;

/**
 * This class contains constants for the impala health checks. This includes
 * thresholds as well as configuration options.
 */
public class ImpalaThresholdConstants {

  public static String IMPALAD_CONNECTIVITY_HEALTH_ENABLED_NAME =
          "impalad_connectivity_health_enabled";

  public static String IMPALAD_CONNECTIVITY_TOLERANCE_NAME = "impalad_connectivity_tolerance";

  public static String IMPALAD_FRONTEND_CONNECTIONS_THRESHOLDS_NAME =
          "impalad_frontend_connections_thresholds";

  public static String CATALOGSERVER_CONNECTIVITY_HEALTH_ENABLED_NAME =
          "catalogserver_connectivity_health_enabled";

  public static String CATALOGSERVER_CONNECTIVITY_TOLERANCE_NAME =
      "catalogserver_connectivity_tolerance";

  public static String CATALOGSERVER_STARTUP_TOLERANCE_NAME =
      "catalogserver_startup_tolerance";

  /**
   * Measured in number of minutes.
   */
  public static long CATALOGSERVER_STARTUP_TOLERANCE_DEFAULT = 5;

  public static String STATESTORE_STARTUP_TOLERANCE_NAME =
      "statestore_startup_tolerance";

  /**
   * Measured in number of minutes.
   */
  public static long STATESTORE_STARTUP_TOLERANCE_DEFAULT = 5;

  public static String IMPALAD_SCRATCH_DIRECTORIES_FREE_SPACE_ABSOLUTE_THRESHOLDS_NAME =
      "impalad_scratch_directories_free_space_absolute_thresholds";

  /**
   * 10 * 1024^3 = 10737418240 bytes. Doubles keep the product from int overflow.
   */
  public static double IMPALAD_SCRATCH_DIRECTORIES_FREE_SPACE_ABSOLUTE_WARNING_DEFAULT =
      ((10 * 1024.0) * 1024.0) * 1024.0; // (10GB in bytes)

  /**
   * 5 * 1024^3 = 5368709120 bytes, below the warning default, since lower free space is worse.
   */
  public static double IMPALAD_SCRATCH_DIRECTORIES_FREE_SPACE_ABSOLUTE_CRITICAL_DEFAULT =
      ((5 * 1024.0) * 1024.0) * 1024.0; // (5GB in bytes)

  public static String IMPALAD_SCRATCH_DIRECTORIES_FREE_SPACE_PERCENTAGE_THRESHOLDS_NAME =
      "impalad_scratch_directories_free_space_percentage_thresholds";

  /**
   * Free space can never fall below a negative percentage, so neither percentage level can trigger
   * by default.
   */
  public static double IMPALAD_SCRATCH_DIRECTORIES_FREE_SPACE_PERCENTAGE_WARNING_DEFAULT =
      -2.0; // -2.0% is essentially turning this off by default

  public static double IMPALAD_SCRATCH_DIRECTORIES_FREE_SPACE_PERCENTAGE_CRITICAL_DEFAULT =
      -2.0; // -2.0% is essentially turning this off by default

  /**
   * CRITICAL_LESS makes smaller free space the more severe side, so critical must sit at or below
   * warning.
   */
  public static DualThreshold.Relation IMPALAD_SCRATCH_DIRECTORIES_FREE_SPACE_RELATION =
      DualThreshold.Relation.CRITICAL_LESS;

  public static String IMPALAD_READY_STATUS_CHECK_ENABLED_NAME =
          "impalad_ready_status_check_enabled";

  public static String IMPALAD_READY_STATUS_CHECK_STARTUP_TOLERANCE_NAME =
          "impalad_ready_status_check_startup_tolerance";

  /**
   * Measured in number of seconds.
   */
  public static long IMPALAD_READY_STATUS_CHECK_STARTUP_TOLERANCE_DEFAULT = 180;

  /**
   * The time period between a logical monitoring consumer processing query events from
   * the server. Measured in seconds.
   */
  public static final String QUERY_MONITORING_PERIOD_IN_SECONDS_NAME =
      "query_monitoring_period_seconds";

  /**
   * The time period for a full sync. Measured in minutes.
   */
  public static final String QUERY_MONITORING_FULL_SYNC_PERIOD_IN_MINUTES_NAME =
      "query_monitoring_full_sync_period_minutes";

  public static final String QUERY_MONITORING_STATUS_CHECK_ENABLED_NAME =
      "impala_query_monitoring_status_check_enabled";

  public static final String QUERY_MONITORING_FAILURE_WINDOW_NAME =
      "impala_query_monitoring_failure_window";

  /**
   * Window length for counting query monitoring failures, given without a unit in this class.
   */
  public static final long QUERY_MONITORING_FAILURE_WINDOW_DEFAULT = 5;

  public static final String QUERY_MONITORING_FAILURE_THRESHOLDS_NAME =
      "impala_query_monitoring_failure_thresholds";

  /**
   * CRITICAL_MORE makes higher failure counts more severe, so critical must sit at or above
   * warning.
   */
  public static final DualThreshold.Relation QUERY_MONITORING_FAILURE_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  /**
   * Negative thresholds against a count that cannot go below zero. The warning is set below the
   * critical value to keep the CRITICAL_MORE order.
   */
  public static final double QUERY_MONITORING_FAILURE_WARNING_DEFAULT = -2.0;

  public static final double QUERY_MONITORING_FAILURE_CRITICAL_DEFAULT = -1.0;

}
