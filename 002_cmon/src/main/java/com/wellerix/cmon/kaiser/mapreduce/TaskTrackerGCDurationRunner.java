/*
 * Java GC duration test for task trackers, built from the shared GC duration descriptor for the
 * TASKTRACKER subject type.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.JavaGCDurationRunner;

public class TaskTrackerGCDurationRunner extends JavaGCDurationRunner {
  public TaskTrackerGCDurationRunner() {
    super(CommonTestDescriptors.getJavaGCDurationHealthCheck(
        MonitoringTypes.TASKTRACKER_SUBJECT_TYPE));
  }
}
