/*
 * Holds an immutable record of one health check result against one entity, written to JSON through
 * Jackson's public field annotations. All three constructors end in the six-argument one, which
 * rejects null for every reference field, so a built instance never has a null reference field;
 * the copy constructor and the node constructor only gather the values it needs.
 */
package com.wellerix.cmon.kaiser.graph.util;

import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.graph.HealthNode;
import com.google.common.base.Preconditions;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * NON_NULL leaves null fields out of the JSON, though the constructor checks keep every reference
 * field here non-null.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class HealthCheckDetails {
  @JsonProperty
  public final String testIdentifier;
  @JsonProperty
  public final String name;
  @JsonProperty
  public final HealthTestResult.Summary health;
  @JsonProperty
  public final boolean suppressed;
  @JsonProperty
  public final String entityId;
  @JsonProperty
  public final HealthEntityDetails.EntityType entityType;

  /**
   * Copies by passing each field back through the checking constructor; a null argument throws
   * NullPointerException as soon as its fields are read.
   */
  public HealthCheckDetails(HealthCheckDetails healthCheckDetails) {
    this(healthCheckDetails.testIdentifier, healthCheckDetails.name,
        healthCheckDetails.health, healthCheckDetails.suppressed,
        healthCheckDetails.entityId, healthCheckDetails.entityType);
  }

  public HealthCheckDetails(String testIdentifier, String name, HealthTestResult.Summary health,
    boolean suppressed, HealthNode healthNode) {
    // Takes the entity id and type from the node; a null node throws NullPointerException on getId
    // before any precondition runs.
    this(testIdentifier, name, health, suppressed, healthNode.getId(), healthNode.getEntityType());
  }

  public HealthCheckDetails(String testIdentifier, String name, HealthTestResult.Summary health,
      boolean suppressed, String entityId, HealthEntityDetails.EntityType entityType){
    Preconditions.checkNotNull(testIdentifier);
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(health);
    Preconditions.checkNotNull(entityId);
    Preconditions.checkNotNull(entityType);
    this.testIdentifier = testIdentifier;
    this.name = name;
    this.health = health;
    this.suppressed = suppressed;
    this.entityId = entityId;
    this.entityType = entityType;
  }
}
