package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Collection;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class does the actual work of killing a job.
 */
public class JobTrackerExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(JobTrackerExecutor.class);
    private static final ThrottlingLogger THROTTLED_LOGGER =
        new ThrottlingLogger(LOG, Duration.standardMinutes(30));

    private final PollingScmProxy scmProxy;

    public JobTrackerExecutor(PollingScmProxy scmProxy) {
        this.scmProxy = scmProxy;
    }

    /**
     * Kill a job.
     *
     * This method is the entry point to the JobTrackerExecutor. It looks up a bunch of parameters
     * and then calls the killJob method below for each jobtracker.
     */
    public void killJob(String jobName, String mrServiceName) throws IOException, InterruptedException {
        // Missing cluster, service or jobtrackers are logged and the method returns quietly; the
        // caller gets no error in those cases.
        Preconditions.checkNotNull(jobName);
        Preconditions.checkNotNull(mrServiceName);

        // Get the ReadOnly cluster descriptor
        ReadOnlyScmDescriptorPlus cluster = scmProxy.getScmDescriptor();
        if (null == cluster) {
            THROTTLED_LOGGER.warn(
                    "Could not retrieve cluster descriptor. Job {} will not be killed.", jobName);
            return;
        }

        // Get the ServiceDescriptor for the mapreduce service
        ReadOnlyServiceDescriptor service =
                cluster.getServices().get(mrServiceName);
        if (null == service) {
            THROTTLED_LOGGER.warn("Could not find service " + mrServiceName +
                    ". Job" + jobName + " will not be killed");
            return;
        }

        // Get a list of jobtrackers for the mapreduce service
        Collection<ReadOnlyRoleDescriptor> jobTrackers =
                ReadOnlyScmDescriptorPlus.getRolesByType(
                        service, "JOBTRACKER");
        if (null == jobTrackers || jobTrackers.isEmpty()) {
            THROTTLED_LOGGER.warn("Failed to find a jobtracker in " + service.getName());
            return;
        }

        // Try all the jobtrackers until one successfully kills the job
        boolean success = false;
        // Stop at the first jobtracker reporting success. An IOException from one jobtracker, such
        // as a missing host or port, ends the loop and reaches the caller instead of trying the
        // next.
        for (ReadOnlyRoleDescriptor jt : jobTrackers) {
            if (killJob(jobName, cluster, service, jt)) {
                success = true;
                break;
            }
        }
        if (!success) {
            THROTTLED_LOGGER.warn("Could not kill job " + jobName);
        }
    }

    /**
     * Actually kill the job. This method contacts a jobtracker in its role as a Hadoop jobclient
     * and kills the job.
     */
    @VisibleForTesting
    public boolean killJob(final String jobName,
            ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor mrService,
            ReadOnlyRoleDescriptor jobTracker) throws IOException, InterruptedException {
        Preconditions.checkNotNull(jobName);
        Preconditions.checkNotNull(cluster);
        Preconditions.checkNotNull(mrService);

        // A new accessor, and with it a new single-thread executor, is built for every call;
        // nothing is reused across kills.
        JobTrackerAccessor jtAccessor = new JobTrackerAccessor(cluster, mrService, jobTracker);
        return jtAccessor.killJob(jobName);
    }
}
