/*
 * Polls the NameNode of each running HDFS service once per health-check interval and stores the
 * results as time series. run gets the cluster descriptor and, in secure mode, first re-logs in
 * from the keytab. It then builds one NameNodePolledStatusCDH3 per eligible service. For NameNodes
 * that generate metrics, run calls handleNameNode, which assembles a client configuration, polls
 * as the impersonated user through pollNameNodeAsSuperUser, and may launch an HDFS canary through
 * the shared NameNodeProxyCdh3. All statuses, including those of non-running NameNodes, are then
 * written in one bulk write under a single instant, and the Monitor from that run feeds
 * reportState.
 */
package com.wellerix.cmon.firehose.cdh3;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.CDHClientTask;
import com.wellerix.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmf.cdhclient.util.SecurityUtil;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.HdfsPollingUtilities;
import com.wellerix.cmon.firehose.NameNodeProxy;
import com.wellerix.cmon.firehose.PollerUtils;
import com.wellerix.cmon.kaiser.MetricWindowUtil;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.TimeSeriesSourceEvent;
import com.wellerix.cmon.kaiser.hdfs.HdfsCanary;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.AbstractCDHVersionAwarePeriodicService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.PrivilegedExceptionAction;
import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a poller for HDFS nodes that runs in the same JVM as CMON and is
 * based upon CDH-3.x.
 *
 * The implementation supports multiple HDFS services.  Services that are not
 * running in CM get no activity.  However, we run metric collection code
 * for NameNodes that are in a non-running state so that we update metrics to
 * indicate that the NameNode is not running.
 */


public class NameNodePollerCDH3 extends AbstractCDHVersionAwarePeriodicService {

