/*
 * Declares the host-level health tests as descriptors tied to the host subject type and an
 * enterprise release scope, and gathers them into one immutable list returned by
 * getAllDescriptors. Most use the three-argument constructor with HealthTestDescriptor.ENTERPRISE;
 * the entropy and agent certificate tests use the builder with Constants.RELEASE_RANGE_ENTERPRISE
 * instead and set no description keys.
 */
package com.wellerix.cmon.kaiser.host;

import com.wellerix.cmf.Constants;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableList;

/**
 * Define tests that take place at the host level.
 */
public class HostTestDescriptors {

  public static final HealthTestDescriptor HOST_CLOCK_OFFSET =
    new HealthTestDescriptor(MonitoringTypes.HOST_SUBJECT_TYPE,
        "HOST_CLOCK_OFFSET", HealthTestDescriptor.ENTERPRISE);

  public static final HealthTestDescriptor HOST_DNS_RESOLUTION =
    new HealthTestDescriptor(MonitoringTypes.HOST_SUBJECT_TYPE,
        "HOST_DNS_RESOLUTION", HealthTestDescriptor.ENTERPRISE);

  public static final HealthTestDescriptor HOST_NETWORK_FRAME_ERRORS =
    new HealthTestDescriptor(MonitoringTypes.HOST_SUBJECT_TYPE,
        "HOST_NETWORK_FRAME_ERRORS", HealthTestDescriptor.ENTERPRISE);

  public static final HealthTestDescriptor HOST_NETWORK_INTERFACES_SLOW_MODE =
    new HealthTestDescriptor(MonitoringTypes.HOST_SUBJECT_TYPE,
      "HOST_NETWORK_INTERFACES_SLOW_MODE", HealthTestDescriptor.ENTERPRISE);

  public static final HealthTestDescriptor HOST_MEMORY_SWAPPING =
    new HealthTestDescriptor(MonitoringTypes.HOST_SUBJECT_TYPE,
        "HOST_MEMORY_SWAPPING", HealthTestDescriptor.ENTERPRISE);

  public static final HealthTestDescriptor HOST_AVAILABLE_ENTROPY =
    new HealthTestDescriptor.Builder()
    .setSubjectScope(MonitoringTypes.HOST_SUBJECT_TYPE)
    .setUniqueName("HOST_AVAILABLE_ENTROPY")
    .setVersionScope(Constants.RELEASE_RANGE_ENTERPRISE)
    .build();

  /**
   * Placed first in the list below although declared seventh.
   */
  public static final HealthTestDescriptor HOST_SCM_HEALTH =
    new HealthTestDescriptor(MonitoringTypes.HOST_SUBJECT_TYPE,
        "HOST_SCM_HEALTH", HealthTestDescriptor.ENTERPRISE);

  public static final HealthTestDescriptor HOST_AGENT_LOG_DIRECTORY_FREE_SPACE =
    new HealthTestDescriptor(MonitoringTypes.HOST_SUBJECT_TYPE,
        "HOST_AGENT_LOG_DIRECTORY_FREE_SPACE", HealthTestDescriptor.ENTERPRISE);

  public static final HealthTestDescriptor HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE =
    new HealthTestDescriptor(MonitoringTypes.HOST_SUBJECT_TYPE,
        "HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE", HealthTestDescriptor.ENTERPRISE);

  public static final HealthTestDescriptor HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE =
    new HealthTestDescriptor(MonitoringTypes.HOST_SUBJECT_TYPE,
        "HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE", HealthTestDescriptor.ENTERPRISE);

  public static final HealthTestDescriptor HOST_AGENT_CERTIFICATE_EXPIRY =
    new HealthTestDescriptor.Builder()
        .setSubjectScope(MonitoringTypes.HOST_SUBJECT_TYPE)
        .setUniqueName("HOST_AGENT_CERTIFICATE_EXPIRY")
        .setVersionScope(Constants.RELEASE_RANGE_ENTERPRISE)
        .build();

  /**
   * Hands out the shared list; being an ImmutableList, callers cannot change it, and its order is
   * the listing order below, not declaration order.
   */
  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return all;
  }

  /**
   * All eleven descriptors appear once each. ImmutableList.of rejects null elements, so this field
   * must stay after the descriptor fields it lists; moved above them, it would see unset fields
   * and class initialization would fail with a NullPointerException. Adding a new host test needs
   * both a field and an entry here, or getAllDescriptors will not return it.
   */
  static final ImmutableList<HealthTestDescriptor> all =
      ImmutableList.of(
          HOST_SCM_HEALTH,
          HOST_MEMORY_SWAPPING,
          HOST_NETWORK_FRAME_ERRORS,
          HOST_NETWORK_INTERFACES_SLOW_MODE,
          HOST_DNS_RESOLUTION,
          HOST_CLOCK_OFFSET,
          HOST_AVAILABLE_ENTROPY,
          HOST_AGENT_LOG_DIRECTORY_FREE_SPACE,
          HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE,
          HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE,
          HOST_AGENT_CERTIFICATE_EXPIRY
      );
}
