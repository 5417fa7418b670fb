/*
 * Periodically polls the JobTrackers of each running MapReduce service in the cluster descriptor.
 * It records each JobTracker's HA state and writes the resulting time series in one bulk write per
 * cycle. run builds one MapReducePolledStatus per service, asks for HA state only when a service
 * has several JobTrackers, and then polls each service's active JobTracker. That poll uses a
 * Hadoop JobClient configured from role and service settings and runs under an impersonated user.
 * Locality counters for each JobTracker live in jtCounters across cycles and are dropped once that
 * JobTracker is no longer active in any service. If a secure relogin fails, all RPC is skipped for
 * that cycle, but the persisting step still runs.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.CDHClientTask;
import com.wellerix.cmf.cdhclient.common.mapred.HAJobTrackerClient;
import com.wellerix.cmf.cdhclient.common.mapred.JobClient;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmf.cdhclient.util.SecurityUtil;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.firehose.cdh3.JobTrackerProxyCdh3;
import com.wellerix.cmon.firehose.cdh4.JobTrackerProxyCdh4;
import com.wellerix.cmon.kaiser.MetricWindowUtil;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.TimeSeriesSourceEvent;
import com.wellerix.cmon.kaiser.mapreduce.JTHAServiceState;
import com.wellerix.cmon.kaiser.mapreduce.MapReduceThresholdConstants;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.AbstractCDHVersionAwarePeriodicService;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service collects stats from JobTracker instances periodically.
 */
public class JobTrackerPollerService extends AbstractCDHVersionAwarePeriodicService {

  private static final Logger LOG = LoggerFactory.getLogger(JobTrackerPollerService.class);

  /**
   * Shared by all instances and built with a 30-minute duration; used for messages that can recur
   * on every cycle, such as missing configuration or failed polls.
   */
  private static final ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * The amount by which to multiply the counters limits set on the client. Defaults to a factor of 100.
   */
  private static final int COUNTER_MULTIPLIER = Integer.getInteger(
      JobTrackerPollerService.class.getPackage().getName() + ".JobTrackerPollerService.COUNTER_MULTIPLIER", 100);
  /**
   * Passed with every bulk write so the stored points are tagged with this poller's simple class
   * name.
   */
  private static final TimeSeriesSourceEvent SOURCE_EVENT =
    new TimeSeriesSourceEvent(JobTrackerPollerService.class.getSimpleName());

  private final TimeSeriesHelper tsHelper;
  protected final CMONConfiguration config;
  private final PollingScmProxy scmProxy;
  private final JobTrackerProxy jtProxy;
  /**
   * run assigns this without holding the lock that reportState takes, so volatile is what makes a
   * finished cycle's monitor visible to readers on other threads.
   */
  private volatile PeriodicEnterpriseService.Monitor mostRecentMonitor;
  /**
   * Updated once per completed cycle with that cycle's timestamp; its count is shown by
   * reportState.
   */
  private final MetricWindowUtil.GapMonitor metricGapMonitor = new MetricWindowUtil.GapMonitor();

  /**
   * Keyed by JobTracker role name and not synchronized; within this class run is the only writer.
   */
  @VisibleForTesting
  protected final Map<String, JobTrackerMapLocalityCounters> jtCounters = Maps.newHashMap();

  /**
   * The period is the configured health check interval, and the service name carries the version,
   * for example "JobTrackerPollerService-CDH4". CDH3 and CDH3U4X share the CDH3 proxy; any other
   * version throws here, so an unsupported version fails at construction rather than on the first
   * cycle.
   */
  public JobTrackerPollerService(CMONConfiguration config, TimeSeriesStore<TimeSeriesCategories> tstore,
      PollingScmProxy scmProxy, CDHClientTask.CdhVersion version, boolean pollSecurely) {
    super(config.getHealthCheckInterval(), JobTrackerPollerService.class.getSimpleName() + "-" + version,
        version, pollSecurely, config);
    Preconditions.checkNotNull(scmProxy);
    this.scmProxy = scmProxy;
    this.config = config;
    this.tsHelper = new TimeSeriesHelper(tstore);
    switch (version) {
    case CDH3:
    case CDH3U4X:
      jtProxy = new JobTrackerProxyCdh3();
      break;
    case CDH4:
      jtProxy = new JobTrackerProxyCdh4();
      break;
    default:
      throw new UnsupportedOperationException("Unsupported CDH version.");
    }
  }

