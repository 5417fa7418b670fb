package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.ScmHealthReason;

/**
 * A role (one process of a service on one host) of the management server's model.
 */
public interface ReadOnlyRoleDescriptor {
  String getName();

  String getRoleType();

  /**
   * This may be null; the view then finds no host for the role.
   */
  String getHostId();

  /**
   * This is the key into getServices, by which the view finds the role's service type and release.
   */
  String getServiceName();

  String getRoleConfigGroupName();

  RoleState getConfiguredStatus();

  ProcessState getProcessState();

  Enums.ScmHealth getHealth();

  ScmHealthReason getHealthReason();

  CommissionState getCommissionState();

  ConfigStalenessStatus getConfigStalenessStatus();

  boolean isConfigStale();

  boolean isInActualMaintenanceMode();

  boolean isInEffectiveMaintenanceMode();

  /** Start time of the role's process in ms since the epoch, -1 when unknown. */
  long getStartTimeMs();
}
