/*
 * Binds the generic file descriptor health test to the JobTracker role, supplying only where its
 * thresholds are configured.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.FileDescriptorRunner;
import com.wellerix.cmon.kaiser.HealthTestSubject;

public class JobTrackerFileDescriptorRunner extends FileDescriptorRunner {

    public JobTrackerFileDescriptorRunner() {
        super(MapReduceTestDescriptors.JOB_TRACKER_FILE_DESCRIPTOR);
    }

    /**
     * Thresholds are read per role from JOBTRACKER config for the subject's config key and
     * version, as a raw string.
     */
    @Override
    protected String getThresholdsString(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
        return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "JOBTRACKER",
                subject.getVersion(), MapReduceThresholdConstants.JOBTRACKER_FILE_DESCRIPTOR_THRESHOLDS_NAME);
    }
}
