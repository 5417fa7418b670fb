package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * Unexpected exits test for the JobTracker role, using its own descriptor.
 */
public class JobTrackerUnexpectedExitsRunner extends UnexpectedExitsRunner {

  public JobTrackerUnexpectedExitsRunner() {
    super(MapReduceTestDescriptors.JOB_TRACKER_UNEXPECTED_EXITS);
  }
}
