/*
 * Health test descriptor fixed to the HBase subject type, so callers supply only the unique name
 * and scope.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

public class HbaseHealthTestDescriptor extends HealthTestDescriptor {
  public HbaseHealthTestDescriptor(String uniqueName, ImmutableSet<Long> scope) {
    super(MonitoringTypes.HBASE_SUBJECT_TYPE, uniqueName, scope);
  }
}
