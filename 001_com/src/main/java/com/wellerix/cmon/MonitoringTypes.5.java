package com.wellerix.cmon;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmon.kaiser.RoleDirectoryFreeSpaceMonitorParams;
import com.wellerix.cmon.kaiser.RoleTypeMonitorParams;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Holds the built-in monitoring types as static finals. Java initializes these in textual order,
 * so any constant that refers to another by simple name must be declared after it. Each
 * buildAndRegister call runs when this class is first initialized.
 */
public class MonitoringTypes {
  /**
   * An empty set of {@link TimeSeriesAttribute} that indicates no additional attributes. Used in
   * contexts where a set of {@link TimeSeriesAttribute} is required.
   */
  public static final Set<TimeSeriesAttribute> NO_ADDITIONAL_ATTRIBUTES = ImmutableSet.of();

  /**
   * Attribute values are not marked case-sensitive here, unlike path, hostname and agentName.
   */
  public static final TimeSeriesAttribute ROLE_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("roleName").buildAndRegister();

  /**
   * Together with roleName and hostId, this is one of the immutable attributes of
   * TIME_SERIES_TABLE_ENTITY_TYPE.
   */
  public static final TimeSeriesAttribute ROLE_TYPE_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("roleType").buildAndRegister();

  /**
   * This is the first name component of the three Flume tier types, so a tier is named per
   * service, then per agent, then per component.
   */
  public static final TimeSeriesAttribute SERVICE_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("serviceName").buildAndRegister();

  /**
   * Marked case-sensitive, so paths differing only in letter case stay distinct values. It is
   * mutable on TIME_SERIES_TABLE_ENTITY_TYPE.
   */
  public static final TimeSeriesAttribute PATH_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("path").setValueCaseSensitive(true).buildAndRegister();

  /**
   * Must be declared before HOSTNAME_ATTRIBUTE, which names it as its corresponding immutable
   * attribute. Moving it below would be an illegal forward reference.
   */
  public static final TimeSeriesAttribute HOST_ID_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("hostId").buildAndRegister();

  /**
   * Hostname is case-sensitive and is paired with the immutable hostId. Entity types list it as
   * mutable (time series tables and Flume channels, sinks and sources), while hostId or role name
   * stays fixed.
   */
  public static final TimeSeriesAttribute HOSTNAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("hostname").setValueCaseSensitive(true)
      .setCorrespondingImmutableAttribute(HOST_ID_ATTRIBUTE).buildAndRegister();

  /**
   * Time series entity type for the MGMT service.
   */
  public static final TimeSeriesEntityType MGMT_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(MonitoringTypes.MGMT_SUBJECT_TYPE);

  /**
   * Monitor parameters for the Navigator Metadata Server audit event log directory.
   */
  public static final RoleDirectoryFreeSpaceMonitorParams NAVIGATORMETASERVER_AUDIT_EVENT_LOG_DIRECTORY_FREE_SPACE_PARAMS =
    new RoleDirectoryFreeSpaceMonitorParams(
      "NAVIGATORMETASERVER_AUDIT_EVENT_LOG_DIRECTORY_FREE_SPACE",
      "config.audit_event_log_dir",
      "audit_event_log_dir",
      false,
      Constants.RELEASE_RANGE_ENTERPRISE);

