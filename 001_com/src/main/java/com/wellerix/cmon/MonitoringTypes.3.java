package com.wellerix.cmon;

import com.wellerix.cmf.Constants;
import com.wellerix.cmon.TimeSeriesEntityType.NameComponent;
import com.wellerix.cmon.kaiser.RoleDirectoryFreeSpaceMonitorParams;
import com.wellerix.cmon.kaiser.RoleTypeMonitorParams;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

public class MonitoringTypes {

  /**
   * Static fields initialise top to bottom, so any attribute or entity type must be declared
   * before a later field that refers to it. Otherwise the later builder receives null.
   */
  public static final TimeSeriesAttribute ROLE_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("roleName")
          .buildAndRegister();

  public static final TimeSeriesAttribute SERVICE_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("serviceName")
          .buildAndRegister();

  /**
   * Pairs the display name with SERVICE_NAME_ATTRIBUTE as its immutable counterpart, so
   * SERVICE_NAME_ATTRIBUTE has to stay declared above this field. The display value is case
   * sensitive, unlike the service name it maps to.
   */
  public static final TimeSeriesAttribute SERVICE_DISPLAY_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("serviceDisplayName")
          .setValueCaseSensitive(true)
          .setCorrespondingImmutableAttribute(SERVICE_NAME_ATTRIBUTE)
          .buildAndRegister();

  /**
   * Group, owner, pool and path values are registered as case sensitive, so values that differ
   * only in letter case are kept distinct.
   */
  public static final TimeSeriesAttribute GROUP_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("groupName")
          .setValueCaseSensitive(true)
          .buildAndRegister();

  public static final TimeSeriesAttribute OWNER_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("ownerName")
          .setValueCaseSensitive(true)
          .buildAndRegister();

  public static final TimeSeriesAttribute POOL_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("poolName")
          .setValueCaseSensitive(true)
          .buildAndRegister();

  public static final TimeSeriesAttribute PATH_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("path")
          .setValueCaseSensitive(true)
          .buildAndRegister();

  /**
   * Registered without setValueCaseSensitive, like roleName and hostId, so the builder default
   * applies to its values.
   */
  public static final TimeSeriesAttribute EXPIRED_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("expired")
          .buildAndRegister();

  public static final TimeSeriesAttribute RACK_ID_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("rackId")
          .setValueCaseSensitive(true)
          .buildAndRegister();

  public static final TimeSeriesAttribute HOST_ID_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("hostId")
          .buildAndRegister();

  /**
   * Hostname points at HOST_ID_ATTRIBUTE as its immutable counterpart, which is why hostId is
   * declared just above. The hostname text is case sensitive.
   */
  public static final TimeSeriesAttribute HOSTNAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("hostname")
          .setValueCaseSensitive(true)
          .setCorrespondingImmutableAttribute(HOST_ID_ATTRIBUTE)
          .buildAndRegister();

  /**
   * Service entity type built through the shared helper. The HDFS child types below name it as a
   * parent, so it must be initialised before them.
   */
  public static final TimeSeriesEntityType HDFS_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(HDFS_SUBJECT_TYPE);

  public static final TimeSeriesAttribute NAMESERVICE_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("nameserviceName")
          .setValueCaseSensitive(true)
          .buildAndRegister();

  public static final TimeSeriesAttribute CACHE_ID_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("cacheId")
          .buildAndRegister();

