/*
 * Supplies the file descriptor health check with its thresholds for the Activity Monitor role by
 * reading one role-level setting; parsing and evaluation are left to the superclass.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.FileDescriptorRunner;
import com.wellerix.cmon.kaiser.HealthTestSubject;

/**
 * A library for descriptor checks on Activity Monitor.
 */
public class ActivityMonitorFileDescriptorRunner extends FileDescriptorRunner {
    public ActivityMonitorFileDescriptorRunner() {
        super(MgmtTestDescriptors.ACTIVITY_MONITOR_FILE_DESCRIPTOR);
    }

    /**
     * Returns the raw, unparsed thresholds string for the ACTIVITYMONITOR role at the subject's
     * config key and version.
     */
    @Override
    protected String getThresholdsString(HealthTestSubject subject,
            ReadOnlyConfigDescriptor scmConfigDescriptor) {
        return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
                "ACTIVITYMONITOR", subject.getVersion(),
                MgmtThresholdConstants.ACTIVITYMONITOR_FILE_DESCRIPTOR_THRESHOLDS_NAME);
    }
}
