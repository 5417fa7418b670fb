package com.wellerix.cmon;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmon.TimeSeriesEntityType.NameComponent;
import com.wellerix.cmon.kaiser.RoleDirectoryFreeSpaceMonitorParams;
import com.wellerix.cmon.kaiser.RoleTypeMonitorParams;
import com.wellerix.cmon.kaiser.SingletonRoleMonitorParams;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * Defines the built-in time series attributes and entity types for services, roles, hosts,
 * clusters, racks and related objects, and converts between entity types and subject types.
 * Lists various types discussed in the monitoring system.
 *
 * <p>Declares the built-in subject types and time series entity types as static constants. Static
 * fields are initialized in textual order, so a constant that refers to another must be declared
 * after it. A constant referenced by qualified name, as in MonitoringTypes.X, escapes the
 * forward-reference compile check. It then reads whatever that field holds at that point in class
 * initialization, which is null for a reference field not yet assigned. Each buildAndRegister call
 * registers its subject type when this class is initialized.
 *
 * <p>Holds the built-in monitoring types as static finals. Java initializes these in textual order,
 * so any constant that refers to another by simple name must be declared after it. Each
 * buildAndRegister call runs when this class is first initialized.
 *
 * <p>Every constant here registers itself while the class initializes, in textual order. A field that
 * references another must be declared after it, or it will read null. This covers attributes used
 * by later attributes, subject types used by entity types, and parent entity types used by
 * children.
 */
public class MonitoringTypes {
  // Empty set for use when constructing time series entity types. If the caller does not define any
  // additional attributes, use this
  public static final Set<TimeSeriesAttribute> NO_ADDITIONAL_ATTRIBUTES = ImmutableSet.of();

  // Passed as the name of the CSD element, to signal that an entity type is built-in.
  private static final String BUILT_IN = null;

  /**
   * Has an empty body, yet calling it still has an effect: invoking a static method of a class
   * that is not yet initialized makes the JVM run its static initializers first, so every
   * buildAndRegister call in this class has run by the time touch returns. Once the class is
   * initialized, further calls do nothing.
   */
  public static void touch() {
  }

  /**
   * Build and register a built-in time series entity type for a service type corresponding
   * to the given subjectType. The given subject type must be a service level type.
   *
   * @param subjectType a service level subject type
   * @return a new time series entity type, built-in
   */
  private static TimeSeriesEntityType buildBuiltInServiceTimeSeriesEntityType(SubjectType subjectType) {
    // A null subject type fails here with NullPointerException before any name is derived or any
    // builder is created, so nothing is registered on bad input.
    Preconditions.checkNotNull(subjectType);
    // Any role or host subject type is rejected with IllegalStateException.
    // serviceTimeSeriesEntityTypeBuilder repeats this check, but this one runs first, before
    // getAssociatedServiceType is read for the aggregate name.
    Preconditions.checkState(subjectType.isServiceSubjectType());
    // The aggregate metrics name is the service type lowercased with "s" appended: "HDFS" gives
    // "hdfss", "MGMT" gives "mgmts" and "CORE_SETTINGS" gives "core_settingss". BUILT_IN passes
    // null as the CSD service name, and buildAndRegister builds and registers the type in one
    // step, so each call registers exactly one entity type.
    return serviceTimeSeriesEntityTypeBuilder(subjectType,
        subjectType.getAssociatedServiceType().toLowerCase() + "s", BUILT_IN)
        .buildAndRegister();
  }

