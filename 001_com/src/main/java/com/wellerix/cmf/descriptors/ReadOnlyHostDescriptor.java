package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.service.Enums;

import java.util.Set;

/**
 * A host of the management server's model.
 */
public interface ReadOnlyHostDescriptor {
  /**
   * This is the key of ReadOnlyScmDescriptor.getHosts, and roles name their host by it.
   */
  String getHostId();

  String getName();

  String getIpAddress();

  String getRackId();

  /** The id of the cluster the host belongs to, or null. */
  Long getClusterId();

  /** The number of cores, or null when unknown. */
  Long getNumCores();

  Enums.ScmHealth getHealth();

  CommissionState getCommissionState();

  boolean isInMaintenanceMode();

  /** Names of the roles that run on the host. */
  Set<String> getRoles();
}
