/*
 * Builds HDFS health state for one service from polled NameNode JMX data and turns it into
 * time-series write entries. The constructor creates one status record for every NAMENODE,
 * DATANODE and JOURNALNODE role of the service, and one record per nameservice; role records are
 * keyed by both host IP and hostname. update() folds in what running NameNodes report and resets
 * NameNodes that are not running. DataNode connectivity and JournalNode sync state come only from
 * those NameNode reports. addWriteEntries() then reads the stored state and appends entries to the
 * caller's list, and these records are not cleared between update calls.
 */
package com.wellerix.cmon.firehose.cdh4;

import com.wellerix.cmf.cdhclient.common.hdfs.jmx.FsNamesystemMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.hdfs.jmx.FsNamesystemMetricsWrapper;
import com.wellerix.cmf.cdhclient.common.hdfs.jmx.IPCLoggerChannelWrapper;
import com.wellerix.cmf.cdhclient.common.hdfs.jmx.NameNodeMXBeanWrapper;
import com.wellerix.cmf.descriptors.ConfigUtilities;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.firehose.AbstractHdfsPolledStatus;
import com.wellerix.cmon.firehose.HdfsPollingUtilities;
import com.wellerix.cmon.kaiser.DirectoryStatus;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.IpAndHostnameKeyedStore;
import com.wellerix.cmon.kaiser.SlaveMasterConnectivity;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.hdfs.HdfsUpgradeStatus;
import com.wellerix.cmon.kaiser.hdfs.JournalNodeSyncStatus;
import com.wellerix.cmon.kaiser.hdfs.NameNodeHAState;
import com.wellerix.cmon.kaiser.hdfs.NameNodeSafeModeStatus;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds mutable state that update() changes and addWriteEntries() reads, so the two calls share
 * every status record below.
 */
public class HdfsPolledStatusCDH4 extends AbstractHdfsPolledStatus {
  private static final Logger LOG = LoggerFactory.getLogger(HdfsPolledStatusCDH4.class);
  /**
   * Used for warnings about DataNodes and JournalNodes that NameNodes report but the constructor
   * never registered; such warnings could otherwise repeat on every poll.
   */
  private static final ThrottlingLogger THROTTLING_LOGGER =
    new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Metrics declared per subject type; the HDFS list matches the nameservice-level series and the
   * DATANODE list matches the per-DataNode series written in addWriteEntries.
   */
  @VisibleForTesting
  public static final ImmutableMap<HealthTestSubject.SubjectType, ImmutableList<MetricEnum>> generatedMetrics =
      ImmutableMap.of(
          HealthTestSubject.SubjectType.NAMENODE, ImmutableList.of(MetricEnum.HDFS_SAFE_MODE,
                MetricEnum.HDFS_UPGRADE_STATUS,
                MetricEnum.MASTER_ROLE_STATUS,
                MetricEnum.LIVE_DATANODES,
                MetricEnum.DEAD_DATANODES,
                MetricEnum.JOURNALNODES_IN_SYNC,
                MetricEnum.JOURNALNODES_OUT_OF_SYNC,
                MetricEnum.DECOMISSIONING_DATANODES,
                MetricEnum.NN_TIME_SINCE_LAST_CHECKPOINT,
                MetricEnum.TRANSACTIONS_SINCE_LAST_CHECKPOINT,
                MetricEnum.NN_NUM_DIRECTORY_FAILURES),
          HealthTestSubject.SubjectType.DATANODE, ImmutableList.of(MetricEnum.DFS_CAPACITY,
                MetricEnum.DFS_CAPACITY_USED,
                MetricEnum.DFS_CAPACITY_USED_NON_HDFS,
                MetricEnum.BLOCKS_TOTAL,
                MetricEnum.DATANODE_NAMENODE_CONNECTIONS_BAD,
                MetricEnum.DATANODE_NAMENODE_CONNECTIONS_GOOD,
                MetricEnum.DATANODE_NAMENODE_CONNECTIONS_UNKNOWN),
          HealthTestSubject.SubjectType.JOURNALNODE, ImmutableList.of(MetricEnum.SYNC_STATUS,
              MetricEnum.QUEUED_EDITS_SIZE,
              MetricEnum.LAG_TIME_MILLIS,
              MetricEnum.CURRENT_LAG_TXNS_NAMENODE),
          HealthTestSubject.SubjectType.HDFS, ImmutableList.of(MetricEnum.DFS_CAPACITY,
                  MetricEnum.DFS_CAPACITY_USED,
                  MetricEnum.DFS_CAPACITY_USED_NON_HDFS,
                  MetricEnum.BLOCKS_TOTAL,
                  MetricEnum.BLOCKS_WITH_CORRUPT_REPLICAS,
                  MetricEnum.MISSING_BLOCKS,
                  MetricEnum.UNDER_REPLICATED_BLOCKS));

