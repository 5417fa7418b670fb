package com.wellerix.cmon;

import com.wellerix.cmf.Constants;
import com.wellerix.cmon.kaiser.RoleTypeMonitorParams;
import com.wellerix.cmon.kaiser.SingletonRoleMonitorParams;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

/**
 * Every constant here registers itself while the class initializes, in textual order. A field that
 * references another must be declared after it, or it will read null. This covers attributes used
 * by later attributes, subject types used by entity types, and parent entity types used by
 * children.
 */
public class MonitoringTypes {

  /**
   * This attribute is also the mutable attribute of SOLR_REPLICA_ENTITY_TYPE below, so it must
   * stay declared before that type.
   */
  public static final TimeSeriesAttribute ROLE_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("roleName")
      .buildAndRegister();

  /**
   * Every Solr collection, shard and replica name starts with this attribute, so renaming it
   * changes the identity of all those entities.
   */
  public static final TimeSeriesAttribute SERVICE_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("serviceName")
      .buildAndRegister();

  /**
   * The display name is case sensitive and tied to SERVICE_NAME_ATTRIBUTE as its immutable
   * counterpart. That counterpart must be initialized first, which is why it is declared just
   * above.
   */
  public static final TimeSeriesAttribute SERVICE_DISPLAY_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("serviceDisplayName")
          .setValueCaseSensitive(true)
          .setCorrespondingImmutableAttribute(SERVICE_NAME_ATTRIBUTE)
          .buildAndRegister();

  ///////////////////////////////////////////////////////////////////////////////////////////
  // Hue
  ///////////////////////////////////////////////////////////////////////////////////////////

  public static final SingletonRoleMonitorParams HUE_JOBSUBD_MONITOR_PARAMS =
      new SingletonRoleMonitorParams("JOBSUBD", "hue_jobsubd_health_enabled", null, true,
          Constants.RELEASE_RANGE_SINCE_CDH5);
  /**
   * The two numbers are passed by position. Hue, Sentry and Keystore Indexer use 99.0 and 51.0,
   * while Solr and HBASE_INDEXER use 95.0 and 90.0. Keep the same argument order when adding role
   * types.
   */
  public static final RoleTypeMonitorParams HUE_HUE_SERVERS_HEALTHY_MONITOR_PARAMS =
      new RoleTypeMonitorParams("HUE_SERVER", "hue_hue_servers_healthy_thresholds", "HUE_HUE_SERVERS_HEALTHY", 99.0, 51.0,
          Constants.RELEASE_RANGE_SINCE_CDH5);
  /**
   * The role type string must match an entry in HUE_SUBJECT_TYPE's tracked role types, as the
   * other Hue params do.
   */
  public static final RoleTypeMonitorParams HUE_KT_RENEWERS_HEALTHY_MONITOR_PARAMS =
      new RoleTypeMonitorParams("KT_RENEWER", "hue_kt_renewers_healthy_thresholds", "HUE_KT_RENEWERS_HEALTHY", 99.0, 51.0,
          Constants.RELEASE_RANGE_SINCE_CDH5);
  /**
   * This uses the CDH 5.5.0 range rather than the CDH 5 range. HUE_LOAD_BALANCER_SUBJECT_TYPE uses
   * the same range, and the two should be changed together.
   */
  public static final RoleTypeMonitorParams HUE_LOAD_BALANCER_HEALTHY_MONITOR_PARAMS =
      new RoleTypeMonitorParams("HUE_LOAD_BALANCER", "hue_load_balancer_healthy_thresholds", "HUE_LOAD_BALANCER_HEALTHY", 99.0, 51.0,
          Constants.RELEASE_RANGE_SINCE_CDH5_5_0);

