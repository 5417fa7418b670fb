/*
 * Assembles encoded status records for clusters, hosts, services, name services and roles. It
 * combines descriptor state and health-check session results with side values that other code
 * pushes in through the static setters. Each side value lives in a static Guava cache wrapped in a
 * CacheEntry that remembers when it was stored, and getIfPresentAndValid hides entries older than
 * a validity window, so readers get null and substitute an UNKNOWN-style default. The create
 * methods build a base Avro status, then a subject-type dispatch wraps it in a specialised record
 * and encodes it to bytes. updateRecord walks a matching dispatch to refresh those side values
 * inside a record that already exists. Setters may run at any time, and a stored value is seen by
 * every later create or update call until its window lapses.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.cdhclient.common.hdfs.HdfsEcWithTopologyResult;
import com.wellerix.cmf.descriptors.ReadOnlyClusterDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.firehose.status.AbstractSubjectStatus;
import com.wellerix.cmf.protocol.firehose.status.ClusterStatus;
import com.wellerix.cmf.protocol.firehose.status.HdfsStatus;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.protocol.firehose.status.ImpalaDaemonStatus;
import com.wellerix.cmf.protocol.firehose.status.JobTrackerStatus;
import com.wellerix.cmf.protocol.firehose.status.JournalNodeStatus;
import com.wellerix.cmf.protocol.firehose.status.KafkaBrokerStatus;
import com.wellerix.cmf.protocol.firehose.status.LlamaApplicationMasterStatus;
import com.wellerix.cmf.protocol.firehose.status.MasterStatus;
import com.wellerix.cmf.protocol.firehose.status.MetastoreStatus;
import com.wellerix.cmf.protocol.firehose.status.NameNodeStatus;
import com.wellerix.cmf.protocol.firehose.status.NameServiceStatus;
import com.wellerix.cmf.protocol.firehose.status.NodeManagerStatus;
import com.wellerix.cmf.protocol.firehose.status.OozieServerStatus;
import com.wellerix.cmf.protocol.firehose.status.ResourceManagerStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.ServerStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.protocol.firehose.status.StatusUtil;
import com.wellerix.cmf.protocol.firehose.status.TaskTrackerStatus;
import com.wellerix.cmf.protocol.firehose.status.YarnStatus;
import com.wellerix.cmf.protocol.firehose.status.ZooKeeperStatus;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.ScmHealthAndReason;
import com.wellerix.cmf.service.ScmHealthReason;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.nozzle.AvroClusterStatus;
import com.wellerix.cmon.firehose.nozzle.AvroHdfsStatus;
import com.wellerix.cmon.firehose.nozzle.AvroHdfsVerifyEcWithTopologyResult;
import com.wellerix.cmon.firehose.nozzle.AvroHealthResults;
import com.wellerix.cmon.firehose.nozzle.AvroHostNetworkInterfaceInfo;
import com.wellerix.cmon.firehose.nozzle.AvroHostStatus;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaDaemonStatus;
import com.wellerix.cmon.firehose.nozzle.AvroJobTrackerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroJournalNodeStatus;
import com.wellerix.cmon.firehose.nozzle.AvroKafkaBrokerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroLlamaApplicationMasterStatus;
import com.wellerix.cmon.firehose.nozzle.AvroMaintenanceModeStatus;
import com.wellerix.cmon.firehose.nozzle.AvroMasterStatus;
import com.wellerix.cmon.firehose.nozzle.AvroMetastoreStatus;
import com.wellerix.cmon.firehose.nozzle.AvroNameNodeStatus;
import com.wellerix.cmon.firehose.nozzle.AvroNameServiceStatusV2;
import com.wellerix.cmon.firehose.nozzle.AvroNodeManagerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroOozieServerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroResourceManagerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroRoleStatus;
import com.wellerix.cmon.firehose.nozzle.AvroRoleTypeSummary;
import com.wellerix.cmon.firehose.nozzle.AvroServerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroServiceStatus;
import com.wellerix.cmon.firehose.nozzle.AvroStatusHealthTestResult;
import com.wellerix.cmon.firehose.nozzle.AvroTaskTrackerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroYarnStatus;
import com.wellerix.cmon.firehose.nozzle.AvroZooKeeperStatus;
import com.wellerix.cmon.firehose.nozzle.RoleDirectoryViolations;
import com.wellerix.cmon.firehose.polling.CdhTask;
import com.wellerix.cmon.firehose.polling.CdhTaskType;
import com.wellerix.cmon.firehose.polling.FirehoseServicesPoller;
import com.wellerix.cmon.kaiser.hbase.MasterRoleStatus;
import com.wellerix.cmon.kaiser.hdfs.HdfsCanaryResult;
import com.wellerix.cmon.kaiser.hdfs.HdfsRollingUpgradeStatus;
import com.wellerix.cmon.kaiser.hdfs.JournalNodeSyncStatus;
import com.wellerix.cmon.kaiser.hdfs.NameNodeHAState;
import com.wellerix.cmon.kaiser.hive.MetastoreCanaryResult;
import com.wellerix.cmon.kaiser.impala.ImpalaDaemonReadyState;
import com.wellerix.cmon.kaiser.impala.LlamaApplicationMasterHAState;
import com.wellerix.cmon.kaiser.kafka.KafkaBrokerControllerStatus;
import com.wellerix.cmon.kaiser.mapreduce.JTHAServiceState;
import com.wellerix.cmon.kaiser.mapreduce.TaskTrackerBlacklistedStatus;
import com.wellerix.cmon.kaiser.oozie.OozieSharedLibInfo;
import com.wellerix.cmon.kaiser.yarn.NodeManagerState;
import com.wellerix.cmon.kaiser.yarn.ResourceManagerHAState;
import com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationResult;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperCanaryResult;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerMode;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.EnumMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * This class is a factory that creates SubjectRecords from the underlying data (such as FMON obtained by
 * ReadOnlyScmDescriptorPlus). One of the characteristics of this factory is that it keeps track of the timestamp of
 * various pieces of information, and they get "forgotten" after some time. However, at the same time, this class will
 * try to set value in SubjectRecords that remain useful for applications building on top of HMON, and which help
 * interpreting the health test results.
 */
public class KaiserSubjectRecordFactory {

  /**
   * Default freshness window used by most getters below; it is read from configuration once, when
   * the class initialises, and stays fixed for the life of the loaded class.
   */
  private static final Duration VALIDITY_WINDOW =
      CMONConfiguration.getSingleton().getHealthCheckValidity();
  /**
   * Startup grace deadline, computed once as class-initialisation time plus the configured
   * tolerance. Until it passes, a host with no valid cached agent communication status is reported
   * as NOT_CONNECTED_HMON_STARTING instead of NOT_CONNECTED. Example: with a tolerance of 2
   * minutes and the class initialised at t=0, a missing status gives the starting state at t=90s
   * and NOT_CONNECTED at t=150s.
   */
  private static final Instant outsideAgentCommunicationStartupEnd = Instant.now().plus(
      CMONConfiguration.getSingleton().getHostMonitorAgentCommunicationStartupTolerance());

  /**
   * Caches keyed by host ID; each one feeds one field of the host status built in createForHost
   * and refreshed for host records in updateRecord.
   */
  static private final Cache<String, CacheEntry<String>> hostId2AgentVersion;
  static private final Cache<String, CacheEntry<AgentDirectories>> hostId2AgentDirectories;
  static private final Cache<String, CacheEntry<HostNTPStatus>> hostId2NTPStatus;
  static private final Cache<String, CacheEntry<HostOvercommitMemoryMode>> hostId2OvercommitMemoryMode;
  static private final Cache<String, CacheEntry<HostAgentCommunicationStatus>> hostId2AgentCommunicationStatus;

  /**
   * Caches keyed by role name, filled through the public setters and read when role statuses are
   * created or updated.
   */
  static private final Cache<String, CacheEntry<TaskTrackerBlacklistedStatus>> roleName2BlacklistedStatus;
  static private final Cache<String, CacheEntry<ScmHealthAndReason>> roleName2HealthAndReason;
  static private final Cache<String, CacheEntry<JournalNodeSyncStatus>> roleName2JournalNodeSyncStatus;
  static private final Cache<String, CacheEntry<ZooKeeperServerMode>> roleName2ZooKeeperServerMode;
  static private final Cache<String, CacheEntry<MetastoreCanaryResult>> roleName2HiveMetastoreCanaryResult;
  static private final Cache<String, CacheEntry<ImpalaDaemonReadyState>> roleName2ImpalaDaemonReadyState;
  static private final Cache<String, CacheEntry<LlamaApplicationMasterHAState>>
      roleName2LlamaApplicationMasterHAState;
  static private final Cache<String, CacheEntry<KafkaBrokerControllerStatus>>
      roleName2KafkaBrokerControllerStatus;

  /**
   * Raw integer status shared by NameNode, Master, JobTracker and ResourceManager roles; each
   * reader interprets the integer with its own enum and falls back to that enum's UNKNOWN value.
   */
  static private final Cache<String, CacheEntry<Integer>> roleName2MasterRoleStatus;
  static private final Cache<String, CacheEntry<HdfsRollingUpgradeStatus>> roleName2RollingUpgradeStatus;

  /**
   * Caches keyed by service name, or for HDFS also by a name-service key; slowFirehoseCdhTasks is
   * keyed by a task's unique name and is only ever written with TRUE.
   */
  static private final Cache<String, CacheEntry<HdfsCanaryResult>> serviceName2HdfsCanaryResult;
  static private final Cache<String, CacheEntry<ZooKeeperCanaryResult>> serviceName2ZooKeeperCanaryResult;
  static private final Cache<String, CacheEntry<OozieSharedLibInfo>> roleName2OozieSharedLibInfo;
  static private final Cache<String, CacheEntry<RoleDirectoryViolations>> roleName2RoleDirectoryViolations;
  /**
   * Read with the configured YARN usage aggregation interval as its window instead of
   * VALIDITY_WINDOW.
   */
  static private final Cache<String, CacheEntry<YarnUsageAggregationResult>> serviceName2YarnUsageAggregationResult;
  static private final Cache<String, CacheEntry<Boolean>> slowFirehoseCdhTasks;
  static private final Cache<String, CacheEntry<AvroHostNetworkInterfaceInfo>> hostNetworkInterafacesInfo;
  /**
   * Keyed by NodeManager role name; holds state, health report and the startup-tolerance flag
   * together so they expire as one unit.
   */
  static private final Cache<String, CacheEntry<NodeManagerCacheEntry>> nodeManagerNodeInfo;
  static private final Cache<String, CacheEntry<HdfsEcWithTopologyResult>> serviceName2EcWithTopologyResult;

  static {
    // Configuration is read once here; the cache limits below are fixed once the class has
    // initialised.
    CMONConfiguration conf = CMONConfiguration.getSingleton();

    // One builder is the template for every cache, so all share the same size bound, concurrency
    // level and access-based expiry. Expiry after access only removes entries that nobody reads,
    // and reads through getIfPresent count as access, so staleness is judged separately by
    // comparing the CacheEntry timestamp with a validity window.
    CacheBuilder cacheBuilder = CacheBuilder.newBuilder()
        .maximumSize(conf.getMaxExpectedSubjects())
        .concurrencyLevel(conf.getMetricsCacheConcurrency())
        .expireAfterAccess(conf.getSubjectRecordFactoryCacheExpiration().getMillis(),
            TimeUnit.MILLISECONDS);

    // Each build() call returns a new, independent cache; reusing the builder only copies its
    // settings.
    hostId2AgentVersion = cacheBuilder.build();
    hostId2AgentDirectories = cacheBuilder.build();
    hostId2NTPStatus = cacheBuilder.build();
    hostId2OvercommitMemoryMode = cacheBuilder.build();
    hostId2AgentCommunicationStatus = cacheBuilder.build();

    roleName2BlacklistedStatus = cacheBuilder.build();
    roleName2HealthAndReason = cacheBuilder.build();
    roleName2MasterRoleStatus = cacheBuilder.build();
    roleName2RollingUpgradeStatus = cacheBuilder.build();
    roleName2JournalNodeSyncStatus = cacheBuilder.build();
    roleName2ZooKeeperServerMode = cacheBuilder.build();
    roleName2HiveMetastoreCanaryResult = cacheBuilder.build();
    roleName2ImpalaDaemonReadyState = cacheBuilder.build();
    roleName2LlamaApplicationMasterHAState = cacheBuilder.build();
    roleName2KafkaBrokerControllerStatus = cacheBuilder.build();

    serviceName2HdfsCanaryResult = cacheBuilder.build();
    serviceName2YarnUsageAggregationResult = cacheBuilder.build();
    serviceName2ZooKeeperCanaryResult = cacheBuilder.build();
    slowFirehoseCdhTasks = cacheBuilder.build();
    roleName2OozieSharedLibInfo = cacheBuilder.build();
    hostNetworkInterafacesInfo = cacheBuilder.build();
    roleName2RoleDirectoryViolations = cacheBuilder.build();
    nodeManagerNodeInfo = cacheBuilder.build();
    serviceName2EcWithTopologyResult = cacheBuilder.build();
  }

