package com.wellerix.cmon;

import com.wellerix.cmf.Constants;
import com.wellerix.cmon.kaiser.RoleDirectoryFreeSpaceMonitorParams;
import com.wellerix.cmon.kaiser.RoleTypeMonitorParams;
import com.wellerix.cmon.kaiser.SingletonRoleMonitorParams;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class MonitoringTypes {

  public static final Set<TimeSeriesAttribute> NO_ADDITIONAL_ATTRIBUTES = ImmutableSet.of();
  /**
   * Built-in entity types pass this null as the last argument of roleTimeSeriesEntityTypeBuilder.
   * The named constant keeps those call sites readable and all on the same value.
   */
  private static final String BUILT_IN = null;

  /**
   * Static fields initialize in textual order. A qualified reference like
   * MonitoringTypes.OOZIE_SUBJECT_TYPE compiles even when that field is declared further down, but
   * it then reads null. Keep a subject type's initializer above any entity type built from it.
   */
  public static final TimeSeriesEntityType OOZIE_ENTITY_TYPE = buildBuiltInServiceTimeSeriesEntityType(MonitoringTypes.OOZIE_SUBJECT_TYPE);

  public static final SubjectType OOZIE_SERVER_SUBJECT_TYPE = new SubjectType.Builder()
    .setType(SubjectType.Type.ROLE)
    .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
    .setHealthTestPrefix("OOZIE_SERVER")
    .setAssociatedServiceType("OOZIE")
    .setAssociatedRoleType("OOZIE_SERVER")
    .setLogDirectoryName("oozie_log_dir")
    .setHeapDumpDirectoryName("oom_heap_dump_dir")
    .setSupportsJavaPauseDurationCheck(true)
    .setSupportsWebMetricsCheck(true)
    .buildAndRegister();
  /**
   * The parent service entity type must already be initialized here, so every role entity type
   * sits below its service entity type.
   */
  public static final TimeSeriesEntityType OOZIE_SERVER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(OOZIE_SERVER_SUBJECT_TYPE, OOZIE_ENTITY_TYPE);

  /**
   * The thresholds 99.0 and 51.0 are shared by every Hive-family "healthy role" check in this
   * class. Change them together if the checks should stay consistent.
   */
  public static final RoleTypeMonitorParams HIVE_HIVESERVER2S_HEALTHY_MONITOR_PARAMS =
    new RoleTypeMonitorParams("HIVESERVER2", "hive_hiveserver2s_healthy_thresholds",
                              "HIVE_HIVESERVER2S_HEALTHY", 99.0, 51.0, Constants.RELEASE_RANGE_SINCE_CDH5);
  public static final RoleTypeMonitorParams HIVE_HIVEMETASTORES_HEALTHY_MONITOR_PARAMS =
    new RoleTypeMonitorParams("HIVEMETASTORE", "hive_hivemetastores_healthy_thresholds",
                              "HIVE_HIVEMETASTORES_HEALTHY", 99.0, 51.0, Constants.RELEASE_RANGE_SINCE_CDH5);
  public static final RoleTypeMonitorParams HIVE_WEBHCATS_HEALTHY_MONITOR_PARAMS =
    new RoleTypeMonitorParams("WEBHCAT", "hive_webhcats_healthy_thresholds",
                              "HIVE_WEBHCATS_HEALTHY", 99.0, 51.0, Constants.RELEASE_RANGE_SINCE_CDH5);
  /**
   * The three role-type monitor params are declared above because ImmutableSet.of rejects null
   * elements. Moving them below this field would fail class initialization with a
   * NullPointerException. The tracked role types list the same three role names the params refer
   * to.
   */
  public static final SubjectType HIVE_SUBJECT_TYPE = new SubjectType.Builder()
    .setType(SubjectType.Type.SERVICE)
    .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
    .setHealthTestPrefix("HIVE")
    .setAssociatedServiceType("HIVE")
    .setTrackedRoleTypes(ImmutableSet.of("HIVESERVER2", "HIVEMETASTORE", "WEBHCAT"))
    .setMonitoredRoleTypes(ImmutableSet.of(HIVE_HIVESERVER2S_HEALTHY_MONITOR_PARAMS, HIVE_HIVEMETASTORES_HEALTHY_MONITOR_PARAMS,
                                           HIVE_WEBHCATS_HEALTHY_MONITOR_PARAMS))
    .setMgmtUsingClientConfigs(true)
    .buildAndRegister();

  public static final TimeSeriesEntityType HIVE_ENTITY_TYPE = 
      buildBuiltInServiceTimeSeriesEntityType(HIVE_SUBJECT_TYPE);

  /**
   * Role subject types register under the HIVE service type. Their health test prefixes must
   * differ from one another, and from those of other services reusing the same role type, such as
   * HIVE_ON_TEZ_HIVESERVER2.
   */
  public static final SubjectType HIVEMETASTORE_SUBJECT_TYPE = new SubjectType.Builder()
    .setType(SubjectType.Type.ROLE)
    .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
    .setHealthTestPrefix("HIVEMETASTORE")
    .setAssociatedServiceType("HIVE")
    .setAssociatedRoleType("HIVEMETASTORE")
    .setLogDirectoryName("hive_log_dir")
    .setHeapDumpDirectoryName("oom_heap_dump_dir")
    .setSupportsJavaPauseDurationCheck(true)
    .buildAndRegister();
  public static final TimeSeriesEntityType HIVEMETASTORE_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(HIVEMETASTORE_SUBJECT_TYPE, HIVE_ENTITY_TYPE);

  /**
   * WEBHCAT does not enable the Java pause duration check that the other Hive roles here turn on.
   */
  public static final SubjectType WEBHCAT_SUBJECT_TYPE = new SubjectType.Builder()
    .setType(SubjectType.Type.ROLE)
    .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
    .setHealthTestPrefix("WEBHCAT")
    .setAssociatedServiceType("HIVE")
    .setAssociatedRoleType("WEBHCAT")
    .setLogDirectoryName("hcatalog_log_dir")
    .setHeapDumpDirectoryName("oom_heap_dump_dir")
    .buildAndRegister();

  public static final TimeSeriesEntityType WEBHCAT_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(WEBHCAT_SUBJECT_TYPE, HIVE_ENTITY_TYPE);

  /**
   * Both free-space params point at the same two HiveServer2 directory configs that the Tez, Exec
   * and LLAP variants use. Only their first argument and release range differ, which keeps each
   * variant's check distinct.
   */
  public static final RoleDirectoryFreeSpaceMonitorParams HIVESERVER2_EXEC_LOCAL_SCRATCH_DIRECTORY_FREE_SPACE_PARAMS =
    new RoleDirectoryFreeSpaceMonitorParams("HIVESERVER2_EXEC_LOCAL_SCRATCH_DIRECTORY_FREE_SPACE",
      "config.hive.server2.hiveserver2_exec_local_scratchdir", "hiveserver2_exec_local_scratchdir", false,
                                            Constants.RELEASE_RANGE_SINCE_CDH5);
 public static final RoleDirectoryFreeSpaceMonitorParams HIVESERVER2_DOWNLOADED_RESOURCES_DIRECTORY_FREE_SPACE_PARAMS =
    new RoleDirectoryFreeSpaceMonitorParams("HIVESERVER2_DOWNLOADED_RESOURCES_DIRECTORY_FREE_SPACE",
      "config.hive.server2.hiveserver2_downloaded_resources_dir", "hiveserver2_downloaded_resources_dir", false,
                                            Constants.RELEASE_RANGE_SINCE_CDH5);
  /**
   * The free-space params above must be initialized before this builder runs, for the same null
   * rule as the service monitor params.
   */
  public static final SubjectType HIVESERVER2_SUBJECT_TYPE = new SubjectType.Builder()
    .setType(SubjectType.Type.ROLE)
    .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
    .setHealthTestPrefix("HIVESERVER2")
    .setAssociatedServiceType("HIVE")
    .setAssociatedRoleType("HIVESERVER2")
    .setLogDirectoryName("hive_log_dir")
    .setHeapDumpDirectoryName("oom_heap_dump_dir")
    .setRoleDirectoryFreeSpaceMonitorParams(ImmutableSet.of(HIVESERVER2_EXEC_LOCAL_SCRATCH_DIRECTORY_FREE_SPACE_PARAMS,
                                                            HIVESERVER2_DOWNLOADED_RESOURCES_DIRECTORY_FREE_SPACE_PARAMS))
    .setSupportsJavaPauseDurationCheck(true)
    .buildAndRegister();
  public static final TimeSeriesEntityType HIVESERVER2_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(HIVESERVER2_SUBJECT_TYPE, HIVE_ENTITY_TYPE);

  /**
   * This variant applies only from CDH 7.0.0, while plain HIVE applies since CDH 5. Keep every
   * HIVE_ON_TEZ subject type and param on the same range.
   */
  public static final RoleTypeMonitorParams HIVE_ON_TEZ_HIVESERVER2S_HEALTHY_MONITOR_PARAMS =
      new RoleTypeMonitorParams("HIVESERVER2", "hive_on_tez_hiveserver2s_healthy_thresholds",
          "HIVE_ON_TEZ_HIVESERVER2S_HEALTHY", 99.0, 51.0, Constants.RELEASE_RANGE_SINCE_CDH7_0_0);
  public static final RoleDirectoryFreeSpaceMonitorParams HIVE_ON_TEZ_HS2_EXEC_LOCAL_SCRATCH_DIRECTORY_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams("HIVE_ON_TEZ_HS2_EXEC_LOCAL_SCRATCH_DIRECTORY_FREE_SPACE",
          "config.hive.server2.hiveserver2_exec_local_scratchdir", "hiveserver2_exec_local_scratchdir", false, Constants.RELEASE_RANGE_SINCE_CDH7_0_0);
  public static final RoleDirectoryFreeSpaceMonitorParams HIVE_ON_TEZ_HS2_DOWNLOADED_RESOURCES_DIRECTORY_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams("HIVE_ON_TEZ_HS2_DOWNLOADED_RESOURCES_DIRECTORY_FREE_SPACE",
          "config.hive.server2.hiveserver2_downloaded_resources_dir", "hiveserver2_downloaded_resources_dir", false, Constants.RELEASE_RANGE_SINCE_CDH7_0_0);

  /**
   * HIVE_ON_TEZ tracks only HIVESERVER2. The set of monitored role-type params must name role
   * types that are also tracked.
   */
  public static final SubjectType HIVE_ON_TEZ_SUBJECT_TYPE = new SubjectType.Builder()
    .setType(SubjectType.Type.SERVICE)
    .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH7_0_0)
    .setHealthTestPrefix("HIVE_ON_TEZ")
    .setAssociatedServiceType("HIVE_ON_TEZ")
    .setTrackedRoleTypes(ImmutableSet.of("HIVESERVER2"))
    .setMonitoredRoleTypes(ImmutableSet.of(HIVE_ON_TEZ_HIVESERVER2S_HEALTHY_MONITOR_PARAMS))
    .setMgmtUsingClientConfigs(true)
    .buildAndRegister();

  public static final TimeSeriesEntityType HIVE_ON_TEZ_ENTITY_TYPE =
    buildBuiltInServiceTimeSeriesEntityType(HIVE_ON_TEZ_SUBJECT_TYPE);

  /**
   * The associated role type is HIVESERVER2, the same as the plain Hive role. Only the service
   * type and the health test prefix tell the two apart.
   */
  public static final SubjectType HIVE_ON_TEZ_HS2_SUBJECT_TYPE = new SubjectType.Builder()
    .setType(SubjectType.Type.ROLE)
    .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH7_0_0)
    .setHealthTestPrefix("HIVE_ON_TEZ_HIVESERVER2")
    .setAssociatedServiceType("HIVE_ON_TEZ")
    .setAssociatedRoleType("HIVESERVER2")
    .setLogDirectoryName("hive_log_dir")
    .setHeapDumpDirectoryName("oom_heap_dump_dir")
    .setRoleDirectoryFreeSpaceMonitorParams(ImmutableSet.of(HIVE_ON_TEZ_HS2_EXEC_LOCAL_SCRATCH_DIRECTORY_FREE_SPACE_PARAMS,
                                                            HIVE_ON_TEZ_HS2_DOWNLOADED_RESOURCES_DIRECTORY_FREE_SPACE_PARAMS))
    .setSupportsJavaPauseDurationCheck(true)
    .buildAndRegister();

  /**
   * This uses the explicit builder instead of buildBuiltInRoleTimeSeriesEntityType. It sets its
   * own category string and the name HIVE_ON_TEZ_HIVESERVER2, which differs from the role type it
   * shares with HIVESERVER2_ENTITY_TYPE. Neither set of additional attributes adds anything.
   */
  public static final TimeSeriesEntityType HIVE_ON_TEZ_HS2_ENTITY_TYPE = roleTimeSeriesEntityTypeBuilder(HIVE_ON_TEZ_HS2_SUBJECT_TYPE,
    HIVE_ON_TEZ_ENTITY_TYPE, "hive_on_tez_hiveserver2s", NO_ADDITIONAL_ATTRIBUTES, NO_ADDITIONAL_ATTRIBUTES, BUILT_IN)
    .setName("HIVE_ON_TEZ_HIVESERVER2")
    .buildAndRegister();

  /**
   * The Exec variant applies from CDH 5.7.0, later than plain HIVE. Its params, subject types and
   * entity types all share that range.
   */
  public static final RoleTypeMonitorParams HIVE_EXEC_HS2S_HEALTHY_MONITOR_PARAMS =
    new RoleTypeMonitorParams("HIVESERVER2", "hive_exec_hiveserver2s_healthy_thresholds",
                              "HIVE_EXEC_HIVESERVER2S_HEALTHY", 99.0, 51.0, Constants.RELEASE_RANGE_SINCE_CDH5_7_0);
  public static final RoleDirectoryFreeSpaceMonitorParams HIVE_EXEC_HS2_EXEC_LOCAL_SCRATCH_DIRECTORY_FREE_SPACE_PARAMS =
    new RoleDirectoryFreeSpaceMonitorParams("HIVE_EXEC_HS2_EXEC_LOCAL_SCRATCH_DIRECTORY_FREE_SPACE",
      "config.hive.server2.hiveserver2_exec_local_scratchdir", "hiveserver2_exec_local_scratchdir", false,
                                            Constants.RELEASE_RANGE_SINCE_CDH5_7_0);
  public static final RoleDirectoryFreeSpaceMonitorParams HIVE_EXEC_HS2_DOWNLOADED_RESOURCES_DIRECTORY_FREE_SPACE_PARAMS =
    new RoleDirectoryFreeSpaceMonitorParams("HIVE_EXEC_HS2_DOWNLOADED_RESOURCES_DIRECTORY_FREE_SPACE",
      "config.hive.server2.hiveserver2_downloaded_resources_dir", "hiveserver2_downloaded_resources_dir", false,
                                            Constants.RELEASE_RANGE_SINCE_CDH5_7_0);

  /**
   * HIVE_EXEC tracks only HIVESERVER2, like HIVE_ON_TEZ.
   */
  public static final SubjectType HIVE_EXEC_SUBJECT_TYPE = new SubjectType.Builder()
    .setType(SubjectType.Type.SERVICE)
    .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5_7_0)
    .setHealthTestPrefix("HIVE_EXEC")
    .setAssociatedServiceType("HIVE_EXEC")
    .setTrackedRoleTypes(ImmutableSet.of("HIVESERVER2"))
    .setMonitoredRoleTypes(ImmutableSet.of(HIVE_EXEC_HS2S_HEALTHY_MONITOR_PARAMS))
    .setMgmtUsingClientConfigs(true)
    .buildAndRegister();

  public static final TimeSeriesEntityType HIVE_EXEC_ENTITY_TYPE = 
      buildBuiltInServiceTimeSeriesEntityType(HIVE_EXEC_SUBJECT_TYPE);

  /**
   * Like the Tez role, this reuses role type HIVESERVER2 under its own service type and a separate
   * prefix.
   */
  public static final SubjectType HIVE_EXEC_HS2_SUBJECT_TYPE = new SubjectType.Builder()
    .setType(SubjectType.Type.ROLE)
    .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5_7_0)
    .setHealthTestPrefix("HIVE_EXEC_HIVESERVER2")
    .setAssociatedServiceType("HIVE_EXEC")
    .setAssociatedRoleType("HIVESERVER2")
    .setLogDirectoryName("hive_log_dir")
    .setHeapDumpDirectoryName("oom_heap_dump_dir")
    .setRoleDirectoryFreeSpaceMonitorParams(ImmutableSet.of(HIVE_EXEC_HS2_EXEC_LOCAL_SCRATCH_DIRECTORY_FREE_SPACE_PARAMS,
                                                            HIVE_EXEC_HS2_DOWNLOADED_RESOURCES_DIRECTORY_FREE_SPACE_PARAMS))
    .setSupportsJavaPauseDurationCheck(true)
    .buildAndRegister();

  /**
   * This uses an explicit builder with its own category and name, for the same reason as
   * HIVE_ON_TEZ_HS2_ENTITY_TYPE.
   */
  public static final TimeSeriesEntityType HIVE_EXEC_HS2_ENTITY_TYPE = roleTimeSeriesEntityTypeBuilder(HIVE_EXEC_HS2_SUBJECT_TYPE,
      HIVE_EXEC_ENTITY_TYPE, "hive_exec_hiveserver2s", MonitoringTypes.NO_ADDITIONAL_ATTRIBUTES, MonitoringTypes.NO_ADDITIONAL_ATTRIBUTES, BUILT_IN)
      .setName("HIVE_EXEC_HIVESERVER2")
      .buildAndRegister();

  /**
   * HIVE LLAP and Llap Proxy service
   */
  public static final SingletonRoleMonitorParams HIVE_LLAP_LLAPPROXY_HEALTHY_MONITOR_PARAMS
      = new SingletonRoleMonitorParams("LLAPPROXY", "hive_llap_llapproxy_health_enabled", Constants.RELEASE_RANGE_SINCE_CDH7_0_0);

  /**
   * LLAP watches HiveServer2 with a percentage threshold, while LLAPPROXY below is watched as a
   * singleton role with an enable flag. This param and the singleton params must both be
   * initialized before HIVE_LLAP_SUBJECT_TYPE.
   */
  public static final RoleTypeMonitorParams HIVE_LLAP_HIVESERVER2S_HEALTHY_MONITOR_PARAMS
    = new RoleTypeMonitorParams("HIVESERVER2", "hive_llap_hiveserver2s_healthy_thresholds",
      "HIVE_LLAP_HIVESERVER2S_HEALTHY", 99.0, 51.0, Constants.RELEASE_RANGE_SINCE_CDH7_0_0);

  public static final RoleDirectoryFreeSpaceMonitorParams HIVE_LLAP_HS2_EXEC_LOCAL_SCRATCH_DIRECTORY_FREE_SPACE_PARAMS =
    new RoleDirectoryFreeSpaceMonitorParams("HIVE_LLAP_HS2_EXEC_LOCAL_SCRATCH_DIRECTORY_FREE_SPACE",
      "config.hive.server2.hiveserver2_exec_local_scratchdir", "hiveserver2_exec_local_scratchdir", false,
      Constants.RELEASE_RANGE_SINCE_CDH7_0_0);
  public static final RoleDirectoryFreeSpaceMonitorParams HIVE_LLAP_HS2_DOWNLOADED_RESOURCES_DIRECTORY_FREE_SPACE_PARAMS=
    new RoleDirectoryFreeSpaceMonitorParams("HIVE_LLAP_HS2_DOWNLOADED_RESOURCES_DIRECTORY_FREE_SPACE",
      "config.hive.server2.hiveserver2_downloaded_resources_dir", "hiveserver2_downloaded_resources_dir", false,
      Constants.RELEASE_RANGE_SINCE_CDH7_0_0);

  /**
   * Both tracked role types are monitored, but through different setters: HIVESERVER2 by
   * threshold, LLAPPROXY as a singleton role.
   */
  public static final SubjectType HIVE_LLAP_SUBJECT_TYPE = new SubjectType.Builder()
    .setType(SubjectType.Type.SERVICE)
    .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH7_0_0)
    .setHealthTestPrefix("HIVE_LLAP")
    .setAssociatedServiceType("HIVE_LLAP")
    .setTrackedRoleTypes(ImmutableSet.of("HIVESERVER2", "LLAPPROXY"))
    .setMonitoredRoleTypes(ImmutableSet.of(HIVE_LLAP_HIVESERVER2S_HEALTHY_MONITOR_PARAMS))
    .setMonitoredSingletonRoles(ImmutableSet.of(HIVE_LLAP_LLAPPROXY_HEALTHY_MONITOR_PARAMS))
    .setMgmtUsingClientConfigs(true)
    .buildAndRegister();

  public static final TimeSeriesEntityType HIVE_LLAP_ENTITY_TYPE =
    buildBuiltInServiceTimeSeriesEntityType(HIVE_LLAP_SUBJECT_TYPE);

  /**
   * The LLAPPROXY role keeps the default entity type construction because its role type is not
   * shared by another service in this class.
   */
  public static final SubjectType HIVE_LLAP_LLAPPROXY_SUBJECT_TYPE = new SubjectType.Builder()
    .setType(SubjectType.Type.ROLE)
    .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH7_0_0)
    .setHealthTestPrefix("HIVE_LLAP_LLAPPROXY")
    .setAssociatedServiceType("HIVE_LLAP")
    .setAssociatedRoleType("LLAPPROXY")
    .setLogDirectoryName("hive_log_dir")
    .setHeapDumpDirectoryName("oom_heap_dump_dir")
    .setSupportsJavaPauseDurationCheck(true)
    .buildAndRegister();

  public static final TimeSeriesEntityType HIVE_LLAP_LLAPPROXY_ENTITY_TYPE =
    buildBuiltInRoleTimeSeriesEntityType(HIVE_LLAP_LLAPPROXY_SUBJECT_TYPE, HIVE_LLAP_ENTITY_TYPE);

  public static final SubjectType HIVE_LLAP_HS2_SUBJECT_TYPE = new SubjectType.Builder()
    .setType(SubjectType.Type.ROLE)
    .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH7_0_0)
    .setHealthTestPrefix("HIVE_LLAP_HIVESERVER2")
    .setAssociatedServiceType("HIVE_LLAP")
    .setAssociatedRoleType("HIVESERVER2")
    .setLogDirectoryName("hive_log_dir")
    .setHeapDumpDirectoryName("oom_heap_dump_dir")
    .setRoleDirectoryFreeSpaceMonitorParams(ImmutableSet.of(HIVE_LLAP_HS2_EXEC_LOCAL_SCRATCH_DIRECTORY_FREE_SPACE_PARAMS,
                                                            HIVE_LLAP_HS2_DOWNLOADED_RESOURCES_DIRECTORY_FREE_SPACE_PARAMS))
    .setSupportsJavaPauseDurationCheck(true)
    .buildAndRegister();

  /**
   * The LLAP HiveServer2 entity type needs an explicit name for the same reason as the Tez and
   * Exec ones, since all three share role type HIVESERVER2.
   */
  public static final TimeSeriesEntityType HIVE_LLAP_HS2_ENTITY_TYPE = roleTimeSeriesEntityTypeBuilder(HIVE_LLAP_HS2_SUBJECT_TYPE,
    HIVE_LLAP_ENTITY_TYPE, "hive_llap_hiveserver2s", NO_ADDITIONAL_ATTRIBUTES, NO_ADDITIONAL_ATTRIBUTES, BUILT_IN)
    .setName("HIVE_LLAP_HIVESERVER2")
    .buildAndRegister();
}