  /**
   * The Navigator Metadata Server role. Navigator Metadata Server is part of the MGMT service.
   */
  public static final SubjectType NAVIGATORMETASERVER_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.ROLE)
          .setApplicableVersions(Constants.RELEASE_RANGE_ENTERPRISE)
          .setHealthTestPrefix("NAVIGATORMETASERVER")
          .setAssociatedServiceType("MGMT")
          .setAssociatedRoleType("NAVIGATORMETASERVER")
          .setLogDirectoryName("mgmt_log_dir")
          .setHeapDumpDirectoryName("oom_heap_dump_dir")
          .setRoleDirectoryFreeSpaceMonitorParams(
            ImmutableSet.of(NAVIGATORMETASERVER_AUDIT_EVENT_LOG_DIRECTORY_FREE_SPACE_PARAMS,
              MonitoringTypes.NAVIGATORMETASERVER_DATA_DIRECTORY_FREE_SPACE_PARAMS))
          .setRequiredFeature(ProductState.Feature.NAVIGATOR)
          .setAuthority("AUTH_NAVIGATOR")
          .buildAndRegister();

  /**
   * Time series entity type for the Navigator Metadata Server role.
   * Its parent is the MGMT service type.
   */
  public static final TimeSeriesEntityType NAVIGATORMETASERVER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(NAVIGATORMETASERVER_SUBJECT_TYPE, MGMT_ENTITY_TYPE);

  /**
   * Monitor parameters for the Telemetry Publisher role DATA DataDirectory.
   */
  public static final RoleDirectoryFreeSpaceMonitorParams TELEMETRYPUBLISHER_DATA_DIRECTORY_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams(
          "TELEMETRYPUBLISHER_DATA_DIRECTORY_FREE_SPACE",
          "config.mgmt.telemetrypublisher.telemetrypublisher_data_dir",
          "mgmt_data_dir",
          false,
          Constants.RELEASE_RANGE_ENTERPRISE);

  /**
   * The Telemetry Publisher role. Telemetry Publisher is part of the MGMT service.
   */
  public static final SubjectType TELEMETRY_PUBLISHER_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.ROLE)
          .setApplicableVersions(Constants.RELEASE_RANGE_ENTERPRISE)
          .setHealthTestPrefix("TELEMETRYPUBLISHER")
          .setAssociatedServiceType("MGMT")
          .setAssociatedRoleType("TELEMETRYPUBLISHER")
          .setLogDirectoryName("mgmt_log_dir")
          .setHeapDumpDirectoryName("oom_heap_dump_dir")
          .setSupportsWebMetricsCheck(true)
          .setSupportsJavaGCDurationCheck(true)
          .setRoleDirectoryFreeSpaceMonitorParams(
            ImmutableSet.of(TELEMETRYPUBLISHER_DATA_DIRECTORY_FREE_SPACE_PARAMS))
          .setRequiredFeature(ProductState.Feature.CME)
          .setAuthority("AUTH_MGMT_SERVICE_CONFIG")
          .buildAndRegister();

  /**
   * Time series entity type for the Telemetry Publisher role. Its parent is the MGMT
   * service type.
   */
  public static final TimeSeriesEntityType TELEMETRY_PUBLISHER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(TELEMETRY_PUBLISHER_SUBJECT_TYPE, MGMT_ENTITY_TYPE);

  /**
   * This is the second required name component of TIME_SERIES_TABLE_ENTITY_TYPE, after roleName.
   */
  public static final TimeSeriesAttribute TIME_SERIES_TABLE_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("timeSeriesTableName").buildAndRegister();

  /**
   * Not part of the entity name, but it appears first in the table display name format.
   */
  public static final TimeSeriesAttribute TIME_SERIES_APPLICATION_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("timeSeriesApplicationName").buildAndRegister();
  /**
   * Immutable on time series tables. It is shown in parentheses at the end of the table display
   * name.
   */
  public static final TimeSeriesAttribute ROLLUP_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("rollup").buildAndRegister();

  /**
   * Entity type of a time series table.
   */
  public static final TimeSeriesEntityType TIME_SERIES_TABLE_ENTITY_TYPE = new TimeSeriesEntityType.Builder()
      .setNameAndCategory("TIME_SERIES_TABLE")
      .setNameForAggregateMetrics("time_series_tables")
      .setNameFormat(ImmutableList.of(
          TimeSeriesEntityType.NameComponent.required(ROLE_NAME_ATTRIBUTE),
          TimeSeriesEntityType.NameComponent.required(TIME_SERIES_TABLE_NAME_ATTRIBUTE)))
      .setImmutableAttributes(ImmutableSet.of(
          TIME_SERIES_TABLE_NAME_ATTRIBUTE, ROLE_NAME_ATTRIBUTE, ROLE_TYPE_ATTRIBUTE, HOST_ID_ATTRIBUTE,
          TIME_SERIES_APPLICATION_NAME_ATTRIBUTE, ROLLUP_ATTRIBUTE))
      .setMutableAttributes(ImmutableSet.of(PATH_ATTRIBUTE, HOSTNAME_ATTRIBUTE))
      .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.MEDIUM)
      .setEntityDisplayNameFormat(
          String.format("$%s - $%s ($%s)", TIME_SERIES_APPLICATION_NAME_ATTRIBUTE.toString(),
              TIME_SERIES_TABLE_NAME_ATTRIBUTE.toString(), ROLLUP_ATTRIBUTE.toString()))
      .buildAndRegister();

  /**
   * A threshold monitor that can be applied to the ZooKeeper service to monitor the percentage
   * of servers that are healthy in ZooKeeper.
   */
  public static final RoleTypeMonitorParams ZOOKEEPER_SERVERS_HEALTHY_MONITOR_PARAMS =
      new RoleTypeMonitorParams(
          "SERVER",
          "zookeeper_servers_healthy_thresholds",
          "ZOOKEEPER_SERVERS_HEALTHY",
          99.0,
          51.0,
          Constants.RELEASE_RANGE_SINCE_CDH5);

  /**
   * The ZooKeeper service.
   */
  public static final SubjectType ZOOKEEPER_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.SERVICE)
          .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
          .setHealthTestPrefix("ZOOKEEPER")
          .setAssociatedServiceType("ZOOKEEPER")
          .setMonitoredRoleTypes(
              ImmutableSet.of(ZOOKEEPER_SERVERS_HEALTHY_MONITOR_PARAMS))
          .buildAndRegister();

  /**
   * Service-level entity type for ZOOKEEPER_SUBJECT_TYPE. It must be declared before
   * SERVER_ENTITY_TYPE, which uses it as a parent.
   */
  public static final TimeSeriesEntityType ZOOKEEPER_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(ZOOKEEPER_SUBJECT_TYPE);

  /**
   * Monitor parameters for the dataDir directory on a server.
   */
  public static final RoleDirectoryFreeSpaceMonitorParams ZOOKEEPER_SERVER_DATA_DIRECTORY_MONITOR_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams(
          "ZOOKEEPER_SERVER_DATA_DIRECTORY_FREE_SPACE",
          "config.zookeeper.server.dataDir",
          "zookeeper_server_data_directory_free_space_absolute_thresholds",
          "zookeeper_server_data_directory_free_space_percentage_thresholds",
          "dataDir",
          false,
          Constants.RELEASE_RANGE_SINCE_CDH5);

  /**
   * Monitor parameters for the dataLogDir directory on a server.
   */
  public static final RoleDirectoryFreeSpaceMonitorParams ZOOKEEPER_SERVER_DATA_LOG_DIRECTORY_MONITOR_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams(
          "ZOOKEEPER_SERVER_DATA_LOG_DIRECTORY_FREE_SPACE",
          "config.zookeeper.server.dataLogDir",
          "zookeeper_server_data_log_directory_free_space_absolute_thresholds",
          "zookeeper_server_data_log_directory_free_space_percentage_thresholds",
          "dataLogDir",
          false,
          Constants.RELEASE_RANGE_SINCE_CDH5);

  /**
   * The ZooKeeper SERVER role.
   */
  public static final SubjectType SERVER_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.ROLE)
          .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
          .setHealthTestPrefix("ZOOKEEPER_SERVER")
          .setAssociatedServiceType("ZOOKEEPER")
          .setAssociatedRoleType("SERVER")
          .setFileDescriptorThresholdsName("zookeeper_server_fd_thresholds")
          .setHostHealthEnabledName("zookeeper_server_host_health_enabled")
          .setProcessHealthEnabledName("zookeeper_server_scm_health_enabled")
          .setLogDirectoryName("zk_server_log_dir")
          .setHeapDumpDirectoryName("oom_heap_dump_dir")
          .setJavaGCDurationThresholdsName("zookeeper_server_gc_duration_thresholds")
          .setJavaGCDurationWindowName("zookeeper_server_gc_duration_window")
          .setSupportsJavaGCDurationCheck(true)
          .setRoleDirectoryFreeSpaceMonitorParams(
            ImmutableSet.of(
              ZOOKEEPER_SERVER_DATA_DIRECTORY_MONITOR_PARAMS,
              ZOOKEEPER_SERVER_DATA_LOG_DIRECTORY_MONITOR_PARAMS))
          .buildAndRegister();

  /**
   * Role entity type for ZooKeeper SERVER, with the ZooKeeper service type as its parent.
   */
  public static final TimeSeriesEntityType SERVER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(SERVER_SUBJECT_TYPE, ZOOKEEPER_ENTITY_TYPE);

  /**
   * A threshold monitor that can be applied to the Flume service to monitor the percentage of
   * agents that are healthy in Flume.
   */
  public static final RoleTypeMonitorParams FLUME_AGENTS_HEALTHY_MONITOR_PARAMS =
      new RoleTypeMonitorParams(
          "AGENT",
          "flume_agents_healthy_thresholds",
          "FLUME_AGENTS_HEALTHY",
          95.0,
          -2.0,
          Constants.RELEASE_RANGE_SINCE_CDH5);

  /**
   * The Flume service.
   */
  public static final SubjectType FLUME_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.SERVICE)
          .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
          .setHealthTestPrefix("FLUME")
          .setAssociatedServiceType("FLUME")
          .setMonitoredRoleTypes(ImmutableSet.<RoleTypeMonitorParams> of(
            FLUME_AGENTS_HEALTHY_MONITOR_PARAMS))
          .buildAndRegister();

  /**
   * Service-level entity type for Flume. It is the parent of AGENT_ENTITY_TYPE and of all three
   * Flume tier types, so it must precede them.
   */
  public static final TimeSeriesEntityType FLUME_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(FLUME_SUBJECT_TYPE);

  /**
   * The Flume AGENT role.
   */
  public static final SubjectType AGENT_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.ROLE)
          .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
          .setHealthTestPrefix("FLUME_AGENT")
          .setAssociatedServiceType("FLUME")
          .setAssociatedRoleType("AGENT")
          .setFileDescriptorThresholdsName("flume_agent_fd_thresholds")
          .setHostHealthEnabledName("flume_agent_host_health_enabled")
          .setProcessHealthEnabledName("flume_agent_scm_health_enabled")
          .setLogDirectoryName("flume_agent_log_dir")
          .setHeapDumpDirectoryName("oom_heap_dump_dir")
          .setSupportsWebMetricsCheck(true)
          .buildAndRegister();

  /**
   * Case-sensitive, so agent names that differ only in letter case are kept apart. It is declared
   * before AGENT_ENTITY_TYPE, which takes it as an extra attribute.
   */
  public static final TimeSeriesAttribute AGENT_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("agentName").setValueCaseSensitive(true).buildAndRegister();

  /**
   * Uses the longer overload to give the aggregate name "agents", pass no additional attributes in
   * the first set, and add agentName in the second set.
   */
  public static final TimeSeriesEntityType AGENT_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(AGENT_SUBJECT_TYPE, FLUME_ENTITY_TYPE, "agents",
          NO_ADDITIONAL_ATTRIBUTES,
          ImmutableSet.of(AGENT_NAME_ATTRIBUTE));

  /**
   * The attribute name is "componentName" although the constant says COMPONENT. Each Flume tier
   * type, and each channel, sink and source type, requires it as the last name component.
   */
  public static final TimeSeriesAttribute FLUME_COMPONENT_ATTRIBUTE = new TimeSeriesAttribute.Builder()
    .setAttributeName("componentName").buildAndRegister();
  /**
   * A tier groups one component name across all agents of the same name in a service. The name is
   * serviceName, then agentName, then componentName, with all three required and immutable. The
   * parent is the Flume service, not an agent.
   */
  public static final TimeSeriesEntityType FLUME_SOURCE_TIER_ENTITY_TYPE =
    new TimeSeriesEntityType.Builder()
      .setNameAndCategory("FLUME_SOURCE_TIER").setNameForAggregateMetrics("flume_source_tiers")
      .setNameFormat(ImmutableList.of(
        TimeSeriesEntityType.NameComponent.required(SERVICE_NAME_ATTRIBUTE),
        TimeSeriesEntityType.NameComponent.required(AGENT_NAME_ATTRIBUTE),
        TimeSeriesEntityType.NameComponent.required(FLUME_COMPONENT_ATTRIBUTE)))
      .setParents(ImmutableSet.of(FLUME_ENTITY_TYPE))
      .setImmutableAttributes(ImmutableSet.of(FLUME_COMPONENT_ATTRIBUTE,
        AGENT_NAME_ATTRIBUTE, SERVICE_NAME_ATTRIBUTE))
      .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.MEDIUM)
      .buildAndRegister();
  /**
   * Same shape as the source tier, with the same name format, attributes and MEDIUM cardinality,
   * but for channels. It must be declared before FLUME_CHANNEL_ENTITY_TYPE, which lists it as a
   * parent.
   */
  public static final TimeSeriesEntityType FLUME_CHANNEL_TIER_ENTITY_TYPE =
    new TimeSeriesEntityType.Builder()
      .setNameAndCategory("FLUME_CHANNEL_TIER").setNameForAggregateMetrics("flume_channel_tiers")
      .setNameFormat(ImmutableList.of(
        TimeSeriesEntityType.NameComponent.required(SERVICE_NAME_ATTRIBUTE),
        TimeSeriesEntityType.NameComponent.required(AGENT_NAME_ATTRIBUTE),
        TimeSeriesEntityType.NameComponent.required(FLUME_COMPONENT_ATTRIBUTE)))
      .setParents(ImmutableSet.of(FLUME_ENTITY_TYPE))
      .setImmutableAttributes(ImmutableSet.of(FLUME_COMPONENT_ATTRIBUTE,
        AGENT_NAME_ATTRIBUTE, SERVICE_NAME_ATTRIBUTE))
      .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.MEDIUM)
      .buildAndRegister();
  /**
   * Same shape as the source tier, for sinks. It must precede FLUME_SINK_ENTITY_TYPE, which uses
   * it as a parent.
   */
  public static final TimeSeriesEntityType FLUME_SINK_TIER_ENTITY_TYPE =
    new TimeSeriesEntityType.Builder()
      .setNameAndCategory("FLUME_SINK_TIER").setNameForAggregateMetrics("flume_sink_tiers")
      .setNameFormat(ImmutableList.of(
        TimeSeriesEntityType.NameComponent.required(SERVICE_NAME_ATTRIBUTE),
        TimeSeriesEntityType.NameComponent.required(AGENT_NAME_ATTRIBUTE),
        TimeSeriesEntityType.NameComponent.required(FLUME_COMPONENT_ATTRIBUTE)))
      .setParents(ImmutableSet.of(FLUME_ENTITY_TYPE))
      .setImmutableAttributes(ImmutableSet.of(FLUME_COMPONENT_ATTRIBUTE,
        AGENT_NAME_ATTRIBUTE, SERVICE_NAME_ATTRIBUTE))
      .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.MEDIUM)
      .buildAndRegister();

  /**
   * Each channel has two parents: its agent role and its channel tier. It is named by roleName
   * plus componentName, so agentName can stay mutable here even though it is immutable on the
   * tier. Expected cardinality is LARGE, one step above the tier types.
   */
  public static final TimeSeriesEntityType FLUME_CHANNEL_ENTITY_TYPE =
    new TimeSeriesEntityType.Builder()
      .setNameAndCategory("FLUME_CHANNEL").setNameForAggregateMetrics("flume_channels")
      .setNameFormat(ImmutableList.of(TimeSeriesEntityType.NameComponent.required(ROLE_NAME_ATTRIBUTE),
        TimeSeriesEntityType.NameComponent.required(FLUME_COMPONENT_ATTRIBUTE)))
      .setParents(ImmutableSet.of(AGENT_ENTITY_TYPE, FLUME_CHANNEL_TIER_ENTITY_TYPE))
      .setImmutableAttributes(ImmutableSet.of(SERVICE_NAME_ATTRIBUTE, ROLE_NAME_ATTRIBUTE,
        FLUME_COMPONENT_ATTRIBUTE))
      .setMutableAttributes(ImmutableSet.of(AGENT_NAME_ATTRIBUTE, HOSTNAME_ATTRIBUTE))
      .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.LARGE)
      .buildAndRegister();
  /**
   * Sink counterpart of FLUME_CHANNEL_ENTITY_TYPE. Its parents are the agent role and the sink
   * tier, its name is roleName plus componentName, and agentName and hostname are mutable.
   */
  public static final TimeSeriesEntityType FLUME_SINK_ENTITY_TYPE =
    new TimeSeriesEntityType.Builder()
      .setNameAndCategory("FLUME_SINK").setNameForAggregateMetrics("flume_sinks")
      .setNameFormat(ImmutableList.of(TimeSeriesEntityType.NameComponent.required(ROLE_NAME_ATTRIBUTE),
        TimeSeriesEntityType.NameComponent.required(FLUME_COMPONENT_ATTRIBUTE)))
      .setParents(ImmutableSet.of(AGENT_ENTITY_TYPE, FLUME_SINK_TIER_ENTITY_TYPE))
      .setImmutableAttributes(ImmutableSet.of(SERVICE_NAME_ATTRIBUTE, ROLE_NAME_ATTRIBUTE,
        FLUME_COMPONENT_ATTRIBUTE))
      .setMutableAttributes(ImmutableSet.of(AGENT_NAME_ATTRIBUTE, HOSTNAME_ATTRIBUTE))
      .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.LARGE)
      .buildAndRegister();
  /**
   * Source counterpart of FLUME_CHANNEL_ENTITY_TYPE. Its parents are the agent role and the source
   * tier. Both parents must already be initialized, which is why this comes after
   * AGENT_ENTITY_TYPE and FLUME_SOURCE_TIER_ENTITY_TYPE.
   */
  public static final TimeSeriesEntityType FLUME_SOURCE_ENTITY_TYPE =
    new TimeSeriesEntityType.Builder()
      .setNameAndCategory("FLUME_SOURCE").setNameForAggregateMetrics("flume_sources")
      .setNameFormat(ImmutableList.of(TimeSeriesEntityType.NameComponent.required(ROLE_NAME_ATTRIBUTE),
        TimeSeriesEntityType.NameComponent.required(FLUME_COMPONENT_ATTRIBUTE)))
      .setParents(ImmutableSet.of(AGENT_ENTITY_TYPE, FLUME_SOURCE_TIER_ENTITY_TYPE))
      .setImmutableAttributes(ImmutableSet.of(SERVICE_NAME_ATTRIBUTE, ROLE_NAME_ATTRIBUTE,
        FLUME_COMPONENT_ATTRIBUTE))
      .setMutableAttributes(ImmutableSet.of(AGENT_NAME_ATTRIBUTE, HOSTNAME_ATTRIBUTE))
      .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.LARGE)
      .buildAndRegister();
}
