package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.google.common.collect.ImmutableSet;

/**
 * Descriptor of service monitor health tests.
 */
public class ServiceMonitorHealthTestDescriptor extends HealthTestDescriptor {
  public ServiceMonitorHealthTestDescriptor(String uniqueName) {
    // Registers the test under the service monitor subject with the single id -1.
    super(HealthTestSubject.SubjectType.SERVICEMONITOR, uniqueName, ImmutableSet.of(-1L));
  }
}
