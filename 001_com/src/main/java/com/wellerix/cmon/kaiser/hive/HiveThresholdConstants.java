/*
 * Holds the configuration names and default values used by the Hive health tests.
 */
package com.wellerix.cmon.kaiser.hive;

/**
 * Hive threshold names, defaults etc.
 */
public class HiveThresholdConstants {
  public static final String HIVEMETASTORE_CANARY_HEALTH_ENABLED_NAME =
      "metastore_canary_health_enabled";

  // LLAPD_READY_STATUS
  public static String LLAPD_READY_STATUS_THRESHOLDS_NAME = "llapd_ready_status_thresholds";
  public static String LLAPD_READY_STATUS_CHECK_ROLE_STARTUP_TOLERANCE_NAME =
    "llapd_ready_status_check_role_startup_tolerance";
  public static long LLAPD_READY_STATUS_CHECK_ROLE_STARTUP_TOLERANCE_DEFAULT = 1L;
  /**
   * Each tolerance is a name plus a long default, 1 for the role check and 300 for the daemon
   * check.
   */
  public static String LLAPD_READY_STATUS_CHECK_DAEMON_STARTUP_TOLERANCE_NAME =
    "llapd_ready_status_check_daemon_startup_tolerance";
  public static long LLAPD_READY_STATUS_CHECK_DAEMON_STARTUP_TOLERANCE_DEFAULT = 300L;
}
