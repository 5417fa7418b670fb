/*
 * Represents one host in the health graph, linked to its cluster and to the roles running on it.
 * Its health summaries and display status are fetched once, at construction, through the accessor
 * for a host-typed subject. Roles are attached afterwards with addRole, and the cluster plus those
 * roles form both its related and owning nodes.
 */
package com.wellerix.cmon.kaiser.graph;

import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.graph.util.HealthEntityDetails;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

public class HostHealthNode extends AbstractHealthNode {
    private final ClusterHealthNode clusterNode;
    /**
     * Keyed by role id, so adding a second role with the same id replaces the first.
     */
    private final Map<String, RoleHealthNode> roleNodes = Maps.newHashMap();

    public HostHealthNode(HealthGraph.HealthAccessor healthAccessor, ClusterHealthNode clusterNode, String hostId, String displayName)
    {
        // Health data is read here, before any field is set, so the static helper builds the
        // subject from the raw id.
        super(hostId, displayName, healthAccessor
                .getHealthTestSummaries(toHealthTestSubject(hostId)), healthAccessor.getDisplayStatus(toHealthTestSubject(hostId)));
        Preconditions.checkNotNull(clusterNode);
        this.clusterNode = clusterNode;
    }

    public ClusterHealthNode getClusterNode() {
        return this.clusterNode;
    }

    public void addRole(RoleHealthNode roleNode) {
        Preconditions.checkNotNull(roleNode);
        this.roleNodes.put(roleNode.getId(), roleNode);
    }

    public Map<String, RoleHealthNode> getRoleNodes() {
        // A read-only view that still reflects later addRole calls.
        return Collections.unmodifiableMap(this.roleNodes);
    }

    private static HealthTestSubject toHealthTestSubject(String id) {
        return new HealthTestSubject(MonitoringTypes.HOST_SUBJECT_TYPE, id, CmReleases.MGMT);
    }

    @Override
    public HealthTestSubject toHealthTestSubject()
    {
        return toHealthTestSubject(getId());
    }

    @Override
    public boolean isDirectlyRelatedNode(HealthNode node)
    {
        Preconditions.checkNotNull(node);

        // containsValue scans all roles and uses the nodes' equals.
        if (this.roleNodes.containsValue(node))
            return true;

        if (this.clusterNode == node) {
            return true;
        }

        return false;
    }

    @Override
    public ImmutableList<HealthNode> getDirectlyRelatedNodes()
    {
        // Cluster comes first, then roles in the map's unspecified order.
        return new ImmutableList.Builder<HealthNode>().add(this.clusterNode).addAll(this.roleNodes.values()).build();
    }

    @Override
    public ImmutableList<HealthNode> getOwningNodes() {
        // A host is treated as owned by everything it relates to: its cluster and every attached
        // role.
        return getDirectlyRelatedNodes();
    }

    @Override
    public HealthEntityDetails.EntityType getEntityType()
    {
        return HealthEntityDetails.EntityType.HOST;
    }
}
