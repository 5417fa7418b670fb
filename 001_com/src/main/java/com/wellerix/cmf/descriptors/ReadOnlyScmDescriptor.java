package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmon.YarnCounterDescription;

import java.util.List;
import java.util.Map;
import java.util.Set;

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

  /** The features the management server's license allows. */
  Set<ProductState.Feature> getFeatures();

  /** The YARN application counters to keep, or null for the default ones. */
  List<YarnCounterDescription> getYarnCounterDescriptions();
}
