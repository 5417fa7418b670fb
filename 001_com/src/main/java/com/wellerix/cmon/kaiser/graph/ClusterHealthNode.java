package com.wellerix.cmon.kaiser.graph;

import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HealthTestSummary;
import com.wellerix.cmon.kaiser.graph.util.HealthEntityDetails;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

/**
 * A node representing a cluster on a health graph.
 */
public class ClusterHealthNode extends AbstractHealthNode {
    /**
     * Clusters carry no checks of their own and start with the NONE status.
     */
    private final HealthGraph graph;

    /**
     * Keyed by node ID; adding a node with an existing ID replaces the earlier one.
     */
    private final Map<String, ServiceHealthNode> serviceNodes = Maps.newHashMap();
    private final Map<String, HostHealthNode> hostNodes = Maps.newHashMap();

    /**
     * Constructor.
     */
    public ClusterHealthNode(HealthGraph graph, String name, String displayName) {
        super(name, displayName, ImmutableList.<HealthTestSummary>of(), DisplayStatus.NONE);
        Preconditions.checkNotNull(graph);
        this.graph = graph;
    }

    public HealthGraph getGraph() {
        return graph;
    }

    /**
     * Registers a service node for this cluster node.
     */
    public void addService(ServiceHealthNode serviceNode) {
        Preconditions.checkNotNull(serviceNode);
        serviceNodes.put(serviceNode.getId(), serviceNode);
    }

    /**
     * Returns the map of service ID to service nodes for this cluster
     * in an unmodifiable map. The recommended way to use this map is using the {@link Map#values()}
     * if you need to get to the service nodes.
     */
    public Map<String, ServiceHealthNode> getServiceNodes() {
        // A read-only view that still reflects later additions.
        return Collections.unmodifiableMap(serviceNodes);
    }

    /**
     * Registers a host node for this cluster node.
     */
    public void addHost(HostHealthNode hostNode) {
        Preconditions.checkNotNull(hostNode);
        hostNodes.put(hostNode.getId(), hostNode);
    }

    /**
     * Returns the map of host ID to host nodes for this cluster
     * in an unmodifiable map.
     */
    public Map<String, HostHealthNode> getHostNodes() {
        return Collections.unmodifiableMap(hostNodes);
    }

    @Override
    public HealthTestSubject toHealthTestSubject() {
        // There are no health checks for cluster nodes
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isDirectlyRelatedNode(HealthNode node) {
        Preconditions.checkNotNull(node);
        // Uses value lookup, which scans every service and then every host.
        if (serviceNodes.containsValue(node)) {
            return true;
        }
        if (hostNodes.containsValue(node)) {
            return true;
        }

        return false;
    }

    @Override
    public HealthEntityDetails.EntityType getEntityType() {
        // Clusters have no entity type; callers must handle null.
        return null;
    }

    @Override
    public ImmutableList<HealthNode> getDirectlyRelatedNodes() {
        return new ImmutableList.Builder<HealthNode>()
                .addAll(serviceNodes.values())
                .addAll(hostNodes.values())
                .build();
    }

    @Override
    public ImmutableList<HealthNode> getOwningNodes() {
        // Clusters are top level and have no owners.
        return new ImmutableList.Builder<HealthNode>().build();
    }

}
