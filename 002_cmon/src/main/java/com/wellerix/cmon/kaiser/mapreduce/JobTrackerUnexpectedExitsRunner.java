/*
 * Runs the shared unexpected exits test for JobTrackers, using the common descriptor built for the
 * JobTracker subject type.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * Unexpected exits test for the JobTracker role.
 */
public class JobTrackerUnexpectedExitsRunner extends UnexpectedExitsRunner {

  public JobTrackerUnexpectedExitsRunner() {
    super(CommonTestDescriptors.getUnexpectedExitsHealthCheck(
        MonitoringTypes.JOBTRACKER_SUBJECT_TYPE));
  }
}