  /**
   * Block and file counters for one nameservice. Each field stays null until a NameNode that has
   * fsNamesystemMetrics reports; totalBlocks also decides whether a non-active NameNode may fill
   * the record.
   */
  private static class NameServiceStatus {
    public Long totalBlocks,
                corruptBlocks,
                missingBlocks,
                underReplicatedBlocks,
                pendingDeletionBlocks,
                excessBlocks,
                expiredHeartbeats,
                totalLoad,
                pendingReplicationBlocks,
                scheduledReplicationBlocks,
                blockCapacity,
                totalFiles;
  }

  /**
   * Per-NameNode state. HA and upgrade state start as UNKNOWN, and the count fields stay null
   * until a report or a not-running reset sets them.
   */
  @VisibleForTesting static class HANameNodeStatus extends NameNodeStatus {
    public final String hostname;
    /**
     * Fixed at construction; while true, DataNodes missing from this NameNode's live list are
     * marked as recently started rather than as not connected.
     */
    public final boolean inStartupTolerance;
    public NameNodeHAState haState = NameNodeHAState.UNKNOWN;
    public HdfsUpgradeStatus upgradeStatus = HdfsUpgradeStatus.UNKNOWN;
    public Integer liveNodes,
                   deadNodes,
                   decomissioningNodes,
                   journalNodesInSync,
                   journalNodesOutOfSync;
    public Duration timeSinceLastCheckpoint;
    /**
     * Keeps -1 when no checkpointing node is found, and is always written as
     * CHECKPOINTING_NODE_UPTIME.
     */
    public Long transactionsSinceLastCheckpoint,
                checkpointingNodeUptime = -1L;
    /**
     * Keyed by name directory path; JMX reports can add directories that are not in the configured
     * list.
     */
    public Map<String, DirectoryStatus> nameDirStatuses;

    public HANameNodeStatus(ReadOnlyScmDescriptorPlus cluster, ReadOnlyRoleDescriptor r,
        long serviceVersion) {
      super(r);
      this.inStartupTolerance = HdfsPollingUtilities.inStartupTolerance(cluster, r);
      this.nameDirStatuses = Maps.newHashMap();
      // Seeds each configured directory as UNKNOWN, so each one gets a directory series even
      // before any NameNode report.
      for (String nameDir : ConfigUtilities.getNameNodeNameDirectories(cluster, r.getName(),
          serviceVersion)) {
        nameDirStatuses.put(nameDir, DirectoryStatus.UNKNOWN);
      }

      this.hostname = cluster.getHostnameForRole(r);
    }
  }

  /**
   * Per-DataNode state, merged from the live-node lists of every running NameNode.
   */
  private static class DataNodeStatus extends AbstractDataNodeStatus {
    /**
     * contactTimeForCapacityValues is the lastContact of the report that supplied the current
     * capacity values; a report with a smaller lastContact replaces them.
     */
    public Long contactTimeForCapacityValues,
                numBlocks;
    /**
     * Keyed by NameNode hostname, with one entry per NameNode of the service.
     */
    public final Map<String, SlaveMasterConnectivity> connectivity = Maps.newHashMap();

    public DataNodeStatus(ReadOnlyScmDescriptorPlus cluster, ReadOnlyRoleDescriptor r,
        Set<String> nameNodeHostnames) {
      super(cluster, r);
      // Each NameNode starts as UNKNOWN, which counts toward DATANODE_NAMENODE_CONNECTIONS_UNKNOWN
      // until an update changes it.
      for (String nameNodeHostname : nameNodeHostnames) {
        connectivity.put(nameNodeHostname, SlaveMasterConnectivity.UNKNOWN);
      }
    }
  }

  /**
   * Per-JournalNode state, filled only from the IPC logger channels of an active NameNode.
   */
  private static class JournalNodeStatus {
    public final String hostname;
    public final ReadOnlyRoleDescriptor role;
    public JournalNodeSyncStatus syncStatus;
    /**
     * The lag and queue fields stay null until an active NameNode reports this JournalNode, and
     * they are then written only when non-null.
     */
    public Long queuedEditsSize;
    public Long lagTimeMillis;
    public Long currentLagTxns;

    public JournalNodeStatus(ReadOnlyScmDescriptorPlus cluster, ReadOnlyRoleDescriptor r) {
      Preconditions.checkNotNull(cluster);
      Preconditions.checkNotNull(r);
      role = r;
      hostname = cluster.getHostnameForRole(r);
      syncStatus = JournalNodeSyncStatus.UNKNOWN;
    }
  }

  /**
   * Service-wide capacity; it is never cleared, so it holds the largest capacity seen across
   * calls.
   */
  private final HdfsStatus hdfsStatus;
  /**
   * One record per nameservice name, shared by every NameNode of that nameservice.
   */
  private final Map<String, NameServiceStatus> nameServicesStatus = Maps.newHashMap();
  /**
   * The role stores are keyed by both IP address and hostname, so lookups by either key find the
   * same record.
   */
  private final IpAndHostnameKeyedStore<HANameNodeStatus> nameNodesStatus =
     new IpAndHostnameKeyedStore<HANameNodeStatus>();
  private final IpAndHostnameKeyedStore<DataNodeStatus> dataNodesStatus =
     new IpAndHostnameKeyedStore<DataNodeStatus>();
  private final IpAndHostnameKeyedStore<JournalNodeStatus> journalNodesStatus =
     new IpAndHostnameKeyedStore<JournalNodeStatus>();

