package com.wellerix.cmon;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmon.kaiser.RoleDirectoryFreeSpaceMonitorParams;
import com.wellerix.cmon.kaiser.RoleTypeMonitorParams;
import com.wellerix.cmon.kaiser.SingletonRoleMonitorParams;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Declares the built-in subject types and time series entity types as static constants. Static
 * fields are initialized in textual order, so a constant that refers to another must be declared
 * after it. A constant referenced by qualified name, as in MonitoringTypes.X, escapes the
 * forward-reference compile check. It then reads whatever that field holds at that point in class
 * initialization, which is null for a reference field not yet assigned. Each buildAndRegister call
 * registers its subject type when this class is initialized.
 */
public class MonitoringTypes {
  /**
   * An empty set of additional time series attributes, for entity types that
   * have no particular additional attributes.
   */
  public static final Set<TimeSeriesAttribute> NO_ADDITIONAL_ATTRIBUTES =
      ImmutableSet.of();

  /**
   * This is built from MonitoringTypes.MAPREDUCE_SUBJECT_TYPE through a qualified name, so that
   * field must already hold its value at this point in initialization. The TaskTracker and
   * failover controller entity types below take this one as their parent, so it must stay above
   * them.
   */
  public static final TimeSeriesEntityType MAPREDUCE_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(MonitoringTypes.MAPREDUCE_SUBJECT_TYPE);

