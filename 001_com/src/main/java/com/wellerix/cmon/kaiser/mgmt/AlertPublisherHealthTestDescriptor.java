/*
 * Defines a health test descriptor for the alert publisher subject type; instances differ only by
 * their unique name.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

/**
 * Descriptor of alert publisher health tests.
 */
public class AlertPublisherHealthTestDescriptor extends HealthTestDescriptor {
  public AlertPublisherHealthTestDescriptor(String uniqueName) {
    // Each descriptor passes the same fixed one-element immutable set, containing -1L, to the
    // superclass.
    super(MonitoringTypes.ALERTPUBLISHER_SUBJECT_TYPE, uniqueName, ImmutableSet.of(-1L));
  }
}
