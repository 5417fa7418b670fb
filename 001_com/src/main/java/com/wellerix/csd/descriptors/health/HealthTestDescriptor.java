/*
 * Abstract base of the health tests in a service descriptor, read from JSON by Jackson: the "type"
 * property picks the concrete subclass, and the shared name, label and description are then filled
 * through the plain setters.
 */
package com.wellerix.csd.descriptors.health;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A health test a service descriptor declares. Its "type" in the SDL names the kind of test.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
    // For example, {"type": "entityStatus", ...} is read as an EntityStatusHealthTestDescriptor.
    @JsonSubTypes.Type(value = EntityMetricHealthTestDescriptor.class, name = "entityMetric"),
    @JsonSubTypes.Type(value = EntityStatusHealthTestDescriptor.class, name = "entityStatus")})
public abstract class HealthTestDescriptor {
  private String name;
  private String label;
  private String description;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
