/*
 * Binds the host health check to the Alert Publisher role by giving the superclass its test
 * descriptor and the role-level setting that enables the check.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HostHealthRunner;

/**
 * A library for host health checks on Alert Publisher.
 */
public class AlertPublisherHostHealthRunner extends HostHealthRunner {

    public AlertPublisherHostHealthRunner() {
        super(MgmtTestDescriptors.ALERT_PUBLISHER_HOST_HEALTH);
    }

    /**
     * Returns the enabled flag as the raw configuration string, leaving its interpretation to the
     * caller.
     */
    @Override
    protected String getEnabledString(HealthTestSubject subject,
            ReadOnlyConfigDescriptor scmConfigDescriptor) {
        return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
                "ALERTPUBLISHER", subject.getVersion(),
                MgmtThresholdConstants.ALERTPUBLISHER_HOST_HEALTH_ENABLED_NAME);
    }
}
