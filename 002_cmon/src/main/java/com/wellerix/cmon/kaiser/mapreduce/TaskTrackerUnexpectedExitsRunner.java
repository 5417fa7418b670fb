/*
 * Unexpected exits test for task trackers, built from the shared unexpected exits descriptor for
 * the TASKTRACKER subject type.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

public class TaskTrackerUnexpectedExitsRunner extends UnexpectedExitsRunner {
  public TaskTrackerUnexpectedExitsRunner() {
    super(CommonTestDescriptors.getUnexpectedExitsHealthCheck(
        MonitoringTypes.TASKTRACKER_SUBJECT_TYPE));
  }
}
