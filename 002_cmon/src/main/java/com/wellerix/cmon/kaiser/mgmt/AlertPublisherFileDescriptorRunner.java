/*
 * Supplies the file descriptor health check with its thresholds for the Alert Publisher role by
 * reading one role-level setting; parsing and evaluation are left to the superclass.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.FileDescriptorRunner;
import com.wellerix.cmon.kaiser.HealthTestSubject;

/**
 * A library for descriptor checks on Alert Publisher.
 */
public class AlertPublisherFileDescriptorRunner extends FileDescriptorRunner {

    public AlertPublisherFileDescriptorRunner() {
        super(MgmtTestDescriptors.ALERT_PUBLISHER_FILE_DESCRIPTOR);
    }

    /**
     * Returns the raw, unparsed thresholds string for the ALERTPUBLISHER role at the subject's
     * config key and version.
     */
    @Override
    protected String getThresholdsString(HealthTestSubject subject,
            ReadOnlyConfigDescriptor scmConfigDescriptor) {
        return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
                "ALERTPUBLISHER", subject.getVersion(),
                MgmtThresholdConstants.ALERTPUBLISHER_FILE_DESCRIPTOR_THRESHOLDS_NAME);
    }
}
