/*
 * Health test descriptor fixed to the region server subject type; callers pass only the unique
 * name and scope.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

public class RegionServerHealthTestDescriptor extends HealthTestDescriptor {
  public RegionServerHealthTestDescriptor(String uniqueName, ImmutableSet<Long> scope) {
    super(MonitoringTypes.REGIONSERVER_SUBJECT_TYPE, uniqueName, scope);
  }
}
