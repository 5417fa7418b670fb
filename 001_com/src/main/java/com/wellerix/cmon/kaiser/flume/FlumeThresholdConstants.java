package com.wellerix.cmon.kaiser.flume;

/**
 * Configuration names and default values for the Flume health tests. These fields are static but
 * not final, so they can be reassigned at runtime.
 */
public class FlumeThresholdConstants {
  // metric names for toggling health tests
  public static String FLUME_AGENT_SCM_HEALTH_ENABLED_NAME = "flume_agent_scm_health_enabled";
  public static String FLUME_AGENT_HOST_HEALTH_ENABLED_NAME = "flume_agent_host_health_enabled";

  // metric names for setting thresholds for health tests
  public static String FLUME_AGENT_FILE_DESCRIPTOR_THRESHOLDS_NAME = "flume_agent_fd_thresholds";
  public static String FLUME_AGENTS_HEALTHY_THRESHOLDS_NAME = "flume_agents_healthy_thresholds";

  // default thresholds
  public static double FLUME_AGENTS_HEALTHY_WARNING_DEFAULT = 95.0;
  /**
   * The critical default is negative while the warning default is 95.0.
   */
  public static double FLUME_AGENTS_HEALTHY_CRITICAL_DEFAULT = -2.0;
}
