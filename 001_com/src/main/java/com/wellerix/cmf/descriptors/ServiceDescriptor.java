/*
 * Holds the mutable description of one service: identity, cluster, status flags, service config
 * values, role principals, and its roles and role config groups. Each map is sorted by name. An
 * instance comes either from the full constructor or from Builder, which fills a private empty
 * instance field by field. Roles and groups are then added one at a time and must name this
 * service, and roles link to groups by group name, which getRoleConfigDisplayNameFromRole follows.
 * Jackson reads and writes the fields directly and ignores getters and setters.
 */
package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * Mutable service of an {@link ScmDescriptor}: its roles, role config groups, service-level config
 * values and the Kerberos principals of its roles.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class ServiceDescriptor implements ReadOnlyServiceDescriptor {
  private String name;
  private String displayName;
  private String serviceType;
  private Release serviceVersion;
  /**
   * Boxed, so a Builder instance keeps null here until setClusterId is called; the public
   * constructor always sets it.
   */
  private Long clusterId;
  private String clusterName;
  /**
   * Builder instances start at UNKNOWN and FRESH, while the public constructor overwrites both
   * with whatever it is passed.
   */
  private ServiceState configuredStatus = ServiceState.UNKNOWN;
  private ConfigStalenessStatus configStalenessStatus = ConfigStalenessStatus.FRESH;
  private boolean inActualMaintenanceMode;
  private boolean inEffectiveMaintenanceMode;
  private boolean badClientConfigs;
  /**
   * All four maps are sorted by key, so iteration and serialized order follow the names.
   */
  private SortedMap<String, String> serviceConfigs = Maps.newTreeMap();
  private SortedMap<String, String> rolePrincipals = Maps.newTreeMap();
  private SortedMap<String, RoleConfigGroupDescriptor> roleConfigGroups = Maps.newTreeMap();
  private SortedMap<String, RoleDescriptor> roles = Maps.newTreeMap();

  private ServiceDescriptor() {
  }

  public ServiceDescriptor(String name, String displayName, String serviceType,
      Release serviceVersion, long clusterId, String clusterName, ServiceState configuredStatus,
      ConfigStalenessStatus configStalenessStatus, boolean inActualMaintenanceMode,
      boolean inEffectiveMaintenanceMode) {
    // Name, type and version must be non-null; display name and cluster name may be null.
    this.name = Preconditions.checkNotNull(name);
    this.displayName = displayName;
    this.serviceType = Preconditions.checkNotNull(serviceType);
    this.serviceVersion = Preconditions.checkNotNull(serviceVersion);
    this.clusterId = clusterId;
    this.clusterName = clusterName;
    this.configuredStatus = configuredStatus;
    this.configStalenessStatus = configStalenessStatus;
    this.inActualMaintenanceMode = inActualMaintenanceMode;
    this.inEffectiveMaintenanceMode = inEffectiveMaintenanceMode;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getDisplayName() {
    // Falls back to the name only when no display name was given; an empty display name is
    // returned as is.
    return displayName == null ? name : displayName;
  }

  @Override
  public String getServiceType() {
    return serviceType;
  }

  @Override
  public Release getServiceVersion() {
    return serviceVersion;
  }

  public void setServiceVersion(Release serviceVersion) {
    this.serviceVersion = Preconditions.checkNotNull(serviceVersion);
  }

  @Override
  public Long getClusterId() {
    return clusterId;
  }

  @Override
  public String getClusterName() {
    return clusterName;
  }

  @Override
  public Map<String, ReadOnlyRoleDescriptor> getRoles() {
    // A read-only view over the live map, so roles added later show through it.
    return Collections.<String, ReadOnlyRoleDescriptor>unmodifiableMap(roles);
  }

  /**
   * Package-level access to the live map; changes here alter the roles this service reports.
   */
  SortedMap<String, RoleDescriptor> getRoleDescriptors() {
    return roles;
  }

  @Override
  public String getRoleConfigDisplayNameFromRole(String roleName) {
    // Returns null when the role is unknown or when its group name matches no added group, for
    // example a role whose group was never passed to addRoleConfigGroup.
    RoleDescriptor role = roles.get(roleName);
    RoleConfigGroupDescriptor group =
        role == null ? null : roleConfigGroups.get(role.getRoleConfigGroupName());
    return group == null ? null : group.getDisplayName();
  }

  public void addRole(RoleDescriptor role) {
    // Refuses a role whose service name differs, using the role name as the message; a second role
    // of the same name replaces the first.
    Preconditions.checkArgument(name.equals(role.getServiceName()), role.getName());
    roles.put(role.getName(), role);
  }

  SortedMap<String, RoleConfigGroupDescriptor> getRoleConfigGroups() {
    return roleConfigGroups;
  }

  public void addRoleConfigGroup(RoleConfigGroupDescriptor group) {
    // Same rule as addRole: groups of other services are refused, and a same-named group replaces
    // the earlier one.
    Preconditions.checkArgument(name.equals(group.getServiceName()), group.getName());
    roleConfigGroups.put(group.getName(), group);
  }

  public SortedMap<String, String> getServiceConfigs() {
    return serviceConfigs;
  }

  public void setServiceConfigs(SortedMap<String, String> serviceConfigs) {
    // Stores the given map itself, not a copy; null is refused.
    this.serviceConfigs = Preconditions.checkNotNull(serviceConfigs);
  }

  /** Kerberos principals of the service's roles, by role name. */
  SortedMap<String, String> getRolePrincipals() {
    return rolePrincipals;
  }

  public void setRolePrincipals(SortedMap<String, String> rolePrincipals) {
    this.rolePrincipals = Preconditions.checkNotNull(rolePrincipals);
  }

  @Override
  public ServiceState getConfiguredStatus() {
    return configuredStatus;
  }

  public void setConfiguredStatus(ServiceState configuredStatus) {
    this.configuredStatus = Preconditions.checkNotNull(configuredStatus);
  }

  @Override
  public ConfigStalenessStatus getConfigStalenessStatus() {
    return configStalenessStatus;
  }

  @Override
  public boolean isConfigStale() {
    // Any status other than FRESH counts as stale.
    return configStalenessStatus != ConfigStalenessStatus.FRESH;
  }

  @Override
  public boolean isInActualMaintenanceMode() {
    return inActualMaintenanceMode;
  }

  @Override
  public boolean isInEffectiveMaintenanceMode() {
    return inEffectiveMaintenanceMode;
  }

  @Override
  public boolean hasBadClientConfigs() {
    return badClientConfigs;
  }

  public void setBadClientConfigs(boolean badClientConfigs) {
    this.badClientConfigs = badClientConfigs;
  }

  @Override
  public String toString() {
    return name;
  }

  public static class Builder {
    /**
     * The instance under construction; build hands out this same object each time, so setters
     * called after build still change it.
     */
    private final ServiceDescriptor service = new ServiceDescriptor();

    public Builder(String name, String displayName, String serviceType, Release serviceVersion) {
      service.name = Preconditions.checkNotNull(name);
      service.displayName = displayName;
      service.serviceType = Preconditions.checkNotNull(serviceType);
      service.serviceVersion = Preconditions.checkNotNull(serviceVersion);
    }

    public Builder setClusterId(long clusterId) {
      service.clusterId = clusterId;
      return this;
    }

    public Builder setClusterName(String clusterName) {
      service.clusterName = clusterName;
      return this;
    }

    public Builder setConfiguredStatus(ServiceState configuredStatus) {
      service.setConfiguredStatus(configuredStatus);
      return this;
    }

    public ServiceDescriptor build() {
      return service;
    }
  }
}
