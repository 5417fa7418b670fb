/*
 * Web metric collection test for task trackers. It gives the inherited runner two TASKTRACKER role
 * config values for the subject's config key and version: the enable flag and the collection
 * duration thresholds. Both lookups use the same role type and subject keys and differ only in the
 * config name.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.WebMetricCollectionRunner;

public class TaskTrackerWebMetricCollectionRunner extends WebMetricCollectionRunner {

  public TaskTrackerWebMetricCollectionRunner() {
    super(MapReduceTestDescriptors.TASK_TRACKER_WEB_METRIC_COLLECTION);
  }

  @Override
  protected String getEnabledString(
      HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "TASKTRACKER", subject.getVersion(),
        MapReduceThresholdConstants.TASKTRACKER_WEB_METRIC_COLLECTION_ENABLED_NAME);
  }

  @Override
  protected String getThresholdsString(
      HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "TASKTRACKER", subject.getVersion(),
        MapReduceThresholdConstants
            .TASKTRACKER_WEB_METRIC_COLLECTION_DURATION_THRESHOLDS_NAME);
  }
}
