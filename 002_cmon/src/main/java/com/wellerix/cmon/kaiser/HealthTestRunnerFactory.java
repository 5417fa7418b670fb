/*
 * Maps each health test descriptor to the runner that evaluates it. A class-initialization block
 * builds an immutable registry in stages: fixed entries for service-specific tests, then entries
 * generated by looping over the role types and service types from SubjectType, then the telemetry
 * ingest and export tests and the two metaserver count tests. The same block then registers one
 * creator by name in a mutable map. getRunner looks in the registry first and falls back to the
 * creators keyed by the descriptor's unique name, so registerCreator and deregisterCreator affect
 * only that fallback path.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.polling.hdfs.DataNodeMetric;
import com.wellerix.cmon.kaiser.auth.AuthLoginFailureRunner;
import com.wellerix.cmon.kaiser.auth.AuthTestDescriptors;
import com.wellerix.cmon.kaiser.cdsw.CdswTestDescriptors;
import com.wellerix.cmon.kaiser.generic.EntityStatusHealthRunner;
import com.wellerix.cmon.kaiser.hbase.HbaseTestDescriptors;
import com.wellerix.cmon.kaiser.hbase.MasterCanaryHealthRunner;
import com.wellerix.cmon.kaiser.hbase.MasterRITOverThresholdRunner;
import com.wellerix.cmon.kaiser.hbase.RegionServerCompactionQueueRunner;
import com.wellerix.cmon.kaiser.hbase.RegionServerConnectivityRunner;
import com.wellerix.cmon.kaiser.hbase.RegionServerFlushQueueRunner;
import com.wellerix.cmon.kaiser.hbase.RegionServerMemstoreSizeRunner;
import com.wellerix.cmon.kaiser.hbase.RegionServerStoreFileIndexRunner;
import com.wellerix.cmon.kaiser.hdfs.DataNodeBlockCountRunner;
import com.wellerix.cmon.kaiser.hdfs.DataNodeFreeSpaceRunner;
import com.wellerix.cmon.kaiser.hdfs.DataNodeHAConnectivityRunner;
import com.wellerix.cmon.kaiser.hdfs.DataNodeTransceiversUsageRunner;
import com.wellerix.cmon.kaiser.hdfs.DataNodeVolumeFailuresRunner;
import com.wellerix.cmon.kaiser.hdfs.HdfsBlocksWithCorruptReplicasRunner;
import com.wellerix.cmon.kaiser.hdfs.HdfsCanaryHealthRunner;
import com.wellerix.cmon.kaiser.hdfs.HdfsFreeSpaceRunner;
import com.wellerix.cmon.kaiser.hdfs.HdfsMissingBlocksRunner;
import com.wellerix.cmon.kaiser.hdfs.HdfsTestDescriptors;
import com.wellerix.cmon.kaiser.hdfs.HdfsThresholdConstants;
import com.wellerix.cmon.kaiser.hdfs.HdfsUnderReplicatedBlocksRunner;
import com.wellerix.cmon.kaiser.hdfs.JournalNodeFsyncLatencyRunner;
import com.wellerix.cmon.kaiser.hdfs.JournalNodeSyncStatusRunner;
import com.wellerix.cmon.kaiser.hdfs.NameNodeDirectoryFailuresRunner;
import com.wellerix.cmon.kaiser.hdfs.NameNodeHACheckpointAgeRunner;
import com.wellerix.cmon.kaiser.hdfs.NameNodeHadoopRpcLatencyRunner;
import com.wellerix.cmon.kaiser.hdfs.NameNodeJournalNodesSyncStatusRunner;
import com.wellerix.cmon.kaiser.hdfs.NameNodeRollingUpgradeStatusRunner;
import com.wellerix.cmon.kaiser.hdfs.NameNodeSafeModeRunner;
import com.wellerix.cmon.kaiser.hdfs.NameNodeUpgradeStatusRunner;
import com.wellerix.cmon.kaiser.hdfs.VerifyEcWithTopologyRunner;
import com.wellerix.cmon.kaiser.hive.HiveTestDescriptors;
import com.wellerix.cmon.kaiser.hive.LlapdReadyStatusCheckRunner;
import com.wellerix.cmon.kaiser.hive.MetastoreCanaryHealthRunner;
import com.wellerix.cmon.kaiser.host.HostAgentCertificatesExpiryRunner;
import com.wellerix.cmon.kaiser.host.HostAgentLogDirectoryFreeSpaceRunner;
import com.wellerix.cmon.kaiser.host.HostAgentParcelDirectoryFreeSpaceRunner;
import com.wellerix.cmon.kaiser.host.HostAgentProcessDirectoryFreeSpaceRunner;
import com.wellerix.cmon.kaiser.host.HostAvailableEntropyRunner;
import com.wellerix.cmon.kaiser.host.HostClockOffsetRunner;
import com.wellerix.cmon.kaiser.host.HostDnsResolutionRunner;
import com.wellerix.cmon.kaiser.host.HostMemorySwappingRunner;
import com.wellerix.cmon.kaiser.host.HostNetworkFrameErrorsRunner;
import com.wellerix.cmon.kaiser.host.HostNetworkInterfacesSlowModeRunner;
import com.wellerix.cmon.kaiser.host.HostScmHealthRunner;
import com.wellerix.cmon.kaiser.host.HostTestDescriptors;
import com.wellerix.cmon.kaiser.impala.CatalogServerConnectivityRunner;
import com.wellerix.cmon.kaiser.impala.ImpalaTestDescriptors;
import com.wellerix.cmon.kaiser.impala.ImpaladConnectivityRunner;
import com.wellerix.cmon.kaiser.impala.ImpaladFrontendConnectionsRunner;
import com.wellerix.cmon.kaiser.impala.ImpaladReadyStatusCheckRunner;
import com.wellerix.cmon.kaiser.impala.QueryMonitoringStatusRunner;
import com.wellerix.cmon.kaiser.mapreduce.MapReduceTestDescriptors;
import com.wellerix.cmon.kaiser.mapreduce.MapReduceThresholdConstants;
import com.wellerix.cmon.kaiser.mapreduce.TaskTrackerBlacklistedRunner;
import com.wellerix.cmon.kaiser.mapreduce.TaskTrackerConnectivityRunner;
import com.wellerix.cmon.kaiser.mgmt.ActivityMonitorActivityMonitorPipelineStageRunner;
import com.wellerix.cmon.kaiser.mgmt.ActivityMonitorActivityTreePipelineStageRunner;
import com.wellerix.cmon.kaiser.mgmt.AggregationRunDurationRunner;
import com.wellerix.cmon.kaiser.mgmt.DataExportCountRunner;
import com.wellerix.cmon.kaiser.mgmt.DataIngestCountRunner;
import com.wellerix.cmon.kaiser.mgmt.EventServerEventStoreSizeRunner;
import com.wellerix.cmon.kaiser.mgmt.EventServerWritePipelineStageRunner;
import com.wellerix.cmon.kaiser.mgmt.HostMonitorHostPipelineStageRunner;
import com.wellerix.cmon.kaiser.mgmt.MgmtCertificatesExpiryRunner;
import com.wellerix.cmon.kaiser.mgmt.MgmtTestDescriptors;
import com.wellerix.cmon.kaiser.mgmt.NavigatorMetaServerElementCountTestRunner;
import com.wellerix.cmon.kaiser.mgmt.NavigatorMetaServerRelationCountTestRunner;
import com.wellerix.cmon.kaiser.mgmt.ServiceMonitorRolePipelineStageRunner;
import com.wellerix.cmon.kaiser.oozie.CallableQueueSizeRunner;
import com.wellerix.cmon.kaiser.oozie.OozieTestDescriptors;
import com.wellerix.cmon.kaiser.oozie.SharedLibCheckRunner;
import com.wellerix.cmon.kaiser.solr.SolrCoreStatusCollectionRunner;
import com.wellerix.cmon.kaiser.solr.SolrTestDescriptors;
import com.wellerix.cmon.kaiser.yarn.NodeManagerConnectivityRunner;
import com.wellerix.cmon.kaiser.yarn.NodeManagerHealthCheckerRunner;
import com.wellerix.cmon.kaiser.yarn.YarnTestDescriptors;
import com.wellerix.cmon.kaiser.yarn.YarnThresholdConstants;
import com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationHealthRunner;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperCanaryHealthRunner;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerConnectionCountRunner;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerMaximumLatencyRunner;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerOutstandingRequestsRunner;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerQuorumMembershipRunner;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperTestDescriptors;
import com.wellerix.csd.descriptors.health.EntityStatusHealthTestDescriptor;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class to return the appropriate runner class for a given
 * health test descriptor.
 *
 */
