/*
 * Fixed test entity whose name is its id in decimal, and whose attributes and type are derived
 * from an optional role type and service type.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * A simple entity implementation for the unit tests.
 */
public class SimpleTsEntity implements TimeSeriesMetadataStore.TimeSeriesEntity {
  private final long id;
  private final String name;
  private final String roleType;
  private final String serviceType;

  public SimpleTsEntity(long id) {
   this(id, null, null);
  }

  public SimpleTsEntity(long id, String roleType, String serviceType) {
    this.id = id;
    this.name = Long.toString(id);
    this.roleType = roleType;
    this.serviceType = serviceType;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public long getId() {
    return id;
  }

  @Override
  public Map<String, String> getAttributes() {
    // Role type gates everything: without it the service type is dropped too, so new
    // SimpleTsEntity(7) has the name "7" and no attributes.
    if (roleType == null) {
      return ImmutableMap.of();
    }
    // With a role type but no service type, only the role attribute is returned.
    if (serviceType == null) {
      return ImmutableMap.of(
          MonitoringTypes.ROLE_TYPE_ATTRIBUTE.toString(), roleType);
    }
    return ImmutableMap.of(
        MonitoringTypes.ROLE_TYPE_ATTRIBUTE.toString(), roleType,
        MonitoringTypes.SERVICE_TYPE_ATTRIBUTE.toString(), serviceType);
  }

  @Override
  public TimeSeriesEntityType getType() {
    // Passes the service type first; both values are null when the one-argument constructor was
    // used.
    return TimeSeriesEntityType.fromRoleType(serviceType, roleType);
  }
}
