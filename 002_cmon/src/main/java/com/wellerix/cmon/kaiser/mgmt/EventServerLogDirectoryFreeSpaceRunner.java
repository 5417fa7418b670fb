/*
 * Points the log directory free space check at the Event Server by reading the log directory path
 * from that role's configuration.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.LogDirectoryFreeSpaceRunner;
import com.google.common.base.Preconditions;

public class EventServerLogDirectoryFreeSpaceRunner extends LogDirectoryFreeSpaceRunner {

    public EventServerLogDirectoryFreeSpaceRunner() {
        super(MgmtTestDescriptors.EVENT_SERVER_LOG_DIRECTORY_FREE_SPACE);
    }

    @Override
    protected String getLogDirectory(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
        // Both arguments are checked first, so a null fails here with a NullPointerException
        // instead of inside the lookup; the path comes from the shared mgmt_log_dir key under
        // EVENTSERVER.
        Preconditions.checkNotNull(subject);
        Preconditions.checkNotNull(scmConfigDescriptor);

        return scmConfigDescriptor
                .getConfigForRole(subject.getConfigKey(), "EVENTSERVER", subject.getVersion(),
                        "mgmt_log_dir");
    }
}
