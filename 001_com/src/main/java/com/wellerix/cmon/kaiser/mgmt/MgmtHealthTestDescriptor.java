package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.google.common.collect.ImmutableSet;

/**
 * Descriptor of Mgmt health tests
 */
public class MgmtHealthTestDescriptor extends HealthTestDescriptor {
  public MgmtHealthTestDescriptor(String uniqueName) {
    // Registers the test under the management subject with the single id -1.
    super(HealthTestSubject.SubjectType.MGMT, uniqueName, ImmutableSet.of(-1L));
  }
}
