/*
 * Holds one role's identity, a snapshot of its states and its own config values, served through
 * ReadOnlyRoleDescriptor. A role is made in one of two ways. The long public constructor sets
 * every field. The Builder starts from the private constructor, so any field it doesn't set keeps
 * its initial value, such as the UNKNOWN states, COMMISSIONED and a start time of -1.
 * ScmDescriptor writes role config values into the live map from getConfigs and looks them up
 * before the role's group and the type defaults. Jackson works on the fields only, since the
 * annotation hides all getters and setters.
 */
package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.ScmHealthAndReason;
import com.wellerix.cmf.service.ScmHealthReason;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.SortedMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * Mutable role of a {@link ServiceDescriptor}, with the role's own config values.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class RoleDescriptor implements ReadOnlyRoleDescriptor {
  private Long roleId;
  private String name;
  private String roleType;
  private String hostId;
  private String serviceName;
  private String roleConfigGroupName;
  /**
   * These initial values only last when the object comes from the Builder; the public constructor
   * overwrites every one of them, with null if null is passed.
   */
  private RoleState configuredStatus = RoleState.UNKNOWN;
  private ProcessState processState = ProcessState.UNKNOWN;
  private Enums.ScmHealth health = Enums.ScmHealth.UNKNOWN;
  private ScmHealthReason healthReason = ScmHealthReason.UNKNOWN;
  private CommissionState commissionState = CommissionState.COMMISSIONED;
  private ConfigStalenessStatus configStalenessStatus = ConfigStalenessStatus.FRESH;
  private boolean inActualMaintenanceMode;
  private boolean inEffectiveMaintenanceMode;
  /**
   * Builder-made roles report -1 here, since no Builder method sets the start time.
   */
  private long startTimeMs = -1L;
  private SortedMap<String, String> configs = Maps.newTreeMap();

  private RoleDescriptor() {
  }

  /**
   * Only name, roleType and serviceName are null-checked; the states are stored as given.
   * healthAndReason must not be null, since its health and reason fields are read at once. The
   * primitive roleId is boxed, so roles made here always have a database id.
   */
  public RoleDescriptor(long roleId, String name, String roleType, String hostId,
      String serviceName, String roleConfigGroupName, RoleState configuredStatus,
      ProcessState processState, ScmHealthAndReason healthAndReason,
      CommissionState commissionState, ConfigStalenessStatus configStalenessStatus,
      boolean inActualMaintenanceMode, boolean inEffectiveMaintenanceMode, long startTimeMs) {
    this.roleId = roleId;
    this.name = Preconditions.checkNotNull(name);
    this.roleType = Preconditions.checkNotNull(roleType);
    this.hostId = hostId;
    this.serviceName = Preconditions.checkNotNull(serviceName);
    this.roleConfigGroupName = roleConfigGroupName;
    this.configuredStatus = configuredStatus;
    this.processState = processState;
    this.health = healthAndReason.health;
    this.healthReason = healthAndReason.reason;
    this.commissionState = commissionState;
    this.configStalenessStatus = configStalenessStatus;
    this.inActualMaintenanceMode = inActualMaintenanceMode;
    this.inEffectiveMaintenanceMode = inEffectiveMaintenanceMode;
    this.startTimeMs = startTimeMs;
  }

  /** The management server's database id of the role, or null. */
  public Long getRoleId() {
    return roleId;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getRoleType() {
    return roleType;
  }

  @Override
  public String getHostId() {
    return hostId;
  }

  @Override
  public String getServiceName() {
    return serviceName;
  }

  @Override
  public String getRoleConfigGroupName() {
    return roleConfigGroupName;
  }

  @Override
  public RoleState getConfiguredStatus() {
    return configuredStatus;
  }

  /**
   * Rejects null with NullPointerException, so this method can't set the status to null even
   * though the constructor can.
   */
  public void setConfiguredStatus(RoleState configuredStatus) {
    this.configuredStatus = Preconditions.checkNotNull(configuredStatus);
  }

  @Override
  public ProcessState getProcessState() {
    return processState;
  }

  @Override
  public Enums.ScmHealth getHealth() {
    return health;
  }

  @Override
  public ScmHealthReason getHealthReason() {
    return healthReason;
  }

  @Override
  public CommissionState getCommissionState() {
    return commissionState;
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
  public long getStartTimeMs() {
    return startTimeMs;
  }

  /**
   * Package-private live map, sorted by config name. ScmDescriptor.addConfig puts values straight
   * into it, and its role lookup reads this map first.
   */
  SortedMap<String, String> getConfigs() {
    return configs;
  }

  /**
   * Just the name, so messages and logs show roles by name.
   */
  @Override
  public String toString() {
    return name;
  }

  public static class Builder {
    /**
     * The role being built; the private constructor leaves the defaults from the field
     * initializers in place.
     */
    private final RoleDescriptor role = new RoleDescriptor();

    public Builder(String name, String roleType, String hostId, String serviceName,
        String roleConfigGroupName) {
      // The Builder can set the private fields directly because it is nested in this class; the
      // same three fields as in the public constructor are checked for null.
      role.name = Preconditions.checkNotNull(name);
      role.roleType = Preconditions.checkNotNull(roleType);
      role.hostId = hostId;
      role.serviceName = Preconditions.checkNotNull(serviceName);
      role.roleConfigGroupName = roleConfigGroupName;
    }

    public Builder setConfiguredStatus(RoleState configuredStatus) {
      role.setConfiguredStatus(configuredStatus);
      return this;
    }

    /**
     * Splits the pair into the two fields; a null argument throws NullPointerException.
     */
    public Builder setHealthAndReason(ScmHealthAndReason healthAndReason) {
      role.health = healthAndReason.health;
      role.healthReason = healthAndReason.reason;
      return this;
    }

    /**
     * Accepts null, which leaves the role without a database id.
     */
    public Builder setDatabaseId(Long roleId) {
      role.roleId = roleId;
      return this;
    }

    /**
     * Returns the one instance this Builder fills, so setter calls made on the Builder afterwards
     * still change a role that was already handed out.
     */
    public RoleDescriptor build() {
      return role;
    }
  }
}
