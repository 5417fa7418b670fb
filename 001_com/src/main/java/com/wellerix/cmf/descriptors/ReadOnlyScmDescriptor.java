package com.wellerix.cmf.descriptors;

import java.util.Map;

/**
 * The management server's model of what it manages: clusters, services with their roles, hosts,
 * config values and defaults, and the client configs of the services.
 */
public interface ReadOnlyScmDescriptor extends ReadOnlyConfigDescriptor {
  /** Clusters by id. */
  Map<Long, ? extends ReadOnlyClusterDescriptor> getClusters();

  /** Services by name. */
  Map<String, ? extends ReadOnlyServiceDescriptor> getServices();

  /** Hosts by host id. */
  Map<String, ? extends ReadOnlyHostDescriptor> getHosts();

  /** The zipped client configs of a service, or null. */
  byte[] getClientConfigForService(String serviceName);
}
