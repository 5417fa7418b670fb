package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.version.Release;

/**
 * A cluster of the management server's model, as the monitors see it.
 */
public interface ReadOnlyClusterDescriptor {
  /**
   * Boxed; ClusterDescriptor never returns null here.
   */
  Long getId();

  String getName();

  String getDisplayName();

  Release getVersion();

  boolean isInMaintenanceMode();
}
