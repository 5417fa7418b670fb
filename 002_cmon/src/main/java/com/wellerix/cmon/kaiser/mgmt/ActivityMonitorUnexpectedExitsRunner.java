package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * A library for unexpected exit checks on ActivityMonitor.
 */
public class ActivityMonitorUnexpectedExitsRunner extends UnexpectedExitsRunner {
    /**
     * Uses the shared unexpected-exit test unchanged.
     */
    public ActivityMonitorUnexpectedExitsRunner() {
        super(MgmtTestDescriptors.ACTIVITY_MONITOR_UNEXPECTED_EXITS);
    }
}
