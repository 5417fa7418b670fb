package com.wellerix.nav.audit.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The audit events of a service type that has no table of its own in the code: the table that
 * stores them and its columns (the ID column, auto-incremented, among them).
 */
public class AuditEventModel {
  private final String serviceType;
  private final String tableName;
  private final List<AuditEventProperty> properties;

  @JsonCreator
  public AuditEventModel(@JsonProperty("serviceType") String serviceType,
      @JsonProperty("tableName") String tableName,
      @JsonProperty("properties") List<AuditEventProperty> properties) {
    this.serviceType = Preconditions.checkNotNull(serviceType);
    // The table name is stored upper case, whatever case the JSON uses.
    this.tableName = Preconditions.checkNotNull(tableName).toUpperCase();
    // Copied, so later changes to the given list do not reach the model; a null list or element
    // throws.
    this.properties = ImmutableList.copyOf(properties);
  }

  public String getServiceType() {
    return serviceType;
  }

  public String getTableName() {
    return tableName;
  }

  public List<AuditEventProperty> getAllProperties() {
    return properties;
  }
}
