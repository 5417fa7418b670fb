/*
 * Defines the four YARN health test descriptors, two scoped to the YARN service and two to
 * NodeManager subjects, and collects them into one immutable list when the class loads.
 * getAllDescriptors returns that shared list, so every caller sees the same instance.
 */
package com.wellerix.cmon.kaiser.yarn;

import com.wellerix.cmf.Constants;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableList;

public class YarnTestDescriptors {

  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return all;
  }

  /**
   * Sets no description keys, unlike the other three descriptors here.
   */
  public static final HealthTestDescriptor YARN_RESOURCEMANAGERS_HEALTH =
    new HealthTestDescriptor.Builder()
    .setSubjectScope(MonitoringTypes.YARN_SUBJECT_TYPE)
    .setUniqueName("YARN_RESOURCEMANAGERS_HEALTH")
    .setVersionScope(Constants.SUPPORTED_RELEASE_RANGE)
    .build();

  /**
   * Scoped to NodeManager subjects, and also names NodeManager as the subject type for its strict
   * dependency check, as the health checker test below does.
   */
  public static final HealthTestDescriptor NODE_MANAGER_CONNECTIVITY =
    new HealthTestDescriptor.Builder()
    .setSubjectScope(MonitoringTypes.NODEMANAGER_SUBJECT_TYPE)
    .setUniqueName("NODE_MANAGER_CONNECTIVITY")
    .setVersionScope(Constants.RELEASE_RANGE_SINCE_CDH5)
    .setDescriptionKey("health.test.yarn_node_manager_connectivity.description")
    .setShortDescriptionKey("health.test.yarn_node_manager_connectivity.description.short")
    .setStrictDependencyCheckSubjectType(MonitoringTypes.NODEMANAGER_SUBJECT_TYPE)
    .build();

  public static final HealthTestDescriptor NODE_MANAGER_HEALTH_CHECKER =
    new HealthTestDescriptor.Builder()
    .setSubjectScope(MonitoringTypes.NODEMANAGER_SUBJECT_TYPE)
    .setUniqueName("NODE_MANAGER_HEALTH_CHECKER")
    .setVersionScope(Constants.RELEASE_RANGE_SINCE_CDH5)
    .setDescriptionKey("health.test.yarn_node_manager_health_checker.description")
    .setShortDescriptionKey("health.test.yarn_node_manager_health_checker.description.short")
    .setStrictDependencyCheckSubjectType(MonitoringTypes.NODEMANAGER_SUBJECT_TYPE)
    .build();

  /**
   * Limited to the release range since CDH5.7.0 rather than the since-CDH5 range of the
   * NodeManager tests.
   */
  public static final HealthTestDescriptor YARN_USAGE_AGGREGATION_HEALTH =
    new HealthTestDescriptor.Builder()
    .setSubjectScope(MonitoringTypes.YARN_SUBJECT_TYPE)
    .setUniqueName("YARN_USAGE_AGGREGATION_HEALTH")
    .setVersionScope(Constants.RELEASE_RANGE_SINCE_CDH5_7_0)
    .setDescriptionKey("health.test.yarn_usage_aggregation_health.description")
    .setShortDescriptionKey("health.test.yarn_usage_aggregation_health.description.short")
    .build();

  static final ImmutableList<HealthTestDescriptor> all;

  static {
    // Runs after every descriptor field because static initializers run in source order; moving
    // this block above them would hand null to the Guava builder, which throws.
    ImmutableList.Builder<HealthTestDescriptor> b = ImmutableList.builder();

    b.add(YARN_RESOURCEMANAGERS_HEALTH);
    b.add(NODE_MANAGER_CONNECTIVITY);
    b.add(NODE_MANAGER_HEALTH_CHECKER);
    b.add(YARN_USAGE_AGGREGATION_HEALTH);

    all = b.build();
  }
}