public class HealthTestRunnerFactory {
    /**
     * Used only for the debug line written while the per-role audit checks are added during class
     * initialization.
     */
    private static final Logger LOG = LoggerFactory.getLogger(HealthTestRunnerFactory.class);

    /**
     * Filled exactly once, by builder.build() at the end of the static block, and never changed
     * afterwards. Each runner in it is a single instance that getRunner hands to every caller
     * asking for an equal descriptor.
     */
    @VisibleForTesting
    protected static final ImmutableMap<HealthTestDescriptor, HealthTestRunner> registry;
    
    /**
     * Resolves a runner in two steps: an exact descriptor lookup in the immutable registry, then a
     * lookup of the descriptor's unique name among runtime creators. A null descriptor fails fast
     * with NullPointerException instead of reaching either map.
     */
    public static HealthTestRunner getRunner(HealthTestDescriptor testDescriptor) {
        Preconditions.checkNotNull(testDescriptor);
        
        // if a runner has been specified explicitly through registry,
        // return that.  Otherwise, check the registered creators.
        HealthTestRunner runner = registry.get(testDescriptor);
        // A registry hit wins even when a creator is registered under the same unique name, so a
        // creator can never override a built-in runner.
        if (runner != null) {
            return runner;
        }
        // Creators are keyed by the string name, not by descriptor equality. Any descriptor whose
        // getUniqueName matches a registered name reaches that creator, whatever its other fields.
        HealthTestRunnerCreator creator = name2creator.get(testDescriptor.getUniqueName());
        if (creator != null) {
            // Unlike registry runners, the result here comes from the creator on every call; the
            // CDSW creator below builds a new runner and a new descriptor each time.
            return creator.create(testDescriptor);
        }
        // Neither map knows the descriptor, so callers must handle null rather than expect an
        // exception.
        return null;
    }
    
