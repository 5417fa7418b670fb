/*
 * Health test descriptor fixed to the master subject type; callers provide only the unique name
 * and the scope set.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

public class MasterHealthTestDescriptor extends HealthTestDescriptor {
  public MasterHealthTestDescriptor(String uniqueName, ImmutableSet<Long> scope) {
    super(MonitoringTypes.MASTER_SUBJECT_TYPE, uniqueName, scope);
  }
}
