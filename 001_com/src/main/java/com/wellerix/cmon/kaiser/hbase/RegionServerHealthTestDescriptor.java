package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.google.common.collect.ImmutableSet;

/**
 * Descriptor for health tests whose subject is an HBase region server role.
 */
public class RegionServerHealthTestDescriptor extends HealthTestDescriptor {
  public RegionServerHealthTestDescriptor(String uniqueName, ImmutableSet<Long> scope) {
    super(HealthTestSubject.SubjectType.REGIONSERVER, uniqueName, scope);
  }
}
