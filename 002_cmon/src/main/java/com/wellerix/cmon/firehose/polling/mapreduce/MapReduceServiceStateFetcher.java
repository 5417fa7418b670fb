/*
 * Polls one MAPREDUCE service: each JobTracker role gets an HA state, and a job client is opened
 * to an ACTIVE one to refresh the service state and that JobTracker's map-locality counters.
 * postWork then writes the state and counters to the time-series store. doWorkWithClientConfig
 * sets the poll time and the active counters, and postWork reads them, so postWork is meant to run
 * after it. postWork still persists when no poll ran, using the current time. When a service has
 * more than one JobTracker, each role's state comes from an HA client built from a small
 * configuration map made by getHaConfigForJt.
 */
package com.wellerix.cmon.firehose.polling.mapreduce;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.mapred.HAJobTrackerClient;
import com.wellerix.cmf.cdhclient.common.mapred.JobClient;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.polling.AbstractCdhWorkUsingClientConfigs;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.mapreduce.JTHAServiceState;
import com.wellerix.cmon.kaiser.mapreduce.MapReduceThresholdConstants;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the state of a MAPREDUCE service.
 */
public class MapReduceServiceStateFetcher extends AbstractCdhWorkUsingClientConfigs<Void> {

  private static final Logger LOG =
      LoggerFactory.getLogger(MapReduceServiceStateFetcher.class);

