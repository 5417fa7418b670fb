/*
 * Binds the host health check to the Activity Monitor role by giving the superclass its test
 * descriptor and the role-level setting that enables the check.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HostHealthRunner;

/**
 * A library for host health checks on Activity Monitor.
 */
public class ActivityMonitorHostHealthRunner extends HostHealthRunner {
    public ActivityMonitorHostHealthRunner() {
        super(MgmtTestDescriptors.ACTIVITY_MONITOR_HOST_HEALTH);
    }

    /**
     * Returns the enabled flag as the raw configuration string, leaving its interpretation to the
     * caller.
     */
    @Override
    protected String getEnabledString(HealthTestSubject subject,
            ReadOnlyConfigDescriptor scmConfigDescriptor) {
        return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
                "ACTIVITYMONITOR", subject.getVersion(),
                MgmtThresholdConstants.ACTIVITYMONITOR_HOST_HEALTH_ENABLED_NAME);
    }
}