    private static final Logger LOG = LoggerFactory.getLogger(NameNodePollerCDH3.class);
    /**
     * Used for warnings that can recur on every poll; it wraps LOG with a 30-minute throttling
     * window.
     */
    private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));
    /**
     * Marks every bulk write made by run with this poller's simple class name as its source.
     */
    private static final TimeSeriesSourceEvent SOURCE_EVENT =
      new TimeSeriesSourceEvent(NameNodePollerCDH3.class.getSimpleName());

    /**
     * Passed to NameNodeProxyCdh3 as the thread count of its CDH3 executor, with MAX_CANARIES as
     * the cap of its canary farm.
     */
    protected static final int NUM_CANARY_THREADS = 2;
    protected static final int MAX_CANARIES = 64;

    protected final CMONConfiguration config;
    private final TimeSeriesHelper tsHelper;
    private final PollingScmProxy scmProxy;
    private final NameNodeProxy nnProxy;
    /**
     * Replaced only at the end of a run that reaches persisting; it is volatile so that
     * reportState sees the latest value written by run.
     */
    private volatile PeriodicEnterpriseService.Monitor mostRecentMonitor;
    /**
     * Fed the instant of each run that reaches persisting; its count is shown by reportState.
     */
    private final MetricWindowUtil.GapMonitor metricGapMonitor = new MetricWindowUtil.GapMonitor();
    /**
     * Number of NameNodes that handleNameNode was attempted for in the latest run; it is reset to
     * 0 at the start of each run and raised before each attempt, even one that then throws.
     */
    @VisibleForTesting int mostRecentNamenodePolledCount;

    /**
     * Create a new namenode poller
     *
     * @param tstore The TimeSeriesStore implementation to use for persisting
     *               metrics
     * @param scmProxy An SCM proxy implementation that returns the SCM descriptor
     *                 to interrogate for NameNodes to poll
     */
    public NameNodePollerCDH3(CMONConfiguration config, TimeSeriesStore<TimeSeriesCategories> tstore, PollingScmProxy scmProxy,
            boolean pollSecurely) {
        // The health check interval is used as the poll interval.
        super(config.getHealthCheckInterval(), NameNodePollerCDH3.class.getSimpleName(), CDHClientTask.CdhVersion.CDH3,
                pollSecurely, config);

        // run dereferences scmProxy without a null test, so it is checked here; config has already
        // been used in the super call.
        Preconditions.checkNotNull(scmProxy);

        this.tsHelper = new TimeSeriesHelper(tstore);
        // The proxy owns its own CDH3 executor and canary farm, which stopService shuts down.
        this.nnProxy = new NameNodeProxyCdh3(NUM_CANARY_THREADS, MAX_CANARIES, pollSecurely);
        this.scmProxy = scmProxy;
        this.config = config;
    }

    public void run() {
        final PeriodicEnterpriseService.Monitor monitor = new PeriodicEnterpriseService.Monitor();
        final ReadOnlyScmDescriptorPlus cluster = this.scmProxy.getScmDescriptor();
        // With no descriptor yet, the run writes nothing, and neither the gap monitor nor
        // mostRecentMonitor is updated.
        if (cluster == null) {
            return;
        }

        // Cleared when keytab relogin fails; services are still listed and their statuses still
        // written, but no NameNode is contacted.
        boolean poll = true;

       if (pollSecurely) {
            // This is a secure service - we need to check kerberos credentials before proceeding.
            monitor.open("relogin");
            try {
                SecurityUtil.reloginFromKeytab();
            } catch (Exception loginException) {
                THROTTLED_LOG.warn("Failed to relogin:", loginException);
                captureException(loginException);
                poll = false;
            }
            monitor.close();
        }

        // A single timestamp for the whole pass, so every service's metrics share one instant even
        // though polling several NameNodes takes time.
        final Instant instant = new Instant();

        final List<NameNodePolledStatusCDH3> serviceStatuses = Lists.newArrayList();
        this.mostRecentNamenodePolledCount = 0;

        for (ReadOnlyServiceDescriptor service :
            PollerUtils.getRunningServicesForPoller(cluster, "NameNodePollerCDH3", version)) {

            // A service without a single NAMENODE role is skipped and gets no status entry at all.
            final ReadOnlyRoleDescriptor nameNode = cluster.findSingletonRole(service, "NAMENODE");
            if (nameNode == null) {
              THROTTLED_LOG.warn("Failed to find a NameNode in " + service.getName());
              continue;
            }

            // A service whose secured flag does not match this poller's mode gets no status; only
            // a secured service while CMON security is off is logged, because it needs a restart.
            if (!securityMatching(HdfsPollingUtilities.serviceIsSecured(cluster, service))) {
              if (HdfsPollingUtilities.serviceIsSecured(cluster, service) && !this.config.getSecurityEnabled()) {
                // If a secure HDFS service is enabled, we cannot poll it unless
                // security was enabled from the beginning.
                THROTTLED_LOG.error("Please restart Service Monitoring daemon. Cannot poll secure HDFS service "
                      + service.getName());
              }
              continue;
            }

            NameNodePolledStatusCDH3 serviceStatus = new NameNodePolledStatusCDH3(cluster, service, nameNode);
            // The status is added before the running check, so non-running NameNodes still have
            // their metrics written.
            serviceStatuses.add(serviceStatus);

            if (!nameNode.getConfiguredStatus().generatesMetrics()) {
                serviceStatus.updateForNonRunningNameNode();
                continue;
            }

            // Skipped services, and all services after a failed relogin, keep the status as
            // constructed, which is still persisted below.
            if (PollerUtils.skipService(service, this.config) || !poll) {
                continue;
            }

            monitor.open("polling " + service.getName());
            try {
                this.mostRecentNamenodePolledCount++;
                handleNameNode(cluster, service, nameNode, serviceStatus);
            } catch (InterruptedException e) {
                LOG.warn("Interrupted.");
                Thread.currentThread().interrupt();
                return;
            } catch (IOException e) {
                THROTTLED_LOG.warn("Failed to poll {}:", service.getName(), e);
                captureException(e);
            }
            monitor.close();
        }

        monitor.open("persisting");
        List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals = Lists.newArrayList();

        // Each status appends its own entries, and one writeBulk call then persists all of them.
        for (NameNodePolledStatusCDH3 serviceStatus: serviceStatuses) {
            serviceStatus.addWriteEntries(this.tsHelper, instant, bulkVals);
        }

        this.tsHelper.getTimeSeriesStore().writeBulk(bulkVals, SOURCE_EVENT);
        monitor.close();

        metricGapMonitor.update(instant, LOG);
        mostRecentMonitor = monitor;
    }

    @Override
    public final synchronized void stopService() throws EnterpriseServiceException {
        super.stopService();
        nnProxy.stopExecutors();
    }

    @Override
    public synchronized void reportState(PrintWriter writer) {
        super.reportState(writer);
        writer.println("<br>Canary farm size: " + nnProxy.getCanaryFarm().getNumInFlight());
        writer.println("<br>Metric gaps observed: " + metricGapMonitor.count.get());
        if (mostRecentMonitor != null) {
            writer.println("<br>Most recent monitor:" + mostRecentMonitor.message());
        }
    }

    @VisibleForTesting
    protected void handleNameNode(final ReadOnlyScmDescriptorPlus cluster, final ReadOnlyServiceDescriptor service,
            final ReadOnlyRoleDescriptor nameNode, final NameNodePolledStatusCDH3 serviceStatus)
            throws IOException, InterruptedException {
        final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

        final int port = cluster.getInt(nameNode, "namenode_port");
        final int dfsPort = cluster.getInt(nameNode, "dfs_http_port");

        final String hostname = cluster.getHostnameForRole(nameNode);

        final String fsDefaultName = "hdfs://" + hostname + ":" + port;
        final String dfsHttpAddress = hostname + ":" + dfsPort;

        builder.put("fs.default.name", fsDefaultName);
        builder.put("dfs.http.address", dfsHttpAddress);
        builder.put("fs.hdfs.impl", "org.apache.hadoop.hdfs.DistributedFileSystem");
        // Adds the socket timeout, write timeout and retry keys from CMON configuration.
        builder.putAll(nnProxy.getTimeoutConfigs(config));

        // Secure polling also needs the NameNode's Kerberos principal and the service's RPC
        // protection setting.
        if (pollSecurely) {
            builder.put("dfs.namenode.kerberos.principal",
                    cluster.getPrincipalForRole(nameNode.getName(),
                                                "kerberos_principal_role"));
            builder.put("hadoop.rpc.protection",
                    cluster.getConfigForService(service.getName(),
                                                service.getServiceType(),
                                                service.getServiceVersion(),
                                                "hadoop_rpc_protection"));
        }

        String userToImpersonate = cluster.getConfigForService(service.getName(),
                                                              service.getServiceType(),
                                                              service.getServiceVersion(),
                                                              "hdfs_user_to_impersonate");

        // In secure mode this is a proxy user on top of the login user; otherwise it is a plain
        // remote user with that name.
        UserGroupInformation impersonatedUser = nnProxy.impersonateUser(userToImpersonate, pollSecurely);

        final ImmutableMap<String, String> hadoopConf = builder.build();

        final boolean inStartupTolerance = HdfsPollingUtilities.inStartupTolerance(cluster, nameNode);
        pollNameNodeAsSuperUser(hadoopConf, serviceStatus, pollSecurely, inStartupTolerance, impersonatedUser);

        // The canary reuses the same configuration and impersonated user as the poll, and
        // fsDefaultName serves as its farm key.
        if (HdfsPollingUtilities.isCanaryEnabled(cluster, service)) {
            final HdfsCanary canary = nnProxy.newHdfsCanary(tsHelper, service.getName(), hadoopConf, fsDefaultName,
                HdfsPollingUtilities.getCanaryTestPath(cluster, service),
                HdfsPollingUtilities.getCanaryTestPathPermissions(cluster, service),
                pollSecurely, impersonatedUser);
            // Allow one canary per namenode at a time.
            this.nnProxy.getCanaryFarm().launch(fsDefaultName, canary);
        }
    }

    /**
     * This just calls  {@link NameNodePolledStatusCDH3#update(DistributedFileSystem, boolean)}
     * after setting up and doing other cleanup.
     */
    private void pollNameNode(final ImmutableMap<String, String> hadoopConfig,
            final NameNodePolledStatusCDH3 serviceStatus, final boolean inStartupTolerance) throws IOException {
        // A fresh file system is opened for each poll. Closing it in finally releases it even when
        // update throws, and a close failure is only logged so that it cannot mask the update's
        // exception.
        DistributedFileSystem dfs = nnProxy.getDistributedFileSystem(hadoopConfig);
        try {
            serviceStatus.update(dfs, inStartupTolerance);
        } finally {
            try {
                dfs.close();
            } catch (Exception e) {
                THROTTLED_LOG.error("Error closing dfs", e);
            }
        }
    }

    private void pollNameNodeAsSuperUser(final ImmutableMap<String, String> hadoopConfig,
            final NameNodePolledStatusCDH3 serviceStatus, final boolean isServiceSecured,
            final boolean inStartupTolerance, UserGroupInformation impersonatedUser) throws IOException, InterruptedException {
        // The file system is created inside doAs, so its connection is made as the impersonated
        // user.
        impersonatedUser.doAs(new PrivilegedExceptionAction<Object>() {
            @Override
            public Object run() throws IOException {
                pollNameNode(hadoopConfig, serviceStatus, inStartupTolerance);
                return null;
            }
        });
    }
}
