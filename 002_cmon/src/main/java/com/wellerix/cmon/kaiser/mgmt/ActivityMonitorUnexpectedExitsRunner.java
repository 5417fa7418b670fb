/*
 * Builds the Activity Monitor unexpected exits check from a descriptor shared across subject
 * types, selected by the Activity Monitor subject type.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * A library for unexpected exit checks on ActivityMonitor.
 */
public class ActivityMonitorUnexpectedExitsRunner extends UnexpectedExitsRunner {
    public ActivityMonitorUnexpectedExitsRunner() {
        super(CommonTestDescriptors.getUnexpectedExitsHealthCheck(
            MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE));
    }
}