  /**
   * A cached value together with the time it was inserted.
   */
  static private class CacheEntry<T> {
    /**
     * Stored value; may be null when a setter does not reject null, and a null value reads back
     * the same as an absent entry.
     */
    final T value;
    final Instant timestamp;

    CacheEntry(T value) {
      // The timestamp is the insertion time, so overwriting a key with a new entry restarts its
      // validity window even if the value is unchanged.
      this.timestamp = new Instant();
      this.value = value;
    }

    boolean isValid(Duration validityWindow) {
      Preconditions.checkNotNull(validityWindow);
      // Valid while insertion time plus the window is still strictly in the future. Example:
      // stored at t=0 with a 60s window, the entry is valid at t=59s and invalid from t=60s on.
      return this.timestamp.plus(validityWindow).isAfterNow();
    }
  }

  /**
   * Returns the cached value only if an entry exists and is still inside the given window; absent
   * and stale entries both give null. A stale entry stays in the cache until it is overwritten,
   * evicted or invalidated, so a fresh set makes the key visible again. Null arguments raise
   * NullPointerException through Preconditions.
   */
  static private <K, V> V getIfPresentAndValid(Cache<K, CacheEntry<V>> cache, K key, Duration validityWindow) {
    Preconditions.checkNotNull(cache);
    Preconditions.checkNotNull(key);
    Preconditions.checkNotNull(validityWindow);

    // getIfPresent never loads a value; a miss simply yields null here.
    CacheEntry<V> value = cache.getIfPresent(key);
    return (value != null && value.isValid(validityWindow)) ? value.value : null;
  }

  /**
   * Immutable triple of agent directories. The log and process directories are required; the
   * parcel directory may be null and is then written as null into the host status.
   */
  public static class AgentDirectories {
    public final String logDirectory;
    public final String processDirectory;
    public final String parcelDirectory;

    public AgentDirectories(String logDirectory, String processDirectory,
        @Nullable String parcelDirectory) {
      Preconditions.checkNotNull(logDirectory);
      Preconditions.checkNotNull(processDirectory);

      this.logDirectory = logDirectory;
      this.processDirectory = processDirectory;
      this.parcelDirectory = parcelDirectory;
    }
  }

  /**
   * Immutable NodeManager snapshot. Only the state is required; the health report and the
   * startup-tolerance flag may be null and are passed to the status unchanged.
   */
  public static class NodeManagerCacheEntry {
    public final NodeManagerState state;
    public final String healthReport;
    public final Boolean isActiveRmInStartupTolerance;

    public NodeManagerCacheEntry(
        NodeManagerState state, @Nullable String healthReport,
        @Nullable Boolean isActiveRmInStartupTolerance) {
      Preconditions.checkNotNull(state);

      this.state = state;
      this.healthReport = healthReport;
      this.isActiveRmInStartupTolerance = isActiveRmInStartupTolerance;
    }
  }

  /**
   * Builds the generic service status, including per-role-type summaries read from subjectStore,
   * then hands it to the subject-type dispatch that may wrap it in an HDFS, ZooKeeper or YARN
   * record before encoding.
   */
  public static byte[] createForService(HealthTestSubject subject, ReadOnlyServiceDescriptor service,
      HealthCheckSession session, ReadOnlyScmDescriptorPlus descriptor, LDBSubjectRecordStore subjectStore) {
    AvroServiceStatus status = buildAvroServiceStatus(subject, service, session, descriptor, subjectStore);
    return extendStatusForSpecialServices(subject, descriptor, service, session, status);
  }

  /**
   * Chooses the record format by subject type. Only HDFS, ZooKeeper and YARN services get a
   * wrapper with extra cached fields; every other service type encodes the plain service status.
   */
  private static byte[] extendStatusForSpecialServices(HealthTestSubject subject,
      ReadOnlyScmDescriptorPlus descriptor, ReadOnlyServiceDescriptor service,
      HealthCheckSession session, AvroServiceStatus avroServiceStatus) {

    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(session);
    Preconditions.checkNotNull(avroServiceStatus);

    SubjectType subjectType = subject.getSubjectType();

    if (MonitoringTypes.HDFS_SUBJECT_TYPE.equals(subjectType)) {
      // The HDFS canary and EC results are looked up under the service name here, whereas
      // name-service records use the name-service subject's context key.
      return HdfsStatus.encode(buildAvroHdfsStatus(avroServiceStatus, service.getName()));
    } else if (MonitoringTypes.ZOOKEEPER_SUBJECT_TYPE.equals(subjectType)) {
      AvroZooKeeperStatus zooKeeperStatus = new AvroZooKeeperStatus();
      zooKeeperStatus.setServiceStatus(avroServiceStatus);
      // At creation a missing or stale canary result becomes UNKNOWN with no slow-task check;
      // updateRecord additionally reports FAIL_SLOW when the canary task was marked slow.
      ZooKeeperCanaryResult zooKeeperCanaryResult = getZooKeeperCanaryResult(service.getName());
      if (zooKeeperCanaryResult == null) {
        zooKeeperCanaryResult = ZooKeeperCanaryResult.UNKNOWN;
      }
      zooKeeperStatus.setCanaryResult(zooKeeperCanaryResult.id); // sets UNKNOWN if not present
      return ZooKeeperStatus.encode(zooKeeperStatus);
    } else if (MonitoringTypes.YARN_SUBJECT_TYPE.equals(subjectType)) {
      AvroYarnStatus yarnStatus = new AvroYarnStatus();
      yarnStatus.setServiceStatus(avroServiceStatus);
      // This getter uses the aggregation interval as its window, so a result disappears one
      // interval after it was stored.
      YarnUsageAggregationResult usageAggregationResult = getYarnUsageAggregationResult(service.getName());
      if (usageAggregationResult == null) {
        usageAggregationResult = YarnUsageAggregationResult.UNKNOWN;
      }
      yarnStatus.setUsageAggregationResult(usageAggregationResult.value);
      return YarnStatus.encode(yarnStatus);
    } else {
      return ServiceStatus.encode(avroServiceStatus);
    }
  }

  /**
   * Cluster records carry only maintenance mode. The effective maintenance flag is always false
   * because only the cluster's actual flag is read.
   */
  public static byte[] createForCluster(ReadOnlyClusterDescriptor cluster) {
    Preconditions.checkNotNull(cluster);

    AvroClusterStatus avroClusterStatus = new AvroClusterStatus();
    avroClusterStatus.setMaintenanceModeStatus(buildAvroMaintenanceModeStatus(cluster.isInMaintenanceMode(), false));

    return ClusterStatus.encode(avroClusterStatus);
  }

  /**
   * Mixes descriptor state and session health with the host-keyed caches. A cached value that is
   * missing or stale gets a default, except NIC info, which is simply not set.
   */
  public static byte[] createForHost(HealthTestSubject subject, ReadOnlyHostDescriptor host,
      HealthCheckSession session) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(session);

    AvroHostStatus avroHostStatus = new AvroHostStatus();
    // Stores the enum ordinal, so reordering the CommissionState constants changes the encoded
    // value.
    avroHostStatus.setCommissionState(host.getCommissionState().ordinal());
    // Only the test summaries are kept, split into suppressed and unsuppressed maps by
    // buildAvroHealthResults.
    avroHostStatus.setHealthResults(buildAvroHealthResults(session.getSubjectResults(subject)));
    avroHostStatus.setHostHealthSummary(session.getSubjectSummary(subject).value);
    // Hosts pass false for effective maintenance mode; only the actual flag comes from the
    // descriptor.
    avroHostStatus.setMaintenanceModeStatus(buildAvroMaintenanceModeStatus(host.isInMaintenanceMode(), false));
    avroHostStatus.setScmHealth(host.getHealth().value);

    // A missing or stale agent version is written as an empty string rather than null.
    String agentVersion = getAgentVersion(host.getHostId());
    if (agentVersion == null) {
      agentVersion = "";
    }
    avroHostStatus.setAgentVersion(agentVersion);
    // Reports the version of the running monitor itself; this field does not depend on any cache.
    avroHostStatus.setHostMonitorVersion(VersionData.getVersion());

    // A missing or stale NTP status is reported as HostNTPStatus.UNKNOWN.
    HostNTPStatus ntpStatus = getHostNTPStatus(host.getHostId());
    if (ntpStatus == null) {
      ntpStatus = HostNTPStatus.UNKNOWN;
    }
    avroHostStatus.setNtpStatus(ntpStatus.value);

    HostOvercommitMemoryMode overcommitMemoryMode = getHostOvercommitMemoryMode(host.getHostId());
    if (overcommitMemoryMode == null) {
      overcommitMemoryMode = HostOvercommitMemoryMode.UNKNOWN;
    }
    avroHostStatus.setOvercommitMemory(overcommitMemoryMode.value);

    // With no valid cached status the startup deadline decides: before it the host is reported as
    // not connected because the monitor is still starting, after it as plainly not connected.
    HostAgentCommunicationStatus agentCommunicationStatus = getHostAgentCommunicationStatus(host.getHostId());
    if (agentCommunicationStatus == null) {
      if (outsideAgentCommunicationStartupEnd.isAfterNow()) {
        agentCommunicationStatus = HostAgentCommunicationStatus.NOT_CONNECTED_HMON_STARTING;
      } else {
        agentCommunicationStatus = HostAgentCommunicationStatus.NOT_CONNECTED;
      }
    }
    avroHostStatus.setAgentCommunicationStatus(agentCommunicationStatus.value);

    // NIC info is copied only when a valid entry exists; otherwise the new record keeps its
    // default for that field.
    AvroHostNetworkInterfaceInfo nicsInfo = getHostNicsInfo(host.getHostId());
    if (null != nicsInfo) {
      avroHostStatus.setNicsInfo(nicsInfo);
    }

    String logDirectory = null;
    String processDirectory = null;
    String parcelDirectory = null;
    // Directories stay null unless a valid AgentDirectories entry exists; even then the parcel
    // directory may be null.
    AgentDirectories agentDirectories = getAgentDirectories(host.getHostId());
    if (agentDirectories != null) {
      logDirectory = agentDirectories.logDirectory;
      processDirectory = agentDirectories.processDirectory;
      parcelDirectory = agentDirectories.parcelDirectory;
    }
    avroHostStatus.setAgentLogDirectory(logDirectory);
    avroHostStatus.setAgentProcessDirectory(processDirectory);
    avroHostStatus.setAgentParcelDirectory(parcelDirectory);

