/*
 * Decides which nodes of a health graph a query leaves out: each filter answers skipNode with true
 * to drop a node and false to keep it. AbstractFilter dispatches on the concrete node class to one
 * hook per node kind, and every hook skips by default, so a subclass keeps only the kinds it
 * overrides. The cluster, service and role filters pass the decision up the ownership chain (role
 * to service to cluster), while hosts can be judged by their roles. HealthCheckFilter works on a
 * different axis, keeping any node that carries one of the chosen health checks.
 */
package com.wellerix.cmon.kaiser.graph;

import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSummary;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

public class HealthGraphFilters {

  /**
   * Base for the id-based filters; subclasses override only the hooks they need, and any kind not
   * overridden is always skipped.
   */
  public static abstract class AbstractFilter implements
      HealthGraph.HealthNodeFilter {

    @Override
    public boolean skipNode(HealthNode node) {
      if (node instanceof ClusterHealthNode) {
        return skipClusterNode((ClusterHealthNode) node);
      }
      if (node instanceof ServiceHealthNode) {
        return skipServiceNode((ServiceHealthNode) node);
      }
      if (node instanceof RoleHealthNode) {
        return skipRoleNode((RoleHealthNode) node);
      }
      if (node instanceof HostHealthNode) {
        return skipHostNode((HostHealthNode) node);
      }
      // Only the four node classes above are supported; any other HealthNode makes the filter fail
      // rather than guess.
      throw new UnsupportedOperationException();
    }

    protected boolean skipClusterNode(ClusterHealthNode node) {
      return true;
    }

    protected boolean skipServiceNode(ServiceHealthNode node) {
      return true;
    }

    protected boolean skipRoleNode(RoleHealthNode node) {
      return true;
    }

    protected boolean skipHostNode(HostHealthNode node) {
      return true;
    }

    /**
     * Keeps a host when at least one of its roles is kept; a host with no roles falls through the
     * loop and is skipped.
     */
    protected boolean skipHostNodeBasedOnRoles(HostHealthNode node) {
      for (RoleHealthNode roleNode : node.getRoleNodes().values()) {
        if (!skipRoleNode(roleNode)) {
          return false;
        }
      }
      return true;
    }
  }

  public static class ClusterFilter extends AbstractFilter {

    private final ImmutableSet<String> clusterIds;

    public ClusterFilter(ImmutableSet<String> clusterIds) {
      Preconditions.checkNotNull(clusterIds);
      this.clusterIds = clusterIds;
    }

    @Override
    protected boolean skipClusterNode(ClusterHealthNode node) {
      // Example: with ids {"c1"}, a role whose service belongs to cluster "c1" goes role to
      // service to cluster here, contains is true, so it is kept.
      return !clusterIds.contains(node.getId());
    }

    @Override
    protected boolean skipServiceNode(ServiceHealthNode node) {
      return skipClusterNode(node.getClusterNode());
    }

    @Override
    protected boolean skipRoleNode(RoleHealthNode node) {
      return skipServiceNode(node.getServiceNode());
    }

    @Override
    protected boolean skipHostNode(HostHealthNode node) {
      // Hosts are judged by their own cluster, not by their roles.
      return skipClusterNode(node.getClusterNode());
    }
  }

  public static class ServiceFilter extends AbstractFilter {

    private final ImmutableSet<String> serviceNames;

    public ServiceFilter(ImmutableSet<String> serviceNames) {
      Preconditions.checkNotNull(serviceNames);
      this.serviceNames = serviceNames;
    }

    @Override
    protected boolean skipServiceNode(ServiceHealthNode node) {
      // Cluster nodes keep the default and are always skipped by this filter.
      return !serviceNames.contains(node.getId());
    }

    @Override
    protected boolean skipRoleNode(RoleHealthNode node) {
      return skipServiceNode(node.getServiceNode());
    }

    @Override
    protected boolean skipHostNode(HostHealthNode node) {
      // A host shows up only when it runs a role of a selected service.
      return skipHostNodeBasedOnRoles(node);
    }
  }

  public static class RoleFilter extends AbstractFilter {

    private final ImmutableSet<String> roleNames;

    public RoleFilter(ImmutableSet<String> roleNames) {
      Preconditions.checkNotNull(roleNames);
      this.roleNames = roleNames;
    }

    @Override
    protected boolean skipRoleNode(RoleHealthNode node) {
      return !roleNames.contains(node.getId());
    }

    @Override
    protected boolean skipHostNode(HostHealthNode node) {
      return skipHostNodeBasedOnRoles(node);
    }
  }

  public static class HostFilter extends AbstractFilter {

    private final ImmutableSet<String> hostIds;
    private final boolean includeRoles;

    /**
     * When includeRoles is false, role nodes are always skipped and only matching hosts remain;
     * services and clusters are skipped either way.
     */
    public HostFilter(ImmutableSet<String> hostIds, boolean includeRoles) {
      Preconditions.checkNotNull(hostIds);
      this.hostIds = hostIds;
      this.includeRoles = includeRoles;
    }

    @Override
    protected boolean skipRoleNode(RoleHealthNode node) {
      // A role is kept only with includeRoles set and its host's id in hostIds.
      return includeRoles ? skipHostNode(node.getHostNode()) : true;
    }

    @Override
    protected boolean skipHostNode(HostHealthNode node) {
      return !hostIds.contains(node.getId());
    }
  }

  /**
   * Keeps any node of any kind that has at least one of the given checks; a node with no checks is
   * skipped.
   */
  public static class HealthCheckFilter implements HealthGraph.HealthNodeFilter {

    private final ImmutableSet<String> checks;

    public HealthCheckFilter(ImmutableSet<HealthTestDescriptor> checks) {
      Preconditions.checkNotNull(checks);
      // Descriptors are reduced to unique names so matching compares names, not descriptor
      // objects; duplicate names collapse in the set.
      ImmutableSet.Builder<String> builder = ImmutableSet.builder();
      for (HealthTestDescriptor descriptor : checks) {
        builder.add(descriptor.getUniqueName());
      }
      this.checks = builder.build();
    }

    @Override
    public boolean skipNode(HealthNode node) {
      for (HealthTestSummary checkSummary : node.getChecks()) {
        if (checks.contains(checkSummary.getTestDescriptor().getUniqueName())) {
          return false;
        }
      }
      return true;
    }
  }
}
