/*
 * Fixes a health test descriptor's subject type to HBASETHRIFTSERVER_SUBJECT_TYPE, so callers
 * supply only the unique name and the version scope.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

public class HbaseThriftServerHealthTestDescriptor extends HealthTestDescriptor {

  public HbaseThriftServerHealthTestDescriptor(String uniqueName, ImmutableSet<Long> versionScope) {
    // Both arguments pass to the base constructor exactly as given.
    super(MonitoringTypes.HBASETHRIFTSERVER_SUBJECT_TYPE,
          uniqueName,
          versionScope);
  }
}
