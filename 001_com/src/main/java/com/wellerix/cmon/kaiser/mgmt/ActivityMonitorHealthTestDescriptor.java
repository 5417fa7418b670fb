package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.google.common.collect.ImmutableSet;

/**
 * Descriptor of activity monitor health tests.
 */
public class ActivityMonitorHealthTestDescriptor extends HealthTestDescriptor {
  public ActivityMonitorHealthTestDescriptor(String uniqueName) {
    // Registers the test under the activity monitor subject with the single id -1.
    super(HealthTestSubject.SubjectType.ACTIVITYMONITOR, uniqueName, ImmutableSet.of(-1L));
  }
}
