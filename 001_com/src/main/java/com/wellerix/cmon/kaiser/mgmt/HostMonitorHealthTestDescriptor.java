/*
 * Defines a health test descriptor tied to the host monitor subject type.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

public class HostMonitorHealthTestDescriptor extends HealthTestDescriptor {
  public HostMonitorHealthTestDescriptor(String uniqueName) {
    // The unique name varies per test; the subject type and the one-element set holding -1L are
    // fixed.
    super(MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE, uniqueName, ImmutableSet.of(-1L));
  }
}