  /**
   * Every role's host is looked up by host id in cluster.getHosts(), so each role must belong to a
   * host known to the cluster.
   */
  public HdfsPolledStatusCDH4(ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(cluster);
    Preconditions.checkNotNull(service);

    this.hdfsStatus = new HdfsStatus(service.getName());

    Set<String> nameNodeHostnames = Sets.newHashSet();
    // This loop must run before the DataNode loop, because each DataNodeStatus seeds its
    // connectivity map from nameNodeHostnames.
    for (ReadOnlyRoleDescriptor nameNode : ReadOnlyScmDescriptorPlus.getRolesByType(service, "NAMENODE")) {
      ReadOnlyHostDescriptor host = cluster.getHosts().get(nameNode.getHostId());
      HANameNodeStatus nameNodeStatus = new HANameNodeStatus(cluster, nameNode,
          service.getServiceVersion());
      nameNodesStatus.put(host.getIpAddress(), host.getName(), nameNodeStatus);
      nameNodeHostnames.add(host.getName());

      String nameServiceName = cluster.getNameServiceName(nameNode);
      // Both NameNodes of an HA pair map to the same nameservice, so only the first one creates
      // its record.
      if (!nameServicesStatus.containsKey(nameServiceName)) {
        nameServicesStatus.put(nameServiceName, new NameServiceStatus());
      }

      ReadOnlyRoleDescriptor checkpointingNode =
        cluster.getCheckpointingNodeForNameNode(service, nameNode, nameServiceName);
      // With no checkpointing node, checkpointingNodeUptime keeps its default of -1.
      if (null != checkpointingNode) {
        nameNodeStatus.checkpointingNodeUptime =
          ReadOnlyScmDescriptorPlus.getUptimeSeconds(checkpointingNode);
      }
    }

    for (ReadOnlyRoleDescriptor dataNode : ReadOnlyScmDescriptorPlus.getRolesByType(service, "DATANODE")) {
      ReadOnlyHostDescriptor host = cluster.getHosts().get(dataNode.getHostId());
      dataNodesStatus.put(host.getIpAddress(), host.getName(),
          new DataNodeStatus(cluster, dataNode, nameNodeHostnames));
    }


    for (ReadOnlyRoleDescriptor journalNode : ReadOnlyScmDescriptorPlus.getRolesByType(service, "JOURNALNODE")) {
      ReadOnlyHostDescriptor host = cluster.getHosts().get(journalNode.getHostId());
      journalNodesStatus.put(host.getIpAddress(), host.getName(),
        new JournalNodeStatus(cluster, journalNode));
    }
  }

  /**
   * The JMX wrappers read from one running NameNode. ipcLoggerChannels is iterated whenever that
   * NameNode reports ACTIVE, so it must be non-null in that case.
   */
  public static class NameNodeInfo {
    // nameNodeMXBean and fsNamesystemMetrics may be null.
    final NameNodeMXBeanWrapper nameNodeMXBean;
    final FsNamesystemMXBeanWrapper fsNamesystemMXBean;
    final FsNamesystemMetricsWrapper fsNamesystemMetrics;
    final Set<IPCLoggerChannelWrapper> ipcLoggerChannels;

    NameNodeInfo(NameNodeMXBeanWrapper nameNode, FsNamesystemMXBeanWrapper fsNamesystem,
        FsNamesystemMetricsWrapper fsNamesystemMetrics, Set<IPCLoggerChannelWrapper> ipcLoggerChannels) {
      this.nameNodeMXBean = nameNode;
      this.fsNamesystemMetrics = fsNamesystemMetrics;
      this.fsNamesystemMXBean = fsNamesystem;
      this.ipcLoggerChannels = ipcLoggerChannels;
    }
  }

