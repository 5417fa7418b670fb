/*
 * Defines a health test descriptor for the activity monitor subject type, identified only by the
 * unique name each caller supplies.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

/**
 * Descriptor of activity monitor health tests.
 */
public class ActivityMonitorHealthTestDescriptor extends HealthTestDescriptor {
  public ActivityMonitorHealthTestDescriptor(String uniqueName) {
    // The third argument is always a one-element immutable set holding -1L.
    super(MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE, uniqueName, ImmutableSet.of(-1L));
  }
}