    /**
     * Register a creator for a unique test descriptor name.
     * @param testName  The unique test descriptor name.
     * @param creator   A creator that can create a runner for that test.
     */
    public static void registerCreator(String testName, HealthTestRunnerCreator creator) {
        // Both arguments are required; a null for either throws here instead of storing a null key
        // or value in the map.
        Preconditions.checkNotNull(testName);
        Preconditions.checkNotNull(creator);
        // Registering a name a second time silently replaces the earlier creator, because
        // HashMap.put keeps only the latest value for a key.
        name2creator.put(testName, creator);
    }
    
    /**
     * Remove a registered creator.
     * @param uniqueName The unique test descriptor name.
     */
    @VisibleForTesting
    static void deregisterCreator(String uniqueName) {
        // Removing a name that was never registered is a no-op. This can also remove the CDSW
        // creator installed during class initialization, after which getRunner returns null for
        // that name.
        Preconditions.checkNotNull(uniqueName);
        name2creator.remove(uniqueName);
    }
    
    /**
     * Plug-in hook for tests not in the registry. getRunner passes in the caller's descriptor and
     * returns whatever runner the implementation builds, with no caching.
     */
    public static interface HealthTestRunnerCreator {
        /**
         * Create a health test runner for the descriptor.
         * @param testDescriptor The descriptor for which to create the test.
         * @return The runner that can run the test.
         */
        public HealthTestRunner create(HealthTestDescriptor testDescriptor);
    }
    
    // this map holds creators registered at runtime so that plugins can
    // be registered.
    private static final Map<String, HealthTestRunnerCreator> name2creator = Maps.newHashMap();
    