  /**
   * Applies one poll. Each NameNode passed in must be a role registered by the constructor,
   * because its status is looked up by hostname. The two flags decide the JournalNode reset at the
   * end: with one STANDBY and one ACTIVE NameNode, sawActiveNameNode is true and no reset happens;
   * with two STANDBY NameNodes, each JournalNode becomes NO_ACTIVE_NAMENODE.
   */
  public void update(ReadOnlyScmDescriptorPlus cluster,
      Map<ReadOnlyRoleDescriptor, NameNodeInfo> runningNameNodes,
      Set<ReadOnlyRoleDescriptor> nonRunningNameNodes) {
    boolean sawActiveNameNode = false,
            sawUnknownHAStateNameNode = false;

    for (Map.Entry<ReadOnlyRoleDescriptor, NameNodeInfo> entry : runningNameNodes.entrySet()) {
      ReadOnlyRoleDescriptor nameNode = entry.getKey();
      NameNodeInfo info = entry.getValue();
      String nameNodeHostname = cluster.getHostnameForRole(nameNode);
      HANameNodeStatus nameNodeStatus = nameNodesStatus.get(nameNodeHostname);
      String nameServiceName = cluster.getNameServiceName(nameNode);
      NameServiceStatus nameServiceStatus = nameServicesStatus.get(nameServiceName);

      // DataNode connectivity is updated for every running NameNode before and regardless of its
      // HA state.
      updateDataNodesForNameNode(cluster, nameNodeHostname, nameNode, nameNodeStatus, info);

      if (null != info.fsNamesystemMetrics) {
        FsNamesystemMetricsWrapper.HAState haState = info.fsNamesystemMetrics.getHAState();
        // A null HA state leaves haState as it was and sets neither flag.
        if (null != haState) {
          switch (haState) {
            case INITIALIZING:
              nameNodeStatus.haState = NameNodeHAState.INITIALIZING;
              break;

            case ACTIVE:
              nameNodeStatus.haState = NameNodeHAState.ACTIVE;

              // JournalNode sync state is taken from the active NameNode only.
              updateJournalNodesFromActiveNameNode(info, nameNodeStatus);
              sawActiveNameNode = true;
              break;

            case STANDBY:
              nameNodeStatus.haState = NameNodeHAState.STANDBY;
              break;

            // Any other HA state value counts as unknown, which blocks the NO_ACTIVE_NAMENODE
            // reset.
            default:
              sawUnknownHAStateNameNode = true;
              break;
          }
        }

        // Checkpoint values are stored for every NameNode that reports them, but addWriteEntries
        // emits them only for an ACTIVE one.
        nameNodeStatus.timeSinceLastCheckpoint = info.fsNamesystemMetrics.getTimeSinceLastCheckpoint();
        nameNodeStatus.transactionsSinceLastCheckpoint = info.fsNamesystemMetrics.getTransactionsSinceLastCheckpoint();
      } else {
        // Without fsNamesystemMetrics the HA state cannot be read, so JournalNode statuses keep
        // their previous values for this poll.
        sawUnknownHAStateNameNode = true;
      }

      if (null != info.nameNodeMXBean) {
        nameNodeStatus.safeModeStatus = info.nameNodeMXBean.inSafeMode() ?
            NameNodeSafeModeStatus.IN_SAFE_MODE : NameNodeSafeModeStatus.NOT_IN_SAFE_MODE;

        // Keep the largest capacity reported by any NameNode.
        if (info.nameNodeMXBean.hasSpaceInformation()
            && (null == hdfsStatus.capacity
                || info.nameNodeMXBean.getTotal() > hdfsStatus.capacity)) {
          // Used and non-HDFS values come from the same NameNode as the capacity. For example, if
          // one NameNode reports 100 and another reports 80, all three values come from the first.
          hdfsStatus.capacity = info.nameNodeMXBean.getTotal();
          hdfsStatus.capacityUsed = info.nameNodeMXBean.getUsed();
          hdfsStatus.capacityUsedNonHdfs = info.nameNodeMXBean.getNonDfsUsedSpace();
        }

        // An ACTIVE NameNode always overwrites the nameservice counters, and any other NameNode
        // fills them only while totalBlocks is null. If a standby is seen first it fills the
        // record and a later active one overwrites it; if the active is seen first, the standby is
        // skipped.
        if (null != info.fsNamesystemMetrics
            && (nameNodeStatus.haState == NameNodeHAState.ACTIVE
                || null == nameServiceStatus.totalBlocks)) {
          nameServiceStatus.totalBlocks = info.fsNamesystemMetrics.getTotalBlocks();
          nameServiceStatus.missingBlocks = info.fsNamesystemMetrics.getMissingBlocks();
          nameServiceStatus.corruptBlocks = info.fsNamesystemMetrics.getCorruptBlocks();
          nameServiceStatus.underReplicatedBlocks = info.fsNamesystemMetrics.getUnderReplicatedBlocks();
          nameServiceStatus.pendingDeletionBlocks = info.fsNamesystemMetrics.getPendingDeletionBlocks();
          nameServiceStatus.excessBlocks = info.fsNamesystemMetrics.getExcessBlocks();
          nameServiceStatus.expiredHeartbeats = info.fsNamesystemMetrics.getExpiredHeartbeats();
          nameServiceStatus.totalLoad = info.fsNamesystemMetrics.getTotalLoad();
          nameServiceStatus.pendingReplicationBlocks = info.fsNamesystemMetrics.getPendingReplicationBlocks();
          nameServiceStatus.scheduledReplicationBlocks = info.fsNamesystemMetrics.getScheduledReplicationBlocks();
          nameServiceStatus.blockCapacity = info.fsNamesystemMetrics.getBlockCapacity();
          nameServiceStatus.totalFiles = info.fsNamesystemMetrics.getTotalFiles();
        }

        // The counts are the sizes of the NameNode's own live, dead and decommissioning lists.
        nameNodeStatus.liveNodes = info.nameNodeMXBean.getLiveDataNodes().size();
        nameNodeStatus.deadNodes = info.nameNodeMXBean.getDeadDataNodes().size();
        nameNodeStatus.decomissioningNodes =
          info.nameNodeMXBean.getDecomissioningDataNodes().size();

        nameNodeStatus.upgradeStatus =
            info.nameNodeMXBean.isUpgradeFinalized() ?
            HdfsUpgradeStatus.FINALIZED : HdfsUpgradeStatus.NOT_FINALIZED;

        // Directories that are never reported keep their previous status.
        for (String failedNameDir : info.nameNodeMXBean.getFailedNameDirectories()) {
          nameNodeStatus.nameDirStatuses.put(failedNameDir, DirectoryStatus.FAILED);
        }
        // Active directories are written after failed ones, so a directory listed in both ends up
        // ACTIVE.
        for (String nameDir : info.nameNodeMXBean.getActiveNameDirectories()) {
          nameNodeStatus.nameDirStatuses.put(nameDir, DirectoryStatus.ACTIVE);
        }
      }
    }

    // A NameNode that is not running gets zeroed counts and NOT_RUNNING, so its series still
    // receive values.
    for (ReadOnlyRoleDescriptor nameNode : nonRunningNameNodes) {
      String nameNodeHostname = cluster.getHostnameForRole(nameNode);
      HANameNodeStatus nameNodeStatus = nameNodesStatus.get(nameNodeHostname);

      nameNodeStatus.safeModeStatus = NameNodeSafeModeStatus.NOT_IN_SAFE_MODE;
      nameNodeStatus.liveNodes = 0;
      nameNodeStatus.deadNodes = 0;
      nameNodeStatus.decomissioningNodes = 0;
      nameNodeStatus.haState = NameNodeHAState.NOT_RUNNING;

      // Replacing values for existing keys does not change the HashMap's structure, so updating
      // while iterating keySet() does not throw ConcurrentModificationException.
      for (String nameDir : nameNodeStatus.nameDirStatuses.keySet()) {
        nameNodeStatus.nameDirStatuses.put(nameDir, DirectoryStatus.ROLE_NOT_RUNNING);
      }

      nameNodeStatus.journalNodesInSync = 0;
      nameNodeStatus.journalNodesOutOfSync = 0;

      // Every DataNode's connectivity to this NameNode becomes MASTER_NOT_RUNNING, which is
      // excluded from all three connection counts.
      updateDataNodesForNonRunningNameNode(nameNodeHostname);
    }

    // No NameNode is active and none is in an unknown HA state.
    if (!sawActiveNameNode && !sawUnknownHAStateNameNode) {
      // If any running NameNode had an unknown HA state, this reset is skipped and JournalNodes
      // keep the status from the last time one was set.
      for (JournalNodeStatus journalNodeStatus : journalNodesStatus.values()) {
        journalNodeStatus.syncStatus = JournalNodeSyncStatus.NO_ACTIVE_NAMENODE;
      }
    }
  }

