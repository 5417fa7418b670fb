package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

/**
 * Metadata for a health test belonging to a task tracker subject.
 *
 */
public class TaskTrackerHealthTestDescriptor extends HealthTestDescriptor {
  /**
   * The subject type is fixed to TASKTRACKER; callers give only the unique name and version scope.
   */
  public TaskTrackerHealthTestDescriptor(String uniqueName, ImmutableSet<Long> versionScope) {
    super(MonitoringTypes.TASKTRACKER_SUBJECT_TYPE, uniqueName, versionScope);
  }
}
