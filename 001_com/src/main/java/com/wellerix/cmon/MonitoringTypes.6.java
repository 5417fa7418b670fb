package com.wellerix.cmon;

import com.wellerix.cmf.Constants;
import com.wellerix.cmon.kaiser.RoleDirectoryFreeSpaceMonitorParams;
import com.wellerix.cmon.kaiser.RoleTypeMonitorParams;
import com.wellerix.cmon.kaiser.SingletonRoleMonitorParams;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

public class MonitoringTypes {

  ///////////////
  // Attributes
  ///////////////

  public static final TimeSeriesAttribute SERVICE_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder().setAttributeName("serviceName")
          .buildAndRegister();

  /**
   * The display name is case sensitive, but the service name it maps back to is not. It is
   * registered after SERVICE_NAME_ATTRIBUTE because its builder receives that constant as its
   * immutable counterpart.
   */
  public static final TimeSeriesAttribute SERVICE_DISPLAY_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder().setAttributeName("serviceDisplayName")
          .setValueCaseSensitive(true)
          .setCorrespondingImmutableAttribute(SERVICE_NAME_ATTRIBUTE)
          .buildAndRegister();

  /**
   * This attribute is registered before the pool-user entity types, which require it in their name
   * format.
   */
  public static final TimeSeriesAttribute USER_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder().setAttributeName("userName")
          // User names are case sensitive.
          .setValueCaseSensitive(true).buildAndRegister();

  public static final TimeSeriesAttribute QUEUE_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder().setAttributeName("queueName")
          .setValueCaseSensitive(true).buildAndRegister();

  public static final TimeSeriesAttribute POOL_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder().setAttributeName("poolName")
          .setValueCaseSensitive(true).buildAndRegister();

  /////////////////////////////////////
  // Monitor param helper variables
  /////////////////////////////////////

  public static final SingletonRoleMonitorParams IMPALA_STATESTORE_MONITOR_PARAMS =
    new SingletonRoleMonitorParams("STATESTORE", // role type
      "impala_statestore_health_enabled", // health alert config param
      Constants.RELEASE_RANGE_SINCE_CDH5 // applicable CDH range
    );

  public static final SingletonRoleMonitorParams IMPALA_CATALOGSERVER_MONITOR_PARAMS =
      new SingletonRoleMonitorParams("CATALOGSERVER", // role type
        "impala_catalogserver_health_enabled", // health alert config param
        Constants.RELEASE_RANGE_SINCE_CDH5 // applicable CDH range
      );

  /**
   * The two numbers are the default thresholds in percent, with the higher one first. The 95/90
   * pair is the same as the one used for NodeManagers. LLAMA and Oozie use the looser pair 99/51.
   */
  public static final RoleTypeMonitorParams IMPALADS_HEALTHY_MONITOR_PARAMS =
    new RoleTypeMonitorParams("IMPALAD", // role type
      "impala_impalads_healthy_thresholds", // health alert config param
      "IMPALA_IMPALADS_HEALTHY", // symbolic name
      95.0, 90.0, // default thresholds (%)
      Constants.RELEASE_RANGE_SINCE_CDH5 // applicable CDH range
      );

  public static final RoleTypeMonitorParams LLAMAS_HEALTHY_MONITOR_PARAMS =
    new RoleTypeMonitorParams("LLAMA", // role type
      "impala_llamas_healthy_thresholds", // health alert config param
      "IMPALA_LLAMAS_HEALTHY", // symbolic name
      99.0, 51.0, // default thresholds (%)
      Constants.RELEASE_RANGE_SINCE_CDH5 // applicable CDH range
    );

  /////////////////
  // Subject types
  /////////////////

