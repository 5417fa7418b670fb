/*
 * Wraps a ReadOnlyScmDescriptor and answers monitor-side questions by combining its maps with its
 * config lookups. A role finds its service by service name and its host by host id, and its config
 * is read with that service's type and release. Task settings go through derived(), which finds
 * the management service through its single SERVICEMONITOR role and checks the named safety valve
 * before the service config. Web and RPC addresses first try a per-role derived value and then
 * fall back to the host name plus a port config. The lazily built roles map is the only state kept
 * between calls; everything else is recomputed on each call.
 */
package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.service.HadoopConfParser;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.YarnCounterDescription;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.SubjectRecordId;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.config.NameNodeConfigs;
import com.wellerix.enterprise.config.SMONDerivedConfigs;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonValue;
import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Read-only view of a descriptor with the lookups the monitors derive from it: roles by type,
 * hosts of roles, HDFS nameservices, the URLs of the roles' web servers, and the settings of the
 * service monitor's tasks. Those are derived configs (names from {@link
 * com.wellerix.enterprise.config.SMONDerivedConfigs}): config values of the service monitor's
 * management service, which a key of its safety valve (a Hadoop XML snippet, named by the
 * caller) overrides. It serialises to the JSON of the wrapped descriptor.
 */
public class ReadOnlyScmDescriptorPlus implements ReadOnlyScmDescriptor, ReadOnlyConfigDescriptorPlus {
  /**
   * The service type that findMgmtServiceSingletonRole looks for, and through it every derived
   * setting.
   */
  public static final String MGMT_SERVICE_TYPE = "MGMT";
  /**
   * Joins a service name and a nameservice into a time-series name, e.g. "hdfs1" and "ns1" give
   * "hdfs1:ns1".
   */
  static final String NAMESERVICE_SEPARATOR = ":";
  /** The nameservice of NameNodes that are in none; its time-series name is the service's. */
  public static final String NO_NAMESERVICE = "__internal__no_nameservice__";
  /**
   * The role config holding a NameNode's nameservice; an unset or blank value maps to
   * NO_NAMESERVICE.
   */
  static final String NAMESERVICE_CONFIG = "dfs_federation_namenode_nameservice";

  /**
   * Never null, as the constructor checks.
   */
  private final ReadOnlyScmDescriptor descriptor;
  /** The roles by name, made on first use: a view is made after its descriptor is complete. */
  private volatile Map<String, ReadOnlyRoleDescriptor> roles;

  public ReadOnlyScmDescriptorPlus(ReadOnlyScmDescriptor descriptor) {
    this.descriptor = Preconditions.checkNotNull(descriptor);
  }

  @JsonValue
  ReadOnlyScmDescriptor getDescriptor() {
    return descriptor;
  }

  // ---- the model

  @Override
  public Map<Long, ReadOnlyClusterDescriptor> getClusters() {
    // The unmodifiable wrapper stops callers from changing the model through this view, and it
    // lets the wildcard value type be returned as the plain interface type.
    return Collections.unmodifiableMap(descriptor.getClusters());
  }

  @Override
  public Map<String, ReadOnlyServiceDescriptor> getServices() {
    return Collections.unmodifiableMap(descriptor.getServices());
  }

  @Override
  public Map<String, ReadOnlyHostDescriptor> getHosts() {
    return Collections.unmodifiableMap(descriptor.getHosts());
  }

  /** All roles of all services, by role name. */
  public Map<String, ReadOnlyRoleDescriptor> getRoles() {
    // The volatile field is read once into a local so the null check and the return use the same
    // reference. Two threads may both build the map, each from the same descriptor, and the last
    // write wins.
    Map<String, ReadOnlyRoleDescriptor> ret = roles;
    if (ret == null) {
      ret = Maps.newHashMap();
      for (ReadOnlyServiceDescriptor service : descriptor.getServices().values()) {
        // If two services have a role of the same name, the one from the service iterated later
        // replaces the earlier one.
        ret.putAll(service.getRoles());
      }
      // The map is wrapped before it is published, so the cached map cannot be altered by callers.
      ret = Collections.unmodifiableMap(ret);
      roles = ret;
    }
    return ret;
  }

  @Override
  public byte[] getClientConfigForService(String serviceName) {
    return descriptor.getClientConfigForService(serviceName);
  }

  @Override
  public Set<ProductState.Feature> getFeatures() {
    return descriptor.getFeatures();
  }

  /** Whether the management server's license allows the feature. */
  public boolean hasFeature(ProductState.Feature feature) {
    return getFeatures().contains(feature);
  }

  /** The descriptor's YARN application counters, else the default ones. */
  @Override
  public List<YarnCounterDescription> getYarnCounterDescriptions() {
    List<YarnCounterDescription> ret = descriptor.getYarnCounterDescriptions();
    // Only null selects the defaults; an empty list from the descriptor is returned as is.
    return ret != null ? ret : YarnCounterDescription.getDefaultCounterDescriptions();
  }

  public ReadOnlyServiceDescriptor getService(ReadOnlyRoleDescriptor role) {
    // Null when the role's service is not in the model; several callers below pass this null on.
    return descriptor.getServices().get(role.getServiceName());
  }

  public String getServiceType(ReadOnlyRoleDescriptor role) {
    ReadOnlyServiceDescriptor service = getService(role);
    return service == null ? null : service.getServiceType();
  }

  public ReadOnlyServiceDescriptor findServiceForRoleName(String roleName) {
    ReadOnlyRoleDescriptor role = getRoles().get(roleName);
    return role == null ? null : getService(role);
  }

  public ReadOnlyHostDescriptor getHost(ReadOnlyRoleDescriptor role) {
    // A role without a host id gives null without any map lookup.
    return role.getHostId() == null ? null : descriptor.getHosts().get(role.getHostId());
  }

  public String getHostname(ReadOnlyRoleDescriptor role) {
    ReadOnlyHostDescriptor host = getHost(role);
    return host == null ? null : host.getName();
  }

  public String getHostnameForRole(ReadOnlyRoleDescriptor role) {
    return getHostname(role);
  }

  public String getIpForRole(ReadOnlyRoleDescriptor role) {
    ReadOnlyHostDescriptor host = getHost(role);
    return host == null ? null : host.getIpAddress();
  }

