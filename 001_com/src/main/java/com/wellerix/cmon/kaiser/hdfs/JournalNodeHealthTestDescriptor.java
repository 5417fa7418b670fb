/*
 * Health test descriptor whose subject type is always the journal node type; callers pass only the
 * unique name and version scope.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

public class JournalNodeHealthTestDescriptor extends HealthTestDescriptor {
  public JournalNodeHealthTestDescriptor(String uniqueName, ImmutableSet<Long> versionScope) {
    super(MonitoringTypes.JOURNALNODE_SUBJECT_TYPE, uniqueName, versionScope);
  }
}