  // Throttling logger used to prevent log spam.
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(15));

  private final ReadOnlyServiceDescriptor service;
  private final ReadOnlyScmDescriptorPlus descriptor;
  private final TimeSeriesStore tstore;
  /**
   * Counters of the JobTracker found ACTIVE on the last poll that got that far; an early return
   * leaves the previous value (or null) in place, and postWork persists whatever is here.
   */
  private JobTrackerMapLocalityCounters activeJtCounters;

  /**
   * Supplied by the caller and keyed by JobTracker role name; a missing entry is filled with a new
   * counters object on lookup.
   */
  private final Cache<String, JobTrackerMapLocalityCounters> jtCounters;
  // Package private for tests.
  @VisibleForTesting
  final MapReduceServiceState serviceStatus;
  /**
   * Time of the last doWorkWithClientConfig call; null until then, in which case postWork uses the
   * current time.
   */
  private Instant when;

  public MapReduceServiceStateFetcher(
      ReadOnlyServiceDescriptor mapreduceService,
      ReadOnlyScmDescriptorPlus descriptor,
      CMONConfiguration config,
      TimeSeriesStore tstore,
      Cache<String, JobTrackerMapLocalityCounters> jtCounters) {
    super(mapreduceService);
    Preconditions.checkNotNull(mapreduceService);
    // The type must be exactly "MAPREDUCE"; a null argument fails with NullPointerException.
    Preconditions.checkArgument("MAPREDUCE".equals(mapreduceService.getServiceType()));
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(config);
    Preconditions.checkNotNull(tstore);
    Preconditions.checkNotNull(jtCounters);

    this.service = mapreduceService;
    this.descriptor = descriptor;
    this.tstore = tstore;
    this.serviceStatus = new MapReduceServiceState(mapreduceService, descriptor);
    this.jtCounters = jtCounters;
  }

  @Override
  public void preWork(FirehoseClientConfiguration hadoopConfig) {
    // No-op
  }

  @Override
  public Void doWorkWithClientConfig(FirehoseClientConfiguration hadoopConfig,
      boolean isNewClientState) throws Exception {
    // Taken before any remote call, so the persisted point carries the start time of the poll.
    this.when = Instant.now();
    // First, check if there are any JobTrackers currently running in active mode.
    Map<ReadOnlyRoleDescriptor, JTHAServiceState> jtStates = getJobTrackersHaState(
        descriptor, service, hadoopConfig);
    // States are recorded before the early returns, so postWork persists them even when no
    // JobTracker is ACTIVE or there are none.
    serviceStatus.updateJobTrackers(jtStates);
    if (jtStates.isEmpty()) {
      return null; // Service has no JobTracker roles.
    }

    ReadOnlyRoleDescriptor activeJobTracker = null;
    // jtStates is a HashMap, so if several roles report ACTIVE, which one is picked is not fixed.
    for (Map.Entry<ReadOnlyRoleDescriptor, JTHAServiceState> entry : jtStates.entrySet()) {
      if (JTHAServiceState.ACTIVE == entry.getValue()) {
        activeJobTracker = entry.getKey();
        break;
      }
    }
    if (activeJobTracker == null) {
      // if there is no active JT, there is no sense in getting MR data from it.
      THROTTLED_LOG.info("Could not find an active JobTracker in " + service.getName());
      return null;
    }

    InetSocketAddress jobTrackerAddress = descriptor.getInetSocketAddressForJobClient(
        activeJobTracker, "smon_derived_configs_safety_valve");
    JobClient jobClient = CdhContext.getCurrentContext().getHadoopFactory()
        .getJobClient(jobTrackerAddress, hadoopConfig.asStringMap());
    // The finally block closes the job client even when update or the counter processing throws;
    // closeQuietly ignores errors from the close itself.
    try {
      serviceStatus.update(jobClient,
          descriptor.inStartupTolerance(
              activeJobTracker, MapReduceThresholdConstants.JOBTRACKER_STARTUP_TOLERANCE_NAME,
              MapReduceThresholdConstants.JOBTRACKER_STARTUP_TOLERANCE_DEFAULT));
      // Locality counters are kept per JobTracker name, created on first use.
      activeJtCounters = jtCounters.get(activeJobTracker.getName(),
          new Callable<JobTrackerMapLocalityCounters>() {
            @Override
            public JobTrackerMapLocalityCounters call() throws Exception {
              return new JobTrackerMapLocalityCounters();
            }
          });
      // Runs only after serviceStatus.update has succeeded with the same client.
      activeJtCounters.processLocalityMapsCounters(jobClient);
    } finally {
      IOUtils.closeQuietly((Closeable) jobClient);
    }
    return null;
  }

  /**
   * A role whose configured status generates no metrics gets NOT_RUNNING without any remote call.
   */
  @VisibleForTesting
  Map<ReadOnlyRoleDescriptor, JTHAServiceState> getJobTrackersHaState(
      ReadOnlyScmDescriptorPlus descriptor, ReadOnlyServiceDescriptor service,
      FirehoseClientConfiguration hadoopConfig) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(service);

    Collection<ReadOnlyRoleDescriptor> jobTrackers =
        ReadOnlyScmDescriptorPlus.getRolesByType(service, "JOBTRACKER");
    Map<ReadOnlyRoleDescriptor, JTHAServiceState> ret = Maps.newHashMap();
    for (ReadOnlyRoleDescriptor jt : jobTrackers) {
      if (!jt.getConfiguredStatus().generatesMetrics()) {
        ret.put(jt, JTHAServiceState.NOT_RUNNING);
      } else {
        // The check counts all JobTracker roles, not only running ones: with two roles, one
        // stopped, the stopped one is NOT_RUNNING and the other is still queried over RPC.
        if (jobTrackers.size() == 1) {
          // If there is only one JT assume it to be ACTIVE.
          ret.put(jt, JTHAServiceState.ACTIVE);
        } else {
          ret.put(jt, getJobTrackerHAState(descriptor, service, jt, hadoopConfig));
        }
      }
    }
    return ret;
  }

  /**
   * Queries the HA service state of the given JobTracker, UNKNOWN if it
   * cannot be determined.
   */
  private JTHAServiceState getJobTrackerHAState(ReadOnlyScmDescriptorPlus descriptor,
      ReadOnlyServiceDescriptor service, ReadOnlyRoleDescriptor jt, FirehoseClientConfiguration hadoopConfig) {
    Preconditions.checkNotNull(jt);

    // Stays UNKNOWN whenever any step below throws, including building the config map and an
    // enum-name mismatch in valueOf.
    JTHAServiceState state = JTHAServiceState.UNKNOWN;
    HAJobTrackerClient haJtClient = null;
    try {
      // Falls back to 0 when the key is absent.
      int rpcTimeoutMs =
          hadoopConfig.getInt("mapreduce.jobclient.rpc.timeout", 0);
      haJtClient = CdhContext.getCurrentContext().getHadoopFactory()
          .getHAJobTrackerClient(getHaConfigForJt(jt, service, descriptor, hadoopConfig), rpcTimeoutMs);
      // Converts by constant name, so every state the HA client can return needs a
      // JTHAServiceState constant of the same name.
      state = JTHAServiceState.valueOf(haJtClient.getHaServiceState().name());
    } catch (Exception e) {
      String msg = String.format(
          "Unable to determine HA service state for JobTracker %s. " +
              "Setting HA state to UNKNOWN.", jt.getName());
      THROTTLED_LOG.warn(msg, e);
    } finally {
      IOUtils.closeQuietly((Closeable) haJtClient);
    }
    return state;
  }

  /**
   * Returns the HA client configuration for the given JT based on the logical JT name in the config.
   * The ImmutableMap returned is the minimum set of configuration options necessary to obtain the HA status of the JT.
   *
   * @param jt The JT being checked
   * @param mr The MR service containing the JT roles
   * @param descriptor The Descriptor object for the Cluster
   * @return ImmutableMap of configuration options
   */
  @VisibleForTesting
  ImmutableMap<String, String> getHaConfigForJt(ReadOnlyRoleDescriptor jt, ReadOnlyServiceDescriptor mr,
      ReadOnlyScmDescriptorPlus descriptor, FirehoseClientConfiguration hadoopConfig) {
    Preconditions.checkNotNull(jt);
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(hadoopConfig);

    // HadoopConfiguration uses mapred.job.tracker as the config option for the logical JT name
    String logicalJtName = hadoopConfig.safeGetConfig("mapred.job.tracker");
    // The role's "job_tracker_id" setting is passed through constructHaJtId; the result is both
    // the id entry and part of the RPC address key.
    String jobtrackerId = HadoopConfiguration.constructHaJtId(descriptor
        .getConfigForRole(jt.getName(), mr.getServiceType(), jt.getRoleType(), mr.getServiceVersion(),
            "job_tracker_id"));
    Map<String, String> ret = Maps.newHashMap();
    ret.put("mapred.job.tracker", logicalJtName);
    // The address key combines the logical name and the id, and its value is copied from the
    // client config.
    String haAddressKey = HadoopConfiguration.constructHaJtRpcAddress(logicalJtName, jobtrackerId);
    ret.put(haAddressKey, hadoopConfig.safeGetConfig(haAddressKey));
    ret.put("mapred.ha.zkfc.port",
        hadoopConfig.safeGetConfig("mapred.ha.zkfc.port"));
    ret.put("mapred.ha.jobtracker.id", jobtrackerId);

    // /bin/true only exits with success, so the fencing entry runs nothing else; the client here
    // only reads the HA state.
    ret.put("mapred.ha.automatic-failover.enabled", Boolean.TRUE.toString());
    ret.put("mapred.ha.fencing.methods", "shell(/bin/true)");

    // In secure mode a principal is required; the RuntimeException below reaches
    // getJobTrackerHAState, which reports UNKNOWN.
    if (hadoopConfig.isSecure()) {
      String serverPrincipal = descriptor.getPrincipalForRoleWithOverrides(
          jt, "kerberos_principal_role", "smon_derived_configs_safety_valve");
      if (null == serverPrincipal) {
        throw new RuntimeException("Could not determine server principal to use for role " + jt.getName());
      }
      ret.put("hadoop.security.service.user.name.key", serverPrincipal);
      ret.put("hadoop.rpc.protection",
          hadoopConfig.safeGetConfig("hadoop.rpc.protection"));
    }

    // Applied last, so these overrides replace any key set above; they come from the fetcher's own
    // service field, not the mr parameter.
    ret.putAll(descriptor.getClientConfigOverridesForService(
        service, "smon_client_config_overrides"));

    // ImmutableMap.copyOf throws NullPointerException on a null value, for example if a looked-up
    // config entry is null; the caller then reports UNKNOWN.
    return ImmutableMap.copyOf(ret);
  }

  @Override
  public void postWork(FirehoseClientConfiguration hadoopConfig) {
    if (null == when) {
      // Persist even if no work was done.
      when = Instant.now();
    }
    // The counters may be null, or left from an earlier poll, when this poll returned early.
    serviceStatus.persist(tstore, when, activeJtCounters);
  }
  
  @Override
  public String getUserToImpersonate(FirehoseClientConfiguration conf) {
    // The user is resolved by service name on every call.
    return descriptor.getUserToImpersonateForService(service.getName());
  }
}