  @Override
  public synchronized void reportState(PrintWriter writer) {
    super.reportState(writer);
    writer.println("<br>Metric gaps observed: " + metricGapMonitor.count.get());
    if (mostRecentMonitor != null) {
      writer.println("<br>Most recent monitor:" + mostRecentMonitor.message());
    }
  }

  @Override
  public void run() {
    PeriodicEnterpriseService.Monitor monitor = new PeriodicEnterpriseService.Monitor();
    ReadOnlyScmDescriptorPlus cluster = scmProxy.getScmDescriptor();
    // With no descriptor the cycle ends at once: nothing is written, and neither the gap monitor
    // nor mostRecentMonitor is updated.
    if (cluster == null) {
      return;
    }

    boolean poll = true;
    if (pollSecurely) {
      monitor.open("relogin");
      try {
        SecurityUtil.reloginFromKeytab();
      } catch (Exception loginException) {
        THROTTLING_LOGGER.warn("Failed to relogin:", loginException);
        captureException(loginException);
        // A failed relogin keeps roles in the status but skips HA lookups and JobTracker RPC for
        // this cycle, because later secure calls would need the login.
        poll = false;
      }
      monitor.close();
    }

    // Poll the cluster and generate a status message
    Map<ReadOnlyServiceDescriptor, MapReducePolledStatus> serviceStatus = Maps.newHashMap();
    Collection<ReadOnlyServiceDescriptor> services = PollerUtils.getRunningServicesForPoller(cluster,
        "JobTrackerPollerService", version);
    for (ReadOnlyServiceDescriptor service : services) {
      Collection<ReadOnlyRoleDescriptor> jobTrackers = ReadOnlyScmDescriptorPlus.getRolesByType(service, "JOBTRACKER");
      // Services with no JobTracker roles, or that PollerUtils says to skip, get no status entry,
      // so nothing is persisted for them this cycle.
      if (jobTrackers.isEmpty() || PollerUtils.skipService(service, config)) {
        continue;
      }
      MapReducePolledStatus.MapReducePolledStatusBuilder builder = MapReducePolledStatus.builder(cluster, service);
      for (ReadOnlyRoleDescriptor jt : jobTrackers) {
        if (!jt.getConfiguredStatus().generatesMetrics()) {
          builder.addJobTracker(jt, false, JTHAServiceState.NOT_RUNNING);
          continue;
        }
        // A role whose secured state does not match this poller's mode is left out of the status
        // entirely. The error is logged only in the case this poller cannot handle: the role is
        // secured but the daemon runs without security.
        if (!securityMatching(serviceIsSecured(cluster, jt))) {
          if (serviceIsSecured(cluster, jt) && !config.getSecurityEnabled()) {
            THROTTLING_LOGGER.error("Please restart Service Monitoring daemon. " +
                    "Cannot poll secure Mapreduce service " + service.getName());
          }
          continue;
        }
        if (poll) {
          // By default, mark JT as active. This is used when there is a single
          // JT or when we're not able to determine JT HA state.
          JTHAServiceState jtHaState = JTHAServiceState.ACTIVE;
          // The HA RPC is made only when a service has more than one JobTracker; a single
          // JobTracker is assumed active without asking it.
          if (jobTrackers.size() > 1) {
            jtHaState = getJobTrackerHAStateAsSuperUser(cluster, service, jt);
          }
          builder.addJobTracker(jt, true, jtHaState);
        } else {
          // Not polling this cycle because relogin failed
          builder.addJobTracker(jt, true, JTHAServiceState.UNKNOWN);
        }
      }
      MapReducePolledStatus mrPolledStatus = builder.build();
      // This covers a service whose JobTrackers should produce metrics but none of which is
      // running.
      if (mrPolledStatus.hasJt() && !mrPolledStatus.hasRunningJt()) {
        // The service is expected to have metrics, but no running
        // job trackers.
        mrPolledStatus.updateForNoRunningJt();
      }
      serviceStatus.put(service, mrPolledStatus);
    }
    // One timestamp is used for every point written this cycle and for the gap monitor.
    Instant instant = new Instant();

    JobTrackerMapLocalityCounters counters = null;
    if (poll) {
      for (Map.Entry<ReadOnlyServiceDescriptor, MapReducePolledStatus> e : serviceStatus.entrySet()) {
        ReadOnlyServiceDescriptor service = e.getKey();
        MapReducePolledStatus status = e.getValue();
        // Only the JobTracker the status reports as active is polled, so a standby never receives
        // client RPC.
        ReadOnlyRoleDescriptor jt = status.getActiveJobTracker();

        // If there's no active JT, skip polling.
        if (null == jt) {
          continue;
        }

        // Look up the active JT's counters object.
        counters = jtCounters.get(jt.getName());
        // A missing entry means this JobTracker was not active on the previous cycle, or was
        // pruned, so its counters start fresh.
        if (counters == null) {
          // We don't have a stored counter object for this jobtracker, that means it's new and
          // we should simply create a new object.
          counters = new JobTrackerMapLocalityCounters();
          jtCounters.put(jt.getName(), counters);
        }

        monitor.open("polling " + service.getName());
        try {
          pollAsSuperUser(cluster, jt, status, counters);
        } catch (InterruptedException ignored) {
          LOG.warn("Interrupted.");
          Thread.currentThread().interrupt();
          return;
        } catch (Exception pollException) {
          THROTTLING_LOGGER.warn("Failed to poll {}:", service.getName(), pollException);
          captureException(pollException);
        }
        monitor.close();
      }
    }
    monitor.open("persisting");
    List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals = Lists.newArrayList();
    for (MapReducePolledStatus status : serviceStatus.values()) {
      if (status.hasPolledStatus()) {
        // Each service gets the counters object of its own active JobTracker, or null when nothing
        // was polled this cycle or the service had no active JobTracker.
        ReadOnlyRoleDescriptor activeJt = status.getActiveJobTracker();
        // For example, when relogin failed, poll is false and every service gets null counters
        // even if jtCounters still holds entries from earlier cycles.
        JobTrackerMapLocalityCounters serviceCounters =
            (poll && activeJt != null) ? jtCounters.get(activeJt.getName()) : null;
        status.addWriteEntries(tsHelper, instant, bulkVals, serviceCounters);
      }
    }
    // An empty list skips the store call entirely.
    if (bulkVals.size() > 0) {
      tsHelper.getTimeSeriesStore().writeBulk(bulkVals, SOURCE_EVENT);
    }
    monitor.close();

    // Determine if the poller skips metrics more often than is acceptable
    metricGapMonitor.update(instant, LOG);

    // Cleanup the stored counters for JobTrackers that are no longer active in any service.
    Set<String> activeNames = Sets.newHashSet();
    for (MapReducePolledStatus status : serviceStatus.values()) {
      ReadOnlyRoleDescriptor jt = status.getActiveJobTracker();
      if (jt != null) {
        activeNames.add(jt.getName());
      }
    }
    // immutableCopy is needed because Sets.difference is a live view over jtCounters' key set;
    // removing entries while iterating that view would throw ConcurrentModificationException. For
    // example, with counters for jt1 and jt2 and only jt2 active after a failover, jt1's counters
    // are removed.
    for (String key : Sets.difference(jtCounters.keySet(), activeNames).immutableCopy()) {
      jtCounters.remove(key);
    }

    // Finish polling. Keep this cycle's monitor for reporting.
    mostRecentMonitor = monitor;
  }

