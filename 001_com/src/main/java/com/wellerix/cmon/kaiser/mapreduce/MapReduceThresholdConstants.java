package com.wellerix.cmon.kaiser.mapreduce;

public class MapReduceThresholdConstants {

  public static String MAPREDUCE_JOBTRACKER_HEALTH_ENABLED_NAME =
      "mapreduce_jobtracker_health_enabled";

  public static String TASKTRACKER_CONNECTIVITY_HEALTH_ENABLED_NAME =
      "tasktracker_connectivity_health_enabled";
  public static String TASKTRACKER_BLACKLISTED_HEALTH_ENABLED_NAME =
      "tasktracker_blacklisted_health_enabled";

  public static String TASKTRACKER_CONNECTIVITY_TOLERANCE_NAME =
      "tasktracker_connectivity_tolerance";

  public static String JOBTRACKER_STARTUP_TOLERANCE_NAME = "jobtracker_startup_tolerance";

  /**
   * Measured in number of minutes.
   */
  public static long JOBTRACKER_STARTUP_TOLERANCE_DEFAULT = 5;

  public static String MAPREDUCE_STANDBY_JOBTRACKERS_HEALTH_ENABLED_NAME =
      "mapreduce_standby_jobtrackers_health_enabled";

  /**
   * The window used to detect if there is an active JobTracker in a MR service.
   */
  public static final String MAPREDUCE_ACTIVE_JOBTRACKER_DETECTION_WINDOW_NAME =
      "mapreduce_active_jobtracker_detection_window";

  /**
   * 3 minute interval
   */
  public static final long MAPREDUCE_ACTIVE_JOBTRACKER_DETECTION_WINDOW_DEFAULT = 3;

  /**
   * Tolerance on convergence of the HA state to an active JobTracker, in seconds.
   */
  public static final String MAPREDUCE_JOBTRACKER_ACTIVATION_STARTUP_TOLERANCE_SECONDS_NAME =
      "mapreduce_jobtracker_activation_startup_tolerance";

  /**
   * 3 minute interval
   */
  public static final long MAPREDUCE_JOBTRACKER__ACTIVATION_STARTUP_TOLERANCE_SECONDS_DEFAULT = 180;
}
