package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.google.common.collect.ImmutableSet;

/**
 * Health test descriptor bound to the HBASETHRIFTSERVER subject type; name and version scope pass
 * straight to the superclass.
 */
public class HbaseThriftServerHealthTestDescriptor extends HealthTestDescriptor {

  public HbaseThriftServerHealthTestDescriptor(String uniqueName, ImmutableSet<Long> versionScope) {
    super(HealthTestSubject.SubjectType.HBASETHRIFTSERVER,
          uniqueName,
          versionScope);
  }
}
