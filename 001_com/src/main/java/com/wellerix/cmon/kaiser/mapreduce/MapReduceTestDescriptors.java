/*
 * Declares the MapReduce health tests as HealthTestDescriptor constants and exposes them as one
 * immutable list built after every constant is set.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmf.Constants;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;

public class MapReduceTestDescriptors {

  /**
   * Unlike the TaskTracker tests, which apply to all CDH versions, this HA check is scoped to
   * releases since CDH5.
   */
  public static final HealthTestDescriptor MAPREDUCE_HA_JOB_TRACKER_HEALTH =
      new HealthTestDescriptor.Builder()
          .setSubjectScope(MonitoringTypes.MAPREDUCE_SUBJECT_TYPE)
          .setUniqueName("MAPREDUCE_HA_JOB_TRACKER_HEALTH")
          .setVersionScope(Constants.RELEASE_RANGE_SINCE_CDH5)
          .build();

  public static final HealthTestDescriptor TASK_TRACKER_CONNECTIVITY =
          new HealthTestDescriptor(MonitoringTypes.TASKTRACKER_SUBJECT_TYPE,
                  "TASK_TRACKER_CONNECTIVITY",
                  HealthTestDescriptor.ALL_CDH_VERSIONS);

  public static final HealthTestDescriptor TASK_TRACKER_BLACKLISTED =
          new HealthTestDescriptor(MonitoringTypes.TASKTRACKER_SUBJECT_TYPE,
                  "TASK_TRACKER_BLACKLISTED",
                  HealthTestDescriptor.ALL_CDH_VERSIONS);

  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return all;
  }

  static final ImmutableList<HealthTestDescriptor> all;

  static {
    // The list puts the blacklisted test before the connectivity test, the reverse of declaration
    // order; callers of getAllDescriptors see this order.
    Builder<HealthTestDescriptor> b = ImmutableList.builder();
    b.add(MAPREDUCE_HA_JOB_TRACKER_HEALTH);
    b.add(TASK_TRACKER_BLACKLISTED);
    b.add(TASK_TRACKER_CONNECTIVITY);
    all = b.build();
  }
}
