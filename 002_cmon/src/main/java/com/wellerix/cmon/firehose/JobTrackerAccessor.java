/*
 * Kills a MapReduce job through one jobtracker role. The constructor resolves everything a
 * connection needs from the cluster descriptor up front: whether Kerberos is used, the jobtracker
 * host and port, its principal, the client version, a one-thread CdhExecutor and an optional user
 * to impersonate. It throws IOException when the host or port is missing, or when the service
 * needs Kerberos that this daemon has not enabled. killJob hands doKill to that executor and
 * blocks for its answer. doKill builds a Hadoop config map, then looks up and kills the job as the
 * impersonated user.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.CdhVersionUtils;
import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.cdhclient.common.mapred.JobClient;
import com.wellerix.cmf.cdhclient.common.mapred.MrJob;
import com.wellerix.cmf.cdhclient.util.SecurityUtil;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class encapsulates the access to jobtracker for various methods.
 */
public class JobTrackerAccessor {
    private static final Logger LOG = LoggerFactory.getLogger(JobTrackerAccessor.class);
    private static final ThrottlingLogger THROTTLING_LOGGER =
            new ThrottlingLogger(LOG, Duration.standardMinutes(30));

    private final CdhExecutor executor;
    private final CMONConfiguration config = CMONConfiguration.getSingleton();
    private final JobTrackerProxy jtProxy;

    private final CdhVersion cdhVersion;
    /**
     * True only when both this daemon's security setting and the service's Kerberos requirement
     * are on; it decides whether the principal is looked up and whether doKill relogs in from the
     * keytab.
     */
    private final boolean isSecured;
    private final String jtHostname;
    private final int jtPort;
    private final String principalToUse;
    private final String userToImpersonate;

    public JobTrackerAccessor(
            ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor mrService,
            ReadOnlyRoleDescriptor jobTracker) throws IOException {
        // Check for security status
        isSecured = isSecurityEnabled(cluster, jobTracker);
        // Because isSecured is the AND of the daemon setting and the service requirement, this
        // branch fires exactly when the service needs Kerberos but the daemon's security setting
        // is off, so construction stops before any executor is created.
        if (!isSecured &&
                cluster.isServiceRequiresKerberosAuthentication(jobTracker.getServiceName())) {
            THROTTLING_LOGGER.error("Please restart Activity Monitoring daemon. "
                    + "Cannot connect to secured job tracker " + jobTracker.getName());
            throw new IOException("Service is secured but AMON security is not enabled");
        }

        // Get the hostname and the port for the jobtracker
        jtHostname = cluster.getHostname(jobTracker);
        if (null == jtHostname) {
            THROTTLING_LOGGER.error("Could not find host for jobtracker:" + jobTracker.getName());
            throw new IOException("No host for jobtracker: " + jobTracker.getName());
        }

        String portString = cluster.getConfigForRole(jobTracker.getName(),
                mrService.getServiceType(), jobTracker.getRoleType(), mrService.getServiceVersion(),
                "job_tracker_port");
        if (null == portString) {
            THROTTLING_LOGGER.error("Could not find jobtracker port for " + jobTracker.getName());
            throw new IOException("No port for jobtracker: " + jobTracker.getName());
        }
        // A non-numeric port value throws NumberFormatException, which is unchecked and is not
        // turned into an IOException.
        jtPort = Integer.parseInt(portString);

        // Look up the Kerberos principal of the jobtracker
        if (isSecured) {
            principalToUse = cluster.getPrincipalForRole(jobTracker.getName(),
                    "kerberos_principal_role");
        } else {
            // Left null without security; doKill reads it only when isSecured is true.
            principalToUse = null;
        }

        // Prepare CDH execution versions.
        cdhVersion = CdhVersionUtils.getCdhClientVersionForService(
                "MAPREDUCE", mrService.getServiceVersion());

        // Get the JobTracker proxy.
        jtProxy = new JobTrackerProxy();

        // Create the CDH executor with a single thread
        executor = config.createCdhExecutor(cdhVersion, isSecured, 1);

        // Prepare parameters for user impersonation, if configured
        userToImpersonate =
                cluster.getConfigForService(mrService.getName(), mrService.getServiceType(),
                        mrService.getServiceVersion(),
                        "mr_user_to_impersonate");
    }

    /**
     * Static so the constructor can call it before any instance fields are assigned.
     */
    private static boolean isSecurityEnabled(ReadOnlyScmDescriptorPlus cluster,
            ReadOnlyRoleDescriptor jobTracker) {
        return
                CMONConfiguration.getSingleton().getSecurityEnabled() &&
                cluster.isServiceRequiresKerberosAuthentication(jobTracker.getServiceName());
    }

    private boolean doKill(final String jobName) {
        // Stays false if building the config or the privileged call throws IOException or
        // InterruptedException; both are logged here rather than rethrown to killJob.
        Boolean ret = false;

        // Build the hadoop configs
        try {
            InetSocketAddress jtAddress = new InetSocketAddress(jtHostname, jtPort);

            ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
            // An insecure cluster gets only the jobtracker address; the secured branch below adds
            // the principal to the same builder.
            builder.put("mapred.job.tracker", jtAddress.toString());

            if (isSecured) {
                builder.put("mapreduce.jobtracker.kerberos.principal", principalToUse);
                // Refreshes the keytab login on every kill attempt, before the privileged action
                // creates the client.
                SecurityUtil.reloginFromKeytab();
            }

            // Built once and final so the anonymous action below can capture it.
            final ImmutableMap<String, String> hadoopConfig = builder.build();

            ret = jtProxy.impersonateUser(userToImpersonate, isSecured)
                .doAs(new PrivilegedExceptionAction<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        JobClient client = jtProxy.getJobClient(jtAddress, hadoopConfig);
                        MrJob job = client.getJob(jobName);
                        // An unknown job name yields false, and JobTrackerExecutor then tries the
                        // next jobtracker of the service.
                        if (null == job) {
                            return false;
                        }
                        try {
                            job.killJob();
                            LOG.info("Killed job {}", jobName);
                        } catch (IOException ex) {
                            // An IOException from killJob is only logged; the result stays true
                            // since the job was found on this jobtracker.
                            LOG.error("Could not kill job {}. Error: {}", jobName, ex);
                        }
                        return true;
                    }
                });
        } catch (IOException e) {
            LOG.error("Could not kill job {}. Error: {}", jobName, e);
        } catch (InterruptedException e) {
            LOG.error("Could not kill job {}. Interrupted.", jobName);
        }
        return ret;
    }

    /**
     * Runs doKill on the accessor's one-thread CdhExecutor and waits for it, so the kill runs on
     * that executor's thread rather than the caller's.
     */
    public boolean killJob(final String jobName) throws InterruptedException, IOException {
        Callable<Boolean> task = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return JobTrackerAccessor.this.doKill(jobName);
            }
        };

        try {
            // get() blocks with no timeout; an interrupt of the waiting caller propagates as
            // InterruptedException, while an exception thrown inside the task arrives as
            // ExecutionException.
            return executor.runTask(task).get();
        } catch (ExecutionException e) {
            LOG.error("Could not kill job: {}. Error: {}", jobName, e);
            return false;
        }
    }
}
