package com.wellerix.cmon;

import com.wellerix.cmf.Constants;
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
 */
public class MonitoringTypes {
  // Empty set for use when constructing time series entity types. If the caller does not define any
  // additional attributes, use this
  public static final Set<TimeSeriesAttribute> NO_ADDITIONAL_ATTRIBUTES = ImmutableSet.of();

  // Passed as the name of the CSD element, to signal that an entity type is built-in.
  private static final String BUILT_IN = null;

  /**
   * Does nothing. Calling it forces this class to load, which runs every buildAndRegister in the
   * static initializers below.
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
    // The service-type name is lowercased and suffixed with "s" to form the aggregate-metrics
    // name. For example, a service type of HDFS gives "hdfss".
    Preconditions.checkNotNull(subjectType);
    // Throws IllegalStateException rather than IllegalArgumentException when given a non-service
    // subject type.
    Preconditions.checkState(subjectType.isServiceSubjectType());
    // Passing BUILT_IN, which is null, as the CSD service name is what marks the registered type
    // as built-in.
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
    // Only csdServiceName may be null. A non-service subject type fails with
    // IllegalStateException.
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(nameForAggregateMetrics);
    Preconditions.checkState(subjectType.isServiceSubjectType());
    Set<TimeSeriesEntityType> parents = Sets.newHashSet();
    // Copies the shared service attributes into a fresh mutable set, so adding VERSION_ATTRIBUTE
    // below leaves SERVICE_ENTITY_TYPE's own set untouched.
    Set<TimeSeriesAttribute> mutableAttributes = Sets.newHashSet(SERVICE_ENTITY_TYPE.getMutableAttributes());
    // A cluster-based service gets CLUSTER_ENTITY_TYPE as its only parent. Any other service has
    // no parent at all and carries a version attribute of its own instead.
    if (subjectType.belongsToCluster()) {
      // The parent of a cluster-based service is just a cluster.
      parents.add(CLUSTER_ENTITY_TYPE);
    } else {
      // For non-cluster-based services, add version attribute.
      mutableAttributes.add(VERSION_ATTRIBUTE);
    }
    // The name, category, name format, immutable attributes and display-name format all come from
    // SERVICE_ENTITY_TYPE. Only the name, aggregate name, CSD name, work-aggregation flag, mutable
    // attributes and parents vary per service.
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
    // The aggregate-metrics name is the lowercased role type plus "s". No extra attributes are
    // added, and the type is registered as built-in.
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

    // Differs from the shorter overload only in letting the caller supply the aggregate-metrics
    // name and the extra attributes. The result is still registered as built-in.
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
    // Every argument except csdServiceName must be non-null. Pass NO_ADDITIONAL_ATTRIBUTES when
    // there are no extra attributes. A non-role subject type fails with IllegalStateException.
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());
    Preconditions.checkNotNull(serviceEntityType);
    Preconditions.checkNotNull(nameForAggregateMetrics);
    Preconditions.checkNotNull(additionalImmutableAttributes);
    Preconditions.checkNotNull(additionalMutableAttributes);
    String roleTypeName = subjectType.getAssociatedRoleType();
    // Built-in role types are named by the bare role type. Custom roles, and every
    // FAILOVERCONTROLLER role, use the full subject type string, because the bare role type alone
    // would give the same name under more than one service.
    if (!subjectType.isBuiltIn()
        || "FAILOVERCONTROLLER".equals(roleTypeName)) {
      // Custom roles and failover controller roles are named after the full subject type, not just the role type
      roleTypeName = subjectType.toString();
    }
    // Add in additional immutable and mutable attributes, specific to this entity type
    Set<TimeSeriesAttribute> immutableAttributes = Sets.newHashSet(ROLE_ENTITY_TYPE.getImmutableAttributes());
    immutableAttributes.addAll(additionalImmutableAttributes);
    Set<TimeSeriesAttribute> mutableAttributes = Sets.newHashSet(ROLE_ENTITY_TYPE.getMutableAttributes());
    mutableAttributes.addAll(additionalMutableAttributes);
    // AssociatedRoleType is always the bare role type, even when the name set above is the full
    // subject type string.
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
    Preconditions.checkNotNull(subjectType);
    // Host is tested first. A subject type that is neither host, role nor service throws, so this
    // method never returns null.
    if (subjectType.isHostSubjectType()) {
      return HOST_ENTITY_TYPE;
    } else if (subjectType.isRoleSubjectType()) {
      // Role and service types are resolved through the TimeSeriesEntityType lookup rather than
      // rebuilt, so they come back as whatever was registered under those names.
      return TimeSeriesEntityType.fromRoleType(
          subjectType.getAssociatedServiceType(), subjectType.getAssociatedRoleType());
    } else if (subjectType.isServiceSubjectType()) {
      return TimeSeriesEntityType.fromServiceType(subjectType.getAssociatedServiceType());
    } else {
      throw new UnsupportedOperationException(
          "Unsupported subject type: " + subjectType.toString());
    }
  }

  /**
   * Returns the SubjectType associated with this entity type, or null if there's none.
   */
  public static SubjectType subjectTypeFromEntityType(TimeSeriesEntityType entityType) {
    // The inverse mapping. Unlike entityTypeFromSubjectType, any other entity type, such as
    // cluster, rack or activity, returns null instead of throwing.
    Preconditions.checkNotNull(entityType);
    // The host check relies on equality with the single registered HOST_ENTITY_TYPE.
    if (HOST_ENTITY_TYPE.equals(entityType)) {
      return HOST_SUBJECT_TYPE;
    } else if (entityType.isRoleType()) {
      return SubjectType.fromRoleType(entityType.getAssociatedServiceType(),
          entityType.getAssociatedRoleType());
    } else if (entityType.isServiceType()) {
      return SubjectType.fromServiceType(entityType.getAssociatedServiceType());
    }
    return null;
  }

