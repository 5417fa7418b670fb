/*
 * Configures the web metric collection check for the Activity Monitor with two role-level
 * settings: one that enables the check and one that holds duration thresholds.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.WebMetricCollectionRunner;

/**
 * Tests made on the time taken to collect metrics from the ActivityMonitor.
 */
public class ActivityMonitorWebMetricCollectionRunner extends WebMetricCollectionRunner {

    public ActivityMonitorWebMetricCollectionRunner() {
        super(MgmtTestDescriptors.ACTIVITY_MONITOR_WEB_METRIC_COLLECTION);
    }

    /**
     * Raw enabled setting for the ACTIVITYMONITOR role at the subject's config key and version.
     */
    @Override
    protected String getEnabledString(HealthTestSubject subject,
            ReadOnlyConfigDescriptor scmConfigDescriptor) {
        return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
                "ACTIVITYMONITOR", subject.getVersion(),
                MgmtThresholdConstants.ACTIVITYMONITOR_WEB_METRIC_COLLECTION_ENABLED_NAME);
    }
    
    /**
     * Raw duration thresholds string; both overrides use the same role type and lookup arguments
     * and differ only in the setting name.
     */
    @Override
    protected String getThresholdsString(HealthTestSubject subject,
            ReadOnlyConfigDescriptor scmConfigDescriptor) {
        return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
                "ACTIVITYMONITOR", subject.getVersion(),
                MgmtThresholdConstants.ACTIVITYMONITOR_WEB_METRIC_COLLECTION_DURATION_THRESHOLDS_NAME);
    }
}
