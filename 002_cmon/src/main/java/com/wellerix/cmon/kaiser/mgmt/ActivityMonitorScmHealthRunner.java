/*
 * Binds the SCM health check to the Activity Monitor role by giving the superclass its test
 * descriptor and the role-level setting that enables the check.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.ScmHealthRunner;

/**
 * Tests the SCM health of the Activity Monitor.
 */
public class ActivityMonitorScmHealthRunner extends ScmHealthRunner {
    public ActivityMonitorScmHealthRunner() {
        super(MgmtTestDescriptors.ACTIVITY_MONITOR_SCM_HEALTH);
    }

    /**
     * Returns the enabled setting as a raw string for the ACTIVITYMONITOR role at the subject's
     * config key and version.
     */
    @Override
    protected String getEnabledString(HealthTestSubject subject,
            ReadOnlyConfigDescriptor scmConfigDescriptor) {
        return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
                "ACTIVITYMONITOR", subject.getVersion(),
                MgmtThresholdConstants.ACTIVITYMONITOR_SCM_HEALTH_ENABLED_NAME);
    }
}