  /**
   * Return a builder loaded with service-level properties for the time series entity type
   * referring to the given subject type.
   *
   * @param subjectType a service-level subject type
   * @param nameForAggregateMetrics the name of aggregate metrics based on this entity type
   * @param csdServiceName the name of the CSD element, if the service is defined in a
   *                       CSD file, or null if built-in
   */
  public static TimeSeriesEntityType.Builder serviceTimeSeriesEntityTypeBuilder(SubjectType subjectType,
      String nameForAggregateMetrics, @Nullable String csdServiceName) {
    // The arguments are checked before SERVICE_ENTITY_TYPE is read; a null subject type or
    // aggregate name throws NullPointerException. csdServiceName is not checked, because null is
    // the value that marks a built-in type.
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(nameForAggregateMetrics);
    // Only service-level subject types pass; a role or host subject type throws
    // IllegalStateException even when this public method is called with a CSD service name.
    Preconditions.checkState(subjectType.isServiceSubjectType());
    // Starts with an empty parent set; only a cluster-based service gets a parent below, so any
    // other service entity type ends up with no parents at all.
    Set<TimeSeriesEntityType> parents = Sets.newHashSet();
    // Copies the template's mutable attributes into a fresh HashSet so that adding
    // VERSION_ATTRIBUTE below never changes SERVICE_ENTITY_TYPE's own set. If this ran while
    // SERVICE_ENTITY_TYPE was still unassigned during class initialization, the field would be
    // null and this line would throw NullPointerException, which is why every service entity
    // constant is declared after that template.
    Set<TimeSeriesAttribute> mutableAttributes = Sets.newHashSet(SERVICE_ENTITY_TYPE.getMutableAttributes());
    // The branches are exclusive: a cluster-based service gets CLUSTER_ENTITY_TYPE as its one
    // parent and keeps only the template's mutable SERVICE_DISPLAY_NAME_ATTRIBUTE, while any other
    // service gets no parent and two mutable attributes, the display name plus VERSION_ATTRIBUTE.
    if (subjectType.belongsToCluster()) {
      // The parent of a cluster-based service is just a cluster.
      parents.add(CLUSTER_ENTITY_TYPE);
    } else {
      // For non-cluster-based services, add version attribute.
      mutableAttributes.add(VERSION_ATTRIBUTE);
    }
    // Returns the builder without building it, so the caller chooses when to call buildAndRegister
    // and can override fields first. The name is the bare service type, for example "HDFS";
    // category, name format, immutable attributes and display format come from
    // SERVICE_ENTITY_TYPE; the work aggregation flag comes from the subject type, which is how
    // IMPALA_SUBJECT_TYPE and YARN_SUBJECT_TYPE make their entity types aggregation targets.
    // Cardinality is SMALL for every service built this way.
    return new TimeSeriesEntityType.Builder()
        .setName(subjectType.getAssociatedServiceType())
        .setNameForAggregateMetrics(nameForAggregateMetrics)
        .setCategory(SERVICE_ENTITY_TYPE.getCategory())
        .setCsdServiceName(csdServiceName)
        .setNameFormat(SERVICE_ENTITY_TYPE.getNameFormat())
        .setAssociatedServiceType(subjectType.getAssociatedServiceType())
        .setIsValidWorkAggregationTarget(subjectType.getValidWorkTypeAggregationTarget())
        .setImmutableAttributes(SERVICE_ENTITY_TYPE.getImmutableAttributes())
        .setMutableAttributes(mutableAttributes)
        .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.SMALL)
        .setParents(parents)
        .setLinkableInCMUI(true)
        // formatting is same as for SERVICE_ENTITY_TYPE
        .setEntityDisplayNameFormat(SERVICE_ENTITY_TYPE.getEntityDisplayNameFormat());
  }

  /**
   * Build and register a built-in time series entity for a role type corresponding to the
   * given subjectType. The given subject type must be a role level type.
   *
   * @param subjectType a role level subject type
   * @param serviceEntityType the time series entity type of the parent service
   * @return a new time series entity type, built-in
   */
  private static TimeSeriesEntityType buildBuiltInRoleTimeSeriesEntityType(SubjectType subjectType,
      TimeSeriesEntityType serviceEntityType) {
    // Derives the aggregate name from the role type, lowercased with "s" appended, so "NAMENODE"
    // gives "namenodes" and "JOBHISTORY" gives "jobhistorys", and adds no attributes beyond those
    // ROLE_ENTITY_TYPE supplies. The role type is read here before any precondition runs, so a
    // null subject type fails with a plain NullPointerException from this dereference rather than
    // from checkNotNull.
    return roleTimeSeriesEntityTypeBuilder(subjectType,
        serviceEntityType, subjectType.getAssociatedRoleType().toLowerCase() + "s",
        NO_ADDITIONAL_ATTRIBUTES, NO_ADDITIONAL_ATTRIBUTES,
        BUILT_IN)
        .buildAndRegister();
  }

  /**
   * Build and register a built-in time series entity for a role type corresponding to the
   * given subjectType. The given subject type must be a role level type.
   *
   * @param subjectType a role level subject type
   * @param serviceEntityType the time series entity type of the parent service
   * @param nameForAggregateMetrics the name used for aggregate metrics for this entity type
   * @param additionalImmutableAttributes attributes in specific to this entity type that
   *                                      are also immutable
   * @param additionalMutableAttributes attributes in specific to this entity type that
   *                                    are also mutable
   * @return a new time series entity type, builtin
   */
  private static TimeSeriesEntityType buildBuiltInRoleTimeSeriesEntityType(SubjectType subjectType,
      TimeSeriesEntityType serviceEntityType, String nameForAggregateMetrics,
      Set<TimeSeriesAttribute> additionalImmutableAttributes,
      Set<TimeSeriesAttribute> additionalMutableAttributes) {

    // Differs from the two-argument overload only in taking the aggregate name and extra attribute
    // sets from the caller. It serves where the derived values do not fit: both failover
    // controller subject types have role type FAILOVERCONTROLLER, so derivation would give
    // "failovercontrollers" to each, and AGENT_ENTITY_TYPE needs AGENT_NAME_ATTRIBUTE as an extra
    // mutable attribute.
    return roleTimeSeriesEntityTypeBuilder(subjectType, serviceEntityType, nameForAggregateMetrics,
        additionalImmutableAttributes, additionalMutableAttributes, BUILT_IN)
        .buildAndRegister();
  }

  /**
   * Return a builder loaded with role-level properties for the time series entity type
   * referring to the given subject type.
   *
   * @param subjectType a role-level subject type
   * @param serviceEntityType the time series entity type of the parent service
   * @param nameForAggregateMetrics the name used for aggregate metrics for this entity type
   * @param additionalImmutableAttributes attributes in specific to this entity type that
   *                                      are also immutable
   * @param additionalMutableAttributes attributes in specific to this entity type that
   *                                    are also mutable
   * @param csdServiceName the name of the CSD element, if the service is defined in a
   *                       CSD file, or null if built-in
   * @return a builder for the role entity type
   */
  public static TimeSeriesEntityType.Builder roleTimeSeriesEntityTypeBuilder(SubjectType subjectType,
      TimeSeriesEntityType serviceEntityType, String nameForAggregateMetrics,
      Set<TimeSeriesAttribute> additionalImmutableAttributes, Set<TimeSeriesAttribute> additionalMutableAttributes,
      @Nullable String csdServiceName) {
    // All six checks run before ROLE_ENTITY_TYPE is read, and each null argument throws
    // NullPointerException; this is why callers with no extra attributes pass
    // NO_ADDITIONAL_ATTRIBUTES rather than null.
    Preconditions.checkNotNull(subjectType);
    // A service or host subject type throws IllegalStateException here.
    Preconditions.checkState(subjectType.isRoleSubjectType());
    Preconditions.checkNotNull(serviceEntityType);
    Preconditions.checkNotNull(nameForAggregateMetrics);
    Preconditions.checkNotNull(additionalImmutableAttributes);
    Preconditions.checkNotNull(additionalMutableAttributes);
    // The entity type name defaults to the bare role type, for example "NAMENODE"; the branch
    // below replaces it where the bare role type is not enough.
    String roleTypeName = subjectType.getAssociatedRoleType();
    // Subject types that are not built-in, and every subject type whose role type is exactly
    // "FAILOVERCONTROLLER" (the comparison is case-sensitive), are named by the subject type's
    // toString instead. That separates HDFS_FAILOVERCONTROLLER_SUBJECT_TYPE and
    // MAPREDUCE_FAILOVERCONTROLLER_SUBJECT_TYPE, which share that role type. The associated role
    // type set further down still uses the bare role type in every case.
    if (!subjectType.isBuiltIn()
        || "FAILOVERCONTROLLER".equals(roleTypeName)) {
      // Custom roles and failover controller roles are named after the full subject type, not just the role type
      roleTypeName = subjectType.toString();
    }
    // Add in additional immutable and mutable attributes, specific to this entity type
    Set<TimeSeriesAttribute> immutableAttributes = Sets.newHashSet(ROLE_ENTITY_TYPE.getImmutableAttributes());
    // A set union, so an extra attribute that ROLE_ENTITY_TYPE already has is not duplicated. With
    // NO_ADDITIONAL_ATTRIBUTES the result is just the template's seven immutable attributes: role
    // type, role name, host id, hostname, rack id, service type and service name.
    immutableAttributes.addAll(additionalImmutableAttributes);
    // Copied into a new set so that adding extras never alters ROLE_ENTITY_TYPE. For
    // AGENT_ENTITY_TYPE the result is two mutable attributes:
    // ROLE_CONFIG_GROUP_DISPLAY_NAME_ATTRIBUTE from the template and AGENT_NAME_ATTRIBUTE from the
    // caller.
    Set<TimeSeriesAttribute> mutableAttributes = Sets.newHashSet(ROLE_ENTITY_TYPE.getMutableAttributes());
    mutableAttributes.addAll(additionalMutableAttributes);
    // Every role entity type built here gets exactly two parents, the given service entity type
    // and RACK_ENTITY_TYPE, so both must be assigned first; unlike cluster-based services, roles
    // get no cluster parent. Cardinality is always LARGE, and because the name format is
    // ROLE_ENTITY_TYPE's, each role entity is named by role name alone. The Hive server 2 fields
    // further down call setName on the returned builder before registering.
    return new TimeSeriesEntityType.Builder()
        .setName(roleTypeName)
        .setNameForAggregateMetrics(nameForAggregateMetrics)
        .setCategory(ROLE_ENTITY_TYPE.getCategory())
        .setCsdServiceName(csdServiceName)
        .setNameFormat(ROLE_ENTITY_TYPE.getNameFormat())
        .setAssociatedRoleType(subjectType.getAssociatedRoleType())
        .setAssociatedServiceType(subjectType.getAssociatedServiceType())
        .setIsValidWorkAggregationTarget(subjectType.getValidWorkTypeAggregationTarget())
        .setImmutableAttributes(immutableAttributes)
        .setMutableAttributes(mutableAttributes)
        .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.LARGE)
        .setParents(ImmutableSet.of(serviceEntityType, RACK_ENTITY_TYPE))
        .setLinkableInCMUI(true)
        // formatting is same as for ROLE_ENTITY_TYPE
        .setEntityDisplayNameFormat(ROLE_ENTITY_TYPE.getEntityDisplayNameFormat());
  }

  /**
   * Returns the TimeSeriesEntityType associated with this SubjectType.
   */
  public static TimeSeriesEntityType entityTypeFromSubjectType(SubjectType subjectType) {
    // A null subject type throws NullPointerException.
    Preconditions.checkNotNull(subjectType);
    // Hosts are tested first and map straight to the HOST_ENTITY_TYPE constant, with no lookup by
    // service or role type.
    if (subjectType.isHostSubjectType()) {
      return HOST_ENTITY_TYPE;
    } else if (subjectType.isRoleSubjectType()) {
      // Passes both service type and role type, since the same role type appears under several
      // services here, such as HIVESERVER2 under HIVE, HIVE_ON_TEZ, HIVE_EXEC and HIVE_LLAP, or
      // FAILOVERCONTROLLER under HDFS and MAPREDUCE.
      return TimeSeriesEntityType.fromRoleType(
          subjectType.getAssociatedServiceType(), subjectType.getAssociatedRoleType());
    } else if (subjectType.isServiceSubjectType()) {
      // Service subject types are resolved by service type alone.
      return TimeSeriesEntityType.fromServiceType(subjectType.getAssociatedServiceType());
    } else {
      // Any subject type that is none of host, role or service ends here with
      // UnsupportedOperationException naming it; this direction throws, while
      // subjectTypeFromEntityType returns null for unmatched input.
      throw new UnsupportedOperationException(
          "Unsupported subject type: " + subjectType.toString());
    }
  }

  /**
   * Returns the SubjectType associated with this entity type, or null if there's none.
   */
  public static SubjectType subjectTypeFromEntityType(TimeSeriesEntityType entityType) {
    // A null entity type throws NullPointerException.
    Preconditions.checkNotNull(entityType);
    // Compared with equals against the host constant, so the host check does not depend on
    // isRoleType or isServiceType.
    if (HOST_ENTITY_TYPE.equals(entityType)) {
      return HOST_SUBJECT_TYPE;
    } else if (entityType.isRoleType()) {
      // Rebuilds the subject type from the entity's associated service and role types, which
      // roleTimeSeriesEntityTypeBuilder always takes from the subject type. The lookup therefore
      // goes by the bare role type, not by the entity type's name, which may be a toString value
      // or a setName override.
      return SubjectType.fromRoleType(entityType.getAssociatedServiceType(),
          entityType.getAssociatedRoleType());
    } else if (entityType.isServiceType()) {
      // Services map back by associated service type only.
      return SubjectType.fromServiceType(entityType.getAssociatedServiceType());
    }
    // Any other entity type, for example one matching none of the three checks, returns null
    // rather than throwing, so callers must handle null.
    return null;
  }

  // Basic attributes used to construct time series entity types
  public static final TimeSeriesAttribute ENTITY_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("entityName")
      .buildAndRegister();
  /**
   * Registered with only its attribute name, none of the optional settings such as case
   * sensitivity, hiding, aliases or a corresponding immutable attribute.
   */
  public static final TimeSeriesAttribute CATEGORY_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("category")
      .buildAndRegister();
  /**
   * Mutable on CLUSTER_ENTITY_TYPE and, through serviceTimeSeriesEntityTypeBuilder, on every
   * service entity type that does not belong to a cluster; it has to be assigned before the first
   * service entity type is built, or that builder would add null to the mutable set.
   */
  public static final TimeSeriesAttribute VERSION_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("version")
      .buildAndRegister();
  /**
   * One of two attributes in this class marked hidden, the other being
   * HREGION_START_TIME_MS_ATTRIBUTE.
   */
  public static final TimeSeriesAttribute LAST_UPDATE_TIME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("lastUpdateTime")
      .isHidden(true)
      .buildAndRegister();
  /**
   * Registered with only its attribute name.
   */
  public static final TimeSeriesAttribute ACTIVE_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("active")
      .buildAndRegister();
  /**
   * The one required name component of ROLE_ENTITY_TYPE and so of every role entity type, and also
   * part of the names of DIRECTORY, HBASE_REGIONSERVER_REPLICATION_PEER, TIME_SERIES_TABLE and the
   * Flume channel, sink and source types. It is immutable on all of those but mutable on
   * HREGION_ENTITY_TYPE and SOLR_REPLICA_ENTITY_TYPE.
   */
  public static final TimeSeriesAttribute ROLE_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("roleName")
      .buildAndRegister();
  /**
   * Immutable on ROLE_ENTITY_TYPE, hence on every role type, and on TIME_SERIES_TABLE_ENTITY_TYPE;
   * it also fills the first placeholder of the role display format.
   */
  public static final TimeSeriesAttribute ROLE_TYPE_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("roleType")
      .buildAndRegister();
  /**
   * Registered with only its attribute name.
   */
  public static final TimeSeriesAttribute ROLE_STATE_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("roleState")
      .buildAndRegister();
  /**
   * Case-sensitive, and the single mutable attribute every role entity type inherits from
   * ROLE_ENTITY_TYPE.
   */
  public static final TimeSeriesAttribute ROLE_CONFIG_GROUP_DISPLAY_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
      .setAttributeName("roleConfigGroup")
      .setValueCaseSensitive(true)
      .buildAndRegister();
  /**
   * Must precede SERVICE_DISPLAY_NAME_ATTRIBUTE, which names it as its corresponding immutable
   * attribute. It is the sole name component of SERVICE_ENTITY_TYPE and the leading name component
   * of many service-scoped child types, such as HTABLE_ENTITY_TYPE and YARN_POOL_ENTITY_TYPE.
   */
  public static final TimeSeriesAttribute SERVICE_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("serviceName")
      .buildAndRegister();
  /**
   * Case-sensitive and paired with SERVICE_NAME_ATTRIBUTE as its immutable counterpart, the same
   * display-to-id pairing used by CLUSTER_DISPLAY_NAME_ATTRIBUTE and HOSTNAME_ATTRIBUTE. It is
   * mutable on SERVICE_ENTITY_TYPE and supplies the parenthesized part of several display formats,
   * such as those of HTABLE_ENTITY_TYPE and the pool types.
   */
  public static final TimeSeriesAttribute SERVICE_DISPLAY_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("serviceDisplayName")
      .setValueCaseSensitive(true)
      .setCorrespondingImmutableAttribute(SERVICE_NAME_ATTRIBUTE)
      .buildAndRegister();
  /**
   * Immutable on both SERVICE_ENTITY_TYPE and ROLE_ENTITY_TYPE, so every built-in service and role
   * entity type carries it.
   */
  public static final TimeSeriesAttribute SERVICE_TYPE_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("serviceType")
      .buildAndRegister();
  /**
   * Registered with only its attribute name.
   */
  public static final TimeSeriesAttribute SERVICE_STATE_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("serviceState")
      .buildAndRegister();
  /**
   * Case-sensitive; the sole name of USER_ENTITY_TYPE and the last name component of the YARN and
   * Impala pool user types, where it separates users within one pool.
   */
  public static final TimeSeriesAttribute USER_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("userName")
      .setValueCaseSensitive(true)
      .buildAndRegister();
  /**
   * Case-sensitive; mutable on HDFS_CACHE_POOL_ENTITY_TYPE, together with OWNER_NAME_ATTRIBUTE.
   */
  public static final TimeSeriesAttribute GROUP_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("groupName")
      .setValueCaseSensitive(true)
      .buildAndRegister();
  /**
   * Case-sensitive; mutable on HDFS_CACHE_POOL_ENTITY_TYPE alongside GROUP_NAME_ATTRIBUTE.
   */
  public static final TimeSeriesAttribute OWNER_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("ownerName")
      .setValueCaseSensitive(true)
      .buildAndRegister();
  /**
   * Case-sensitive; immutable on YARN_POOL_ENTITY_TYPE though not part of that type's name format.
   */
  public static final TimeSeriesAttribute QUEUE_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("queueName")
      .setValueCaseSensitive(true)
      .buildAndRegister();
  /**
   * Case-sensitive; a required name component of the HDFS cache pool, YARN pool and Impala pool
   * types and of both pool user types, and mutable on HDFS_CACHE_DIRECTIVE_ENTITY_TYPE, whose name
   * does not include it.
   */
  public static final TimeSeriesAttribute POOL_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("poolName")
      .setValueCaseSensitive(true)
      .buildAndRegister();
  /**
   * Case-sensitive; the required last name component of DIRECTORY_ENTITY_TYPE, immutable on
   * HDFS_CACHE_DIRECTIVE_ENTITY_TYPE and mutable on TIME_SERIES_TABLE_ENTITY_TYPE.
   */
  public static final TimeSeriesAttribute PATH_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("path")
      .setValueCaseSensitive(true)
      .buildAndRegister();
  // Indicates whether an entity has expired
  public static final TimeSeriesAttribute EXPIRED_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("expired")
      .buildAndRegister();

  /**
   * Sole name component of CLUSTER_ENTITY_TYPE and immutable on hosts and services; it must
   * precede CLUSTER_DISPLAY_NAME_ATTRIBUTE, which references it by simple name.
   */
  public static final TimeSeriesAttribute CLUSTER_ID_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("clusterId")
      .buildAndRegister();
  /**
   * Immutable on CLUSTER_ENTITY_TYPE but not in its name, which is built from CLUSTER_ID_ATTRIBUTE
   * alone.
   */
  public static final TimeSeriesAttribute CLUSTER_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("clusterName")
      .buildAndRegister();
  /**
   * Case-sensitive and paired with CLUSTER_ID_ATTRIBUTE; the cluster display format is "$"
   * followed by this attribute's toString(), so the cluster is shown by this mutable value rather
   * than by its id.
   */
  public static final TimeSeriesAttribute CLUSTER_DISPLAY_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("clusterDisplayName")
      .setValueCaseSensitive(true)
      .setCorrespondingImmutableAttribute(CLUSTER_ID_ATTRIBUTE)
      .buildAndRegister();

  // Cluster level entity type constant
  public static final TimeSeriesEntityType CLUSTER_ENTITY_TYPE = new TimeSeriesEntityType.Builder()
      .setNameAndCategory("CLUSTER")
      .setNameForAggregateMetrics("clusters")
      .setNameFormat(ImmutableList.of(TimeSeriesEntityType.NameComponent.required(CLUSTER_ID_ATTRIBUTE)))
      .setIsSpreadAcrossHMONAndSMON(true)
      .setImmutableAttributes(ImmutableSet.of(CLUSTER_ID_ATTRIBUTE, CLUSTER_NAME_ATTRIBUTE))
      .setMutableAttributes(ImmutableSet.of(CLUSTER_DISPLAY_NAME_ATTRIBUTE, VERSION_ATTRIBUTE))
      .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.SMALL)
      .setLinkableInCMUI(true)
      .setIsValidWorkAggregationTarget(true)
      .setEntityDisplayNameFormat(String.format("$%s", CLUSTER_DISPLAY_NAME_ATTRIBUTE.toString()))
      .buildAndRegister();

  /**
   * Case-sensitive; the only attribute of RACK_ENTITY_TYPE and immutable on HOST_ENTITY_TYPE and
   * ROLE_ENTITY_TYPE, so it has to be declared above all three.
   */
  public static final TimeSeriesAttribute RACK_ID_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("rackId")
      .setValueCaseSensitive(true)
      .buildAndRegister();
  // Rack level entity type constant
  public static final TimeSeriesEntityType RACK_ENTITY_TYPE = new TimeSeriesEntityType.Builder()
      .setNameAndCategory("RACK")
      .setNameForAggregateMetrics("racks")
      .setNameFormat(ImmutableList.of(TimeSeriesEntityType.NameComponent.required(RACK_ID_ATTRIBUTE)))
      .setIsSpreadAcrossHMONAndSMON(true)
      .setImmutableAttributes(ImmutableSet.of(RACK_ID_ATTRIBUTE))
      .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.MEDIUM)
      .buildAndRegister();

  // Subject type for hosts
  public static final SubjectType HOST_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.HOST)
      .setAlertOnHealthChangesByDefault(false)
      .setApplicableVersions(Constants.RELEASE_RANGE_ENTERPRISE)
      .setHealthTestPrefix("HOST").setAuthority("ROLE_ADMIN")
      .buildAndRegister();

  // Host-specific attributes
  public static final TimeSeriesAttribute HOST_ID_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("hostId")
      .buildAndRegister();
  /**
   * Case-sensitive display attribute paired with HOST_ID_ATTRIBUTE. It is mutable on
   * HOST_ENTITY_TYPE but immutable on ROLE_ENTITY_TYPE and so on every role type, and it fills a
   * placeholder in the display formats of the host, role, network interface, disk, directory and
   * filesystem types.
   */
  public static final TimeSeriesAttribute HOSTNAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("hostname")
      .setValueCaseSensitive(true)
      .setCorrespondingImmutableAttribute(HOST_ID_ATTRIBUTE)
      .buildAndRegister();

  // Host level entity type constant
  public static final TimeSeriesEntityType HOST_ENTITY_TYPE = new TimeSeriesEntityType.Builder()
      .setNameAndCategory("HOST")
      .setNameForAggregateMetrics("hosts")
      .setNameFormat(ImmutableList.of(TimeSeriesEntityType.NameComponent.required(HOST_ID_ATTRIBUTE)))
      .setParents(ImmutableSet.of(RACK_ENTITY_TYPE, CLUSTER_ENTITY_TYPE))
      .setImmutableAttributes(ImmutableSet.of(HOST_ID_ATTRIBUTE, RACK_ID_ATTRIBUTE, CLUSTER_ID_ATTRIBUTE))
      .setMutableAttributes(ImmutableSet.of(HOSTNAME_ATTRIBUTE))
      .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.LARGE)
      .setLinkableInCMUI(true)
      .setEntityDisplayNameFormat(String.format("$%s", HOSTNAME_ATTRIBUTE.toString()))
      .buildAndRegister();

  // Activity and attempt entity types
  public static final TimeSeriesEntityType ACTIVITY_ENTITY_TYPE =
      new TimeSeriesEntityType.Builder()
      .setNameAndCategory("ACTIVITY")
      .setNameForAggregateMetrics("activities")
      .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.VERY_LARGE)
      .buildAndRegister();

  /**
   * Like ACTIVITY_ENTITY_TYPE just above, it sets no name format, parents or attributes, only a
   * name, an aggregate name and VERY_LARGE cardinality.
   */
  public static final TimeSeriesEntityType ATTEMPT_ENTITY_TYPE =
      new TimeSeriesEntityType.Builder()
      .setNameAndCategory("ATTEMPT")
      .setNameForAggregateMetrics("attempts")
      .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.VERY_LARGE)
      .buildAndRegister();

  // CMSERVER entity type
  public static final TimeSeriesEntityType CMSERVER_ENTITY_TYPE = new TimeSeriesEntityType.Builder()
      .setNameAndCategory("CMSERVER")
      .setNameForAggregateMetrics("cmservers")
      .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.SMALL)
      .buildAndRegister();

  // Service-specific time series entity types
  // Role level entity type constant
  public static final TimeSeriesEntityType ROLE_ENTITY_TYPE = new TimeSeriesEntityType.Builder()
      .setNameAndCategory("ROLE")
      .setNameForAggregateMetrics("roles")
      .setNameFormat(ImmutableList.of(TimeSeriesEntityType.NameComponent.required(ROLE_NAME_ATTRIBUTE)))
      .setImmutableAttributes(ImmutableSet.of(ROLE_TYPE_ATTRIBUTE, ROLE_NAME_ATTRIBUTE,
        HOST_ID_ATTRIBUTE, HOSTNAME_ATTRIBUTE, RACK_ID_ATTRIBUTE, SERVICE_TYPE_ATTRIBUTE, SERVICE_NAME_ATTRIBUTE))
      .setMutableAttributes(ImmutableSet.of(ROLE_CONFIG_GROUP_DISPLAY_NAME_ATTRIBUTE))
      .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.LARGE)
      .setLinkableInCMUI(true)
      .setEntityDisplayNameFormat(
          String.format("$%s ($%s)", ROLE_TYPE_ATTRIBUTE.toString(), HOSTNAME_ATTRIBUTE.toString()))
      .buildAndRegister();

  // Service level entity type constant
  public static final TimeSeriesEntityType SERVICE_ENTITY_TYPE = new TimeSeriesEntityType.Builder()
      .setNameAndCategory("SERVICE")
      .setNameForAggregateMetrics("services")
      .setNameFormat(ImmutableList.of(TimeSeriesEntityType.NameComponent.required(SERVICE_NAME_ATTRIBUTE)))
      .setImmutableAttributes(ImmutableSet.of(SERVICE_NAME_ATTRIBUTE,
          SERVICE_TYPE_ATTRIBUTE, CLUSTER_ID_ATTRIBUTE))
      .setMutableAttributes(ImmutableSet.of(SERVICE_DISPLAY_NAME_ATTRIBUTE))
      .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.SMALL)
      .setLinkableInCMUI(true)
      .setEntityDisplayNameFormat(
          String.format("$%s", SERVICE_DISPLAY_NAME_ATTRIBUTE.toString()))
      .buildAndRegister();

  /**
   * Used only by NETWORK_INTERFACE_ENTITY_TYPE, so it just has to precede that field.
   */
  public static final TimeSeriesAttribute INTERFACE_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      // "iface" is accepted as an alias of "interface".
      .setAttributeName("interface")
      .setAliases(ImmutableList.of("iface"))
      .buildAndRegister();

  /**
   * Named by two required components, host id then interface, so the same interface name on two
   * hosts yields two different entity names; its one parent is HOST_ENTITY_TYPE, which must
   * already be assigned.
   */
  public static final TimeSeriesEntityType NETWORK_INTERFACE_ENTITY_TYPE =
      new TimeSeriesEntityType.Builder()
      .setNameAndCategory("NETWORK_INTERFACE")
      .setNameForAggregateMetrics("network_interfaces")
      .setNameFormat(ImmutableList.of(
          TimeSeriesEntityType.NameComponent.required(HOST_ID_ATTRIBUTE),
          TimeSeriesEntityType.NameComponent.required(INTERFACE_ATTRIBUTE)))
      .setParents(ImmutableSet.of(HOST_ENTITY_TYPE))
      .setImmutableAttributes(ImmutableSet.of(HOST_ID_ATTRIBUTE, INTERFACE_ATTRIBUTE))
      .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.VERY_LARGE)
      .setEntityDisplayNameFormat(
          String.format("$%s ($%s)", INTERFACE_ATTRIBUTE.toString(), HOSTNAME_ATTRIBUTE.toString()))
      .buildAndRegister();

  /**
   * Second name component of DISK_ENTITY_TYPE, after the host id.
   */
  public static final TimeSeriesAttribute DEVICE_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("device")
      .buildAndRegister();

  /**
   * Immutable on DISK_ENTITY_TYPE but not in its name format, so it does not affect a disk's name.
   */
  public static final TimeSeriesAttribute LOGICAL_PARTITION_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("logicalPartition")
      .buildAndRegister();

    /**
     * Named by host id plus device, with LOGICAL_PARTITION_ATTRIBUTE carried but not part of the
     * name. HOST_ENTITY_TYPE is declared above, so the qualified parent reference reads the
     * already built host type; the compiler would not flag that reference if the two fields were
     * reordered.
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
     * Only the path is a required name component; host id and role name are optional, and both
     * parents are also listed as optional. The role parent is the generic ROLE_ENTITY_TYPE, not
     * any particular role type, and the display format shows the path with the hostname.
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

    /**
     * Mutable on FILESYSTEM_ENTITY_TYPE.
     */
    public static final TimeSeriesAttribute PARTITION_ATTRIBUTE = new TimeSeriesAttribute.Builder()
            .setAttributeName("partition").buildAndRegister();

    /**
     * Case-sensitive; with the host id it forms the filesystem name.
     */
    public static final TimeSeriesAttribute MOUNTPOINT_ATTRIBUTE = new TimeSeriesAttribute.Builder()
            .setAttributeName("mountpoint").setValueCaseSensitive(true).buildAndRegister();

    /**
     * Case-sensitive; mutable on FILESYSTEM_ENTITY_TYPE.
     */
    public static final TimeSeriesAttribute MOUNTOPTIONS_ATTRIBUTE = new TimeSeriesAttribute.Builder()
            .setAttributeName("mountOptions").setValueCaseSensitive(true).buildAndRegister();

    /**
     * Mutable on FILESYSTEM_ENTITY_TYPE.
     */
    public static final TimeSeriesAttribute FILESYSTEM_TYPE_ATTRIBUTE = new TimeSeriesAttribute.Builder()
            .setAttributeName("filesystemType").buildAndRegister();

    /**
     * Identified by host id and mount point, while partition, mount options and filesystem type
     * are mutable, so a change in any of those three leaves the entity name unchanged.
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
     * Has no parents, is named by user name alone, and is flagged as a valid work aggregation
     * target, as CLUSTER_ENTITY_TYPE and the YARN and Impala pool types are.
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
     * Sets no name format, parents or attributes; unlike ACTIVITY_ENTITY_TYPE and
     * ATTEMPT_ENTITY_TYPE it has the linkable flag set.
     */
    public static final TimeSeriesEntityType IMPALA_QUERY_ENTITY_TYPE = new TimeSeriesEntityType.Builder()
                .setNameAndCategory("IMPALA_QUERY")
                .setNameForAggregateMetrics("impala_queries")
                .setWorstExpectedCardinality(TimeSeriesEntityType.Cardinality.VERY_LARGE)
                .setLinkableInCMUI(true)
                .buildAndRegister();

    /**
     * Same shape as IMPALA_QUERY_ENTITY_TYPE: no name format, attributes or parents, VERY_LARGE
     * cardinality and the linkable flag.
     */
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
     * The first call to the service helper; it needs SERVICE_ENTITY_TYPE, CLUSTER_ENTITY_TYPE and
     * VERSION_ATTRIBUTE, all declared above. The aggregate name is "hdfss", and this field is the
     * parent of every HDFS role entity type and of HDFS_CACHE_POOL_ENTITY_TYPE.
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

    /**
     * References NAME_NODE_DATA_DIRECTORIES_FREE_SPACE_PARAMS by simple name, so that field must
     * stay above it; the associated service type string "HDFS" is what ties this role to
     * HDFS_SUBJECT_TYPE.
     */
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

    /**
     * Aggregate name "namenodes"; parents HDFS_ENTITY_TYPE and RACK_ENTITY_TYPE.
     */
    public static final TimeSeriesEntityType NAMENODE_ENTITY_TYPE =
            buildBuiltInRoleTimeSeriesEntityType(
                    NAMENODE_SUBJECT_TYPE,
                    HDFS_ENTITY_TYPE);

    /**
     * Uses the five-argument constructor, which takes no threshold config names, unlike the
     * seven-argument form used for the name directory params above.
     */
    public static final RoleDirectoryFreeSpaceMonitorParams DATANODE_DATA_DIRECTORIES_FREE_SPACE_PARAMS =
            new RoleDirectoryFreeSpaceMonitorParams(
                    "DATANODE_DATA_DIRECTORIES_FREE_SPACE",
                    "config.hdfs.datanode.dfs_data_dir_list",
                    "dfs_data_dir_list", true, // size of the dir for absolute health test
                    Constants.RELEASE_RANGE_SINCE_CDH5);

    /**
     * Default alerting on health changes is turned off, as it is for HOST_SUBJECT_TYPE,
     * TASKTRACKER_SUBJECT_TYPE and MGMT_SUBJECT_TYPE; the data directory params it references must
     * be declared above.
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

    /**
     * Aggregate name "datanodes"; parents HDFS_ENTITY_TYPE and RACK_ENTITY_TYPE.
     */
    public static final TimeSeriesEntityType DATANODE_ENTITY_TYPE =
            buildBuiltInRoleTimeSeriesEntityType(
                    DATANODE_SUBJECT_TYPE,
                    HDFS_ENTITY_TYPE);

    /**
     * Seven-argument form: id, config key, the absolute and percentage threshold names, the
     * directory config name, the boolean and the release range.
     */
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
     * Enables the GC duration check, where NAMENODE_SUBJECT_TYPE and DATANODE_SUBJECT_TYPE enable
     * the pause duration check instead.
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

    /**
     * Aggregate name "secondarynamenodes".
     */
    public static final TimeSeriesEntityType SECONDARYNAMENODE_ENTITY_TYPE =
            buildBuiltInRoleTimeSeriesEntityType(
                    SECONDARYNAMENODE_SUBJECT_TYPE,
                    HDFS_ENTITY_TYPE);

    /**
     * Passes false where the three directory params above it pass true.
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

    /**
     * Matched by the "JOURNALNODE" entry in HDFS_SUBJECT_TYPE's tracked role types and by the
     * shared service type "HDFS".
     */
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

    /**
     * Aggregate name "journalnodes".
     */
    public static final TimeSeriesEntityType JOURNALNODE_ENTITY_TYPE =
            buildBuiltInRoleTimeSeriesEntityType(
                    JOURNALNODE_SUBJECT_TYPE,
                    HDFS_ENTITY_TYPE);

    /**
     * Sets only log and heap dump directories, with no directory free-space params and no web
     * metrics or JVM duration checks.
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

    /**
     * Aggregate name "httpfss", from lowercasing "HTTPFS" and appending "s".
     */
    public static final TimeSeriesEntityType HTTPFS_ENTITY_TYPE =
            buildBuiltInRoleTimeSeriesEntityType(
                    HTTPFS_SUBJECT_TYPE,
                    HDFS_ENTITY_TYPE);

    /**
     * Shares role type FAILOVERCONTROLLER with MAPREDUCE_FAILOVERCONTROLLER_SUBJECT_TYPE and
     * differs from it in service type and health test prefix.
     */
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
     * Uses the explicit overload so the aggregate name is "hdfs_failovercontrollers" rather than
     * the derived "failovercontrollers"; because the role type is FAILOVERCONTROLLER,
     * roleTimeSeriesEntityTypeBuilder also names it from the subject type's toString.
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

    /**
     * References the dump directory params declared just above by simple name, so the two must
     * keep this order.
     */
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

    /**
     * Aggregate name "nfsgateways".
     */
    public static final TimeSeriesEntityType NFSGATEWAY_ENTITY_TYPE =
            buildBuiltInRoleTimeSeriesEntityType(
                    NFSGATEWAY_SUBJECT_TYPE,
                    HDFS_ENTITY_TYPE);

    /**
     * Case-sensitive; an optional name component of both HDFS cache types and immutable on each.
     */
    public static final TimeSeriesAttribute NAMESERVICE_NAME_ATTRIBUTE =
            new TimeSeriesAttribute.Builder().setAttributeName("nameserviceName")
                    .setValueCaseSensitive(true)
                    .buildAndRegister();

    /**
     * Required last name component of HDFS_CACHE_DIRECTIVE_ENTITY_TYPE.
     */
    public static final TimeSeriesAttribute CACHE_ID_ATTRIBUTE = new TimeSeriesAttribute.Builder()
            .setAttributeName("cacheId")
            .buildAndRegister();

  /**
   * Child of HDFS_ENTITY_TYPE named by service name, optional nameservice and pool name; group and
   * owner are mutable, so changing either keeps the same entity name.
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
   * Its parent is the cache pool type, while the pool name is mutable here and left out of the
   * name format, so a directive's name is service name, optional nameservice and cache id.
   * EXPIRED_ATTRIBUTE is mutable here and appears on no other type in this class.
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
   * Tracks MASTER and monitors REGIONSERVER health through REGIONSERVERS_HEALTHY_MONITOR_PARAMS,
   * which must be declared above.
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
   * Aggregate name "hbases"; parent of the HBase role types and of the namespace, table and
   * replication peer types.
   */
  public static final TimeSeriesEntityType HBASE_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(HBASE_SUBJECT_TYPE);

  /**
   * Role subject type for role type MASTER under service type HBASE, the one role
   * HBASE_SUBJECT_TYPE tracks.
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
   * Aggregate name "masters".
   */
  public static final TimeSeriesEntityType MASTER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(MASTER_SUBJECT_TYPE, HBASE_ENTITY_TYPE);

  /**
   * Enables web metrics and GC duration checks, as MASTER_SUBJECT_TYPE does.
   */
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
   * Aggregate name "regionservers"; also a parent of HREGION_ENTITY_TYPE and
   * HBASE_REGIONSERVER_REPLICATION_PEER_ENTITY_TYPE, so it must stay above both.
   */
  public static final TimeSeriesEntityType REGIONSERVER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(REGIONSERVER_SUBJECT_TYPE, HBASE_ENTITY_TYPE);

  /**
   * Sets no web metrics or GC checks, unlike MASTER_SUBJECT_TYPE and REGIONSERVER_SUBJECT_TYPE.
   */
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
   * Aggregate name "hbasethriftservers".
   */
  public static final TimeSeriesEntityType HBASETHRIFTSERVER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(HBASETHRIFTSERVER_SUBJECT_TYPE, HBASE_ENTITY_TYPE);

  /**
   * Same settings as the thrift server type apart from role type, prefix and log directory name.
   */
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
   * Aggregate name "hbaserestservers".
   */
  public static final TimeSeriesEntityType HBASERESTSERVER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(HBASERESTSERVER_SUBJECT_TYPE, HBASE_ENTITY_TYPE);

  /**
   * Case-sensitive; names HNAMESPACE_ENTITY_TYPE and is immutable on HTABLE_ENTITY_TYPE without
   * being part of the table's name.
   */
  public static final TimeSeriesAttribute HNAMESPACE_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("hnamespaceName")
          .setValueCaseSensitive(true)
          .buildAndRegister();
  /**
   * Case-sensitive; second name component of HTABLE_ENTITY_TYPE and immutable on
   * HREGION_ENTITY_TYPE.
   */
  public static final TimeSeriesAttribute HTABLE_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("htableName")
          .setValueCaseSensitive(true)
          .buildAndRegister();
  /**
   * Immutable on HTABLE_ENTITY_TYPE, the one type here that lists it.
   */
  public static final TimeSeriesAttribute SYSTEM_TABLE_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("systemTable")
          .buildAndRegister();
  /**
   * Second name component of HREGION_ENTITY_TYPE, after the service name.
   */
  public static final TimeSeriesAttribute HREGION_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("hregionName")
          .buildAndRegister();
  /**
   * Hidden, like LAST_UPDATE_TIME_ATTRIBUTE, and immutable on HREGION_ENTITY_TYPE.
   */
  public static final TimeSeriesAttribute HREGION_START_TIME_MS_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("hregionStartTimeMs")
          .isHidden(true)
          .buildAndRegister();
  /**
   * Case-sensitive id that forms the second name component of both replication peer types.
   */
  public static final TimeSeriesAttribute HBASE_REPLICATION_PEER_ID_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("hbaseReplicationPeerId")
          .setValueCaseSensitive(true)
          .buildAndRegister();
  /**
   * Case-sensitive; mutable on HBASE_REPLICATION_PEER_ENTITY_TYPE, so a change of cluster key
   * keeps the same peer name.
   */
  public static final TimeSeriesAttribute HBASE_REPLICATION_PEER_CLUSTERKEY_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("hbaseReplicationPeerClusterKey")
          .setValueCaseSensitive(true)
          .buildAndRegister();

  /**
   * Named by service name and namespace name, with HBASE_ENTITY_TYPE as its only parent.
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
   * Has two parents, and the namespace parent is also listed as optional, leaving
   * HBASE_ENTITY_TYPE as the one that is not. The name format holds only service and table names,
   * with the namespace name carried as an immutable attribute.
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
   * Parents are HTABLE_ENTITY_TYPE and the region server role type. Role name, host id, hostname
   * and rack id, which are immutable on role types, are mutable here, and since the name is just
   * service plus region name it does not depend on which region server holds the region.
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
   * Long-lived, with the cluster key mutable; one of five types in this class that call
   * setLongLived(true), the others being the region server peer type and the three YARN and Impala
   * pool user and Impala pool types.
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
   * Named by role name and peer id rather than service name, with parents REGIONSERVER_ENTITY_TYPE
   * and HBASE_REPLICATION_PEER_ENTITY_TYPE; long-lived with LARGE cardinality.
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
   * Has to stay above MAPREDUCE_SUBJECT_TYPE, which references it by simple name; its role type is
   * TASKTRACKER.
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
   * Aggregate name "mapreduces"; parent of the MapReduce role types.
   */
  public static final TimeSeriesEntityType MAPREDUCE_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(MAPREDUCE_SUBJECT_TYPE);

  /**
   * Uses RELEASE_RANGE_FROM_CDH5_0_0_TO_CDH6_0_0, like every MapReduce constant here, instead of
   * the open-ended ranges of the other services.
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
   * Aggregate name "jobtrackers".
   */
  public static final TimeSeriesEntityType JOBTRACKER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(JOBTRACKER_SUBJECT_TYPE, MAPREDUCE_ENTITY_TYPE);

  /**
   * Five-argument form with no threshold config names; TASKTRACKER_SUBJECT_TYPE references it
   * through a qualified name.
   */
  public static final RoleDirectoryFreeSpaceMonitorParams TASKTRACKER_LOCAL_DATA_DIRECTORIES_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams(
          "TASKTRACKER_LOCAL_DATA_DIRECTORIES_FREE_SPACE",
          "config.mapreduce.tasktracker.tasktracker_mapred_local_dir_list",
          "tasktracker_mapred_local_dir_list",
          true,
          Constants.RELEASE_RANGE_FROM_CDH5_0_0_TO_CDH6_0_0);

  /**
   * One of two role subject types, with NODEMANAGER_SUBJECT_TYPE, that enable descendant process
   * metric collection, and it turns off default alerting on health changes. The qualified
   * reference to its directory params reads a built value because those params are declared just
   * above.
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
   * Aggregate name "tasktrackers".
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
   * The explicit aggregate name "mapreduce_failovercontrollers" keeps it apart from
   * "hdfs_failovercontrollers", since both role types are FAILOVERCONTROLLER.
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
   * Three-argument form with role type, enabling config name and range only, while
   * ACTIVITYMONITOR's params use the five-argument form with a null feature and true.
   */
  public static final SingletonRoleMonitorParams MGMT_SERVICEMONITOR_MONITOR_PARAMS =
      new SingletonRoleMonitorParams("SERVICEMONITOR", "mgmt_servicemonitor_health_enabled",
          Constants.RELEASE_RANGE_ENTERPRISE);

  /**
   * Three-argument form, like the service monitor params.
   */
  public static final SingletonRoleMonitorParams MGMT_HOSTMONITOR_MONITOR_PARAMS =
      new SingletonRoleMonitorParams("HOSTMONITOR", "mgmt_hostmonitor_health_enabled",
          Constants.RELEASE_RANGE_ENTERPRISE);

  /**
   * Three-argument form, like the service monitor params.
   */
  public static final SingletonRoleMonitorParams MGMT_EVENTSERVER_MONITOR_PARAMS =
      new SingletonRoleMonitorParams("EVENTSERVER", "mgmt_eventserver_health_enabled",
          Constants.RELEASE_RANGE_ENTERPRISE);

  /**
   * Three-argument form, like the service monitor params.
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
   * Depends on the NAVIGATOR feature, the same feature NAVIGATORMETASERVER_SUBJECT_TYPE names as
   * required.
   */
  public static final SingletonRoleMonitorParams MGMT_NAVIGATORMETASERVER_MONITOR_PARAMS =
      new SingletonRoleMonitorParams("NAVIGATORMETASERVER",
          "mgmt_navigatormetaserver_health_enabled", ProductState.Feature.NAVIGATOR, true,
          Constants.RELEASE_RANGE_ENTERPRISE);

  /**
   * Depends on the CME feature, which TELEMETRY_PUBLISHER_SUBJECT_TYPE also names as required.
   */
  public static final SingletonRoleMonitorParams MGMT_TELEMETRYPUBLISHER_MONITOR_PARAMS =
      new SingletonRoleMonitorParams("TELEMETRYPUBLISHER",
          "mgmt_telemetrypublisher_health_enabled", ProductState.Feature.CME, true,
          Constants.RELEASE_RANGE_ENTERPRISE);

  /**
   * Tracks nine role types and monitors nine singleton params, one params object per tracked role
   * type, so every params field must be declared above. Default alerting on health changes is off,
   * and the authority is AUTH_MGMT_SERVICE_CONFIG.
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
   * Aggregate name "mgmts"; parent of every management role entity type below.
   */
  public static final TimeSeriesEntityType MGMT_ENTITY_TYPE = buildBuiltInServiceTimeSeriesEntityType(MGMT_SUBJECT_TYPE);
  /**
   * Monitors role type AUTHSERVER with 99.0 and 51.0, the same pair
   * ZOOKEEPER_SERVERS_HEALTHY_MONITOR_PARAMS uses.
   */
  public static final RoleTypeMonitorParams AUTH_ROLE_HEALTHY_MONITOR_PARAMS =
      new RoleTypeMonitorParams("AUTHSERVER",
          "auth_authservers_healthy_thresholds",
          "AUTH_AUTHSERVERS_HEALTHY", 99.0, 51.0, Constants.RELEASE_RANGE_ENTERPRISE);
  /**
   * Monitors role type AUTH_LOAD_BALANCER; AUTH_SUBJECT_TYPE below lists it with the auth server
   * params as its monitored role types.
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
   * Declared before AUTH_ROLE_SUBJECT_TYPE and, unlike it, sets no heap dump directory.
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
   * Role type AUTHSERVER under service type AUTH with authority ROLE_ADMIN.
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
   * Entity type for role type AUTHSERVER, aggregate name "authservers".
   */
  public static final TimeSeriesEntityType AUTHSERVICE_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(AUTH_ROLE_SUBJECT_TYPE, AUTH_ENTITY_TYPE);

  /**
   * Aggregate name "auth_load_balancers"; AUTH_ENTITY_TYPE, declared above, is its service parent.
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
   * Aggregate name "activitymonitors".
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
   * The only subject type in this class that enables the Java heap size check; it uses the storage
   * directory params declared above.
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
   * Aggregate name "servicemonitors".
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
   * Its storage params share both threshold config names and the directory name with the service
   * monitor's and differ in id and config key.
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
   * Aggregate name "hostmonitors".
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
   * Uses the index directory params above and enables the GC duration check.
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
   * Aggregate name "eventservers".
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
   * Aggregate name "alertpublishers".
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
   * Requires OPERATIONAL_REPORTS, the feature MGMT_REPORTSMANAGER_MONITOR_PARAMS also depends on.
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
   * Aggregate name "reportsmanagers".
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
   * Aggregate name "navigators".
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
   * Required second name component of TIME_SERIES_TABLE_ENTITY_TYPE, after the role name.
   */
  public static final TimeSeriesAttribute TIME_SERIES_TABLE_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("timeSeriesTableName").buildAndRegister();

  /**
   * Immutable on the time series table type and the first placeholder of its display format.
   */
  public static final TimeSeriesAttribute TIME_SERIES_APPLICATION_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("timeSeriesApplicationName").buildAndRegister();
  /**
   * Immutable on the time series table type and the parenthesized placeholder of its display
   * format.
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
   * Aggregate name "zookeepers"; ZOOKEEPER_SUBJECT_TYPE sets no tracked role types, only the
   * monitored server params.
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
   * Aggregate name "servers"; the subject type above is one of two, with AGENT_SUBJECT_TYPE, that
   * set the file descriptor, host health and process health config names explicitly.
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
   * Aggregate name "flumes"; parent of AGENT_ENTITY_TYPE and the three tier types.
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
   * Case-sensitive; declared after AGENT_SUBJECT_TYPE but before AGENT_ENTITY_TYPE, which adds it
   * by simple name.
   */
  public static final TimeSeriesAttribute AGENT_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("agentName").setValueCaseSensitive(true).buildAndRegister();

  /**
   * Passes "agents", the same value the derivation would give, and uses this overload to add
   * AGENT_NAME_ATTRIBUTE as a mutable attribute, so the agent type has two mutable attributes.
   */
  public static final TimeSeriesEntityType AGENT_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(AGENT_SUBJECT_TYPE, FLUME_ENTITY_TYPE, "agents",
          NO_ADDITIONAL_ATTRIBUTES,
          ImmutableSet.of(AGENT_NAME_ATTRIBUTE));

  /**
   * The last name component of the three tier types and of the channel, sink and source types.
   */
  public static final TimeSeriesAttribute FLUME_COMPONENT_ATTRIBUTE = new TimeSeriesAttribute.Builder()
    .setAttributeName("componentName").buildAndRegister();
  /**
   * Named by service name, agent name and component; agent name is immutable here but mutable on
   * the channel, sink and source types.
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
   * Same layout as the source tier type, with aggregate name "flume_channel_tiers".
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
   * Same layout as the source tier type, with aggregate name "flume_sink_tiers".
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
   * Parents are the agent role type and the channel tier type; named by role name and component,
   * so it must follow both AGENT_ENTITY_TYPE and FLUME_CHANNEL_TIER_ENTITY_TYPE.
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
   * Same layout as the channel type, with the sink tier as its second parent.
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
   * Same layout as the channel type, with the source tier as its second parent.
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

  /////////////////////////////////////
  // Monitor param helper variables
  /////////////////////////////////////

  public static final SingletonRoleMonitorParams IMPALA_STATESTORE_MONITOR_PARAMS =
    new SingletonRoleMonitorParams("STATESTORE", // role type
      "impala_statestore_health_enabled", // health alert config param
      Constants.RELEASE_RANGE_SINCE_CDH5 // applicable CDH range
    );

  /**
   * Three-argument singleton form, like the statestore params just above.
   */
  public static final SingletonRoleMonitorParams IMPALA_CATALOGSERVER_MONITOR_PARAMS =
      new SingletonRoleMonitorParams("CATALOGSERVER", // role type
        "impala_catalogserver_health_enabled", // health alert config param
        Constants.RELEASE_RANGE_SINCE_CDH5 // applicable CDH range
      );

  /**
   * Monitors role type IMPALAD and feeds IMPALA_SUBJECT_TYPE's monitored role types.
   */
  public static final RoleTypeMonitorParams IMPALADS_HEALTHY_MONITOR_PARAMS =
    new RoleTypeMonitorParams("IMPALAD", // role type
      "impala_impalads_healthy_thresholds", // health alert config param
      "IMPALA_IMPALADS_HEALTHY", // symbolic name
      95.0, 90.0, // default thresholds (%)
      Constants.RELEASE_RANGE_SINCE_CDH5 // applicable CDH range
      );

  /**
   * Uses 99.0 and 51.0 where the impalad params use 95.0 and 90.0.
   */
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
   * Aggregate name "impalas"; IMPALA_SUBJECT_TYPE sets the valid work aggregation target flag, and
   * serviceTimeSeriesEntityTypeBuilder copies it onto this entity type.
   */
  public static final TimeSeriesEntityType IMPALA_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(IMPALA_SUBJECT_TYPE);

  /**
   * Seven-argument form with true for the scratch directories.
   */
  public static final RoleDirectoryFreeSpaceMonitorParams IMPALAD_SCRATCH_DIRECTORIES_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams("IMPALAD_SCRATCH_DIRECTORIES_FREE_SPACE",
          "config.impalad.scratch_dirs",
          "impalad_scratch_directories_free_space_absolute_thresholds",
          "impalad_scratch_directories_free_space_percentage_thresholds",
          "scratch_dirs", true,
          Constants.RELEASE_RANGE_SINCE_CDH5);

  /**
   * Passes -1.0 for both swap memory thresholds and enables the RSS check, which only the three
   * Impala daemon subject types here enable.
   */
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
   * Aggregate name "impalads"; its work aggregation flag comes from IMPALAD_SUBJECT_TYPE, not from
   * the service subject type.
   */
  public static final TimeSeriesEntityType IMPALAD_ENTITY_TYPE =
    buildBuiltInRoleTimeSeriesEntityType(IMPALAD_SUBJECT_TYPE, IMPALA_ENTITY_TYPE);

  /**
   * Same check settings as IMPALAD_SUBJECT_TYPE minus directory params and swap thresholds.
   */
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

  /**
   * Aggregate name "statestores".
   */
  public static final TimeSeriesEntityType STATESTORE_ENTITY_TYPE =
    buildBuiltInRoleTimeSeriesEntityType(STATESTORE_SUBJECT_TYPE, IMPALA_ENTITY_TYPE);

  /**
   * Same settings as STATESTORE_SUBJECT_TYPE apart from role type and prefix.
   */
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

  /**
   * Aggregate name "catalogservers".
   */
  public static final TimeSeriesEntityType CATALOGSERVER_ENTITY_TYPE =
    buildBuiltInRoleTimeSeriesEntityType(CATALOGSERVER_SUBJECT_TYPE, IMPALA_ENTITY_TYPE);

  /**
   * Turns web metrics off explicitly and sets its own log directory name.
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

  /**
   * Aggregate name "llamas".
   */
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

  /**
   * Must stay above YARN_SUBJECT_TYPE, which lists it as its monitored role type.
   */
  public static final RoleTypeMonitorParams NODEMANAGERS_HEALTHY_MONITOR_PARAMS =
      new RoleTypeMonitorParams("NODEMANAGER", // role type
          "yarn_nodemanagers_healthy_thresholds", // health alert config param
          "YARN_NODE_MANAGERS_HEALTHY", // symbolic name
          95.0, 90.0, // default thresholds (%)
          Constants.RELEASE_RANGE_SINCE_CDH5 // applicable CDH range
      );

  /**
   * Sets the valid work aggregation target flag, which serviceTimeSeriesEntityTypeBuilder carries
   * onto YARN_ENTITY_TYPE, and tracks RESOURCEMANAGER and JOBHISTORY.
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

  /**
   * Aggregate name "yarns"; parent of the YARN role types and of YARN_POOL_ENTITY_TYPE.
   */
  public static final TimeSeriesEntityType YARN_ENTITY_TYPE = buildBuiltInServiceTimeSeriesEntityType(YARN_SUBJECT_TYPE);

  /**
   * Enables web metrics and GC duration checks.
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
  /**
   * Aggregate name "resourcemanagers".
   */
  public static final TimeSeriesEntityType RESOURCEMANAGER_ENTITY_TYPE = buildBuiltInRoleTimeSeriesEntityType(RESOURCEMANAGER_SUBJECT_TYPE,
                                                                                                     YARN_ENTITY_TYPE);

  /**
   * Five-argument form with true, like the log directory params below.
   */
  public static final RoleDirectoryFreeSpaceMonitorParams NODEMANAGER_LOCAL_DATA_DIRECTORIES_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams("NODEMANAGER_LOCAL_DATA_DIRECTORIES_FREE_SPACE",
                                              "config.yarn.nodemanager.local-dirs",
                                              "yarn_nodemanager_local_dirs",
                                              true,
                                              Constants.RELEASE_RANGE_SINCE_CDH5);
  /**
   * Five-argument form with true.
   */
  public static final RoleDirectoryFreeSpaceMonitorParams NODEMANAGER_LOG_DIRECTORIES_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams("NODEMANAGER_LOG_DIRECTORIES_FREE_SPACE",
                                              "config.yarn.nodemanager.log-dirs",
                                              "yarn_nodemanager_log_dirs",
                                              true,
                                              Constants.RELEASE_RANGE_SINCE_CDH5);
  /**
   * Uses RELEASE_RANGE_SINCE_CDH5_2_0 where the other two NodeManager directory params use
   * RELEASE_RANGE_SINCE_CDH5, and passes false rather than true.
   */
  public static final RoleDirectoryFreeSpaceMonitorParams NODEMANAGER_RECOVERY_DIRECTORY_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams("NODEMANAGER_RECOVERY_DIRECTORY_FREE_SPACE",
                                              "config.yarn.nodemanager.recovery_dir",
                                              "yarn_nodemanager_recovery_dir",
                                              false,
                                              Constants.RELEASE_RANGE_SINCE_CDH5_2_0);
  /**
   * Carries all three NodeManager directory params and enables descendant process metric
   * collection.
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
  /**
   * Aggregate name "nodemanagers".
   */
  public static final TimeSeriesEntityType NODEMANAGER_ENTITY_TYPE= buildBuiltInRoleTimeSeriesEntityType(NODEMANAGER_SUBJECT_TYPE,
                                                                                                     YARN_ENTITY_TYPE);

  /**
   * Role type JOBHISTORY, also monitored as a singleton through YARN_JOBHISTORY_MONITOR_PARAMS.
   */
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
  /**
   * Aggregate name "jobhistorys", from lowercasing "JOBHISTORY" and appending "s".
   */
  public static final TimeSeriesEntityType JOBHISTORY_ENTITY_TYPE = buildBuiltInRoleTimeSeriesEntityType(JOBHISTORY_SUBJECT_TYPE,
                                                                                                     YARN_ENTITY_TYPE);

  /**
   * Mutable on YARN_POOL_ENTITY_TYPE.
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
   * Child of YARN_POOL_ENTITY_TYPE named by service, pool and user; long-lived and a valid work
   * aggregation target.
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

  /**
   * Child of IMPALA_POOL_ENTITY_TYPE with the same layout as the YARN pool user type.
   */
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
   * Tracks and monitors OOZIE_SERVER through the params above, whose 99d and 51d are the same
   * double values as 99.0 and 51.0.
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

  /**
   * Aggregate name "oozies".
   */
  public static final TimeSeriesEntityType OOZIE_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(OOZIE_SUBJECT_TYPE);

  /**
   * Enables pause duration and web metrics checks.
   */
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
   * Aggregate name "oozie_servers".
   */
  public static final TimeSeriesEntityType OOZIE_SERVER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(OOZIE_SERVER_SUBJECT_TYPE, OOZIE_ENTITY_TYPE);

  /**
   * Role type HIVESERVER2 under HIVE_SUBJECT_TYPE.
   */
  public static final RoleTypeMonitorParams HIVE_HIVESERVER2S_HEALTHY_MONITOR_PARAMS =
    new RoleTypeMonitorParams("HIVESERVER2", "hive_hiveserver2s_healthy_thresholds",
                              "HIVE_HIVESERVER2S_HEALTHY", 99.0, 51.0, Constants.RELEASE_RANGE_SINCE_CDH5);
  /**
   * Role type HIVEMETASTORE.
   */
  public static final RoleTypeMonitorParams HIVE_HIVEMETASTORES_HEALTHY_MONITOR_PARAMS =
    new RoleTypeMonitorParams("HIVEMETASTORE", "hive_hivemetastores_healthy_thresholds",
                              "HIVE_HIVEMETASTORES_HEALTHY", 99.0, 51.0, Constants.RELEASE_RANGE_SINCE_CDH5);
  /**
   * Role type WEBHCAT.
   */
  public static final RoleTypeMonitorParams HIVE_WEBHCATS_HEALTHY_MONITOR_PARAMS =
    new RoleTypeMonitorParams("WEBHCAT", "hive_webhcats_healthy_thresholds",
                              "HIVE_WEBHCATS_HEALTHY", 99.0, 51.0, Constants.RELEASE_RANGE_SINCE_CDH5);
  /**
   * Three tracked role types, each with a matching monitor params entry declared above.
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

  /**
   * Aggregate name "hives".
   */
  public static final TimeSeriesEntityType HIVE_ENTITY_TYPE = 
      buildBuiltInServiceTimeSeriesEntityType(HIVE_SUBJECT_TYPE);

  /**
   * Enables the pause duration check.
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
  /**
   * Aggregate name "hivemetastores".
   */
  public static final TimeSeriesEntityType HIVEMETASTORE_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(HIVEMETASTORE_SUBJECT_TYPE, HIVE_ENTITY_TYPE);

  /**
   * Sets only log and heap dump directories.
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

  /**
   * Aggregate name "webhcats".
   */
  public static final TimeSeriesEntityType WEBHCAT_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(WEBHCAT_SUBJECT_TYPE, HIVE_ENTITY_TYPE);

  /**
   * Five-argument form with false.
   */
  public static final RoleDirectoryFreeSpaceMonitorParams HIVESERVER2_EXEC_LOCAL_SCRATCH_DIRECTORY_FREE_SPACE_PARAMS =
    new RoleDirectoryFreeSpaceMonitorParams("HIVESERVER2_EXEC_LOCAL_SCRATCH_DIRECTORY_FREE_SPACE",
      "config.hive.server2.hiveserver2_exec_local_scratchdir", "hiveserver2_exec_local_scratchdir", false,
                                            Constants.RELEASE_RANGE_SINCE_CDH5);
 /**
  * Five-argument form with false.
  */
 public static final RoleDirectoryFreeSpaceMonitorParams HIVESERVER2_DOWNLOADED_RESOURCES_DIRECTORY_FREE_SPACE_PARAMS =
    new RoleDirectoryFreeSpaceMonitorParams("HIVESERVER2_DOWNLOADED_RESOURCES_DIRECTORY_FREE_SPACE",
      "config.hive.server2.hiveserver2_downloaded_resources_dir", "hiveserver2_downloaded_resources_dir", false,
                                            Constants.RELEASE_RANGE_SINCE_CDH5);
  /**
   * References both directory params above by simple name.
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
  /**
   * Aggregate name "hiveserver2s"; of the four Hive server 2 entity types here, this is the one
   * not renamed with setName.
   */
  public static final TimeSeriesEntityType HIVESERVER2_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(HIVESERVER2_SUBJECT_TYPE, HIVE_ENTITY_TYPE);

  /**
   * Same role type HIVESERVER2 as the Hive params but with its own config and symbolic names and
   * RELEASE_RANGE_SINCE_CDH7_0_0.
   */
  public static final RoleTypeMonitorParams HIVE_ON_TEZ_HIVESERVER2S_HEALTHY_MONITOR_PARAMS =
      new RoleTypeMonitorParams("HIVESERVER2", "hive_on_tez_hiveserver2s_healthy_thresholds",
          "HIVE_ON_TEZ_HIVESERVER2S_HEALTHY", 99.0, 51.0, Constants.RELEASE_RANGE_SINCE_CDH7_0_0);
  /**
   * Reuses the config key and directory name of the Hive server 2 scratch params under a distinct
   * id and range.
   */
  public static final RoleDirectoryFreeSpaceMonitorParams HIVE_ON_TEZ_HS2_EXEC_LOCAL_SCRATCH_DIRECTORY_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams("HIVE_ON_TEZ_HS2_EXEC_LOCAL_SCRATCH_DIRECTORY_FREE_SPACE",
          "config.hive.server2.hiveserver2_exec_local_scratchdir", "hiveserver2_exec_local_scratchdir", false, Constants.RELEASE_RANGE_SINCE_CDH7_0_0);
  /**
   * Reuses the downloaded resources config key and directory name under a distinct id and range.
   */
  public static final RoleDirectoryFreeSpaceMonitorParams HIVE_ON_TEZ_HS2_DOWNLOADED_RESOURCES_DIRECTORY_FREE_SPACE_PARAMS =
      new RoleDirectoryFreeSpaceMonitorParams("HIVE_ON_TEZ_HS2_DOWNLOADED_RESOURCES_DIRECTORY_FREE_SPACE",
          "config.hive.server2.hiveserver2_downloaded_resources_dir", "hiveserver2_downloaded_resources_dir", false, Constants.RELEASE_RANGE_SINCE_CDH7_0_0);

  /**
   * Tracks and monitors role type HIVESERVER2 under service type HIVE_ON_TEZ.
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

  /**
   * Aggregate name "hive_on_tezs".
   */
  public static final TimeSeriesEntityType HIVE_ON_TEZ_ENTITY_TYPE =
    buildBuiltInServiceTimeSeriesEntityType(HIVE_ON_TEZ_SUBJECT_TYPE);

  /**
   * Role type HIVESERVER2 under service HIVE_ON_TEZ, with its own health test prefix.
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
   * Calls the public builder directly so it can pass "hive_on_tez_hiveserver2s" and then replace,
   * with setName, whatever name the builder chose before registering; the associated role type
   * stays HIVESERVER2.
   */
  public static final TimeSeriesEntityType HIVE_ON_TEZ_HS2_ENTITY_TYPE = roleTimeSeriesEntityTypeBuilder(HIVE_ON_TEZ_HS2_SUBJECT_TYPE,
    HIVE_ON_TEZ_ENTITY_TYPE, "hive_on_tez_hiveserver2s", NO_ADDITIONAL_ATTRIBUTES, NO_ADDITIONAL_ATTRIBUTES, BUILT_IN)
    .setName("HIVE_ON_TEZ_HIVESERVER2")
    .buildAndRegister();

  /**
   * Same pattern as the Hive on Tez params, with RELEASE_RANGE_SINCE_CDH5_7_0.
   */
  public static final RoleTypeMonitorParams HIVE_EXEC_HS2S_HEALTHY_MONITOR_PARAMS =
    new RoleTypeMonitorParams("HIVESERVER2", "hive_exec_hiveserver2s_healthy_thresholds",
                              "HIVE_EXEC_HIVESERVER2S_HEALTHY", 99.0, 51.0, Constants.RELEASE_RANGE_SINCE_CDH5_7_0);
  /**
   * Reuses the scratch directory config key under a distinct id.
   */
  public static final RoleDirectoryFreeSpaceMonitorParams HIVE_EXEC_HS2_EXEC_LOCAL_SCRATCH_DIRECTORY_FREE_SPACE_PARAMS =
    new RoleDirectoryFreeSpaceMonitorParams("HIVE_EXEC_HS2_EXEC_LOCAL_SCRATCH_DIRECTORY_FREE_SPACE",
      "config.hive.server2.hiveserver2_exec_local_scratchdir", "hiveserver2_exec_local_scratchdir", false,
                                            Constants.RELEASE_RANGE_SINCE_CDH5_7_0);
  /**
   * Reuses the downloaded resources config key under a distinct id.
   */
  public static final RoleDirectoryFreeSpaceMonitorParams HIVE_EXEC_HS2_DOWNLOADED_RESOURCES_DIRECTORY_FREE_SPACE_PARAMS =
    new RoleDirectoryFreeSpaceMonitorParams("HIVE_EXEC_HS2_DOWNLOADED_RESOURCES_DIRECTORY_FREE_SPACE",
      "config.hive.server2.hiveserver2_downloaded_resources_dir", "hiveserver2_downloaded_resources_dir", false,
                                            Constants.RELEASE_RANGE_SINCE_CDH5_7_0);

  /**
   * Tracks and monitors HIVESERVER2 under service type HIVE_EXEC.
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

  /**
   * Aggregate name "hive_execs".
   */
  public static final TimeSeriesEntityType HIVE_EXEC_ENTITY_TYPE = 
      buildBuiltInServiceTimeSeriesEntityType(HIVE_EXEC_SUBJECT_TYPE);

  /**
   * Role type HIVESERVER2 under service HIVE_EXEC.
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
   * Same setName override as the Hive on Tez server, giving it the name HIVE_EXEC_HIVESERVER2.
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
   * Monitors HIVESERVER2 under HIVE_LLAP with RELEASE_RANGE_SINCE_CDH7_0_0.
   */
  public static final RoleTypeMonitorParams HIVE_LLAP_HIVESERVER2S_HEALTHY_MONITOR_PARAMS
    = new RoleTypeMonitorParams("HIVESERVER2", "hive_llap_hiveserver2s_healthy_thresholds",
      "HIVE_LLAP_HIVESERVER2S_HEALTHY", 99.0, 51.0, Constants.RELEASE_RANGE_SINCE_CDH7_0_0);

  /**
   * Reuses the scratch directory config key under a distinct id.
   */
  public static final RoleDirectoryFreeSpaceMonitorParams HIVE_LLAP_HS2_EXEC_LOCAL_SCRATCH_DIRECTORY_FREE_SPACE_PARAMS =
    new RoleDirectoryFreeSpaceMonitorParams("HIVE_LLAP_HS2_EXEC_LOCAL_SCRATCH_DIRECTORY_FREE_SPACE",
      "config.hive.server2.hiveserver2_exec_local_scratchdir", "hiveserver2_exec_local_scratchdir", false,
      Constants.RELEASE_RANGE_SINCE_CDH7_0_0);
  /**
   * Reuses the downloaded resources config key under a distinct id.
   */
  public static final RoleDirectoryFreeSpaceMonitorParams HIVE_LLAP_HS2_DOWNLOADED_RESOURCES_DIRECTORY_FREE_SPACE_PARAMS=
    new RoleDirectoryFreeSpaceMonitorParams("HIVE_LLAP_HS2_DOWNLOADED_RESOURCES_DIRECTORY_FREE_SPACE",
      "config.hive.server2.hiveserver2_downloaded_resources_dir", "hiveserver2_downloaded_resources_dir", false,
      Constants.RELEASE_RANGE_SINCE_CDH7_0_0);

  /**
   * Tracks HIVESERVER2 and LLAPPROXY; the first is monitored through role type params, the second
   * as a singleton role.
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

  /**
   * Aggregate name "hive_llaps".
   */
  public static final TimeSeriesEntityType HIVE_LLAP_ENTITY_TYPE =
    buildBuiltInServiceTimeSeriesEntityType(HIVE_LLAP_SUBJECT_TYPE);

  /**
   * Enables the pause duration check.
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

  /**
   * Aggregate name "llapproxys".
   */
  public static final TimeSeriesEntityType HIVE_LLAP_LLAPPROXY_ENTITY_TYPE =
    buildBuiltInRoleTimeSeriesEntityType(HIVE_LLAP_LLAPPROXY_SUBJECT_TYPE, HIVE_LLAP_ENTITY_TYPE);

  /**
   * Role type HIVESERVER2 under service HIVE_LLAP.
   */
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
   * Same setName override, giving the name HIVE_LLAP_HIVESERVER2.
   */
  public static final TimeSeriesEntityType HIVE_LLAP_HS2_ENTITY_TYPE = roleTimeSeriesEntityTypeBuilder(HIVE_LLAP_HS2_SUBJECT_TYPE,
    HIVE_LLAP_ENTITY_TYPE, "hive_llap_hiveserver2s", NO_ADDITIONAL_ATTRIBUTES, NO_ADDITIONAL_ATTRIBUTES, BUILT_IN)
    .setName("HIVE_LLAP_HIVESERVER2")
    .buildAndRegister();

  ///////////////////////////////////////////////////////////////////////////////////////////
  // Hue
  ///////////////////////////////////////////////////////////////////////////////////////////

  public static final SingletonRoleMonitorParams HUE_JOBSUBD_MONITOR_PARAMS =
      new SingletonRoleMonitorParams("JOBSUBD", "hue_jobsubd_health_enabled", null, true,
          Constants.RELEASE_RANGE_SINCE_CDH5);
  /**
   * Role type HUE_SERVER.
   */
  public static final RoleTypeMonitorParams HUE_HUE_SERVERS_HEALTHY_MONITOR_PARAMS =
      new RoleTypeMonitorParams("HUE_SERVER", "hue_hue_servers_healthy_thresholds", "HUE_HUE_SERVERS_HEALTHY", 99.0, 51.0,
          Constants.RELEASE_RANGE_SINCE_CDH5);
  /**
   * Role type KT_RENEWER.
   */
  public static final RoleTypeMonitorParams HUE_KT_RENEWERS_HEALTHY_MONITOR_PARAMS =
      new RoleTypeMonitorParams("KT_RENEWER", "hue_kt_renewers_healthy_thresholds", "HUE_KT_RENEWERS_HEALTHY", 99.0, 51.0,
          Constants.RELEASE_RANGE_SINCE_CDH5);
  /**
   * Uses RELEASE_RANGE_SINCE_CDH5_5_0, matching HUE_LOAD_BALANCER_SUBJECT_TYPE's range.
   */
  public static final RoleTypeMonitorParams HUE_LOAD_BALANCER_HEALTHY_MONITOR_PARAMS =
      new RoleTypeMonitorParams("HUE_LOAD_BALANCER", "hue_load_balancer_healthy_thresholds", "HUE_LOAD_BALANCER_HEALTHY", 99.0, 51.0,
          Constants.RELEASE_RANGE_SINCE_CDH5_5_0);

  /**
   * Tracks and monitors three role types through the params above.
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
   * Aggregate name "hues".
   */
  public static final TimeSeriesEntityType HUE_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(HUE_SUBJECT_TYPE);

  /**
   * Enables the web metrics check.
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
   * Aggregate name "hue_servers".
   */
  public static final TimeSeriesEntityType HUE_SERVER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(HUE_SERVER_SUBJECT_TYPE, HUE_ENTITY_TYPE);

  /**
   * Sets only log and heap dump directories.
   */
  public static final SubjectType KT_RENEWER_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.ROLE)
      .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
      .setHealthTestPrefix("KT_RENEWER")
      .setAssociatedServiceType("HUE")
      .setAssociatedRoleType("KT_RENEWER")
      .setLogDirectoryName("kt_renewer_log_dir")
      .setHeapDumpDirectoryName("oom_heap_dump_dir")
      .buildAndRegister();

  /**
   * Aggregate name "kt_renewers".
   */
  public static final TimeSeriesEntityType KT_RENEWER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(KT_RENEWER_SUBJECT_TYPE, HUE_ENTITY_TYPE);

  /**
   * Uses the later range shared with its monitor params.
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

  /**
   * Aggregate name "hue_load_balancers".
   */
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
   * Tracks and monitors SENTRY_SERVER.
   */
  public static final SubjectType SENTRY_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.SERVICE)
      .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
      .setHealthTestPrefix("SENTRY")
      .setAssociatedServiceType("SENTRY")
      .setTrackedRoleTypes(ImmutableSet.of("SENTRY_SERVER"))
      .setMonitoredRoleTypes(ImmutableSet.of(SENTRY_SENTRY_SERVER_MONITOR_PARAMS))
      .buildAndRegister();

  /**
   * Aggregate name "sentrys".
   */
  public static final TimeSeriesEntityType SENTRY_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(SENTRY_SUBJECT_TYPE);

  /**
   * Sets only log and heap dump directories.
   */
  public static final SubjectType SENTRY_SERVER_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.ROLE)
      .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
      .setHealthTestPrefix("SENTRY_SERVER")
      .setAssociatedServiceType("SENTRY")
      .setAssociatedRoleType("SENTRY_SERVER")
      .setLogDirectoryName("sentry_server_log_dir")
      .setHeapDumpDirectoryName("oom_heap_dump_dir")
      .buildAndRegister();

  /**
   * Aggregate name "sentry_servers".
   */
  public static final TimeSeriesEntityType SENTRY_SERVER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(SENTRY_SERVER_SUBJECT_TYPE, SENTRY_ENTITY_TYPE);

  ///////////////////////////////////////////////////////////////////////////////////////////
  // Sqoop
  ///////////////////////////////////////////////////////////////////////////////////////////

  public static final SingletonRoleMonitorParams SQOOP_SQOOP_SERVER_MONITOR_PARAMS =
      new SingletonRoleMonitorParams("SQOOP_SERVER", "sqoop_sqoop_server_health_enabled",
          Constants.RELEASE_RANGE_SINCE_CDH5);

  /**
   * Tracks SQOOP_SERVER and monitors it as a singleton role.
   */
  public static final SubjectType SQOOP_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.SERVICE)
      .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
      .setHealthTestPrefix("SQOOP")
      .setAssociatedServiceType("SQOOP")
      .setTrackedRoleTypes(ImmutableSet.of("SQOOP_SERVER"))
      .setMonitoredSingletonRoles(ImmutableSet.of(SQOOP_SQOOP_SERVER_MONITOR_PARAMS))
      .buildAndRegister();

  /**
   * Aggregate name "sqoops".
   */
  public static final TimeSeriesEntityType SQOOP_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(SQOOP_SUBJECT_TYPE);

  /**
   * Sets only log and heap dump directories.
   */
  public static final SubjectType SQOOP_SERVER_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.ROLE)
      .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
      .setHealthTestPrefix("SQOOP_SERVER")
      .setAssociatedServiceType("SQOOP")
      .setAssociatedRoleType("SQOOP_SERVER")
      .setLogDirectoryName("sqoop_log_dir")
      .setHeapDumpDirectoryName("oom_heap_dump_dir")
      .buildAndRegister();

  /**
   * Aggregate name "sqoop_servers".
   */
  public static final TimeSeriesEntityType SQOOP_SERVER_ENTITY_TYPE =
      buildBuiltInRoleTimeSeriesEntityType(SQOOP_SERVER_SUBJECT_TYPE, SQOOP_ENTITY_TYPE);

  ///////////////////////////////////////////////////////////////////////////////////////////
  // Solr
  ///////////////////////////////////////////////////////////////////////////////////////////

  public static final RoleTypeMonitorParams SOLR_SERVERS_HEALTHY_MONITOR_PARAMS =
      new RoleTypeMonitorParams("SOLR_SERVER", "solr_solr_servers_healthy_thresholds",
          "SOLR_SOLR_SERVERS_HEALTHY", 95.0, 90.0, Constants.RELEASE_RANGE_SINCE_CDH5);

  /**
   * Monitors SOLR_SERVER health and lists no tracked role types.
   */
  public static final SubjectType SOLR_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.SERVICE)
      .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
      .setHealthTestPrefix("SOLR")
      .setAssociatedServiceType("SOLR")
      .setMonitoredRoleTypes(ImmutableSet.of(SOLR_SERVERS_HEALTHY_MONITOR_PARAMS))
      .buildAndRegister();

  /**
   * Aggregate name "solrs"; parent of SOLR_COLLECTION_ENTITY_TYPE.
   */
  public static final TimeSeriesEntityType SOLR_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(SOLR_SUBJECT_TYPE);

  /**
   * Enables web metrics and GC duration checks.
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

  /**
   * Aggregate name "solr_servers".
   */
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
   * Case-sensitive; a name component of the shard and replica types.
   */
  public static final TimeSeriesAttribute SOLR_SHARD_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("solrShardName")
          .setValueCaseSensitive(true)
          .buildAndRegister();

  /**
   * Case-sensitive; last name component of SOLR_REPLICA_ENTITY_TYPE.
   */
  public static final TimeSeriesAttribute SOLR_REPLICA_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
          .setAttributeName("solrReplicaName")
          .setValueCaseSensitive(true)
          .buildAndRegister();

  /**
   * Named by service and collection name under SOLR_ENTITY_TYPE, and has the linkable flag set.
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
   * Adds the shard name to the collection's name components, with the collection type as parent.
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
   * Adds the replica name to the shard's name components; role name is mutable, so it is not part
   * of the replica name.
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
   * Monitors HBASE_INDEXER health under service type KS_INDEXER.
   */
  public static final SubjectType KEYSTORE_INDEXER_SUBJECT_TYPE = new SubjectType.Builder()
      .setType(SubjectType.Type.SERVICE)
      .setApplicableVersions(Constants.RELEASE_RANGE_SINCE_CDH5)
      .setHealthTestPrefix("KS_INDEXER")
      .setAssociatedServiceType("KS_INDEXER")
      .setMonitoredRoleTypes(ImmutableSet.of(HBASE_INDEXERS_HEALTHY_MONITOR_PARAMS))
      .buildAndRegister();

  /**
   * Aggregate name "ks_indexers".
   */
  public static final TimeSeriesEntityType KEYSTORE_INDEXER_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(KEYSTORE_INDEXER_SUBJECT_TYPE);

  /**
   * Role type HBASE_INDEXER under service KS_INDEXER, with health test prefix HBASE_INDEXER.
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
   * Aggregate name "hbase_indexers".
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
   * The last service entity type; CORE_SUBJECT_TYPE sets no tracked or monitored roles, and the
   * derived aggregate name is "core_settingss".
   */
  public static final TimeSeriesEntityType CORE_ENTITY_TYPE =
      buildBuiltInServiceTimeSeriesEntityType(CORE_SUBJECT_TYPE);
}
