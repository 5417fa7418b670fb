/*
 * Names the configuration keys and default values for the Oozie server callable queue threshold
 * test and the key for the shared library version check switch.
 */
package com.wellerix.cmon.kaiser.oozie;

import com.wellerix.cmon.kaiser.DualThreshold;

public class OozieThresholdConstants {

  // oozie size of callable queue health test
  public static final String OOZIE_SERVER_CALLABLE_QUEUE_THRESHOLDS_NAME = "oozie_server_callable_queue_threshold";
  public static final String OOZIE_SERVER_CALLABLE_QUEUE_WINDOW_NAME =
    "oozie_server_callable_queue_window";
  /**
   * These defaults pair with the window key above: a window of 5, warning at 80.0 and critical at
   * 95.0, so critical is the higher value.
   */
  public static final long OOZIE_SERVER_CALLABLE_QUEUE_WINDOW_DEFAULT = 5;
  public static final double OOZIE_SERVER_CALLABLE_QUEUE_WARNING_DEFAULT = 80.0;
  public static final double OOZIE_SERVER_CALLABLE_QUEUE_CRITICAL_DEFAULT = 95.0;
  public static final DualThreshold.Relation OOZIE_SERVER_CALLABLE_QUEUE_RELATION =
    DualThreshold.Relation.CRITICAL_MORE;
  public static final boolean OOZIE_SERVER_CALLABLE_QUEUE_HAS_UPPER_BOUND = false;

  public static String OOZIE_SERVER_SHARED_LIB_VERSION_CHECK_ENABLED_NAME =
    "oozie_server_shared_lib_version_check_enabled";
}