  /** The release of the role's service. */
  public Release getVersion(ReadOnlyRoleDescriptor role) {
    // Precondition: the role's service is in the model, because getService returns null otherwise.
    return getService(role).getServiceVersion();
  }

  /** The major release of the role's service. */
  public long getVersionForRole(ReadOnlyRoleDescriptor role) {
    return getVersion(role).major();
  }

  public boolean isActiveServiceOrNameService(String name) {
    // A plain service name matches at once, e.g. "hdfs1".
    if (descriptor.getServices().containsKey(name)) {
      return true;
    }
    if (!isServiceNameHDFSNameServiceFormat(name)) {
      return false;
    }
    // For e.g. "hdfs1:ns1", the service is "hdfs1", and the name is active only if one of that
    // service's NameNodes is configured with nameservice "ns1".
    String serviceName = getServiceNameForNameServiceTSIDName(name);
    ReadOnlyServiceDescriptor service = descriptor.getServices().get(serviceName);
    return service != null
        && getNameServices(service).contains(deconstructNameServiceTSIDName(serviceName, name));
  }

  /** Whether a cluster of that id or name is in the descriptor. */
  public boolean isActiveCluster(String cluster) {
    for (ReadOnlyClusterDescriptor c : descriptor.getClusters().values()) {
      // The cluster matches either by its id as a decimal string or by its name, e.g. "7" matches
      // the cluster with id 7.
      if (cluster.equals(String.valueOf(c.getId())) || cluster.equals(c.getName())) {
        return true;
      }
    }
    return false;
  }

  public boolean isActiveRack(String rackId) {
    for (ReadOnlyHostDescriptor host : descriptor.getHosts().values()) {
      // rackId must not be null; hosts without a rack never match.
      if (rackId.equals(host.getRackId())) {
        return true;
      }
    }
    return false;
  }

  /** The role of that type of the management service, or null. */
  public ReadOnlyRoleDescriptor findMgmtServiceSingletonRole(String roleType) {
    // Services are visited in map order, and the first management service with exactly one role of
    // that type wins.
    for (ReadOnlyServiceDescriptor service : descriptor.getServices().values()) {
      if (MGMT_SERVICE_TYPE.equals(service.getServiceType())) {
        ReadOnlyRoleDescriptor role = findSingletonRole(service, roleType);
        if (role != null) {
          return role;
        }
      }
    }
    return null;
  }

  /** The only role of that type in the service; null when there is none or more than one. */
  public ReadOnlyRoleDescriptor findSingletonRole(ReadOnlyServiceDescriptor service,
      String roleType) {
    Collection<ReadOnlyRoleDescriptor> roles = getRolesByType(service, roleType);
    // Requires exactly one match: two roles of the type are as much a miss as none.
    return roles.size() == 1 ? roles.iterator().next() : null;
  }

  public static Collection<ReadOnlyRoleDescriptor> getRolesByType(
      ReadOnlyServiceDescriptor service, String roleType) {
    // Builds a fresh list on each call; roleType must not be null, since equals is called on it.
    List<ReadOnlyRoleDescriptor> roles = Lists.newArrayList();
    for (ReadOnlyRoleDescriptor role : service.getRoles().values()) {
      if (roleType.equals(role.getRoleType())) {
        roles.add(role);
      }
    }
    return roles;
  }

  /** The roles of that type whose configured state is a running one. */
  public static Collection<ReadOnlyRoleDescriptor> getRunningRolesByType(
      ReadOnlyServiceDescriptor service, String roleType) {
    List<ReadOnlyRoleDescriptor> roles = Lists.newArrayList();
    for (ReadOnlyRoleDescriptor role : getRolesByType(service, roleType)) {
      // Filters on the configured state, not on the process state the role reports.
      if (RoleState.RUNNING_ROLE_STATES.contains(role.getConfiguredStatus())) {
        roles.add(role);
      }
    }
    return roles;
  }

  /**
   * The running services of that type whose major release is the given one; a version of 0 or
   * less matches every release.
   */
  public Collection<ReadOnlyServiceDescriptor> getRunningServicesByTypeAndVersion(
      String serviceType, long version) {
    List<ReadOnlyServiceDescriptor> services = Lists.newArrayList();
    for (ReadOnlyServiceDescriptor service : descriptor.getServices().values()) {
      // A match needs the same type, a configured state that generates metrics, and either version
      // <= 0 or an equal major release; e.g. version 5 matches only services whose major release
      // is 5.
      if (serviceType.equals(service.getServiceType())
          && service.getConfiguredStatus().generatesMetrics()
          && (version <= 0 || service.getServiceVersion().major() == version)) {
        services.add(service);
      }
    }
    return services;
  }

  /** Seconds since the role's process started, -1 when the start is unknown. */
  public static long getUptimeSeconds(ReadOnlyRoleDescriptor role) {
    return getUptimeSeconds(role.getStartTimeMs(), new Instant());
  }

  /** Seconds from the role's start to now, -1 when the start is unknown. */
  public static long getUptimeSeconds(long roleStartTimeMs, Instant now) {
    // A negative start time is the "unknown" marker, so -1 is returned.
    if (roleStartTimeMs < 0) {
      return -1L;
    }
    // getStandardSeconds drops the fraction: a start at 1000 ms and now at 62500 ms give 61500 ms,
    // which is 61 s.
    return new Duration(roleStartTimeMs, now.getMillis()).getStandardSeconds();
  }

  /**
   * Whether the role started less than the tolerance ago; the tolerance is the role's config value
   * of that name in minutes, or defaultMinutes.
   */
  public boolean inStartupTolerance(ReadOnlyRoleDescriptor role, String toleranceConfigName,
      long defaultMinutes) {
    // An unknown start time never counts as being within the tolerance.
    if (role.getStartTimeMs() < 0) {
      return false;
    }
    // An unset or non-numeric config falls back to defaultMinutes.
    long minutes = safeGetLong(role, toleranceConfigName, defaultMinutes);
    // With a start at 10:00 and 5 minutes of tolerance, this is true until 10:05.
    return new Instant(role.getStartTimeMs()).plus(Duration.standardMinutes(minutes))
        .isAfterNow();
  }

  // ---- config values

  @Override
  public String getConfigForService(String serviceName, String serviceType, Release version,
      String configName) {
    return descriptor.getConfigForService(serviceName, serviceType, version, configName);
  }

