package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

/**
 * Metadata for a health test belonging to a job tracker subject.
 *
 */
public class JobTrackerHealthTestDescriptor extends HealthTestDescriptor {
  /**
   * The subject type is fixed to JOBTRACKER, so callers supply only the test's unique name and the
   * versions it applies to.
   */
  public JobTrackerHealthTestDescriptor(String uniqueName, ImmutableSet<Long> versionScope) {
    super(MonitoringTypes.JOBTRACKER_SUBJECT_TYPE, uniqueName, versionScope);
  }
}