  /**
   * TASKTRACKER_LOCAL_DATA_DIRECTORIES_FREE_SPACE_PARAMS is also read by qualified name, so it is
   * subject to the same initialization-order rule as the MapReduce subject type. This is the only
   * role here that collects descendant process metrics, and health changes do not alert by
   * default.
   */
  public static final SubjectType TASKTRACKER_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.ROLE)
          .setAlertOnHealthChangesByDefault(false)
          .setApplicableVersions(Constants.RELEASE_RANGE_FROM_CDH5_0_0_TO_CDH6_0_0)
          .setHealthTestPrefix("TASK_TRACKER")
          .setAssociatedServiceType("MAPREDUCE")
          .setAssociatedRoleType("TASKTRACKER")
          .setLogDirectoryName("tasktracker_log_dir")
          .setHeapDumpDirectoryName("oom_heap_dump_dir")
          .setSupportsWebMetricsCheck(true)
          .setSupportsJavaGCDurationCheck(true)
          .setCollectDescendantProcessMetrics(true)
          .setRoleDirectoryFreeSpaceMonitorParams(
              ImmutableSet.<RoleDirectoryFreeSpaceMonitorParams>of(
                  MonitoringTypes.TASKTRACKER_LOCAL_DATA_DIRECTORIES_FREE_SPACE_PARAMS))
          .buildAndRegister();

  /**
   * This uses the two-argument form, unlike the failover controller, which passes an explicit name
   * and attribute sets. It must follow both TASKTRACKER_SUBJECT_TYPE and MAPREDUCE_ENTITY_TYPE.
   */
  public static final TimeSeriesEntityType TASKTRACKER_ENTITY_TYPE = buildBuiltInRoleTimeSeriesEntityType(
      TASKTRACKER_SUBJECT_TYPE, MAPREDUCE_ENTITY_TYPE);

  /**
   * MapReduce High Availability FailoverController
   */
  public static final SubjectType MAPREDUCE_FAILOVERCONTROLLER_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.ROLE)
          .setApplicableVersions(Constants.RELEASE_RANGE_FROM_CDH5_0_0_TO_CDH6_0_0)
          .setHealthTestPrefix("MAPREDUCE_FAILOVERCONTROLLER")
          .setAssociatedServiceType("MAPREDUCE")
          .setAssociatedRoleType("FAILOVERCONTROLLER")
          .setLogDirectoryName("failover_controller_log_dir")
          .setHeapDumpDirectoryName("oom_heap_dump_dir")
          .buildAndRegister();

  /**
   * The explicit name "mapreduce_failovercontrollers" and the empty attribute sets are passed here
   * instead of whatever the shorter overload picks.
   */
  public static final TimeSeriesEntityType MAPREDUCE_FAILOVERCONTROLLER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(MAPREDUCE_FAILOVERCONTROLLER_SUBJECT_TYPE,
          MAPREDUCE_ENTITY_TYPE, "mapreduce_failovercontrollers", NO_ADDITIONAL_ATTRIBUTES,
          NO_ADDITIONAL_ATTRIBUTES);

  /*
   * Singleton Roles for Management Services.
   */
  public static final SingletonRoleMonitorParams MGMT_ACTIVITYMONITOR_MONITOR_PARAMS =
      new SingletonRoleMonitorParams("ACTIVITYMONITOR", "mgmt_activitymonitor_health_enabled",
          null, true, Constants.RELEASE_RANGE_ENTERPRISE);

  /**
   * This and the next three use the three-argument constructor, which gives no required feature.
   * The activity monitor above passes null for the feature and true explicitly.
   */
  public static final SingletonRoleMonitorParams MGMT_SERVICEMONITOR_MONITOR_PARAMS =
      new SingletonRoleMonitorParams("SERVICEMONITOR", "mgmt_servicemonitor_health_enabled",
          Constants.RELEASE_RANGE_ENTERPRISE);

  /**
   * These parameters must be declared before MGMT_SUBJECT_TYPE, which puts them into its monitored
   * singleton roles.
   */
  public static final SingletonRoleMonitorParams MGMT_HOSTMONITOR_MONITOR_PARAMS =
      new SingletonRoleMonitorParams("HOSTMONITOR", "mgmt_hostmonitor_health_enabled",
          Constants.RELEASE_RANGE_ENTERPRISE);

  /**
   * The role type string must match one listed in MGMT_SUBJECT_TYPE's tracked role types.
   */
  public static final SingletonRoleMonitorParams MGMT_EVENTSERVER_MONITOR_PARAMS =
      new SingletonRoleMonitorParams("EVENTSERVER", "mgmt_eventserver_health_enabled",
          Constants.RELEASE_RANGE_ENTERPRISE);

  /**
   * The role type string must match one listed in MGMT_SUBJECT_TYPE's tracked role types.
   */
  public static final SingletonRoleMonitorParams MGMT_ALERTPUBLISHER_MONITOR_PARAMS =
      new SingletonRoleMonitorParams("ALERTPUBLISHER", "mgmt_alertpublisher_health_enabled",
          Constants.RELEASE_RANGE_ENTERPRISE);

  // The reports manager role depends on the operational reports feature.
  public static final SingletonRoleMonitorParams MGMT_REPORTSMANAGER_MONITOR_PARAMS =
      new SingletonRoleMonitorParams("REPORTSMANAGER", "mgmt_reportsmanager_health_enabled",
          ProductState.Feature.OPERATIONAL_REPORTS, true, Constants.RELEASE_RANGE_ENTERPRISE);

  // Navigator roles depend on the Navigator feature.
  public static final SingletonRoleMonitorParams MGMT_NAVIGATOR_MONITOR_PARAMS =
      new SingletonRoleMonitorParams("NAVIGATOR", "mgmt_navigator_health_enabled",
          ProductState.Feature.NAVIGATOR, true, Constants.RELEASE_RANGE_ENTERPRISE);
  /**
   * This shares ProductState.Feature.NAVIGATOR with the Navigator role, so both depend on the same
   * feature.
   */
  public static final SingletonRoleMonitorParams MGMT_NAVIGATORMETASERVER_MONITOR_PARAMS =
      new SingletonRoleMonitorParams("NAVIGATORMETASERVER",
          "mgmt_navigatormetaserver_health_enabled", ProductState.Feature.NAVIGATOR, true,
          Constants.RELEASE_RANGE_ENTERPRISE);

  /**
   * This depends on ProductState.Feature.CME rather than a Navigator or reports feature.
   */
  public static final SingletonRoleMonitorParams MGMT_TELEMETRYPUBLISHER_MONITOR_PARAMS =
      new SingletonRoleMonitorParams("TELEMETRYPUBLISHER",
          "mgmt_telemetrypublisher_health_enabled", ProductState.Feature.CME, true,
          Constants.RELEASE_RANGE_ENTERPRISE);

  /**
   * The tracked role types list the same nine role type strings as the singleton parameters below.
   * Adding a management role means updating both sets, as well as declaring its parameters above
   * this line. Health changes of this service do not alert by default.
   */
  public static final SubjectType MGMT_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.SERVICE)
      .setAlertOnHealthChangesByDefault(false)
      .setApplicableVersions(Constants.RELEASE_RANGE_ENTERPRISE)
      .setHealthTestPrefix("MGMT")
      .setAssociatedServiceType("MGMT")
      .setTrackedRoleTypes(ImmutableSet.of("ACTIVITYMONITOR", "SERVICEMONITOR",
          "HOSTMONITOR", "EVENTSERVER", "ALERTPUBLISHER", "REPORTSMANAGER", "NAVIGATOR",
          "NAVIGATORMETASERVER", "TELEMETRYPUBLISHER"))
      .setMonitoredSingletonRoles(
          ImmutableSet.of(MGMT_ACTIVITYMONITOR_MONITOR_PARAMS, MGMT_SERVICEMONITOR_MONITOR_PARAMS,
              MGMT_HOSTMONITOR_MONITOR_PARAMS, MGMT_EVENTSERVER_MONITOR_PARAMS,
              MGMT_ALERTPUBLISHER_MONITOR_PARAMS, MGMT_REPORTSMANAGER_MONITOR_PARAMS,
              MGMT_NAVIGATOR_MONITOR_PARAMS, MGMT_NAVIGATORMETASERVER_MONITOR_PARAMS,
              MGMT_TELEMETRYPUBLISHER_MONITOR_PARAMS))
          .setAuthority("AUTH_MGMT_SERVICE_CONFIG")
          .buildAndRegister();

  /**
   * This is the parent for every management role entity type below, so it must stay above all of
   * them.
   */
  public static final TimeSeriesEntityType MGMT_ENTITY_TYPE = buildBuiltInServiceTimeSeriesEntityType(MGMT_SUBJECT_TYPE);
  /**
   * The threshold values 99.0 then 51.0 go with the "auth_authservers_healthy_thresholds" key and
   * the AUTH_AUTHSERVERS_HEALTHY test. The load balancer parameters below use the same pair.
   */
  public static final RoleTypeMonitorParams AUTH_ROLE_HEALTHY_MONITOR_PARAMS =
      new RoleTypeMonitorParams("AUTHSERVER",
          "auth_authservers_healthy_thresholds",
          "AUTH_AUTHSERVERS_HEALTHY", 99.0, 51.0, Constants.RELEASE_RANGE_ENTERPRISE);
  /**
   * This must be declared before AUTH_SUBJECT_TYPE, which monitors it. Its role type is not in
   * that service's tracked role types, which list only "AUTHSERVER".
   */
  public static final RoleTypeMonitorParams AUTH_LB_ROLE_HEALTHY_MONITOR_PARAMS =
          new RoleTypeMonitorParams("AUTH_LOAD_BALANCER",
                  "auth_auth_load_balancers_healthy_thresholds",
                  "AUTH_AUTH_LOAD_BALANCERS_HEALTHY",  99.0, 51.0, Constants.RELEASE_RANGE_ENTERPRISE);


  /**
   * SubjectType for the AUTH service.
   */
  public static final SubjectType AUTH_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.SERVICE)
      .setApplicableVersions(Constants.RELEASE_RANGE_ENTERPRISE)
      .setHealthTestPrefix("AUTH")
      .setAssociatedServiceType("AUTH")
      .setTrackedRoleTypes(ImmutableSet.of("AUTHSERVER"))
      .setMonitoredRoleTypes(ImmutableSet.of(AUTH_ROLE_HEALTHY_MONITOR_PARAMS, AUTH_LB_ROLE_HEALTHY_MONITOR_PARAMS))
      .setAuthority("ROLE_ADMIN")
      .buildAndRegister();

  /**
   * Entity type for the AUTH service.
   */
  public static final TimeSeriesEntityType AUTH_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(AUTH_SUBJECT_TYPE);

  /**
   * Unlike the auth server role, no heap dump directory is set here. Both roles share the
   * "auth_log_dir" log directory key.
   */
  public static final SubjectType AUTH_ROLE_LB_SUBJECT_TYPE = new SubjectType.Builder()
          .setType(SubjectType.Type.ROLE)
          .setApplicableVersions(Constants.RELEASE_RANGE_ENTERPRISE)
          .setHealthTestPrefix("AUTH_AUTH_LOAD_BALANCER")
          .setAssociatedServiceType("AUTH")
          .setAssociatedRoleType("AUTH_LOAD_BALANCER")
          .setLogDirectoryName("auth_log_dir")
          .setAuthority("ROLE_ADMIN")
          .buildAndRegister();

  /**
   * This uses the same authority, "ROLE_ADMIN", as the AUTH service itself.
   */
  public static final SubjectType AUTH_ROLE_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.ROLE)
      .setApplicableVersions(Constants.RELEASE_RANGE_ENTERPRISE)
      .setHealthTestPrefix("AUTH_AUTHSERVER")
      .setAssociatedServiceType("AUTH")
      .setAssociatedRoleType("AUTHSERVER")
      .setLogDirectoryName("auth_log_dir")
      .setHeapDumpDirectoryName("oom_heap_dump_dir")
      .setAuthority("ROLE_ADMIN")
      .buildAndRegister();
  /**
   * The parent is AUTH_ENTITY_TYPE, so this must stay below it.
   */
  public static final TimeSeriesEntityType AUTHSERVICE_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(AUTH_ROLE_SUBJECT_TYPE, AUTH_ENTITY_TYPE);

  /**
   * The parent is AUTH_ENTITY_TYPE. It must also follow AUTH_ROLE_LB_SUBJECT_TYPE.
   */
  public static final TimeSeriesEntityType AUTH_LB_ENTITY_TYPE =
          buildBuiltInRoleTimeSeriesEntityType(AUTH_ROLE_LB_SUBJECT_TYPE, AUTH_ENTITY_TYPE);


  /**
   * Activity Monitor
   */
  public static final SubjectType ACTIVITYMONITOR_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.ROLE)
      .setApplicableVersions(Constants.RELEASE_RANGE_ENTERPRISE)
      .setHealthTestPrefix("ACTIVITY_MONITOR")
      .setAssociatedServiceType("MGMT")
      .setAssociatedRoleType("ACTIVITYMONITOR")
      .setLogDirectoryName("mgmt_log_dir")
      .setHeapDumpDirectoryName("oom_heap_dump_dir")
      .setSupportsWebMetricsCheck(true)
      .setSupportsJavaPauseDurationCheck(true)
      .setAuthority("AUTH_MGMT_SERVICE_CONFIG")
      .buildAndRegister();

  /**
   * This must follow both ACTIVITYMONITOR_SUBJECT_TYPE and MGMT_ENTITY_TYPE.
   */
  public static final TimeSeriesEntityType ACTIVITYMONITOR_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(ACTIVITYMONITOR_SUBJECT_TYPE, MGMT_ENTITY_TYPE);

  /**
   * Service Monitor
   */
  public static final RoleDirectoryFreeSpaceMonitorParams SERVICE_MONITOR_STORAGE_DIRECTORY_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams("SERVICE_MONITOR_STORAGE_DIRECTORY_FREE_SPACE",
        "config.mgmt.common.smon.storage_dir",
        "firehose_storage_directory_free_space_absolute_thresholds",
        "firehose_storage_directory_free_space_percentage_thresholds",
        "firehose_storage_dir",
        false,
        Constants.RELEASE_RANGE_ENTERPRISE);

  /**
   * Of the management roles, only this one enables the Java heap size check. Its storage directory
   * free space parameters must be declared above it.
   */
  public static final SubjectType SERVICEMONITOR_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.ROLE)
      .setApplicableVersions(Constants.RELEASE_RANGE_ENTERPRISE)
      .setHealthTestPrefix("SERVICE_MONITOR")
      .setAssociatedServiceType("MGMT")
      .setAssociatedRoleType("SERVICEMONITOR")
      .setLogDirectoryName("mgmt_log_dir")
      .setHeapDumpDirectoryName("oom_heap_dump_dir")
      .setSupportsWebMetricsCheck(true)
      .setSupportsJavaPauseDurationCheck(true)
      .setSupportsJavaHeapSizeCheck(true)
      .setAuthority("AUTH_MGMT_SERVICE_CONFIG")
      .setRoleDirectoryFreeSpaceMonitorParams(
        ImmutableSet.<RoleDirectoryFreeSpaceMonitorParams>of(
          SERVICE_MONITOR_STORAGE_DIRECTORY_FREE_SPACE_PARAMS
        )
      )
      .buildAndRegister();

  /**
   * The parent is MGMT_ENTITY_TYPE.
   */
  public static final TimeSeriesEntityType SERVICEMONITOR_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(SERVICEMONITOR_SUBJECT_TYPE, MGMT_ENTITY_TYPE);

  /**
   * Host Monitor
   */
  public static final RoleDirectoryFreeSpaceMonitorParams HOSTMONITOR_STORAGE_DIRECTORY_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams("HOST_MONITOR_STORAGE_DIRECTORY_FREE_SPACE",
          "config.mgmt.common.hmon.storage_dir",
          "firehose_storage_directory_free_space_absolute_thresholds",
          "firehose_storage_directory_free_space_percentage_thresholds",
          "firehose_storage_dir",
          false,
          Constants.RELEASE_RANGE_ENTERPRISE);

  /**
   * This reuses the same firehose threshold keys and "firehose_storage_dir" as the service
   * monitor. Only the check name and config path differ.
   */
  public static final SubjectType HOSTMONITOR_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.ROLE)
      .setApplicableVersions(Constants.RELEASE_RANGE_ENTERPRISE)
      .setHealthTestPrefix("HOST_MONITOR")
      .setAssociatedServiceType("MGMT")
      .setAssociatedRoleType("HOSTMONITOR")
      .setLogDirectoryName("mgmt_log_dir")
      .setHeapDumpDirectoryName("oom_heap_dump_dir")
      .setSupportsWebMetricsCheck(true)
      .setSupportsJavaPauseDurationCheck(true)
      .setAuthority("AUTH_MGMT_SERVICE_CONFIG")
      .setRoleDirectoryFreeSpaceMonitorParams(
          ImmutableSet.<RoleDirectoryFreeSpaceMonitorParams>of(
              HOSTMONITOR_STORAGE_DIRECTORY_FREE_SPACE_PARAMS
          )
      )
      .buildAndRegister();

  /**
   * The parent is MGMT_ENTITY_TYPE.
   */
  public static final TimeSeriesEntityType HOSTMONITOR_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(HOSTMONITOR_SUBJECT_TYPE, MGMT_ENTITY_TYPE);


  /**
   * Event Server
   */
  public static final RoleDirectoryFreeSpaceMonitorParams EVENTSERVER_INDEX_DIRECTORY_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams("EVENT_SERVER_INDEX_DIRECTORY_FREE_SPACE",
          "config.mgmt.eventserver.eventserver_index_dir",
          "eventserver_index_directory_free_space_absolute_thresholds",
          "eventserver_index_directory_free_space_percentage_thresholds",
          "eventserver_index_dir",
          false,
          Constants.RELEASE_RANGE_ENTERPRISE);

  /**
   * This uses the GC duration check, where the other monitors use the pause duration check.
   */
  public static final SubjectType EVENTSERVER_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.ROLE)
      .setApplicableVersions(Constants.RELEASE_RANGE_ENTERPRISE)
      .setHealthTestPrefix("EVENT_SERVER")
      .setAssociatedServiceType("MGMT")
      .setAssociatedRoleType("EVENTSERVER")
      .setLogDirectoryName("mgmt_log_dir")
      .setHeapDumpDirectoryName("oom_heap_dump_dir")
      .setSupportsWebMetricsCheck(true)
      .setSupportsJavaGCDurationCheck(true)
      .setAuthority("AUTH_MGMT_SERVICE_CONFIG")
      .setRoleDirectoryFreeSpaceMonitorParams(
          ImmutableSet.<RoleDirectoryFreeSpaceMonitorParams>of(
              EVENTSERVER_INDEX_DIRECTORY_FREE_SPACE_PARAMS
          )
      )
      .buildAndRegister();

  /**
   * The parent is MGMT_ENTITY_TYPE.
   */
  public static final TimeSeriesEntityType EVENTSERVER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(EVENTSERVER_SUBJECT_TYPE, MGMT_ENTITY_TYPE);

  /**
   * Alert Publisher
   */
  public static final SubjectType ALERTPUBLISHER_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.ROLE)
      .setApplicableVersions(Constants.RELEASE_RANGE_ENTERPRISE)
      .setHealthTestPrefix("ALERT_PUBLISHER")
      .setAssociatedServiceType("MGMT")
      .setAssociatedRoleType("ALERTPUBLISHER")
      .setLogDirectoryName("mgmt_log_dir")
      .setHeapDumpDirectoryName("oom_heap_dump_dir")
      .setAuthority("AUTH_MGMT_SERVICE_CONFIG")
      .buildAndRegister();

  /**
   * The parent is MGMT_ENTITY_TYPE.
   */
  public static final TimeSeriesEntityType ALERTPUBLISHER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(ALERTPUBLISHER_SUBJECT_TYPE, MGMT_ENTITY_TYPE);

  /**
   * Reports Manager
   */
  public static final RoleDirectoryFreeSpaceMonitorParams REPORTS_MANAGER_SCRATCH_DIRECTORY_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams("REPORTS_MANAGER_SCRATCH_DIRECTORY_FREE_SPACE",
          "config.mgmt.reportsmanager.headlamp_scratch_dir",
          "reportsmanager_scratch_directory_free_space_absolute_thresholds",
          "reportsmanager_scratch_directory_free_space_percentage_thresholds",
          "headlamp_scratch_dir", false, Constants.RELEASE_RANGE_ENTERPRISE);

  /**
   * The required feature here matches the feature on MGMT_REPORTSMANAGER_MONITOR_PARAMS.
   */
  public static final SubjectType REPORTSMANAGER_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.ROLE)
      .setApplicableVersions(Constants.RELEASE_RANGE_ENTERPRISE)
      .setHealthTestPrefix("REPORTS_MANAGER")
      .setAssociatedServiceType("MGMT")
      .setAssociatedRoleType("REPORTSMANAGER")
      .setLogDirectoryName("mgmt_log_dir")
      .setHeapDumpDirectoryName("oom_heap_dump_dir")
      .setSupportsJavaPauseDurationCheck(true)
      .setRequiredFeature(ProductState.Feature.OPERATIONAL_REPORTS)
      .setAuthority("AUTH_MGMT_SERVICE_CONFIG")
      .setRoleDirectoryFreeSpaceMonitorParams(
          ImmutableSet.<RoleDirectoryFreeSpaceMonitorParams>of(
              REPORTS_MANAGER_SCRATCH_DIRECTORY_FREE_SPACE_PARAMS
          )
      )
      .buildAndRegister();

  /**
   * The parent is MGMT_ENTITY_TYPE.
   */
  public static final TimeSeriesEntityType REPORTSMANAGER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(REPORTSMANAGER_SUBJECT_TYPE, MGMT_ENTITY_TYPE);

  /**
   * Navigator
   */
  public static final SubjectType NAVIGATOR_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.ROLE)
      .setApplicableVersions(Constants.RELEASE_RANGE_ENTERPRISE)
      .setHealthTestPrefix("NAVIGATOR")
      .setAssociatedServiceType("MGMT")
      .setAssociatedRoleType("NAVIGATOR")
      .setLogDirectoryName("mgmt_log_dir")
      .setHeapDumpDirectoryName("oom_heap_dump_dir")
      .setSupportsWebMetricsCheck(true)
      .setSupportsJavaGCDurationCheck(true)
      .setRequiredFeature(ProductState.Feature.NAVIGATOR)
      .setAuthority("AUTH_NAVIGATOR")
      .buildAndRegister();

  /**
   * The parent is MGMT_ENTITY_TYPE.
   */
  public static final TimeSeriesEntityType NAVIGATOR_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(NAVIGATOR_SUBJECT_TYPE, MGMT_ENTITY_TYPE);

  /**
   * Navigator Metaserver
   */
  public static final RoleDirectoryFreeSpaceMonitorParams NAVIGATORMETASERVER_DATA_DIRECTORY_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams("NAVIGATORMETASERVER_DATA_DIRECTORY_FREE_SPACE",
          "config.mgmt.navigatormetaserver.data_dir",
          "data_dir",
          false,
          Constants.RELEASE_RANGE_ENTERPRISE);

}
