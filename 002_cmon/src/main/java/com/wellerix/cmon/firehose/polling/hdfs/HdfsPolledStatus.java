/*
 * Keeps an HDFS service's health as seen through its NameNodes' JMX reports, and turns it into
 * time-series write entries. The constructor creates a status object, marked unknown, for every
 * NameNode, DataNode and JournalNode role of the service, keyed by IP address and hostname. It
 * also creates one block-count holder per name service. update() merges one poll's
 * running-NameNode reports and the set of stopped NameNodes into that shared state;
 * addWriteEntries() then reads it, appends entries to the caller's list and sets Kaiser subject
 * records. Nothing is cleared between polls, so a value not replaced by the latest update is
 * written again.
 */
package com.wellerix.cmon.firehose.polling.hdfs;

import com.wellerix.cmf.cdhclient.common.hdfs.HdfsEcWithTopologyResult;
import com.wellerix.cmf.cdhclient.common.hdfs.jmx.FsNamesystemMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.hdfs.jmx.FsNamesystemMetricsWrapper;
import com.wellerix.cmf.cdhclient.common.hdfs.jmx.IPCLoggerChannelWrapper;
import com.wellerix.cmf.cdhclient.common.hdfs.jmx.NameNodeMXBeanWrapper;
import com.wellerix.cmf.descriptors.ConfigUtilities;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.kaiser.DirectoryStatus;
import com.wellerix.cmon.kaiser.IpAndHostnameKeyedStore;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory;
import com.wellerix.cmon.kaiser.SlaveMasterConnectivity;
import com.wellerix.cmon.kaiser.hdfs.HdfsRollingUpgradeStatus;
import com.wellerix.cmon.kaiser.hdfs.HdfsThresholdConstants;
import com.wellerix.cmon.kaiser.hdfs.HdfsUpgradeStatus;
import com.wellerix.cmon.kaiser.hdfs.JournalNodeSyncStatus;
import com.wellerix.cmon.kaiser.hdfs.NameNodeHAState;
import com.wellerix.cmon.kaiser.hdfs.NameNodeSafeModeStatus;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsPolledStatus {

    private static final Logger LOG = LoggerFactory.getLogger(HdfsPolledStatus.class);
    /**
     * Warnings about DataNodes, JournalNodes or metric maps that cannot be matched go through this
     * logger, built on the class logger with a 30-minute duration.
     */
    private static final ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

    /**
     * Service-wide capacity and erasure-coding result. The capacity triple comes from whichever
     * running NameNode reported the largest total since this object was built. For example, totals
     * of 100 then 120 keep the second NameNode's values, and a later 110 replaces nothing.
     */
    private static class HdfsStatus {
        public final ReadOnlyServiceDescriptor service;
        public Long capacity;
        public Long capacityUsed;
        public Long capacityUsedNonHdfs;
        /**
         * Holds the last non-null result any NameNode's MXBean returned. addWriteEntries passes
         * the same value to every name service's record.
         */
        public HdfsEcWithTopologyResult verifyECWithTopologyResult;

        public HdfsStatus(ReadOnlyServiceDescriptor service) {
            Preconditions.checkNotNull(service);

            this.service = service;
        }
    }

    /**
     * Stores information that the NameNodes report about a DataNode.
     */
    static class DataNodeStatus {
        // Static role/service/host information
        public final ReadOnlyRoleDescriptor role;
        public final ReadOnlyServiceDescriptor service;
        public final ReadOnlyHostDescriptor host;
        /**
         * Configured dfs_datanode_port as a string. updateDataNodesForNameNode compares it against
         * the port a NameNode reports for a live DataNode.
         */
        public final String port;

        // Whether this DataNode is connected to each known NameNode. Indexed by the NameNode
        // hostname.
        public final Map<String, SlaveMasterConnectivity> connectivity;

        // Metadata drawn from the live DataNode information reported by the running NameNodes.
        // Capacity values are taken from the NameNode with the smallest last contact time.
        public Long capacity;
        public Long capacityUsed;
        public Long capacityUsedNonHdfs;
        /**
         * lastContact value of the NameNode report that supplied the three capacity fields. It is
         * never reset, so a later report replaces them only with a strictly smaller contact time
         * than any accepted before.
         */
        public Long contactTimeForCapacityValues;
        /**
         * Overwritten by every running NameNode that lists this DataNode as live, so the last such
         * NameNode in iteration order wins.
         */
        public Long numBlocks;

        public DataNodeStatus(ReadOnlyScmDescriptorPlus cluster, ReadOnlyRoleDescriptor role, Set<String> nameNodeHostnames) {
            Preconditions.checkNotNull(cluster);
            Preconditions.checkNotNull(role);

            this.role = role;
            this.service = cluster.getService(role);
            this.host = cluster.getHost(role);
            this.port = cluster.getConfigForRole(role.getName(), "HDFS", role.getRoleType(), cluster.getVersion(role),
                    "dfs_datanode_port");
            // One entry per NameNode hostname collected by the outer constructor. Each starts
            // UNKNOWN, so the DataNode counts in the unknown tally until some NameNode's report
            // changes it.
            this.connectivity = Maps.newHashMap();
            for (String nameNodeHostname : nameNodeHostnames) {
            	this.connectivity.put(nameNodeHostname, SlaveMasterConnectivity.UNKNOWN);
            }
        }

        /**
         * Only the DATANODE role type gets a map. Any other type throws
         * UnsupportedOperationException, which propagates out of addWriteEntries after earlier
         * entries have already been appended to the caller's list.
         */
        ImmutableMap<DataNodeMetric, MetricEnum> getMetricMapForDataNode() {
            if (role.getRoleType().equals("DATANODE")) {
                return DataNodeMetric.getDataNodeMetrics(MetricSchema.getCurrentSchema());
            } else {
                throw new UnsupportedOperationException("Unsupported datanode roletype " + role.getRoleType());
            }
        }
    }

    /**
     * Block and file counts for one name service. They are taken from the NameNode that is active,
     * or from the first NameNode with metrics while the counts are still unset.
     */
    private static class NameServiceStatus {

        public Long totalBlocks;
        public Long corruptBlocks;
        public Long missingBlocks;
        public Long underReplicatedBlocks;
        public Long pendingDeletionBlocks;
        public Long excessBlocks;
        public Long expiredHeartbeats;
        public Long totalLoad;
        public Long pendingReplicationBlocks;
        public Long scheduledReplicationBlocks;
        public Long blockCapacity;
        public Long totalFiles;
    }

    /**
     * Stores information that we derive from the NameNode about a NameNode.
     */
    @VisibleForTesting
    static class NameNodeStatus {
        // Static role/service/host information
        public final ReadOnlyRoleDescriptor role;
        public final ReadOnlyServiceDescriptor service;
        public final ReadOnlyHostDescriptor host;
        /**
         * Computed once at construction, so it stays fixed for this object's lifetime. When true,
         * DataNodes this NameNode does not list are marked NOT_CONNECTED_MASTER_RECENTLY_STARTED,
         * which addWriteEntries leaves out of every connectivity count.
         */
        public final boolean inStartupTolerance;

        // Metadata drawn from the NameNode's NameNodeMXBean. This data is updated from any poll
        // that had the role in the running state.
        public NameNodeSafeModeStatus safeModeStatus;

        // Metadata drawn from the NameNode's FSNameSystemMetrics. This data is updated from any poll 
        // that had the role in the running state.
        public NameNodeHAState haState;
        public HdfsUpgradeStatus upgradeStatus;
        public HdfsRollingUpgradeStatus rollingUpgradeStatus;
        public Integer liveNodes;
        public Integer deadNodes;
        /**
         * Sizes of the live, dead and decommissioning DataNode collections from the MXBean. All
         * three are set to 0 while the NameNode is not running.
         */
        public Integer decomissioningNodes;

        // Journal transactions, checkpoints and name directories
        public Long journalTransactionLastAppliedOrWrittenTxId;
        public Long journalTransactionMostRecentCheckpointTxId;
        /**
         * Stored for every NameNode whose metrics are available, but addWriteEntries writes the
         * two checkpoint values only for a NameNode whose HA state is ACTIVE.
         */
        public Duration timeSinceLastCheckpoint;
        public Long transactionsSinceLastCheckpoint;
        /**
         * Keyed by directory path. Reported directories missing from the configuration are added,
         * and no entry is ever removed, so each known directory gets its own time-series entry on
         * every write.
         */
        public Map<String, DirectoryStatus> nameDirStatuses;

        public NameNodeStatus(ReadOnlyScmDescriptorPlus cluster, ReadOnlyRoleDescriptor role, Release serviceVersion) {
            Preconditions.checkNotNull(role);

            // Every enum field starts at UNKNOWN because addWriteEntries reads their value fields
            // without null checks, including before any update call.
            this.safeModeStatus = NameNodeSafeModeStatus.UNKNOWN;
            this.haState = NameNodeHAState.UNKNOWN;
            this.upgradeStatus = HdfsUpgradeStatus.UNKNOWN;
            this.rollingUpgradeStatus = HdfsRollingUpgradeStatus.UNKNOWN;
            this.role = role;
            this.service = cluster.getService(role);
            this.host = cluster.getHost(role);
            this.inStartupTolerance = cluster.inStartupTolerance(role, HdfsThresholdConstants.NAMENODE_STARTUP_TOLERANCE_NAME, HdfsThresholdConstants.NAMENODE_STARTUP_TOLERANCE_DEFAULT);

            // Name directories are unknown until the NameNode reports them.
            this.nameDirStatuses = Maps.newHashMap();
            // Seeds the map from the configured name directories for this role and service
            // version, so they are written as UNKNOWN until the NameNode reports them.
            for (String nameDirectory : ConfigUtilities.getNameNodeNameDirectories(cluster, role.getName(), serviceVersion)) {
                this.nameDirStatuses.put(nameDirectory, DirectoryStatus.UNKNOWN);
            }
        }
    }

    /**
     * Stores information about a given JournalNode.
     */
    @VisibleForTesting
    protected static class JournalNodeStatus {
        // Static role/service/host informaton
        public final ReadOnlyRoleDescriptor role;
        public final ReadOnlyServiceDescriptor service;
        public final ReadOnlyHostDescriptor host;

        // Metadata drawn from the active NameNode's IPC logger channels. This data is updated
        // from any poll that saw an active NameNode.
        public JournalNodeSyncStatus syncStatus;
        /**
         * Lag and queue values are copied from the active NameNode's logger channel. They may be
         * null, and a JournalNode whose channel is never seen keeps null and writes none of them.
         */
        public Long queuedEditsSize;
        public Long lagTimeMillis;
        public Long currentLagTxns;

        public JournalNodeStatus(ReadOnlyScmDescriptorPlus cluster, ReadOnlyRoleDescriptor role) {
            Preconditions.checkNotNull(cluster);
            Preconditions.checkNotNull(role);

            this.role = role;
            this.service = cluster.getService(role);
            this.host = cluster.getHost(role);
            // Stays UNKNOWN until an active NameNode reports a channel for this JournalNode, or
            // until an update sees no active and no unknown-state NameNode.
            this.syncStatus = JournalNodeSyncStatus.UNKNOWN;
        }
    }

    private final HdfsStatus hdfsStatus;
    /**
     * Keyed by name service name. NameNodes that share a name service, such as an HA pair, share
     * one entry.
     */
    private final Map<String, NameServiceStatus> nameServicesStatus = Maps.newHashMap();
    /**
     * These stores are filled with both IP address and hostname.
     * updateJournalNodesFromActiveNameNode tries the IP first and then the hostname; the DataNode
     * and NameNode lookups use the hostname only.
     */
    private final IpAndHostnameKeyedStore<NameNodeStatus> nameNodesStatus = new IpAndHostnameKeyedStore<NameNodeStatus>();
    private final IpAndHostnameKeyedStore<DataNodeStatus> dataNodesStatus = new IpAndHostnameKeyedStore<DataNodeStatus>();
    @VisibleForTesting
    protected final IpAndHostnameKeyedStore<JournalNodeStatus> journalNodesStatus = new IpAndHostnameKeyedStore<JournalNodeStatus>();
    /**
     * Passed unchanged to the master role status record for every NameNode on each write.
     */
    private final Duration masterStatusDetectionWindow;

    public HdfsPolledStatus(ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor service) {
        Preconditions.checkNotNull(cluster);
        Preconditions.checkNotNull(service);

        this.hdfsStatus = new HdfsStatus(service);

        // Collects NameNode hostnames first, so every DataNode built below gets one connectivity
        // entry per NameNode.
        final Set<String> nameNodeHostnames = Sets.newHashSet();
        for (ReadOnlyRoleDescriptor nameNode : ReadOnlyScmDescriptorPlus.getRolesByType(service, "NAMENODE")) {
            // Every role's host id must be present in the cluster's host map, since the result is
            // dereferenced at once.
            ReadOnlyHostDescriptor host = cluster.getHosts().get(nameNode.getHostId());
            NameNodeStatus nameNodeStatus = new NameNodeStatus(cluster, nameNode, service.getServiceVersion());
            nameNodesStatus.put(host.getIpAddress(), host.getName(), nameNodeStatus);
            nameNodeHostnames.add(host.getName());

            String nameServiceName = cluster.getNameServiceName(nameNode);
            // Creates a name-service entry only for the first NameNode naming it; later NameNodes
            // of the same name service reuse it.
            if (!nameServicesStatus.containsKey(nameServiceName)) {
                nameServicesStatus.put(nameServiceName, new NameServiceStatus());
            }
        }

        for (ReadOnlyRoleDescriptor dataNode : ReadOnlyScmDescriptorPlus.getRolesByType(service, "DATANODE")) {
            ReadOnlyHostDescriptor host = cluster.getHosts().get(dataNode.getHostId());
            dataNodesStatus.put(host.getIpAddress(), host.getName(), new DataNodeStatus(cluster, dataNode, nameNodeHostnames));
        }

        for (ReadOnlyRoleDescriptor journalNode : ReadOnlyScmDescriptorPlus.getRolesByType(service, "JOURNALNODE")) {
            ReadOnlyHostDescriptor host = cluster.getHosts().get(journalNode.getHostId());
            journalNodesStatus.put(host.getIpAddress(), host.getName(), new JournalNodeStatus(cluster, journalNode));
        }

        this.masterStatusDetectionWindow = cluster.getMasterStatusDetectionWindow(service);
    }

    /**
     * Stores information from the NameNode for a given NameNode.
     */
    @VisibleForTesting
    static class NameNodeInfo {
        final NameNodeMXBeanWrapper nameNodeMXBean;
        final FsNamesystemMXBeanWrapper fsNamesystemMXBean;
        final FsNamesystemMetricsWrapper fsNamesystemMetrics;
        /**
         * Must be non-null whenever the metrics report ACTIVE, because
         * updateJournalNodesFromActiveNameNode iterates it without a check.
         */
        final Set<IPCLoggerChannelWrapper> ipcLoggerChannels;

        public NameNodeInfo(NameNodeMXBeanWrapper nameNodeMXBean, 
                            FsNamesystemMXBeanWrapper fsNamesystemMXBean,
                            FsNamesystemMetricsWrapper fsNamesystemMetrics,
                            Set<IPCLoggerChannelWrapper> ipcLoggerChannels) {
            this.nameNodeMXBean = nameNodeMXBean;
            this.fsNamesystemMetrics = fsNamesystemMetrics;
            this.fsNamesystemMXBean = fsNamesystemMXBean;
            this.ipcLoggerChannels = ipcLoggerChannels;
        }
    }

    /**
     * Update the provided maps by updating information from each NameNode.
     *
     * @param cluster the descriptor that provides cluster information
     * @param runningNameNodes a map from the NameNode's role identifier to the
     *                         NameNodeInfo for each NameNode that is in the
     *                         running state
     * @param nonRunningNameNodes a set of NameNode role identifiers that are
     *                            not in the running state
     */
    public void update(ReadOnlyScmDescriptorPlus cluster, Map<ReadOnlyRoleDescriptor, NameNodeInfo> runningNameNodes, Set<ReadOnlyRoleDescriptor> nonRunningNameNodes) {
        Preconditions.checkNotNull(cluster);
        Preconditions.checkNotNull(runningNameNodes);
        Preconditions.checkNotNull(nonRunningNameNodes);

        // These flags decide whether JournalNodes are marked NO_ACTIVE_NAMENODE at the end. That
        // happens only if no running NameNode was ACTIVE and none lacked metrics or reported an
        // unlisted HA state. A null HA state sets neither flag. Example: one NameNode STANDBY and
        // one stopped gives false and false, so JournalNodes become NO_ACTIVE_NAMENODE. A running
        // NameNode without metrics sets the second flag, so the JournalNodes keep their previous
        // poll's values.
        boolean sawActiveNameNode = false;
        boolean sawUnknownHAStateNameNode = false;
        for (Map.Entry<ReadOnlyRoleDescriptor, NameNodeInfo> entry : runningNameNodes.entrySet()) {
            final ReadOnlyRoleDescriptor nameNode = entry.getKey();
            final NameNodeInfo info = entry.getValue();

            final String nameNodeHostname = cluster.getHostname(nameNode);
            // Every key in runningNameNodes must be a NameNode of the service given to the
            // constructor, because this lookup and the name-service lookup below are dereferenced
            // without null checks.
            final NameNodeStatus nameNodeStatus = nameNodesStatus.get(nameNodeHostname);

            final String nameServiceName = cluster.getNameServiceName(nameNode);
            final NameServiceStatus nameServiceStatus = nameServicesStatus.get(nameServiceName);

            // Update DataNode connectivity as seen by this NameNode.
            updateDataNodesForNameNode(nameNodeHostname, nameNode, nameNodeStatus, info);
            if (info.fsNamesystemMetrics != null) {
                FsNamesystemMetricsWrapper.HAState haState = info.fsNamesystemMetrics.getHAState();
                if (haState != null) {
                    switch (haState) {
                        case INITIALIZING:
                            nameNodeStatus.haState = NameNodeHAState.INITIALIZING;
                            break;
                        case ACTIVE:
                            nameNodeStatus.haState = NameNodeHAState.ACTIVE;
                            // JournalNode sync and lag are taken only from an ACTIVE NameNode. If
                            // two report ACTIVE in one poll, the later one in iteration order
                            // overwrites the values.
                            updateJournalNodesFromActiveNameNode(info);
                            sawActiveNameNode = true;
                            break;
                        case STANDBY:
                            nameNodeStatus.haState = NameNodeHAState.STANDBY;
                            break;
                        // Any other HA constant is treated like missing metrics, which keeps
                        // JournalNode statuses from being marked as having no active NameNode.
                        default:
                            sawUnknownHAStateNameNode = true;
                            break;
                    }
                }

                // Checkpoint values are overwritten on every poll with metrics, even for standby
                // NameNodes. They are written out only while the state is ACTIVE.
                nameNodeStatus.timeSinceLastCheckpoint = info.fsNamesystemMetrics.getTimeSinceLastCheckpoint();
                nameNodeStatus.transactionsSinceLastCheckpoint = info.fsNamesystemMetrics.getTransactionsSinceLastCheckpoint();

            } else {
                // If we don't have haState information from this NameNode,
                // conservatively assume we saw one with unknown HA state. No
                // need to return in the middle of this method.
                sawUnknownHAStateNameNode = true;
            }

            // Pull out metrics from name node mx bean.
            if (info.nameNodeMXBean != null) {
                nameNodeStatus.safeModeStatus = info.nameNodeMXBean.inSafeMode()
                        ? NameNodeSafeModeStatus.IN_SAFE_MODE
                        : NameNodeSafeModeStatus.NOT_IN_SAFE_MODE;

                // Keeps the capacity triple of the NameNode reporting the largest total. The first
                // report with space information is always taken, because the stored capacity
                // starts null.
                if (info.nameNodeMXBean.hasSpaceInformation() &&
                        (hdfsStatus.capacity == null || info.nameNodeMXBean.getTotal() > hdfsStatus.capacity)) {

                    hdfsStatus.capacity = info.nameNodeMXBean.getTotal();
                    hdfsStatus.capacityUsed = info.nameNodeMXBean.getUsed();
                    hdfsStatus.capacityUsedNonHdfs = info.nameNodeMXBean.getNonDfsUsedSpace();
                }
                HdfsEcWithTopologyResult verifyECWithTopologyResult = info.nameNodeMXBean.getVerifyECWithTopologyResult();

                // A null result leaves the earlier value in place rather than clearing it.
                if (verifyECWithTopologyResult != null) {
                    hdfsStatus.verifyECWithTopologyResult = verifyECWithTopologyResult;
                }

                // Uses this iteration's HA state, set just above. Counts from an ACTIVE NameNode
                // always win; a non-active NameNode fills them only while totalBlocks is still
                // null. Example: a standby seen first fills the counts, then the active one
                // overwrites them; in the next poll the standby changes nothing. Because this sits
                // inside the MXBean check, a NameNode without an MXBean never supplies counts.
                if (info.fsNamesystemMetrics != null && (nameNodeStatus.haState == NameNodeHAState.ACTIVE || nameServiceStatus.totalBlocks == null)) {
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

                nameNodeStatus.liveNodes = info.nameNodeMXBean.getLiveDataNodes().size();
                nameNodeStatus.deadNodes = info.nameNodeMXBean.getDeadDataNodes().size();
                nameNodeStatus.decomissioningNodes = info.nameNodeMXBean.getDecomissioningDataNodes().size();
                
                // Reads whether the upgrade is finalized from the MXBean. A null rolling-upgrade
                // status below is read as FINALIZED and any non-null value as NOT_FINALIZED.
                nameNodeStatus.upgradeStatus = info.nameNodeMXBean.isUpgradeFinalized()
                        ? HdfsUpgradeStatus.FINALIZED
                        : HdfsUpgradeStatus.NOT_FINALIZED;
                nameNodeStatus.rollingUpgradeStatus = (info.nameNodeMXBean.getRollingUpgradeStatus()) == null
                        ? HdfsRollingUpgradeStatus.FINALIZED
                        : HdfsRollingUpgradeStatus.NOT_FINALIZED;

                // Add names of failed and active directories. Ignore reported disabled directories.
                for (String failedNameDirectory : info.nameNodeMXBean.getFailedNameDirectories()) {
                    // Failed directories are written before active ones, so a path reported in
                    // both lists ends up ACTIVE. Directories in neither list keep their previous
                    // status, for example ROLE_NOT_RUNNING from an earlier stop.
                    nameNodeStatus.nameDirStatuses.put(failedNameDirectory, DirectoryStatus.FAILED);
                }
                for (String activeNameDirectory : info.nameNodeMXBean.getActiveNameDirectories()) {
                    nameNodeStatus.nameDirStatuses.put(activeNameDirectory, DirectoryStatus.ACTIVE);
                }

                Long lastAppliedOrWrittenTxId = info.nameNodeMXBean.getJournalTransactionLastAppliedOrWrittenTxId();
                // A null transaction id keeps the previous value, so the last reported id is
                // written again until replaced.
                if (lastAppliedOrWrittenTxId != null) {
                    nameNodeStatus.journalTransactionLastAppliedOrWrittenTxId = lastAppliedOrWrittenTxId;
                }
                Long mostRecentCheckpointTxId = info.nameNodeMXBean.getJournalTransactionMostRecentCheckpointTxId();
                if (mostRecentCheckpointTxId != null) {
                    nameNodeStatus.journalTransactionMostRecentCheckpointTxId = mostRecentCheckpointTxId;
                }
            }
        }

        // For a stopped NameNode, its status fields are reset here and each DataNode's
        // connectivity to it is set to MASTER_NOT_RUNNING. Journal transaction ids, checkpoint
        // values and upgrade statuses are left as they were.
        for (ReadOnlyRoleDescriptor nameNode : nonRunningNameNodes) {
            String nameNodeHostname = cluster.getHostname(nameNode);
            NameNodeStatus nameNodeStatus = nameNodesStatus.get(nameNodeHostname);
            nameNodeStatus.safeModeStatus = NameNodeSafeModeStatus.NOT_IN_SAFE_MODE;
            nameNodeStatus.liveNodes = 0;
            nameNodeStatus.deadNodes = 0;
            nameNodeStatus.decomissioningNodes = 0;  // XXX Should we instead do DFSAdmin report?
            nameNodeStatus.haState = NameNodeHAState.NOT_RUNNING;
            // Replacing values of existing keys does not change the map's structure, so putting
            // inside this key-set loop does not trigger a ConcurrentModificationException.
            for (String nameDirectory : nameNodeStatus.nameDirStatuses.keySet()) {
                nameNodeStatus.nameDirStatuses.put(nameDirectory, DirectoryStatus.ROLE_NOT_RUNNING);
            }
            updateDataNodesForNonRunningNameNode(nameNodeHostname);
        }

        // Handle updating the journal nodes if we don't have an updated
        // active-NN.
        if (!sawActiveNameNode && !sawUnknownHAStateNameNode) {
            for (JournalNodeStatus journalNodeStatus : journalNodesStatus.values()) {
                journalNodeStatus.syncStatus = JournalNodeSyncStatus.NO_ACTIVE_NAMENODE;
            }
        }
    }

    /**
     * Reads the state built by update without changing it. It appends, in order, each NameNode's
     * entry and its directory entries, then DataNode, JournalNode and name-service entries, to
     * bulkVals, and sets Kaiser records as it goes.
     */
    public void addWriteEntries(final TimeSeriesStore tstore, final Instant instant,
                            final List<TimeSeriesDataStore.WriteEntry<MetricEnum>> bulkVals) {
        // Name Nodes
        boolean haveActiveNameNode = false;
        // Computed in a first pass so every NameNode's master status record below gets the same
        // have-active flag, whatever the iteration order.
        for (NameNodeStatus status : nameNodesStatus.values()) {
            if (status.haState == NameNodeHAState.ACTIVE) {
                haveActiveNameNode = true;
                break;
            }
        }
        for (final NameNodeStatus status : this.nameNodesStatus.values()) {
            // Update master role status and rolling upgrade records
            KaiserSubjectRecordFactory.setMasterRoleStatusValue(status.role.getName(),
                    status.haState.value, haveActiveNameNode, masterStatusDetectionWindow,
                    NameNodeHAState.UNKNOWN.value);
            KaiserSubjectRecordFactory.setNameNodeRolingUpgradeStatus(
                    status.role.getName(), status.rollingUpgradeStatus);

            final TimeSeriesMetadataStore.TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateRole(tstore, status.role, status.service, status.host);
            final Map<MetricEnum, Double> metrics = Maps.newHashMap();

            // Safe mode and upgrade status are always written, because both start UNKNOWN and are
            // never set to null.
            metrics.put(MetricEnum.HDFS_SAFE_MODE, (double) status.safeModeStatus.value);
            metrics.put(MetricEnum.HDFS_UPGRADE_STATUS, (double) status.upgradeStatus.value);
            if (status.liveNodes != null) {
                metrics.put(MetricEnum.LIVE_DATANODES, (double) status.liveNodes);
            }
            if (status.deadNodes != null) {
                metrics.put(MetricEnum.DEAD_DATANODES, (double) status.deadNodes);
            }
            if (status.decomissioningNodes != null) {
                metrics.put(MetricEnum.DECOMMISSIONING_DATANODES, (double) status.decomissioningNodes);
            }

            // Checkpoint lag is written only for the ACTIVE NameNode, although update stores it
            // for every NameNode with metrics.
            if (status.haState == NameNodeHAState.ACTIVE) {
                if (status.timeSinceLastCheckpoint != null) {
                    metrics.put(MetricEnum.NN_TIME_SINCE_LAST_CHECKPOINT, (double)status.timeSinceLastCheckpoint.getStandardSeconds());
                }
                if (status.transactionsSinceLastCheckpoint != null) {
                    metrics.put(MetricEnum.TRANSACTIONS_SINCE_LAST_CHECKPOINT, (double)status.transactionsSinceLastCheckpoint);
                }
            }

            if (status.journalTransactionLastAppliedOrWrittenTxId != null) {
                metrics.put(MetricEnum.JOURNAL_TRANSACTION_LAST_APPLIED_OR_WRITTEN_TXID,
                        (double)status.journalTransactionLastAppliedOrWrittenTxId);
            }
            if (status.journalTransactionMostRecentCheckpointTxId != null) {
                metrics.put(MetricEnum.JOURNAL_TRANSACTION_MOST_RECENT_CHECKPOINT_TXID,
                        (double)status.journalTransactionMostRecentCheckpointTxId);
            }

            // Write entries for NameNode directory statuses.
            int numFailedNameDirectories = 0;
            // Each directory gets its own entity and a DIRECTORY_STATUS entry while failures are
            // counted. Example: /a ACTIVE and /b FAILED give two directory entries and
            // NN_NUM_DIRECTORY_FAILURES of 1.
            for (Map.Entry<String, DirectoryStatus> directoryEntry : status.nameDirStatuses.entrySet()) {
                String nameDirectory = directoryEntry.getKey();
                DirectoryStatus directoryStatus = directoryEntry.getValue();
                if (directoryStatus == DirectoryStatus.FAILED) {
                    numFailedNameDirectories++;
                }

                TimeSeriesMetadataStore.TimeSeriesEntity directoryEntity = TimeSeriesEntityBuilder.getOrCreateRoleDirectory(tstore, nameDirectory, status.role.getName());
                bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(directoryEntity,
                            instant,
                            ImmutableMap.of(MetricEnum.DIRECTORY_STATUS, Double.valueOf(directoryStatus.value))));
            }
            // Written even when zero, so a cleared failure shows up as 0 rather than as a missing
            // point.
            metrics.put(MetricEnum.NN_NUM_DIRECTORY_FAILURES, (double) numFailedNameDirectories);

            bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(entity, instant, metrics));
        }
        // Data Nodes
        for (DataNodeStatus status : dataNodesStatus.values()) {
            TimeSeriesMetadataStore.TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateRole(tstore, status.role, status.service, status.host);
            Map<MetricEnum, Double> metrics = Maps.newHashMap();

            Map<DataNodeMetric, MetricEnum> metricsToWrite = status.getMetricMapForDataNode();
            // A DataNode with no metric map is skipped entirely after a throttled warning, so it
            // gets no capacity, block or connectivity values this cycle.
            if (null == metricsToWrite) {
                THROTTLING_LOGGER.warn("Could not find metrics for datanode: {}", status.role.getName());
                continue;
            }

            // Capacity is written only when all three values came from the same accepted NameNode
            // report.
            if (status.capacity != null && status.capacityUsed != null &&
                    status.capacityUsedNonHdfs != null) {
                metrics.put(MetricEnum.DFS_CAPACITY, (double) status.capacity);
                metrics.put(MetricEnum.DFS_CAPACITY_USED, (double) status.capacityUsed);
                metrics.put(MetricEnum.DFS_CAPACITY_USED_NON_HDFS, (double) status.capacityUsedNonHdfs);
            }

            if (status.numBlocks != null) {
                // The block metric is looked up in the schema-specific map returned for this
                // DataNode's role type rather than used directly.
                metrics.put(metricsToWrite.get(DataNodeMetric.BLOCKS_TOTAL), (double) status.numBlocks);
            }

            int unknownCount = 0;
            int connectedCount = 0;
            int notConnectedCount = 0;
            // Example with three NameNodes reporting CONNECTED,
            // NOT_CONNECTED_MASTER_RECENTLY_STARTED and MASTER_NOT_RUNNING: good 1, bad 0, unknown
            // 0. Any constant not listed counts as unknown.
            for (SlaveMasterConnectivity c : status.connectivity.values()) {
                switch (c) {
                case CONNECTED:
                    connectedCount++;
                    break;
                case UNKNOWN:
                    unknownCount++;
                    break;
                case NOT_CONNECTED:
                    notConnectedCount++;
                    break;
                case MASTER_NOT_RUNNING:
                    // We ignore NNs that are not running or were recently started
                    // when computing the number of connected nodes.
                case NOT_CONNECTED_MASTER_RECENTLY_STARTED:
                    break;
                default:
                    unknownCount++;
                    break;
                }
            }

            // All three counts are always written, zeros included.
            metrics.put(metricsToWrite.get(DataNodeMetric.DATANODE_NAMENODE_CONNECTIONS_UNKNOWN), (double) unknownCount);
            metrics.put(metricsToWrite.get(DataNodeMetric.DATANODE_NAMENODE_CONNECTIONS_GOOD), (double) connectedCount);
            metrics.put(metricsToWrite.get(DataNodeMetric.DATANODE_NAMENODE_CONNECTIONS_BAD), (double) notConnectedCount);

            bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(entity, instant, metrics));
        }
        // Journal Nodes
        for (JournalNodeStatus status : journalNodesStatus.values()) {
            // Sets each JournalNode's sync record from the status left by update, which may be
            // UNKNOWN if no active NameNode has ever listed this node.
            KaiserSubjectRecordFactory.setJournalNodeSyncStatus(status.role.getName(), status.syncStatus);

            TimeSeriesMetadataStore.TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateRole(tstore, status.role, status.service, status.host);
            Map<MetricEnum, Double> metrics = Maps.newHashMap();
            // Lag values are never cleared, so the last values taken from an active NameNode are
            // written again until a later channel report replaces them.
            if (status.currentLagTxns != null) {
                metrics.put(MetricEnum.CURRENT_LAG_TXNS_NAMENODE, (double) status.currentLagTxns);
            }
            if (status.lagTimeMillis != null) {
                metrics.put(MetricEnum.LAG_TIME_MILLIS, (double) status.lagTimeMillis);
            }
            if (status.queuedEditsSize != null) {
                metrics.put(MetricEnum.QUEUED_EDITS_SIZE, (double) status.queuedEditsSize);
            }

            bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(entity, instant, metrics));
        }
        // Namespaces
        for (Map.Entry<String, NameServiceStatus> entry : nameServicesStatus.entrySet()) {
            String nameServiceName = entry.getKey();
            NameServiceStatus nameServiceStatus = entry.getValue();
            Map<MetricEnum, Double> metrics = Maps.newHashMap();

            // The time-series id combines the HDFS service name with the name service name, giving
            // one service entity per name service.
            String nameServiceID = ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName(hdfsStatus.service.getName(), nameServiceName);

            TimeSeriesMetadataStore.TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateService(tstore,
                    nameServiceID, hdfsStatus.service.getDisplayName(),
                    "HDFS", hdfsStatus.service.getClusterId());

            // Update the ecs without topology HDFS activity record status
            KaiserSubjectRecordFactory.setEcWithTopologyResult(nameServiceID, hdfsStatus.verifyECWithTopologyResult);

            // The service-wide capacity, not a per-name-service figure, is written to every name
            // service entity, so two name services get identical DFS capacity values.
            if (hdfsStatus.capacity != null && hdfsStatus.capacityUsed != null &&
                    hdfsStatus.capacityUsedNonHdfs != null) {
                metrics.put(MetricEnum.DFS_CAPACITY, (double) hdfsStatus.capacity);
                metrics.put(MetricEnum.DFS_CAPACITY_USED, (double) hdfsStatus.capacityUsed);
                metrics.put(MetricEnum.DFS_CAPACITY_USED_NON_HDFS, (double) hdfsStatus.capacityUsedNonHdfs);
            }

            if (nameServiceStatus.totalBlocks != null) {
                metrics.put(MetricEnum.BLOCKS_TOTAL, (double) nameServiceStatus.totalBlocks);
            }
            if (nameServiceStatus.missingBlocks != null) {
                metrics.put(MetricEnum.MISSING_BLOCKS, (double) nameServiceStatus.missingBlocks);
            }
            if (nameServiceStatus.corruptBlocks != null) {
                metrics.put(MetricEnum.BLOCKS_WITH_CORRUPT_REPLICAS, (double) nameServiceStatus.corruptBlocks);
            }
            if (nameServiceStatus.underReplicatedBlocks != null) {
                metrics.put(MetricEnum.UNDER_REPLICATED_BLOCKS, (double) nameServiceStatus.underReplicatedBlocks);
            }
            if (nameServiceStatus.pendingDeletionBlocks != null) {
                metrics.put(MetricEnum.PENDING_DELETION_BLOCKS, (double) nameServiceStatus.pendingDeletionBlocks);
            }
            if (nameServiceStatus.excessBlocks != null) {
                metrics.put(MetricEnum.EXCESS_BLOCKS, (double) nameServiceStatus.excessBlocks);
            }
            if (nameServiceStatus.expiredHeartbeats != null) {
                metrics.put(MetricEnum.EXPIRED_HEARTBEATS, (double) nameServiceStatus.expiredHeartbeats);
            }
            if (nameServiceStatus.totalLoad != null) {
                // The NameNode's total load is stored under the XCEIVERS metric.
                metrics.put(MetricEnum.XCEIVERS, (double) nameServiceStatus.totalLoad);
            }
            if (nameServiceStatus.pendingReplicationBlocks != null) {
                metrics.put(MetricEnum.PENDING_REPLICATION_BLOCKS, (double) nameServiceStatus.pendingReplicationBlocks);
            }
            if (nameServiceStatus.scheduledReplicationBlocks != null) {
                metrics.put(MetricEnum.SCHEDULED_REPLICATION_BLOCKS, (double) nameServiceStatus.scheduledReplicationBlocks);
            }
            if (nameServiceStatus.blockCapacity != null) {
                metrics.put(MetricEnum.BLOCK_CAPACITY, (double) nameServiceStatus.blockCapacity);
            }
            if (nameServiceStatus.totalFiles != null) {
                metrics.put(MetricEnum.FILES_TOTAL, (double) nameServiceStatus.totalFiles);
            }

            bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(entity, instant, metrics));
        }
    }

    /**
     * Used when the active NameNode has been found. This method takes the
     * information from the IpcLoggerChannel to update the JournalNodes'
     * sync status with the NameNode.
     */
    @VisibleForTesting
    void updateJournalNodesFromActiveNameNode(NameNodeInfo nameNodeInfo) {
        // Update each known journal node from its logger channel
        for (IPCLoggerChannelWrapper ipcLoggerChannelWrapper: nameNodeInfo.ipcLoggerChannels) {
            // The logger channel can carry either address form, so the IP is tried first and the
            // hostname second.
            JournalNodeStatus status = journalNodesStatus.get(ipcLoggerChannelWrapper.getIpAddress());

            if (status == null) {
                status = journalNodesStatus.get(ipcLoggerChannelWrapper.getHostname());
            }

            if (status == null) {
                // A channel that matches no known JournalNode is logged with both its IP and
                // hostname, and skipped.
                THROTTLING_LOGGER.warn("Unknown JournalNode: " + ipcLoggerChannelWrapper.getIpAddress() + "/" +
                        ipcLoggerChannelWrapper.getHostname());
                continue;
            }

            // A null out-of-sync flag keeps the previous sync status, although the three lag
            // values below are still overwritten, possibly with null.
            if (ipcLoggerChannelWrapper.isOutOfSync() != null) {
              if (ipcLoggerChannelWrapper.isOutOfSync()) {
                status.syncStatus = JournalNodeSyncStatus.OUT_OF_SYNC;
              } else {
                status.syncStatus = JournalNodeSyncStatus.IN_SYNC;
              }
            }
            status.currentLagTxns = ipcLoggerChannelWrapper.getCurrentLagTxns();
            status.lagTimeMillis = ipcLoggerChannelWrapper.getLagTimeMillis();
            status.queuedEditsSize = ipcLoggerChannelWrapper.getQueuedEditsSize();
        }
    }

    /**
     * Updates connectivity for data nodes of a given name node, given the name
     * node's mx bean.
     */
    private void updateDataNodesForNameNode(String nameNodeHostname, ReadOnlyRoleDescriptor nameNode, NameNodeStatus nameNodeStatus, NameNodeInfo nameNodeInfo) {
        // This NN is not running, so all of the DNs that we know about are not
        // connected for capacity purposes. We will not get DataNodeMXBeans for
        // these DNs.
        if (!nameNode.getConfiguredStatus().generatesMetrics()) {
            // A NameNode whose configured status does not generate metrics is treated as stopped
            // for every DataNode, the same as updateDataNodesForNonRunningNameNode.
            for (DataNodeStatus status : dataNodesStatus.values()) {
                status.connectivity.put(nameNodeHostname, SlaveMasterConnectivity.MASTER_NOT_RUNNING);
            }
            return;
        }

        // This name node is running, but we can't collect MX bean information from this NN.
        if (nameNodeInfo.nameNodeMXBean == null) {
            // Without an MXBean the live list is unknown, so each DataNode keeps whatever
            // connectivity to this NameNode it had after the previous poll.
            return;
        }

        // We default all of the DataNodes to be not connected, and then go
        // through and link each of the DataNodes with this NameNode.
        for (DataNodeStatus status : dataNodesStatus.values()) {
            // Resets every DataNode to not connected before applying the live list, so a DataNode
            // that drops off the list stops counting as connected. During the NameNode's startup
            // tolerance the reset uses a value that addWriteEntries does not count.
            status.connectivity.put(nameNodeHostname, nameNodeStatus.inStartupTolerance ?
                    SlaveMasterConnectivity.NOT_CONNECTED_MASTER_RECENTLY_STARTED :
                    SlaveMasterConnectivity.NOT_CONNECTED);
        }

      // For each live data node that this NN reports, make sure that NN is
      // marked as connected. Also collect some capacity info for the Data Node.
      for (Map.Entry<String, NameNodeMXBeanWrapper.LiveDataNode> entry : nameNodeInfo.nameNodeMXBean.getLiveDataNodes().entrySet()) {
          // Splits the live-node key into hostname and optional port. Lookup is by hostname only,
          // and the port is checked afterwards.
          final NameNodeMXBeanWrapper.HostAndPortStrings hostAndPortStrings = nameNodeInfo.nameNodeMXBean.parseNodeIdentifier(entry.getKey());
          final NameNodeMXBeanWrapper.LiveDataNode dataNode = entry.getValue();

          DataNodeStatus status = dataNodesStatus.get(hostAndPortStrings.hostname);
          if (status == null) {
              THROTTLING_LOGGER.warn("Unknown DataNode: " + hostAndPortStrings.toString());
              continue;
          }

          // The NameNode may not report port information, which is when we
          // would expect not to have a status.port. In that case, we'll match
          // the hostname. If the NameNode does report port information, then
          // the two should match.
          if (hostAndPortStrings.port != null && !StringUtils.equals(status.port, hostAndPortStrings.port)) {
              THROTTLING_LOGGER.warn("Unknown DataNode: " + hostAndPortStrings.toString());
              continue;
          }

          // Find the DataNodeStatus; update the information for the DataNode.
          status.connectivity.put(nameNodeHostname, SlaveMasterConnectivity.CONNECTED);

          // We can double-up on num blocks, but the information shouldn't be
          // much different. There's nothing we can do about this, since blocks are
          // (internally) attached to storage locations.
          status.numBlocks = dataNode.getNumBlocks();

          // Since capacity is not available on a per-block basis, set the capacity
          // values from the NN with the smallest last contact time.
          if (dataNode.hasSpaceInformation() &&
                  (status.contactTimeForCapacityValues == null ||
                  (dataNode.getLastContact() < status.contactTimeForCapacityValues))) {

              status.contactTimeForCapacityValues = dataNode.getLastContact();
              status.capacity = dataNode.getCapacity();
              status.capacityUsed = dataNode.getUsedSpace();
              status.capacityUsedNonHdfs = dataNode.getNonDfsUsedSpace();
          }
      }
    }

    /**
     * Update connectivity information for the data nodes whose name node is
     * not in the running state.
     */
    private void updateDataNodesForNonRunningNameNode(String nameNodeHostname) {
        // Every DataNode gets MASTER_NOT_RUNNING for this NameNode, which addWriteEntries leaves
        // out of all three connectivity counts.
        for (DataNodeStatus status : dataNodesStatus.values()) {
            status.connectivity.put(nameNodeHostname, SlaveMasterConnectivity.MASTER_NOT_RUNNING);
        }
    }
}
