package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.google.common.collect.ImmutableSet;

/**
 * Descriptor of Reports manager health tests.
 */
public class ReportsManagerHealthTestDescriptor extends HealthTestDescriptor {
  public ReportsManagerHealthTestDescriptor(String uniqueName) {
    // Registers the test under the reports manager subject with the single id -1.
    super(HealthTestSubject.SubjectType.REPORTSMANAGER, uniqueName, ImmutableSet.of(-1L));
  }
}
