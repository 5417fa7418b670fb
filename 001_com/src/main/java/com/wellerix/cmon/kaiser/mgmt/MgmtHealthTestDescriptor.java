/*
 * Defines a health test descriptor for the management subject type, identified by a unique name.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

/**
 * Descriptor of Mgmt health tests
 */
public class MgmtHealthTestDescriptor extends HealthTestDescriptor {
  public MgmtHealthTestDescriptor(String uniqueName) {
    // Always passes a single-element immutable set of -1L alongside the name.
    super(MonitoringTypes.MGMT_SUBJECT_TYPE, uniqueName, ImmutableSet.of(-1L));
  }
}