  @Override
  public String getConfigForService(String serviceName, String serviceType, Release version,
      String configName, String defaultValue) {
    String value = getConfigForService(serviceName, serviceType, version, configName);
    return value == null ? defaultValue : value;
  }

  @Override
  public String getConfigForRole(String roleName, String roleType, Release version,
      String configName) {
    return descriptor.getConfigForRole(roleName, roleType, version, configName);
  }

  @Override
  public String getConfigForRole(String roleName, String serviceType, String roleType,
      Release version, String configName) {
    return descriptor.getConfigForRole(roleName, serviceType, roleType, version, configName);
  }

  /** As getConfigForRole with the release of the role's service, if the major release matches. */
  public String getConfigForRole(String roleName, String roleType, long majorVersion,
      String configName) {
    ReadOnlyServiceDescriptor service = findServiceForRoleName(roleName);
    // An unknown role, or a service whose major release differs (e.g. release 6 when 5 is asked
    // for), passes a null release to the descriptor.
    Release version = service != null && service.getServiceVersion().major() == majorVersion
        ? service.getServiceVersion() : null;
    return getConfigForRole(roleName, roleType, version, configName);
  }

  @Override
  public String getConfigForHost(String hostId, String configName) {
    return descriptor.getConfigForHost(hostId, configName);
  }

  @Override
  public String getConfig(HealthTestSubject subject, String configName) {
    return descriptor.getConfig(subject, configName);
  }

  @Override
  public String getConfigForHostOfRoleOrHost(HealthTestSubject subject, String configName) {
    // Passes this view, so the lookups are not guarded and exceptions reach the caller, unlike in
    // ReadOnlyConfigDescriptorPlusImpl.
    return ReadOnlyConfigDescriptorPlusImpl.getConfigForHostOfRoleOrHost(this, subject,
        configName);
  }

  @Override
  public boolean isSuppressed(HealthTestSubject subject, HealthTestDescriptor testDescriptor) {
    // The suppression config is read through this view's getConfig; any value other than "true"
    // means not suppressed.
    return ReadOnlyConfigDescriptorPlusImpl.isSuppressed(this, subject, testDescriptor);
  }

  /**
   * Precondition: the role's service is in the model; its type and release select the config.
   */
  private String roleConfig(ReadOnlyRoleDescriptor role, String configName) {
    ReadOnlyServiceDescriptor service = getService(role);
    return getConfigForRole(role.getName(), service.getServiceType(), role.getRoleType(),
        service.getServiceVersion(), configName);
  }

  private String serviceConfig(ReadOnlyServiceDescriptor service, String configName) {
    return getConfigForService(service.getName(), service.getServiceType(),
        service.getServiceVersion(), configName);
  }

  public int getInt(ReadOnlyRoleDescriptor role, String configName) {
    // Trims before parsing, and throws when the value is unset or not an int; safeGetLong is the
    // variant that falls back to a default.
    return Integer.parseInt(roleConfig(role, configName).trim());
  }

  /** The NameNode's role name, host and RPC port, for an HDFS client configuration. */
  public NameNodeConfigs getNameNodeConfigs(ReadOnlyServiceDescriptor hdfs,
      ReadOnlyRoleDescriptor nameNode) {
    // The port comes from namenode_port through getInt, so an unset port throws, while an unknown
    // host gives a null host name.
    return new NameNodeConfigs(nameNode.getName(), getHostname(nameNode),
        getInt(nameNode, "namenode_port"));
  }

  public long safeGetLong(ReadOnlyRoleDescriptor role, String configName, long defaultValue) {
    // An unset or non-numeric value, e.g. "4.2", yields defaultValue.
    return parseLong(roleConfig(role, configName), defaultValue);
  }

  public Work.WorkListSetting getWorkListSettingForService(String serviceName,
      String serviceType, Release version, String configName) {
    String value = getConfigForService(serviceName, serviceType, version, configName);
    try {
      // The value is trimmed and upper-cased, so " none " becomes NONE; an unset value or an
      // unknown constant name also gives NONE.
      return value == null ? Work.WorkListSetting.NONE
          : Work.WorkListSetting.valueOf(value.trim().toUpperCase());
    } catch (IllegalArgumentException e) {
      return Work.WorkListSetting.NONE;
    }
  }

  /** The role's config value that names its Kerberos principal, or null. */
  public String getPrincipalForRole(String roleName, String principalConfigName) {
    // An unknown role name gives null instead of throwing.
    ReadOnlyRoleDescriptor role = getRoles().get(roleName);
    return role == null ? null : roleConfig(role, principalConfigName);
  }

  /**
   * Whether the service monitor watches the health of entities of the service or role type:
   * true unless its role config &lt;type&gt;_health_monitoring_enabled is false.
   */
  public boolean healthMonitoringEnabled(String type) {
    // The config name is built from the lower-cased type, e.g. "HDFS" gives
    // hdfs_health_monitoring_enabled.
    ReadOnlyRoleDescriptor smon = findMgmtServiceSingletonRole("SERVICEMONITOR");
    String value = smon == null ? null
        : roleConfig(smon, type.toLowerCase() + "_health_monitoring_enabled");
    // Monitoring is on when there is no single SERVICEMONITOR role or the value is unset. A set
    // value turns it off unless it reads "true" in any case, so "yes" gives false.
    return value == null || Boolean.parseBoolean(value.trim());
  }

  /** The principal of the service monitor role, or null when it has none. */
  public String getSmonPrincipal() {
    ReadOnlyRoleDescriptor smon = findMgmtServiceSingletonRole("SERVICEMONITOR");
    return smon == null ? null : roleConfig(smon, "kerberos_principal");
  }

  public String getUserToImpersonateForService(String serviceName) {
    ReadOnlyServiceDescriptor service = descriptor.getServices().get(serviceName);
    // The config name comes from the lower-cased service type, e.g. type "HIVE" reads
    // hive_user_to_impersonate.
    return service == null ? null
        : serviceConfig(service, service.getServiceType().toLowerCase() + "_user_to_impersonate");
  }

  public boolean isServiceRequiresKerberosAuthentication(String serviceName) {
    ReadOnlyServiceDescriptor service = descriptor.getServices().get(serviceName);
    return service != null && isServiceRequiresKerberosAuthentication(service);
  }

  /** Whether any role of the service has a Kerberos principal. */
  public boolean isServiceRequiresKerberosAuthentication(ReadOnlyServiceDescriptor service) {
    // Only ServiceDescriptor instances carry role principals; any other implementation gives
    // false.
    return service instanceof ServiceDescriptor
        && !((ServiceDescriptor) service).getRolePrincipals().isEmpty();
  }

