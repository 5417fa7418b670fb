package com.wellerix.cmon.kaiser.graph;

import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HealthTestSummary;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents the health graph for current health test data.
 * <p/>
 * This class is not thread-safe!
 */
public class HealthGraph {
    /** The set of cluster nodes in the graph. */
    private final Map<String, ClusterHealthNode> clusterNodes = Maps.newHashMap();

    /** The name of the management service cluster. */
    public static final String MGMT_CLUSTER_NAME = "__MGMT_CLUSTER_NAME__";

    /**
     * The display name for the management service as
     * a separate entry below clusters on a health graph.
     */
    public static final String MGMT_CLUSTER_DISPLAY_NAME = "Cloudera Management Services";

    /**
     * A function that executes custom logic for every health node in the graph.
     */
    public interface HealthNodeFunction {
        /**
         * Called for every node in the health graph.
         *
         * @param node  The node to process
         */
        void processNode(HealthNode node);
    }

    /**
     * Interface that drives the health graph construction in a lazy and generic way.
     */
    public interface HealthAccessor {

        /**
         * Returns the latest non-expired health test summaries for the given subject.
         */
        ImmutableList<HealthTestSummary> getHealthTestSummaries(HealthTestSubject subject);

        /**
         * Returns the corresponding display status for a given health test subject.
         */
        DisplayStatus getDisplayStatus(HealthTestSubject subject);
    }

    public interface ClusterInfo {
        String getName();

        String getDisplayName();
    }

    public interface ServiceInfo {
        String getClusterName();

        String getServiceName();

        String getDisplayName();

        String getServiceType();

        Release getVersion();
    }

    public interface HostInfo {
        String getClusterName();

        String getHostId();

        String getHostname();
    }

    public interface RoleInfo {
        String getServiceName();

        String getHostId();

        String getRoleName();

        String getDisplayName();

        String getRoleType();
    }

    public interface HealthNodeFilter {

        /**
         * Returns whether the given node should not be processed.
         *
         * @param node  The node to check
         * @return      <code>true</code> to skip the node
         */
        boolean skipNode(HealthNode node);
    }

    /**
     * Visits every node with no filter.
     */
    public void compute(HealthNodeFunction function) {
        Preconditions.checkNotNull(function);
        compute(function, Lists.<HealthNodeFilter>newArrayList());
    }

    /**
     * Perform a graph traversal and apply the given function on every node in the graph.
     *
     * @param function       The function to execute
     * @param disabledNodes  Filters selecting the nodes the function is not applied to
     */
    public void compute(HealthNodeFunction function, List<HealthNodeFilter> disabledNodes) {
        Preconditions.checkNotNull(function);
        Preconditions.checkNotNull(disabledNodes);

        // Each cluster is visited first, then its hosts, then each service followed by its roles.
        // A skipped node does not skip its children.
        for (ClusterHealthNode cluster : clusterNodes.values()) {
            compute(cluster, function, disabledNodes);
            for (HostHealthNode host : cluster.getHostNodes().values()) {
                compute(host, function, disabledNodes);
            }
            for (ServiceHealthNode service : cluster.getServiceNodes().values()) {
                compute(service, function, disabledNodes);
                for (RoleHealthNode role : service.getRoleNodes().values()) {
                    compute(role, function, disabledNodes);
                }
            }
        }
    }

    /**
     * Applies the given function on the given node unless a filter skips it.
     *
     * @param node           The node to process
     * @param function       The function to push to the node
     * @param disabledNodes  The filters deciding whether to skip the node
     */
    private void compute(HealthNode node, HealthNodeFunction function, List<HealthNodeFilter> disabledNodes) {
        for (HealthNodeFilter filter : disabledNodes) {
            // The first filter that skips the node stops processing; with no filters every node is
            // processed.
            if (filter.skipNode(node)) {
                return;
            }
        }
        function.processNode(node);
    }

    /**
     * Use this method for any name from DB to be put in a health graph node! The name can be
     * null because of the management service not being on a cluster.
     */
    private static String safeGetClusterName(String name) {
        if (name == null) {
            // A null name maps to the management cluster, so hosts and services outside any
            // cluster can still find a node.
            return MGMT_CLUSTER_NAME;
        }
        return name;
    }

    /**
     * Instances come only from create.
     */
    private HealthGraph() {
    }