  /**
   * Appends, without clearing bulkVals, one entry per NameNode and per name directory, then one
   * per DataNode, one per JournalNode and one per nameservice, all stamped with the same instant.
   */
  public void addWriteEntries(TimeSeriesHelper tsHelper, Instant instant,
      List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories,MetricEnum>> bulkVals) {
    for (HANameNodeStatus status : nameNodesStatus.values()) {
      final TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id =
          tsHelper.getOrCreateRole(status.hostname, status.role.getHostId(),
          status.role.getName(), status.role.getRoleType());

      Map<MetricEnum, Double> metrics = Maps.newHashMap();
      // These four metrics are written on every call; each enum metric is its enum's value field
      // cast to double.
      metrics.put(MetricEnum.HDFS_SAFE_MODE, (double)status.safeModeStatus.value);
      metrics.put(MetricEnum.MASTER_ROLE_STATUS, (double)status.haState.value);
      metrics.put(MetricEnum.HDFS_UPGRADE_STATUS, (double)status.upgradeStatus.value);
      metrics.put(MetricEnum.CHECKPOINTING_NODE_UPTIME, (double)status.checkpointingNodeUptime);

      // These counts are null until a report with nameNodeMXBean arrives or a not-running reset
      // sets them, and a null count is omitted.
      if (null != status.liveNodes) {
        metrics.put(MetricEnum.LIVE_DATANODES, (double)status.liveNodes);
      }
      if (null != status.deadNodes) {
        metrics.put(MetricEnum.DEAD_DATANODES, (double)status.deadNodes);
      }
      if (null != status.decomissioningNodes) {
        metrics.put(MetricEnum.DECOMISSIONING_DATANODES, (double)status.decomissioningNodes);
      }

      // Checkpoint and JournalNode sync counts are written only for the NameNode currently marked
      // ACTIVE.
      if (status.haState == NameNodeHAState.ACTIVE) {
        if (null != status.timeSinceLastCheckpoint) {
          metrics.put(MetricEnum.NN_TIME_SINCE_LAST_CHECKPOINT,
              (double)status.timeSinceLastCheckpoint.getStandardSeconds());
        }
        if (null != status.transactionsSinceLastCheckpoint) {
          metrics.put(MetricEnum.TRANSACTIONS_SINCE_LAST_CHECKPOINT,
              (double)status.transactionsSinceLastCheckpoint);
        }
        if (null != status.journalNodesInSync) {
          metrics.put(MetricEnum.JOURNALNODES_IN_SYNC, (double)status.journalNodesInSync);
        }
        if (null != status.journalNodesOutOfSync) {
          metrics.put(MetricEnum.JOURNALNODES_OUT_OF_SYNC, (double)status.journalNodesOutOfSync);
        }
      }

      // Counts only FAILED entries. For example, directories {a: FAILED, b: ACTIVE, c:
      // ROLE_NOT_RUNNING} give NN_NUM_DIRECTORY_FAILURES = 1.
      int numFailedNameDirectories = 0;
      for (Map.Entry<String, DirectoryStatus> directoryEntry : status.nameDirStatuses.entrySet()) {
        String nameDirectory = directoryEntry.getKey();
        DirectoryStatus directoryStatus = directoryEntry.getValue();

        if (directoryStatus == DirectoryStatus.FAILED) {
          numFailedNameDirectories++;
        }

        //spend the effort to find the existing series or create a new one.
        final TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> dirId =
            tsHelper.getOrCreateRoleDirectory(nameDirectory, status.role.getName(),
            status.role.getRoleType());
        // Each name directory gets its own DIRECTORY_STATUS entry, apart from the NameNode's role
        // entry.
        bulkVals.add(new TimeSeriesDataStore.WriteEntry<TimeSeriesCategories,MetricEnum>(dirId, instant,
            ImmutableMap.of(MetricEnum.DIRECTORY_STATUS, (double) directoryStatus.value)));
      }
      metrics.put(MetricEnum.NN_NUM_DIRECTORY_FAILURES, (double) numFailedNameDirectories);

      bulkVals.add(new TimeSeriesDataStore.WriteEntry<TimeSeriesCategories,MetricEnum>(id, instant, metrics));
    }

    for (DataNodeStatus status : dataNodesStatus.values()) {
      final TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id =
          tsHelper.getOrCreateRole(status.hostname, status.role.getHostId(),
          status.role.getName(), status.role.getRoleType());

      Map<MetricEnum, Double> metrics = Maps.newHashMap();
      // The three capacity metrics are written together or not at all, so they always come from
      // the same report.
      if (null != status.capacity && null != status.capacityUsed
          && null != status.capacityUsedNonHdfs) {
        metrics.put(MetricEnum.DFS_CAPACITY, (double)status.capacity);
        metrics.put(MetricEnum.DFS_CAPACITY_USED, (double)status.capacityUsed);
        metrics.put(MetricEnum.DFS_CAPACITY_USED_NON_HDFS, (double)status.capacityUsedNonHdfs);
      }

      if (null != status.numBlocks) {
        metrics.put(MetricEnum.BLOCKS_TOTAL, (double)status.numBlocks);
      }

      // For example, a DataNode whose map holds CONNECTED, NOT_CONNECTED and UNKNOWN gives good =
      // 1, bad = 1 and unknown = 1. The default branch catches UNKNOWN and any other value.
      int unknownCount = 0,
          connectedCount = 0,
          notConnectedCount = 0;
      for (SlaveMasterConnectivity c : status.connectivity.values()) {
        // MASTER_NOT_RUNNING and NOT_CONNECTED_MASTER_RECENTLY_STARTED are not counted.
        switch (c) {
          case CONNECTED:
            connectedCount++;
            break;

          case NOT_CONNECTED:
            notConnectedCount++;
            break;

          case MASTER_NOT_RUNNING:
          case NOT_CONNECTED_MASTER_RECENTLY_STARTED:
            break;

          default:
            unknownCount++;
        }
      }

      // All three connection counts are written even when they are zero.
      metrics.put(MetricEnum.DATANODE_NAMENODE_CONNECTIONS_UNKNOWN, (double)unknownCount);
      metrics.put(MetricEnum.DATANODE_NAMENODE_CONNECTIONS_GOOD, (double)connectedCount);
      metrics.put(MetricEnum.DATANODE_NAMENODE_CONNECTIONS_BAD, (double)notConnectedCount);

      bulkVals.add(new TimeSeriesDataStore.WriteEntry<TimeSeriesCategories,MetricEnum>(id, instant, metrics));
    }

    for (JournalNodeStatus status : journalNodesStatus.values()) {
      final TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id =
          tsHelper.getOrCreateRole(status.hostname, status.role.getHostId(),
          status.role.getName(), status.role.getRoleType());

      Map<MetricEnum, Double> metrics = Maps.newHashMap();

      if (null != status.currentLagTxns) {
        metrics.put(MetricEnum.CURRENT_LAG_TXNS_NAMENODE, (double)status.currentLagTxns);
      }
      if (null != status.lagTimeMillis) {
        metrics.put(MetricEnum.LAG_TIME_MILLIS, (double)status.lagTimeMillis);
      }
      if (null != status.queuedEditsSize) {
        metrics.put(MetricEnum.QUEUED_EDITS_SIZE, (double)status.queuedEditsSize);
      }
      // syncStatus is never null, since the constructor sets it to UNKNOWN.
      metrics.put(MetricEnum.SYNC_STATUS, (double)status.syncStatus.value);

      bulkVals.add(new TimeSeriesDataStore.WriteEntry<TimeSeriesCategories,MetricEnum>(id, instant, metrics));
    }

    // The nameservice name is folded into the service time-series id.
    for (Map.Entry<String, NameServiceStatus> entry : nameServicesStatus.entrySet()) {
      String nameServiceName = entry.getKey();
      NameServiceStatus nameServiceStatus = entry.getValue();

      Map<MetricEnum, Double> metrics = Maps.newHashMap();
      // Each nameservice gets its own service series, built from the service name and the
      // nameservice name.
      String nameServiceID =
          ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName(hdfsStatus.serviceName,
          nameServiceName);

      final TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id =
          tsHelper.getOrCreateService(nameServiceID,
          "HDFS");

      // The same service-wide capacity is written to every nameservice series.
      if (null != hdfsStatus.capacity && null != hdfsStatus.capacityUsed
          && null != hdfsStatus.capacityUsedNonHdfs) {
        metrics.put(MetricEnum.DFS_CAPACITY, (double)hdfsStatus.capacity);
        metrics.put(MetricEnum.DFS_CAPACITY_USED, (double)hdfsStatus.capacityUsed);
        metrics.put(MetricEnum.DFS_CAPACITY_USED_NON_HDFS, (double)hdfsStatus.capacityUsedNonHdfs);
      }

      // Each block counter is omitted while null, which is the case until some NameNode of that
      // nameservice reports fsNamesystemMetrics.
      if (null != nameServiceStatus.totalBlocks) {
        metrics.put(MetricEnum.BLOCKS_TOTAL, (double)nameServiceStatus.totalBlocks);
      }
      if (null != nameServiceStatus.missingBlocks) {
        metrics.put(MetricEnum.MISSING_BLOCKS, (double)nameServiceStatus.missingBlocks);
      }
      if (null != nameServiceStatus.corruptBlocks) {
        metrics.put(MetricEnum.BLOCKS_WITH_CORRUPT_REPLICAS, (double)nameServiceStatus.corruptBlocks);
      }
      if (null != nameServiceStatus.underReplicatedBlocks) {
        metrics.put(MetricEnum.UNDER_REPLICATED_BLOCKS, (double)nameServiceStatus.underReplicatedBlocks);
      }
      if (null != nameServiceStatus.pendingDeletionBlocks) {
        metrics.put(MetricEnum.PENDING_DELETION_BLOCKS, (double)nameServiceStatus.pendingDeletionBlocks);
      }
      if (null != nameServiceStatus.excessBlocks) {
        metrics.put(MetricEnum.EXCESS_BLOCKS, (double)nameServiceStatus.excessBlocks);
      }
      if (null != nameServiceStatus.expiredHeartbeats) {
        metrics.put(MetricEnum.EXPIRED_HEARTBEATS, (double)nameServiceStatus.expiredHeartbeats);
      }
      if (null != nameServiceStatus.totalLoad) {
        metrics.put(MetricEnum.TOTAL_LOAD, (double)nameServiceStatus.totalLoad);
      }
      if (null != nameServiceStatus.pendingReplicationBlocks) {
        metrics.put(MetricEnum.PENDING_REPLICATION_BLOCKS, (double)nameServiceStatus.pendingReplicationBlocks);
      }
      if (null != nameServiceStatus.scheduledReplicationBlocks) {
        metrics.put(MetricEnum.SCHEDULED_REPLICATION_BLOCKS, (double)nameServiceStatus.scheduledReplicationBlocks);
      }
      if (null != nameServiceStatus.blockCapacity) {
        metrics.put(MetricEnum.BLOCK_CAPACITY, (double)nameServiceStatus.blockCapacity);
      }
      if (null != nameServiceStatus.totalFiles) {
        metrics.put(MetricEnum.FILES_TOTAL, (double)nameServiceStatus.totalFiles);
      }

      bulkVals.add(new TimeSeriesDataStore.WriteEntry<TimeSeriesCategories,MetricEnum>(id, instant, metrics));
    }
  }

