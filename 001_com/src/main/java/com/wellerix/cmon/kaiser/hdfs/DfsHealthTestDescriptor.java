/*
 * Health test descriptor whose subject type is always the HDFS service type; callers give only the
 * unique name and version scope.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

public class DfsHealthTestDescriptor extends HealthTestDescriptor {
  public DfsHealthTestDescriptor(String uniqueName, ImmutableSet<Long> versionScope) {
    super(MonitoringTypes.HDFS_SUBJECT_TYPE, uniqueName, versionScope);
  }
}
