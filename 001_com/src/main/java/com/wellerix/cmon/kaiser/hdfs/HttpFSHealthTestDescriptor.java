/*
 * Fixes a health test descriptor's subject type to HTTPFS_SUBJECT_TYPE, passing the caller's
 * unique name and version scope straight to the base constructor.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

public class HttpFSHealthTestDescriptor extends HealthTestDescriptor {

    public HttpFSHealthTestDescriptor(String uniqueName, ImmutableSet<Long> versionScope) {
        super(MonitoringTypes.HTTPFS_SUBJECT_TYPE, uniqueName, versionScope);
    }
}
