/*
 * Keeps the whole model in sorted maps keyed by cluster id, service name and host id, along with
 * zipped client configs per service, feature flags and config defaults split by release, and
 * answers config lookups over them. Roles live inside their services, and hosts only hold role
 * names. addService, addHost and addRole keep those names linked whether the host or the service
 * is added first. Each lookup tries the values stored on the entity and then falls back to the
 * defaults, and getConfig sends a health test subject to the host, role or service lookup
 * according to its subject type. Adders that name a service or role throw IllegalArgumentException
 * when it isn't there yet, so a service must be added before its roles, groups and config values.
 */
package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.YarnCounterDescription;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.RangeMap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * The mutable descriptor: what the management server sends (see {@link AbstractDescriptorFragment})
 * and what tests build. Config values are looked up on the entity first (role, then its role
 * config group), then in the defaults for its type and release.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class ScmDescriptor implements ReadOnlyScmDescriptor {
  private SortedMap<Long, ClusterDescriptor> clusters = Maps.newTreeMap();
  private SortedMap<String, ServiceDescriptor> services = Maps.newTreeMap();
  private SortedMap<String, HostDescriptor> hosts = Maps.newTreeMap();
  /**
   * Zipped client configs by service name, stored and returned as given.
   */
  private SortedMap<String, byte[]> clientConfigs = Maps.newTreeMap();
  /** Service type, config name: value by release. */
  private Map<String, SortedMap<String, RangeMap<Release, String>>> serviceConfigDefaults =
      Maps.newTreeMap();
  /** Service type, role type, config name: value by release. */
  private Map<String, SortedMap<String, SortedMap<String, RangeMap<Release, String>>>>
      roleConfigDefaults = Maps.newTreeMap();
  /**
   * Host defaults are flat, with no split by release, unlike the service and role defaults.
   */
  private SortedMap<String, String> hostConfigDefaults = Maps.newTreeMap();
  private Set<ProductState.Feature> features = Sets.newTreeSet();
  /**
   * Starts null, so getYarnCounterDescriptions can return null.
   */
  private List<YarnCounterDescription> yarnCounterDescriptions;

  public ScmDescriptor() {
  }

  @Override
  public SortedMap<Long, ClusterDescriptor> getClusters() {
    return clusters;
  }

  @Override
  public SortedMap<String, ServiceDescriptor> getServices() {
    return services;
  }

  @Override
  public SortedMap<String, HostDescriptor> getHosts() {
    return hosts;
  }

  public void addCluster(ClusterDescriptor cluster) {
    // A cluster whose id is already present replaces the earlier one.
    clusters.put(cluster.getId(), cluster);
  }

  public void addService(ServiceDescriptor service) {
    services.put(service.getName(), service);
    // Links each of the service's roles to its host, but only for hosts already added; addHost
    // covers hosts that come later.
    for (RoleDescriptor role : service.getRoleDescriptors().values()) {
      addRoleToHost(role);
    }
  }

  public void addHost(HostDescriptor host) {
    hosts.put(host.getHostId(), host);
    // Scans every role of every service, so a host added after its services still collects their
    // role names. The cost grows with the total number of roles.
    for (ServiceDescriptor service : services.values()) {
      for (RoleDescriptor role : service.getRoleDescriptors().values()) {
        if (host.getHostId().equals(role.getHostId())) {
          host.getRoles().add(role.getName());
        }
      }
    }
  }

  /** Adds the role to its service, which must be there already. */
  public void addRole(RoleDescriptor role) {
    // Throws IllegalArgumentException if the role's service hasn't been added.
    getService(role.getServiceName()).addRole(role);
    addRoleToHost(role);
  }

  public void addRoleConfigGroup(RoleConfigGroupDescriptor group) {
    getService(group.getServiceName()).addRoleConfigGroup(group);
  }

  /** Sets a service-level config value. */
  public void addConfig(String name, String value, String serviceName) {
    getService(serviceName).getServiceConfigs().put(name, value);
  }

  /** Sets a config value of one role. */
  public void addConfig(String name, String value, String serviceName, String roleName) {
    RoleDescriptor role = getService(serviceName).getRoleDescriptors().get(roleName);
    // An unknown role fails here with a message, rather than with a NullPointerException on the
    // next line.
    Preconditions.checkArgument(role != null, "No role %s in %s", roleName, serviceName);
    role.getConfigs().put(name, value);
  }

  public void addHostConfig(String name, String value, String hostId) {
    HostDescriptor host = hosts.get(hostId);
    Preconditions.checkArgument(host != null, "No host %s", hostId);
    host.getConfigs().put(name, value);
  }

  /** Sets the principal of a role, as the role's config value under name. */
  public void addKerberosPrincipal(String name, String principal, String serviceName,
      String roleName) {
    // Runs first, so a missing service or role throws before the principal is recorded and both
    // maps stay unchanged.
    addConfig(name, principal, serviceName, roleName);
    getService(serviceName).getRolePrincipals().put(roleName, principal);
  }

  public void addClientConfigForService(String serviceName, byte[] zippedConfigs) {
    clientConfigs.put(serviceName, zippedConfigs);
  }

  @Override
  public byte[] getClientConfigForService(String serviceName) {
    return clientConfigs.get(serviceName);
  }

  @Override
  public Set<ProductState.Feature> getFeatures() {
    return features;
  }

  @Override
  public List<YarnCounterDescription> getYarnCounterDescriptions() {
    return yarnCounterDescriptions;
  }

  public Map<String, SortedMap<String, SortedMap<String, RangeMap<Release, String>>>>
      getRoleConfigDefaults() {
    return roleConfigDefaults;
  }

  @Override
  public String getConfigForService(String serviceName, String serviceType, Release version,
      String configName) {
    // A value stored on the service shadows the default; containsKey makes the check independent
    // of the stored value. A missing service or config falls back to the defaults for serviceType
    // at version.
    ServiceDescriptor service = services.get(serviceName);
    if (service != null && service.getServiceConfigs().containsKey(configName)) {
      return service.getServiceConfigs().get(configName);
    }
    return defaultValue(serviceConfigDefaults.get(serviceType), version, configName);
  }

  @Override
  public String getConfigForRole(String roleName, String roleType, Release version,
      String configName) {
    // When the role belongs to a service, that service's type picks the defaults. Otherwise the
    // first service type, in sorted order, whose defaults list roleType is used. For example, a
    // role "dn9" that is in no service, with roleType DATANODE listed only under HDFS, gets HDFS's
    // DATANODE default. If nothing matches, the result is null.
    ServiceDescriptor service = findServiceOfRole(roleName);
    if (service != null) {
      return getConfigForRole(roleName, service.getServiceType(), roleType, version, configName);
    }
    for (Map.Entry<String, SortedMap<String, SortedMap<String, RangeMap<Release, String>>>> e :
        roleConfigDefaults.entrySet()) {
      if (e.getValue().containsKey(roleType)) {
        return getConfigForRole(roleName, e.getKey(), roleType, version, configName);
      }
    }
    return null;
  }

  @Override
  public String getConfigForRole(String roleName, String serviceType, String roleType,
      Release version, String configName) {
    // Lookup order is the role's own value, then its role config group's value, then the defaults
    // for the given serviceType and roleType at version. A role that is in no service goes
    // straight to the defaults.
    ServiceDescriptor service = findServiceOfRole(roleName);
    if (service != null) {
      RoleDescriptor role = service.getRoleDescriptors().get(roleName);
      if (role.getConfigs().containsKey(configName)) {
        return role.getConfigs().get(configName);
      }
      RoleConfigGroupDescriptor group =
          service.getRoleConfigGroups().get(role.getRoleConfigGroupName());
      if (group != null && group.getConfigs().containsKey(configName)) {
        return group.getConfigs().get(configName);
      }
    }
    SortedMap<String, SortedMap<String, RangeMap<Release, String>>> byRoleType =
        roleConfigDefaults.get(serviceType);
    return defaultValue(byRoleType == null ? null : byRoleType.get(roleType), version, configName);
  }

  @Override
  public String getConfigForHost(String hostId, String configName) {
    HostDescriptor host = hosts.get(hostId);
    if (host != null && host.getConfigs().containsKey(configName)) {
      return host.getConfigs().get(configName);
    }
    // With no such host, or no value on the host, the lookup falls back to the flat host defaults.
    return hostConfigDefaults.get(configName);
  }

  @Override
  public String getConfig(HealthTestSubject subject, String configName) {
    return getConfig(this, subject, configName);
  }

  static String getConfig(ReadOnlyConfigDescriptor config, HealthTestSubject subject,
      String configName) {
    // Checked in the order host, role, service; a subject of none of these kinds gets null. It
    // takes any ReadOnlyConfigDescriptor, so the same routing works for other implementations of
    // that interface.
    SubjectType type = subject.getSubjectType();
    if (type.isHostSubjectType()) {
      return config.getConfigForHost(subject.getConfigKey(), configName);
    } else if (type.isRoleSubjectType()) {
      return config.getConfigForRole(subject.getConfigKey(), type.getAssociatedServiceType(),
          type.getAssociatedRoleType(), subject.getVersion(), configName);
    } else if (type.isServiceSubjectType()) {
      return config.getConfigForService(subject.getConfigKey(), type.getAssociatedServiceType(),
          subject.getVersion(), configName);
    }
    return null;
  }

  /** The role of that name in any service of the descriptor, or null. */
  static ReadOnlyRoleDescriptor findRole(ReadOnlyScmDescriptor descriptor, String roleName) {
    // Returns the first match in the services' iteration order, so a role name used in two
    // services resolves to only one of them.
    for (ReadOnlyServiceDescriptor service : descriptor.getServices().values()) {
      ReadOnlyRoleDescriptor role = service.getRoles().get(roleName);
      if (role != null) {
        return role;
      }
    }
    return null;
  }

  private ServiceDescriptor findServiceOfRole(String roleName) {
    // services is a TreeMap, so the first service by name that has the role wins; the scan is
    // linear in the number of services.
    for (ServiceDescriptor service : services.values()) {
      if (service.getRoles().containsKey(roleName)) {
        return service;
      }
    }
    return null;
  }

  private ServiceDescriptor getService(String serviceName) {
    ServiceDescriptor service = services.get(serviceName);
    Preconditions.checkArgument(service != null, "No service %s", serviceName);
    return service;
  }

  private void addRoleToHost(RoleDescriptor role) {
    // A role with no host id, or whose host hasn't been added yet, is skipped here; addHost links
    // it later.
    HostDescriptor host = role.getHostId() == null ? null : hosts.get(role.getHostId());
    if (host != null) {
      host.getRoles().add(role.getName());
    }
  }

  private static String defaultValue(Map<String, RangeMap<Release, String>> defaults,
      Release version, String configName) {
    // Null comes back when the type has no defaults, the config has none, or version is null.
    // RangeMap.get returns the value of the range that holds version. For example, with the range
    // [5.0, 6.0) mapped to "8020", version 5.4 gives "8020" and version 6.0 gives null.
    RangeMap<Release, String> byRelease = defaults == null ? null : defaults.get(configName);
    if (byRelease == null || version == null) {
      return null;
    }
    return byRelease.get(version);
  }
}
