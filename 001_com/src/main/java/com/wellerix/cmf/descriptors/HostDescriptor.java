/*
 * Holds one host and its own config values, read through ReadOnlyHostDescriptor and mapped to JSON
 * field by field through the Jackson annotation. Field initializers supply defaults whenever the
 * private constructor is used, which happens both for Jackson and for Builder. The public
 * constructor overwrites those fields with whatever it is given, nulls included. Roles and configs
 * are sorted collections, and the getters hand out the live objects.
 */
package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.service.Enums;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.SortedMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * Mutable host of an {@link ScmDescriptor}, with the host's own config values.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class HostDescriptor implements ReadOnlyHostDescriptor {
  private String hostId;
  private String name;
  private String ipAddress;
  /**
   * Defaults for hosts read from JSON or made by Builder: rack "/default", health GOOD,
   * COMMISSIONED, and empty sorted roles and configs.
   */
  private String rackId = "/default";
  private long id;
  private Enums.ScmHealth health = Enums.ScmHealth.GOOD;
  private CommissionState commissionState = CommissionState.COMMISSIONED;
  private boolean inMaintenanceMode;
  /**
   * Boxed, so a host without a cluster has null. The public constructor takes a primitive long, so
   * it always sets a value.
   */
  private Long clusterId;
  private String clusterName;
  private Long numCores;
  /**
   * Role names are kept sorted by the TreeSet, and config names by the TreeMap below.
   */
  private Set<String> roles = Sets.newTreeSet();
  private SortedMap<String, String> configs = Maps.newTreeMap();

  /**
   * Used by Jackson and Builder. The field initializers run here, so the defaults apply.
   */
  private HostDescriptor() {
  }

  public HostDescriptor(String hostId, String name, String ipAddress, String rackId, long id,
      Enums.ScmHealth health, CommissionState commissionState, boolean inMaintenanceMode,
      long clusterId, String clusterName, long numCores) {
    this.hostId = Preconditions.checkNotNull(hostId);
    this.name = Preconditions.checkNotNull(name);
    this.ipAddress = ipAddress;
    // A null rackId passed here replaces the "/default" default. Only hostId and name are
    // null-checked.
    this.rackId = rackId;
    this.id = id;
    this.health = health;
    this.commissionState = commissionState;
    this.inMaintenanceMode = inMaintenanceMode;
    this.clusterId = clusterId;
    this.clusterName = clusterName;
    this.numCores = numCores;
  }

  @Override
  public String getHostId() {
    return hostId;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getIpAddress() {
    return ipAddress;
  }

  @Override
  public String getRackId() {
    return rackId;
  }

  @Override
  public Long getClusterId() {
    return clusterId;
  }

  @Override
  public Long getNumCores() {
    return numCores;
  }

  @Override
  public Enums.ScmHealth getHealth() {
    return health;
  }

  @Override
  public CommissionState getCommissionState() {
    return commissionState;
  }

  @Override
  public boolean isInMaintenanceMode() {
    return inMaintenanceMode;
  }

  @Override
  public Set<String> getRoles() {
    // Returns the live set, so changes made by callers reach this descriptor.
    return roles;
  }

  /**
   * Package-private and live, so only code in this package reads or changes the host's own config
   * values.
   */
  SortedMap<String, String> getConfigs() {
    return configs;
  }

  public static class Builder {
    /**
     * The builder changes one instance, and build() returns that same object each time. A setter
     * called after build() changes the host already returned.
     */
    private final HostDescriptor host = new HostDescriptor();

    public Builder(String hostId, String name, String ipAddress) {
      host.hostId = Preconditions.checkNotNull(hostId);
      host.name = Preconditions.checkNotNull(name);
      host.ipAddress = ipAddress;
    }

    public Builder setRackId(String rackId) {
      host.rackId = rackId;
      return this;
    }

    public Builder setHealth(Enums.ScmHealth health) {
      // Health is null-checked, while rack, cores and cluster id are taken as given.
      host.health = Preconditions.checkNotNull(health);
      return this;
    }

    public Builder setNumCores(long numCores) {
      host.numCores = numCores;
      return this;
    }

    public Builder setClusterId(Long clusterId) {
      host.clusterId = clusterId;
      return this;
    }

    public HostDescriptor build() {
      return host;
    }
  }
}