  /** Whether the service's web UIs ask for authentication. */
  public boolean isSecureWebUIEnabled(ReadOnlyServiceDescriptor service) {
    // Boolean.parseBoolean gives false for an unset value or anything other than "true" in any
    // case; the flags below follow the same rule.
    return Boolean.parseBoolean(serviceConfig(service, "hadoop_secure_web_ui"));
  }

  /** Whether the service's web UIs are served over TLS. */
  public boolean isHttpsWebUIEnabled(ReadOnlyServiceDescriptor service) {
    return Boolean.parseBoolean(serviceConfig(service, "hadoop_ssl_enabled"));
  }

  public boolean isHdfsCanaryEnabled(ReadOnlyServiceDescriptor service) {
    return Boolean.parseBoolean(serviceConfig(service, "firehose_hdfs_canary_health_enabled"));
  }

  public boolean isRegionHealthCanaryEnabled(ReadOnlyServiceDescriptor service) {
    return Boolean.parseBoolean(serviceConfig(service, "hbase_region_health_canary_enabled"));
  }

  public boolean isHBaseErasureCodeCanaryEnabled(ReadOnlyServiceDescriptor service) {
    return Boolean.parseBoolean(serviceConfig(service, "hbase_erasure_code_canary_enabled"));
  }

  /** The HBase service's setting, whose default depends on the service's release. */
  public boolean isReplicationPeerCollectionEnabled(ReadOnlyServiceDescriptor service) {
    return Boolean.parseBoolean(
        serviceConfig(service, SMONDerivedConfigs.HBASE_COLLECT_REPLICATION_PEER_METADATA));
  }

  public boolean isHiveMetastoreCanaryEnabled(ReadOnlyRoleDescriptor metastore) {
    return Boolean.parseBoolean(roleConfig(metastore, "metastore_canary_health_enabled"));
  }

  public boolean isMonitoringEnabledForKafka(ReadOnlyServiceDescriptor service) {
    return Boolean.parseBoolean(serviceConfig(service, "monitoring_enabled"));
  }

  public boolean isLeaderServesEnabled(ReadOnlyServiceDescriptor service) {
    String value = serviceConfig(service, "leaderServes");
    // Defaults to true, and only "no" (any case, trimmed) turns it off, so "false" still gives
    // true.
    return value == null || !"no".equalsIgnoreCase(value.trim());
  }

  public String getZooKeeperRootPath(ReadOnlyServiceDescriptor service) {
    return serviceConfig(service, "zookeeper_canary_root_path");
  }

  public Duration getZooKeeperCanaryConnectionTimeout(ReadOnlyServiceDescriptor service) {
    // An unset or non-numeric value gives 10000 ms; the two timeouts below fall back to 30000 ms.
    return Duration.millis(
        parseLong(serviceConfig(service, "zookeeper_canary_connection_timeout"), 10000L));
  }

  public Duration getZooKeeperCanarySessionTimeout(ReadOnlyServiceDescriptor service) {
    return Duration.millis(
        parseLong(serviceConfig(service, "zookeeper_canary_session_timeout"), 30000L));
  }

  public Duration getZooKeeperOperationTimeout(ReadOnlyServiceDescriptor service) {
    return Duration.millis(
        parseLong(serviceConfig(service, "zookeeper_canary_operation_timeout"), 30000L));
  }

  public Duration getMasterStatusDetectionWindow(ReadOnlyServiceDescriptor service) {
    // The config is in minutes, falling back to 3.
    return Duration.standardMinutes(
        parseLong(serviceConfig(service, "hbase_active_master_detecton_window"), 3L));
  }

  /** The HDFS canary's directory (firehose_hdfs_canary_directory) for each nameservice. */
  public Map<String, String> getCanaryTestPathByNameService(ReadOnlyServiceDescriptor service) {
    Map<String, String> ret = Maps.newHashMap();
    // The same directory is used for every nameservice; an unset path, or a service with no
    // NameNodes, gives an empty map.
    String path = serviceConfig(service, "firehose_hdfs_canary_directory");
    if (path != null) {
      for (String ns : getNameServices(service)) {
        ret.put(ns, path);
      }
    }
    return ret;
  }

  public String getCanaryTestPathPermissions(ReadOnlyServiceDescriptor service) {
    return serviceConfig(service, "firehose_hdfs_canary_directory_permissions");
  }

  /** The service's dependency on an HDFS service, named by its config hdfs_service. */
  public ReadOnlyServiceDescriptor getHdfsDependency(ReadOnlyServiceDescriptor service) {
    String hdfs = serviceConfig(service, "hdfs_service");
    // hdfs_service holds the name of the HDFS service; a name that is not in the model gives null.
    return hdfs == null ? null : descriptor.getServices().get(hdfs);
  }

  /** The HDFS service of a Hive service, through its MapReduce or YARN service if need be. */
  public ReadOnlyServiceDescriptor getHiveHdfsDependentService(ReadOnlyServiceDescriptor hive) {
    ReadOnlyServiceDescriptor hdfs = getHdfsDependency(hive);
    if (hdfs == null) {
      // Only one level of indirection is followed: the Hive service's MapReduce or YARN service
      // and that service's own hdfs_service.
      String mr = serviceConfig(hive, "mapreduce_yarn_service");
      ReadOnlyServiceDescriptor mrService = mr == null ? null : descriptor.getServices().get(mr);
      hdfs = mrService == null ? null : getHdfsDependency(mrService);
    }
    return hdfs;
  }

  // ---- settings of the service monitor's tasks (SMONDerivedConfigs names them)

  /**
   * A derived config of the service monitor: the value in its safety valve of that name (a
   * Hadoop XML snippet) if the caller names one, else the config value of its management service
   * (service configs only: building a task's client reads no role configs).
   */
  private String derived(String safetyValveName, String key) {
    // Without exactly one SERVICEMONITOR role, every derived setting is null, so callers fall back
    // to their defaults.
    ReadOnlyRoleDescriptor smon = findMgmtServiceSingletonRole("SERVICEMONITOR");
    if (smon == null) {
      return null;
    }
    ReadOnlyServiceDescriptor mgmt = getService(smon);
    if (safetyValveName != null) {
      // The safety valve is a config of the management service itself, read like any other service
      // config.
      String valve = serviceConfig(mgmt, safetyValveName);
      if (valve != null && !valve.trim().isEmpty()) {
        // The snippet is parsed again on each call.
        String value = new HadoopConfParser(valve).asMap().get(key);
        // A key that is present in the valve wins even with an empty value; only a missing key
        // falls through to the service config.
        if (value != null) {
          return value;
        }
      }
    }
    return serviceConfig(mgmt, key);
  }

