/*
 * Defines a health test descriptor for the reports manager subject type, distinguished only by its
 * unique name.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

/**
 * Descriptor of Reports manager health tests.
 */
public class ReportsManagerHealthTestDescriptor extends HealthTestDescriptor {
  public ReportsManagerHealthTestDescriptor(String uniqueName) {
    // Each instance supplies the superclass with the same one-element immutable set containing
    // -1L.
    super(MonitoringTypes.REPORTSMANAGER_SUBJECT_TYPE, uniqueName, ImmutableSet.of(-1L));
  }
}
