/*
 * Describes each kind of monitored subject (the single host kind, each service kind and each role
 * kind) and keeps a process-wide registry of them. A Builder collects settings and calls the
 * private constructor. The constructor fills in default config names and empty sets for the given
 * Type, derives the name, and runs verify to enforce the rules for that kind. buildAndRegister
 * then adds the instance to two static concurrent maps: one keyed by upper-cased name, and one
 * keyed by service type and then role type, which static lookups such as fromString and
 * fromRoleType read. Jackson can also rebuild instances through the no-argument creator and the
 * private annotated accessors, which bypass the constructor and verify.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.AuthorityAware;
import com.wellerix.cmf.FeatureAware;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.cmf.version.ReleaseUtils;
import com.wellerix.cmon.MonitoringTypeUtils;
import com.wellerix.enterprise.ThrottlingLogger;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.RangeMap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentMap;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enum-like description of a monitored subject type (host, service or role).
 * Instances are created through {@link Builder} and registered by name; they
 * are serialized with Jackson.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
  isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE,
      creatorVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubjectType implements FeatureAware, AuthorityAware {
  /**
   * Used for the debug message written by register.
   */
  private static Logger LOG = LoggerFactory.getLogger(SubjectType.class);
  /**
   * Wraps LOG with a 30-minute duration; fromTypeString writes its repeated lookup-failure warning
   * here.
   */
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * The three kinds of subject. The constructor, verify, the name derivation and the
   * isXxxSubjectType checks all branch on this value.
   */
  public enum Type {
    HOST,
    ROLE,
    SERVICE
  }

  @JsonProperty
  private Type type;
  /**
   * Identity of an instance: toString returns it, and equals and hashCode compare it. register
   * keys byString by its upper-cased form. The constructor sets it to HOST, to the service type,
   * or to service-role.
   */
  @JsonProperty
  private String name;
  /**
   * verify requires this to be non-null for every kind, so every Builder must set it.
   */
  @JsonProperty
  private String healthTestPrefix;
  @JsonProperty
  private String associatedRoleType;
  @JsonProperty
  private String associatedServiceType;
  /**
   * Role-only capability flag. verify requires it to be false for HOST and SERVICE, and its getter
   * throws unless the subject is a role.
   */
  @JsonProperty
  private boolean supportsRssCheck;
  @JsonProperty
  private boolean supportsWebMetricsCheck;
  /**
   * The GC duration and pause duration flags are mutually exclusive for a role; the constructor
   * rejects both being true.
   */
  @JsonProperty
  private boolean supportsJavaGCDurationCheck;
  @JsonProperty
  private boolean supportsJavaPauseDurationCheck;
  @JsonProperty
  private boolean supportsJavaHeapSizeCheck;
  /**
   * Role-only config name. For a role left at null, the constructor derives it from the
   * lower-cased role type, so role type Worker gives worker_fd_thresholds.
   */
  @JsonProperty
  private String fileDescriptorThresholdsName;
  @JsonProperty
  private String hostHealthEnabledName;
  @JsonProperty
  private String processHealthEnabledName;
  /**
   * Optional even for roles and never defaulted. When null,
   * supportsLogDirectoryFreeSpaceHealthCheck returns false.
   */
  @JsonProperty
  private String logDirectoryName;
  /**
   * Optional for roles and never defaulted. When null,
   * supportsHeapDumpDirectoryFreeSpaceHealthCheck returns false.
   */
  @JsonProperty
  private String heapDumpDirectoryName;
  /**
   * Filled in by the constructor only when the GC duration check is on, e.g.
   * worker_gc_duration_thresholds for role type Worker. For HOST and SERVICE it must stay null.
   */
  @JsonProperty
  private String javaGCDurationThresholdsName;
  @JsonProperty
  private String javaGCDurationWindowName;
  /**
   * Derived only when the pause duration check is on, e.g. worker_pause_duration_thresholds for
   * role type Worker.
   */
  @JsonProperty
  private String javaPauseDurationThresholdsName;
  @JsonProperty
  private String javaPauseDurationWindowName;
  /**
   * Derived only when the heap size check is on, e.g. worker_heap_size_thresholds for role type
   * Worker.
   */
  @JsonProperty
  private String javaHeapSizeThresholdsName;
  /**
   * The Builder defaults this to true. Its getter has no kind check, so it applies to hosts,
   * services and roles alike.
   */
  @JsonProperty
  private boolean alertOnHealthChangesByDefault;
  @JsonProperty
  private boolean validWorkTypeAggregationTarget;
  /**
   * Holds the Builder's builtIn value, which defaults to true.
   */
  @JsonProperty
  private boolean isBuiltIn;
  /**
   * Service-only. verify requires false for HOST and ROLE, and the getter throws unless the
   * subject is a service.
   */
  @JsonProperty
  private boolean supportsFailoverControllersHealthCheck;
  /**
   * Service-only, like providesDfs below. verify requires both to be false for HOST and ROLE.
   */
  @JsonProperty
  private boolean mgmtUsingClientConfigs;
  @JsonProperty
  private boolean providesDfs;
  /**
   * Role-only. verify requires false for HOST and SERVICE.
   */
  @JsonProperty
  private boolean collectDescendantProcessMetrics;
  /**
   * Returned by getFeature for FeatureAware; it may stay null, since nothing here checks it.
   */
  @JsonProperty
  private ProductState.Feature requiredFeature;
  /**
   * Returned by getAuthority for AuthorityAware; it may stay null.
   */
  @JsonProperty
  private String authority;

  /**
   * The Builder defaults are 200.0 for warning and -2.0 for critical. Nothing here checks the
   * range or the order of the two values, and only roles expose them.
   */
  @JsonProperty
  private double processProcessSwapMemoryWarningThreshold;
  @JsonProperty
  private double processProcessSwapMemoryCriticalThreshold;

  /**
   * Has no annotation on the field. Jackson reads and writes it through
   * getApplicableVersionsRangeMaps and setApplicableVersionsRangeMaps in list-of-RangeMap form.
   * verify requires it to be non-null.
   */
  private ReleaseRangeMap<String> applicableVersions;
  // Role type names.
  private ImmutableSet<String> trackedRoleTypes;
  /**
   * Service-only, like monitoredRoleTypes. For a service the constructor turns null into an empty
   * set, while verify requires null for HOST and ROLE.
   */
  private ImmutableSet<SingletonRoleMonitorParams> monitoredSingletonRoles;
  private ImmutableSet<RoleTypeMonitorParams> monitoredRoleTypes;
  /**
   * For roles the constructor turns null into an empty set, and verify requires null for HOST.
   * verify puts no condition on it for SERVICE.
   */
  private ImmutableSet<RoleDirectoryFreeSpaceMonitorParams> roleDirectoryFreeSpaceMonitorParams;
  /**
   * Same null rules as the free-space params above. getMonitoredRoleDirectoryTypes reads it.
   */
  private ImmutableSet<RoleDirectoryMonitorParams> roleDirectoryMonitorParams;
  /**
   * Derived from applicableVersions by ReleaseUtils in both the constructor and the Jackson
   * setter. It is excluded from JSON and recomputed whenever the range map is read in.
   */
  @JsonIgnore
  private ImmutableSet<Release> applicableMajorVersions;

  /**
   * Collects settings for one SubjectType. Setters return the builder for chaining and check
   * nothing, so every rule is applied later by the constructor and verify during buildAndRegister.
   * Object fields left unset stay null, and depending on the type the constructor either fills in
   * a default or verify rejects them.
   */
  public static class Builder {
    private Type type;
    // note that if you add more required arguments, you'll need to update
    // SubjectType.verify() to be more strict about its null checks.
    private String associatedRoleType;
    private String associatedServiceType;
    private String healthTestPrefix;
    private ReleaseRangeMap<String> applicableVersions;
    private String fileDescriptorThresholdsName;
    private String hostHealthEnabledName;
    private String processHealthEnabledName;
    private String logDirectoryName;
    private String heapDumpDirectoryName;
    private String javaGCDurationThresholdsName;
    private String javaGCDurationWindowName;
    private String javaPauseDurationThresholdsName;
    private String javaHeapSizeThresholdsName;
    private String javaPauseDurationWindowName;
    /**
     * Capability flags start off. alertOnHealthChangesByDefault and builtIn below are the
     * exceptions and start on.
     */
    private boolean supportsRssCheck = false;
    private boolean supportsWebMetricsCheck = false;
    private boolean supportsJavaGCDurationCheck = false;
    private boolean supportsJavaPauseDurationCheck = false;
    private boolean supportsJavaHeapSizeCheck = false;
    private boolean alertOnHealthChangesByDefault = true;
    private ImmutableSet<String> trackedRoleTypes;
    private ImmutableSet<SingletonRoleMonitorParams> monitoredSingletonRoles;
    private ImmutableSet<RoleTypeMonitorParams> monitoredRoleTypes;
    private boolean builtIn = true;
    private boolean validWorkTypeAggregationTarget = false;
    private boolean supportsFailoverControllersHealthCheck = false;
    private boolean mgmtUsingClientConfigs = false;
    private boolean providesDfs = false;
    private boolean collectDescendantProcessMetrics = false;
    private ProductState.Feature requiredFeature;
    private String authority;
    private ImmutableSet<RoleDirectoryFreeSpaceMonitorParams> roleDirectoryFreeSpaceMonitorParams;
    private ImmutableSet<RoleDirectoryMonitorParams> roleDirectoryMonitorParams;
    /**
     * Passed to the constructor unchanged unless overridden.
     */
    private double processProcessSwapMemoryWarningThreshold = 200.0;
    private double processProcessSwapMemoryCriticalThreshold = -2.0;

    /**
     * Required: a null type makes the constructor throw NullPointerException before anything else
     * runs.
     */
    public Builder setType(Type type) {
      this.type = type;
      return this;
    }

    /**
     * Required for ROLE. The constructor lower-cases it to seed derived config names and joins it
     * into the name, so a ROLE without it fails with NullPointerException. It must be null for
     * HOST and SERVICE.
     */
    public Builder setAssociatedRoleType(
        String associatedRoleType) {
      this.associatedRoleType = associatedRoleType;
      return this;
    }

    /**
     * For SERVICE this becomes the name; for ROLE it is the part of the name before the hyphen.
     * verify requires null for HOST.
     */
    public Builder setAssociatedServiceType(
        String associatedServiceType) {
      this.associatedServiceType = associatedServiceType;
      return this;
    }

    /**
     * Must be non-null for every type, or verify throws from inside buildAndRegister.
     */
    public Builder setHealthTestPrefix(
        String healthTestPrefix) {
      this.healthTestPrefix = healthTestPrefix;
      return this;
    }

    /**
     * Must be non-null. The constructor passes it to ReleaseUtils.getMajorReleasesInRange, and
     * verify checks it afterwards.
     */
    public Builder setApplicableVersions(
        ReleaseRangeMap<String> applicableVersions) {
      this.applicableVersions = applicableVersions;
      return this;
    }

    /**
     * Service-only: null becomes an empty set for a service, and any non-null value on HOST or
     * ROLE fails verify.
     */
    public Builder setTrackedRoleTypes(
        ImmutableSet<String> trackedRoleTypes) {
      this.trackedRoleTypes = trackedRoleTypes;
      return this;
    }

    /**
     * Service-only, with the same null handling as setTrackedRoleTypes.
     */
    public Builder setMonitoredSingletonRoles(ImmutableSet<SingletonRoleMonitorParams>
      monitoredSingletonRoles) {
      this.monitoredSingletonRoles = monitoredSingletonRoles;
      return this;
    }

    public Builder setMonitoredRoleTypes(ImmutableSet<RoleTypeMonitorParams>
      monitoredRoleTypes) {
      this.monitoredRoleTypes = monitoredRoleTypes;
      return this;
    }

    /**
     * Role-only: setting true on HOST or SERVICE makes verify throw IllegalStateException.
     */
    public Builder setSupportsRssCheck(
        boolean supportsRssCheck) {
      this.supportsRssCheck = supportsRssCheck;
      return this;
    }

    public Builder setSupportsWebMetricsCheck(
        boolean supportsWebMetricsCheck) {
      this.supportsWebMetricsCheck = supportsWebMetricsCheck;
      return this;
    }

    /**
     * Must not be combined with setSupportsJavaPauseDurationCheck(true) for a role; the
     * constructor throws IllegalArgumentException if both are on.
     */
    public Builder setSupportsJavaGCDurationCheck(
        boolean supportsJavaGCDurationCheck) {
      this.supportsJavaGCDurationCheck = supportsJavaGCDurationCheck;
      return this;
    }

    public Builder setSupportsJavaPauseDurationCheck(
        boolean supportsJavaPauseDurationCheck) {
      this.supportsJavaPauseDurationCheck = supportsJavaPauseDurationCheck;
      return this;
    }

    /**
     * When true for a role and no thresholds name was set, the constructor derives one from the
     * role type.
     */
    public Builder setSupportsJavaHeapSizeCheck(
        boolean supportsJavaHeapSizeCheck) {
      this.supportsJavaHeapSizeCheck = supportsJavaHeapSizeCheck;
      return this;
    }

    /**
     * Overrides the name the constructor would derive for a role. Any non-null value on HOST or
     * SERVICE fails verify.
     */
    public Builder setFileDescriptorThresholdsName(String name) {
      this.fileDescriptorThresholdsName = name;
      return this;
    }

    public Builder setHostHealthEnabledName(String name) {
      this.hostHealthEnabledName = name;
      return this;
    }

    public Builder setProcessHealthEnabledName(String name) {
      this.processHealthEnabledName = name;
      return this;
    }

    /**
     * A non-null name turns on the role's log directory free-space health check.
     */
    public Builder setLogDirectoryName(String name) {
      this.logDirectoryName = name;
      return this;
    }

    /**
     * A non-null name turns on the role's heap dump directory free-space health check.
     */
    public Builder setHeapDumpDirectoryName(String name) {
      this.heapDumpDirectoryName = name;
      return this;
    }

    /**
     * Used as given when non-null. Otherwise it is derived only if the GC duration check is on.
     */
    public Builder setJavaGCDurationThresholdsName(String name) {
      this.javaGCDurationThresholdsName = name;
      return this;
    }

    public Builder setJavaGCDurationWindowName(String name) {
      this.javaGCDurationWindowName = name;
      return this;
    }

    public Builder setJavaPauseDurationThresholdsName(String name) {
      this.javaPauseDurationThresholdsName = name;
      return this;
    }

    public Builder setJavaHeapSizeThresholdsName(String name) {
      this.javaHeapSizeThresholdsName = name;
      return this;
    }

    public Builder setJavaPauseDurationWindowName(String name) {
      this.javaPauseDurationWindowName = name;
      return this;
    }

    public Builder setAlertOnHealthChangesByDefault(boolean alert) {
      this.alertOnHealthChangesByDefault = alert;
      return this;
    }

    public Builder setValidWorkTypeAggregationTarget(boolean validWorkTypeAggregationTarget) {
      this.validWorkTypeAggregationTarget = validWorkTypeAggregationTarget;
      return this;
    }

    public Builder setBuiltIn(boolean builtIn) {
      this.builtIn = builtIn;
      return this;
    }

    /**
     * Service-only: true on HOST or ROLE fails verify.
     */
    public Builder setSupportsFailoverControllersHealthCheck(boolean supportsFCHealthCheck) {
      this.supportsFailoverControllersHealthCheck = supportsFCHealthCheck;
      return this;
    }

    public Builder setMgmtUsingClientConfigs(boolean mgmtUsingClientConfigs) {
      this.mgmtUsingClientConfigs = mgmtUsingClientConfigs;
      return this;
    }

    /**
     * Service-only: true on HOST or ROLE fails verify.
     */
    public Builder setProvidesDfs(boolean providesDfs) {
      this.providesDfs = providesDfs;
      return this;
    }

    /**
     * Role-only: true on HOST or SERVICE fails verify.
     */
    public Builder setCollectDescendantProcessMetrics(boolean collectDescendantProcessMetrics) {
      this.collectDescendantProcessMetrics = collectDescendantProcessMetrics;
      return this;
    }

    public Builder setRequiredFeature(ProductState.Feature requiredFeature) {
      this.requiredFeature = requiredFeature;
      return this;
    }

    public Builder setAuthority(String authority) {
      this.authority = authority;
      return this;
    }

    /**
     * Roles get an empty set when this is left null. For HOST any non-null value fails verify.
     */
    public Builder setRoleDirectoryFreeSpaceMonitorParams(
        ImmutableSet<RoleDirectoryFreeSpaceMonitorParams> roleDirectoryFreeSpaceMonitorParams) {
      this.roleDirectoryFreeSpaceMonitorParams = roleDirectoryFreeSpaceMonitorParams;
      return this;
    }

    /**
     * No range or ordering check against the critical threshold.
     */
    public Builder setProcessSwapMemoryWarningThreshold(
        double processProcessSwapMemoryWarningThreshold) {
      this.processProcessSwapMemoryWarningThreshold =
          processProcessSwapMemoryWarningThreshold;
      return this;
    }

    public Builder setProcessSwapMemoryCriticalThreshold(
        double processProcessSwapMemoryCriticalThreshold) {
      this.processProcessSwapMemoryCriticalThreshold =
          processProcessSwapMemoryCriticalThreshold;
      return this;
    }

    /**
     * Roles get an empty set when this is left null. HOST must leave it null.
     */
    public Builder setRoleDirectoryMonitorParams(
        ImmutableSet<RoleDirectoryMonitorParams> roleDirectoryMonitorParams) {
      this.roleDirectoryMonitorParams = roleDirectoryMonitorParams;
      return this;
    }

    /**
     * Construction runs the defaults and verify first, so an invalid setup throws before anything
     * is registered. A duplicate name makes register throw IllegalArgumentException after
     * construction, and the new instance is then lost. This is the only shown caller of the full
     * constructor.
     */
    public SubjectType buildAndRegister() {
      final SubjectType type = new SubjectType(
          this.type,
          this.associatedRoleType,
          this.associatedServiceType,
          this.applicableVersions,
          this.healthTestPrefix,
          this.supportsRssCheck,
          this.supportsWebMetricsCheck,
          this.supportsJavaGCDurationCheck,
          this.supportsJavaPauseDurationCheck,
          this.supportsJavaHeapSizeCheck,
          this.fileDescriptorThresholdsName,
          this.hostHealthEnabledName,
          this.processHealthEnabledName,
          this.logDirectoryName,
          this.heapDumpDirectoryName,
          this.javaGCDurationThresholdsName,
          this.javaGCDurationWindowName,
          this.javaPauseDurationThresholdsName,
          this.javaPauseDurationWindowName,
          this.javaHeapSizeThresholdsName,
          this.alertOnHealthChangesByDefault,
          this.trackedRoleTypes,
          this.monitoredSingletonRoles,
          this.monitoredRoleTypes,
          this.validWorkTypeAggregationTarget,
          this.builtIn,
          this.supportsFailoverControllersHealthCheck,
          this.mgmtUsingClientConfigs,
          this.providesDfs,
          this.collectDescendantProcessMetrics,
          this.requiredFeature,
          this.authority,
          this.roleDirectoryFreeSpaceMonitorParams,
          this.processProcessSwapMemoryWarningThreshold,
          this.processProcessSwapMemoryCriticalThreshold,
          this.roleDirectoryMonitorParams
          );
      SubjectType.register(type);
      return type;
    }
  }

  /**
   * Adds the type to byString under its upper-cased name. A role is also added to the nested map,
   * so service type Svc and role type Worker are stored as SVC-WORKER and under SVC then WORKER.
   * Registering a name that differs only in case from an existing one fails.
   */
  public static void register(final SubjectType type) {
    Preconditions.checkNotNull(type);
    // Holding the byString lock makes the duplicate check and the put one step with respect to
    // other register calls.
    synchronized (byString) {
      Preconditions.checkArgument(!byString.containsKey(type.toString().toUpperCase()),
          "SubjectType " + type.toString() + " already exists");
      byString.put(type.toString().toUpperCase(), type);
      if (type.isRoleSubjectType()) {
        final String serviceType = type.getAssociatedServiceType().toUpperCase();
        final String roleType = type.getAssociatedRoleType().toUpperCase();
        // putIfAbsent followed by get lets a second role under the same service type join the
        // existing inner map instead of replacing it.
        byServiceTypeAndRoleType.putIfAbsent(serviceType, Maps.<String, SubjectType> newConcurrentMap());
        final ConcurrentMap<String, SubjectType> byRoleType = byServiceTypeAndRoleType.get(serviceType);
        byRoleType.put(roleType, type);
      }
    }
    LOG.debug("Registered SubjectType {}", type.toString());
  }

  /**
   * Applies per-type defaults to the parameters before assigning fields, so verify sees the
   * derived names and empty sets. The parameters that are not final are the ones the first switch
   * may replace.
   */
  private SubjectType(final Type type,
                      final String associatedRoleType,
                      final String associatedServiceType,
                      final ReleaseRangeMap<String> applicableVersions,
                      final String healthTestPrefix,
                      final boolean supportsRssCheck,
                      final boolean supportsWebMetricsCheck,
                      final boolean supportsJavaGCDurationCheck,
                      final boolean supportsJavaPauseDurationCheck,
                      final boolean supportsJavaHeapSizeCheck,
                      String fileDescriptorThresholdsName,
                      String hostHealthEnabledName,
                      String processHealthEnabledName,
                      String logDirectoryName,
                      String heapDumpDirectoryName,
                      String javaGCDurationThresholdsName,
                      String javaGCDurationWindowName,
                      String javaPauseDurationThresholdsName,
                      String javaPauseDurationWindowName,
                      String javaHeapSizeThresholdsName,
                      final boolean alertOnHealthChangesByDefault,
                      ImmutableSet<String> trackedRoleTypes,
                      ImmutableSet<SingletonRoleMonitorParams> monitoredSingletonRoles,
                      ImmutableSet<RoleTypeMonitorParams> monitoredRoleTypes,
                      final boolean validWorkTypeAggregationTarget,
                      final boolean builtIn,
                      final boolean supportsFailoverControllersHealthCheck,
                      final boolean mgmtUsingClientConfigs,
                      final boolean providesDfs,
                      final boolean collectDescendantProcessMetrics,
                      final ProductState.Feature requiredFeature,
                      final String authority,
                      ImmutableSet<RoleDirectoryFreeSpaceMonitorParams> roleDirectoryFreeSpaceMonitorParams,
                      final double processProcessSwapMemoryWarningThreshold,
                      final double processProcessSwapMemoryCriticalThreshold,
                      ImmutableSet<RoleDirectoryMonitorParams> roleDirectoryMonitorParams
      ) {
    // Sanity checking based on type.
    Preconditions.checkNotNull(type);
    switch (type) {
    case ROLE:
      // Each null role config name becomes role type plus a fixed suffix; role type Worker gives
      // worker_fd_thresholds, worker_host_health_enabled and worker_scm_health_enabled.
      if (fileDescriptorThresholdsName == null) {
        fileDescriptorThresholdsName =
            String.format("%s_fd_thresholds", associatedRoleType.toLowerCase());
      }
      if (hostHealthEnabledName == null) {
        hostHealthEnabledName = String.format("%s_host_health_enabled",
            associatedRoleType.toLowerCase());
      }
      if (processHealthEnabledName == null) {
        processHealthEnabledName = String.format("%s_scm_health_enabled",
            associatedRoleType.toLowerCase());
      }
      if (supportsJavaGCDurationCheck) {
        // Enabling both the GC and the pause duration checks fails here with
        // IllegalArgumentException, before any field is assigned.
        Preconditions.checkArgument(!supportsJavaPauseDurationCheck);
        if (javaGCDurationThresholdsName == null) {
          javaGCDurationThresholdsName =
              String.format("%s_gc_duration_thresholds", associatedRoleType.toLowerCase());
        }
        if (javaGCDurationWindowName == null) {
          javaGCDurationWindowName =
              String.format("%s_gc_duration_window", associatedRoleType.toLowerCase());
        }
      }
      if (supportsJavaPauseDurationCheck) {
        Preconditions.checkArgument(!supportsJavaGCDurationCheck);
        if (javaPauseDurationThresholdsName == null) {
          javaPauseDurationThresholdsName =
              String.format("%s_pause_duration_thresholds", associatedRoleType.toLowerCase());
        }
        if (javaPauseDurationWindowName == null) {
          javaPauseDurationWindowName =
              String.format("%s_pause_duration_window", associatedRoleType.toLowerCase());
        }
      }
      if (supportsJavaHeapSizeCheck) {
        if (javaHeapSizeThresholdsName == null) {
          javaHeapSizeThresholdsName =
              String.format("%s_heap_size_thresholds", associatedRoleType.toLowerCase());
        }
      }
      // Empty sets let verify's non-null checks pass for roles whose builder never set these.
      if (roleDirectoryFreeSpaceMonitorParams == null) {
        roleDirectoryFreeSpaceMonitorParams = ImmutableSet.of();
      }
      if (roleDirectoryMonitorParams == null) {
        roleDirectoryMonitorParams = ImmutableSet.of();
      }
      break;
    case SERVICE:
      // Services get empty sets so verify's non-null checks pass and the getters never return null
      // for a built service.
      if (trackedRoleTypes == null) {
        trackedRoleTypes = ImmutableSet.of();
      }
      if (monitoredSingletonRoles == null) {
        monitoredSingletonRoles = ImmutableSet.of();
      }
      if (monitoredRoleTypes == null) {
        monitoredRoleTypes = ImmutableSet.of();
      }
      break;
    case HOST:
      // nothing to sanitize.
      break;
    default:
      break;
    }
    this.type = type;
    this.associatedRoleType = associatedRoleType;
    this.associatedServiceType = associatedServiceType;
    this.applicableVersions = applicableVersions;
    // Computed once here. Jackson-created instances get it from setApplicableVersionsRangeMaps
    // instead.
    this.applicableMajorVersions = ReleaseUtils.getMajorReleasesInRange(applicableVersions);
    this.healthTestPrefix = healthTestPrefix;
    this.supportsRssCheck = supportsRssCheck;
    this.supportsWebMetricsCheck = supportsWebMetricsCheck;
    this.supportsJavaGCDurationCheck = supportsJavaGCDurationCheck;
    this.supportsJavaPauseDurationCheck = supportsJavaPauseDurationCheck;
    this.supportsJavaHeapSizeCheck = supportsJavaHeapSizeCheck;
    this.fileDescriptorThresholdsName = fileDescriptorThresholdsName;
    this.hostHealthEnabledName = hostHealthEnabledName;
    this.processHealthEnabledName = processHealthEnabledName;
    this.logDirectoryName = logDirectoryName;
    this.heapDumpDirectoryName = heapDumpDirectoryName;
    this.javaGCDurationThresholdsName = javaGCDurationThresholdsName;
    this.javaGCDurationWindowName = javaGCDurationWindowName;
    this.javaPauseDurationThresholdsName = javaPauseDurationThresholdsName;
    this.javaHeapSizeThresholdsName = javaHeapSizeThresholdsName;
    this.javaPauseDurationWindowName = javaPauseDurationWindowName;
    this.alertOnHealthChangesByDefault = alertOnHealthChangesByDefault;
    this.trackedRoleTypes = trackedRoleTypes;
    this.monitoredSingletonRoles = monitoredSingletonRoles;
    this.monitoredRoleTypes = monitoredRoleTypes;
    this.validWorkTypeAggregationTarget = validWorkTypeAggregationTarget;
    this.isBuiltIn = builtIn;
    this.supportsFailoverControllersHealthCheck =
        supportsFailoverControllersHealthCheck;
    this.mgmtUsingClientConfigs = mgmtUsingClientConfigs;
    this.providesDfs = providesDfs;
    this.collectDescendantProcessMetrics = collectDescendantProcessMetrics;
    this.requiredFeature = requiredFeature;
    this.authority = authority;
    this.roleDirectoryFreeSpaceMonitorParams = roleDirectoryFreeSpaceMonitorParams;
    this.processProcessSwapMemoryWarningThreshold = processProcessSwapMemoryWarningThreshold;
    this.processProcessSwapMemoryCriticalThreshold = processProcessSwapMemoryCriticalThreshold;
    this.roleDirectoryMonitorParams = roleDirectoryMonitorParams;

    // Note that byString is not populated by the constructor; it must be
    // explicitly registered.
    switch (type) {
    case HOST:
      this.name = "HOST";
      break;
    // Uses the getters, which check this.type, so it must come after the field assignments.
    // Service type Svc with role type Worker gives the name Svc-Worker.
    case ROLE:
      this.name = toString(getAssociatedServiceType(), getAssociatedRoleType());
      break;
    case SERVICE:
      // verify later checks that the service name equals the service type exactly, case included.
      this.name = getAssociatedServiceType();
      break;
    default:
      throw new UnsupportedOperationException();
    }
    // Checks the finished object. Any violation throws out of the constructor, so buildAndRegister
    // never reaches register with an invalid instance.
    verify(this);
  }

  /**
   * Leaves every field at its Java default for Jackson to fill in. Such instances pass through
   * neither verify nor register.
   */
  @SuppressWarnings("unused")
  // Used by Jackson
  @JsonCreator
  private SubjectType() {
  }

  /**
   * Starts true, so getAllTypes, getServiceTypes and getRoleTypes work until setInitialized(false)
   * is called.
   */
  private static boolean initialized = true;
  /**
   * All registered types keyed by upper-cased name. Only register and remove change it.
   */
  private static final ConcurrentMap<String, SubjectType> byString = Maps.newConcurrentMap();
  // A map from service type -> role type -> SubjectType
  private static final ConcurrentMap<String, ConcurrentMap<String, SubjectType> > byServiceTypeAndRoleType =
      Maps.newConcurrentMap();

  /**
   * Delegates the lookup to MonitoringTypeUtils.lookup over byString. Callers such as
   * isMonitoredServiceType treat a null result as not registered.
   */
  public static SubjectType fromString(String subjectType) {
    Preconditions.checkNotNull(subjectType);
    return MonitoringTypeUtils.lookup(subjectType, byString);
  }

  /**
   * verify makes a service's name equal its service type, so the full-name registry can be
   * searched directly.
   */
  public static SubjectType fromServiceType(String serviceType) {
    Preconditions.checkNotNull(serviceType);
    return fromString(serviceType);
  }

  /**
   * Two-step lookup: first the inner map for the service type, then the role type within it.
   * Returns null as soon as the service type has no inner map.
   */
  public static SubjectType fromRoleType(String serviceType, String roleType) {
    Preconditions.checkNotNull(serviceType);
    Preconditions.checkNotNull(roleType);
    final ConcurrentMap<String, SubjectType> byRoleType =
        MonitoringTypeUtils.lookup(serviceType, byServiceTypeAndRoleType);
    if (byRoleType == null) {
      return null;
    }
    return MonitoringTypeUtils.lookup(roleType, byRoleType);
  }

  /**
   * Null arguments throw NullPointerException here; safeIsMonitoredRoleType returns false for them
   * instead.
   */
  public static boolean isMonitoredRoleType(String serviceType, String roleType) {
    return fromRoleType(serviceType, roleType) != null;
  }

  /**
   * A null-safe check for whether a particular role type is monitored.
   */
  public static boolean safeIsMonitoredRoleType(String serviceType, String roleType) {
    if (serviceType == null || roleType == null) {
      return false;
    }
    return isMonitoredRoleType(serviceType, roleType);
  }

  /**
   * Null throws NullPointerException through fromServiceType; use safeIsMonitoredServiceType when
   * null is possible.
   */
  public static boolean isMonitoredServiceType(String serviceType) {
    return fromServiceType(serviceType) != null;
  }

  /**
   * A null-safe check for whether a particular service type is monitored.
   */
  public static boolean safeIsMonitoredServiceType(String serviceType) {
    if (serviceType == null) {
      return false;
    }
    return isMonitoredServiceType(serviceType);
  }

  /**
   * Marks whether SubjectType data has been loaded. {@link #getAllTypes},
   * {@link #getServiceTypes} and {@link #getRoleTypes} fail while this is
   * <code>false</code>.
   */
  public static void setInitialized(boolean init) {
    initialized = init;
  }

  public static boolean isInitialized() {
    return initialized;
  }

  /**
   * Removes a registered subject type.
   *
   * @param subjectType name of the subject type to remove.
   */
  // Used by tests to reset the state.
  @VisibleForTesting
  public static void remove(String subjectType) {
    // Looks up the upper-cased name and, for a role, also removes its inner-map entry. The
    // possibly empty inner map for that service type is kept, and an unknown name is ignored.
    Preconditions.checkNotNull(subjectType);
    SubjectType type = byString.get(subjectType.toUpperCase());
    if (type != null) {
      byString.remove(subjectType.toUpperCase());
      if (type.isRoleSubjectType()) {
        final String serviceType = type.getAssociatedServiceType().toUpperCase();
        final String roleType = type.getAssociatedRoleType().toUpperCase();
        final ConcurrentMap<String, SubjectType> byRoleType = byServiceTypeAndRoleType.get(serviceType);
        if (byRoleType != null) {
          byRoleType.remove(roleType);
        }
      }
    }
  }

  /**
   * Returns a read-only view over the live registry values, so later registrations and removals
   * show through it.
   */
  public static Iterable<SubjectType> getAllTypes() {
    Preconditions.checkState(isInitialized(), "SubjectType not yet initialized");
    return Iterables.unmodifiableIterable(byString.values());
  }

  /**
   * Throws IllegalStateException after setInitialized(false); otherwise returns a fresh snapshot
   * of the service entries.
   */
  public static ImmutableCollection<SubjectType> getServiceTypes() {
    Preconditions.checkState(isInitialized(), "SubjectType not yet initialized");
    return getServiceTypesUnsafe();
  }

  public static ImmutableCollection<SubjectType> getRoleTypes() {
    Preconditions.checkState(isInitialized(), "SubjectType not yet initialized");
    return getRoleTypesUnsafe();
  }

  /**
   * The following are versions of {@link #getServiceTypes} and
   * {@link #getRoleTypes} that skip the initialization check, so they can be
   * used before SubjectType data is marked as loaded.
   */
  public static ImmutableCollection<SubjectType> getServiceTypesUnsafe() {
    // Copies the filtered registry at call time into an ImmutableSet. Unlike getAllTypes, later
    // registrations do not appear in the result.
    return ImmutableSet.copyOf(Collections2.filter(byString.values(),
      new Predicate<SubjectType>() {
        @Override
        public boolean apply(SubjectType input) {
          return input.isServiceSubjectType();
        }
      }));
  }

  public static ImmutableCollection<SubjectType> getRoleTypesUnsafe() {
    return ImmutableSet.copyOf(Collections2.filter(byString.values(),
      new Predicate<SubjectType>() {
        @Override
        public boolean apply(SubjectType input) {
          return input.isRoleSubjectType();
        }
      }));
  }

  public boolean isServiceSubjectType() {
    return type == Type.SERVICE;
  }

  public boolean isRoleSubjectType() {
    return type == Type.ROLE;
  }

  public boolean isHostSubjectType() {
    return type == Type.HOST;
  }

  /**
   * Throws IllegalStateException for HOST and SERVICE; most role-only getters below follow the
   * same pattern.
   */
  public String getAssociatedRoleType() {
    Preconditions.checkState(isRoleSubjectType());
    return associatedRoleType;
  }

  public String getHealthTestPrefix() {
    return healthTestPrefix;
  }

  /**
   * Allowed for roles and services; HOST throws IllegalStateException.
   */
  public String getAssociatedServiceType() {
    Preconditions.checkState(isRoleSubjectType() || isServiceSubjectType());
    return associatedServiceType;
  }

  /**
   * Resolves through the registry, so it returns null when the role's service type was never
   * registered.
   */
  public SubjectType getAssociatedServiceSubjectType() {
    Preconditions.checkState(isRoleSubjectType());
    return SubjectType.fromServiceType(getAssociatedServiceType());
  }

  public ReleaseRangeMap<String> getApplicableReleaseRange() {
    return applicableVersions;
  }

  /**
   * Jackson writes applicableVersions in the list form produced by
   * ReleaseUtils.serializeReleaseRangeMap. It is private, so only Jackson reaches it.
   */
  @JsonProperty("applicableVersions")
  private List<RangeMap<Release, String>> getApplicableVersionsRangeMaps() {
    return ReleaseUtils.serializeReleaseRangeMap(applicableVersions);
  }

  @JsonProperty("applicableVersions")
  private void setApplicableVersionsRangeMaps(List<RangeMap<Release, String>> rangeMaps) {
    // A null or absent list leaves both applicableVersions and applicableMajorVersions untouched.
    if (null == rangeMaps) {
      return;
    }
    this.applicableVersions = ReleaseUtils.releaseRangeMapFromSerializedForm(rangeMaps);
    // Recomputed together with the range map, so the ignored major-release set always matches the
    // data that was read in.
    this.applicableMajorVersions = ReleaseUtils.getMajorReleasesInRange(applicableVersions);
  }

  public ImmutableSet<Release> getApplicableMajorReleases() {
    return applicableMajorVersions;
  }

  /**
   * Insertion order is kept: MGMT comes first when it maps to a non-null value, then each release
   * in CdhReleases.SUPPORTED that maps to non-null, in that collection's iteration order.
   */
  public ImmutableSet<Release> getApplicableReleases() {
    final ImmutableSet.Builder<Release> b = ImmutableSet.builder();
    // To make sure the mgmt version comes first in the list.
    if (null != applicableVersions.get(CmReleases.MGMT)) {
      b.add(CmReleases.MGMT);
    }
    for (Release release : CdhReleases.SUPPORTED) {
      if (null != applicableVersions.get(release)) {
        b.add(release);
      }
    }
    return b.build();
  }

  /**
   * Returns false only for services and roles whose service type is exactly MGMT or AUTH, case
   * included. Every host and every other type returns true, so a role with service type mgmt
   * counts as in a cluster.
   */
  public boolean belongsToCluster() {
    if (isServiceSubjectType() && ("MGMT".equals(getAssociatedServiceType()) ||
        "AUTH".equals(getAssociatedServiceType()))) {
      return false;
    }
    if (isRoleSubjectType() && ("MGMT".equals(getAssociatedServiceType()) ||
        "AUTH".equals(getAssociatedServiceType()))) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * Equality goes by name alone, compared case-sensitively even though registry keys are
   * upper-cased, so different instances with the same name are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof SubjectType)) {
      return false;
    }
    SubjectType other = (SubjectType)obj;
    return Objects.equal(this.toString(), other.toString());
  }

  @Override
  public int hashCode() {
    // Hashes the same name that equals compares, which keeps equal instances in the same hash
    // bucket.
    return Objects.hashCode(toString());
  }

  /**
   * Joins with a hyphen: (Svc, Worker) gives Svc-Worker. The ROLE name and verify's ROLE check
   * both use this form.
   */
  public static String toString(String serviceType, String roleType) {
    Preconditions.checkNotNull(serviceType);
    Preconditions.checkNotNull(roleType);
    return String.format("%s-%s", serviceType, roleType);
  }

  /**
   * Roles get service and role joined by an underscore, e.g. Svc_Worker; hosts and services use
   * their name. The stored healthTestPrefix field plays no part.
   */
  public String toHealthTestPrefix() {
    if (isRoleSubjectType()) {
      return toRoleHealthTestPrefix(getAssociatedServiceType(), getAssociatedRoleType());
    }
    else {
      return this.toString();
    }
  }

  public static  String toRoleHealthTestPrefix(String serviceType, String roleType) {
    Preconditions.checkNotNull(serviceType);
    Preconditions.checkNotNull(roleType);
    return String.format("%s_%s", serviceType, roleType);

  }

  /**
   * Throws IllegalStateException unless this is a role, like each capability getter that follows.
   */
  public boolean supportsRssCheck() {
    Preconditions.checkState(isRoleSubjectType());
    return supportsRssCheck;
  }

  public boolean supportsWebMetricsCollectionCheck() {
    Preconditions.checkState(isRoleSubjectType());
    return supportsWebMetricsCheck;
  }

  public boolean supportsJavaGCDurationCheck() {
    Preconditions.checkState(isRoleSubjectType());
    return supportsJavaGCDurationCheck;
  }

  public boolean supportsJavaPauseDurationCheck() {
    Preconditions.checkState(isRoleSubjectType());
    return supportsJavaPauseDurationCheck;
  }

  public boolean supportsJavaHeapSizeCheck() {
    Preconditions.checkState(isRoleSubjectType());
    return supportsJavaHeapSizeCheck;
  }

  public String getFileDescriptorThresholdsName() {
    Preconditions.checkState(isRoleSubjectType());
    return fileDescriptorThresholdsName;
  }

  public String getHostHealthEnabledName() {
    Preconditions.checkState(isRoleSubjectType());
    return hostHealthEnabledName;
  }

  public String getProcessHealthEnabledName() {
    Preconditions.checkState(isRoleSubjectType());
    return processHealthEnabledName;
  }

  public String getLogDirectoryName() {
    Preconditions.checkState(isRoleSubjectType());
    return logDirectoryName;
  }

  public String getHeapDumpDirectoryName() {
    Preconditions.checkState(isRoleSubjectType());
    return heapDumpDirectoryName;
  }

  /**
   * Built on each call rather than stored: role type Worker gives
   * worker_web_metric_collection_enabled. Throws unless the role supports the web metrics check.
   */
  public String getWebMetricCollectionEnabledName() {
    Preconditions.checkState(isRoleSubjectType());
    Preconditions.checkState(supportsWebMetricsCheck);
    return String.format("%s_web_metric_collection_enabled", getAssociatedRoleType().toLowerCase());
  }

  /**
   * Built per call from the role type, e.g. worker_web_metric_collection_thresholds. Needs the web
   * metrics check to be on.
   */
  public String getWebMetricCollectionDurationThresholdsName() {
    Preconditions.checkState(isRoleSubjectType());
    Preconditions.checkState(supportsWebMetricsCheck);
    return String.format("%s_web_metric_collection_thresholds", getAssociatedRoleType().toLowerCase());
  }

  /**
   * Allowed when either the GC or the pause duration check is on. For a pause-duration role the
   * constructor derives no GC name, so the result is whatever the builder supplied, possibly null.
   */
  public String getJavaGCDurationThresholdsName() {
    Preconditions.checkState(isRoleSubjectType());
    Preconditions.checkState(supportsJavaGCDurationCheck || supportsJavaPauseDurationCheck);
    return javaGCDurationThresholdsName;
  }

  public String getJavaGCDurationWindowName() {
    Preconditions.checkState(isRoleSubjectType());
    Preconditions.checkState(supportsJavaGCDurationCheck || supportsJavaPauseDurationCheck);
    return javaGCDurationWindowName;
  }

  /**
   * Requires the pause duration check, which the constructor rejects together with the GC duration
   * check.
   */
  public String getJavaPauseDurationThresholdsName() {
    Preconditions.checkState(isRoleSubjectType());
    Preconditions.checkState(supportsJavaPauseDurationCheck);
    return javaPauseDurationThresholdsName;
  }

  public String getJavaPauseDurationWindowName() {
    Preconditions.checkState(isRoleSubjectType());
    Preconditions.checkState(supportsJavaPauseDurationCheck);
    return javaPauseDurationWindowName;
  }

  public String getJavaHeapSizeThresholdsName() {
    Preconditions.checkState(isRoleSubjectType());
    Preconditions.checkState(supportsJavaHeapSizeCheck);
    return javaHeapSizeThresholdsName;
  }

  public boolean getAlertOnHealthChangesByDefault() {
    return alertOnHealthChangesByDefault;
  }

  /**
   * Service-only; for a built service this is at least an empty set.
   */
  public ImmutableSet<String> getTrackedRoleTypes() {
    Preconditions.checkState(isServiceSubjectType());
    return trackedRoleTypes;
  }

  /**
   * Jackson writes the names in natural string order, so the JSON does not depend on set iteration
   * order. Null stays null for HOST and ROLE.
   */
  @JsonProperty("trackedRoleTypes")
  private SortedSet<String> getTrackedRoleTypeNames() {
    if (null == trackedRoleTypes) {
      return null;
    }
    final SortedSet<String> ret = Sets.newTreeSet();
    ret.addAll(trackedRoleTypes);
    return ret;
  }

  @JsonProperty
  private void setTrackedRoleTypes(Set<String> trackedRoleTypes) {
    if (null == trackedRoleTypes) {
      return;
    }
    this.trackedRoleTypes = ImmutableSet.copyOf(trackedRoleTypes);
  }

  public ImmutableSet<SingletonRoleMonitorParams> getMonitoredSingletonRoles() {
    Preconditions.checkState(isServiceSubjectType());
    return monitoredSingletonRoles;
  }

  /**
   * Sorted with the params' own COMPARATOR so the JSON order is stable. Null is kept for HOST and
   * ROLE.
   */
  @JsonProperty("monitoredSingletonRoles")
  private SortedSet<SingletonRoleMonitorParams> getMonitoredSingletonRolesSorted() {
    if (null == monitoredSingletonRoles) {
      return null;
    }
    final SortedSet<SingletonRoleMonitorParams> ret =
        Sets.newTreeSet(SingletonRoleMonitorParams.COMPARATOR);
    ret.addAll(monitoredSingletonRoles);
    return ret;
  }

  @JsonProperty
  private void setMonitoredSingletonRoles(Set<SingletonRoleMonitorParams> roleMonitorParams) {
    if (null == roleMonitorParams) {
      return;
    }
    this.monitoredSingletonRoles = ImmutableSet.copyOf(roleMonitorParams);
  }

  public ImmutableSet<RoleTypeMonitorParams> getMonitoredRoleTypes() {
    Preconditions.checkState(isServiceSubjectType());
    return monitoredRoleTypes;
  }

  /**
   * Sorted with RoleTypeMonitorParams.COMPARATOR for a stable serialized order.
   */
  @JsonProperty("monitoredRoleTypes")
  private SortedSet<RoleTypeMonitorParams> getMonitoredRoleTypesSorted() {
    if (null == monitoredRoleTypes) {
      return null;
    }
    final SortedSet<RoleTypeMonitorParams> ret =
        Sets.newTreeSet(RoleTypeMonitorParams.COMPARATOR);
    ret.addAll(monitoredRoleTypes);
    return ret;
  }

  @JsonProperty
  private void setMonitoredRoleTypes(Set<RoleTypeMonitorParams> roleTypeMonitorParams) {
    if (null == roleTypeMonitorParams) {
      return;
    }
    this.monitoredRoleTypes = ImmutableSet.copyOf(roleTypeMonitorParams);
  }

  public boolean getValidWorkTypeAggregationTarget() {
    return validWorkTypeAggregationTarget;
  }

  public boolean isBuiltIn() {
    return isBuiltIn;
  }

  public boolean supportsFailoverControllersHealthCheck() {
    Preconditions.checkState(isServiceSubjectType());
    return supportsFailoverControllersHealthCheck;
  }

  /**
   * True exactly when a log directory config name was given; it goes through the role-checked
   * getter.
   */
  public boolean supportsLogDirectoryFreeSpaceHealthCheck() {
    Preconditions.checkState(isRoleSubjectType());
    return getLogDirectoryName() != null;
  }

  /**
   * True exactly when a heap dump directory name was given; roles only.
   */
  public boolean supportsHeapDumpDirectoryFreeSpaceHealthCheck() {
    Preconditions.checkState(isRoleSubjectType());
    return getHeapDumpDirectoryName() != null;
  }

  /**
   * Resolves a bare type string that may be "HOST", a service type or a role
   * type, unlike {@link #fromString} which expects the full subject type name.
   * Service types are checked before role types, so a role type that equals
   * some service type name resolves to the service.
   */
  @Deprecated
  public static SubjectType fromTypeString(String entity) {
    Preconditions.checkNotNull(entity);
    // HOST is resolved by its direct key first, with no initialization check; the result is null
    // if no HOST type was registered.
    if ("HOST".equalsIgnoreCase(entity)) { // backup check to make sure host check always succeeds
      return byString.get("HOST");
    }

    // Linear scans over fresh snapshots. Both throw IllegalStateException while uninitialized, and
    // if several services have a role of that type, which one is returned depends on registry
    // iteration order.
    for (SubjectType service : SubjectType.getServiceTypes()) {
      if (service.getAssociatedServiceType().equalsIgnoreCase(entity)) {
        return service;
      }
    }
    for (SubjectType role : SubjectType.getRoleTypes()) {
      if (role.getAssociatedRoleType().equalsIgnoreCase(entity)) {
        return role;
      }
    }
    // Logs through the throttled logger and returns null rather than throwing.
    THROTTLED_LOG.warn("Unable to determine subject type for entity {}", entity);
    return null;
  }

  /**
   * Maps each kind to a fixed config name: a host gives host_triggers, a role role_triggers and a
   * service service_triggers.
   */
  public String getTriggerConfigName() {
    if (isHostSubjectType()) {
      return "host_triggers";
    }
    if (isRoleSubjectType()) {
      return "role_triggers";
    }
    if (isServiceSubjectType()) {
      return "service_triggers";
    }
    throw new UnsupportedOperationException("Alarms not support for type " + type.toString());
  }

  /**
   * Service-only; verify requires false for the other kinds.
   */
  public boolean isMgmtUsingClientConfigs() {
    Preconditions.checkState(isServiceSubjectType());
    return this.mgmtUsingClientConfigs;
  }

  public boolean providesDfs() {
    Preconditions.checkState(isServiceSubjectType());
    return this.providesDfs;
  }

  /**
   * Role-only; HOST and SERVICE throw IllegalStateException.
   */
  public boolean getCollectDescendantProcessMetrics() {
    Preconditions.checkState(isRoleSubjectType());
    return collectDescendantProcessMetrics;
  }

  @Override
  public ProductState.Feature getFeature() {
    return requiredFeature;
  }

  @Override
  public String getAuthority() {
    return authority;
  }

  /**
   * Has no kind check: HOST returns null, a built role returns at least an empty set, and a
   * service returns whatever the builder gave.
   */
  public ImmutableSet<RoleDirectoryFreeSpaceMonitorParams> getRoleDirectoryFreeSpaceMonitorParams() {
    return roleDirectoryFreeSpaceMonitorParams;
  }

  /**
   * Sorted with the params' COMPARATOR for stable JSON, and null for hosts.
   */
  @JsonProperty("roleDirectoryFreeSpaceMonitorParams")
  private SortedSet<RoleDirectoryFreeSpaceMonitorParams> getRoleDirectoryFreeSpaceMonitorParamsSorted() {
    if (null == roleDirectoryFreeSpaceMonitorParams) {
      return null;
    }
    final SortedSet<RoleDirectoryFreeSpaceMonitorParams> ret =
        Sets.newTreeSet(RoleDirectoryFreeSpaceMonitorParams.COMPARATOR);
    ret.addAll(roleDirectoryFreeSpaceMonitorParams);
    return ret;
  }

  @JsonProperty
  private void setRoleDirectoryFreeSpaceMonitorParams(Set<RoleDirectoryFreeSpaceMonitorParams> roleDirectoryFreeSpaceMonitorParams) {
    if (null == roleDirectoryFreeSpaceMonitorParams) {
      return;
    }
    this.roleDirectoryFreeSpaceMonitorParams = ImmutableSet.copyOf(roleDirectoryFreeSpaceMonitorParams);
  }

  /**
   * Role-only; the value defaults to -2.0 unless the builder set another.
   */
  public double getProcessSwapMemoryCriticalThreshold() {
    Preconditions.checkState(isRoleSubjectType());
    return processProcessSwapMemoryCriticalThreshold;
  }

  /**
   * Role-only; the value defaults to 200.0 unless the builder set another.
   */
  public double getProcessSwapMemoryWarningThreshold() {
    Preconditions.checkState(isRoleSubjectType());
    return processProcessSwapMemoryWarningThreshold;
  }

  /**
   * Like the free-space params, this has no kind check and is null for HOST.
   */
  public ImmutableSet<RoleDirectoryMonitorParams> getRoleDirectoryMonitorParams() {
    return roleDirectoryMonitorParams;
  }

  /**
   * Uses RoleDirectoryMonitorParams.COMPARATOR so the JSON order is fixed.
   */
  @JsonProperty("roleDirectoryMonitorParams")
  private SortedSet<RoleDirectoryMonitorParams> getRoleDirectoryMonitorParamsSorted() {
    if (null == roleDirectoryMonitorParams) {
      return null;
    }
    final SortedSet<RoleDirectoryMonitorParams> ret =
        Sets.newTreeSet(RoleDirectoryMonitorParams.COMPARATOR);
    ret.addAll(roleDirectoryMonitorParams);
    return ret;
  }

  @JsonProperty
  private void setRoleDirectoryMonitorParams(Set<RoleDirectoryMonitorParams> roleDirectoryMonitorParams) {
    if (null == roleDirectoryMonitorParams) {
      return;
    }
    this.roleDirectoryMonitorParams = ImmutableSet.copyOf(roleDirectoryMonitorParams);
  }

  /**
   * @return The directory types monitored by this subject-type.
   */
  public Set<String> getMonitoredRoleDirectoryTypes() {
    // Collects each param's directory template name into a new mutable HashSet, where duplicates
    // collapse. Roles always have at least an empty params set, while a HOST keeps it null.
    final Set<String> monitoredRoleDirectories = Sets.newHashSet();
    for (final RoleDirectoryMonitorParams p : getRoleDirectoryMonitorParams()) {
      monitoredRoleDirectories.add(p.getDirectoryTemplateName());
    }
    return monitoredRoleDirectories;
  }

  /**
   * Appends a fixed suffix, so directory type data gives data_monitoring_policy; null throws
   * NullPointerException.
   */
  public static String getDirectoryPolicyName(String directoryType) {
    Preconditions.checkNotNull(directoryType);
    return directoryType + "_monitoring_policy";
  }

  /**
   * Appends .display_name, so prefix foo gives foo.display_name.
   */
  public static String getDirectoryDisplayName(String prefix) {
    return prefix + ".display_name";
  }

  // Some simple self-tests to check our invariants.
  public static void verify(SubjectType subjectType) {
    // Reads the private fields directly, except the heap-size getter in the ROLE branch. Any
    // failed check throws NullPointerException or IllegalStateException. It is public and static,
    // so it can also be run on instances that skipped the constructor.
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(subjectType.type);
    switch (subjectType.type) {
    case HOST:
      // Check host invariants.
      Preconditions.checkState("HOST".equals(subjectType.name));
      Preconditions.checkState(subjectType.associatedRoleType == null);
      Preconditions.checkState(subjectType.associatedServiceType == null);
      Preconditions.checkState(subjectType.supportsWebMetricsCheck == false);
      Preconditions.checkState(subjectType.supportsRssCheck == false);
      Preconditions.checkState(subjectType.supportsJavaGCDurationCheck == false);
      Preconditions.checkState(subjectType.supportsJavaPauseDurationCheck == false);
      Preconditions.checkState(subjectType.supportsJavaHeapSizeCheck == false);
      Preconditions.checkState(subjectType.javaGCDurationThresholdsName == null);
      Preconditions.checkState(subjectType.javaGCDurationWindowName == null);
      Preconditions.checkState(subjectType.javaPauseDurationThresholdsName == null);
      Preconditions.checkState(subjectType.javaHeapSizeThresholdsName == null);
      Preconditions.checkState(subjectType.javaPauseDurationWindowName == null);
      Preconditions.checkState(subjectType.fileDescriptorThresholdsName == null);
      Preconditions.checkState(subjectType.hostHealthEnabledName == null);
      Preconditions.checkState(subjectType.processHealthEnabledName == null);
      Preconditions.checkState(subjectType.logDirectoryName == null);
      Preconditions.checkState(subjectType.heapDumpDirectoryName == null);
      Preconditions.checkState(subjectType.trackedRoleTypes == null);
      Preconditions.checkState(subjectType.monitoredSingletonRoles == null);
      Preconditions.checkState(subjectType.monitoredRoleTypes == null);
      Preconditions.checkState(subjectType.supportsFailoverControllersHealthCheck == false);
      Preconditions.checkState(subjectType.mgmtUsingClientConfigs == false);
      Preconditions.checkState(subjectType.providesDfs == false);
      Preconditions.checkState(subjectType.collectDescendantProcessMetrics == false);
      Preconditions.checkState(subjectType.roleDirectoryFreeSpaceMonitorParams == null);
      Preconditions.checkState(subjectType.roleDirectoryMonitorParams == null);
      break;
    case ROLE:
      // Check role invariants.
      Preconditions.checkNotNull(subjectType.associatedRoleType);
      Preconditions.checkNotNull(subjectType.associatedServiceType);
      // The stored name must match the hyphenated service-role form, so a name and type pair
      // changed after construction is caught here.
      Preconditions.checkState(toString(subjectType.associatedServiceType,
          subjectType.associatedRoleType).equals(subjectType.name));
      Preconditions.checkState(subjectType.mgmtUsingClientConfigs == false);
      Preconditions.checkState(subjectType.providesDfs == false);
      Preconditions.checkNotNull(subjectType.fileDescriptorThresholdsName);
      Preconditions.checkNotNull(subjectType.hostHealthEnabledName);
      Preconditions.checkNotNull(subjectType.processHealthEnabledName);
      if (subjectType.supportsJavaGCDurationCheck) {
        // Repeats the constructor's exclusion for instances that did not go through the
        // constructor.
        Preconditions.checkState(!subjectType.supportsJavaPauseDurationCheck);
        Preconditions.checkNotNull(subjectType.javaGCDurationThresholdsName);
        Preconditions.checkNotNull(subjectType.javaGCDurationWindowName);
      }
      if (subjectType.supportsJavaPauseDurationCheck) {
        Preconditions.checkState(!subjectType.supportsJavaGCDurationCheck);
        Preconditions.checkNotNull(subjectType.javaPauseDurationThresholdsName);
        Preconditions.checkNotNull(subjectType.javaPauseDurationWindowName);
      }
      // Inside the ROLE branch this getter's role check always passes.
      if (subjectType.supportsJavaHeapSizeCheck()) {
        Preconditions.checkNotNull(subjectType.javaHeapSizeThresholdsName);
      }
      Preconditions.checkNotNull(subjectType.roleDirectoryFreeSpaceMonitorParams);
      Preconditions.checkNotNull(subjectType.roleDirectoryMonitorParams);
      Preconditions.checkState(subjectType.trackedRoleTypes == null);
      Preconditions.checkState(subjectType.monitoredSingletonRoles == null);
      Preconditions.checkState(subjectType.monitoredRoleTypes == null);
      Preconditions.checkState(subjectType.supportsFailoverControllersHealthCheck == false);
      break;
    case SERVICE:
      // Check service invariants.
      Preconditions.checkState(subjectType.associatedRoleType == null);
      Preconditions.checkNotNull(subjectType.associatedServiceType);
      Preconditions.checkState(subjectType.associatedServiceType.equals(subjectType.name));
      Preconditions.checkState(subjectType.supportsRssCheck == false);
      Preconditions.checkState(subjectType.supportsWebMetricsCheck == false);
      Preconditions.checkState(subjectType.supportsJavaGCDurationCheck == false);
      Preconditions.checkState(subjectType.supportsJavaPauseDurationCheck == false);
      Preconditions.checkState(subjectType.supportsJavaHeapSizeCheck == false);
      Preconditions.checkState(subjectType.javaGCDurationThresholdsName == null);
      Preconditions.checkState(subjectType.javaGCDurationWindowName == null);
      Preconditions.checkState(subjectType.javaPauseDurationThresholdsName == null);
      Preconditions.checkState(subjectType.javaHeapSizeThresholdsName == null);
      Preconditions.checkState(subjectType.javaPauseDurationWindowName == null);
      Preconditions.checkState(subjectType.fileDescriptorThresholdsName == null);
      Preconditions.checkState(subjectType.hostHealthEnabledName == null);
      Preconditions.checkState(subjectType.processHealthEnabledName == null);
      Preconditions.checkState(subjectType.logDirectoryName == null);
      Preconditions.checkState(subjectType.heapDumpDirectoryName == null);
      Preconditions.checkState(subjectType.collectDescendantProcessMetrics == false);
      // Services must hold non-null sets, which the constructor fills in when the builder left
      // them unset.
      Preconditions.checkNotNull(subjectType.trackedRoleTypes);
      Preconditions.checkNotNull(subjectType.monitoredSingletonRoles);
      Preconditions.checkNotNull(subjectType.monitoredRoleTypes);
      break;
    default:
      throw new UnsupportedOperationException();
    }
    // Applies to every kind: a missing prefix or version range fails here even when the per-kind
    // checks passed.
    Preconditions.checkNotNull(subjectType.healthTestPrefix);
    Preconditions.checkNotNull(subjectType.applicableVersions);
  }

}
