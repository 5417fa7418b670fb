package com.wellerix.cmon;

import com.wellerix.cmf.Constants;
import com.wellerix.cmon.TimeSeriesEntityType.NameComponent;
import com.wellerix.cmon.kaiser.RoleDirectoryFreeSpaceMonitorParams;
import com.wellerix.cmon.kaiser.RoleTypeMonitorParams;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Lists various types discussed in the monitoring system.
 */
public class MonitoringTypes {
    /**
     * Shared empty immutable set, passed where a builder helper expects additional attributes and
     * none apply.
     */
    public static final Set<TimeSeriesAttribute> NO_ADDITIONAL_ATTRIBUTES = ImmutableSet.of();

    // ATTRIBUTES
    public static final TimeSeriesAttribute ROLE_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
            .setAttributeName("roleName").buildAndRegister();

    /**
     * User names are matched with case kept, unlike the role name and host id attributes, which
     * leave the case-sensitivity setting at the builder default.
     */
    public static final TimeSeriesAttribute USER_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
            .setAttributeName("userName").setValueCaseSensitive(true).buildAndRegister();

    public static final TimeSeriesAttribute PATH_ATTRIBUTE = new TimeSeriesAttribute.Builder()
            .setAttributeName("path").setValueCaseSensitive(true).buildAndRegister();

    public static final TimeSeriesAttribute HOST_ID_ATTRIBUTE = new TimeSeriesAttribute.Builder()
            .setAttributeName("hostId").buildAndRegister();

    /**
     * The corresponding immutable attribute is HOST_ID_ATTRIBUTE, so it must be declared above
     * this line. Java rejects a forward reference by simple name in a static initializer, and
     * static fields are initialized in the order they appear in the file.
     */
    public static final TimeSeriesAttribute HOSTNAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
            .setAttributeName("hostname").setValueCaseSensitive(true)
            .setCorrespondingImmutableAttribute(HOST_ID_ATTRIBUTE).buildAndRegister();

    public static final TimeSeriesAttribute DEVICE_ATTRIBUTE = new TimeSeriesAttribute.Builder()
            .setAttributeName("device").buildAndRegister();

    public static final TimeSeriesAttribute LOGICAL_PARTITION_ATTRIBUTE = new TimeSeriesAttribute.Builder()
            .setAttributeName("logicalPartition").buildAndRegister();

