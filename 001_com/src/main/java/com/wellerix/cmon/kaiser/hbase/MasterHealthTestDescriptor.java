package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.google.common.collect.ImmutableSet;

/**
 * Descriptor for health tests whose subject is an HBase master role.
 */
public class MasterHealthTestDescriptor extends HealthTestDescriptor {
  public MasterHealthTestDescriptor(String uniqueName, ImmutableSet<Long> scope) {
    super(HealthTestSubject.SubjectType.MASTER, uniqueName, scope);
  }
}
