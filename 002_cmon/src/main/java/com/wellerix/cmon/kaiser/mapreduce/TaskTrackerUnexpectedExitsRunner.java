package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * Unexpected exits test for TaskTracker roles.
 */
public class TaskTrackerUnexpectedExitsRunner extends UnexpectedExitsRunner {
  public TaskTrackerUnexpectedExitsRunner() {
    super(MapReduceTestDescriptors.TASK_TRACKER_UNEXPECTED_EXITS);
  }
}
