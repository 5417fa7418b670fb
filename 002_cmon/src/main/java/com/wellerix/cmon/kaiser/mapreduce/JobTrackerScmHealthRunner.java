/*
 * Links the generic SCM health test to the JobTracker role, supplying only where its enabled flag
 * is configured.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.ScmHealthRunner;

public class JobTrackerScmHealthRunner extends ScmHealthRunner {

  public JobTrackerScmHealthRunner() {
    super(MapReduceTestDescriptors.JOB_TRACKER_SCM_HEALTH);
  }

  /**
   * A role-level lookup in JOBTRACKER config, keyed by the subject's config key and version.
   */
  @Override
  protected String getEnabledString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "JOBTRACKER", subject.getVersion(),
        MapReduceThresholdConstants.JOBTRACKER_SCM_HEALTH_ENABLED_NAME);
  }
}
