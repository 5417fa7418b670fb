/*
 * Fixes a health test descriptor's subject type to HDFS_FAILOVERCONTROLLER_SUBJECT_TYPE, leaving
 * callers to supply just the unique name and the version scope.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

public class FailoverControllerHealthTestDescriptor extends HealthTestDescriptor {

    public FailoverControllerHealthTestDescriptor(String uniqueName, ImmutableSet<Long> versionScope) {
        // Both arguments reach the base constructor exactly as given.
        super(MonitoringTypes.HDFS_FAILOVERCONTROLLER_SUBJECT_TYPE,
              uniqueName,
              versionScope);
    }
}
