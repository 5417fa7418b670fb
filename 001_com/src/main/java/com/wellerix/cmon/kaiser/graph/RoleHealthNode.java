/*
 * Represents one role in the health graph, tied to the service that owns it and the host it runs
 * on. Its health subject is built from the service's type and version plus this role's type and
 * name, and is looked up through the accessor once during construction. The service and host links
 * are fixed after construction; the role does not add itself to either, so a caller must call
 * addRole on them.
 */
package com.wellerix.cmon.kaiser.graph;

import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.graph.util.HealthEntityDetails;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

public class RoleHealthNode extends AbstractHealthNode {
    private final ServiceHealthNode serviceNode;
    private final HostHealthNode hostNode;
    private final String roleType;

    public RoleHealthNode(HealthGraph.HealthAccessor healthAccessor, ServiceHealthNode serviceNode, HostHealthNode hostNode, String roleName, String displayName, String roleType)
    {
        // The subject is built twice with the same arguments, once for the summaries and once for
        // the display status.
        super(roleName, displayName, 
                healthAccessor.getHealthTestSummaries(toHealthTestSubject(serviceNode.getServiceType(), roleType, roleName, serviceNode.getVersion())),
                healthAccessor.getDisplayStatus(toHealthTestSubject(serviceNode.getServiceType(), roleType, roleName, serviceNode.getVersion())));
        Preconditions.checkNotNull(serviceNode);
        Preconditions.checkNotNull(hostNode);
        this.serviceNode = serviceNode;
        this.hostNode = hostNode;
        this.roleType = roleType;
    }

    public ServiceHealthNode getServiceNode()
    {
        return this.serviceNode;
    }

    public HostHealthNode getHostNode() {
        return this.hostNode;
    }

    public String getRoleType() {
        return this.roleType;
    }

    /**
     * Subject type depends on the pair of service type and role type, not on the role type alone.
     */
    private static HealthTestSubject toHealthTestSubject(String serviceType, String roleType, String id, Release version)
    {
        return new HealthTestSubject(SubjectType.fromRoleType(serviceType, roleType), id, version);
    }

    @Override
    public HealthTestSubject toHealthTestSubject()
    {
        // Version and service type are taken from the service node each time, so they always match
        // the owning service.
        return toHealthTestSubject(this.serviceNode.getServiceType(), getRoleType(), 
                getId(), this.serviceNode.getVersion());
    }

    @Override
    public boolean isDirectlyRelatedNode(HealthNode node)
    {
        Preconditions.checkNotNull(node);

        // All checks compare by reference, so only the very node objects linked here match.
        if (this.hostNode == node) {
            return true;
        }

        if (this.serviceNode == node) {
            return true;
        }

        // The service's cluster counts as related here, although getDirectlyRelatedNodes lists
        // only host and service.
        if (this.serviceNode.getClusterNode() == node) {
            return true;
        }
        return false;
    }

    @Override
    public ImmutableList<HealthNode> getDirectlyRelatedNodes()
    {
        // Order is host first, then service.
        return new ImmutableList.Builder<HealthNode>().add(this.hostNode).add(this.serviceNode)
                .build();
    }

    @Override
    public ImmutableList<HealthNode> getOwningNodes()
    {
        // Only the service owns a role; the host merely relates to it.
        return new ImmutableList.Builder<HealthNode>().add(this.serviceNode).build();
    }

    @Override
    public HealthEntityDetails.EntityType getEntityType()
    {
        return HealthEntityDetails.EntityType.ROLE;
    }
}