  public static final SubjectType IMPALA_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.SERVICE)
          .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
          .setHealthTestPrefix("IMPALA")
          .setAssociatedServiceType("IMPALA")
          .setTrackedRoleTypes(ImmutableSet.of("STATESTORE", "CATALOGSERVER", "LLAMA"))
          .setMonitoredSingletonRoles(ImmutableSet.of(IMPALA_STATESTORE_MONITOR_PARAMS, IMPALA_CATALOGSERVER_MONITOR_PARAMS))
          .setMonitoredRoleTypes(ImmutableSet.of(
              IMPALADS_HEALTHY_MONITOR_PARAMS,
              LLAMAS_HEALTHY_MONITOR_PARAMS))
          .setValidWorkTypeAggregationTarget(true)
          .buildAndRegister();

  /**
   * Static fields initialize in textual order. This entity type, and every role and pool type that
   * lists it as a parent, must be declared after the subject type passed in here. Otherwise they
   * would see null.
   */
  public static final TimeSeriesEntityType IMPALA_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(IMPALA_SUBJECT_TYPE);

  /**
   * Free-space checks for impalad scratch directories are configured with both an absolute
   * threshold parameter and a percentage threshold parameter. The YARN directory params below use
   * a shorter constructor that passes only one threshold parameter name.
   */
  public static final RoleDirectoryFreeSpaceMonitorParams IMPALAD_SCRATCH_DIRECTORIES_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams("IMPALAD_SCRATCH_DIRECTORIES_FREE_SPACE",
          "config.impalad.scratch_dirs",
          "impalad_scratch_directories_free_space_absolute_thresholds",
          "impalad_scratch_directories_free_space_percentage_thresholds",
          "scratch_dirs", true,
          Constants.RELEASE_RANGE_SINCE_CDH5);

  public static final SubjectType IMPALAD_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.ROLE)
          .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
          .setHealthTestPrefix("IMPALAD")
          .setAssociatedServiceType("IMPALA")
          .setAssociatedRoleType("IMPALAD")
          .setLogDirectoryName("log_dir")
          .setHeapDumpDirectoryName("oom_heap_dump_dir")
          .setSupportsRssCheck(true)
          .setSupportsWebMetricsCheck(true)
          .setRoleDirectoryFreeSpaceMonitorParams(ImmutableSet.of(
              IMPALAD_SCRATCH_DIRECTORIES_FREE_SPACE_PARAMS))
          .setProcessSwapMemoryWarningThreshold(-1.0)
          .setProcessSwapMemoryCriticalThreshold(-1.0)
          .setSupportsJavaPauseDurationCheck(true)
          .buildAndRegister();

  /**
   * The Impala service entity type is passed as the parent, so role entities nest under the
   * service entity.
   */
  public static final TimeSeriesEntityType IMPALAD_ENTITY_TYPE =
    buildBuiltInRoleTimeSeriesEntityType(IMPALAD_SUBJECT_TYPE, IMPALA_ENTITY_TYPE);

  public static final SubjectType STATESTORE_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.ROLE)
          .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
          .setHealthTestPrefix("STATESTORE")
          .setAssociatedServiceType("IMPALA")
          .setAssociatedRoleType("STATESTORE")
          .setLogDirectoryName("log_dir")
          .setHeapDumpDirectoryName("oom_heap_dump_dir")
          .setSupportsRssCheck(true)
          .setSupportsWebMetricsCheck(true)
          .buildAndRegister();

  public static final TimeSeriesEntityType STATESTORE_ENTITY_TYPE =
    buildBuiltInRoleTimeSeriesEntityType(STATESTORE_SUBJECT_TYPE, IMPALA_ENTITY_TYPE);

  public static final SubjectType CATALOGSERVER_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.ROLE)
          .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
          .setHealthTestPrefix("CATALOGSERVER")
          .setAssociatedServiceType("IMPALA")
          .setAssociatedRoleType("CATALOGSERVER")
          .setLogDirectoryName("log_dir")
          .setHeapDumpDirectoryName("oom_heap_dump_dir")
          .setSupportsRssCheck(true)
          .setSupportsWebMetricsCheck(true)
          .buildAndRegister();

  public static final TimeSeriesEntityType CATALOGSERVER_ENTITY_TYPE =
    buildBuiltInRoleTimeSeriesEntityType(CATALOGSERVER_SUBJECT_TYPE, IMPALA_ENTITY_TYPE);

  /**
   * LLAMA uses its own log directory parameter name. Unlike the other Impala roles, it does not
   * enable the RSS check, and it explicitly turns off the web metrics check.
   */
  public static final SubjectType LLAMA_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.ROLE)
          .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
          .setHealthTestPrefix("LLAMA")
          .setAssociatedServiceType("IMPALA")
          .setAssociatedRoleType("LLAMA")
          .setLogDirectoryName("llama_log_dir")
          .setHeapDumpDirectoryName("oom_heap_dump_dir")
          .setSupportsWebMetricsCheck(false)
          .buildAndRegister();

  public static final TimeSeriesEntityType LLAMA_ENTITY_TYPE =
    buildBuiltInRoleTimeSeriesEntityType(LLAMA_SUBJECT_TYPE, IMPALA_ENTITY_TYPE);

  ///////////////
  // YARN
  ///////////////

  /////////////////////////////////////
  // Monitor param helper variables
  /////////////////////////////////////

  public static final SingletonRoleMonitorParams YARN_JOBHISTORY_MONITOR_PARAMS =
      new SingletonRoleMonitorParams("JOBHISTORY", // role type
          "yarn_jobhistoryserver_health_enabled", // health alert config param
          Constants.RELEASE_RANGE_SINCE_CDH5 // applicable CDH range
      );

  public static final RoleTypeMonitorParams NODEMANAGERS_HEALTHY_MONITOR_PARAMS =
      new RoleTypeMonitorParams("NODEMANAGER", // role type
          "yarn_nodemanagers_healthy_thresholds", // health alert config param
          "YARN_NODE_MANAGERS_HEALTHY", // symbolic name
          95.0, 90.0, // default thresholds (%)
          Constants.RELEASE_RANGE_SINCE_CDH5 // applicable CDH range
      );

  /**
   * Of all the subject types here, only YARN sets management to use client configs.
   */
  public static final SubjectType YARN_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.SERVICE)
          .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
          .setHealthTestPrefix("YARN")
          .setAssociatedServiceType("YARN")
          .setTrackedRoleTypes(ImmutableSet.of("RESOURCEMANAGER", "JOBHISTORY"))
          .setMonitoredSingletonRoles(ImmutableSet.of(YARN_JOBHISTORY_MONITOR_PARAMS))
          .setMonitoredRoleTypes(ImmutableSet.of(NODEMANAGERS_HEALTHY_MONITOR_PARAMS))
          .setValidWorkTypeAggregationTarget(true)
          .setMgmtUsingClientConfigs(true)
          .buildAndRegister();

  public static final TimeSeriesEntityType YARN_ENTITY_TYPE = buildBuiltInServiceTimeSeriesEntityType(YARN_SUBJECT_TYPE);

  /**
   * The health test prefix "RESOURCE_MANAGER" includes an underscore, but the role type
   * "RESOURCEMANAGER" does not. The two strings are separate keys and must not be unified. The
   * same applies to NODE_MANAGER and NODEMANAGER.
   */
  public static final SubjectType RESOURCEMANAGER_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.ROLE)
          .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
          .setHealthTestPrefix("RESOURCE_MANAGER")
          .setAssociatedServiceType("YARN")
          .setAssociatedRoleType("RESOURCEMANAGER")
          .setLogDirectoryName("resource_manager_log_dir")
          .setHeapDumpDirectoryName("oom_heap_dump_dir")
          .setSupportsWebMetricsCheck(true)
          .setSupportsJavaGCDurationCheck(true)
          .buildAndRegister();
  public static final TimeSeriesEntityType RESOURCEMANAGER_ENTITY_TYPE = buildBuiltInRoleTimeSeriesEntityType(RESOURCEMANAGER_SUBJECT_TYPE,
                                                                                                     YARN_ENTITY_TYPE);

  public static final RoleDirectoryFreeSpaceMonitorParams NODEMANAGER_LOCAL_DATA_DIRECTORIES_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams("NODEMANAGER_LOCAL_DATA_DIRECTORIES_FREE_SPACE",
                                              "config.yarn.nodemanager.local-dirs",
                                              "yarn_nodemanager_local_dirs",
                                              true,
                                              Constants.RELEASE_RANGE_SINCE_CDH5);
  public static final RoleDirectoryFreeSpaceMonitorParams NODEMANAGER_LOG_DIRECTORIES_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams("NODEMANAGER_LOG_DIRECTORIES_FREE_SPACE",
                                              "config.yarn.nodemanager.log-dirs",
                                              "yarn_nodemanager_log_dirs",
                                              true,
                                              Constants.RELEASE_RANGE_SINCE_CDH5);
  /**
   * The recovery directory applies from a later CDH release range than the other NodeManager
   * directories. It also passes false where the local and log directory params pass true.
   */
  public static final RoleDirectoryFreeSpaceMonitorParams NODEMANAGER_RECOVERY_DIRECTORY_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams("NODEMANAGER_RECOVERY_DIRECTORY_FREE_SPACE",
                                              "config.yarn.nodemanager.recovery_dir",
                                              "yarn_nodemanager_recovery_dir",
                                              false,
                                              Constants.RELEASE_RANGE_SINCE_CDH5_2_0);
  /**
   * Only the NodeManager collects metrics from descendant processes in addition to its own
   * process.
   */
  public static final SubjectType NODEMANAGER_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.ROLE)
          .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
          .setHealthTestPrefix("NODE_MANAGER")
          .setAssociatedServiceType("YARN")
          .setAssociatedRoleType("NODEMANAGER")
          .setLogDirectoryName("node_manager_log_dir")
          .setHeapDumpDirectoryName("oom_heap_dump_dir")
          .setSupportsWebMetricsCheck(true)
          .setSupportsJavaGCDurationCheck(true)
          .setCollectDescendantProcessMetrics(true)
          .setRoleDirectoryFreeSpaceMonitorParams(ImmutableSet.of(
              NODEMANAGER_LOCAL_DATA_DIRECTORIES_FREE_SPACE_PARAMS,
              NODEMANAGER_LOG_DIRECTORIES_FREE_SPACE_PARAMS,
              NODEMANAGER_RECOVERY_DIRECTORY_FREE_SPACE_PARAMS
          ))
          .buildAndRegister();
  public static final TimeSeriesEntityType NODEMANAGER_ENTITY_TYPE= buildBuiltInRoleTimeSeriesEntityType(NODEMANAGER_SUBJECT_TYPE,
                                                                                                     YARN_ENTITY_TYPE);

  public static final SubjectType JOBHISTORY_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.ROLE)
          .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
          .setHealthTestPrefix("JOBHISTORY")
          .setAssociatedServiceType("YARN")
          .setAssociatedRoleType("JOBHISTORY")
          .setLogDirectoryName("mr2_jobhistory_log_dir")
          .setHeapDumpDirectoryName("oom_heap_dump_dir")
          .setSupportsWebMetricsCheck(true)
          .setSupportsJavaGCDurationCheck(true)
          .buildAndRegister();
  public static final TimeSeriesEntityType JOBHISTORY_ENTITY_TYPE = buildBuiltInRoleTimeSeriesEntityType(JOBHISTORY_SUBJECT_TYPE,
                                                                                                     YARN_ENTITY_TYPE);

  /**
   * This attribute is declared ahead of YARN_POOL_ENTITY_TYPE because it is used there as a
   * mutable attribute.
   */
  public static final TimeSeriesAttribute SCHEDULER_TYPE_ATTRIBUTE =
      new TimeSeriesAttribute.Builder().setAttributeName("schedulerType")
          .buildAndRegister();

  /////////////////
  // YARN Pools
  /////////////////
  public static final TimeSeriesEntityType YARN_POOL_ENTITY_TYPE =
      new TimeSeriesEntityType.Builder()
          .setNameAndCategory("YARN_POOL")
          .setNameForAggregateMetrics("yarn_pools")
          .setNameFormat(ImmutableList.of(
              TimeSeriesEntityType.NameComponent.required(SERVICE_NAME_ATTRIBUTE),
              TimeSeriesEntityType.NameComponent.required(POOL_NAME_ATTRIBUTE)))
          .setIsValidWorkAggregationTarget(true)
          .setParents(ImmutableSet.of(YARN_ENTITY_TYPE))
          .setImmutableAttributes(ImmutableSet.of(
              SERVICE_NAME_ATTRIBUTE,
              QUEUE_NAME_ATTRIBUTE,
              POOL_NAME_ATTRIBUTE))
          .setMutableAttributes(ImmutableSet.of(
              SCHEDULER_TYPE_ATTRIBUTE))
          .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.MEDIUM)
          .setEntityDisplayNameFormat(
              String.format("$%s ($%s)", POOL_NAME_ATTRIBUTE.toString(),
                  SERVICE_DISPLAY_NAME_ATTRIBUTE.toString()))
          .buildAndRegister();

  /**
   * Users within a pool are registered as long lived with VERY_LARGE worst-case cardinality. The
   * pool name and user name together are required in the name, so the same user in two pools gives
   * two entities.
   */
  public static final TimeSeriesEntityType YARN_POOL_USER_ENTITY_TYPE =
      new TimeSeriesEntityType.Builder()
          .setNameAndCategory("YARN_POOL_USER")
          .setNameForAggregateMetrics("yarn_pool_users")
          .setNameFormat(ImmutableList.of(
              TimeSeriesEntityType.NameComponent.required(SERVICE_NAME_ATTRIBUTE),
              TimeSeriesEntityType.NameComponent.required(POOL_NAME_ATTRIBUTE),
              TimeSeriesEntityType.NameComponent.required(USER_NAME_ATTRIBUTE)))
          .setIsValidWorkAggregationTarget(true)
          .setParents(ImmutableSet.of(YARN_POOL_ENTITY_TYPE))
          .setImmutableAttributes(ImmutableSet.of(
              SERVICE_NAME_ATTRIBUTE,
              POOL_NAME_ATTRIBUTE,
              USER_NAME_ATTRIBUTE))
          .setWorstExpectedCardinality(
              TimeSeriesEntityType.Cardinality.VERY_LARGE)
          .setEntityDisplayNameFormat(
              String.format("$%s $%s ($%s)", POOL_NAME_ATTRIBUTE.toString(),
                  USER_NAME_ATTRIBUTE.toString(),
                  SERVICE_DISPLAY_NAME_ATTRIBUTE.toString()))
          .setLongLived(true)
          .buildAndRegister();

  /////////////////
  // Impala Pools
  /////////////////
  public static final TimeSeriesEntityType IMPALA_POOL_ENTITY_TYPE =
      new TimeSeriesEntityType.Builder()
          .setNameAndCategory("IMPALA_POOL")
          .setNameForAggregateMetrics("impala_pools")
          .setNameFormat(ImmutableList.of(
              TimeSeriesEntityType.NameComponent.required(SERVICE_NAME_ATTRIBUTE),
              TimeSeriesEntityType.NameComponent.required(POOL_NAME_ATTRIBUTE)))
          .setIsValidWorkAggregationTarget(true)
          .setParents(ImmutableSet.of(IMPALA_ENTITY_TYPE))
          .setImmutableAttributes(ImmutableSet.of(
              SERVICE_NAME_ATTRIBUTE,
              POOL_NAME_ATTRIBUTE))
          .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.MEDIUM)
          .setEntityDisplayNameFormat(
              String.format("$%s ($%s)", POOL_NAME_ATTRIBUTE.toString(),
                  SERVICE_DISPLAY_NAME_ATTRIBUTE.toString()))
          .setLongLived(true)
          .buildAndRegister();

  public static final TimeSeriesEntityType IMPALA_POOL_USER_ENTITY_TYPE =
      new TimeSeriesEntityType.Builder()
          .setNameAndCategory("IMPALA_POOL_USER")
          .setNameForAggregateMetrics("impala_pool_users")
          .setNameFormat(ImmutableList.of(
              TimeSeriesEntityType.NameComponent.required(SERVICE_NAME_ATTRIBUTE),
              TimeSeriesEntityType.NameComponent.required(POOL_NAME_ATTRIBUTE),
              TimeSeriesEntityType.NameComponent.required(USER_NAME_ATTRIBUTE)))
          .setIsValidWorkAggregationTarget(true)
          .setParents(ImmutableSet.of(IMPALA_POOL_ENTITY_TYPE))
          .setImmutableAttributes(ImmutableSet.of(
              SERVICE_NAME_ATTRIBUTE,
              POOL_NAME_ATTRIBUTE,
              USER_NAME_ATTRIBUTE))
          .setWorstExpectedCardinality(
              TimeSeriesEntityType.Cardinality.VERY_LARGE)
          .setEntityDisplayNameFormat(
              String.format("$%s $%s ($%s)", POOL_NAME_ATTRIBUTE.toString(),
                  USER_NAME_ATTRIBUTE.toString(),
                  SERVICE_DISPLAY_NAME_ATTRIBUTE.toString()))
          .setLongLived(true)
          .buildAndRegister();

  ///////////////
  // OOZIE
  ///////////////

  public static final RoleTypeMonitorParams OOZIE_SERVERS_HEALTHY_MONITOR_PARAMS =
    new RoleTypeMonitorParams("OOZIE_SERVER",
      "oozie_servers_healthy_thresholds",
      "OOZIE_OOZIE_SERVERS_HEALTHY", 99d, 51d,
      Constants.RELEASE_RANGE_SINCE_CDH5);

  /**
   * Oozie tracks OOZIE_SERVER and checks it only through the role-type percentage check. It has no
   * singleton role params and is not marked as a valid work-type aggregation target.
   */
  public static final SubjectType OOZIE_SUBJECT_TYPE =
      new SubjectType.Builder()
          .setType(SubjectType.Type.SERVICE)
          .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
          .setHealthTestPrefix("OOZIE")
          .setAssociatedServiceType("OOZIE")
          .setTrackedRoleTypes(ImmutableSet.of("OOZIE_SERVER"))
          .setMonitoredRoleTypes(ImmutableSet.of(OOZIE_SERVERS_HEALTHY_MONITOR_PARAMS))
          .buildAndRegister();

  public static final TimeSeriesEntityType OOZIE_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(OOZIE_SUBJECT_TYPE);
}
