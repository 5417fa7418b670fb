package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * A library to check for unexpected exits of Event Server.
 */
public class EventServerUnexpectedExitsRunner extends UnexpectedExitsRunner {
    /**
     * Uses the shared unexpected-exit test unchanged.
     */
    public EventServerUnexpectedExitsRunner() {
        super(CommonTestDescriptors.getUnexpectedExitsHealthCheck(
            MonitoringTypes.EVENTSERVER_SUBJECT_TYPE));
    }
}
