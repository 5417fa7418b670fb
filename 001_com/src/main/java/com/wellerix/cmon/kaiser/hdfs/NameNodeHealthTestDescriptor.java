/*
 * Health test descriptor whose subject type is always the name node type; callers provide only the
 * unique name and version scope.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

public class NameNodeHealthTestDescriptor extends HealthTestDescriptor {
  public NameNodeHealthTestDescriptor(String uniqueName, ImmutableSet<Long> versionScope) {
    super(MonitoringTypes.NAMENODE_SUBJECT_TYPE, uniqueName, versionScope);
  }
}
