package com.wellerix.cmon.kaiser.zookeeper;

import com.wellerix.cmon.kaiser.DualThreshold.Relation;

/**
 * Threshold Constants for ZooKeeper health tests.
 */
public class ZooKeeperThresholdConstants {

  /**
   * Numeric threshold for ZOOKEEPER_SERVER_MAX_LATENCY.
   * DB name: zookeeper_server_max_latency_thresholds
   */
  public static final Relation ZOOKEEPER_SERVER_LATENCY_RELATION = Relation.CRITICAL_MORE;
  /**
   * Configuration key for the max latency thresholds. With CRITICAL_MORE, higher values are worse,
   * so the warning default of 75 sits below the critical default of 100.
   */
  public static final String ZOOKEEPER_SERVER_MAX_LATENCY_THRESHOLDS_NAME =
      "zookeeper_server_max_latency_thresholds";
  public static final double ZOOKEEPER_SERVER_MAX_LATENCY_WARNING_DEFAULT = 75;
  public static final double ZOOKEEPER_SERVER_MAX_LATENCY_CRITICAL_DEFAULT = 100;
  public static final Relation ZOOKEEPER_SERVER_MAX_LATENCY_RELATION = Relation.CRITICAL_MORE;

  /**
   * Boolean switch for ZOOKEEPER_SERVER_QUORUM_MEMBERSHIP.
   * DB name: zookeeper_server_quorum_membership_enabled
   */
  public static String ZOOKEEPER_SERVER_QUORUM_MEMBERSHIP_ENABLED_NAME =
      "zookeeper_server_quorum_membership_enabled";

  /**
   * Window for ZOOKEEPER_SERVER_QUORUM_MEMBERSHIP to decide whether a zookeeper server has been
   * up or down for the last X runs.
   * DB name: zookeeper_server_quorum_membership_detection_window
   */
  public static final String ZOOKEEPER_SERVER_QUORUM_MEMBERSHIP_DETECTION_WINDOW_NAME =
      "zookeeper_server_quorum_membership_detection_window";
  /**
   * The number of recent runs considered by the quorum membership test. The default of 3 looks at
   * the last three runs.
   */
  public static final long ZOOKEEPER_SERVER_QUORUM_MEMBERSHIP_DETECTION_WINDOW_DEFAULT = 3;

  /** Numeric threshold for ZOOKEEPER_SERVER_CONNECTION_COUNT.
   * DB name: zookeeper_server_connection_count_thresholds
   */
  public static final String ZOOKEEPER_SERVER_CONNECTION_COUNT_THRESHOLDS_NAME =
      "zookeeper_server_connection_count_thresholds";
  /**
   * Both defaults are -2.0 and equal, which differs from the positive, ordered latency defaults.
   * Confirm how DualThreshold treats negative values before changing either one.
   */
  public static final double ZOOKEEPER_SERVER_CONNECTION_COUNT_WARNING_DEFAULT = -2.0;
  public static final double ZOOKEEPER_SERVER_CONNECTION_COUNT_CRITICAL_DEFAULT = -2.0;
  public static final Relation ZOOKEEPER_SERVER_CONNECTION_COUNT_RELATION =
      Relation.CRITICAL_MORE;
  /** Window within which we compute the health status of ZOOKEEPER_SERVER_CONNECTION_COUNT.
   * DB name: zookeeper_server_connection_count_window
   */
  public static final String ZOOKEEPER_SERVER_CONNECTION_COUNT_WINDOW_NAME =
      "zookeeper_server_connection_count_window";
  /**
   * The number of periods over which the connection count is evaluated.
   */
  public static final long ZOOKEEPER_SERVER_CONNECTION_COUNT_WINDOW_DEFAULT = 3;

  /** Numeric threshold for ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS.
   * DB name: zookeeper_server_outstanding_requests_thresholds
   */
  public static final String ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS_THRESHOLDS_NAME =
      "zookeeper_server_outstanding_requests_thresholds";
  /**
   * These share the -2.0 defaults with the connection count thresholds, so any change to how
   * negative defaults are read affects both tests.
   */
  public static final double ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS_WARNING_DEFAULT = -2.0;
  public static final double ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS_CRITICAL_DEFAULT = -2.0;
  public static final Relation ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS_RELATION =
      Relation.CRITICAL_MORE;
  /** Window within which we compute the health status of ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS.
   * DB name: zookeeper_server_outstanding_requests_window
   */
  public static final String ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS_WINDOW_NAME =
      "zookeeper_server_outstanding_requests_window";
  public static final long ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS_WINDOW_DEFAULT = 3;

  /**
   * The following are user configs for ZooKeeper canary test.
   * ZOOKEEPER_CANARY_HEALTH_ENABLED_NAME is an on/off switch to enable/disable the test.
   */
  public static final String ZOOKEEPER_CANARY_HEALTH_ENABLED_NAME =
      "zookeeper_canary_health_enabled";

  /**
   * The rootPath within which znodes created by the canary are stored.
   * DB name: zookeeper_canary_root_path
   */
  public static final String ZOOKEEPER_CANARY_ROOT_PATH_NAME =
      "zookeeper_canary_root_path";
  public static final String ZOOKEEPER_CANARY_ROOT_PATH_DEFAULT =
    "/cloudera_manager_zookeeper_canary";

  /**
   * The time in milliseconds to attempt a connection before timing out.
   * DB name: zookeeper_canary_connection_timeout
   */
  public static final String ZOOKEEPER_CANARY_CONNECTION_TIMEOUT_NAME =
      "zookeeper_canary_connection_timeout";
  /**
   * Defaults are in milliseconds: 10000 is 10 seconds to connect.
   */
  public static final long ZOOKEEPER_CANARY_CONNECTION_TIMEOUT_DEFAULT = 10000;

  /**
   * The time in milliseconds to attempt a session before timing out.
   * DB name: zookeeper_canary_session_timeout
   */
  public static final String ZOOKEEPER_CANARY_SESSION_TIMEOUT_NAME =
      "zookeeper_canary_session_timeout";
  /**
   * 30000 ms is 30 seconds for the session. It is kept larger than the connection timeout, so the
   * connection attempt gives up first.
   */
  public static final long ZOOKEEPER_CANARY_SESSION_TIMEOUT_DEFAULT = 30000;

  /**
   * The time in milliseconds to attempt operations like creating or deleting
   * a znode.
   * DB name: zookeeper_canary_operation_timeout
   */
  public static final String ZOOKEEPER_CANARY_OPERATION_TIMEOUT_NAME =
      "zookeeper_canary_operation_timeout";
  public static final long ZOOKEEPER_CANARY_OPERATION_TIMEOUT_DEFAULT = 30000;
}