  /**
   * Sets JournalNode sync and lag state from the active NameNode's IPC logger channels and
   * recounts that NameNode's in-sync and out-of-sync totals. For example, with channels reporting
   * false, true and null, the result is in sync = 1 and out of sync = 1.
   */
  @VisibleForTesting
  void updateJournalNodesFromActiveNameNode(NameNodeInfo nameNodeInfo, HANameNodeStatus nameNodeStatus) {
    // Reset the counts before recounting.
    nameNodeStatus.journalNodesInSync = 0;
    nameNodeStatus.journalNodesOutOfSync = 0;
    for (IPCLoggerChannelWrapper ipcLoggerChannelWrapper : nameNodeInfo.ipcLoggerChannels) {
      // Look up by IP address first, then fall back to the hostname.
      JournalNodeStatus status = journalNodesStatus.get(ipcLoggerChannelWrapper.getIpAddress());
      if (null == status) {
        status = journalNodesStatus.get(ipcLoggerChannelWrapper.getHostname());
      }

      // A channel whose JournalNode was never registered is logged and left out of both counts.
      if (null == status) {
        THROTTLING_LOGGER.warn("Unknown JournalNode: "
            + ipcLoggerChannelWrapper.getIpAddress() + "/" + ipcLoggerChannelWrapper.getHostname());
        continue;
      }

      // A null out-of-sync flag leaves syncStatus unchanged and adds to neither count, but the lag
      // values below are still copied.
      if (null != ipcLoggerChannelWrapper.isOutOfSync()) {
        if (ipcLoggerChannelWrapper.isOutOfSync()) {
          status.syncStatus = JournalNodeSyncStatus.OUT_OF_SYNC;
          nameNodeStatus.journalNodesOutOfSync++;
        } else {
          status.syncStatus = JournalNodeSyncStatus.IN_SYNC;
          nameNodeStatus.journalNodesInSync++;
        }
      }
      // Lag values are overwritten on each report, even with null, which drops them from the next
      // write.
      status.currentLagTxns = ipcLoggerChannelWrapper.getCurrentLagTxns();
      status.lagTimeMillis = ipcLoggerChannelWrapper.getLagTimeMillis();
      status.queuedEditsSize = ipcLoggerChannelWrapper.getQueuedEditsSize();
    }
  }

