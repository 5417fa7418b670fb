/*
 * Builds the health-test descriptors that role and service subject types share, each one through a
 * HealthTestDescriptor.Builder chain keyed by the subject's health test prefix. Every public
 * getter first checks that the subject is non-null and is of the right kind (role or service), and
 * some also check that the subject supports that test. The getters then fill in a unique name, a
 * version scope and the i18n description keys. getBoilerplateRoleChecks and
 * getBoilerplateServiceChecks gather the single getters into immutable lists. They call each
 * optional getter only when the matching support predicate holds, so the getters' own checkState
 * calls pass. The class keeps no state apart from the logger and the public suffix constant.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains descriptions of health tests common to role types.
 */
public class CommonTestDescriptors {
  /**
   * Public so other code can rebuild or match the name that getFileDescriptorCheck produces; a
   * subject whose prefix is "ABC" gets the unique name "ABC_FILE_DESCRIPTOR".
   */
  public static final String FILE_DESCRIPTOR_SUFFIX = "_FILE_DESCRIPTOR";
  /**
   * Used only by the debug message in getAuditingHealthCheck.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(CommonTestDescriptors.class);

  /**
   * Gets the file descriptor count checks to be done for the passed-in subject type.
   */
  public static HealthTestDescriptor
      getFileDescriptorCheck(SubjectType subjectType) {
    // A null subject fails here with a NullPointerException. The next line throws
    // IllegalStateException, not IllegalArgumentException, for a non-role subject. Every getter
    // below opens with this same pair of checks.
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());
    // The description keys are passed as raw i18n key strings and are not translated here. The
    // version scope is the subject's own applicable release range, so the test applies wherever
    // the role does.
    return new HealthTestDescriptor.Builder()
      .setSubjectScope(subjectType)
      .setUniqueName(subjectType.getHealthTestPrefix() + FILE_DESCRIPTOR_SUFFIX)
      .setVersionScope(subjectType.getApplicableReleaseRange())
      .setDescriptionKey("health.test.file_descriptor.description")
      .setShortDescriptionKey("health.test.file_descriptor.description.short")
      .build();
  }

  /**
   * Gets the host health checks to be done for the passed-in subject type.
   */
  public static HealthTestDescriptor getHostHealthCheck(
      SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());

    // Differs from the other role checks only in its strict dependency on the host subject type.
    // That ties this test's evaluation to the host the role runs on.
    return new HealthTestDescriptor.Builder()
      .setSubjectScope(subjectType)
      .setUniqueName(subjectType.getHealthTestPrefix() + "_HOST_HEALTH")
      .setVersionScope(subjectType.getApplicableReleaseRange())
      .setDescriptionKey("health.test.host_health.description")
      .setShortDescriptionKey("health.test.host_health.description.short")
      .setStrictDependencyCheckSubjectType(MonitoringTypes.HOST_SUBJECT_TYPE)
      .build();
  }

  /**
   * Gets the process health checks to be done for the passed-in subject type.
   */
  public static HealthTestDescriptor getProcessHealthCheck(
      SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());

    // The name ends in "_SCM_HEALTH" and the keys are the scm_health ones, so anything that looks
    // this test up must use that suffix.
    return new HealthTestDescriptor.Builder()
      .setSubjectScope(subjectType)
      .setUniqueName(subjectType.getHealthTestPrefix() + "_SCM_HEALTH")
      .setVersionScope(subjectType.getApplicableReleaseRange())
      .setDescriptionKey("health.test.scm_health.description")
      .setShortDescriptionKey("health.test.scm_health.description.short")
      .build();
  }

  /**
   * Gets the auditing checks to be done for the passed-in subject type.
   */
  public static HealthTestDescriptor getAuditingHealthCheck(
      SubjectType subjectType) {
    // The log arguments are evaluated even when debug is off, so getHealthTestPrefix runs before
    // the precondition checks below. A null subjectType therefore throws its NullPointerException
    // at this line rather than from checkNotNull.
    LOG.debug("Adding audit test descriptor for subject {} with health test" +
        " prefix {}", subjectType, subjectType.getHealthTestPrefix());

    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());

    return new HealthTestDescriptor.Builder()
      .setSubjectScope(subjectType)
      .setUniqueName(subjectType.getHealthTestPrefix() + "_AUDIT_HEALTH")
      .setVersionScope(subjectType.getApplicableReleaseRange())
      .setDescriptionKey("health.test.audit_health.description")
      .setShortDescriptionKey("health.test.audit_health.description.short")
      .build();
  }

  /**
   * Gets the unexpected exits checks to be done for the passed-in subject type.
   */
  public static HealthTestDescriptor
      getUnexpectedExitsHealthCheck(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());

    return new HealthTestDescriptor.Builder()
      .setSubjectScope(subjectType)
      .setUniqueName(subjectType.getHealthTestPrefix() + "_UNEXPECTED_EXITS")
      .setVersionScope(subjectType.getApplicableReleaseRange())
      .setDescriptionKey("health.test.unexpected_exits.description")
      .setShortDescriptionKey("health.test.unexpected_exits.description.short")
      .build();
  }

  /**
   * Gets the health test for the amount of free space on the root log disk for
   * the role.
   */
  public static HealthTestDescriptor getLogDirectoryFreeSpaceHealthCheck(
      SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());
    // A third check beyond the role check. Callers must test
    // supportsLogDirectoryFreeSpaceHealthCheck first, as getBoilerplateRoleChecks does, or this
    // throws IllegalStateException.
    Preconditions.checkState(
        subjectType.supportsLogDirectoryFreeSpaceHealthCheck());

    return new HealthTestDescriptor.Builder()
      .setSubjectScope(subjectType)
      .setUniqueName(subjectType.getHealthTestPrefix() +
          "_LOG_DIRECTORY_FREE_SPACE")
      .setVersionScope(subjectType.getApplicableReleaseRange())
      .setDescriptionKey("health.test.log_directory_free_space.description")
      .setShortDescriptionKey(
          "health.test.log_directory_free_space.description.short")
      .build();
  }

  /**
   * Gets the health test for the amount of free space on the role-specific heap
   * dump directory.
   * @return heap dump directory free space check health test
   */
  public static HealthTestDescriptor getHeapDumpDirectoryFreeSpaceHealthCheck(
      SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());
    // Same gating as the log directory check, using the heap dump predicate; an unsupported
    // subject throws IllegalStateException.
    Preconditions.checkState(
        subjectType.supportsHeapDumpDirectoryFreeSpaceHealthCheck());

    return new HealthTestDescriptor.Builder()
      .setSubjectScope(subjectType)
      .setUniqueName(subjectType.getHealthTestPrefix() +
          "_HEAP_DUMP_DIRECTORY_FREE_SPACE")
      .setVersionScope(subjectType.getApplicableReleaseRange())
      .setDescriptionKey("health.test.heap_dump_directory_free_space.description")
      .setShortDescriptionKey(
          "health.test.heap_dump_directory_free_space.description.short")
      .build();
    }

  /**
   * Gets the resident memory (RSS) check for a given subject type.
   */
  public static HealthTestDescriptor getRssHealthCheck(
      SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());
    // Only subjects that report RSS support may ask for this descriptor; other subjects throw
    // IllegalStateException.
    Preconditions.checkState(subjectType.supportsRssCheck());

    return new HealthTestDescriptor.Builder()
      .setSubjectScope(subjectType)
      .setUniqueName(subjectType.getHealthTestPrefix() + "_MEMORY_RSS_HEALTH")
      .setVersionScope(subjectType.getApplicableReleaseRange())
      .setDescriptionKey("health.test.rss.description")
      .setShortDescriptionKey("health.test.rss.description.short")
      .build();
  }

  /**
   * Gets the swap memory check for a given subject type.
   */
  public static HealthTestDescriptor getSwapMemoryHealthCheck(
      SubjectType subjectType) {
    // Unlike the RSS check there is no support predicate, so every role subject gets a swap memory
    // descriptor.
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());

    return new HealthTestDescriptor.Builder()
      .setSubjectScope(subjectType)
      .setUniqueName(subjectType.getHealthTestPrefix() + "_SWAP_MEMORY_USAGE")
      .setVersionScope(subjectType.getApplicableReleaseRange())
      .setDescriptionKey("health.test.mem_swap.description")
      .setShortDescriptionKey("health.test.mem_swap.description.short")
      .build();
  }

  /**
   * Gets the web metric collection checks for a given subject type.
   */
  public static HealthTestDescriptor getWebMetricCollectionHealthCheck(
      SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());
    // Gated on web metrics collection support, matching the guard in getBoilerplateRoleChecks.
    Preconditions.checkState(subjectType.supportsWebMetricsCollectionCheck());

    return new HealthTestDescriptor.Builder()
        .setSubjectScope(subjectType)
        .setUniqueName(subjectType.getHealthTestPrefix() + "_WEB_METRIC_COLLECTION")
        .setVersionScope(subjectType.getApplicableReleaseRange())
        .setDescriptionKey("health.test.web_metric_collection.description")
        .setShortDescriptionKey(
            "health.test.web_metric_collection.description.short")
        .build();
  }

  /**
   * Gets the GC duration checks for a given subject type.
   * @return GC duration check health test
   */
  public static HealthTestDescriptor getJavaGCDurationHealthCheck(
      SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());
    // The Java checks (GC duration, pause duration, heap size) each have their own support
    // predicate, so a role may support any subset of them.
    Preconditions.checkState(subjectType.supportsJavaGCDurationCheck());

    return new HealthTestDescriptor.Builder()
      .setSubjectScope(subjectType)
      .setUniqueName(subjectType.getHealthTestPrefix() + "_GC_DURATION")
      .setVersionScope(subjectType.getApplicableReleaseRange())
      .setDescriptionKey("health.test.gc_duration.description")
      .setShortDescriptionKey("health.test.gc_duration.description.short")
      .build();
    }

  /**
   * Gets the pause duration check for a given subject type.
   * @return pause duration check health test
   */
  public static HealthTestDescriptor getJavaPauseDurationHealthCheck(
      SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());
    // Gated on pause duration support; the unique name suffix is "_PAUSE_DURATION".
    Preconditions.checkState(subjectType.supportsJavaPauseDurationCheck());

    return new HealthTestDescriptor.Builder()
      .setSubjectScope(subjectType)
      .setUniqueName(subjectType.getHealthTestPrefix() + "_PAUSE_DURATION")
      .setVersionScope(subjectType.getApplicableReleaseRange())
      .setDescriptionKey("health.test.pause_duration.description")
      .setShortDescriptionKey("health.test.pause_duration.description.short")
      .build();
  }

  /**
   * Gets the total heap size check for a given subject type.
   * @return heap size check health test
   */
  public static HealthTestDescriptor getJavaHeapSizeCheck(
      SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());
    // Gated on heap size support; the unique name suffix is "_HEAP_SIZE".
    Preconditions.checkState(subjectType.supportsJavaHeapSizeCheck());

    return new HealthTestDescriptor.Builder()
    .setSubjectScope(subjectType)
    .setUniqueName(subjectType.getHealthTestPrefix() + "_HEAP_SIZE")
    .setVersionScope(subjectType.getApplicableReleaseRange())
    .setDescriptionKey("health.test.heap_size.description")
    .setShortDescriptionKey("health.test.heap_size.description.short")
    .build();
    }

  /**
   * Gets all the standard checks for a given role. This includes all health
   * checks that follow the same template and don't need to be customized.
   * @return a list containing all the health checks boilerplate checks
   */
  public static ImmutableList<HealthTestDescriptor> getBoilerplateRoleChecks(
      SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    // Only role subjects are accepted. Service subjects use getBoilerplateServiceChecks instead.
    Preconditions.checkState(subjectType.isRoleSubjectType());

    // ImmutableList keeps insertion order, so the add order below becomes the order of the
    // returned descriptors.
    ImmutableList.Builder<HealthTestDescriptor> b = ImmutableList.builder();

    // These five checks are added unconditionally because their getters check nothing beyond the
    // role type.
    b.add(getProcessHealthCheck(subjectType));
    b.add(getAuditingHealthCheck(subjectType));
    b.add(getUnexpectedExitsHealthCheck(subjectType));
    b.add(getFileDescriptorCheck(subjectType));
    b.add(getSwapMemoryHealthCheck(subjectType));

    // Each optional check is guarded by the same predicate its getter asserts. Removing a guard
    // would make the whole list build throw IllegalStateException for subjects without that
    // support.
    if (subjectType.supportsLogDirectoryFreeSpaceHealthCheck()) {
      b.add(getLogDirectoryFreeSpaceHealthCheck(subjectType));
    }

    if (subjectType.supportsHeapDumpDirectoryFreeSpaceHealthCheck()) {
      b.add(getHeapDumpDirectoryFreeSpaceHealthCheck(subjectType));
    }

    // The host check is unconditional but is placed after the directory free-space checks, which
    // fixes its position in the returned list.
    b.add(getHostHealthCheck(subjectType));

    if (subjectType.supportsWebMetricsCollectionCheck()) {
      b.add(getWebMetricCollectionHealthCheck(subjectType));
    }

    if (subjectType.supportsJavaGCDurationCheck()) {
      b.add(getJavaGCDurationHealthCheck(subjectType));
    }

    if (subjectType.supportsJavaPauseDurationCheck()) {
      b.add(getJavaPauseDurationHealthCheck(subjectType));
    }

    if (subjectType.supportsJavaHeapSizeCheck()) {
      b.add(getJavaHeapSizeCheck(subjectType));
    }

    if (subjectType.supportsRssCheck()) {
      b.add(getRssHealthCheck(subjectType));
    }

    // Adds one free-space descriptor per params entry. The params come from the same getter that
    // getRoleDirectoryFreeSpaceCheck checks with contains, so its precondition holds.
    for (RoleDirectoryFreeSpaceMonitorParams p :
      subjectType.getRoleDirectoryFreeSpaceMonitorParams()) {
      b.add(getRoleDirectoryFreeSpaceCheck(subjectType, p));
    }

    // Adds four descriptors per directory params entry, in the fixed order mount point, mount
    // option, co-location and filesystem type. Their unique names differ only by suffix.
    for (RoleDirectoryMonitorParams p :
      subjectType.getRoleDirectoryMonitorParams()) {
      b.add(getRoleDirectoryMountPointCheck(subjectType, p));
      b.add(getRoleDirectoryMountOptionCheck(subjectType, p));
      b.add(getRoleDirectoryColocationViolationCheck(subjectType, p));
      b.add(getRoleDirectoryFilesystemTypeCheck(subjectType, p));
    }

    // A role with no optional support and no directory params yields six descriptors: the five
    // unconditional ones plus the host check. Adding two directory monitor params entries adds
    // eight more.
    return b.build();
  }

  /**
   * Gets a health check for a given singleton role.
   */
  public static HealthTestDescriptor getSingletonRoleCheck(
      SubjectType subjectType, SingletonRoleMonitorParams params) {
    Preconditions.checkNotNull(subjectType);
    // Singleton role checks belong to a service subject, not a role subject. The params must come
    // from this service's monitored singleton roles, or checkState fails.
    Preconditions.checkState(subjectType.isServiceSubjectType());
    Preconditions.checkState(
        subjectType.getMonitoredSingletonRoles().contains(params));

    // Maps the service's associated service type and the params' role type to the role's subject
    // type. The result is checked on the next step, so an unmapped role type fails with a
    // NullPointerException.
    SubjectType roleSubjectType = SubjectType.fromRoleType(
        subjectType.getAssociatedServiceType(), params.getRoleType());

    Preconditions.checkNotNull(roleSubjectType);

    // The unique name joins both prefixes: service prefix "SVC" with role prefix "ROLE" gives
    // "SVC_ROLE_HEALTH". The version scope comes from the params, not the service. The description
    // keys are PreTranslatedResult values carrying the humanized role type as their argument.
    return new HealthTestDescriptor.Builder()
      .setSubjectScope(subjectType)
      .setUniqueName(String.format("%s_%s_HEALTH",
          subjectType.getHealthTestPrefix(),
          roleSubjectType.getHealthTestPrefix()))
      .setVersionScope(params.getApplicableReleaseRange())
      .setDescriptionKey(
          new HumanizeBase.PreTranslatedResult(
              "health.test.singleton_role_health.description",
              MgmtHumanize.humanizeRoleType(params.getRoleType())))
      .setShortDescriptionKey(
          new HumanizeBase.PreTranslatedResult(
              "health.test.singleton_role_health.description.short",
              MgmtHumanize.humanizeRoleType(params.getRoleType())))
      .setStrictDependencyCheckSubjectType(roleSubjectType)
      .build();
  }

  /**
   * Gets a health check for a given role type.
   */
  public static HealthTestDescriptor getRoleTypeHealthyCheck(
      SubjectType subjectType, RoleTypeMonitorParams params) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isServiceSubjectType());
    // The params must be among the service's monitored role types. Otherwise checkState throws
    // before any lookup.
    Preconditions.checkState(
        subjectType.getMonitoredRoleTypes().contains(params));

    // Same role subject lookup as the singleton check; the strict dependency below points the test
    // at that role type.
    SubjectType roleSubjectType = SubjectType.fromRoleType(
        subjectType.getAssociatedServiceType(), params.getRoleType());

    Preconditions.checkNotNull(roleSubjectType);

    // Unlike the singleton check, the unique name is taken whole from the params rather than built
    // from prefixes. That uniqueness depends on the params.
    return new HealthTestDescriptor.Builder()
      .setSubjectScope(subjectType)
      .setUniqueName(params.getHealthTestUniqueName())
      .setVersionScope(params.getApplicableReleaseRange())
      .setDescriptionKey(
          new HumanizeBase.PreTranslatedResult(
              "health.test.role_type_healthy.description",
              MgmtHumanize.humanizeRoleType(params.getRoleType())))
      .setShortDescriptionKey(
          new HumanizeBase.PreTranslatedResult(
              "health.test.role_type_healthy.description.short",
              MgmtHumanize.humanizeRoleType(params.getRoleType())))
      .setStrictDependencyCheckSubjectType(roleSubjectType)
      .build();
  }

  /**
   * Gets all boilerplate checks for a given service subject type.
   */
  public static ImmutableList<HealthTestDescriptor>
      getBoilerplateServiceChecks(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    // Service subjects only; a role subject here throws IllegalStateException.
    Preconditions.checkState(subjectType.isServiceSubjectType());

    ImmutableList.Builder<HealthTestDescriptor> b = ImmutableList.builder();

    // All singleton role descriptors come first, then the role type descriptors. Both loops read
    // the same getters the single-check methods check with contains.
    for (SingletonRoleMonitorParams p :
        subjectType.getMonitoredSingletonRoles()) {
      b.add(getSingletonRoleCheck(subjectType, p));
    }

    for (RoleTypeMonitorParams p : subjectType.getMonitoredRoleTypes()) {
      b.add(getRoleTypeHealthyCheck(subjectType, p));
    }

    // A service with no monitored singleton roles and no monitored role types gets an empty list.
    // The failover controller check is not added here, so callers must add it on their own.
    return b.build();
  }

  /**
   * Gets the health test for all HA failover controllers.
   */
  public static HealthTestDescriptor getFailoverControllerServiceCheck(
      SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isServiceSubjectType());
    // Needs failover controller support on the service, besides the service type check.
    Preconditions.checkState(
        subjectType.supportsFailoverControllersHealthCheck());

    // The role type is the fixed string "FAILOVERCONTROLLER". The result is not null-checked and
    // is passed straight to the builder as the strict dependency subject type.
    SubjectType roleSubjectType = SubjectType.fromRoleType(
        subjectType.getAssociatedServiceType(), "FAILOVERCONTROLLER");

    return new HealthTestDescriptor.Builder()
      .setSubjectScope(subjectType)
      .setUniqueName(subjectType.getHealthTestPrefix() +
          "_FAILOVER_CONTROLLERS_HEALTHY")
      .setVersionScope(subjectType.getApplicableReleaseRange())
      .setDescriptionKey(
          "health.test.failover_controllers_healthy.description")
      .setShortDescriptionKey(
          "health.test.failover_controllers_healthy.description.short")
      .setStrictDependencyCheckSubjectType(roleSubjectType)
      .build();
  }

  /**
   * Gets the directory free space health check for a role.
   */
  public static HealthTestDescriptor getRoleDirectoryFreeSpaceCheck(
      SubjectType subjectType, RoleDirectoryFreeSpaceMonitorParams params) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());
    // The params must belong to this role's free-space monitor params. getBoilerplateRoleChecks
    // only passes entries from that same collection.
    Preconditions.checkState(
        subjectType.getRoleDirectoryFreeSpaceMonitorParams().contains(params));

    // The unique name comes from the params. The long description picks the plural key when the
    // params monitor several directories. The long text translates the i18n prefix plus
    // ".display_name", while the short text translates SubjectType.getDirectoryDisplayName of that
    // prefix. The version scope comes from the params, not the subject.
    return new HealthTestDescriptor.Builder()
      .setSubjectScope(subjectType)
      .setUniqueName(params.getHealthTestName())
      .setDescriptionKey(new HumanizeBase.PreTranslatedResult(
          params.isMultipleDirectoryMonitor() ?
              "health.test.role_directories_free_space.description" :
              "health.test.role_directory_free_space.description",
          Translator.t(params.getDirectoryI18nKeyPrefix() + ".display_name")))
      .setShortDescriptionKey(new HumanizeBase.PreTranslatedResult(
          "health.test.role_directory_free_space.description.short",
          Translator.t(
              SubjectType.getDirectoryDisplayName(
                  params.getDirectoryI18nKeyPrefix()))))
      .setVersionScope(params.getApplicableReleaseRange())
      .build();
  }

  /**
   * Gets the directory mount point check health test for a role.
   */
  public static HealthTestDescriptor getRoleDirectoryMountPointCheck(
      SubjectType subjectType, RoleDirectoryMonitorParams params) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());
    // The params must be among this role's directory monitor params, the same collection
    // getBoilerplateRoleChecks iterates.
    Preconditions.checkState(
        subjectType.getRoleDirectoryMonitorParams().contains(params));

    // The template name is upper-cased with String.toUpperCase, which uses the default locale.
    // Prefix "ABC" with template "data_dir" gives "ABC_DATA_DIR_MOUNT_POINT_CHECK". Here the long
    // text uses getDirectoryDisplayName and the short text uses the ".display_name" key, the
    // reverse of the free-space check. The version scope is the subject's.
    return new HealthTestDescriptor.Builder()
      .setSubjectScope(subjectType)
      .setUniqueName(subjectType.getHealthTestPrefix() + "_" +
          params.getDirectoryTemplateName().toUpperCase() + "_MOUNT_POINT_CHECK")
      .setDescriptionKey(new HumanizeBase.PreTranslatedResult(
          params.isMultipleDirectoryMonitor() ?
              "health.test.role_directories_mount_point_violation.description" :
              "health.test.role_directory_mount_point_violation.description",
          Translator.t(
              SubjectType.getDirectoryDisplayName(
                  params.getDirectoryI18nKeyPrefix()))))
      .setShortDescriptionKey(new HumanizeBase.PreTranslatedResult(
          "health.test.role_directory_mount_point_violation.description.short",
          Translator.t(params.getDirectoryI18nKeyPrefix() + ".display_name")))
      .setVersionScope(subjectType.getApplicableReleaseRange())
      .build();
  }

  /**
   * Gets the mount options check health test.
   */
  public static HealthTestDescriptor getRoleDirectoryMountOptionCheck(
      SubjectType subjectType, RoleDirectoryMonitorParams params) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());
    Preconditions.checkState(
        subjectType.getRoleDirectoryMonitorParams().contains(params));

    // Built the same way as the mount point check, with the suffix "_MOUNT_OPTION_CHECK" and the
    // mount option keys. The suffix keeps it distinct from the other three per-directory names.
    return new HealthTestDescriptor.Builder()
      .setSubjectScope(subjectType)
      .setUniqueName(subjectType.getHealthTestPrefix() + "_" +
          params.getDirectoryTemplateName().toUpperCase() + "_MOUNT_OPTION_CHECK")
      .setDescriptionKey(new HumanizeBase.PreTranslatedResult(
          params.isMultipleDirectoryMonitor() ?
              "health.test.role_directories_mount_option_violation.description" :
              "health.test.role_directory_mount_option_violation.description",
          Translator.t(
              SubjectType.getDirectoryDisplayName(
                  params.getDirectoryI18nKeyPrefix()))))
      .setShortDescriptionKey(new HumanizeBase.PreTranslatedResult(
          "health.test.role_directory_mount_option_violation.description.short",
          Translator.t(params.getDirectoryI18nKeyPrefix() + ".display_name")))
      .setVersionScope(subjectType.getApplicableReleaseRange())
      .build();
  }

  /**
   * Gets the cross-role co-location check health test.
   */
  public static HealthTestDescriptor getRoleDirectoryColocationViolationCheck(
      SubjectType subjectType, RoleDirectoryMonitorParams params) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());
    Preconditions.checkState(
        subjectType.getRoleDirectoryMonitorParams().contains(params));

    // The suffix is "_COLOCATED_DIRECTORIES_CHECK". The long key again switches between the plural
    // and singular forms on isMultipleDirectoryMonitor, while the short key has only one form.
    return new HealthTestDescriptor.Builder()
      .setSubjectScope(subjectType)
      .setUniqueName(subjectType.getHealthTestPrefix() + "_" +
          params.getDirectoryTemplateName().toUpperCase() +
          "_COLOCATED_DIRECTORIES_CHECK")
      .setDescriptionKey(new HumanizeBase.PreTranslatedResult(
          params.isMultipleDirectoryMonitor() ?
      "health.test.role_directories_colocated_directories_violation.description" :
      "health.test.role_directory_colocated_directories_violation.description",
          Translator.t(
              SubjectType.getDirectoryDisplayName(
                  params.getDirectoryI18nKeyPrefix()))))
      .setShortDescriptionKey(new HumanizeBase.PreTranslatedResult(
          "health.test.role_directory_colocated_directories_violation.description.short",
          Translator.t(params.getDirectoryI18nKeyPrefix() + ".display_name")))
      .setVersionScope(subjectType.getApplicableReleaseRange())
      .build();
  }

  /**
   * Gets the filesystem type check health test.
   */
  public static HealthTestDescriptor getRoleDirectoryFilesystemTypeCheck(
      SubjectType subjectType, RoleDirectoryMonitorParams params) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());
    Preconditions.checkState(
        subjectType.getRoleDirectoryMonitorParams().contains(params));

    // The suffix is "_FILESYSTEM_TYPE_CHECK". The version scope is the subject's release range,
    // matching the other three per-directory checks rather than the params-scoped free-space
    // check.
    return new HealthTestDescriptor.Builder()
      .setSubjectScope(subjectType)
      .setUniqueName(subjectType.getHealthTestPrefix() + "_" +
          params.getDirectoryTemplateName().toUpperCase() +
          "_FILESYSTEM_TYPE_CHECK")
      .setDescriptionKey(new HumanizeBase.PreTranslatedResult(
          params.isMultipleDirectoryMonitor() ?
      "health.test.role_directories_filesystem_type_violation.description" :
      "health.test.role_directory_filesystem_type_violation.description",
          Translator.t(
              SubjectType.getDirectoryDisplayName(
                  params.getDirectoryI18nKeyPrefix()))))
      .setShortDescriptionKey(new HumanizeBase.PreTranslatedResult(
          "health.test.role_directory_filesystem_type_violation.description.short",
          Translator.t(params.getDirectoryI18nKeyPrefix() + ".display_name")))
      .setVersionScope(subjectType.getApplicableReleaseRange())
      .build();
  }
}
