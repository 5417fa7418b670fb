/*
 * Fixes a health test descriptor's subject type to NAVIGATOR_SUBJECT_TYPE, and callers supply only
 * the unique name.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

public class NavigatorHealthTestDescriptor extends HealthTestDescriptor {
  public NavigatorHealthTestDescriptor(String uniqueName) {
    // The version scope is always the one-element set holding -1L.
    super(MonitoringTypes.NAVIGATOR_SUBJECT_TYPE, uniqueName, ImmutableSet.of(-1L));
  }
}
