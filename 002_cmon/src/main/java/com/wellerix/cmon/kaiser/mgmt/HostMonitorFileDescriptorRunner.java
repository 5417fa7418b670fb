/*
 * Supplies the file descriptor health check with its thresholds for the Host Monitor role by
 * reading one role-level setting; the superclass does the rest.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.FileDescriptorRunner;
import com.wellerix.cmon.kaiser.HealthTestSubject;

public class HostMonitorFileDescriptorRunner extends FileDescriptorRunner {
    public HostMonitorFileDescriptorRunner() {
        super(MgmtTestDescriptors.HOST_MONITOR_FILE_DESCRIPTOR);
    }

    /**
     * Returns the raw, unparsed thresholds string for the HOSTMONITOR role at the subject's config
     * key and version.
     */
    @Override
    protected String getThresholdsString(HealthTestSubject subject,
            ReadOnlyConfigDescriptor scmConfigDescriptor) {
        return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
                "HOSTMONITOR", subject.getVersion(),
                MgmtThresholdConstants.HOSTMONITOR_FILE_DESCRIPTOR_THRESHOLDS_NAME);
    }
}
