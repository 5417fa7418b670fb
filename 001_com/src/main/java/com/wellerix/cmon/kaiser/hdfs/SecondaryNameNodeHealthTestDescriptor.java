/*
 * Health test descriptor for the secondary name node subject type, taking a unique name and the
 * set of versions it applies to.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

public class SecondaryNameNodeHealthTestDescriptor extends HealthTestDescriptor {
  public SecondaryNameNodeHealthTestDescriptor(String uniqueName, ImmutableSet<Long> versionScope) {
    super(MonitoringTypes.SECONDARYNAMENODE_SUBJECT_TYPE, uniqueName, versionScope);
  }
}
