/*
 * Supplies the file descriptor health check with its thresholds for the Event Server role by
 * reading one role-level setting; the superclass does the rest.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.FileDescriptorRunner;
import com.wellerix.cmon.kaiser.HealthTestSubject;

public class EventServerFileDescriptorRunner extends FileDescriptorRunner {

    public EventServerFileDescriptorRunner() {
        super(MgmtTestDescriptors.EVENT_SERVER_FILE_DESCRIPTOR);
    }

    /**
     * Returns the raw, unparsed thresholds string for the EVENTSERVER role at the subject's config
     * key and version.
     */
    @Override
    protected String getThresholdsString(HealthTestSubject subject,
            ReadOnlyConfigDescriptor scmConfigDescriptor) {
        return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
                "EVENTSERVER", subject.getVersion(),
                MgmtThresholdConstants.EVENTSERVER_FILE_DESCRIPTOR_THRESHOLDS_NAME);
    }
}