  private String derivedForRole(String safetyValveName, String suffix,
      ReadOnlyRoleDescriptor role) {
    // The key is built per role from the suffix and the role's name, so each role gets its own
    // derived setting.
    return derived(safetyValveName,
        SMONDerivedConfigs.getDerivedConfigNameForRole(suffix, role.getName()));
  }

  private String derivedOr(String safetyValveName, String key, String defaultValue) {
    String value = derived(safetyValveName, key);
    return value != null ? value : defaultValue;
  }

  public Duration getPollingTaskFrequencyForService(String taskKey,
      ReadOnlyServiceDescriptor service, Duration defaultFrequency, String safetyValveName) {
    String value = derived(safetyValveName,
        SMONDerivedConfigs.getCdhTaskFrequencyDerivedConfigName(taskKey));
    long seconds = parseLong(value, -1L);
    // -1 marks an unset or non-numeric value; any negative setting also falls back to the default.
    // E.g. "120" gives 2 minutes and "0" gives a zero duration.
    return seconds < 0 ? defaultFrequency : Duration.standardSeconds(seconds);
  }

  public int getThreadPoolSizeForTask(ReadOnlyServiceDescriptor service, String taskKey,
      int defaultSize, String safetyValveName) {
    return (int) parseLong(derived(safetyValveName,
        SMONDerivedConfigs.getCdhTaskNumOfExectorThreads(taskKey)), defaultSize);
  }

  public String getOozieServerBaseUrlWithOverrides(ReadOnlyRoleDescriptor oozieServer,
      String safetyValveName) {
    String value = derivedForRole(safetyValveName,
        SMONDerivedConfigs.OOZIE_SERVER_BASE_URL_SUFFIX, oozieServer);
    if (value != null) {
      return value;
    }
    URL url = roleUrl(oozieServer, isHttpsWebUIEnabled(getService(oozieServer)),
        "oozie_http_port", "/oozie");
    return url == null ? null : url.toString();
  }

  public String getOozieHadoopConfDirPropNameWithOverrides(ReadOnlyServiceDescriptor oozie,
      String safetyValveName) {
    return derivedOr(safetyValveName, SMONDerivedConfigs.OOZIE_HADOOP_CONF_DIR_PROP_NAME,
        "oozie.service.HadoopAccessorService.hadoop.configurations");
  }

  public String getOozieMr1SharedLibSubstringWithOverrides(ReadOnlyServiceDescriptor oozie,
      String safetyValveName) {
    return derivedOr(safetyValveName, SMONDerivedConfigs.OOZIE_MR1_SHARED_LIB_SUBSTRING,
        "mapreduce1");
  }

  /** The safety valve's choice whether to poll the Oozie servers' metrics, or null. */
  public Boolean getPollOozieMetricsOverride(String serviceName, String safetyValveName) {
    String value = derived(safetyValveName, SMONDerivedConfigs.OOZIE_POLL_SERVERS_OVERRIDE);
    // Boolean.valueOf maps "true" in any case to TRUE and any other set value to FALSE; null means
    // the valve does not decide.
    return value == null ? null : Boolean.valueOf(value.trim());
  }

  /**
   * Client config values to set for the service: the entries of the service monitor's safety
   * valve of that name whose key starts with the service's name and a dot, without that prefix.
   */
  public Map<String, String> getClientConfigOverridesForService(
      ReadOnlyServiceDescriptor service, String safetyValveName) {
    ReadOnlyRoleDescriptor smon = findMgmtServiceSingletonRole("SERVICEMONITOR");
    String valve = smon == null ? null : serviceConfig(getService(smon), safetyValveName);
    // An unset or blank valve, or no single SERVICEMONITOR role, gives an empty immutable map.
    if (valve == null || valve.trim().isEmpty()) {
      return ImmutableMap.of();
    }
    Map<String, String> ret = Maps.newHashMap();
    String prefix = service.getName() + ".";
    for (Map.Entry<String, String> e : new HadoopConfParser(valve).asMap().entrySet()) {
      // For service "hbase1", the key "hbase1.a.b" becomes "a.b"; keys of other services are
      // skipped.
      if (e.getKey().startsWith(prefix)) {
        ret.put(e.getKey().substring(prefix.length()), e.getValue());
      }
    }
    return ret;
  }

  public String getPrincipalForRoleWithOverrides(ReadOnlyRoleDescriptor role,
      String principalConfigName, String safetyValveName) {
    String value = derivedForRole(safetyValveName, principalConfigName, role);
    // A role-specific derived principal wins; otherwise the role's own config of the same name is
    // read.
    return value != null ? value : roleConfig(role, principalConfigName);
  }

  /** The principal's user's home directory on HDFS (users_home_directory, default /user/). */
  public String getHomeDirectoryForPrincipal(ReadOnlyServiceDescriptor service, String principal,
      String safetyValveName) {
    String dir = derivedOr(safetyValveName, SMONDerivedConfigs.HDFS_USER_HOME_DIRECTORY,
        SMONDerivedConfigs.DEFAULT_HDFS_USER_HOME_DIRECTORY);
    // Adds a slash when the directory lacks one and keeps the principal's part before the first
    // "/" or "@". E.g. "/user" and "svc/h@R" give "/user/svc".
    return (dir.endsWith("/") ? dir : dir + "/") + principal.split("[/@]")[0];
  }

  public String getHiveMetastoreCanaryCatalogName(ReadOnlyRoleDescriptor metastore,
      String defaultValue, String safetyValveName) {
    return derivedOr(safetyValveName, SMONDerivedConfigs.HIVE_METASTORE_CANARY_CATALOG_NAME,
        defaultValue);
  }

  public String getHiveMetastoreCanaryDbName(ReadOnlyRoleDescriptor metastore,
      String defaultValue, String safetyValveName) {
    return derivedOr(safetyValveName, SMONDerivedConfigs.HIVE_METASTORE_CANARY_DB_NAME,
        defaultValue);
  }

