package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * A library for unexpected exit checks on Alert Publisher.
 */
public class AlertPublisherUnexpectedExitsRunner extends UnexpectedExitsRunner {
    /**
     * Uses the shared unexpected-exit test unchanged.
     */
    public AlertPublisherUnexpectedExitsRunner() {
        super(MgmtTestDescriptors.ALERT_PUBLISHER_UNEXPECTED_EXITS);
    }
}
