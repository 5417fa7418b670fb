/*
 * Represents one service in the health graph, tied to its cluster and holding the roles that
 * belong to it. Its service type and release version shape the health subject, and those same
 * values feed the subjects of its roles through the getters. Health summaries and display status
 * are fetched once during construction, and roles are attached afterwards with addRole.
 */
package com.wellerix.cmon.kaiser.graph;

import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.graph.util.HealthEntityDetails;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

public class ServiceHealthNode extends AbstractHealthNode
{
  private final ClusterHealthNode clusterNode;
  /**
   * Keyed by role id; a repeated id replaces the earlier role, and getRoleNodes exposes it
   * read-only but live.
   */
  private final Map<String, RoleHealthNode> roleNodes = Maps.newHashMap();
  private final String serviceType;
  private final Release version;

  public ServiceHealthNode(HealthGraph.HealthAccessor healthAccessor, ClusterHealthNode clusterNode, String serviceName, String displayName, String serviceType, Release version)
  {
    // Fields are not yet set while super runs, so the subject comes from the constructor arguments
    // through the static helper.
    super(serviceName, displayName, healthAccessor
      .getHealthTestSummaries(toHealthTestSubject(serviceType, serviceName, version)), healthAccessor.getDisplayStatus(toHealthTestSubject(serviceType, serviceName, version)));
    Preconditions.checkNotNull(clusterNode);
    this.clusterNode = clusterNode;
    this.serviceType = serviceType;
    this.version = version;
  }

  public ClusterHealthNode getClusterNode() {
    return this.clusterNode;
  }

  public void addRole(RoleHealthNode roleNode) {
    Preconditions.checkNotNull(roleNode);
    this.roleNodes.put(roleNode.getId(), roleNode);
  }

  public Map<String, RoleHealthNode> getRoleNodes() {
    return Collections.unmodifiableMap(this.roleNodes);
  }

  public String getServiceType() {
    return this.serviceType;
  }

  public Release getVersion() {
    return this.version;
  }

  private static HealthTestSubject toHealthTestSubject(String serviceType, String id, Release version) {
    // Subject type is derived from the service type alone, unlike roles, which also need the role
    // type.
    return new HealthTestSubject(SubjectType.fromServiceType(serviceType), id, version);
  }

  @Override
  public HealthTestSubject toHealthTestSubject()
  {
    return toHealthTestSubject(getServiceType(), getId(), getVersion());
  }

  @Override
  public boolean isDirectlyRelatedNode(HealthNode node)
  {
    Preconditions.checkNotNull(node);

    // Matches a node equal to one of this service's roles, or its cluster by reference.
    if (this.roleNodes.containsValue(node)) {
      return true;
    }

    if (this.clusterNode == node) {
      return true;
    }

    return false;
  }

  @Override
  public ImmutableList<HealthNode>getDirectlyRelatedNodes()
  {
    // Cluster first, then roles in unspecified map order.
    return new ImmutableList.Builder<HealthNode>().add(this.clusterNode).addAll(this.roleNodes.values()).build();
  }

  @Override
  public ImmutableList<HealthNode> getOwningNodes()
  {
    // Only the cluster owns a service; its roles are related but not owners.
    return new ImmutableList.Builder<HealthNode>().add(this.clusterNode).build();
  }

  @Override
  public HealthEntityDetails.EntityType getEntityType()
  {
    return HealthEntityDetails.EntityType.SERVICE;
  }
}