  public int getHiveMetastoreCanaryNumPartitionsToCreate(ReadOnlyRoleDescriptor metastore,
      int defaultValue, String safetyValveName) {
    // An unset or non-numeric value falls back to defaultValue.
    return (int) parseLong(derived(safetyValveName,
        SMONDerivedConfigs.HIVE_METASTORE_CANARY_NUM_PARTITIONS_TO_CREATE), defaultValue);
  }

  public String getHiveMetastoreCanaryDbLocationUri(ReadOnlyServiceDescriptor hive,
      String defaultValue, String safetyValveName) {
    return derivedOr(safetyValveName,
        SMONDerivedConfigs.HIVE_METASTORE_CANARY_DATABASE_LOCATION_URI, defaultValue);
  }

  public String getHiveMetastoreCanaryPrincHomeDirPermissions(ReadOnlyServiceDescriptor hive,
      String defaultValue, String safetyValveName) {
    return derivedOr(safetyValveName,
        SMONDerivedConfigs.HIVE_METASTORE_CANARY_PRINCIPAL_HOME_DIRECTORY_PERMISSIONS,
        defaultValue);
  }

  public long getYarnUsageAggregationJobTimeoutMs(ReadOnlyServiceDescriptor yarn,
      long defaultValue, String safetyValveName) {
    return parseLong(derived(safetyValveName,
        SMONDerivedConfigs.YARN_USAGE_AGGREGATION_JOB_TIMEOUT_MS), defaultValue);
  }

  public String getYarnUsageOutputDirPermissions(ReadOnlyServiceDescriptor yarn,
      String defaultValue, String safetyValveName) {
    return derivedOr(safetyValveName,
        SMONDerivedConfigs.YARN_USAGE_AGGREGATION_OUTPUT_DIRECTORY_PERMISSIONS, defaultValue);
  }

  public String getYarnUsageUserHomeDirPermissions(ReadOnlyServiceDescriptor yarn,
      String defaultValue, String safetyValveName) {
    return derivedOr(safetyValveName,
        SMONDerivedConfigs.YARN_USAGE_AGGREGATION_USER_HOME_DIRECTORY_PERMISSIONS, defaultValue);
  }