    /**
     * Creates a health graph based on the given information.
     *
     * @param clusters       Iterator to the clusters to process
     * @param services       Iterator to the services to process
     * @param roles          Iterator to the roles to process
     * @param hosts          Iterator to the hosts to process
     * @param healthAccessor The accessor to health data
     * @return The newly created health graph
     */
    public static HealthGraph create(Iterator<ClusterInfo> clusters,
                                     Iterator<ServiceInfo> services,
                                     Iterator<RoleInfo> roles,
                                     Iterator<HostInfo> hosts,
                                     HealthAccessor healthAccessor) {

        Preconditions.checkNotNull(clusters);
        Preconditions.checkNotNull(services);
        Preconditions.checkNotNull(roles);
        Preconditions.checkNotNull(hosts);
        Preconditions.checkNotNull(healthAccessor);

        HealthGraph graph = new HealthGraph();

        // A repeated cluster name replaces the earlier node.
        while (clusters.hasNext()) {
            ClusterInfo cluster = clusters.next();
            ClusterHealthNode clusterNode = new ClusterHealthNode(
                    graph,
                    safeGetClusterName(cluster.getName()),
                    cluster.getDisplayName());
            graph.clusterNodes.put(clusterNode.getId(), clusterNode);
        }

        // Ensures a management cluster always exists before hosts and services are attached, since
        // those with a null cluster name look it up.
        if (!graph.clusterNodes.containsKey(MGMT_CLUSTER_NAME)) {
            // Add a cloudera management services node if the graph doesn't have one
            ClusterHealthNode clusterNode = new ClusterHealthNode(
                    graph, MGMT_CLUSTER_NAME, MGMT_CLUSTER_DISPLAY_NAME);
            graph.clusterNodes.put(clusterNode.getId(), clusterNode);
        }

        // Hosts and services are attached before roles because role placement looks both up. A
        // cluster name with no matching node fails here with a NullPointerException.
        while (hosts.hasNext()) {
            HostInfo host = hosts.next();
            ClusterHealthNode clusterNode = graph.clusterNodes.get(safeGetClusterName(host.getClusterName()));
            HostHealthNode hostNode = new HostHealthNode(healthAccessor,
                    clusterNode,
                    host.getHostId(),
                    host.getHostname());

            clusterNode.addHost(hostNode);
        }

        while (services.hasNext()) {
            ServiceInfo service = services.next();
            ClusterHealthNode clusterNode = graph.clusterNodes.get(safeGetClusterName(service.getClusterName()));
            ServiceHealthNode serviceNode = new ServiceHealthNode(healthAccessor,
                    clusterNode,
                    service.getServiceName(),
                    service.getDisplayName(),
                    service.getServiceType(),
                    service.getVersion());

            clusterNode.addService(serviceNode);
        }

        while (roles.hasNext()) {
            RoleInfo role = roles.next();
            // Host and service are found by searching all clusters; the first match wins if IDs
            // repeat across clusters.
            HostHealthNode hostNode = graph.getHostNode(role.getHostId());
            ServiceHealthNode serviceNode = graph.getServiceNode(role.getServiceName());

            // Roles of unknown services or unknown hosts are dropped.
            if (serviceNode == null || hostNode == null) {
                // No service or host could be found for this role, we can't add it to the graph
                continue;
            }

            RoleHealthNode roleNode = new RoleHealthNode(healthAccessor,
                    serviceNode,
                    hostNode,
                    role.getRoleName(),
                    role.getDisplayName(),
                    role.getRoleType());

            serviceNode.addRole(roleNode);
            hostNode.addRole(roleNode);
        }

        return graph;
    }

    /**
     * Loops through all the hosts to find the node with the matching ID.
     *
     * @return  The host node or <code>null</code> if no host with such ID can be found
     */
    private HostHealthNode getHostNode(String hostId) {
        Preconditions.checkNotNull(hostId);
        for (ClusterHealthNode cluster : clusterNodes.values()) {
            HostHealthNode host = cluster.getHostNodes().get(hostId);
            if (host != null) {
                return host;
            }
        }
        return null;
    }

    /**
     * Loops through all the services to find the node with the matching name.
     *
     * @return  The service node or <code>null</code> if no service with such name can be found
     */
    private ServiceHealthNode getServiceNode(String serviceName) {
        Preconditions.checkNotNull(serviceName);
        for (ClusterHealthNode cluster : clusterNodes.values()) {
            ServiceHealthNode service = cluster.getServiceNodes().get(serviceName);
            if (service != null) {
                return service;
            }
        }
        return null;
    }
}
