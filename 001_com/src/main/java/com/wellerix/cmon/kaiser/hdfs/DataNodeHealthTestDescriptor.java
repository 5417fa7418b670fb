/*
 * Health test descriptor whose subject type is always the data node type; callers supply only its
 * unique name and the versions it covers.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

public class DataNodeHealthTestDescriptor extends HealthTestDescriptor {
  public DataNodeHealthTestDescriptor(String uniqueName, ImmutableSet<Long> versionScope) {
    super(MonitoringTypes.DATANODE_SUBJECT_TYPE, uniqueName, versionScope);
  }
}
