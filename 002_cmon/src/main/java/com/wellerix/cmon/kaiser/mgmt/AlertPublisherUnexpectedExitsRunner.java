/*
 * Builds the Alert Publisher unexpected exits check from a descriptor shared across subject types,
 * selected by the Alert Publisher subject type.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * A library for unexpected exit checks on Alert Publisher.
 */
public class AlertPublisherUnexpectedExitsRunner extends UnexpectedExitsRunner {
    public AlertPublisherUnexpectedExitsRunner() {
        super(CommonTestDescriptors.getUnexpectedExitsHealthCheck(
            MonitoringTypes.ALERTPUBLISHER_SUBJECT_TYPE));
    }
}
