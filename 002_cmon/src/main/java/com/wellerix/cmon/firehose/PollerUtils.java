/*
 * Maps poller names to the service type and service versions each poller handles, per client CDH
 * version, and resolves the running cluster services a poller should cover.
 * getRunningServicesForPoller looks up the poller's properties, failing with a logged warning and
 * an UnsupportedOperationException when none exist, then gathers the cluster's running services
 * for every supported version.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PollerUtils {

  private static final Logger LOG = LoggerFactory.getLogger(PollerUtils.class);
  private static final ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  public static final String OOZIE_POLLER_NAME = "OoziePoller";
  public static final String JOBTRACKER_POLLER_NAME = "JobTrackerPoller";
  public static final String HBASE_POLLER_NAME = "HBasePoller";

  /**
   * Immutable description of one poller's target; the constructor is package-private, so instances
   * come from this class's tables or same-package code.
   */
  public static class PollerProperties {
    private final String serviceType;
    private final ImmutableSet<Long> supportedVersions;

    PollerProperties(String serviceType, ImmutableSet<Long> supportedVersions) {
      this.serviceType = serviceType;
      this.supportedVersions = supportedVersions;
    }

    public String getServiceType() {
      return serviceType;
    }

    public ImmutableSet<Long> getSupportedVersions() {
      return supportedVersions;
    }
  };

  /**
   * Each entry pairs a poller name with a service type string and the service versions it polls;
   * each of the three covers only version 5.
   */
  public static final ImmutableMap<String, PollerProperties> CDH5_POLLERS = ImmutableMap.<String, PollerProperties>builder()
    .put(JOBTRACKER_POLLER_NAME, new PollerProperties("MAPREDUCE", ImmutableSet.of(5L)))
    .put(OOZIE_POLLER_NAME, new PollerProperties("OOZIE", ImmutableSet.of(5L)))
    .put(HBASE_POLLER_NAME, new PollerProperties("HBASE", ImmutableSet.of(5L)))
    .build();

  // Returns the properties of the named poller for the given CDH version, or null if there are none.
  private static final PollerProperties getPollerProperties(String pollerName, CdhVersion pollerCdhVersion) {
    // Only CDH5 has a table; any other version, or a name absent from it, returns null, which
    // getRunningServicesForPoller turns into an exception.
    switch (pollerCdhVersion) {
      case CDH5:
        if (CDH5_POLLERS.containsKey(pollerName)) {
          return CDH5_POLLERS.get(pollerName);
        }
        break;
      default:
    }
    return null;
  }

  // Returns the running services of the cluster whose type and versions the poller supports.
  public static Collection<ReadOnlyServiceDescriptor> getRunningServicesForPoller(ReadOnlyScmDescriptorPlus cluster, String pollerName, CdhVersion
    pollerCdhClientVersion) {

    PollerProperties pollerProps = getPollerProperties(pollerName, pollerCdhClientVersion);
    if (null == pollerProps) {
      String errMsg = String.format("Could not find poller properties for poller %s for cdh version %s", pollerName,
        pollerCdhClientVersion);
      THROTTLING_LOGGER.warn(errMsg);
      throw new UnsupportedOperationException(errMsg);
    }

    Collection<ReadOnlyServiceDescriptor> services = new ArrayList<ReadOnlyServiceDescriptor>();
    // Results for each supported version are concatenated in set order without de-duplication; for
    // a CDH5 poller that is a single query for version 5.
    for (Long serviceVersion : pollerProps.getSupportedVersions()) {
      services.addAll(cluster.getRunningServicesByTypeAndVersion(pollerProps.getServiceType(), serviceVersion));
    }

    return services;
  }

  /**
   * Whether a poller leaves the service out of its round: the daemon's configuration turns the
   * service pollers off ({@code firehose.servicepollers.disabled}).
   */
  public static boolean skipService(ReadOnlyServiceDescriptor service, CMONConfiguration config) {
    return config.isServicePollersDisabled();
  }
}
