/*
 * Ties the generic host health test to the JobTracker role by naming where its enabled flag is
 * configured.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HostHealthRunner;

public class JobTrackerHostHealthRunner extends HostHealthRunner {

  public JobTrackerHostHealthRunner() {
    super(MapReduceTestDescriptors.JOB_TRACKER_HOST_HEALTH);
  }

  /**
   * Reads the flag from JOBTRACKER role config for the subject's config key and version.
   */
  @Override
  protected String getEnabledString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "JOBTRACKER", subject.getVersion(),
        MapReduceThresholdConstants.JOBTRACKER_HOST_HEALTH_ENABLED_NAME);
  }
}