  /**
   * The tracked role types and the monitored params list the same three role types. Adding a Hue
   * role means updating both sets, plus a role subject type and entity type below.
   */
  public static final SubjectType HUE_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.SERVICE)
      .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
      .setHealthTestPrefix("HUE")
      .setAssociatedServiceType("HUE")
      .setTrackedRoleTypes(ImmutableSet.of("HUE_SERVER", "KT_RENEWER", "HUE_LOAD_BALANCER"))
      .setMonitoredRoleTypes(ImmutableSet.of(HUE_HUE_SERVERS_HEALTHY_MONITOR_PARAMS,
          HUE_KT_RENEWERS_HEALTHY_MONITOR_PARAMS, HUE_LOAD_BALANCER_HEALTHY_MONITOR_PARAMS))
      .buildAndRegister();

  /**
   * The service entity type must exist before the Hue role entity types below, because each one is
   * given it as its parent.
   */
  public static final TimeSeriesEntityType HUE_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(HUE_SUBJECT_TYPE);

  /**
   * Of the Hue roles, only the server enables the web metrics check.
   */
  public static final SubjectType HUE_SERVER_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.ROLE)
      .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
      .setHealthTestPrefix("HUE_SERVER")
      .setAssociatedServiceType("HUE")
      .setAssociatedRoleType("HUE_SERVER")
      .setLogDirectoryName("hue_server_log_dir")
      .setHeapDumpDirectoryName("oom_heap_dump_dir")
      .setSupportsWebMetricsCheck(true)
      .buildAndRegister();

  /**
   * The second argument is the parent service entity type, so role entities nest under
   * HUE_ENTITY_TYPE.
   */
  public static final TimeSeriesEntityType HUE_SERVER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(HUE_SERVER_SUBJECT_TYPE, HUE_ENTITY_TYPE);

  public static final SubjectType KT_RENEWER_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.ROLE)
      .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
      .setHealthTestPrefix("KT_RENEWER")
      .setAssociatedServiceType("HUE")
      .setAssociatedRoleType("KT_RENEWER")
      .setLogDirectoryName("kt_renewer_log_dir")
      .setHeapDumpDirectoryName("oom_heap_dump_dir")
      .buildAndRegister();

  public static final TimeSeriesEntityType KT_RENEWER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(KT_RENEWER_SUBJECT_TYPE, HUE_ENTITY_TYPE);

  /**
   * The applicable versions match HUE_LOAD_BALANCER_HEALTHY_MONITOR_PARAMS, which also starts at
   * CDH 5.5.0.
   */
  public static final SubjectType HUE_LOAD_BALANCER_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.ROLE)
      .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5_5_0)
      .setHealthTestPrefix("HUE_LOAD_BALANCER")
      .setAssociatedServiceType("HUE")
      .setAssociatedRoleType("HUE_LOAD_BALANCER")
      .setLogDirectoryName("hue_load_balancer_log_dir")
      .setHeapDumpDirectoryName("oom_heap_dump_dir")
      .buildAndRegister();

  public static final TimeSeriesEntityType HUE_LOAD_BALANCER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(HUE_LOAD_BALANCER_SUBJECT_TYPE, HUE_ENTITY_TYPE);

  ///////////////////////////////////////////////////////////////////////////////////////////
  // Sentry
  ///////////////////////////////////////////////////////////////////////////////////////////

  public static final RoleTypeMonitorParams SENTRY_SENTRY_SERVER_MONITOR_PARAMS =
      new RoleTypeMonitorParams("SENTRY_SERVER",
          "sentry_sentry_server_healthy_thresholds", "SENTRY_SENTRY_SERVERS_HEALTHY", 99.0, 51.0,
          Constants.RELEASE_RANGE_SINCE_CDH5);

  /**
   * Sentry tracks and monitors one role type. Its params are built with the role-type constructor,
   * the same one Hue's role types use.
   */
  public static final SubjectType SENTRY_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.SERVICE)
      .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
      .setHealthTestPrefix("SENTRY")
      .setAssociatedServiceType("SENTRY")
      .setTrackedRoleTypes(ImmutableSet.of("SENTRY_SERVER"))
      .setMonitoredRoleTypes(ImmutableSet.of(SENTRY_SENTRY_SERVER_MONITOR_PARAMS))
      .buildAndRegister();

  public static final TimeSeriesEntityType SENTRY_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(SENTRY_SUBJECT_TYPE);

  public static final SubjectType SENTRY_SERVER_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.ROLE)
      .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
      .setHealthTestPrefix("SENTRY_SERVER")
      .setAssociatedServiceType("SENTRY")
      .setAssociatedRoleType("SENTRY_SERVER")
      .setLogDirectoryName("sentry_server_log_dir")
      .setHeapDumpDirectoryName("oom_heap_dump_dir")
      .buildAndRegister();

  public static final TimeSeriesEntityType SENTRY_SERVER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(SENTRY_SERVER_SUBJECT_TYPE, SENTRY_ENTITY_TYPE);

  ///////////////////////////////////////////////////////////////////////////////////////////
  // Sqoop
  ///////////////////////////////////////////////////////////////////////////////////////////

  public static final SingletonRoleMonitorParams SQOOP_SQOOP_SERVER_MONITOR_PARAMS =
      new SingletonRoleMonitorParams("SQOOP_SERVER", "sqoop_sqoop_server_health_enabled",
          Constants.RELEASE_RANGE_SINCE_CDH5);

  /**
   * Sqoop registers its server through setMonitoredSingletonRoles, not setMonitoredRoleTypes. So
   * SQOOP_SQOOP_SERVER_MONITOR_PARAMS is a SingletonRoleMonitorParams and carries no numeric
   * thresholds.
   */
  public static final SubjectType SQOOP_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.SERVICE)
      .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
      .setHealthTestPrefix("SQOOP")
      .setAssociatedServiceType("SQOOP")
      .setTrackedRoleTypes(ImmutableSet.of("SQOOP_SERVER"))
      .setMonitoredSingletonRoles(ImmutableSet.of(SQOOP_SQOOP_SERVER_MONITOR_PARAMS))
      .buildAndRegister();

  public static final TimeSeriesEntityType SQOOP_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(SQOOP_SUBJECT_TYPE);

  public static final SubjectType SQOOP_SERVER_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.ROLE)
      .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
      .setHealthTestPrefix("SQOOP_SERVER")
      .setAssociatedServiceType("SQOOP")
      .setAssociatedRoleType("SQOOP_SERVER")
      .setLogDirectoryName("sqoop_log_dir")
      .setHeapDumpDirectoryName("oom_heap_dump_dir")
      .buildAndRegister();

  public static final TimeSeriesEntityType SQOOP_SERVER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(SQOOP_SERVER_SUBJECT_TYPE, SQOOP_ENTITY_TYPE);

  ///////////////////////////////////////////////////////////////////////////////////////////
  // Solr
  ///////////////////////////////////////////////////////////////////////////////////////////

  public static final RoleTypeMonitorParams SOLR_SERVERS_HEALTHY_MONITOR_PARAMS =
      new RoleTypeMonitorParams("SOLR_SERVER", "solr_solr_servers_healthy_thresholds",
          "SOLR_SOLR_SERVERS_HEALTHY", 95.0, 90.0, Constants.RELEASE_RANGE_SINCE_CDH5);

  /**
   * Unlike Hue, Sentry and Sqoop, no tracked role types are set here. Only the monitored role type
   * params are supplied.
   */
  public static final SubjectType SOLR_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.SERVICE)
      .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
      .setHealthTestPrefix("SOLR")
      .setAssociatedServiceType("SOLR")
      .setMonitoredRoleTypes(ImmutableSet.of(SOLR_SERVERS_HEALTHY_MONITOR_PARAMS))
      .buildAndRegister();

  public static final TimeSeriesEntityType SOLR_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(SOLR_SUBJECT_TYPE);

  /**
   * Solr servers enable both the web metrics check and the Java GC duration check.
   */
  public static final SubjectType SOLR_SERVER_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.ROLE)
      .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
      .setHealthTestPrefix("SOLR_SERVER")
      .setAssociatedServiceType("SOLR")
      .setAssociatedRoleType("SOLR_SERVER")
      .setLogDirectoryName("solr_log_dir")
      .setHeapDumpDirectoryName("oom_heap_dump_dir")
      .setSupportsWebMetricsCheck(true)
      .setSupportsJavaGCDurationCheck(true)
      .buildAndRegister();

  public static final TimeSeriesEntityType SOLR_SERVER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(SOLR_SERVER_SUBJECT_TYPE, SOLR_ENTITY_TYPE);

  ///////////////////////////////////////////////////////////////////////////////////////////
  // Solr (Extended entities)
  ///////////////////////////////////////////////////////////////////////////////////////////

  public static final TimeSeriesAttribute SOLR_COLLECTION_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("solrCollectionName")
          .setValueCaseSensitive(true)
          .buildAndRegister();

  /**
   * Shard names are case sensitive, like collection and replica names.
   */
  public static final TimeSeriesAttribute SOLR_SHARD_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("solrShardName")
          .setValueCaseSensitive(true)
          .buildAndRegister();

  public static final TimeSeriesAttribute SOLR_REPLICA_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("solrReplicaName")
          .setValueCaseSensitive(true)
          .buildAndRegister();

  /**
   * The name format is an ordered list of required components, service name then collection name.
   * Reordering it changes how entity names are built. The immutable attributes are a set, so their
   * order does not matter.
   */
  public static final TimeSeriesEntityType SOLR_COLLECTION_ENTITY_TYPE =
      new TimeSeriesEntityType.Builder()
          .setNameAndCategory("SOLR_COLLECTION")
          .setNameForAggregateMetrics("solr_collections")
          .setNameFormat(ImmutableList.of(TimeSeriesEntityType.NameComponent.required(SERVICE_NAME_ATTRIBUTE),
              TimeSeriesEntityType.NameComponent.required(SOLR_COLLECTION_NAME_ATTRIBUTE)))
          .setParents(ImmutableSet.of(SOLR_ENTITY_TYPE))
          .setImmutableAttributes(ImmutableSet.of(SERVICE_NAME_ATTRIBUTE, SOLR_COLLECTION_NAME_ATTRIBUTE))
          .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.LARGE)
          .setLinkableInCMUI(true)
          .setEntityDisplayNameFormat(
              String.format("$%s ($%s)", SOLR_COLLECTION_NAME_ATTRIBUTE.toString(), SERVICE_DISPLAY_NAME_ATTRIBUTE.toString()))
          .buildAndRegister();

  /**
   * A shard's parent is the collection type, which must be declared above. Its name format extends
   * the collection's format by appending the shard name.
   */
  public static final TimeSeriesEntityType SOLR_SHARD_ENTITY_TYPE =
      new TimeSeriesEntityType.Builder()
          .setNameAndCategory("SOLR_SHARD")
          .setNameForAggregateMetrics("solr_shards")
          .setNameFormat(ImmutableList.of(TimeSeriesEntityType.NameComponent.required(SERVICE_NAME_ATTRIBUTE),
              TimeSeriesEntityType.NameComponent.required(SOLR_COLLECTION_NAME_ATTRIBUTE),
              TimeSeriesEntityType.NameComponent.required(SOLR_SHARD_NAME_ATTRIBUTE)))
          .setParents(ImmutableSet.of(SOLR_COLLECTION_ENTITY_TYPE))
          .setImmutableAttributes(ImmutableSet.of(SERVICE_NAME_ATTRIBUTE, SOLR_COLLECTION_NAME_ATTRIBUTE, SOLR_SHARD_NAME_ATTRIBUTE))
          .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.LARGE)
          .buildAndRegister();

  /**
   * The name format order is service, collection, shard, replica, and it must stay in that order.
   * The immutable attribute set is listed in a different order, which is fine for a set.
   */
  public static final TimeSeriesEntityType SOLR_REPLICA_ENTITY_TYPE =
      new TimeSeriesEntityType.Builder()
          .setNameAndCategory("SOLR_REPLICA")
          .setNameForAggregateMetrics("solr_replicas")
          .setNameFormat(ImmutableList.of(TimeSeriesEntityType.NameComponent.required(SERVICE_NAME_ATTRIBUTE),
              TimeSeriesEntityType.NameComponent.required(SOLR_COLLECTION_NAME_ATTRIBUTE),
              TimeSeriesEntityType.NameComponent.required(SOLR_SHARD_NAME_ATTRIBUTE),
              TimeSeriesEntityType.NameComponent.required(SOLR_REPLICA_NAME_ATTRIBUTE)))
          .setParents(ImmutableSet.of(SOLR_SHARD_ENTITY_TYPE))
          .setImmutableAttributes(ImmutableSet.of(SERVICE_NAME_ATTRIBUTE, SOLR_SHARD_NAME_ATTRIBUTE,
              SOLR_REPLICA_NAME_ATTRIBUTE, SOLR_COLLECTION_NAME_ATTRIBUTE))
          .setMutableAttributes(ImmutableSet.of(MonitoringTypes.ROLE_NAME_ATTRIBUTE))
          .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.LARGE)
          .buildAndRegister();

  ///////////////////////////////////////////////////////////////////////////////////////////
  // Keystore Indexer
  ///////////////////////////////////////////////////////////////////////////////////////////

  public static final RoleTypeMonitorParams HBASE_INDEXERS_HEALTHY_MONITOR_PARAMS =
      new RoleTypeMonitorParams("HBASE_INDEXER", "ks_indexer_indexers_healthy_thresholds",
          "KS_INDEXER_HBASE_INDEXERS_HEALTHY", 95.0, 90.0, Constants.RELEASE_RANGE_SINCE_CDH5);

  /**
   * The health test prefix and service type are "KS_INDEXER", while the monitored role type is
   * "HBASE_INDEXER". These strings must match the ones used by LILY_HBASE_INDEXER_SUBJECT_TYPE.
   */
  public static final SubjectType KEYSTORE_INDEXER_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.SERVICE)
      .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
      .setHealthTestPrefix("KS_INDEXER")
      .setAssociatedServiceType("KS_INDEXER")
      .setMonitoredRoleTypes(ImmutableSet.of(HBASE_INDEXERS_HEALTHY_MONITOR_PARAMS))
      .buildAndRegister();

  public static final TimeSeriesEntityType KEYSTORE_INDEXER_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(KEYSTORE_INDEXER_SUBJECT_TYPE);

  /**
   * The associated service type "KS_INDEXER" ties this role to KEYSTORE_INDEXER_SUBJECT_TYPE.
   */
  public static final SubjectType LILY_HBASE_INDEXER_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.ROLE)
      .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
      .setHealthTestPrefix("HBASE_INDEXER")
      .setAssociatedServiceType("KS_INDEXER")
      .setAssociatedRoleType("HBASE_INDEXER")
      .setLogDirectoryName("hbase_indexer_log_dir")
      .setHeapDumpDirectoryName("oom_heap_dump_dir")
      .buildAndRegister();

  /**
   * The parent is KEYSTORE_INDEXER_ENTITY_TYPE, which must be declared before this field.
   */
  public static final TimeSeriesEntityType LILY_HBASE_INDEXER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(LILY_HBASE_INDEXER_SUBJECT_TYPE, KEYSTORE_INDEXER_ENTITY_TYPE);

  ///////////////////////////////////////////////////////////////////////////////////////////
  // Core
  ///////////////////////////////////////////////////////////////////////////////////////////

  public static final SubjectType CORE_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.SERVICE)
      .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
      .setHealthTestPrefix("CORE_SETTINGS")
      .setAssociatedServiceType("CORE_SETTINGS")
      .buildAndRegister();

  /**
   * Core has no tracked or monitored roles, so no role entity type hangs under this service entity
   * type.
   */
  public static final TimeSeriesEntityType CORE_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(CORE_SUBJECT_TYPE);
}
