/*
 * SCM health test for task trackers. The enable flag comes from TASKTRACKER role config under the
 * task tracker SCM health enabled name, keyed by the subject's config key and version.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.ScmHealthRunner;

public class TaskTrackerScmHealthRunner extends ScmHealthRunner {

  public TaskTrackerScmHealthRunner() {
    super(MapReduceTestDescriptors.TASK_TRACKER_SCM_HEALTH);
  }

  @Override
  protected String getEnabledString(
      HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "TASKTRACKER", subject.getVersion(),
        MapReduceThresholdConstants.TASKTRACKER_SCM_HEALTH_ENABLED_NAME);
  }
}