    static {
        // create the registry object
        ImmutableMap.Builder<HealthTestDescriptor, HealthTestRunner> builder = ImmutableMap.builder();

        
        // Builds one of four single-master high-availability runners, alongside the HBase master,
        // MapReduce job tracker and YARN resource manager entries. Each receives its own
        // descriptor, a role type string, the names of the active-health and standby-health enable
        // parameters, a detection window parameter name and a startup tolerance parameter name.
        builder.put(HdfsTestDescriptors.HDFS_HA_NAMENODE_HEALTH, 
                new SingleMasterHighAvailabilityHealthRunner(HdfsTestDescriptors.HDFS_HA_NAMENODE_HEALTH,
                        "NAMENODE",
                        HdfsThresholdConstants.HDFS_NAMENODE_HEALTH_ENABLED_NAME,
                        HdfsThresholdConstants.HDFS_STANDBY_NAMENODES_HEALTH_ENABLED_NAME,
                        "hdfs_active_namenode_detection_window",
                        "hdfs_namenode_activation_startup_tolerance"));
        
        // Most entries use a no-argument runner, so those runners carry no descriptor of their
        // own; the descriptor exists only as the registry key.
        builder.put(HdfsTestDescriptors.HDFS_FREE_SPACE_REMAINING, new HdfsFreeSpaceRunner());

        builder.put(HdfsTestDescriptors.HDFS_BLOCKS_WITH_CORRUPT_REPLICAS,
                new HdfsBlocksWithCorruptReplicasRunner());
        
        builder.put(HdfsTestDescriptors.HDFS_MISSING_BLOCKS, new HdfsMissingBlocksRunner());

        builder.put(HdfsTestDescriptors.HDFS_UNDER_REPLICATED_BLOCKS,
                new HdfsUnderReplicatedBlocksRunner());
        
        builder.put(HdfsTestDescriptors.HDFS_CANARY_HEALTH, new HdfsCanaryHealthRunner());

        builder.put(HdfsTestDescriptors.NAME_NODE_UPGRADE_STATUS, new NameNodeUpgradeStatusRunner());
        
        builder.put(HdfsTestDescriptors.NAME_NODE_ROLLING_UPGRADE_STATUS, 
                new NameNodeRollingUpgradeStatusRunner());

        builder.put(HdfsTestDescriptors.NAME_NODE_DIRECTORY_FAILURES, new NameNodeDirectoryFailuresRunner());

        builder.put(HdfsTestDescriptors.NAME_NODE_SAFE_MODE, new NameNodeSafeModeRunner());
        
        builder.put(HdfsTestDescriptors.NAME_NODE_JOURNAL_NODE_SYNC_STATUS, new NameNodeJournalNodesSyncStatusRunner());
        
        builder.put(HdfsTestDescriptors.DATA_NODE_FREE_SPACE_REMAINING, new DataNodeFreeSpaceRunner());
        
        // This runner and the DataNode HA connectivity runner are the only fixed entries given
        // DataNodeMetric.DATANODE_METRIC_NAMES along with their descriptor.
        builder.put(HdfsTestDescriptors.DATA_NODE_TRANSCEIVERS_USAGE, 
                new DataNodeTransceiversUsageRunner(HdfsTestDescriptors.DATA_NODE_TRANSCEIVERS_USAGE,
                        DataNodeMetric.DATANODE_METRIC_NAMES));

        builder.put(HdfsTestDescriptors.NAME_NODE_HA_CHECKPOINT_AGE, 
                new NameNodeHACheckpointAgeRunner());

        builder.put(HdfsTestDescriptors.NAME_NODE_RPC_LATENCY, new NameNodeHadoopRpcLatencyRunner());
        
        builder.put(HdfsTestDescriptors.DATA_NODE_HA_CONNECTIVITY, 
                new DataNodeHAConnectivityRunner(HdfsTestDescriptors.DATA_NODE_HA_CONNECTIVITY,
                        DataNodeMetric.DATANODE_METRIC_NAMES));
        
        builder.put(HdfsTestDescriptors.DATA_NODE_VOLUME_FAILURES, new DataNodeVolumeFailuresRunner());
        
        builder.put(HdfsTestDescriptors.DATA_NODE_BLOCK_COUNT, new DataNodeBlockCountRunner());

        // Same runner type as the NameNode entry, but the HBase entry passes null as the last
        // argument where the other three high-availability entries pass an activation startup
        // tolerance parameter name.
        builder.put(HbaseTestDescriptors.HBASE_MASTER_HEALTH,
                new SingleMasterHighAvailabilityHealthRunner(HbaseTestDescriptors.HBASE_MASTER_HEALTH,
                        "MASTER",
                        "hbase_master_health_enabled",
                        "hbase_backup_masters_health_enabled",
                        "hbase_active_master_detection_window",
                        null));
        
        builder.put(HbaseTestDescriptors.REGION_SERVER_COMPACTION_QUEUE,
                new RegionServerCompactionQueueRunner());
        
        builder.put(HbaseTestDescriptors.REGION_SERVER_FLUSH_QUEUE,
                new RegionServerFlushQueueRunner());
        
        builder.put(HbaseTestDescriptors.REGION_SERVER_STORE_FILE_IDX_SIZE,
                new RegionServerStoreFileIndexRunner());
            
        // MapReduce entries sit between HBase entries; lookup order does not matter because the
        // registry is keyed by descriptor, though ImmutableMap keeps this insertion order when
        // iterated.
        builder.put(MapReduceTestDescriptors.TASK_TRACKER_CONNECTIVITY,
                new TaskTrackerConnectivityRunner());
        
        builder.put(MapReduceTestDescriptors.TASK_TRACKER_BLACKLISTED,
                new TaskTrackerBlacklistedRunner());
        
        builder.put(HbaseTestDescriptors.REGION_SERVER_MEMSTORE_SIZE,
                new RegionServerMemstoreSizeRunner());
        
        builder.put(HbaseTestDescriptors.MASTER_CANARY_HEALTH,
                new MasterCanaryHealthRunner());

        builder.put(HbaseTestDescriptors.MASTER_REGIONS_IN_TRANSITION_OVER_THRESHOLD,
                new MasterRITOverThresholdRunner());

        builder.put(HbaseTestDescriptors.REGION_SERVER_MASTER_CONNECTIVITY,
                new RegionServerConnectivityRunner());

        // MapReduce job tracker high-availability runner, built from MapReduceThresholdConstants
        // for the two enable parameter names and from string literals for the window and tolerance
        // parameter names.
        builder.put(MapReduceTestDescriptors.MAPREDUCE_HA_JOB_TRACKER_HEALTH, 
                new SingleMasterHighAvailabilityHealthRunner(MapReduceTestDescriptors.MAPREDUCE_HA_JOB_TRACKER_HEALTH,
                        "JOBTRACKER",
                        MapReduceThresholdConstants.MAPREDUCE_JOBTRACKER_HEALTH_ENABLED_NAME,
                        MapReduceThresholdConstants.MAPREDUCE_STANDBY_JOBTRACKERS_HEALTH_ENABLED_NAME,
                        "mapreduce_active_jobtracker_detection_window",
                        "mapreduce_jobtracker_activation_startup_tolerance"));
        
        // Three management runners are referenced without an import, so they are types in this
        // same package.
        builder.put(MgmtTestDescriptors.MGMT_EMBEDDED_DB_FREE_SPACE,
                new MgmtEmbeddedDbFreeSpaceRunner());
       
        builder.put(MgmtTestDescriptors.MGMT_COMMAND_STORAGE_DIRECTORY_FREE_SPACE, 
                new MgmtCommandStorageDirectoryFreeSpaceRunner());
        
        builder.put(MgmtTestDescriptors.MGMT_CLOCK_OFFSET_WITH_SMON,
                new MgmtClockOffsetWithSmonRunner());
       
        builder.put(MgmtTestDescriptors.ACTIVITY_MONITOR_ACTIVITY_TREE_PIPELINE, 
                new ActivityMonitorActivityTreePipelineStageRunner());
        
        builder.put(MgmtTestDescriptors.ACTIVITY_MONITOR_ACTIVITY_MONITOR_PIPELINE, 
                new ActivityMonitorActivityMonitorPipelineStageRunner());

        builder.put(MgmtTestDescriptors.SERVICE_MONITOR_ROLE_PIPELINE, new ServiceMonitorRolePipelineStageRunner());
        
        builder.put(MgmtTestDescriptors.HOST_MONITOR_HOST_PIPELINE, new HostMonitorHostPipelineStageRunner());
                
        builder.put(MgmtTestDescriptors.EVENT_SERVER_EVENT_STORE_SIZE, 
                new EventServerEventStoreSizeRunner());
        
        builder.put(MgmtTestDescriptors.EVENT_SERVER_WRITE_PIPELINE, new EventServerWritePipelineStageRunner());
        
        // Five separate ScmDescriptorFetchingRunner instances are created, one per management role
        // descriptor. Each instance is bound to the descriptor it is registered under, so a runner
        // cannot be reused for another key.
        builder.put(MgmtTestDescriptors.REPORTS_MANAGER_SCM_DESCRIPTOR_FETCH, 
                new ScmDescriptorFetchingRunner(MgmtTestDescriptors.REPORTS_MANAGER_SCM_DESCRIPTOR_FETCH));
        
        builder.put(MgmtTestDescriptors.SERVICE_MONITOR_SCM_DESCRIPTOR_FETCH, 
                new ScmDescriptorFetchingRunner(MgmtTestDescriptors.SERVICE_MONITOR_SCM_DESCRIPTOR_FETCH));
        
        builder.put(MgmtTestDescriptors.HOST_MONITOR_SCM_DESCRIPTOR_FETCH, 
                new ScmDescriptorFetchingRunner(MgmtTestDescriptors.HOST_MONITOR_SCM_DESCRIPTOR_FETCH));
        
        builder.put(MgmtTestDescriptors.ACTIVITY_MONITOR_SCM_DESCRIPTOR_FETCH, 
                new ScmDescriptorFetchingRunner(MgmtTestDescriptors.ACTIVITY_MONITOR_SCM_DESCRIPTOR_FETCH));

        builder.put(MgmtTestDescriptors.EVENT_SERVER_SCM_DESCRIPTOR_FETCH, 
                new ScmDescriptorFetchingRunner(MgmtTestDescriptors.EVENT_SERVER_SCM_DESCRIPTOR_FETCH));

        // Same per-descriptor pattern as above, here for the two metric schema fetch tests.
        builder.put(MgmtTestDescriptors.SERVICE_MONITOR_METRIC_SCHEMA_FETCH, 
                new MetricSchemaFetchingRunner(MgmtTestDescriptors.SERVICE_MONITOR_METRIC_SCHEMA_FETCH));
        
        builder.put(MgmtTestDescriptors.HOST_MONITOR_METRIC_SCHEMA_FETCH, 
                new MetricSchemaFetchingRunner(MgmtTestDescriptors.HOST_MONITOR_METRIC_SCHEMA_FETCH));
        
        // Aggregation run duration is checked for two roles, again with one runner instance each,
        // bound to its own descriptor.
        builder.put(MgmtTestDescriptors.SERVICE_MONITOR_AGGREGATION_RUN_DURATION,
                new AggregationRunDurationRunner(MgmtTestDescriptors.SERVICE_MONITOR_AGGREGATION_RUN_DURATION));
        
        builder.put(MgmtTestDescriptors.HOST_MONITOR_AGGREGATION_RUN_DURATION,
                new AggregationRunDurationRunner(MgmtTestDescriptors.HOST_MONITOR_AGGREGATION_RUN_DURATION));

        builder.put(MgmtTestDescriptors.MGMT_CERTIFICATES_EXPIRY,
                new MgmtCertificatesExpiryRunner(MgmtTestDescriptors.MGMT_CERTIFICATES_EXPIRY));

        // KDC and LDAP availability runners are also same-package types and take no arguments.
        builder.put(MgmtTestDescriptors.KDC_AVAILABILITY, new KdcServerAvailabilityRunner());

        builder.put(MgmtTestDescriptors.LDAP_AVAILABILITY, new LdapServerAvailabilityRunner());

        // Host-level tests; the host agent directory and certificate entries are added further
        // down, after the Impala entries.
        builder.put(HostTestDescriptors.HOST_CLOCK_OFFSET, new HostClockOffsetRunner());
	
        builder.put(HostTestDescriptors.HOST_DNS_RESOLUTION, new HostDnsResolutionRunner());

	builder.put(HostTestDescriptors.HOST_NETWORK_FRAME_ERRORS, new HostNetworkFrameErrorsRunner());

	builder.put(HostTestDescriptors.HOST_NETWORK_INTERFACES_SLOW_MODE, 
                    new HostNetworkInterfacesSlowModeRunner());
	
	builder.put(HostTestDescriptors.HOST_MEMORY_SWAPPING, 
                new HostMemorySwappingRunner());

        builder.put(HostTestDescriptors.HOST_AVAILABLE_ENTROPY,
                new HostAvailableEntropyRunner());
        
        builder.put(HostTestDescriptors.HOST_SCM_HEALTH,
                new HostScmHealthRunner());

        // ZooKeeper server and canary tests all use no-argument runners.
        builder.put(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_MAX_LATENCY,
            new ZooKeeperServerMaximumLatencyRunner());

        builder.put(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_QUORUM_MEMBERSHIP,
            new ZooKeeperServerQuorumMembershipRunner());

        builder.put(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_CONNECTION_COUNT,
            new ZooKeeperServerConnectionCountRunner());

        builder.put(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS,
            new ZooKeeperServerOutstandingRequestsRunner());

        builder.put(ZooKeeperTestDescriptors.ZOOKEEPER_CANARY_HEALTH,
            new ZooKeeperCanaryHealthRunner());

        // Impala daemon and catalog server tests, each with a no-argument runner.
        builder.put(ImpalaTestDescriptors.IMPALAD_CONNECTIVITY,
                new ImpaladConnectivityRunner());

        builder.put(ImpalaTestDescriptors.IMPALAD_READY_STATUS,
                new ImpaladReadyStatusCheckRunner());

        builder.put(ImpalaTestDescriptors.QUERY_MONITORING_STATUS,
                new QueryMonitoringStatusRunner());
       
        builder.put(ImpalaTestDescriptors.IMPALAD_FRONTEND_CONNECTIONS,
                new ImpaladFrontendConnectionsRunner());

        builder.put(ImpalaTestDescriptors.CATALOGSERVER_CONNECTIVITY,
                new CatalogServerConnectivityRunner());

        builder.put(HostTestDescriptors.HOST_AGENT_LOG_DIRECTORY_FREE_SPACE,
                new HostAgentLogDirectoryFreeSpaceRunner());

        builder.put(HostTestDescriptors.HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE,
                new HostAgentParcelDirectoryFreeSpaceRunner());

        builder.put(HostTestDescriptors.HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE,
                new HostAgentProcessDirectoryFreeSpaceRunner());

        builder.put(HostTestDescriptors.HOST_AGENT_CERTIFICATE_EXPIRY,
                new HostAgentCertificatesExpiryRunner());

        // JournalNode entries are HDFS tests added apart from the other HDFS block; position in
        // the builder has no effect on lookup.
        builder.put(HdfsTestDescriptors.JOURNAL_NODE_SYNC_STATUS,
                new JournalNodeSyncStatusRunner());

        builder.put(HdfsTestDescriptors.JOURNAL_NODE_FSYNC_LATENCY,
                new JournalNodeFsyncLatencyRunner());

        // YARN resource manager high-availability runner, the fourth use of the single-master
        // runner, with names from YarnThresholdConstants and string literals.
        builder.put(YarnTestDescriptors.YARN_RESOURCEMANAGERS_HEALTH,
                new SingleMasterHighAvailabilityHealthRunner(YarnTestDescriptors.YARN_RESOURCEMANAGERS_HEALTH,
                        "RESOURCEMANAGER",
                        YarnThresholdConstants.YARN_RESOURCEMANAGERS_HEALTH_ENABLED_NAME,
                        YarnThresholdConstants.YARN_STANDBY_RESOURCEMANAGER_HEALTH_ENABLED_NAME,
                        "yarn_active_resourcemanager_detection_window",
                        "yarn_resourcemanager_activation_startup_tolerance"));

        builder.put(YarnTestDescriptors.NODE_MANAGER_CONNECTIVITY,
                new NodeManagerConnectivityRunner());

        builder.put(YarnTestDescriptors.NODE_MANAGER_HEALTH_CHECKER,
                new NodeManagerHealthCheckerRunner());

        builder.put(YarnTestDescriptors.YARN_USAGE_AGGREGATION_HEALTH,
                new YarnUsageAggregationHealthRunner());
	
	// Solr, Oozie, Hive and authentication tests each get one no-argument runner.
	builder.put(SolrTestDescriptors.SOLR_CORE_STATUS_COLLECTION_HEALTH,
                new SolrCoreStatusCollectionRunner());
	
	builder.put(OozieTestDescriptors.OOZIE_SERVER_CALLABLEQUEUE_SIZE_HEALTH,
                new CallableQueueSizeRunner());

        builder.put(OozieTestDescriptors.OOZIE_SERVER_SHARED_LIB_CHECK,
                new SharedLibCheckRunner());

        builder.put(HiveTestDescriptors.LLAPD_READY_STATUS,
                new LlapdReadyStatusCheckRunner());

        builder.put(HiveTestDescriptors.HIVEMETASTORE_CANARY_HEALTH,
                new MetastoreCanaryHealthRunner());

        builder.put(AuthTestDescriptors.AUTH_LOGIN_FAILURE,
                new AuthLoginFailureRunner());

        // Last fixed entry; everything after this is generated from subject type metadata or
        // telemetry descriptor lists.
        builder.put(HdfsTestDescriptors.HDFS_VERIFY_EC_WITH_TOPOLOGY,
                new VerifyEcWithTopologyRunner());

        // add all of the descriptors that we need for "health" checks for the roles;
        // each runner is built for the descriptor of its SubjectType.
        for (Iterator<SubjectType> iter = SubjectType.getRoleTypes().iterator(); iter.hasNext(); /* noop */) {
            // Each role type contributes one descriptor per check kind. A descriptor produced here
            // that equals one already in the builder would make builder.build() fail and abort
            // class initialization.
            SubjectType subj = iter.next();

            // The file descriptor, host health, process health, audit, unexpected exits and swap
            // memory checks are added for every role type with no capability test; the rest depend
            // on the supports flags below.
            HealthTestDescriptor t = CommonTestDescriptors.getFileDescriptorCheck(subj);
            builder.put(t, new FileDescriptorRunner(t));

            t = CommonTestDescriptors.getHostHealthCheck(subj);
            builder.put(t, new HostHealthRunner(t));

            t = CommonTestDescriptors.getProcessHealthCheck(subj);
            builder.put(t, new ScmHealthRunner(t));

            // Logged before the audit descriptor is built, so the prefix shown is the one the
            // audit check for this subject is derived from.
            LOG.debug("Adding audit health check for subject {} with health test prefix {}",
                    subj, subj.getHealthTestPrefix());
            t = CommonTestDescriptors.getAuditingHealthCheck(subj);
            builder.put(t, new AuditTestRunner(t));
            
            t = CommonTestDescriptors.getUnexpectedExitsHealthCheck(subj);
            builder.put(t, new UnexpectedExitsRunner(t));

            // Each optional check is added only when the subject type reports support for it, so
            // role types without that capability simply have no registry entry and getRunner falls
            // through to the creators.
            if (subj.supportsLogDirectoryFreeSpaceHealthCheck()) {
                t = CommonTestDescriptors.getLogDirectoryFreeSpaceHealthCheck(subj);
                builder.put(t, new LogDirectoryFreeSpaceRunner(t));
            }
            
            if (subj.supportsHeapDumpDirectoryFreeSpaceHealthCheck()) {
                t = CommonTestDescriptors.getHeapDumpDirectoryFreeSpaceHealthCheck(subj);
                builder.put(t, new HeapDumpDirectoryFreeSpaceRunner(t));
            }
            
            if (subj.supportsWebMetricsCollectionCheck()) {
                t = CommonTestDescriptors.getWebMetricCollectionHealthCheck(subj);
                builder.put(t, new WebMetricCollectionRunner(t));
            }
            
            if (subj.supportsJavaGCDurationCheck()) {
                t = CommonTestDescriptors.getJavaGCDurationHealthCheck(subj);
                builder.put(t, new JavaGCDurationRunner(t));
            }
            
            // The runner is given the metric name to read. For example a HiveServer2 role gets
            // "hive_jvm_pause_time", an Impala daemon gets "impala_jvm_pause_time", and any other
            // supporting role keeps the default "pause_time".
            if (subj.supportsJavaPauseDurationCheck()) {
                t = CommonTestDescriptors.getJavaPauseDurationHealthCheck(subj);
                String pauseTime = "pause_time";
                // equals is used, so the choice depends on the subject type instances from
                // MonitoringTypes matching the one returned by the iterator.
                if (subj.equals(MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE) ||
                        subj.equals(MonitoringTypes.HIVESERVER2_SUBJECT_TYPE)) {
                    pauseTime = "hive_jvm_pause_time";
                } else if (subj.equals(MonitoringTypes.IMPALAD_SUBJECT_TYPE)) {
                    pauseTime = "impala_jvm_pause_time";
                }
                // The same descriptor variable t is reused across checks; the runner must be built
                // right after t is reassigned so it pairs with its own descriptor.
                builder.put(t, new JavaPauseDurationRunner(t, pauseTime));
            }
            
            if (subj.supportsJavaHeapSizeCheck()) {
                t = CommonTestDescriptors.getJavaHeapSizeCheck(subj);
                builder.put(t,  new HeapSizeRunner(t));
            }
            
            if (subj.supportsRssCheck()) {
                t = CommonTestDescriptors.getRssHealthCheck(subj);
                builder.put(t, new RssMemoryRunner(t));
            }
                    
            // A role type can monitor several directories; each parameter set yields its own
            // descriptor and runner, which reads its threshold names, message key prefix,
            // directory template and multi-directory flag from the params.
            for (Iterator<RoleDirectoryFreeSpaceMonitorParams> paramIter = subj.getRoleDirectoryFreeSpaceMonitorParams().iterator();
                    paramIter.hasNext(); /* noop */) {
                RoleDirectoryFreeSpaceMonitorParams p = paramIter.next();
                t = CommonTestDescriptors.getRoleDirectoryFreeSpaceCheck(subj, p);
                builder.put(t, new RoleDirectoryFreeSpaceRunner(t,
                        p.getFreeSpaceAbsoluteThresholdsName(),
                        p.getFreeSpacePercentageThresholdsName(),
                        p.getDirectoryI18nKeyPrefix(),
                        p.getDirectoryTemplateName(),
                        p.isMultipleDirectoryMonitor()));
            }

            // Every directory monitor parameter set produces four descriptors and four runners:
            // mount point, mount option, colocation and filesystem type. A role type with two such
            // param sets therefore adds eight entries.
            for (Iterator<RoleDirectoryMonitorParams> paramIter = subj.getRoleDirectoryMonitorParams().iterator();
                 paramIter.hasNext(); /* noop */) {
                RoleDirectoryMonitorParams params = paramIter.next();
                t = CommonTestDescriptors.getRoleDirectoryMountPointCheck(subj, params);
                builder.put(t, new RoleDirectoryMountPointViolationRunner(t, params));
                t = CommonTestDescriptors.getRoleDirectoryMountOptionCheck(subj, params);
                builder.put(t, new RoleDirectoryMountOptionViolationRunner(t, params));
                t = CommonTestDescriptors.getRoleDirectoryColocationViolationCheck(subj, params);
                builder.put(t, new RoleDirectoryColocationViolationRunner(t, params));
                t = CommonTestDescriptors.getRoleDirectoryFilesystemTypeCheck(subj, params);
                builder.put(t, new RoleDirectoryFilesystemTypeViolationRunner(t, params));
            }
            
            // Added last inside the loop and unconditionally, so every role type has a swap memory
            // check.
            t = CommonTestDescriptors.getSwapMemoryHealthCheck(subj);
            builder.put(t,  new SwapMemoryRunner(t));
            
        }
        
        // go through the services and add health checks for them and the roles
        // that need to be monitored as singletons or by type
        for (Iterator<SubjectType> iter = SubjectType.getServiceTypes().iterator(); iter.hasNext(); /* noop */) {
            // Service-level pass: each service type contributes checks for roles it watches as
            // singletons, roles it watches by type, and optionally its failover controllers.
            SubjectType subj = iter.next();
            
            // A singleton role runner receives the enable parameter name, role type, required
            // feature and skip-if-absent flag from the params, so one runner class covers every
            // service.
            for (Iterator<SingletonRoleMonitorParams> params = subj.getMonitoredSingletonRoles().iterator();
                    params.hasNext(); /* noop */) {
                SingletonRoleMonitorParams p = params.next();
                HealthTestDescriptor t = CommonTestDescriptors.getSingletonRoleCheck(subj, p);
                builder.put(t, new SingletonRoleHealthRunner(t, p.getEnabledParameterName(),
                        p.getRoleType(), p.getRequiredFeature(), p.isSkipIfRoleNotPresent()));
            }
            
            // Role-type health runners get the thresholds parameter name and role type; one entry
            // per monitored role type per service.
            for (Iterator<RoleTypeMonitorParams> params = subj.getMonitoredRoleTypes().iterator();
                    params.hasNext(); /* noop */) {
                RoleTypeMonitorParams p = params.next();
                HealthTestDescriptor t = CommonTestDescriptors.getRoleTypeHealthyCheck(subj, p);
                builder.put(t, new RoleTypeHealthyRunner(t, p.getThresholdsName(), p.getRoleType()));
            }
            
            // Only services that support failover controllers get this descriptor, built from the
            // service subject type alone.
            if(subj.supportsFailoverControllersHealthCheck()) {
                HealthTestDescriptor t = CommonTestDescriptors.getFailoverControllerServiceCheck(subj);
                builder.put(t, new FailoverControllersHealthyRunner(t));
            }
        }
        
        // ingestion health checks for mgmt
        for (Iterator<HealthTestDescriptor> iter = MgmtTestDescriptors.getAllTelemetryPublisherIngestDescriptors().iterator();
                iter.hasNext();/*noop*/) {
            // One ingest count runner per telemetry publisher ingest descriptor, each bound to
            // that descriptor.
            HealthTestDescriptor tpTestDescriptor = iter.next();
            builder.put(tpTestDescriptor, new DataIngestCountRunner(tpTestDescriptor));

        }
        
        // export health checks for mgmt
        for (Iterator<HealthTestDescriptor> iter = MgmtTestDescriptors.getAllTelemetryPublisherExportDescriptors().iterator();
                iter.hasNext();/*noop*/) {
            // Same pattern for export descriptors; an ingest descriptor equal to an export
            // descriptor would be a duplicate key at build time.
            HealthTestDescriptor tpTestDescriptor = iter.next();
            builder.put(tpTestDescriptor, new DataExportCountRunner(tpTestDescriptor));

        }

        // The metaserver element and relation count tests each receive the descriptor they are
        // registered under.
        HealthTestDescriptor elementTestDescriptor = MgmtTestDescriptors.NAVIGATOR_METASERVER_SOLR_ELEMENT_COUNT_EXCEEDED;
        builder.put(elementTestDescriptor, new NavigatorMetaServerElementCountTestRunner(elementTestDescriptor));

        HealthTestDescriptor relationTestDescriptor = MgmtTestDescriptors.NAVIGATOR_METASERVER_SOLR_RELATION_COUNT_EXCEEDED;
        builder.put(relationTestDescriptor, new NavigatorMetaServerRelationCountTestRunner(relationTestDescriptor));
        // Guava's ImmutableMap.Builder.build() throws IllegalArgumentException on duplicate keys,
        // so any repeated descriptor above would make class loading fail and leave the class
        // unusable.
        registry = builder.build();
	
        // register the creator for the CDSW status test
        HealthTestRunnerCreator cdswStatusTestRunnerCreator = new HealthTestRunnerCreator() {
            @Override
            public HealthTestRunner create(HealthTestDescriptor testDescriptor) {
                // A fresh descriptor is built on every create call, so each runner returned for
                // this name owns its own copy and callers never share one.
                EntityStatusHealthTestDescriptor cdswStatusTest = new EntityStatusHealthTestDescriptor();
                // The name comes from the caller's descriptor, so the built descriptor always
                // carries the unique name that matched this creator.
                cdswStatusTest.setName(testDescriptor.getUniqueName());
                cdswStatusTest.setLabel("CDSW Status");
                cdswStatusTest.setDescription("Checks the status of Cloudera Data Science Workbench");
                // Green, yellow, red and unavailable messages all use the same template string, so
                // every outcome shows the same status text.
                cdswStatusTest.setGreenMessage("${status.message}");
                cdswStatusTest.setUnavailableMessage("${status.message}");
                // Warning and failure thresholds are set directly on the descriptor rather than
                // read from configuration parameters.
                cdswStatusTest.setWarningThreshold(2);
                cdswStatusTest.setYellowMessage("${status.message}");
                cdswStatusTest.setFailureThreshold(1);
                cdswStatusTest.setRedMessage("${status.message}");
                cdswStatusTest.setStatus("cdsw_status");
                // The time window is shared through CdswTestDescriptors instead of being
                // hard-coded here.
                cdswStatusTest.setTimeWindowSec(CdswTestDescriptors.CDSW_HEALTH_TEST_TIME_WINDOW_SEC);
                // The runner gets both the caller's descriptor and the built entity status
                // descriptor that defines how the status is judged.
                return new EntityStatusHealthRunner(testDescriptor, cdswStatusTest);
            }
        };
        // Works only because name2creator is declared with its initializer above this static
        // block; Java runs static initializers in text order, so moving that field below the block
        // would make this call throw NullPointerException.
        registerCreator("CDSW_STATUS_HEALTH", cdswStatusTestRunnerCreator);
    }
}
