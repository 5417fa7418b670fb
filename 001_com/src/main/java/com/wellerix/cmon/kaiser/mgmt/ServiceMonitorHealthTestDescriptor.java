/*
 * Defines a health test descriptor for the service monitor subject type; the caller provides its
 * unique name.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

/**
 * Descriptor of service monitor health tests.
 */
public class ServiceMonitorHealthTestDescriptor extends HealthTestDescriptor {
  public ServiceMonitorHealthTestDescriptor(String uniqueName) {
    // Each instance hands the superclass the same fixed one-element immutable set holding -1L.
    super(MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE, uniqueName, ImmutableSet.of(-1L));
  }
}
