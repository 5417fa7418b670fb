package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmon.kaiser.JavaGCDurationRunner;

/**
 * GC duration test for the TASKTRACKER role, using that role's thresholds and window settings.
 */
public class TaskTrackerGCDurationRunner extends JavaGCDurationRunner {
  public TaskTrackerGCDurationRunner() {
    super(MapReduceTestDescriptors.TASK_TRACKER_GC_DURATION,
        "TASKTRACKER",
        MapReduceThresholdConstants.TASKTRACKER_GC_DURATION_THRESHOLDS_NAME,
        MapReduceThresholdConstants.TASKTRACKER_GC_DURATION_WINDOW_NAME);
  }
}
