/*
 * Lists time-series attribute names, each with its string form and flags for user-generated and
 * internal values. A static block indexes the constants by upper-cased string form, which
 * fromString and isAttributeNameReferringToEntityType use for case-insensitive lookup, collects
 * the user-generated names, and ties the role type, service type and category attributes to their
 * allowed entity type sets.
 */
package com.wellerix.cmon;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

/**
 * enum of supported attributes
 */
public enum TimeSeriesAttributeName {
  ROLE_TYPE("roleType", false, false),
  SERVICE_TYPE("serviceType", false, false),
  CATEGORY("category", false, false),
  ENTITY_NAME("entityName", false, false),
  DISPLAY_NAME("displayName", true, false),
  CLUSTER_ID("clusterId", false, false),
  SERVICE_NAME("serviceName", false, false),
  HOST_ID("hostId", false, false),
  HOSTNAME("hostname", true, false),
  RACK_ID("rackId", false, false),
  VERSION("version", false, true),
  ROLE_NAME("roleName", false, false),
  SCM_AGENT_PROCESS_DIRECTORY("scmAgentProcessDirectory", true, true),
  SCM_AGENT_PARCEL_DIRECTORY("scmAgentParcelDirectory", true, true),
  SCM_AGENT_LOG_DIRECTORY("scmAgentLogDirectory", true, true),
  LAST_UPDATE_TIME("lastUpdateTime", false, true),
  DEVICE("device", false, false),
  PARTITION("partition", false, false),
  MOUNTPOINT("mountpoint", true, false),
  NETWORK_INTERFACE("iface", false, false),
  FLUME_COMPONENT("componentName", false, false),
  ACTIVE("active", false, false)
  ;

  private static final ImmutableSet<String> USER_GENERATED_ATTRIBUTE_VALUES;

  private static final ImmutableMap<String, TimeSeriesAttributeName> NORMALIZED_ATTRIBUTE_NAMES;

  public static final ImmutableMap<TimeSeriesAttributeName, ImmutableSet<TimeSeriesEntityType>> TIME_SERIES_ENTITY_TYPE_ATTRIBUTE_VALUES;

  static {
    ImmutableMap.Builder<String, TimeSeriesAttributeName> builder = ImmutableMap.builder();
    ImmutableMap.Builder<TimeSeriesAttributeName, ImmutableSet<TimeSeriesEntityType>> staticValuesBuilder = ImmutableMap.builder();
    ImmutableSet.Builder<String> userGeneratedBuilder = ImmutableSet
      .<String>builder();
    for (TimeSeriesAttributeName attrName : TimeSeriesAttributeName.values()) {
      // ImmutableMap.Builder.build rejects duplicate keys, so two attribute strings differing only
      // in letter case would make class initialization fail.
      builder.put(attrName.toString().toUpperCase(), attrName);
      if (attrName.isUserGenerated) {
        userGeneratedBuilder.add(attrName.toString().toUpperCase());
      }
    }
    NORMALIZED_ATTRIBUTE_NAMES = builder.build();
    USER_GENERATED_ATTRIBUTE_VALUES = userGeneratedBuilder.build();

    // Only these three attributes get entries, which is what isAttributeNameReferringToEntityType
    // tests.
    staticValuesBuilder.put(ROLE_TYPE, ImmutableSet.copyOf(TimeSeriesEntityType.getRoleTypes()));
    staticValuesBuilder.put(SERVICE_TYPE, TimeSeriesEntityType.getServiceTypes());
    staticValuesBuilder.put(CATEGORY, ImmutableSet.copyOf(TimeSeriesEntityType.getCategoryTypes()));

    TIME_SERIES_ENTITY_TYPE_ATTRIBUTE_VALUES = staticValuesBuilder.build();
  }

  private final String attributeName;
  private final boolean isUserGenerated;
  private final boolean isInternal;

  TimeSeriesAttributeName(String attributeName, boolean isUserGenerated, boolean isInternalAttribute) {
    Preconditions.checkNotNull(attributeName);
    this.attributeName = attributeName;
    this.isUserGenerated = isUserGenerated;
    this.isInternal = isInternalAttribute;
  }

  @Override
  public String toString() {
    return attributeName;
  }

  public boolean isUserGenerated() {
    return isUserGenerated;
  }

  public boolean isInternal() {
    return isInternal;
  }

  /**
   * Returns null for an unrecognised name rather than throwing.
   */
  public static TimeSeriesAttributeName fromString(String attrName) {
    Preconditions.checkNotNull(attrName);
    return NORMALIZED_ATTRIBUTE_NAMES.get(attrName.toUpperCase());
  }

  /**
   * API for checking whether the specified attribute name is allowed
   * to potentially refer to an entity type.
   *
   * @param attributeName The attribute name
   * @return True if the attribute may refer to an entity type; false otherwise.
   */
  public static boolean isAttributeNameReferringToEntityType(String attributeName) {
    Preconditions.checkNotNull(attributeName);
    TimeSeriesAttributeName tsAttrName = fromString(attributeName);

    if (null == tsAttrName) {
      // this means that this is not a recognized attribute
      return false;
    }
    // True only for roleType, serviceType and category in any letter case; for example
    // "SERVICETYPE" gives true and "hostname" gives false.
    return TIME_SERIES_ENTITY_TYPE_ATTRIBUTE_VALUES.containsKey(tsAttrName);
  }

  public static boolean isAttributeUserGenerated(String attributeName) {
    Preconditions.checkNotNull(attributeName);
    // Looks in the user-generated set directly instead of going through fromString; it is true for
    // displayName, hostname, mountpoint and the three scmAgent directory attributes, in any letter
    // case.
    return USER_GENERATED_ATTRIBUTE_VALUES.contains(attributeName.toUpperCase());
  }

}
