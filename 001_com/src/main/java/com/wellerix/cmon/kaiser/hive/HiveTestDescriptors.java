/*
 * Declares the health tests for the Hive metastore and LLAP proxy subjects, each built with a
 * subject type, unique name, supported release range and description keys, and exposes them
 * together as one immutable list.
 */
package com.wellerix.cmon.kaiser.hive;

import com.wellerix.cmf.Constants;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableList;

public class HiveTestDescriptors {

  public static final HealthTestDescriptor HIVEMETASTORE_CANARY_HEALTH =
      new HealthTestDescriptor.Builder()
          .setSubjectScope(MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE)
          .setUniqueName("HIVEMETASTORE_CANARY_HEALTH")
          .setVersionScope(Constants.SUPPORTED_RELEASE_RANGE)
          .setDescriptionKey("health.test.hivemetastore_canary_health.description")
          .setShortDescriptionKey(
              "health.test.hivemetastore_canary_health.description.short").build();

  public static final HealthTestDescriptor LLAPD_READY_STATUS =
    new HealthTestDescriptor.Builder()
        .setSubjectScope(MonitoringTypes.HIVE_LLAP_LLAPPROXY_SUBJECT_TYPE)
        .setUniqueName("LLAPD_READY_STATUS")
        .setVersionScope(Constants.SUPPORTED_RELEASE_RANGE)
        .setDescriptionKey("health.test.llapd_ready_status.description")
        .setShortDescriptionKey(
            "health.test.llapd_ready_status.description.short").build();

  /**
   * Returns the shared list itself; callers cannot modify it, since it is an ImmutableList.
   */
  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return all;
  }

  /**
   * Must stay below the descriptor fields: static fields initialize in text order, and adding a
   * still-null field would make the builder throw.
   */
  static final ImmutableList<HealthTestDescriptor> all = ImmutableList.
      <HealthTestDescriptor>builder().
      add(HIVEMETASTORE_CANARY_HEALTH).
      add(LLAPD_READY_STATUS).
      build();
}