    /**
     * Parents are named through the class (MonitoringTypes.HOST_ENTITY_TYPE) rather than by simple
     * name, which lets Java compile the reference wherever the field is declared. If that field is
     * declared below this one, it still holds null while this initializer runs, so moving fields
     * changes what the builder receives.
     */
    public static final TimeSeriesEntityType DISK_ENTITY_TYPE = new TimeSeriesEntityType.Builder()
            .setNameAndCategory("DISK")
            .setNameForAggregateMetrics("disks")
            .setNameFormat(ImmutableList.of(NameComponent.required(HOST_ID_ATTRIBUTE),
                                            NameComponent.required(DEVICE_ATTRIBUTE)))
            .setParents(ImmutableSet.of(MonitoringTypes.HOST_ENTITY_TYPE))
            .setImmutableAttributes(ImmutableSet.of(DEVICE_ATTRIBUTE,
                                                    LOGICAL_PARTITION_ATTRIBUTE,
                                                    HOST_ID_ATTRIBUTE))
            .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.VERY_LARGE)
            .setEntityDisplayNameFormat(String.format("$%s ($%s)",
                                                      DEVICE_ATTRIBUTE.toString(),
                                                      HOSTNAME_ATTRIBUTE.toString()))
            .buildAndRegister();

    /**
     * The host and role parents are listed both as parents and as optional parents. The host id
     * and role name components of the name are optional to match, and only the path is required. A
     * directory can therefore be named by its path alone or together with a host and a role.
     */
    public static final TimeSeriesEntityType DIRECTORY_ENTITY_TYPE = new TimeSeriesEntityType.Builder()
            .setNameAndCategory("DIRECTORY")
            .setNameForAggregateMetrics("directories")
            .setNameFormat(ImmutableList.of(NameComponent.optional(HOST_ID_ATTRIBUTE),
                                            NameComponent.optional(ROLE_NAME_ATTRIBUTE),
                                            NameComponent.required(PATH_ATTRIBUTE)))
            .setParents(ImmutableSet.of(MonitoringTypes.HOST_ENTITY_TYPE,
                                        MonitoringTypes.ROLE_ENTITY_TYPE))
            .setOptionalParents(ImmutableSet.of(MonitoringTypes.HOST_ENTITY_TYPE,
                                                MonitoringTypes.ROLE_ENTITY_TYPE))
            .setImmutableAttributes(ImmutableSet.of(ROLE_NAME_ATTRIBUTE,
                                                    HOST_ID_ATTRIBUTE,
                                                    PATH_ATTRIBUTE))
            .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.VERY_LARGE)
            .setEntityDisplayNameFormat(String.format("$%s ($%s)",
                                                      PATH_ATTRIBUTE.toString(),
                                                      HOSTNAME_ATTRIBUTE.toString()))
            .buildAndRegister();

    public static final TimeSeriesAttribute PARTITION_ATTRIBUTE = new TimeSeriesAttribute.Builder()
            .setAttributeName("partition").buildAndRegister();

    public static final TimeSeriesAttribute MOUNTPOINT_ATTRIBUTE = new TimeSeriesAttribute.Builder()
            .setAttributeName("mountpoint").setValueCaseSensitive(true).buildAndRegister();

    public static final TimeSeriesAttribute MOUNTOPTIONS_ATTRIBUTE = new TimeSeriesAttribute.Builder()
            .setAttributeName("mountOptions").setValueCaseSensitive(true).buildAndRegister();

    public static final TimeSeriesAttribute FILESYSTEM_TYPE_ATTRIBUTE = new TimeSeriesAttribute.Builder()
            .setAttributeName("filesystemType").buildAndRegister();

    /**
     * Filesystem identity is the host id plus the mount point. The partition, mount options and
     * filesystem type are mutable, so a change to any of them keeps the same entity.
     */
    public static final TimeSeriesEntityType FILESYSTEM_ENTITY_TYPE = new TimeSeriesEntityType.Builder()
            .setNameAndCategory("FILESYSTEM")
            .setNameForAggregateMetrics("filesystems")
            .setNameFormat(ImmutableList.of(NameComponent.required(HOST_ID_ATTRIBUTE),
                                            NameComponent.required(MOUNTPOINT_ATTRIBUTE)))
            .setParents(ImmutableSet.of(MonitoringTypes.HOST_ENTITY_TYPE))
            .setImmutableAttributes(ImmutableSet.of(HOST_ID_ATTRIBUTE, MOUNTPOINT_ATTRIBUTE))
            .setMutableAttributes(ImmutableSet.of(PARTITION_ATTRIBUTE, MOUNTOPTIONS_ATTRIBUTE,
                                                  FILESYSTEM_TYPE_ATTRIBUTE))
            .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.VERY_LARGE)
            .setEntityDisplayNameFormat(String.format("$%s ($%s)",
                                                      MOUNTPOINT_ATTRIBUTE.toString(),
                                                      HOSTNAME_ATTRIBUTE.toString()))
            .buildAndRegister();

    /**
     * Users have no parents and are the only type here marked as a valid work aggregation target.
     */
    public static final TimeSeriesEntityType USER_ENTITY_TYPE = new TimeSeriesEntityType.Builder()
            .setNameAndCategory("USER")
            .setNameForAggregateMetrics("users")
            .setNameFormat(ImmutableList.of(NameComponent.required(USER_NAME_ATTRIBUTE)))
            .setIsValidWorkAggregationTarget(true)
            .setImmutableAttributes(ImmutableSet.of(USER_NAME_ATTRIBUTE))
            .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.VERY_LARGE)
            .buildAndRegister();

    /**
     * Impala queries and YARN applications set no name format, parents or attributes here; only
     * their names, cardinality and the flag that makes them linkable in the CM UI.
     */
    public static final TimeSeriesEntityType IMPALA_QUERY_ENTITY_TYPE = new TimeSeriesEntityType.Builder()
                .setNameAndCategory("IMPALA_QUERY")
                .setNameForAggregateMetrics("impala_queries")
                .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.VERY_LARGE)
                .setLinkableInCMUI(true)
                .buildAndRegister();

    public static final TimeSeriesEntityType YARN_APPLICATION_ENTITY_TYPE = new TimeSeriesEntityType.Builder()
            .setNameAndCategory("YARN_APPLICATION")
            .setNameForAggregateMetrics("yarn_applications")
            .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.VERY_LARGE)
            .setLinkableInCMUI(true)
            .buildAndRegister();

    // role monitor params

    public static final RoleTypeMonitorParams DATANODES_HEALTHY_MONITOR_PARAMS = new RoleTypeMonitorParams(
            "DATANODE",
            "hdfs_datanodes_healthy_thresholds",
            "HDFS_DATA_NODES_HEALTHY", 95.0, 90.0, Constants.RELEASE_RANGE_SINCE_CDH5);

    // service types

    public static final SubjectType HDFS_SUBJECT_TYPE = new SubjectType.Builder()
            .setType(SubjectType.Type.SERVICE)
            .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
            .setHealthTestPrefix("HDFS")
            .setAssociatedServiceType("HDFS")
            .setTrackedRoleTypes(ImmutableSet.of("NAMENODE", "SECONDARYNAMENODE",
                                                 "FAILOVERCONTROLLER", "JOURNALNODE"))
            .setMonitoredRoleTypes(ImmutableSet.of(DATANODES_HEALTHY_MONITOR_PARAMS))
            .setSupportsFailoverControllersHealthCheck(true)
            .setMgmtUsingClientConfigs(true)
            .setProvidesDfs(true)
            .buildAndRegister();

    /**
     * This is built from HDFS_SUBJECT_TYPE, so the subject type must stay above it. The role
     * entity types below pass this value as their parent, so it must also stay above them, or they
     * would receive null.
     */
    public static final TimeSeriesEntityType HDFS_ENTITY_TYPE =
            buildBuiltInServiceTimeSeriesEntityType(HDFS_SUBJECT_TYPE);

    // role types

    public static final RoleDirectoryFreeSpaceMonitorParams NAME_NODE_DATA_DIRECTORIES_FREE_SPACE_PARAMS =
            new RoleDirectoryFreeSpaceMonitorParams(
                    "NAME_NODE_DATA_DIRECTORIES_FREE_SPACE",
                    "config.hdfs.namenode.dfs_name_dir_list",
                    "namenode_data_directories_free_space_absolute_thresholds", // name
                                                                                // attr
                    "namenode_data_directories_free_space_percentage_thresholds", // name
                                                                                  // attr
                    "dfs_name_dir_list", true, // size of the dir for absolute health test
                    Constants.RELEASE_RANGE_SINCE_CDH5);

    public static final SubjectType NAMENODE_SUBJECT_TYPE = new SubjectType.Builder()
            .setType(SubjectType.Type.ROLE)
            .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
            .setHealthTestPrefix("NAME_NODE")
            .setAssociatedServiceType("HDFS")
            .setAssociatedRoleType("NAMENODE")
            .setLogDirectoryName("namenode_log_dir")
            .setHeapDumpDirectoryName("oom_heap_dump_dir")
            .setSupportsWebMetricsCheck(true)
            .setSupportsJavaPauseDurationCheck(true)
            .setRoleDirectoryFreeSpaceMonitorParams(
                     ImmutableSet.of(NAME_NODE_DATA_DIRECTORIES_FREE_SPACE_PARAMS))
            .buildAndRegister();

    public static final TimeSeriesEntityType NAMENODE_ENTITY_TYPE =
            buildBuiltInRoleTimeSeriesEntityType(
                    NAMENODE_SUBJECT_TYPE,
                    HDFS_ENTITY_TYPE);

    /**
     * This call passes five arguments and no threshold names, unlike the namenode and secondary
     * namenode parameters, so it uses a different constructor.
     */
    public static final RoleDirectoryFreeSpaceMonitorParams DATANODE_DATA_DIRECTORIES_FREE_SPACE_PARAMS =
            new RoleDirectoryFreeSpaceMonitorParams(
                    "DATANODE_DATA_DIRECTORIES_FREE_SPACE",
                    "config.hdfs.datanode.dfs_data_dir_list",
                    "dfs_data_dir_list", true, // size of the dir for absolute health test
                    Constants.RELEASE_RANGE_SINCE_CDH5);

    /**
     * This is the only subject type in this file that turns off alerting on health changes by
     * default.
     */
    public static final SubjectType DATANODE_SUBJECT_TYPE = new SubjectType.Builder()
            .setType(SubjectType.Type.ROLE)
            .setAlertOnHealthChangesByDefault(false)
            .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
            .setHealthTestPrefix("DATA_NODE")
            .setAssociatedServiceType("HDFS")
            .setAssociatedRoleType("DATANODE")
            .setLogDirectoryName("datanode_log_dir")
            .setHeapDumpDirectoryName("oom_heap_dump_dir")
            .setRoleDirectoryFreeSpaceMonitorParams(
                    ImmutableSet.of(DATANODE_DATA_DIRECTORIES_FREE_SPACE_PARAMS))
            .setSupportsWebMetricsCheck(true)
            .setSupportsJavaPauseDurationCheck(true)
            .buildAndRegister();

    public static final TimeSeriesEntityType DATANODE_ENTITY_TYPE =
            buildBuiltInRoleTimeSeriesEntityType(
                    DATANODE_SUBJECT_TYPE,
                    HDFS_ENTITY_TYPE);

    public static final RoleDirectoryFreeSpaceMonitorParams SECONDARY_NAME_NODE_CHECKPOINT_DIRECTORIES_FREE_SPACE_PARAMS =
            new RoleDirectoryFreeSpaceMonitorParams(
                    "SECONDARY_NAME_NODE_CHECKPOINT_DIRECTORIES_FREE_SPACE",
                    "config.hdfs.secondarynamenode.fs_checkpoint_dir_list",
                    "secondarynamenode_checkpoint_directories_free_space_absolute_thresholds", // name
                                                                                               // attr
                    "secondarynamenode_checkpoint_directories_free_space_percentage_thresholds", // name
                                                                                                 // attr
                    "fs_checkpoint_dir_list", true, // size of the dir for absolute health
                                                    // test
                    Constants.RELEASE_RANGE_SINCE_CDH5);

    /**
     * The secondary namenode and journal node enable the Java GC duration check. The namenode and
     * datanode enable the Java pause duration check instead.
     */
    public static final SubjectType SECONDARYNAMENODE_SUBJECT_TYPE = new SubjectType.Builder()
            .setType(SubjectType.Type.ROLE)
            .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
            .setHealthTestPrefix("SECONDARY_NAME_NODE")
            .setAssociatedServiceType("HDFS")
            .setAssociatedRoleType("SECONDARYNAMENODE")
            .setLogDirectoryName("secondarynamenode_log_dir")
            .setHeapDumpDirectoryName("oom_heap_dump_dir")
            .setSupportsWebMetricsCheck(true)
            .setSupportsJavaGCDurationCheck(true)
            .setRoleDirectoryFreeSpaceMonitorParams(
                    ImmutableSet.of(SECONDARY_NAME_NODE_CHECKPOINT_DIRECTORIES_FREE_SPACE_PARAMS))
            .buildAndRegister();

    public static final TimeSeriesEntityType SECONDARYNAMENODE_ENTITY_TYPE =
            buildBuiltInRoleTimeSeriesEntityType(
                    SECONDARYNAMENODE_SUBJECT_TYPE,
                    HDFS_ENTITY_TYPE);

    /**
     * The directory size flag is false here, as it is for the NFS gateway. The namenode, datanode
     * and secondary namenode set it to true.
     */
    public static final RoleDirectoryFreeSpaceMonitorParams JOURNAL_NODE_EDITS_DIRECTORY_FREE_SPACE =
            new RoleDirectoryFreeSpaceMonitorParams(
                    "JOURNAL_NODE_EDITS_DIRECTORY_FREE_SPACE",
                    "config.hdfs.journalnode.dfs_journalnode_edits_dir",
                    "journalnode_edits_directory_free_space_absolute_thresholds", // name
                                                                                  // attr
                    "journalnode_edits_directory_free_space_percentage_thresholds", // name
                                                                                    // attr
                    "dfs_journalnode_edits_dir", false, // size of the dir for absolute
                                                        // health test
                    Constants.RELEASE_RANGE_SINCE_CDH5);

    public static final SubjectType JOURNALNODE_SUBJECT_TYPE = new SubjectType.Builder()
            .setType(SubjectType.Type.ROLE)
            .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
            .setHealthTestPrefix("JOURNAL_NODE")
            .setAssociatedServiceType("HDFS")
            .setAssociatedRoleType("JOURNALNODE")
            .setLogDirectoryName("journalnode_log_dir")
            .setHeapDumpDirectoryName("oom_heap_dump_dir")
            .setSupportsWebMetricsCheck(true)
            .setSupportsJavaGCDurationCheck(true)
            .setRoleDirectoryFreeSpaceMonitorParams(
                    ImmutableSet.of(JOURNAL_NODE_EDITS_DIRECTORY_FREE_SPACE))
            .buildAndRegister();

    public static final TimeSeriesEntityType JOURNALNODE_ENTITY_TYPE =
            buildBuiltInRoleTimeSeriesEntityType(
                    JOURNALNODE_SUBJECT_TYPE,
                    HDFS_ENTITY_TYPE);

    /**
     * HTTPFS and the failover controller register no directory free space parameters and no web
     * metrics check.
     */
    public static final SubjectType HTTPFS_SUBJECT_TYPE = new SubjectType.Builder()
            .setType(SubjectType.Type.ROLE)
            .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
            .setHealthTestPrefix("HTTPFS")
            .setAssociatedServiceType("HDFS")
            .setAssociatedRoleType("HTTPFS")
            .setLogDirectoryName("httpfs_log_dir")
            .setHeapDumpDirectoryName("oom_heap_dump_dir")
            .buildAndRegister();

    public static final TimeSeriesEntityType HTTPFS_ENTITY_TYPE =
            buildBuiltInRoleTimeSeriesEntityType(
                    HTTPFS_SUBJECT_TYPE,
                    HDFS_ENTITY_TYPE);

    public static final SubjectType HDFS_FAILOVERCONTROLLER_SUBJECT_TYPE = new SubjectType.Builder()
            .setType(SubjectType.Type.ROLE)
            .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
            .setHealthTestPrefix("HDFS_FAILOVERCONTROLLER")
            .setAssociatedServiceType("HDFS")
            .setAssociatedRoleType("FAILOVERCONTROLLER")
            .setLogDirectoryName("failover_controller_log_dir")
            .setHeapDumpDirectoryName("oom_heap_dump_dir")
            .buildAndRegister();

    /**
     * This is the only role type that passes an explicit aggregate metrics name,
     * "hdfs_failovercontrollers", and two empty attribute sets. The other role types use the
     * shorter overload.
     */
    public static final TimeSeriesEntityType HDFS_FAILOVERCONTROLLER_ENTITY_TYPE =
            buildBuiltInRoleTimeSeriesEntityType(
                    HDFS_FAILOVERCONTROLLER_SUBJECT_TYPE,
                    HDFS_ENTITY_TYPE,
                    "hdfs_failovercontrollers",
                    NO_ADDITIONAL_ATTRIBUTES,
                    NO_ADDITIONAL_ATTRIBUTES);

    // This will cause the health test to be ignored for versions <CDH5
    public static final RoleDirectoryFreeSpaceMonitorParams NFSGATEWAY_DUMP_DIRECTORY_FREE_SPACE_PARAMS =
            new RoleDirectoryFreeSpaceMonitorParams(
                    "NFSGATEWAY_DUMP_DIRECTORY_FREE_SPACE",
                    "config.hdfs.nfsgateway.dfs_nfs3_dump_dir",
                    "dfs_nfs3_dump_dir", false, // size of the dir for absolute health test
                    Constants.RELEASE_RANGE_SINCE_CDH5);

    public static final SubjectType NFSGATEWAY_SUBJECT_TYPE = new SubjectType.Builder()
            .setType(SubjectType.Type.ROLE)
            .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
            .setHealthTestPrefix("NFSGATEWAY")
            .setAssociatedServiceType("HDFS")
            .setAssociatedRoleType("NFSGATEWAY")
            .setLogDirectoryName("nfsgateway_log_dir")
            .setHeapDumpDirectoryName("oom_heap_dump_dir")
            .setRoleDirectoryFreeSpaceMonitorParams(
                    ImmutableSet.of(NFSGATEWAY_DUMP_DIRECTORY_FREE_SPACE_PARAMS))
            .buildAndRegister();

    public static final TimeSeriesEntityType NFSGATEWAY_ENTITY_TYPE =
            buildBuiltInRoleTimeSeriesEntityType(
                    NFSGATEWAY_SUBJECT_TYPE,
                    HDFS_ENTITY_TYPE);

    /**
     * Nameservice names are matched with case kept.
     */
    public static final TimeSeriesAttribute NAMESERVICE_NAME_ATTRIBUTE =
            new TimeSeriesAttribute.Builder().setAttributeName("nameserviceName")
                    .setValueCaseSensitive(true)
                    .buildAndRegister();

    public static final TimeSeriesAttribute CACHE_ID_ATTRIBUTE = new TimeSeriesAttribute.Builder()
            .setAttributeName("cacheId")
            .buildAndRegister();

}