  /**
   * A cache pool is named by service, an optional nameservice, then pool, in that order. With no
   * nameservice the name has two parts, otherwise three. Group and owner are mutable, so they can
   * change without making a new entity.
   */
  public static final TimeSeriesEntityType HDFS_CACHE_POOL_ENTITY_TYPE =
      new TimeSeriesEntityType.Builder()
          .setNameAndCategory("HDFS_CACHE_POOL")
          .setNameForAggregateMetrics("hdfs_cache_pools")
          .setNameFormat(ImmutableList.of(
              NameComponent.required(SERVICE_NAME_ATTRIBUTE),
              NameComponent.optional(NAMESERVICE_NAME_ATTRIBUTE),
              NameComponent.required(POOL_NAME_ATTRIBUTE)))
          .setParents(ImmutableSet.of(HDFS_ENTITY_TYPE))
          .setImmutableAttributes(ImmutableSet.of(
              SERVICE_NAME_ATTRIBUTE,
              POOL_NAME_ATTRIBUTE,
              NAMESERVICE_NAME_ATTRIBUTE))
          .setMutableAttributes(ImmutableSet.of(GROUP_NAME_ATTRIBUTE, OWNER_NAME_ATTRIBUTE))
          .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.MEDIUM)
          .buildAndRegister();

  /**
   * A directive is keyed by its cache id, not its path. The path is fixed for the directive's
   * life, while the pool it belongs to and the expired flag may change. Its parent is the pool
   * type, so HDFS_CACHE_POOL_ENTITY_TYPE must be built first.
   */
  public static final TimeSeriesEntityType HDFS_CACHE_DIRECTIVE_ENTITY_TYPE =
      new TimeSeriesEntityType.Builder()
          .setNameAndCategory("HDFS_CACHE_DIRECTIVE")
          .setNameForAggregateMetrics("hdfs_cache_directives")
          .setNameFormat(ImmutableList.of(
              NameComponent.required(SERVICE_NAME_ATTRIBUTE),
              NameComponent.optional(NAMESERVICE_NAME_ATTRIBUTE),
              NameComponent.required(CACHE_ID_ATTRIBUTE)))
          .setParents(ImmutableSet.of(HDFS_CACHE_POOL_ENTITY_TYPE))
          .setImmutableAttributes(ImmutableSet.of(
              SERVICE_NAME_ATTRIBUTE,
              PATH_ATTRIBUTE,
              NAMESERVICE_NAME_ATTRIBUTE,
              CACHE_ID_ATTRIBUTE))
          .setMutableAttributes(ImmutableSet.of(
              POOL_NAME_ATTRIBUTE,
              EXPIRED_ATTRIBUTE))
          .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.VERY_LARGE)
          .buildAndRegister();

  ////////////////
  // HBase
  ////////////////

  public static final RoleTypeMonitorParams REGIONSERVERS_HEALTHY_MONITOR_PARAMS =
      new RoleTypeMonitorParams(
          "REGIONSERVER",
          "hbase_regionservers_healthy_thresholds",
          "HBASE_REGION_SERVERS_HEALTHY",
          95.0,
          90.0,
          Constants.RELEASE_RANGE_SINCE_CDH5);

  /**
   * Monitors region servers through REGIONSERVERS_HEALTHY_MONITOR_PARAMS, declared above with the
   * 95.0 and 90.0 threshold values. It only tracks MASTER as a role type.
   */
  public static final SubjectType HBASE_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.SERVICE)
          .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
          .setHealthTestPrefix("HBASE")
          .setAssociatedServiceType("HBASE")
          .setTrackedRoleTypes(ImmutableSet.of("MASTER"))
          .setMonitoredRoleTypes(ImmutableSet.of(REGIONSERVERS_HEALTHY_MONITOR_PARAMS))
          .setMgmtUsingClientConfigs(true)
          .buildAndRegister();

  /**
   * Every HBase role and child entity type below lists this as a parent, so it has to stay ahead
   * of them.
   */
  public static final TimeSeriesEntityType HBASE_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(HBASE_SUBJECT_TYPE);

  /**
   * The master and region server subjects enable both the web metrics check and the Java GC
   * duration check. The Thrift and REST server subjects below enable neither.
   */
  public static final SubjectType MASTER_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.ROLE)
          .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
          .setHealthTestPrefix("MASTER")
          .setAssociatedServiceType("HBASE")
          .setAssociatedRoleType("MASTER")
          .setLogDirectoryName("hbase_master_log_dir")
          .setHeapDumpDirectoryName("oom_heap_dump_dir")
          .setSupportsWebMetricsCheck(true)
          .setSupportsJavaGCDurationCheck(true)
          .buildAndRegister();

  /**
   * Role entity types take their subject type plus the owning service entity type. The matching
   * SubjectType must already be built.
   */
  public static final TimeSeriesEntityType MASTER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(MASTER_SUBJECT_TYPE, HBASE_ENTITY_TYPE);

  public static final SubjectType REGIONSERVER_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.ROLE)
          .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
          .setHealthTestPrefix("REGION_SERVER")
          .setAssociatedServiceType("HBASE")
          .setAssociatedRoleType("REGIONSERVER")
          .setLogDirectoryName("hbase_regionserver_log_dir")
          .setHeapDumpDirectoryName("oom_heap_dump_dir")
          .setSupportsWebMetricsCheck(true)
          .setSupportsJavaGCDurationCheck(true)
          .buildAndRegister();

  /**
   * Also a parent of HREGION and of the region-server replication peer types, so it must precede
   * both.
   */
  public static final TimeSeriesEntityType REGIONSERVER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(REGIONSERVER_SUBJECT_TYPE, HBASE_ENTITY_TYPE);

  public static final SubjectType HBASETHRIFTSERVER_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.ROLE)
          .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
          .setHealthTestPrefix("HBASE_THRIFT_SERVER")
          .setAssociatedServiceType("HBASE")
          .setAssociatedRoleType("HBASETHRIFTSERVER")
          .setLogDirectoryName("hbase_thriftserver_log_dir")
          .setHeapDumpDirectoryName("oom_heap_dump_dir")
          .buildAndRegister();

  /**
   * Same shape as the master role type, without the extra health checks.
   */
  public static final TimeSeriesEntityType HBASETHRIFTSERVER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(HBASETHRIFTSERVER_SUBJECT_TYPE, HBASE_ENTITY_TYPE);

  public static final SubjectType HBASERESTSERVER_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.ROLE)
          .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
          .setHealthTestPrefix("HBASE_REST_SERVER")
          .setAssociatedServiceType("HBASE")
          .setAssociatedRoleType("HBASERESTSERVER")
          .setLogDirectoryName("hbase_restserver_log_dir")
          .setHeapDumpDirectoryName("oom_heap_dump_dir")
          .buildAndRegister();

  /**
   * REST server role entity under the HBase service.
   */
  public static final TimeSeriesEntityType HBASERESTSERVER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(HBASERESTSERVER_SUBJECT_TYPE, HBASE_ENTITY_TYPE);

  /**
   * Namespace and table names are case sensitive, so "Foo" and "foo" are separate entities.
   */
  public static final TimeSeriesAttribute HNAMESPACE_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("hnamespaceName")
          .setValueCaseSensitive(true)
          .buildAndRegister();
  /**
   * Used both in the HTABLE name format and as an immutable attribute of HREGION.
   */
  public static final TimeSeriesAttribute HTABLE_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("htableName")
          .setValueCaseSensitive(true)
          .buildAndRegister();
  /**
   * Immutable flag on a table, so whether a table is a system table is fixed when the entity is
   * created.
   */
  public static final TimeSeriesAttribute SYSTEM_TABLE_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("systemTable")
          .buildAndRegister();
  /**
   * Region names are registered without the case-sensitive flag, unlike table names.
   */
  public static final TimeSeriesAttribute HREGION_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("hregionName")
          .buildAndRegister();
  /**
   * Hidden attribute that still counts as immutable on a region, so a region's start time is fixed
   * for that entity.
   */
  public static final TimeSeriesAttribute HREGION_START_TIME_MS_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("hregionStartTimeMs")
          .isHidden(true)
          .buildAndRegister();
  /**
   * Peer id is part of the name of both replication peer entity types.
   */
  public static final TimeSeriesAttribute HBASE_REPLICATION_PEER_ID_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("hbaseReplicationPeerId")
          .setValueCaseSensitive(true)
          .buildAndRegister();
  /**
   * The cluster key is mutable on the peer, so changing it does not create a new peer entity.
   */
  public static final TimeSeriesAttribute HBASE_REPLICATION_PEER_CLUSTERKEY_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("hbaseReplicationPeerClusterKey")
          .setValueCaseSensitive(true)
          .buildAndRegister();

  /**
   * Named by service and namespace, e.g. two parts: service name, then namespace name.
   */
  public static final TimeSeriesEntityType HNAMESPACE_ENTITY_TYPE =
      new TimeSeriesEntityType.Builder()
          .setNameAndCategory("HNAMESPACE")
          .setNameForAggregateMetrics("hnamespaces")
          .setNameFormat(ImmutableList.of(
              NameComponent.required(SERVICE_NAME_ATTRIBUTE),
              NameComponent.required(HNAMESPACE_NAME_ATTRIBUTE)))
          .setParents(ImmutableSet.of(HBASE_ENTITY_TYPE))
          .setImmutableAttributes(ImmutableSet.of(
              SERVICE_NAME_ATTRIBUTE,
              HNAMESPACE_NAME_ATTRIBUTE))
          .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.MEDIUM)
          .buildAndRegister();

  /**
   * HNAMESPACE appears both as a parent and as an optional parent, so a table may exist with no
   * namespace link and hang directly off the HBase service. The display format string renders as
   * "$<table attr> ($<service display attr>)", for example "$htableName ($serviceDisplayName)" if
   * toString returns the attribute name.
   */
  public static final TimeSeriesEntityType HTABLE_ENTITY_TYPE =
      new TimeSeriesEntityType.Builder()
          .setNameAndCategory("HTABLE")
          .setNameForAggregateMetrics("htables")
          .setNameFormat(ImmutableList.of(
              NameComponent.required(SERVICE_NAME_ATTRIBUTE),
              NameComponent.required(HTABLE_NAME_ATTRIBUTE)))
          .setParents(ImmutableSet.of(HNAMESPACE_ENTITY_TYPE, HBASE_ENTITY_TYPE))
          .setOptionalParents(ImmutableSet.of(HNAMESPACE_ENTITY_TYPE))
          .setImmutableAttributes(ImmutableSet.of(
              HNAMESPACE_NAME_ATTRIBUTE,
              SERVICE_NAME_ATTRIBUTE,
              HTABLE_NAME_ATTRIBUTE,
              SYSTEM_TABLE_ATTRIBUTE))
          .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.LARGE)
          .setLinkableInCMUI(true)
          .setEntityDisplayNameFormat(String.format(
              "$%s ($%s)", HTABLE_NAME_ATTRIBUTE.toString(),
              SERVICE_DISPLAY_NAME_ATTRIBUTE.toString()))
          .buildAndRegister();

  /**
   * A region has two parents, its table and its hosting region server. Role, host and rack are
   * mutable because a region can move between servers while keeping its name.
   */
  public static final TimeSeriesEntityType HREGION_ENTITY_TYPE =
      new TimeSeriesEntityType.Builder()
          .setNameAndCategory("HREGION")
          .setNameForAggregateMetrics("hregions")
          .setNameFormat(ImmutableList.of(
              NameComponent.required(SERVICE_NAME_ATTRIBUTE),
              NameComponent.required(HREGION_NAME_ATTRIBUTE)))
          .setParents(ImmutableSet.of(HTABLE_ENTITY_TYPE, REGIONSERVER_ENTITY_TYPE))
          .setImmutableAttributes(ImmutableSet.of(
              SERVICE_NAME_ATTRIBUTE,
              HTABLE_NAME_ATTRIBUTE,
              HREGION_NAME_ATTRIBUTE,
              HREGION_START_TIME_MS_ATTRIBUTE))
          .setMutableAttributes(ImmutableSet.of(
              ROLE_NAME_ATTRIBUTE,
              HOST_ID_ATTRIBUTE,
              HOSTNAME_ATTRIBUTE,
              RACK_ID_ATTRIBUTE))
          .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.VERY_LARGE)
          .buildAndRegister();

  /**
   * Marked long lived. With at most a SMALL expected count, peers are named by service and peer
   * id.
   */
  public static final TimeSeriesEntityType HBASE_REPLICATION_PEER_ENTITY_TYPE =
      new TimeSeriesEntityType.Builder()
          .setNameAndCategory("HBASE_REPLICATION_PEER")
          .setNameForAggregateMetrics("hbase_replication_peers")
          .setNameFormat(ImmutableList.of(
              NameComponent.required(SERVICE_NAME_ATTRIBUTE),
              NameComponent.required(HBASE_REPLICATION_PEER_ID_ATTRIBUTE)))
          .setParents(ImmutableSet.of(HBASE_ENTITY_TYPE))
          .setImmutableAttributes(ImmutableSet.of(
              SERVICE_NAME_ATTRIBUTE,
              HBASE_REPLICATION_PEER_ID_ATTRIBUTE))
          .setMutableAttributes(ImmutableSet.of(
              HBASE_REPLICATION_PEER_CLUSTERKEY_ATTRIBUTE))
          .setLongLived(true)
          .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.SMALL)
          .buildAndRegister();

  /**
   * Named by role rather than service, so the same peer id on two region servers gives two
   * entities. It must follow both of its parent types.
   */
  public static final TimeSeriesEntityType HBASE_REGIONSERVER_REPLICATION_PEER_ENTITY_TYPE =
      new TimeSeriesEntityType.Builder()
          .setNameAndCategory("HBASE_REGIONSERVER_REPLICATION_PEER")
          .setNameForAggregateMetrics("hbase_regionserver_replication_peers")
          .setNameFormat(ImmutableList.of(
              NameComponent.required(ROLE_NAME_ATTRIBUTE),
              NameComponent.required(HBASE_REPLICATION_PEER_ID_ATTRIBUTE)))
          .setParents(ImmutableSet.of(REGIONSERVER_ENTITY_TYPE, HBASE_REPLICATION_PEER_ENTITY_TYPE))
          .setImmutableAttributes(ImmutableSet.of(
              SERVICE_NAME_ATTRIBUTE,
              ROLE_NAME_ATTRIBUTE,
              HBASE_REPLICATION_PEER_ID_ATTRIBUTE))
          .setLongLived(true)
          .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.LARGE)
          .buildAndRegister();

  /**
   * Declared ahead of MAPREDUCE_SUBJECT_TYPE, which takes it as monitored role params.
   */
  public static final RoleTypeMonitorParams TASKTRACKERS_HEALTHY_MONITOR_PARAMS =
      new RoleTypeMonitorParams(
          "TASKTRACKER",
          "mapreduce_tasktrackers_healthy_thresholds",
          "MAPREDUCE_TASK_TRACKERS_HEALTHY",
          95.0,
          90.0,
          Constants.RELEASE_RANGE_SINCE_CDH5);

  ////////////////
  // MapReduce
  ////////////////

  public static final SubjectType MAPREDUCE_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.SERVICE)
          .setApplicableVersions(Constants.RELEASE_RANGE_FROM_CDH5_0_0_TO_CDH6_0_0)
          .setHealthTestPrefix("MAPREDUCE")
          .setAssociatedServiceType("MAPREDUCE")
          .setTrackedRoleTypes(ImmutableSet.of("JOBTRACKER", "FAILOVERCONTROLLER"))
          .setMonitoredRoleTypes(ImmutableSet.of(TASKTRACKERS_HEALTHY_MONITOR_PARAMS))
          .setSupportsFailoverControllersHealthCheck(true)
          .setMgmtUsingClientConfigs(true)
          .buildAndRegister();

  /**
   * MapReduce types carry the CDH5.0.0-to-CDH6.0.0 range, unlike the HBase types, which apply
   * since CDH5.
   */
  public static final TimeSeriesEntityType MAPREDUCE_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(MAPREDUCE_SUBJECT_TYPE);

  /**
   * Tracked by MAPREDUCE_SUBJECT_TYPE through the "JOBTRACKER" role type string, so both names
   * must stay in step.
   */
  public static final SubjectType JOBTRACKER_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.ROLE)
          .setApplicableVersions(Constants.RELEASE_RANGE_FROM_CDH5_0_0_TO_CDH6_0_0)
          .setHealthTestPrefix("JOB_TRACKER")
          .setAssociatedServiceType("MAPREDUCE")
          .setAssociatedRoleType("JOBTRACKER")
          .setLogDirectoryName("jobtracker_log_dir")
          .setHeapDumpDirectoryName("oom_heap_dump_dir")
          .setSupportsWebMetricsCheck(true)
          .setSupportsJavaGCDurationCheck(true)
          .buildAndRegister();

  /**
   * Job tracker role entity under the MapReduce service. MAPREDUCE_ENTITY_TYPE must be built
   * before it.
   */
  public static final TimeSeriesEntityType JOBTRACKER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(JOBTRACKER_SUBJECT_TYPE, MAPREDUCE_ENTITY_TYPE);

  /**
   * Free-space check over the task tracker local directory list. It is given both the full config
   * key and the bare parameter name, and they must refer to the same setting.
   */
  public static final RoleDirectoryFreeSpaceMonitorParams TASKTRACKER_LOCAL_DATA_DIRECTORIES_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams(
          "TASKTRACKER_LOCAL_DATA_DIRECTORIES_FREE_SPACE",
          "config.mapreduce.tasktracker.tasktracker_mapred_local_dir_list",
          "tasktracker_mapred_local_dir_list",
          true,
          Constants.RELEASE_RANGE_FROM_CDH5_0_0_TO_CDH6_0_0);

}
