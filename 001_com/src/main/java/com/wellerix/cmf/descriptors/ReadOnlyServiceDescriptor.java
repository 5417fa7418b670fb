package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.version.Release;

import java.util.Map;

/**
 * A service (HDFS, YARN, the management service, ...) of the management server's model.
 */
public interface ReadOnlyServiceDescriptor {
  /**
   * Services are stored and looked up by this name, so it serves as the service's key in the
   * descriptor.
   */
  String getName();

  String getDisplayName();

  String getServiceType();

  Release getServiceVersion();

  /** The id of the service's cluster, or null for a service outside clusters. */
  Long getClusterId();

  String getClusterName();

  /** The roles of the service by role name. */
  Map<String, ReadOnlyRoleDescriptor> getRoles();

  /** The display name of the role config group of the named role, or null. */
  String getRoleConfigDisplayNameFromRole(String roleName);

  ServiceState getConfiguredStatus();

  ConfigStalenessStatus getConfigStalenessStatus();

  /**
   * Roles count any staleness status other than FRESH as stale.
   */
  boolean isConfigStale();

  boolean isInActualMaintenanceMode();

  boolean isInEffectiveMaintenanceMode();

  /** Whether the management server could not build the service's client configs. */
  boolean hasBadClientConfigs();
}
