/*
 * Defines a health test descriptor for the event server subject type, keyed by the caller's unique
 * name.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

/**
 * Descriptor of event server health tests.
 */
public class EventServerHealthTestDescriptor extends HealthTestDescriptor {
  public EventServerHealthTestDescriptor(String uniqueName) {
    // Every instance hands the superclass a one-element immutable set containing -1L.
    super(MonitoringTypes.EVENTSERVER_SUBJECT_TYPE, uniqueName, ImmutableSet.of(-1L));
  }
}