  /**
   * For a NameNode whose configured status does not generate metrics, each DataNode is marked
   * MASTER_NOT_RUNNING. Without nameNodeMXBean, the previous connectivity is kept. Otherwise each
   * DataNode is first marked not connected and then marked connected if it appears in this
   * NameNode's live list.
   */
  private void updateDataNodesForNameNode(ReadOnlyScmDescriptorPlus cluster,
      String nameNodeHostname, ReadOnlyRoleDescriptor nameNode, HANameNodeStatus nameNodeStatus,
      NameNodeInfo nameNodeInfo) {
    if (!nameNode.getConfiguredStatus().generatesMetrics()) {
      for (DataNodeStatus status : dataNodesStatus.values()) {
        status.connectivity.put(nameNodeHostname, SlaveMasterConnectivity.MASTER_NOT_RUNNING);
      }
      return;
    }

    if (null == nameNodeInfo.nameNodeMXBean) {
      return;
    }

    for (DataNodeStatus status : dataNodesStatus.values()) {
      // Assume not connected until the NameNode's live node list says otherwise.
      status.connectivity.put(nameNodeHostname,
          nameNodeStatus.inStartupTolerance ?
          SlaveMasterConnectivity.NOT_CONNECTED_MASTER_RECENTLY_STARTED :
          SlaveMasterConnectivity.NOT_CONNECTED);
    }

    for (Map.Entry<String, NameNodeMXBeanWrapper.LiveDataNode> entry :
          nameNodeInfo.nameNodeMXBean.getLiveDataNodes().entrySet()) {
      String dataNodeHostname = entry.getKey();
      NameNodeMXBeanWrapper.LiveDataNode dataNode = entry.getValue();
      // Live DataNodes are keyed by hostname, and the store resolves them by that hostname.
      DataNodeStatus status = dataNodesStatus.get(dataNodeHostname);
      if (null == status) {
        THROTTLING_LOGGER.warn("Unknown DataNode: " + dataNodeHostname);
        continue;
      }

      status.connectivity.put(nameNodeHostname, SlaveMasterConnectivity.CONNECTED);
      // numBlocks is overwritten by each NameNode that lists this DataNode, so the last one
      // processed wins.
      status.numBlocks = dataNode.getNumBlocks();

      // The smaller lastContact wins: if one NameNode reports lastContact 5 and another reports 2,
      // the second one's capacity values are kept. The stored contact time is not cleared between
      // updates, so a later report replaces the values only when its lastContact is smaller.
      if (dataNode.hasSpaceInformation() && (null == status.contactTimeForCapacityValues
          || dataNode.getLastContact() < status.contactTimeForCapacityValues)) {
        status.contactTimeForCapacityValues = dataNode.getLastContact();
        status.capacity = dataNode.getCapacity();
        status.capacityUsed = dataNode.getUsedSpace();
        status.capacityUsedNonHdfs = dataNode.getNonDfsUsedSpace();
      }
    }
  }

  /**
   * Only the connectivity entry for this NameNode changes; numBlocks and capacity keep their last
   * reported values.
   */
  private void updateDataNodesForNonRunningNameNode(String nameNodeHostname) {
    for (DataNodeStatus status : dataNodesStatus.values()) {
      status.connectivity.put(nameNodeHostname, SlaveMasterConnectivity.MASTER_NOT_RUNNING);
    }
  }
}