  public boolean getYarnRetainRawUsageMetricsDirAfterJob(ReadOnlyServiceDescriptor yarn,
      boolean defaultValue, String safetyValveName) {
    String value = derived(safetyValveName,
        SMONDerivedConfigs.YARN_RETAIN_RAW_USAGE_METRICS_DIR_AFTER_JOB);
    // The default applies only when the value is unset; a set value other than "true" gives false.
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  public int getYarnMaxRunningAppToTrack(ReadOnlyServiceDescriptor yarn, int defaultValue) {
    // With no safety valve name, only the management service's config is consulted.
    return (int) parseLong(derived(null, SMONDerivedConfigs.YARN_MAX_MR_RUNNING_APPS_TO_TRACK),
        defaultValue);
  }

  public int getYarnNumRunningAppInfoFetchers(ReadOnlyServiceDescriptor yarn, int defaultValue) {
    return (int) parseLong(derived(null, SMONDerivedConfigs.YARN_NUM_RUNNING_APP_INFO_FETCHERS),
        defaultValue);
  }

  public Duration getYarnRunningAppPollingFrequency(ReadOnlyServiceDescriptor yarn,
      Duration defaultValue) {
    // The default duration's milliseconds serve as the fallback for an unset or non-numeric value.
    return Duration.millis(parseLong(
        derived(null, SMONDerivedConfigs.YARN_RUNNING_APP_POLLING_FREQUENCY_MS),
        defaultValue.getMillis()));
  }

  public Duration getSolrClusterStateRequestTimeout(ReadOnlyServiceDescriptor solr,
      long defaultMs) {
    return Duration.millis(parseLong(
        derived(null, SMONDerivedConfigs.SOLR_CLUSTERSTATE_REQUEST_TIMEOUT_MS), defaultMs));
  }

  // ---- web and RPC addresses of roles: the service monitor's derived URL of the role, else one
  // made of the role's host and port config

  private URL roleUrl(ReadOnlyRoleDescriptor role, boolean https, String portConfig,
      String path) {
    String host = getHostname(role);
    // A role without a known host gives no URL.
    if (host == null) {
      return null;
    }
    // getInt throws on an unset or non-numeric port; that is caught below and answered with null,
    // like a malformed URL.
    try {
      // Read through getInt, so whatever answers getInt for the role gives the port.
      return new URL(https ? "https" : "http", host, getInt(role, portConfig), path);
    } catch (MalformedURLException | RuntimeException e) {
      return null;
    }
  }

  private URL webUrl(ReadOnlyRoleDescriptor role, String derivedSuffix, boolean https,
      String portConfig, String path) {
    String base = derivedForRole(null, derivedSuffix, role);
    if (base != null) {
      try {
        return new URL(base + path);
      } catch (MalformedURLException e) {
        return null;
      }
    }
    return roleUrl(role, https, portConfig, path);
  }

  private boolean https(ReadOnlyRoleDescriptor role) {
    // TLS follows the service's hadoop_ssl_enabled flag.
    return isHttpsWebUIEnabled(getService(role));
  }

  public URL getNameNodeJmxUrl(ReadOnlyRoleDescriptor nameNode) {
    return webUrl(nameNode, SMONDerivedConfigs.HDFS_NAMENODE_WEBSERVER_URL_SUFFIX,
        https(nameNode), "dfs_http_port", "/jmx");
  }

  public URL getResourceManagerWebServerUrlEndpoint(ReadOnlyRoleDescriptor rm, String path) {
    return webUrl(rm, SMONDerivedConfigs.YARN_RESOURCEMANAGER_WEBSERVER_URL_SUFFIX, https(rm),
        "resourcemanager_webserver_port", path);
  }

  public URL getJobHistoryWebServerUrlEndpoint(ReadOnlyRoleDescriptor jhs, String path) {
    return webUrl(jhs, SMONDerivedConfigs.YARN_JOBHISTORY_WEBSERVER_URL_SUFFIX, https(jhs),
        "mapreduce_jobhistory_webapp_port", path);
  }

  public URL getStateStoreUrl(ReadOnlyRoleDescriptor stateStore, String path) {
    // For the statestore, TLS is chosen by whether a certificate file is configured on the role,
    // not by the service flag; Kudu below does the same.
    return webUrl(stateStore, SMONDerivedConfigs.IMPALA_STATESTORE_WEBSERVER_URL_SUFFIX,
        roleConfig(stateStore, "webserver_certificate_file") != null,
        "statestore_webserver_port", path);
  }

  public URL getLlamaApplicationMasterUrl(ReadOnlyRoleDescriptor llama, String path) {
    // The fallback URL for Llama, and for Kafka below, always uses plain http.
    return webUrl(llama, SMONDerivedConfigs.IMPALA_LLAMA_WEBSERVER_URL_SUFFIX, false,
        "llama_http_port", path);
  }

  public URL getKafkaBrokerUrlEndPoint(ReadOnlyRoleDescriptor broker, String path) {
    return webUrl(broker, SMONDerivedConfigs.KAFKA_BROKER_WEBSERVER_URL_SUFFIX, false,
        "kafka_http_metrics_port", path);
  }

  public URL getKuduMasterUrlEndPoint(ReadOnlyRoleDescriptor master, String path) {
    return webUrl(master, SMONDerivedConfigs.KUDU_MASTER_WEBSERVER_URL_SUFFIX,
        roleConfig(master, "webserver_certificate_file") != null, "webserver_port", path);
  }

  public URL getSolrServerClusterStateUrlEndpoint(ReadOnlyRoleDescriptor solrServer,
      boolean https) {
    // The derived value is taken as the whole URL, with no path appended, unlike in webUrl.
    String url = derivedForRole(null, SMONDerivedConfigs.SOLR_SOLRSERVER_CLUSTERSTATE_URL_SUFFIX,
        solrServer);
    if (url != null) {
      try {
        return new URL(url);
      } catch (MalformedURLException e) {
        return null;
      }
    }
    // The port config is chosen by the https flag as well as the scheme.
    return roleUrl(solrServer, https, https ? "solr_https_port" : "solr_http_port",
        "/solr/admin/collections?action=CLUSTERSTATUS&wt=json");
  }

  /** host:port of the ZooKeeper server's client port, or null. */
  public String getZkServerClientUrl(ReadOnlyRoleDescriptor server) {
    String url = derivedForRole(null, SMONDerivedConfigs.ZOOKEEPER_SERVER_CLIENT_URL_SUFFIX,
        server);
    if (url != null) {
      return url;
    }
    String host = getHostname(server);
    String port = roleConfig(server, "clientPort");
    // The port is trimmed, e.g. host "h" and " 2181 " give "h:2181"; a missing host or port gives
    // null.
    return host == null || port == null ? null : host + ":" + port.trim();
  }

  /** The JMX service URL of the ZooKeeper server, or null. */
  public String getZkServerJmxUrl(ReadOnlyRoleDescriptor server) {
    String url = derivedForRole(null, SMONDerivedConfigs.ZOOKEEPER_SERVER_JMX_URL_SUFFIX, server);
    if (url != null) {
      return url;
    }
    String host = getHostname(server);
    String port = roleConfig(server, "server_jmx_agent_port");
    // Builds the standard JMX RMI service URL for the host and the agent port.
    return host == null || port == null ? null
        : "service:jmx:rmi:///jndi/rmi://" + host + ":" + port.trim() + "/jmxrmi";
  }

  /** The JobTracker's RPC address (host:port) for job clients, or null. */
  public InetSocketAddress getInetSocketAddressForJobClient(ReadOnlyRoleDescriptor jobTracker,
      String safetyValveName) {
    String address = derivedForRole(safetyValveName,
        SMONDerivedConfigs.JOBCLIENT_INETSOCKETADDRESS_SUFFIX, jobTracker);
    if (address == null) {
      String host = getHostname(jobTracker);
      String port = roleConfig(jobTracker, "job_tracker_port");
      address = host == null || port == null ? null : host + ":" + port.trim();
    }
    if (address == null) {
      return null;
    }
    // Splits at the last colon, so a host part containing colons stays whole; e.g. "h:8021" gives
    // host "h" and port 8021.
    int i = address.lastIndexOf(':');
    // createUnresolved does no name lookup; a non-numeric port throws NumberFormatException.
    return InetSocketAddress.createUnresolved(address.substring(0, i),
        Integer.parseInt(address.substring(i + 1).trim()));
  }

  // ---- HDFS nameservices

  public static String constructNameServiceTSIDName(String serviceName, String nameService) {
    // Null or NO_NAMESERVICE gives the bare service name, e.g. ("hdfs1", NO_NAMESERVICE) gives
    // "hdfs1".
    if (nameService == null || NO_NAMESERVICE.equals(nameService)) {
      return serviceName;
    }
    return serviceName + NAMESERVICE_SEPARATOR + nameService;
  }

  public static boolean isServiceNameHDFSNameServiceFormat(String name) {
    // Any name containing the separator counts, whether or not such a service exists.
    return name.contains(NAMESERVICE_SEPARATOR);
  }

  public static String getServiceNameForNameServiceTSIDName(String tsidName) {
    int i = tsidName.indexOf(NAMESERVICE_SEPARATOR);
    // Cuts at the first colon: "hdfs1:ns1" gives "hdfs1", and a name without a colon is returned
    // whole.
    return i < 0 ? tsidName : tsidName.substring(0, i);
  }

  /** The nameservice of the time-series name; NO_NAMESERVICE for the service's own name. */
  public static String deconstructNameServiceTSIDName(String serviceName, String tsidName) {
    // The inverse of constructNameServiceTSIDName: ("hdfs1", "hdfs1:ns1") gives "ns1".
    if (tsidName.equals(serviceName)) {
      return NO_NAMESERVICE;
    }
    // Throws IllegalArgumentException when tsidName is neither the service name nor prefixed by it
    // and a colon.
    Preconditions.checkArgument(tsidName.startsWith(serviceName + NAMESERVICE_SEPARATOR), tsidName);
    return tsidName.substring(serviceName.length() + NAMESERVICE_SEPARATOR.length());
  }

  /**
   * The nameservice of a NameNode or SecondaryNameNode (NO_NAMESERVICE when it is in none), null
   * for other roles.
   */
  public String getNameServiceName(ReadOnlyRoleDescriptor role) {
    if (!"NAMENODE".equals(role.getRoleType()) && !"SECONDARYNAMENODE".equals(role.getRoleType())) {
      return null;
    }
    String ns = roleConfig(role, NAMESERVICE_CONFIG);
    // The value is trimmed, and a blank one maps to NO_NAMESERVICE, so a NameNode or
    // SecondaryNameNode never gets null.
    return ns == null || ns.trim().isEmpty() ? NO_NAMESERVICE : ns.trim();
  }

  /** The nameservice's time-series name for NameNodes in one, else the role's service name. */
  public String getServiceOrNameServiceName(ReadOnlyRoleDescriptor role) {
    // Other role types get null here, which constructNameServiceTSIDName turns into the plain
    // service name.
    return constructNameServiceTSIDName(role.getServiceName(), getNameServiceName(role));
  }

  public Set<String> getNameServices(ReadOnlyServiceDescriptor service) {
    // The keys of a freshly built TreeMap, so they are sorted and the set is not shared.
    return getNameNodesByNameService(service).keySet();
  }

  /** Whether some NameNode of the service is in a nameservice. */
  public boolean containsNameServices(ReadOnlyServiceDescriptor service) {
    for (String ns : getNameServices(service)) {
      // Only NO_NAMESERVICE means "in none"; any other key is a real nameservice.
      if (!NO_NAMESERVICE.equals(ns)) {
        return true;
      }
    }
    return false;
  }

  /** The service's NameNodes by nameservice, NO_NAMESERVICE for those in none. */
  public Map<String, Set<ReadOnlyRoleDescriptor>> getNameNodesByNameService(
      ReadOnlyServiceDescriptor service) {
    // A TreeMap rejects null keys, which is sound here because getNameServiceName never returns
    // null for NAMENODE. The LinkedHashSet keeps the NameNodes in role iteration order.
    Map<String, Set<ReadOnlyRoleDescriptor>> ret = Maps.newTreeMap();
    for (ReadOnlyRoleDescriptor nn : getRolesByType(service, "NAMENODE")) {
      String ns = getNameServiceName(nn);
      if (!ret.containsKey(ns)) {
        ret.put(ns, Sets.<ReadOnlyRoleDescriptor>newLinkedHashSet());
      }
      ret.get(ns).add(nn);
    }
    return ret;
  }

  public Collection<ReadOnlyRoleDescriptor> getRunningNameNodesForNameService(
      ReadOnlyServiceDescriptor service, String nameService) {
    List<ReadOnlyRoleDescriptor> ret = Lists.newArrayList();
    for (ReadOnlyRoleDescriptor nn : getRunningRolesByType(service, "NAMENODE")) {
      // nameService must not be null, since equals is called on it.
      if (nameService.equals(getNameServiceName(nn))) {
        ret.add(nn);
      }
    }
    return ret;
  }

  /**
   * The node that checkpoints the NameNode's namespace: the SecondaryNameNode of its nameservice,
   * else the other NameNode of an HA pair; null when there is none.
   */
  public ReadOnlyRoleDescriptor getCheckpointingNodeForNameNode(ReadOnlyServiceDescriptor service,
      ReadOnlyRoleDescriptor nameNode, String nameService) {
    for (ReadOnlyRoleDescriptor snn : getRolesByType(service, "SECONDARYNAMENODE")) {
      // The first SecondaryNameNode of the same nameservice wins; Objects.equal is null-safe.
      if (Objects.equal(nameService, getNameServiceName(snn))) {
        return snn;
      }
    }
    for (ReadOnlyRoleDescriptor nn : getRolesByType(service, "NAMENODE")) {
      // The NameNode itself is skipped by name, so in an HA pair the other NameNode is returned.
      if (!nn.getName().equals(nameNode.getName())
          && Objects.equal(nameService, getNameServiceName(nn))) {
        return nn;
      }
    }
    return null;
  }

  /**
   * Whether the checkpoint settings are read from this role: a SecondaryNameNode, or a NameNode
   * whose nameservice has no SecondaryNameNode.
   */
  public boolean useRoleForCheckpointingConfigs(ReadOnlyServiceDescriptor service,
      ReadOnlyRoleDescriptor role) {
    if ("SECONDARYNAMENODE".equals(role.getRoleType())) {
      return true;
    }
    if (!"NAMENODE".equals(role.getRoleType())) {
      return false;
    }
    String ns = getNameServiceName(role);
    // E.g. a NameNode in "ns1" returns false when a SecondaryNameNode in "ns1" exists, and true
    // otherwise.
    for (ReadOnlyRoleDescriptor snn : getRolesByType(service, "SECONDARYNAMENODE")) {
      if (Objects.equal(ns, getNameServiceName(snn))) {
        return false;
      }
    }
    return true;
  }

  // ---- subject records

  public static SubjectRecordId getIdForSubject(HealthTestSubject subject) {
    String key = subject.getContextKey();
    // A service key with a colon, e.g. "hdfs1:ns1", becomes a nameservice record ("hdfs1", "ns1");
    // any other key uses the subject's own type.
    if (subject.getSubjectType().isServiceSubjectType() && isServiceNameHDFSNameServiceFormat(key)) {
      String serviceName = getServiceNameForNameServiceTSIDName(key);
      return SubjectRecordId.createForNameService(serviceName,
          deconstructNameServiceTSIDName(serviceName, key));
    }
    return SubjectRecordId.createForSubjectType(key, subject.getSubjectType());
  }

  /** The record id of the role; null when its type is not monitored. */
  public static SubjectRecordId getSubjectRecordId(ReadOnlyServiceDescriptor service,
      ReadOnlyRoleDescriptor role) {
    // The monitored-type check comes first so that fromRoleType is only called for types it maps.
    if (!SubjectType.safeIsMonitoredRoleType(service.getServiceType(), role.getRoleType())) {
      return null;
    }
    return SubjectRecordId.createForSubjectType(role.getName(),
        SubjectType.fromRoleType(service.getServiceType(), role.getRoleType()));
  }

  public SubjectRecordId getSubjectRecordId(ReadOnlyRoleDescriptor role) {
    ReadOnlyServiceDescriptor service = getService(role);
    // A role whose service is not in the model gives null.
    return service == null ? null : getSubjectRecordId(service, role);
  }

  private static long parseLong(String value, long defaultValue) {
    if (value == null) {
      return defaultValue;
    }
    try {
      // Trims before parsing: " 42 " gives 42, while a null value or "4.2" gives defaultValue.
      return Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
