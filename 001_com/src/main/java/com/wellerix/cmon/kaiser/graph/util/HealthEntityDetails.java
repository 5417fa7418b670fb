/*
 * Describes one health entity, a host, service or role, as an immutable JSON record built from a
 * graph node and its health summary. Each node constructor fills the name, health, id and type
 * fields the same way, then fills the location fields its entity kind has by walking from the node
 * to its cluster, service or host nodes, and sets the rest to null. Those null fields are left out
 * of the JSON by the NON_NULL inclusion rule.
 */
package com.wellerix.cmon.kaiser.graph.util;

import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.graph.HostHealthNode;
import com.wellerix.cmon.kaiser.graph.RoleHealthNode;
import com.wellerix.cmon.kaiser.graph.ServiceHealthNode;
import com.google.common.base.Preconditions;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class HealthEntityDetails {
  @JsonProperty
  public final String name;
  @JsonProperty
  public final HealthTestResult.Summary health;
  @JsonProperty
  public final String entityId;
  @JsonProperty
  public final EntityType entityType;

  @JsonProperty
  public final String clusterName;

  @JsonProperty
  public final String serviceName;

  @JsonProperty
  public final String hostName;

  @JsonProperty
  public final String serviceType;

  @JsonProperty
  public final String roleType;

  /**
   * Field-by-field copy that assigns the same references as the original, with no checks on the
   * individual fields.
   */
  public HealthEntityDetails(HealthEntityDetails that) {
    Preconditions.checkNotNull(that);
    this.name = that.name;
    this.health = that.health;
    this.entityId = that.entityId;
    this.entityType = that.entityType;
    this.hostName = that.hostName;
    this.clusterName = that.clusterName;
    this.roleType = that.roleType;
    this.serviceName = that.serviceName;
    this.serviceType = that.serviceType;
  }

  public HealthEntityDetails(HealthTestResult.Summary health, HostHealthNode healthNode) {
    Preconditions.checkNotNull(health);
    Preconditions.checkNotNull(healthNode);
    this.name = healthNode.getDisplayName();
    this.health = health;
    this.entityId = healthNode.getId();
    this.entityType = EntityType.HOST;

    // A host's name and hostName carry the same display name; only the cluster name is reached
    // through another node.
    this.hostName = healthNode.getDisplayName();
    this.clusterName = healthNode.getClusterNode().getDisplayName();

    this.roleType = null;
    this.serviceName = null;
    this.serviceType = null;
  }

  public HealthEntityDetails(HealthTestResult.Summary health, ServiceHealthNode healthNode) {
    Preconditions.checkNotNull(health);
    Preconditions.checkNotNull(healthNode);
    this.name = healthNode.getDisplayName();
    this.health = health;
    this.entityId = healthNode.getId();
    this.entityType = EntityType.SERVICE;

    this.clusterName = healthNode.getClusterNode().getDisplayName();
    // serviceName takes the node id rather than its display name, so for a service it always
    // equals entityId.
    this.serviceName = healthNode.getId();
    this.serviceType = healthNode.getServiceType();

    this.roleType = null;
    this.hostName = null;
  }

  public HealthEntityDetails(HealthTestResult.Summary health, RoleHealthNode healthNode) {
    Preconditions.checkNotNull(health);
    Preconditions.checkNotNull(healthNode);
    this.name = healthNode.getDisplayName();
    this.health = health;
    this.entityId = healthNode.getId();
    this.entityType = EntityType.ROLE;

    // Cluster and service values are read through the role's service node and hostName through its
    // host node, so a role node without a service or host node throws NullPointerException here.
    this.clusterName = healthNode.getServiceNode().getClusterNode().getDisplayName();
    this.serviceName = healthNode.getServiceNode().getId();
    this.serviceType = healthNode.getServiceNode().getServiceType();
    this.roleType = healthNode.getRoleType();
    this.hostName = healthNode.getHostNode().getDisplayName();
  }

  public static enum EntityType {
    HOST,
    ROLE,
    SERVICE
  }
}