  /**
   * Runs pollJobTracker inside doAs for the user named by the service status, so the JobClient RPC
   * is made as that user; checked exceptions from the action surface through doAs.
   */
  private void pollAsSuperUser(final ReadOnlyScmDescriptorPlus cluster, final ReadOnlyRoleDescriptor jt,
      final MapReducePolledStatus serviceStatus, final JobTrackerMapLocalityCounters counters) throws IOException,
      InterruptedException {
    jtProxy.impersonateUser(serviceStatus.getUserToImpersonate(), pollSecurely).doAs(
        new PrivilegedExceptionAction<Object>() {
          @Override
          public Object run() throws Exception {
            pollJobTracker(cluster, jt, serviceStatus, counters);
            return null;
          }
        });
  }

  /**
   * Security is decided per role from the descriptor alone, without contacting the JobTracker; it
   * is used both for matching this poller's mode and for the restart hint in run.
   */
  public static boolean serviceIsSecured(ReadOnlyScmDescriptorPlus cluster, ReadOnlyRoleDescriptor jt) {
    // Security is inferred from the presence of a kerberos principal for the role.
    String principalRole = cluster.getPrincipalForRole(jt.getName(), "kerberos_principal_role");
    return null != principalRole;
  }

  /**
   * Each missing prerequisite (host, RPC port, HTTP port, RPC protection) logs and returns without
   * calling update, so the service status stays as built in run. The HTTP port is only checked for
   * presence.
   */
  private void pollJobTracker(final ReadOnlyScmDescriptorPlus cluster, final ReadOnlyRoleDescriptor jt,
      final MapReducePolledStatus serviceStatus,
      JobTrackerMapLocalityCounters counters)
      throws IOException {
    String hostId = jt.getHostId();
    long serviceVersion = cluster.getVersionForRole(jt);
    ReadOnlyHostDescriptor host = (ReadOnlyHostDescriptor) cluster.getHosts().get(hostId);
    if (host == null) {
      THROTTLING_LOGGER.error("Cannot find host '" + hostId + "' for " + jt.getName());
      return;
    }
    String portString = cluster.getConfigForRole(jt.getName(),
        jt.getRoleType(), serviceVersion, "job_tracker_port");
    if (portString == null) {
      THROTTLING_LOGGER.error("Cannot find JobTracker port for " + jt.getName());
      return;
    }
    String httpPortString = cluster.getConfigForRole(jt.getName(),
        jt.getRoleType(), serviceVersion, "mapred_job_tracker_http_port");
    if (httpPortString == null) {
      THROTTLING_LOGGER.error("Cannot find JobTracker http port for " + jt.getName());
      return;
    }

    // A non-numeric port string throws here, and the exception reaches run's general catch for
    // this service.
    InetSocketAddress jobTrackerAddress = getInetSocketAddress(host, portString);
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    builder.put("mapred.job.tracker", host.getName() + ":" + portString);
    // Secure polling needs both the JobTracker's principal and the RPC protection level from the
    // linked HDFS service; without the latter the poll is abandoned.
    if (pollSecurely) {
      builder.put("mapreduce.jobtracker.kerberos.principal",
          cluster.getPrincipalForRole(jt.getName(), "kerberos_principal_role"));
      String rpcProtectionString = getRpcProtectionConfig(cluster, serviceStatus.getService());

      if (null == rpcProtectionString) {
        THROTTLING_LOGGER.warn("Could not find rpc protection configuration for mr service "
            + serviceStatus.getService().getName());
        return;
      }

      builder.put("hadoop.rpc.protection", rpcProtectionString);
    }

    // Tune client side counter limits. Also configure RPC timeout
    // and disable automatic connection retry.
    builder.put("mapreduce.job.counters.limit", Integer.toString(12000));
    // With the default multiplier of 100, counters.max becomes 12000, both name limits 12800, and
    // groups.max 5000.
    builder.put("mapreduce.job.counters.max", Integer.toString(120 * COUNTER_MULTIPLIER));
    builder.put("mapreduce.job.counters.group.name.max", Integer.toString(128 * COUNTER_MULTIPLIER));
    builder.put("mapreduce.job.counters.counter.name.max", Integer.toString(128 * COUNTER_MULTIPLIER));
    builder.put("mapreduce.job.counters.groups.max", Integer.toString(50 * COUNTER_MULTIPLIER));
    // The same timeout covers RPC and connect, and retries are 0, so an unreachable JobTracker
    // fails quickly within this cycle instead of stalling it.
    builder.put("mapreduce.jobclient.rpc.timeout", Integer.toString(config.getJobTrackerRpcTimeout()));
    builder.put("ipc.client.connect.timeout", Integer.toString(config.getJobTrackerRpcTimeout()));
    builder.put("ipc.client.connect.max.retries", "0");

    ImmutableMap<String, String> hadoopConfig = builder.build();
    JobClient client = jtProxy.getJobClient(jobTrackerAddress, hadoopConfig);
    try {
      serviceStatus.update(client, inStartupTolerance(cluster, jt), counters);
    } finally {
      // Close failures are swallowed so they never hide an exception thrown by update.
      try {
        client.close();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Reads the protection level from the HDFS service that the MapReduce service names in
   * hdfs_service. Returns null if that reference is unset or names a service not in the
   * descriptor; both callers treat null as a reason to abandon secure polling.
   */
  private String getRpcProtectionConfig(
    ReadOnlyScmDescriptorPlus cluster,
    ReadOnlyServiceDescriptor mrService) {

    String hdfsServiceName = cluster.getConfigForService(mrService.getName(),
        mrService.getServiceType(), mrService.getServiceVersion(), "hdfs_service");
    if (null == hdfsServiceName) {
      // Fail quietly.
      return null;
    }

    ReadOnlyServiceDescriptor hdfsService = (ReadOnlyServiceDescriptor) cluster.getServices().get(hdfsServiceName);
    if (null == hdfsService) {
      // Fail quietly.
      return null;
    }

    return cluster.getConfigForService(hdfsService.getName(),
        hdfsService.getServiceType(), hdfsService.getServiceVersion(), "hadoop_rpc_protection");
  }

  /**
   * Every failure, including an interrupt, yields UNKNOWN, so run always gets a state. On
   * interrupt the flag is restored and the caller continues.
   */
  private JTHAServiceState getJobTrackerHAStateAsSuperUser(final ReadOnlyScmDescriptorPlus cluster,
      final ReadOnlyServiceDescriptor service, final ReadOnlyRoleDescriptor jt) {
    String userToImpersonate = cluster.getConfigForService(
        service.getName(), service.getServiceType(),
        service.getServiceVersion(), "mr_user_to_impersonate");
    try {
      UserGroupInformation impersonatedUser = jtProxy.impersonateUser(userToImpersonate, pollSecurely);
      return (JTHAServiceState) impersonatedUser.doAs(new PrivilegedExceptionAction<JTHAServiceState>() {

        @Override
        public JTHAServiceState run() throws Exception {
          return getJobTrackerHAState(cluster, service, jt);
        }
      });
    } catch (InterruptedException ignored) {
      LOG.warn("Interrupted.");
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      String msg = String.format(
          "Unable to determine JT HA service state for jt %s. Setting HA state to UNKNOWN.",
          jt.getName());
      THROTTLING_LOGGER.error(msg, e);
      captureException(e);
    }
    return JTHAServiceState.UNKNOWN;
  }

  /**
   * The client's state is mapped onto JTHAServiceState by enum name. A name with no match throws
   * from valueOf and is caught, giving UNKNOWN. closeQuietly treats a null client, left when
   * creation failed, as a no-op.
   */
  @VisibleForTesting
  JTHAServiceState getJobTrackerHAState(ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyServiceDescriptor service, ReadOnlyRoleDescriptor jt) {
    Preconditions.checkNotNull(jt);
    JTHAServiceState state = JTHAServiceState.UNKNOWN;
    HAJobTrackerClient haJtClient = null;
    try {
      haJtClient = jtProxy.getHAJobTrackerClient(getJtHaHadoopConf(cluster,
          service, jt), config.getJobTrackerRpcTimeout());
      state = JTHAServiceState.valueOf(haJtClient.getHaServiceState().name());
    } catch (Exception e) {
      String msg = String.format(
          "Unable to determine JT HA service state for jt %s. Setting HA state to UNKNOWN.",
          jt.getName());
      THROTTLING_LOGGER.error(msg, e);
      captureException(e);
    } finally {
      IOUtils.closeQuietly((Closeable) haJtClient);
    }
    Preconditions.checkNotNull(state);
    return state;
  }

  /**
   * Builds the HA client configuration for one JobTracker. It throws RuntimeException when the
   * logical name, HA port or required RPC protection is missing, and getJobTrackerHAState turns
   * that into UNKNOWN.
   */
  private ImmutableMap<String, String> getJtHaHadoopConf(ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyServiceDescriptor service, ReadOnlyRoleDescriptor jt) {
    long serviceVersion = cluster.getVersionForRole(jt);
    String jtHost = jt.getHostId();
    String jtName = jt.getName();
    String jtRoleType = jt.getRoleType();

    ReadOnlyHostDescriptor host = (ReadOnlyHostDescriptor) cluster.getHosts().get(jtHost);
    String logicalJtName = cluster.getConfigForRole(jtName, jtRoleType, serviceVersion,
        "job_tracker_name");
    String jtHaPort = cluster.getConfigForRole(jtName, jtRoleType, serviceVersion,
        "ha_job_tracker_port");

    if (Strings.isNullOrEmpty(logicalJtName) ||
        Strings.isNullOrEmpty(jtHaPort)) {
      String msg = String.format("Unable to get logical name (%s) or jt ha port (%s)",
          logicalJtName, jtHaPort);
      THROTTLING_LOGGER.warn(msg);
      throw new RuntimeException(msg);
    }

    String zkfcPort = cluster.getConfigForRole(jtName, jtRoleType, serviceVersion,
        "mapred_ha_zkfc_port");
    // An unset or empty ZKFC port falls back to 8018.
    zkfcPort = Strings.isNullOrEmpty(zkfcPort) ? "8018" : zkfcPort;

    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    builder.put("mapred.job.tracker", logicalJtName);

    // For logical name "jtlogical" and role name "jt1", the key is
    // "mapred.ha.jobtracker.rpc-address.jtlogical.jt1", mapped to "<host>:<ha port>".
    String haAddress = String.format("mapred.ha.jobtracker.rpc-address.%s.%s", logicalJtName,
        jtName);
    builder.put(haAddress, String.format("%s:%s", host.getName(), jtHaPort));
    builder.put("mapred.ha.zkfc.port", zkfcPort);
    builder.put("mapred.ha.jobtracker.id", jtName);
    builder.put("mapred.ha.automatic-failover.enabled", Boolean.TRUE.toString());

    // Use a no-op fencing method.
    builder.put("mapred.ha.fencing.methods", "shell(/bin/true)");

    if (pollSecurely) {
      String serverPrincipal = cluster.getPrincipalForRole(jt.getName(), "kerberos_principal_role");
      builder.put("hadoop.security.service.user.name.key", serverPrincipal);
      String rpcProtectionString = getRpcProtectionConfig(cluster, service);
      if (null == rpcProtectionString) {
        String msg =
          "Could not find rpc protection configuration for mr service " + service.getName();
        THROTTLING_LOGGER.warn(msg);
        throw new RuntimeException(msg);
      }

      builder.put("hadoop.rpc.protection", rpcProtectionString);
    }

    return builder.build();
  }

  /**
   * Returns a socket address for the JT.
   */
  protected InetSocketAddress getInetSocketAddress(ReadOnlyHostDescriptor host, String portString) {
    // The constructor tries to resolve the host name. A port outside 0 to 65535 throws
    // IllegalArgumentException, and a non-numeric one throws NumberFormatException.
    final InetSocketAddress jobTrackerAddress = new InetSocketAddress(host.getName(),
        Integer.valueOf(portString));
    return jobTrackerAddress;
  }
  
  /**
   * Returns the monitor of the last cycle that reached its end; null until one has.
   */
  protected PeriodicEnterpriseService.Monitor getMonitor() {
    return this.mostRecentMonitor;
  }

  /**
   * A start time of -1 means it is unknown, and the answer is false. Otherwise, with a 5-minute
   * tolerance and a JobTracker started 3 minutes ago, the start lies after now minus 5 minutes, so
   * the answer is true; at 6 minutes it is false.
   */
  private boolean inStartupTolerance(
      ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyRoleDescriptor jt) {
    if (jt.getStartTimeMs() != -1) {
      Instant start = new Instant(jt.getStartTimeMs());
      Duration tolerance = Duration.standardMinutes(cluster.safeGetLong(jt,
          MapReduceThresholdConstants.JOBTRACKER_STARTUP_TOLERANCE_NAME,
          MapReduceThresholdConstants.JOBTRACKER_STARTUP_TOLERANCE_DEFAULT));
      if (start.isAfter(new Instant().minus(tolerance))) {
        return true;
      }
    }

    return false;
  }
}