    return HostStatus.encode(avroHostStatus);
  }

  /**
   * Builds the common role status from descriptor state and session results, resolves a PENDING
   * health through the cache, adds directory violations, then lets extendStatusForSpecialRoles
   * wrap and encode it for the role type.
   */
  public static byte[] createForRole(HealthTestSubject subject, ReadOnlyRoleDescriptor role,
      ReadOnlyScmDescriptorPlus descriptor,
      HealthCheckSession session) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(session);

    AvroRoleStatus.Builder roleBuilder = AvroRoleStatus.newBuilder();
    // Commission state and config staleness are stored as enum ordinals, so constant order is part
    // of the encoded format.
    roleBuilder.setCommissionState(role.getCommissionState().ordinal());
    roleBuilder.setConfigStalenessStatus(role.getConfigStalenessStatus().ordinal());
    roleBuilder.setHealthResults(buildAvroHealthResults(session.getSubjectResults(subject)));
    // Roles, unlike hosts, report both actual and effective maintenance mode.
    roleBuilder.setMaintenanceModeStatus(buildAvroMaintenanceModeStatus(
        role.isInActualMaintenanceMode(), role.isInEffectiveMaintenanceMode()));
    roleBuilder.setProcessState(role.getProcessState().value);
    roleBuilder.setRoleHealthSummary(session.getSubjectSummary(subject).value);
    roleBuilder.setScmRoleState(role.getConfiguredStatus().value);
    roleBuilder.setRoleStartTimeMillis(role.getStartTimeMs());
    roleBuilder.setHostId(role.getHostId());
    // The descriptor decides whether the service name or a name-service name is recorded for this
    // role.
    roleBuilder.setServiceName(descriptor.getServiceOrNameServiceName(role));

    // If the health is PENDING, fall back to the last cached non-pending health and reason.
    Enums.ScmHealth scmHealth = role.getHealth();
    ScmHealthReason scmHealthReason = role.getHealthReason();
    // Example: health is PENDING and GOOD with its reason was cached 30s ago under a 60s window,
    // so GOOD and that reason are reported; after 60s both become UNKNOWN. The cache never holds
    // PENDING, because setScmHealthAndReason skips it.
    if (scmHealth == Enums.ScmHealth.PENDING) {
      ScmHealthAndReason healthAndReason = getIfPresentAndValid(roleName2HealthAndReason, role.getName(),
          VALIDITY_WINDOW);
      if (healthAndReason == null) {
        scmHealth = Enums.ScmHealth.UNKNOWN;
        scmHealthReason = ScmHealthReason.UNKNOWN;
      } else {
        scmHealth = healthAndReason.health;
        scmHealthReason = healthAndReason.reason;
      }
    }
    roleBuilder.setScmHealth(scmHealth.value);
    roleBuilder.setScmHealthReason(scmHealthReason.value);

    // Missing or stale violations are replaced by the shared
    // RoleStatus.UNKNOWN_ROLE_DIRECTORY_VIOLATIONS value.
    RoleDirectoryViolations roleDirectoryViolations = getRoleDirectoryViolations(role.getName());
    if (roleDirectoryViolations == null) {
      roleDirectoryViolations = RoleStatus.UNKNOWN_ROLE_DIRECTORY_VIOLATIONS;
    }
    roleBuilder.setRoleDirectoryViolations(roleDirectoryViolations);

    // The builder is finished before dispatch, so every specialised wrapper receives the same
    // completed common status.
    return extendStatusForSpecialRoles(subject, descriptor, role, session, roleBuilder.build());
  }

  /**
   * Combines the parent HDFS service's status, with NameNode counts filtered to this name service,
   * and the name service's own health results and summary. The canary and EC lookups use the
   * name-service subject's context key.
   */
  public static byte[] createForNameService(HealthTestSubject nameServiceSubject, HealthTestSubject serviceSubject,
      ReadOnlyServiceDescriptor service, HealthCheckSession session, ReadOnlyScmDescriptorPlus descriptor,
      LDBSubjectRecordStore subjectStore) {
    Preconditions.checkNotNull(nameServiceSubject);
    Preconditions.checkNotNull(serviceSubject);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(session);
    Preconditions.checkNotNull(subjectStore);

    AvroNameServiceStatusV2.Builder nameServiceBuilder = AvroNameServiceStatusV2.newBuilder();

    nameServiceBuilder.setHdfsStatus(buildAvroHdfsStatus(nameServiceSubject, serviceSubject, service, session,
        descriptor, subjectStore));
    nameServiceBuilder.setHealthResults(buildAvroHealthResults(session.getSubjectResults(nameServiceSubject)));
    nameServiceBuilder.setNameServiceHealthSummary(session.getSubjectSummary(nameServiceSubject).value);

    return NameServiceStatus.encode(nameServiceBuilder.build());
  }

  /**
   * The service subject drives the role-type summaries, while the name-service subject supplies
   * the key for the canary and EC lookups.
   */
  private static AvroHdfsStatus buildAvroHdfsStatus(HealthTestSubject nameServiceSubject,
      HealthTestSubject serviceSubject,
      ReadOnlyServiceDescriptor service, HealthCheckSession session, ReadOnlyScmDescriptorPlus descriptor,
      LDBSubjectRecordStore subjectStore) {
    Preconditions.checkNotNull(serviceSubject);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(session);
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(subjectStore);

    AvroServiceStatus status = buildAvroServiceStatus(serviceSubject, service, session, descriptor, subjectStore);
    return buildAvroHdfsStatus(status, nameServiceSubject.getContextKey());
  }

  /**
   * Wraps an existing service status. The key must equal the one passed to setHdfsCanaryResult and
   * setEcWithTopologyResult for their values to appear; otherwise canary is UNKNOWN and the EC
   * result is null.
   */
  public static AvroHdfsStatus buildAvroHdfsStatus(AvroServiceStatus serviceStatus, String serviceOrNameServiceName) {
    Preconditions.checkNotNull(serviceOrNameServiceName);
    AvroHdfsStatus hdfsStatus = new AvroHdfsStatus();
    hdfsStatus.setServiceStatus(serviceStatus);
    HdfsCanaryResult hdfsCanaryResult = getHdfsCanaryResult(serviceOrNameServiceName);
    if (hdfsCanaryResult == null) {
      hdfsCanaryResult = HdfsCanaryResult.UNKNOWN;
    }
    hdfsStatus.setCanaryResult(hdfsCanaryResult.id); // Nicer to set something even if it's UNKNOWN

    // Sets the EC verify result, or null when none is cached and valid.
    updateHdfsEcVerifyResult(hdfsStatus, serviceOrNameServiceName);

    return hdfsStatus;
  }

  /**
   * Ordered if-else chain on subject type; the first match wins, and any type not listed is
   * encoded as a plain RoleStatus. Each branch reads one role-name-keyed cache and substitutes the
   * matching UNKNOWN constant when the value is missing or stale.
   */
  private static byte[] extendStatusForSpecialRoles(HealthTestSubject subject, ReadOnlyScmDescriptorPlus descriptor,
      ReadOnlyRoleDescriptor role, HealthCheckSession session, AvroRoleStatus avroRoleStatus) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(session);
    Preconditions.checkNotNull(avroRoleStatus);
    SubjectType subjectType = subject.getSubjectType();

    if (MonitoringTypes.NAMENODE_SUBJECT_TYPE.equals(subjectType)) {
      AvroNameNodeStatus nnStatus = new AvroNameNodeStatus();
      nnStatus.setRoleStatus(avroRoleStatus);

      // The HA state is judged with the per-service master detection window from the descriptor,
      // not VALIDITY_WINDOW; getService(role) supplies the service whose setting applies.
      Duration masterRoleStatusValidityWindow = descriptor.getMasterStatusDetectionWindow(
          descriptor.getService(role));
      // The roleName2MasterRoleStatus cache is shared with Master, JobTracker and ResourceManager
      // roles; here the integer is read as a NameNodeHAState value.
      Integer haStateValue = getMasterRoleStatusValue(role.getName(), masterRoleStatusValidityWindow);
      if (haStateValue == null) {
        haStateValue = NameNodeHAState.UNKNOWN.value;
      }
      nnStatus.setHaState(haStateValue);

      // Rolling upgrade status uses the default VALIDITY_WINDOW, unlike the HA state above.
      HdfsRollingUpgradeStatus rollingUpgradeStatus = getNameNodeRollingUpgradeStatus(role.getName());
      if (rollingUpgradeStatus == null) {
        rollingUpgradeStatus = HdfsRollingUpgradeStatus.UNKNOWN;
      }
      nnStatus.setRollingUpgradeStatus(rollingUpgradeStatus.value);

      return NameNodeStatus.encode(nnStatus);
    } else if (MonitoringTypes.JOURNALNODE_SUBJECT_TYPE.equals(subjectType)) {
      AvroJournalNodeStatus jnStatus = new AvroJournalNodeStatus();
      jnStatus.setRoleStatus(avroRoleStatus);

      // Missing or stale sync status becomes JournalNodeSyncStatus.UNKNOWN.
      JournalNodeSyncStatus syncStatus = getJournalNodeSyncStatus(role.getName());
      if (syncStatus == null) {
        syncStatus = JournalNodeSyncStatus.UNKNOWN;
      }
      jnStatus.setSyncStatus(syncStatus.value);

      return JournalNodeStatus.encode(jnStatus);
    } else if (MonitoringTypes.MASTER_SUBJECT_TYPE.equals(subjectType)) {
      AvroMasterStatus masterStatus = new AvroMasterStatus();
      masterStatus.setRoleStatus(avroRoleStatus);

      Duration masterRoleStatusValidityWindow = descriptor.getMasterStatusDetectionWindow(
          descriptor.getService(role));
      // The same shared integer cache as NameNode, read here as a MasterRoleStatus value under the
      // service's detection window.
      Integer modeValue = getMasterRoleStatusValue(role.getName(), masterRoleStatusValidityWindow);
      if (modeValue == null) {
        modeValue = MasterRoleStatus.UNKNOWN.value;
      }
      masterStatus.setMasterRoleStatus(modeValue);

      return MasterStatus.encode(masterStatus);
    } else if (MonitoringTypes.JOBTRACKER_SUBJECT_TYPE.equals(subjectType)) {
      AvroJobTrackerStatus jobTrackerStatus = new AvroJobTrackerStatus();
      jobTrackerStatus.setRoleStatus(avroRoleStatus);

      Duration masterRoleStatusValidityWindow = descriptor.getMasterStatusDetectionWindow(
          descriptor.getService(role));
      // The shared integer is read here as a JTHAServiceState value, with the same per-service
      // window.
      Integer haStateValue = getMasterRoleStatusValue(role.getName(), masterRoleStatusValidityWindow);
      if (haStateValue == null) {
        haStateValue = JTHAServiceState.UNKNOWN.value;
      }
      jobTrackerStatus.setJtHAServiceState(haStateValue);

      return JobTrackerStatus.encode(jobTrackerStatus);
    } else if (MonitoringTypes.TASKTRACKER_SUBJECT_TYPE.equals(subjectType)) {
      AvroTaskTrackerStatus avroTaskTrackerStatus = new AvroTaskTrackerStatus();
      avroTaskTrackerStatus.setRoleStatus(avroRoleStatus);
      // Blacklisted status uses VALIDITY_WINDOW and falls back to
      // TaskTrackerBlacklistedStatus.UNKNOWN.
      TaskTrackerBlacklistedStatus blacklistedStatus = getTaskTrackerBlacklistedStatus(
          role.getName());
      if (blacklistedStatus == null) {
        blacklistedStatus = TaskTrackerBlacklistedStatus.UNKNOWN;
      }
      avroTaskTrackerStatus.setTaskTrackerBlacklistedStatus(blacklistedStatus.value);
      return TaskTrackerStatus.encode(avroTaskTrackerStatus);
    } else if (MonitoringTypes.SERVER_SUBJECT_TYPE.equals(subjectType)) {
      AvroServerStatus avroServerStatus = new AvroServerStatus();
      avroServerStatus.setRoleStatus(avroRoleStatus);
      // ZooKeeper server mode comes from the role-name cache and falls back to
      // ZooKeeperServerMode.UNKNOWN.
      ZooKeeperServerMode serverMode = getZooKeeperServerMode(role.getName());
      if (serverMode == null) {
        serverMode = ZooKeeperServerMode.UNKNOWN;
      }
      avroServerStatus.setZooKeeperServerMode(serverMode.value);
      return ServerStatus.encode(avroServerStatus);
    } else if (MonitoringTypes.RESOURCEMANAGER_SUBJECT_TYPE.equals(subjectType)) {
      AvroResourceManagerStatus rmStatus = new AvroResourceManagerStatus();
      rmStatus.setRoleStatus(avroRoleStatus);

      Duration masterRoleStatusValidityWindow = descriptor.getMasterStatusDetectionWindow(
          descriptor.getService(role));
      // The shared integer is read here as a ResourceManagerHAState value, with the service's
      // detection window.
      Integer haStateValue = getMasterRoleStatusValue(role.getName(),
          masterRoleStatusValidityWindow);
      if (haStateValue == null) {
        haStateValue = ResourceManagerHAState.UNKNOWN.value;
      }
      rmStatus.setHaState(haStateValue);

      return ResourceManagerStatus.encode(rmStatus);
    } else if (MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE.equals(subjectType)) {
      AvroMetastoreStatus avroMetastoreStatus = new AvroMetastoreStatus();
      avroMetastoreStatus.setRoleStatus(avroRoleStatus);

      // For "isValid" we use double the metastore canary task frequency.
      Duration metastoreCanaryFrequency =
          FirehoseServicesPoller.getHiveMetastoreCanaryTaskFrequency(descriptor, role);
      // The window is twice the canary frequency. Example: a canary every 5 minutes gives a
      // 10-minute window, so a stored result still shows when one later run has not yet reported.
      MetastoreCanaryResult canaryResult = getMetastoreCanaryResult(
          role.getName(), new Duration(metastoreCanaryFrequency.getMillis() * 2l));

      if (null == canaryResult) {// it will be set to UNKNOWN if it's not there
        canaryResult = MetastoreCanaryResult.UNKNOWN;
      }

      avroMetastoreStatus.setCanaryResult(canaryResult.value);
      return MetastoreStatus.encode(avroMetastoreStatus);
    } else if (MonitoringTypes.IMPALAD_SUBJECT_TYPE.equals(subjectType)) {
      AvroImpalaDaemonStatus avroImpalaDaemonStatus = new AvroImpalaDaemonStatus();
      avroImpalaDaemonStatus.setRoleStatus(avroRoleStatus);
      // The ready state was normalised through safeFromInt when stored, so only enum values reach
      // this point.
      ImpalaDaemonReadyState readyState = getImpalaDaemonReadyState(role.getName());
      if (readyState == null) {
        readyState = ImpalaDaemonReadyState.UNKNOWN;
      }
      avroImpalaDaemonStatus.setReadyState(readyState.value);
      return ImpalaDaemonStatus.encode(avroImpalaDaemonStatus);
    } else if (MonitoringTypes.LLAMA_SUBJECT_TYPE.equals(subjectType)) {
      AvroLlamaApplicationMasterStatus llamaStatus = new AvroLlamaApplicationMasterStatus();
      llamaStatus.setRoleStatus(avroRoleStatus);

      // Llama HA state uses VALIDITY_WINDOW and falls back to
      // LlamaApplicationMasterHAState.UNKNOWN.
      LlamaApplicationMasterHAState haState = getLlamaApplicationMasterHAState(role.getName());
      if (null == haState) {
        haState = LlamaApplicationMasterHAState.UNKNOWN;
      }
      llamaStatus.setHaState(haState.value);

      return LlamaApplicationMasterStatus.encode(llamaStatus);
    } else if (subjectType.isRoleSubjectType() && subjectType.getAssociatedServiceType().equals("KAFKA") &&
               subjectType.getAssociatedRoleType().equals("KAFKA_BROKER")) {
      // Kafka brokers are matched by their associated service and role type strings rather than a
      // MonitoringTypes constant; isRoleSubjectType is tested first in the condition.
      AvroKafkaBrokerStatus brokerStatus = new AvroKafkaBrokerStatus();
      brokerStatus.setRoleStatus(avroRoleStatus);

      KafkaBrokerControllerStatus controllerStatus = getKafkaBrokerControllerStatus(role.getName());
      if (controllerStatus == null) {
        controllerStatus = KafkaBrokerControllerStatus.UNKNOWN;
      }
      brokerStatus.setControllerStatus(controllerStatus.value);

      return KafkaBrokerStatus.encode(brokerStatus);
    } else if (MonitoringTypes.OOZIE_SERVER_SUBJECT_TYPE.equals(subjectType)) {
      AvroOozieServerStatus avroOozieStatus = new AvroOozieServerStatus();
      avroOozieStatus.setRoleStatus(avroRoleStatus);
      // OozieServerStatus wraps the Avro record, so updateSharedLibInfo fills it before encode();
      // an empty OozieSharedLibInfo is used when nothing valid is cached.
      OozieServerStatus status =  new OozieServerStatus(avroOozieStatus);
      OozieSharedLibInfo oozieSharedLibInfo = getOozieSharedLibInfo(role.getName());
      if (oozieSharedLibInfo == null) {
        oozieSharedLibInfo = new OozieSharedLibInfo();
      }
      status.updateSharedLibInfo(oozieSharedLibInfo);
      return status.encode();
    } else if (MonitoringTypes.NODEMANAGER_SUBJECT_TYPE.equals(subjectType)) {
      AvroNodeManagerStatus avroNodeManagerStatus = new AvroNodeManagerStatus();
      avroNodeManagerStatus.setRoleStatus(avroRoleStatus);
      NodeManagerStatus status =  new NodeManagerStatus(avroNodeManagerStatus);

      // With no valid entry only the state is set, to UNKNOWN; the health report and
      // startup-tolerance flag are left as the new status holds them.
      NodeManagerCacheEntry nmCacheEntry = getNodeManagerNodeInfo(role.getName());
      if (null != nmCacheEntry) {
        status.setNodeManagerState(nmCacheEntry.state);
        status.setNodeManagerHealthReport(nmCacheEntry.healthReport);
        status.setIsActiveRmInStartupTolerance(nmCacheEntry.isActiveRmInStartupTolerance);
      } else {
        status.setNodeManagerState(NodeManagerState.UNKNOWN);
      }
      return status.encode();
    } else {
      // Roles with no special fields are encoded with only the common role status.
      return RoleStatus.encode(avroRoleStatus);
    }
  }

  /**
   * Plain value holder for the two maintenance flags; callers without an effective flag pass
   * false.
   */
  private static AvroMaintenanceModeStatus buildAvroMaintenanceModeStatus(
      boolean isInActualMaintenanceMode, boolean isInEffectiveMaintenanceMode) {
    AvroMaintenanceModeStatus ret = new AvroMaintenanceModeStatus();
    ret.setInActualMaintenanceMode(isInActualMaintenanceMode);
    ret.setInEffectiveMaintenanceMode(isInEffectiveMaintenanceMode);
    return ret;
  }

  /**
   * Splits results into suppressed and unsuppressed maps keyed by each test's unique name, with
   * TreeMaps keeping keys sorted. If two results share a unique name, the later one in the list
   * replaces the earlier in its map. Only the summary value of each test is kept.
   */
  private static AvroHealthResults buildAvroHealthResults(List<HealthTestResult> healthResults) {
    Preconditions.checkNotNull(healthResults);

    SortedMap<String, AvroStatusHealthTestResult> results = Maps.newTreeMap();
    SortedMap<String, AvroStatusHealthTestResult> suppressedResults = Maps.newTreeMap();
    for (HealthTestResult result : healthResults) {
      AvroStatusHealthTestResult summary = new AvroStatusHealthTestResult();
      summary.setSummary(result.getTestSummary().value);
      if (result.isSuppressed()) {
        suppressedResults.put(result.getTestDescriptor().getUniqueName(), summary);
      } else {
        results.put(result.getTestDescriptor().getUniqueName(), summary);
      }
    }
    AvroHealthResults ret = new AvroHealthResults();
    ret.setResults(results);
    // Suppressed results are set only when at least one exists; with none the field is left unset
    // rather than set to an empty map.
    if (!suppressedResults.isEmpty()) {
      ret.setSuppressedResults(suppressedResults);
    }
    return ret;
  }

  /**
   * Convenience overload that takes the subject's summary, results and timestamp from the session.
   */
  private static AvroServiceStatus buildAvroServiceStatus(HealthTestSubject subject,
      ReadOnlyServiceDescriptor service, HealthCheckSession session, ReadOnlyScmDescriptorPlus descriptor,
      LDBSubjectRecordStore subjectStore) {
    return buildAvroServiceStatus(subject, service, session.getSubjectSummary(subject),
        session.getSubjectResults(subject), descriptor, subjectStore, session.getTimestamp());
  }

  /**
   * Takes every input explicitly, so callers without a session can build a service status; instant
   * is the time at which role records are read from subjectStore.
   */
  public static AvroServiceStatus buildAvroServiceStatus(
      HealthTestSubject subject, ReadOnlyServiceDescriptor service, HealthTestResult.Summary health,
      List<HealthTestResult> healthResults, ReadOnlyScmDescriptorPlus descriptor, LDBSubjectRecordStore subjectStore,
      Instant instant) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(health);
    Preconditions.checkNotNull(healthResults);
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(subjectStore);
    Preconditions.checkNotNull(instant);

    AvroServiceStatus avroServiceStatus = new AvroServiceStatus();
    // Config staleness is stored as an ordinal, like the role and host commission states.
    avroServiceStatus.setConfigStalenessStatus(service.getConfigStalenessStatus().ordinal());
    avroServiceStatus.setHealthResults(buildAvroHealthResults(healthResults));
    avroServiceStatus.setMaintenanceModeStatus(buildAvroMaintenanceModeStatus(
        service.isInActualMaintenanceMode(), service.isInEffectiveMaintenanceMode()));
    avroServiceStatus.setScmServiceState(service.getConfiguredStatus().value);
    avroServiceStatus.setServiceHealthSummary(health.value);
    // Role-type summaries need the store because role health comes from previously written role
    // records, not from the session.
    avroServiceStatus.setRoleTypeSummaries(createRoleTypeSummaries(subject, service, descriptor, subjectStore,
        instant));

    return avroServiceStatus;
  }

  /**
   * Two passes over the service's roles: the first collects record IDs and reads them from the
   * store in one batch, the second counts roles per type by configured state and by health and
   * lists tracked role names. Both passes apply considerRoleInServiceCounts, so they see the same
   * role set.
   */
  private static SortedMap<String, AvroRoleTypeSummary> createRoleTypeSummaries(
      HealthTestSubject serviceSubject, ReadOnlyServiceDescriptor service, ReadOnlyScmDescriptorPlus descriptor,
      LDBSubjectRecordStore subjectStore, Instant instant) {
    Preconditions.checkNotNull(serviceSubject);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(subjectStore);
    Preconditions.checkNotNull(instant);

    // Get all the SubjectRecordIds of all the roles we're interested in. We want their health.
    Set<String> subjectIds = Sets.newHashSet();
    for (ReadOnlyRoleDescriptor role : service.getRoles().values()) {
      if (!considerRoleInServiceCounts(descriptor, serviceSubject.getContextKey(), service, role)) {
        continue;
      }
      // A role may have no record ID; such roles are not read from the store and take their health
      // from the descriptor in the second pass.
      SubjectRecordId id = ReadOnlyScmDescriptorPlus.getSubjectRecordId(service, role);
      // A role may have no SubjectRecordId; such roles are skipped here.
      if (id != null) {
        subjectIds.add(id.toString());
      }
    }

    // Get the role healths (don't care about any other bits in the role status here).
    Map<String, LDBSubjectRecordStore.SubjectRecord> records =
        subjectStore.read(subjectIds, instant, VALIDITY_WINDOW);

    // Per role type: health summary counts, configured RoleState counts and tracked role names.
    // The two multisets for a type are created together on its first role, so byHealth and byState
    // always share the same key set.
    Map<String, Multiset<HealthTestResult.Summary>> byHealth = Maps.newHashMap();
    Map<String, Multiset<RoleState>> byState = Maps.newHashMap();
    Map<String, List<String>> trackedRoleNames = Maps.newHashMap();

    for (ReadOnlyRoleDescriptor role : service.getRoles().values()) {
      if (!considerRoleInServiceCounts(descriptor, serviceSubject.getContextKey(), service, role)) {
        continue;
      }
      // EnumMultiset.create needs the enum class, and counts are later read per constant.
      Multiset<RoleState> byStateInner = byState.get(role.getRoleType());
      if (byStateInner == null) {
        byStateInner = EnumMultiset.create(RoleState.class);
        byState.put(role.getRoleType(), byStateInner);
      }
      byStateInner.add(role.getConfiguredStatus());

      Multiset<HealthTestResult.Summary> byHealthInner = byHealth.get(role.getRoleType());
      if (byHealthInner == null) {
        byHealthInner = EnumMultiset.create(HealthTestResult.Summary.class);
        byHealth.put(role.getRoleType(), byHealthInner);
      }

      SubjectRecordId id = ReadOnlyScmDescriptorPlus.getSubjectRecordId(service, role);
      if (id == null) {
        // Without a record ID, the descriptor's SCM health is converted to a Summary for counting.
        byHealthInner.add(HealthTestResult.Summary.fromScmHealth(role.getHealth()));
      } else {
        // A role whose record is absent from the batch read, either missing or outside
        // VALIDITY_WINDOW, counts as NOT_AVAIL. The cast relies on decodeResult returning a
        // RoleStatus for a role's record ID.
        HealthTestResult.Summary health = HealthTestResult.Summary.NOT_AVAIL;
        LDBSubjectRecordStore.SubjectRecord record = records.get(id.toString());
        if (record != null) {
          RoleStatus status = (RoleStatus) StatusUtil.decodeResult(id, record.version, record.record);
          health = status.getRoleHealthSummary();
        }
        byHealthInner.add(health);
      }

      // If the role is tracked by this service, add it to the list.
      if (serviceSubject.getSubjectType().getTrackedRoleTypes().contains(role.getRoleType())) {
        List<String> tracked = trackedRoleNames.get(role.getRoleType());
        if (tracked == null) {
          tracked = Lists.newArrayList();
          trackedRoleNames.put(role.getRoleType(), tracked);
        }
        tracked.add(role.getName());
      }
    }

    SortedMap<String, AvroRoleTypeSummary> summary = Maps.newTreeMap();
    // Every Summary and RoleState constant gets an entry, even with count zero, keyed by its
    // numeric value as a string. Example: a type with three roles, two GOOD and one with no stored
    // record, yields the GOOD key mapped to 2, the NOT_AVAIL key mapped to 1 and 0 for every other
    // summary.
    for (String roleType : byHealth.keySet()) {
      SortedMap<String, Integer> healthCounts = Maps.newTreeMap();
      for (HealthTestResult.Summary health : HealthTestResult.Summary.values()) {
        healthCounts.put(String.valueOf(health.value), byHealth.get(roleType).count(health));
      }
      SortedMap<String, Integer> stateCounts = Maps.newTreeMap();
      for (RoleState state : RoleState.values()) {
        stateCounts.put(String.valueOf(state.value), byState.get(roleType).count(state));
      }
      // Role names are sorted for a stable order; types not tracked by the service subject get
      // null role names.
      List<String> roleNames = trackedRoleNames.get(roleType);
      if (roleNames != null) {
        Collections.sort(roleNames);
      }
      summary.put(roleType, AvroRoleTypeSummary.newBuilder().
          setCountByHealth(healthCounts).
          setCountByRoleState(stateCounts).
          setRoleNames(roleNames).build());
    }
    // The result is a TreeMap, so role types appear in sorted order.
    return summary;
  }

  /**
   * If the service subject is an HDFS nameservice and the role is a NN or SNN, the role is only counted when it
   * belongs to that nameservice. For all other cases, return true.
   */
  private static boolean considerRoleInServiceCounts(ReadOnlyScmDescriptorPlus descriptor, String serviceSubjectName,
      ReadOnlyServiceDescriptor service, ReadOnlyRoleDescriptor role) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(serviceSubjectName);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(role);

    // Non-name-service subject keys include every non-HDFS service and a plain HDFS service, which
    // counts all its NameNodes.
    if (!ReadOnlyScmDescriptorPlus.isServiceNameHDFSNameServiceFormat(serviceSubjectName)) {
      // fast path, includes non-HDFS services
      return true;
    }
    if (!role.getRoleType().equals("NAMENODE") && !role.getRoleType().equals("SECONDARYNAMENODE")) {
      // fast path, includes other HDFS roles, e.g., JournalNode
      return true;
    }
    // Example: for a subject key in name-service format, a NAMENODE counts only if its
    // name-service name equals the name derived from that key; a NameNode of another name service,
    // or with no name service, gives false.
    String formattedServiceName =
        ReadOnlyScmDescriptorPlus.getServiceNameForNameServiceTSIDName(serviceSubjectName);
    if (StringUtils.equals(descriptor.getNameServiceName(role), formattedServiceName)) {
      return true;
    }
    return false;
  }

  /**
   * Sets the agent version for the given host ID.
   *
   * @param hostId   The host ID.
   * @param version  The agent version.
   */
  public static void setAgentVersion(String hostId, String version) {
    Preconditions.checkNotNull(hostId);
    Preconditions.checkNotNull(version);
    // Empty versions are rejected with IllegalStateException, after the null checks above.
    Preconditions.checkState(!version.isEmpty());
    // Overwriting the host's entry restarts its validity window.
    hostId2AgentVersion.put(hostId, new CacheEntry<String>(version));
  }

  /**
   * Gets the agent version for the given host ID, or returns null if not set or stale.
   *
   * @param hostId   The host ID.
   * @return The agent version if found, or null otherwise.
   */
  @VisibleForTesting
  public static String getAgentVersion(String hostId) {
    Preconditions.checkNotNull(hostId);
    // Stale entries are only hidden here; they remain in the cache until overwritten, evicted or
    // invalidated.
    return getIfPresentAndValid(hostId2AgentVersion, hostId, VALIDITY_WINDOW);
  }

  /**
   * Sets the agent directories for the given host ID.
   *
   * @param hostId            The host ID.
   * @param logDirectory      The agent log directory.
   * @param processDirectory  The agent process directory.
   * @param parcelDirectory   The agent parcel directory.
   */
  public static void setAgentDirectories(String hostId, String logDirectory, String processDirectory,
      @Nullable String parcelDirectory) {
    Preconditions.checkNotNull(hostId);
    Preconditions.checkNotNull(logDirectory);
    Preconditions.checkNotNull(processDirectory);
    // The AgentDirectories constructor repeats the null checks; the parcel directory may be null.
    hostId2AgentDirectories.put(hostId,
        new CacheEntry<AgentDirectories>(new AgentDirectories(logDirectory, processDirectory, parcelDirectory)));
  }

  /**
   * Gets the agent directories for the given host ID, or returns null if not set or stale.
   *
   * @param hostId   The host ID.
   * @return The agent directories if found, or null otherwise.
   */
  @VisibleForTesting
  public static AgentDirectories getAgentDirectories(String hostId) {
    Preconditions.checkNotNull(hostId);
    return getIfPresentAndValid(hostId2AgentDirectories, hostId, VALIDITY_WINDOW);
  }

  /**
   * Sets the NTP status for a given host ID.
   *
   * @param hostId The host ID.
   * @param status The NTP status.
   */
  public static void setHostNTPStatus(String hostId, HostNTPStatus status) {
    Preconditions.checkNotNull(hostId);
    Preconditions.checkNotNull(status);
    hostId2NTPStatus.put(hostId, new CacheEntry<HostNTPStatus>(status));
  }

  /**
   * Returns null for a missing or stale NTP status; callers substitute HostNTPStatus.UNKNOWN.
   */
  private static HostNTPStatus getHostNTPStatus(String hostId) {
    Preconditions.checkNotNull(hostId);
    return getIfPresentAndValid(hostId2NTPStatus, hostId, VALIDITY_WINDOW);
  }

  /**
   * Sets the memory overcommit status for a given host ID.
   *
   * @param hostId    The host ID.
   * @param mode      The overcommit memory mode.
   */
  public static void setHostOvercommitMemoryMode(String hostId, HostOvercommitMemoryMode mode) {
    Preconditions.checkNotNull(hostId);
    Preconditions.checkNotNull(mode);
    hostId2OvercommitMemoryMode.put(hostId, new CacheEntry<HostOvercommitMemoryMode>(mode));
  }

  /**
   * Returns null for a missing or stale mode; callers substitute HostOvercommitMemoryMode.UNKNOWN.
   */
  private static HostOvercommitMemoryMode getHostOvercommitMemoryMode(String hostId) {
    Preconditions.checkNotNull(hostId);
    return getIfPresentAndValid(hostId2OvercommitMemoryMode, hostId, VALIDITY_WINDOW);
  }

  /**
   * Sets the agent communication status for a given host ID.
   *
   * @param hostId  The host ID.
   * @param status  The agent communication status.
   */
  public static void setHostAgentCommunicationStatus(String hostId, HostAgentCommunicationStatus status) {
    Preconditions.checkNotNull(hostId);
    Preconditions.checkNotNull(status);
    hostId2AgentCommunicationStatus.put(hostId, new CacheEntry<HostAgentCommunicationStatus>(status));
  }

  /**
   * A null result here makes callers choose between the two not-connected states using the startup
   * deadline.
   */
  private static HostAgentCommunicationStatus getHostAgentCommunicationStatus(String hostId) {
    Preconditions.checkNotNull(hostId);
    return getIfPresentAndValid(hostId2AgentCommunicationStatus, hostId, VALIDITY_WINDOW);
  }

  /**
   * Sets the TaskTracker blacklisted status for a given role name.
   *
   * @param roleName The role name.
   * @param status   The blacklisted status.
   */
  public static void setTaskTrackerBlacklistedStatus(String roleName, TaskTrackerBlacklistedStatus status) {
    Preconditions.checkNotNull(roleName);
    Preconditions.checkNotNull(status);
    // Overwriting restarts the validity window for this role's blacklisted status.
    roleName2BlacklistedStatus.put(roleName, new CacheEntry<TaskTrackerBlacklistedStatus>(status));
  }

  @VisibleForTesting
  public static TaskTrackerBlacklistedStatus getTaskTrackerBlacklistedStatus(String roleName) {
    Preconditions.checkNotNull(roleName);
    return getIfPresentAndValid(roleName2BlacklistedStatus, roleName, VALIDITY_WINDOW);
  }

  /**
   * Caches the SCM health and reason of a role if its health is not PENDING.
   *
   * @param role The role.
   */
  public static void setScmHealthAndReason(ReadOnlyRoleDescriptor role) {
    Preconditions.checkNotNull(role);
    // Skipping PENDING keeps the last definite health, which createForRole falls back on while a
    // role is PENDING; each non-PENDING call refreshes the timestamp.
    if (role.getHealth() != Enums.ScmHealth.PENDING) {
      roleName2HealthAndReason.put(role.getName(),
          new CacheEntry<ScmHealthAndReason>(new ScmHealthAndReason(role.getHealth(), role.getHealthReason())));
    }
  }

  /**
   * Sets the integer representing the master role status of a given role name.
   *
   * @param roleName The role name.
   * @param status   The integer representing the master role status.
   */
  public static void setMasterRoleStatusValue(String roleName, int status, boolean haveActiveMaster,
      Duration activeMasterDetectionWindow, int unknownStatusValue) {
    // The int parameters need no null checks; activeMasterDetectionWindow is only used when an
    // unknown value arrives without an active master.
    Preconditions.checkNotNull(roleName);

    // Without an active master, an UNKNOWN status does not overwrite a known status that is still within the
    // active master detection window.
    if (!haveActiveMaster && (status == unknownStatusValue)) {
      // Example: known status K stored at t=0, detection window 30s; an unknown value arriving
      // without an active master at t=10s is dropped and K stays, while at t=40s it replaces K.
      // With an active master, or for any value other than the unknown one, the new value is
      // stored.
      CacheEntry<Integer> entry = roleName2MasterRoleStatus.getIfPresent(roleName);
      if (entry != null && entry.value != unknownStatusValue
          && entry.timestamp.plus(activeMasterDetectionWindow).isAfterNow()) {
        return;
      }
    }

    // Writing a fresh entry restarts the timestamp that both the guard above and the readers'
    // windows compare against.
    roleName2MasterRoleStatus.put(roleName, new CacheEntry<Integer>(status));
  }

  /**
   * Gets the integer representing the master role status of a given role name.
   *
   * @param roleName The role name.
   * @return The integer representing the master role status if found, or null otherwise.
   */
  @VisibleForTesting
  public static Integer getMasterRoleStatusValue(String roleName, Duration validityWindow) {
    Preconditions.checkNotNull(roleName);
    Preconditions.checkNotNull(validityWindow);
    // The caller supplies the window; role-status code passes the descriptor's master status
    // detection window for the role's service.
    return getIfPresentAndValid(roleName2MasterRoleStatus, roleName, validityWindow);
  }

  /**
   * Stores the state of the name node's rolling upgrade
   *
   * @param roleName The role name.
   * @param status   The state of the rolling upgrade.
   */
  public static void setNameNodeRolingUpgradeStatus(String roleName, HdfsRollingUpgradeStatus status) {
    Preconditions.checkNotNull(roleName);
    Preconditions.checkNotNull(status);
    // Overwriting restarts the validity window for this NameNode's rolling upgrade status.
    roleName2RollingUpgradeStatus.put(roleName, new CacheEntry<HdfsRollingUpgradeStatus>(status));
  }

  /**
   * Returns the state of the name node's rolling upgrade, if known.
   *
   * @param roleName The role name.
   * @return Valid rolling upgrade status or null.
   */
  public static HdfsRollingUpgradeStatus getNameNodeRollingUpgradeStatus(String roleName) {
    Preconditions.checkNotNull(roleName);
    return getIfPresentAndValid(roleName2RollingUpgradeStatus, roleName, VALIDITY_WINDOW);
  }

  /**
   * Sets the JournalNode sync status for a given role name.
   *
   * @param roleName The role name.
   * @param status   The JournalNode sync status.
   */
  public static void setJournalNodeSyncStatus(String roleName, JournalNodeSyncStatus status) {
    Preconditions.checkNotNull(roleName);
    Preconditions.checkNotNull(status);
    // Overwriting restarts the validity window for this JournalNode's sync status.
    roleName2JournalNodeSyncStatus.put(roleName, new CacheEntry<JournalNodeSyncStatus>(status));
  }

  /**
   * Gets the JournalNode sync status for a given role name.
   *
   * @param roleName The role name.
   * @return The JournalNode sync status if found, or null otherwise.
   */
  @VisibleForTesting
  public static JournalNodeSyncStatus getJournalNodeSyncStatus(String roleName) {
    Preconditions.checkNotNull(roleName);
    return getIfPresentAndValid(roleName2JournalNodeSyncStatus, roleName, VALIDITY_WINDOW);
  }

  /**
   * Sets the ZooKeeper server mode for a given role name.
   *
   * @param roleName   The role name.
   * @param serverMode     The ZooKeeper server mode.
   */
  public static void setZooKeeperServerMode(String roleName, ZooKeeperServerMode serverMode) {
    Preconditions.checkNotNull(roleName);
    Preconditions.checkNotNull(serverMode);
    // Overwriting restarts the validity window for this server's mode.
    roleName2ZooKeeperServerMode.put(roleName, new CacheEntry<ZooKeeperServerMode>(serverMode));
  }

  @VisibleForTesting
  public static ZooKeeperServerMode getZooKeeperServerMode(String roleName) {
    Preconditions.checkNotNull(roleName);
    return getIfPresentAndValid(roleName2ZooKeeperServerMode, roleName, VALIDITY_WINDOW);
  }

  /**
   * Sets the Hive Metastore canary result.
   * @param roleName The role name.
   * @param result   The canary result
   */
  public static void setMetastoreCanaryResult(String roleName, MetastoreCanaryResult result) {
    Preconditions.checkNotNull(roleName);
    Preconditions.checkNotNull(result);
    // Readers choose the window; role-status code uses twice the metastore canary task frequency.
    roleName2HiveMetastoreCanaryResult.put(roleName, new CacheEntry<MetastoreCanaryResult>(result));
  }

  @VisibleForTesting
  public static MetastoreCanaryResult getMetastoreCanaryResult(String roleName,
      Duration validityWindow) {
    Preconditions.checkNotNull(roleName);
    Preconditions.checkNotNull(validityWindow);
    // Unlike most getters, the window is passed in instead of using VALIDITY_WINDOW.
    return getIfPresentAndValid(roleName2HiveMetastoreCanaryResult, roleName, validityWindow);
  }

  /**
   * Sets the Impala Daemon ready state.
   * @param roleName   The role name.
   * @param readyState The ready state
   */
  public static void setImpalaDaemonReadyState(String roleName, int readyState) {
    Preconditions.checkNotNull(roleName);
    Preconditions.checkNotNull(readyState);
    // The raw int is converted through safeFromInt before caching; the result for an unrecognised
    // number is whatever that method returns.
    roleName2ImpalaDaemonReadyState.put(roleName, new CacheEntry<ImpalaDaemonReadyState>(
        ImpalaDaemonReadyState.safeFromInt(readyState)));
  }

  private static ImpalaDaemonReadyState getImpalaDaemonReadyState(String roleName) {
    Preconditions.checkNotNull(roleName);
    // Returns null for a missing or stale state; callers substitute
    // ImpalaDaemonReadyState.UNKNOWN.
    return getIfPresentAndValid(roleName2ImpalaDaemonReadyState, roleName, VALIDITY_WINDOW);
  }

  /**
   * Sets the {@link LlamaApplicationMasterHAState} of an LlamaApplicationMaster.
   * @param roleName The role name.
   * @param haState  The {@link LlamaApplicationMasterHAState}
   */
  public static void setLlamaApplicationMasterHAState(String roleName,
      LlamaApplicationMasterHAState haState) {
    Preconditions.checkNotNull(roleName);
    Preconditions.checkNotNull(haState);
    // Overwriting restarts the validity window for this role's HA state.
    roleName2LlamaApplicationMasterHAState.put(roleName,
        new CacheEntry<LlamaApplicationMasterHAState>(haState));
  }

  public static LlamaApplicationMasterHAState getLlamaApplicationMasterHAState(String roleName) {
    Preconditions.checkNotNull(roleName);
    return getIfPresentAndValid(roleName2LlamaApplicationMasterHAState, roleName, VALIDITY_WINDOW);
  }

  /**
   * Sets the KafkaBrokerControllerStatus of a KafkaBroker.
   * @param roleName The role name.
   * @param status   The {@link KafkaBrokerControllerStatus}
   */
  public static void setKafkaBrokerControllerStatus(String roleName,
      KafkaBrokerControllerStatus status) {
    Preconditions.checkNotNull(roleName);
    Preconditions.checkNotNull(status);
    // Overwriting restarts the validity window for this broker's controller status.
    roleName2KafkaBrokerControllerStatus.put(roleName,
        new CacheEntry<KafkaBrokerControllerStatus>(status));
  }

  public static KafkaBrokerControllerStatus getKafkaBrokerControllerStatus(String roleName) {
    Preconditions.checkNotNull(roleName);
    return getIfPresentAndValid(roleName2KafkaBrokerControllerStatus, roleName, VALIDITY_WINDOW);
  }

  /**
   * Sets the YarnUsageAggregationResult for a yarn service.
   *
   * @param serviceName yarn service name.
   * @param result      the usage aggregation result.
   */
  public static void setYarnUsageAggregationResult(String serviceName,
      YarnUsageAggregationResult result) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(result);
    serviceName2YarnUsageAggregationResult.put(serviceName,
        new CacheEntry<YarnUsageAggregationResult>(result));
  }

  /**
   * Gets the YarnUsageAggregationResult for a yarn service.
   * @param serviceName yarn service name.
   * @return            the usage aggregation result.
   */
  public static YarnUsageAggregationResult getYarnUsageAggregationResult(String serviceName) {
    Preconditions.checkNotNull(serviceName);
    // The window is the configured aggregation interval, read from configuration on each call.
    return getIfPresentAndValid(serviceName2YarnUsageAggregationResult, serviceName,
        CMONConfiguration.getSingleton().getYarnUsageAggregationInterval());
  }

  /**
   * Sets the HDFS canary result on the given service name.
   *
   * @param serviceName The service name.
   * @param result      The canary result.
   */
  public static void setHdfsCanaryResult(String serviceName, HdfsCanaryResult result) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(result);
    // The key must match what record builders pass: the service name for HDFS services, or the
    // name-service key for name services.
    serviceName2HdfsCanaryResult.put(serviceName, new CacheEntry<HdfsCanaryResult>(result));
  }

  @VisibleForTesting
  public static HdfsCanaryResult getHdfsCanaryResult(String serviceName) {
    Preconditions.checkNotNull(serviceName);
    return getIfPresentAndValid(serviceName2HdfsCanaryResult, serviceName, VALIDITY_WINDOW);
  }

  /**
   * Sets the HDFS EC with topology verify result.
   *
   * @param serviceName The HDFS service name.
   * @param status      The verify result.
   */
  public static void setEcWithTopologyResult(String serviceName, HdfsEcWithTopologyResult status) {
    Preconditions.checkNotNull(serviceName);
    // The status is not null-checked; a stored null reads back as null, the same as no result.
    serviceName2EcWithTopologyResult.put(serviceName, new CacheEntry<HdfsEcWithTopologyResult>(status));
  }

  public static HdfsEcWithTopologyResult getEcWithTopologyResult(String serviceName) {
    Preconditions.checkNotNull(serviceName);
    // Returns null when absent, stale or stored as null; updateHdfsEcVerifyResult then writes a
    // null EC result.
    return getIfPresentAndValid(serviceName2EcWithTopologyResult, serviceName, VALIDITY_WINDOW);
  }

  /**
   * Sets the ZooKeeper canary result on the given service name.
   *
   * @param serviceName The service name.
   * @param result      The canary result.
   */
  public static void setZooKeeperCanaryResult(String serviceName, ZooKeeperCanaryResult result) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(result);
    // Overwriting restarts the validity window for this service's canary result.
    serviceName2ZooKeeperCanaryResult.put(serviceName, new CacheEntry<ZooKeeperCanaryResult>(result));
  }

  @VisibleForTesting
  public static ZooKeeperCanaryResult getZooKeeperCanaryResult(String serviceName) {
    Preconditions.checkNotNull(serviceName);
    return getIfPresentAndValid(serviceName2ZooKeeperCanaryResult, serviceName, VALIDITY_WINDOW);
  }

  /**
   * Marks a task as slow by name. isTaskSlow finds the mark only if the name equals
   * CdhTask.getUniqueName for the task type and service with a null third argument. A mark stops
   * counting once it is older than the reader's window or is evicted or invalidated.
   */
  public static void setTaskIsSlow(String taskName) {
    Preconditions.checkNotNull(taskName);
    slowFirehoseCdhTasks.put(taskName, new CacheEntry<Boolean>(Boolean.TRUE));
  }

  /**
   * Sets the Oozie shared library info for a given role name.
   *
   * @param roleName            The role name.
   * @param oozieSharedLibInfo  Instance of OozieSharedLibInfo class.
   */
  public static void setOozieSharedLibInfo(String roleName, OozieSharedLibInfo oozieSharedLibInfo) {
    Preconditions.checkNotNull(roleName);
    Preconditions.checkNotNull(oozieSharedLibInfo);
    // Overwriting restarts the validity window for this server's shared library info.
    roleName2OozieSharedLibInfo.put(roleName, new CacheEntry<OozieSharedLibInfo>(oozieSharedLibInfo));
  }

  /**
   * Gets the Oozie shared library info for a given role name.
   *
   * @param roleName The role name.
   * @return The instance of OozieSharedLibInfo class if found, or null otherwise.
   */
  @VisibleForTesting
  public static OozieSharedLibInfo getOozieSharedLibInfo(String roleName) {
    Preconditions.checkNotNull(roleName);
    return getIfPresentAndValid(roleName2OozieSharedLibInfo, roleName, VALIDITY_WINDOW);
  }

  /**
   * Sets the host's NICs info.
   * @param hostId The host ID.
   * @param info  Instance of AvroHostNetworkInterfaceInfo class.
   */
  public static void setHostNicsInfo(String hostId, AvroHostNetworkInterfaceInfo info) {
    Preconditions.checkNotNull(hostId);
    Preconditions.checkNotNull(info);
    // Overwriting restarts the validity window for this host's NIC info.
    hostNetworkInterafacesInfo.put(hostId, new CacheEntry<AvroHostNetworkInterfaceInfo>(info));
  }

  private static AvroHostNetworkInterfaceInfo getHostNicsInfo(String hostId) {
    Preconditions.checkNotNull(hostId);
    // Returns null for missing or stale info; callers then leave the NIC field unset.
    return getIfPresentAndValid(hostNetworkInterafacesInfo, hostId, VALIDITY_WINDOW);
  }
  
  /**
   * Sets the role directory violations for a given role name.
   * @param roleName   The role name.
   * @param violations The role directory violations.
   */
  public static void setRoleDirectoryViolations(String roleName, RoleDirectoryViolations violations) {
    Preconditions.checkNotNull(roleName);
    Preconditions.checkNotNull(violations);
    // Overwriting restarts the validity window for this role's directory violations.
    roleName2RoleDirectoryViolations.put(roleName, new CacheEntry<RoleDirectoryViolations>(violations));
  }

  /**
   * Gets the role directory violations for a given role name.
   * @param roleName The role name.
   * @return The role directory violations if found, or null otherwise.
   */
  @VisibleForTesting
  public static RoleDirectoryViolations getRoleDirectoryViolations(String roleName) {
    Preconditions.checkNotNull(roleName);
    return getIfPresentAndValid(roleName2RoleDirectoryViolations, roleName, VALIDITY_WINDOW);
  }
  
  public static boolean isTaskSlow(String serviceName, CdhTaskType taskType, Duration validityWindow) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(taskType);
    Preconditions.checkNotNull(validityWindow);
    // Rebuilds the name a slow mark is stored under. The caller's window decides how long a mark
    // counts, and a missing or stale mark gives false.
    String taskName = CdhTask.getUniqueName(taskType, serviceName, null);
    Boolean ret = getIfPresentAndValid(slowFirehoseCdhTasks, taskName, validityWindow);
    return (null == ret) ? false : ret;
  }

  /**
   * Sets NodeManagerStatus for a given node manager role name.
   *
   * @param nodeManagerRoleName The role name.
   * @param entry               Instance of NodeManagerCacheEntry class.
   */
  public static void setNodeManagerNodeInfo(String nodeManagerRoleName, NodeManagerCacheEntry entry) {
    Preconditions.checkNotNull(nodeManagerRoleName);
    Preconditions.checkNotNull(entry);
    // Overwriting replaces state, health report and flag together and restarts their shared
    // validity window.
    nodeManagerNodeInfo.put(nodeManagerRoleName, new CacheEntry<NodeManagerCacheEntry>(entry));
  }

  /**
   * Gets the Node Manager Status for a given role name.
   *
   * @param nodeManagerRoleName The role name.
   * @return The instance of NodeManagerCacheEntry class if found, or null otherwise.
   */
  public static NodeManagerCacheEntry getNodeManagerNodeInfo(String nodeManagerRoleName) {
    Preconditions.checkNotNull(nodeManagerRoleName);
    // Returns null for a missing or stale entry; callers then set only the UNKNOWN state.
    return getIfPresentAndValid(nodeManagerNodeInfo, nodeManagerRoleName, VALIDITY_WINDOW);
  }

  @VisibleForTesting
  public static void clearCaches() {
    // Only the caches named in this method are invalidated.
    hostId2AgentVersion.invalidateAll();
    hostId2AgentDirectories.invalidateAll();
    hostId2NTPStatus.invalidateAll();
    roleName2BlacklistedStatus.invalidateAll();
    roleName2HealthAndReason.invalidateAll();
    roleName2MasterRoleStatus.invalidateAll();
    roleName2JournalNodeSyncStatus.invalidateAll();
    roleName2ZooKeeperServerMode.invalidateAll();
    roleName2HiveMetastoreCanaryResult.invalidateAll();
    roleName2ImpalaDaemonReadyState.invalidateAll();
    roleName2LlamaApplicationMasterHAState.invalidateAll();
    serviceName2HdfsCanaryResult.invalidateAll();
    serviceName2YarnUsageAggregationResult.invalidateAll();
    serviceName2ZooKeeperCanaryResult.invalidateAll();
    slowFirehoseCdhTasks.invalidateAll();
    hostNetworkInterafacesInfo.invalidateAll();
    roleName2RoleDirectoryViolations.invalidateAll();
    nodeManagerNodeInfo.invalidateAll();
  }

  /**
   * Updates a SubjectRecord produced by FMON + HMON with the data already cached in this class.
   *
   * @param id the ID of the record to update
   * @param record the record to update
   */
  public static void updateRecord(ReadOnlyScmDescriptorPlus descriptor, SubjectRecordId id,
      AbstractSubjectStatus record) {
    // The id's flags and subject type pick the branch, and each branch casts record to the status
    // class for that type, so the caller must pass a record that matches its id.
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(id);
    Preconditions.checkNotNull(record);

    // Cluster records hold no cached side values, so there is nothing to refresh.
    if (id.isCluster()) {
      return; // nothing to do
    }

    if (id.isNameService()) {
      // Name-service records keep an embedded HDFS status, which is refreshed with the
      // name-service id as key.
      NameServiceStatus nameServiceStatus = (NameServiceStatus) record; // since id.isNameService()
      updateHdfsStatus(id, nameServiceStatus.getHdfsStatus());
      return;
    }

    SubjectType subjectType = id.getSubjectType();
    Preconditions.checkNotNull(subjectType);
    // Role records first refresh directory violations. A role missing from the descriptor ends the
    // update entirely, including the type-specific branch below.
    if (subjectType.isRoleSubjectType()) {
      // extract fmon view of the role
      ReadOnlyRoleDescriptor role = descriptor.getRoles().get(id.getEntityId());
      if (role == null) {
        return; // nothing we can do
      }
      RoleStatus roleStatus = (RoleStatus) record;
      AvroRoleStatus avroRoleStatus = roleStatus.getAvroRoleStatus();
      RoleDirectoryViolations roleDirectoryViolations = getRoleDirectoryViolations(role.getName());
      if (roleDirectoryViolations == null) {
        roleDirectoryViolations = RoleStatus.UNKNOWN_ROLE_DIRECTORY_VIOLATIONS;
      }
      avroRoleStatus.setRoleDirectoryViolations(roleDirectoryViolations);
    }

    // The branches below match createForHost and the two extend methods, but set fields on the
    // Avro record taken from the existing status object instead of building a new one.
    if (subjectType.equals(MonitoringTypes.HOST_SUBJECT_TYPE)) {
      HostStatus hostStatus = (HostStatus) record;
      AvroHostStatus avroHostStatus = hostStatus.getAvroRecord(AvroHostStatus.class);

      // For host records the entity id is the host ID used as the cache key.
      String agentVersion = getAgentVersion(id.getEntityId());
      if (agentVersion == null) {
        agentVersion = "";
      }
      avroHostStatus.setAgentVersion(agentVersion);
      avroHostStatus.setHostMonitorVersion(VersionData.getVersion());

      HostNTPStatus ntpStatus = getHostNTPStatus(id.getEntityId());
      if (ntpStatus == null) {
        ntpStatus = HostNTPStatus.UNKNOWN;
      }
      avroHostStatus.setNtpStatus(ntpStatus.value);

      HostOvercommitMemoryMode overcommitMemoryMode = getHostOvercommitMemoryMode(id.getEntityId());
      if (overcommitMemoryMode == null) {
        overcommitMemoryMode = HostOvercommitMemoryMode.UNKNOWN;
      }
      avroHostStatus.setOvercommitMemory(overcommitMemoryMode.value);

      HostAgentCommunicationStatus agentCommunicationStatus = getHostAgentCommunicationStatus(id.getEntityId());
      if (agentCommunicationStatus == null) {
        // The same startup-deadline rule as in createForHost applies when no valid status is
        // cached.
        if (outsideAgentCommunicationStartupEnd.isAfterNow()) {
          agentCommunicationStatus = HostAgentCommunicationStatus.NOT_CONNECTED_HMON_STARTING;
        } else {
          agentCommunicationStatus = HostAgentCommunicationStatus.NOT_CONNECTED;
        }
      }
      avroHostStatus.setAgentCommunicationStatus(agentCommunicationStatus.value);

      AvroHostNetworkInterfaceInfo nicsInfo = getHostNicsInfo(id.getEntityId());
      if (null != nicsInfo) {
        avroHostStatus.setNicsInfo(nicsInfo);
      }

      String logDirectory = null;
      String processDirectory = null;
      String parcelDirectory = null;
      AgentDirectories agentDirectories = getAgentDirectories(id.getEntityId());
      if (agentDirectories != null) {
        logDirectory = agentDirectories.logDirectory;
        processDirectory = agentDirectories.processDirectory;
        parcelDirectory = agentDirectories.parcelDirectory;
      }
      avroHostStatus.setAgentLogDirectory(logDirectory);
      avroHostStatus.setAgentProcessDirectory(processDirectory);
      avroHostStatus.setAgentParcelDirectory(parcelDirectory);
    } else if (MonitoringTypes.NAMENODE_SUBJECT_TYPE.equals(subjectType)) {
      NameNodeStatus nameNodeStatus = (NameNodeStatus) record;
      AvroNameNodeStatus avroNameNodeStatus =
          nameNodeStatus.getAvroRecord(AvroNameNodeStatus.class);
      // Role subject types already returned above when the descriptor had no role for this id, so
      // the lookup finds one here.
      ReadOnlyRoleDescriptor role = descriptor.getRoles().get(id.getEntityId());
      Duration masterRoleStatusValidityWindow = descriptor.getMasterStatusDetectionWindow(
          descriptor.getService(role));
      // For role records the entity id is the role name, matching the role-name cache key.
      Integer haStateValue = getMasterRoleStatusValue(id.getEntityId(), masterRoleStatusValidityWindow);
      if (haStateValue == null) {
        haStateValue = NameNodeHAState.UNKNOWN.value;
      }
      avroNameNodeStatus.setHaState(haStateValue);

      // Rolling upgrade status uses VALIDITY_WINDOW, not the master detection window.
      HdfsRollingUpgradeStatus rollingUpgradeStatus = getNameNodeRollingUpgradeStatus(role.getName());
      if (rollingUpgradeStatus == null) {
        rollingUpgradeStatus = HdfsRollingUpgradeStatus.UNKNOWN;
      }
      avroNameNodeStatus.setRollingUpgradeStatus(rollingUpgradeStatus.value);
    } else if (MonitoringTypes.JOURNALNODE_SUBJECT_TYPE.equals(subjectType)) {
      JournalNodeStatus journalNodeStatus = (JournalNodeStatus) record;
      AvroJournalNodeStatus avroJournalNodeStatus =
          journalNodeStatus.getAvroRecord(AvroJournalNodeStatus.class);
      // The entity id is the role name, so the cache is read directly with it.
      JournalNodeSyncStatus syncStatus = getJournalNodeSyncStatus(id.getEntityId());
      if (syncStatus == null) {
        syncStatus = JournalNodeSyncStatus.UNKNOWN;
      }
      avroJournalNodeStatus.setSyncStatus(syncStatus.value);
    } else if (MonitoringTypes.MASTER_SUBJECT_TYPE.equals(subjectType)) {
      MasterStatus masterStatus = (MasterStatus) record;
      AvroMasterStatus avroMasterStatus =
          masterStatus.getAvroRecord(AvroMasterStatus.class);
      ReadOnlyRoleDescriptor role = descriptor.getRoles().get(id.getEntityId());
      Duration masterRoleStatusValidityWindow = descriptor.getMasterStatusDetectionWindow(
          descriptor.getService(role));
      // The shared integer is read as a MasterRoleStatus value under the service's detection
      // window.
      Integer modeValue = getMasterRoleStatusValue(id.getEntityId(), masterRoleStatusValidityWindow);
      if (modeValue == null) {
        modeValue = MasterRoleStatus.UNKNOWN.value;
      }
      avroMasterStatus.setMasterRoleStatus(modeValue);
    } else if (MonitoringTypes.JOBTRACKER_SUBJECT_TYPE.equals(subjectType)) {
      JobTrackerStatus jobTrackerStatus = (JobTrackerStatus) record;
      AvroJobTrackerStatus avroJobTrackerStatus =
          jobTrackerStatus.getAvroRecord(AvroJobTrackerStatus.class);
      ReadOnlyRoleDescriptor role = descriptor.getRoles().get(id.getEntityId());
      Duration masterRoleStatusValidityWindow = descriptor.getMasterStatusDetectionWindow(
          descriptor.getService(role));
      // The shared integer is read as a JTHAServiceState value under the service's detection
      // window.
      Integer haStateValue = getMasterRoleStatusValue(id.getEntityId(), masterRoleStatusValidityWindow);
      if (haStateValue == null) {
        haStateValue = JTHAServiceState.UNKNOWN.value;
      }
      avroJobTrackerStatus.setJtHAServiceState(haStateValue);
    } else if (MonitoringTypes.TASKTRACKER_SUBJECT_TYPE.equals(subjectType)) {
      TaskTrackerStatus taskTrackerStatus = (TaskTrackerStatus) record;
      AvroTaskTrackerStatus avroTaskTrackerStatus =
          taskTrackerStatus.getAvroRecord(AvroTaskTrackerStatus.class);
      // Missing or stale blacklisted status falls back to UNKNOWN, as at creation.
      TaskTrackerBlacklistedStatus blacklistedStatus = getTaskTrackerBlacklistedStatus(id.getEntityId());
      if (blacklistedStatus == null) {
        blacklistedStatus = TaskTrackerBlacklistedStatus.UNKNOWN;
      }
      avroTaskTrackerStatus.setTaskTrackerBlacklistedStatus(blacklistedStatus.value);
    } else if (MonitoringTypes.SERVER_SUBJECT_TYPE.equals(subjectType)) {
      ServerStatus serverStatus = (ServerStatus) record;
      AvroServerStatus avroServerStatus = serverStatus.getAvroRecord(AvroServerStatus.class);
      // Missing or stale server mode falls back to ZooKeeperServerMode.UNKNOWN.
      ZooKeeperServerMode serverMode = getZooKeeperServerMode(id.getEntityId());
      if (serverMode == null) {
        serverMode = ZooKeeperServerMode.UNKNOWN;
      }
      avroServerStatus.setZooKeeperServerMode(serverMode.value);
    } else if (MonitoringTypes.RESOURCEMANAGER_SUBJECT_TYPE.equals(subjectType)) {
      ResourceManagerStatus resourceManagerStatus = (ResourceManagerStatus) record;
      ReadOnlyRoleDescriptor role = descriptor.getRoles().get(id.getEntityId());
      Duration masterRoleStatusValidityWindow = descriptor.getMasterStatusDetectionWindow(
          descriptor.getService(role));
      AvroResourceManagerStatus avroResourceManagerStatus =
          resourceManagerStatus.getAvroRecord(AvroResourceManagerStatus.class);
      // The shared integer is read as a ResourceManagerHAState value under the service's detection
      // window.
      Integer haStateValue = getMasterRoleStatusValue(id.getEntityId(), masterRoleStatusValidityWindow);
      if (haStateValue == null) {
        haStateValue = ResourceManagerHAState.UNKNOWN.value;
      }
      avroResourceManagerStatus.setHaState(haStateValue);
    } else if (MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE.equals(subjectType)) {
      MetastoreStatus status = (MetastoreStatus) record;
      AvroMetastoreStatus avroMetastoreStatus =
          status.getAvroRecord(AvroMetastoreStatus.class);
      ReadOnlyRoleDescriptor role = descriptor.getRoles().get(id.getEntityId());

      Duration metastoreCanaryFrequency =
          FirehoseServicesPoller.getHiveMetastoreCanaryTaskFrequency(descriptor, role);
      // Same doubled canary frequency window as at creation, so both paths hide a result at the
      // same age.
      MetastoreCanaryResult canaryResult = getMetastoreCanaryResult(role.getName(),
          new Duration(metastoreCanaryFrequency.getMillis() * 2l));
      if (null == canaryResult) {// it will be set to UNKNOWN if it's not there
        canaryResult = MetastoreCanaryResult.UNKNOWN;
      }
      avroMetastoreStatus.setCanaryResult(canaryResult.value);
    } else if (MonitoringTypes.IMPALAD_SUBJECT_TYPE.equals(subjectType)) {
      ImpalaDaemonStatus status = (ImpalaDaemonStatus) record;
      AvroImpalaDaemonStatus avroImpalaDaemonStatus =
          status.getAvroRecord(AvroImpalaDaemonStatus.class);
      ReadOnlyRoleDescriptor role = descriptor.getRoles().get(id.getEntityId());
      // The ready state is read by the descriptor role's name, which for role records is also the
      // entity id.
      ImpalaDaemonReadyState readyState = getImpalaDaemonReadyState(role.getName());
      if (readyState == null) {
        readyState = ImpalaDaemonReadyState.UNKNOWN;
      }
      avroImpalaDaemonStatus.setReadyState(readyState.value);
    } else if (MonitoringTypes.LLAMA_SUBJECT_TYPE.equals(subjectType)) {
      LlamaApplicationMasterStatus status = (LlamaApplicationMasterStatus) record;
      AvroLlamaApplicationMasterStatus avroLlamaStatus =
          status
              .getAvroRecord(AvroLlamaApplicationMasterStatus.class);
      ReadOnlyRoleDescriptor role = descriptor.getRoles().get(id.getEntityId());
      // The HA state is read by role name and falls back to LlamaApplicationMasterHAState.UNKNOWN.
      LlamaApplicationMasterHAState haState = getLlamaApplicationMasterHAState(role.getName());
      if (haState == null) {
        haState = LlamaApplicationMasterHAState.UNKNOWN;
      }
      avroLlamaStatus.setHaState(haState.value);
    } else if (subjectType.isRoleSubjectType() && subjectType.getAssociatedServiceType().equals("KAFKA") &&
               subjectType.getAssociatedRoleType().equals("KAFKA_BROKER")) {
      KafkaBrokerStatus status = (KafkaBrokerStatus) record;
      AvroKafkaBrokerStatus avroKafkaBrokerStatus =
          status.getAvroRecord(AvroKafkaBrokerStatus.class);
      ReadOnlyRoleDescriptor role = descriptor.getRoles().get(id.getEntityId());
      // The controller status is read by role name and falls back to
      // KafkaBrokerControllerStatus.UNKNOWN.
      KafkaBrokerControllerStatus controllerStatus = getKafkaBrokerControllerStatus(role.getName());
      if (controllerStatus == null) {
        controllerStatus = KafkaBrokerControllerStatus.UNKNOWN;
      }
      avroKafkaBrokerStatus.setControllerStatus(controllerStatus.value);
    } else if (MonitoringTypes.HDFS_SUBJECT_TYPE.equals(subjectType)) {
      // Name-service ids returned earlier, so only plain HDFS service records reach this branch.
      Preconditions.checkState(!id.isNameService());
      HdfsStatus status = (HdfsStatus) record;
      updateHdfsStatus(id, status);
    } else if (MonitoringTypes.ZOOKEEPER_SUBJECT_TYPE.equals(subjectType)) {
      ZooKeeperStatus status = (ZooKeeperStatus) record;
      AvroZooKeeperStatus avroZooKeeperStatus =
          status.getAvroRecord(AvroZooKeeperStatus.class);
      // For service records the entity id keys descriptor.getServices(), and the canary cache is
      // keyed by that service's name.
      ReadOnlyServiceDescriptor service = descriptor.getServices().get(id.getEntityId());
      ZooKeeperCanaryResult canaryResult = getZooKeeperCanaryResult(service.getName());
      if (null == canaryResult) {
        // A missing canary result is reported as FAIL_SLOW when the ZooKeeper canary task was
        // marked slow within VALIDITY_WINDOW, and as UNKNOWN otherwise.
        if (isTaskSlow(service.getName(), CdhTaskType.ZOOKEEPER_SERVER_CANARY, VALIDITY_WINDOW)) {
          canaryResult = ZooKeeperCanaryResult.FAIL_SLOW;
        } else {
          canaryResult = ZooKeeperCanaryResult.UNKNOWN;
        }
      }
      avroZooKeeperStatus.setCanaryResult(canaryResult.id);
    } else if (MonitoringTypes.OOZIE_SERVER_SUBJECT_TYPE.equals(subjectType)) {
      OozieServerStatus oozieStatus = (OozieServerStatus) record;
      // Missing info is replaced by an empty OozieSharedLibInfo before updating, as at creation.
      OozieSharedLibInfo oozieSharedLibInfo = getOozieSharedLibInfo(id.getEntityId());
      if (oozieSharedLibInfo == null) {
        oozieSharedLibInfo = new OozieSharedLibInfo();
      }
      oozieStatus.updateSharedLibInfo(oozieSharedLibInfo);
    } else if (MonitoringTypes.NODEMANAGER_SUBJECT_TYPE.equals(subjectType)) {
      NodeManagerStatus nodeManagerStatus = (NodeManagerStatus) record;
      // With no valid entry only the state is set to UNKNOWN; the existing health report and flag
      // in the record are left as they are.
      NodeManagerCacheEntry nmCacheEntry = getNodeManagerNodeInfo(id.getEntityId());
      if (null != nmCacheEntry) {
        nodeManagerStatus.setNodeManagerState(nmCacheEntry.state);
        nodeManagerStatus.setNodeManagerHealthReport(nmCacheEntry.healthReport);
        nodeManagerStatus.setIsActiveRmInStartupTolerance(nmCacheEntry.isActiveRmInStartupTolerance);
      } else {
        nodeManagerStatus.setNodeManagerState(NodeManagerState.UNKNOWN);
      }
    } else if (MonitoringTypes.YARN_SUBJECT_TYPE.equals(subjectType)) {
      YarnStatus status = (YarnStatus) record;
      AvroYarnStatus avroYarnStatus =
          status.getAvroRecord(AvroYarnStatus.class);
      // The aggregation result is read by service name with the aggregation interval as window.
      ReadOnlyServiceDescriptor service = descriptor.getServices().get(id.getEntityId());
      YarnUsageAggregationResult usageAggregationResult =
          getYarnUsageAggregationResult(service.getName());
      if (null == usageAggregationResult) {
        usageAggregationResult = YarnUsageAggregationResult.UNKNOWN;
      }
      avroYarnStatus.setUsageAggregationResult(usageAggregationResult.value);
    }
  }

  private static void updateHdfsStatus(SubjectRecordId subjectRecordId, HdfsStatus status) {
    Preconditions.checkNotNull(status);
    Preconditions.checkNotNull(subjectRecordId);
    AvroHdfsStatus avroHdfsStatus = status.getAvroRecord(AvroHdfsStatus.class);
    // The canary cache is read with the full entity id, which for a name service is the same key
    // its record was built with.
    HdfsCanaryResult canaryResult = getHdfsCanaryResult(subjectRecordId.getEntityId());
    // If there is no cached result, look for a slow canary task on the HDFS service. For a name service the
    // entity id is of form "ServiceName/NameServiceName", so the HDFS service name is taken from the id;
    // otherwise the entity id is the HDFS service name.
    if (null == canaryResult) {
      String hdfsServiceName;
      if (subjectRecordId.isNameService()) {
        hdfsServiceName = subjectRecordId.getHdfsServiceNameForNameService();
      } else {
        hdfsServiceName = subjectRecordId.getEntityId();
      }
      // Example: entity id "hdfs1/ns1" with no cached canary result checks the slow mark of HDFS
      // service "hdfs1"; a mark within VALIDITY_WINDOW gives FAIL_SLOW, otherwise UNKNOWN.
      if (isTaskSlow(hdfsServiceName, CdhTaskType.HDFS_CANARY, VALIDITY_WINDOW)) {
        canaryResult = HdfsCanaryResult.FAIL_SLOW;
      } else {
        canaryResult = HdfsCanaryResult.UNKNOWN;
      }
    }
    avroHdfsStatus.setCanaryResult(canaryResult.id);
    // The EC result is looked up under the full entity id, the same key used for the canary lookup
    // above.
    updateHdfsEcVerifyResult(avroHdfsStatus, subjectRecordId.getEntityId());
  }

  /**
   * Sets the cached HDFS EC verify result on the given status, or null if none is cached.
   *
   * @param avroHdfsStatus The HDFS status to update.
   * @param serviceName    The HDFS service name.
   */
  private static void updateHdfsEcVerifyResult(AvroHdfsStatus avroHdfsStatus, String serviceName) {
    HdfsEcWithTopologyResult verifyEcWithTopologyResult = getEcWithTopologyResult(serviceName); // Check if we have a result

    @Nullable AvroHdfsVerifyEcWithTopologyResult result = null;
    if (verifyEcWithTopologyResult != null) {
      // Copies only the supported flag and message into a new Avro object. With no valid cached
      // result the field is set to null, which also clears any earlier value in a record being
      // updated.
      result = new AvroHdfsVerifyEcWithTopologyResult();
      result.setIsSupported(verifyEcWithTopologyResult.isSupported());
      result.setResultMessage(verifyEcWithTopologyResult.getResultMessage());
    }

    avroHdfsStatus.setEcVerifyResult(result);
  }
}