  // Basic attributes used to construct time series entity types
  public static final TimeSeriesAttribute ENTITY_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("entityName")
      .buildAndRegister();
  public static final TimeSeriesAttribute CATEGORY_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("category")
      .buildAndRegister();
  public static final TimeSeriesAttribute VERSION_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("version")
      .buildAndRegister();
  public static final TimeSeriesAttribute LAST_UPDATE_TIME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("lastUpdateTime")
      .isHidden(true)
      .buildAndRegister();
  public static final TimeSeriesAttribute ACTIVE_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("active")
      .buildAndRegister();
  public static final TimeSeriesAttribute ROLE_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("roleName")
      .buildAndRegister();
  public static final TimeSeriesAttribute ROLE_TYPE_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("roleType")
      .buildAndRegister();
  public static final TimeSeriesAttribute ROLE_STATE_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("roleState")
      .buildAndRegister();
  /**
   * Case-sensitive attributes keep the case of their values, so two values that differ only in
   * case stay distinct. Attributes without this flag take the builder's default.
   */
  public static final TimeSeriesAttribute ROLE_CONFIG_GROUP_DISPLAY_NAME_ATTRIBUTE =
      new TimeSeriesAttribute.Builder()
      .setAttributeName("roleConfigGroup")
      .setValueCaseSensitive(true)
      .buildAndRegister();
  public static final TimeSeriesAttribute SERVICE_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("serviceName")
      .buildAndRegister();
  /**
   * A display name is mutable and linked to its immutable key, here the service name.
   */
  public static final TimeSeriesAttribute SERVICE_DISPLAY_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("serviceDisplayName")
      .setValueCaseSensitive(true)
      .setCorrespondingImmutableAttribute(SERVICE_NAME_ATTRIBUTE)
      .buildAndRegister();
  public static final TimeSeriesAttribute SERVICE_TYPE_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("serviceType")
      .buildAndRegister();
  public static final TimeSeriesAttribute SERVICE_STATE_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("serviceState")
      .buildAndRegister();
  public static final TimeSeriesAttribute USER_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("userName")
      .setValueCaseSensitive(true)
      .buildAndRegister();
  public static final TimeSeriesAttribute GROUP_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("groupName")
      .setValueCaseSensitive(true)
      .buildAndRegister();
  public static final TimeSeriesAttribute OWNER_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("ownerName")
      .setValueCaseSensitive(true)
      .buildAndRegister();
  public static final TimeSeriesAttribute QUEUE_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("queueName")
      .setValueCaseSensitive(true)
      .buildAndRegister();
  public static final TimeSeriesAttribute POOL_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("poolName")
      .setValueCaseSensitive(true)
      .buildAndRegister();
  public static final TimeSeriesAttribute PATH_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("path")
      .setValueCaseSensitive(true)
      .buildAndRegister();
  // Indicates whether an entity has expired
  public static final TimeSeriesAttribute EXPIRED_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("expired")
      .buildAndRegister();

  public static final TimeSeriesAttribute CLUSTER_ID_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("clusterId")
      .buildAndRegister();
  public static final TimeSeriesAttribute CLUSTER_NAME_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("clusterName")
      .buildAndRegister();
  /**
   * The cluster display name is mutable and tied to the immutable cluster id.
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
   * The rack id is case-sensitive. RACK_ENTITY_TYPE and HOST_ENTITY_TYPE both read it, so it must
   * be declared before both.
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
   * The hostname is mutable and case-sensitive, and is tied to the immutable host id. Role and
   * network-interface display names also use it.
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
   * Activity and attempt types carry no name format or attributes here, only a category, an
   * aggregate name and a VERY_LARGE cardinality.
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
   * Registered under the name "interface". The alias lets "iface" resolve to this same attribute.
   */
  public static final TimeSeriesAttribute INTERFACE_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      // "iface" is accepted as an alias of "interface".
      .setAttributeName("interface")
      .setAliases(ImmutableList.of("iface"))
      .buildAndRegister();

  /**
   * A network interface is named by two required parts, host id then interface, so the same
   * interface name on different hosts gives distinct entities.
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
   * DEVICE_ATTRIBUTE and LOGICAL_PARTITION_ATTRIBUTE are registered here, but no entity type in
   * this class uses them.
   */
  public static final TimeSeriesAttribute DEVICE_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("device")
      .buildAndRegister();

  public static final TimeSeriesAttribute LOGICAL_PARTITION_ATTRIBUTE = new TimeSeriesAttribute.Builder()
      .setAttributeName("logicalPartition")
      .buildAndRegister();
}
