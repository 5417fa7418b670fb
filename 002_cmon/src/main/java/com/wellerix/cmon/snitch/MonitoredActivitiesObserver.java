package com.wellerix.cmon.snitch;

/**
 * Told when a monitored activity runs too long or fails.
 */
public interface MonitoredActivitiesObserver {
  /**
   * Called at most once per activity, and not once the activity has finished.
   */
  void activityRunningSlowly(MonitoredActivity activity);

  /**
   * Called only for FAILED, and only when the activity's failure alerts are on.
   */
  void activityFailedUpdate(MonitoredActivity activity);
}
