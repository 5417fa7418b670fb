/*
 * Binds the SCM health check to the Event Server role by giving the superclass its test descriptor
 * and the role-level setting that enables the check.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.ScmHealthRunner;

/**
 * Tests the SCM health of the Event Server.
 */
public class EventServerScmHealthRunner extends ScmHealthRunner {
    public EventServerScmHealthRunner() {
        super(MgmtTestDescriptors.EVENT_SERVER_SCM_HEALTH);
    }

    /**
     * Returns the enabled setting as a raw string for the EVENTSERVER role at the subject's config
     * key and version.
     */
    @Override
    protected String getEnabledString(HealthTestSubject subject,
            ReadOnlyConfigDescriptor scmConfigDescriptor) {
        return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
                "EVENTSERVER", subject.getVersion(),
                MgmtThresholdConstants.EVENTSERVER_SCM_HEALTH_ENABLED_NAME);
    }
}
