/*
 * Tracks, for one Impala service, how many backends the statestore reports as live and whether
 * each impalad and catalog server role is among them, and writes those values as time-series
 * metrics. The constructor takes a snapshot of the service's roles, their hosts and their
 * configured ports, registered by host IP address and hostname. On each poll the caller runs
 * either update, with statestore metrics, or updateForNonRunningStateStore; both recompute the
 * connectivity of every role from scratch, and persist then writes the current values. Both update
 * methods require that a statestore role was given at construction, while persist also works
 * without one.
 */
package com.wellerix.cmon.firehose.polling.impala;

import com.wellerix.cmf.cdhclient.common.impala.StateStoreMetricsWrapper;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.IpAndHostnameKeyedStore;
import com.wellerix.cmon.kaiser.SlaveMasterConnectivity;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class keeps track of state in SCM and Impala for a running instance of
 * Impala. This involves visible state in the statestore.
 */
public class ImpalaServiceState {
  private static final Logger LOG = LoggerFactory.getLogger(ImpalaServiceState.class);
  private static final ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * liveBackends stays null until the first update, and while it is null persist writes no
   * statestore metric.
   */
  private static class StateStoreStatus {
    public final ReadOnlyRoleDescriptor role;
    public final ReadOnlyServiceDescriptor service;
    public final ReadOnlyHostDescriptor host;
    public Long liveBackends = null;

    public StateStoreStatus(ReadOnlyScmDescriptorPlus cluster, ReadOnlyRoleDescriptor role) {
      Preconditions.checkNotNull(cluster);
      Preconditions.checkNotNull(role);
      this.role = role;
      this.service = cluster.getService(role);
      this.host = cluster.getHost(role);
    }
  }

  /**
   * Ports are kept as the strings read from role configuration and compared as strings with the
   * ports the statestore reports; connectivity stays UNKNOWN until an update runs.
   */
  private static class ImpaladStatus {
    public final String backendPort;
    public final String krpcPort;
    public final ReadOnlyRoleDescriptor role;
    public final ReadOnlyServiceDescriptor service;
    public final ReadOnlyHostDescriptor host;
    public SlaveMasterConnectivity connectivity = SlaveMasterConnectivity.UNKNOWN;

    public ImpaladStatus(ReadOnlyScmDescriptorPlus cluster, ReadOnlyRoleDescriptor role) {
      Preconditions.checkNotNull(cluster);
      Preconditions.checkNotNull(role);
      this.role = role;
      this.service = cluster.getService(role);
      this.host = cluster.getHost(role);
      this.backendPort = cluster.getConfigForRole(role.getName(),
          "IMPALA",
          role.getRoleType(),
          cluster.getVersion(role),
          "be_port");
      this.krpcPort = cluster.getConfigForRole(role.getName(),
          "IMPALA",
          role.getRoleType(),
          cluster.getVersion(role),
          "krpc_port");
    }
  }

  /**
   * Only the catalog service port is recorded, so a catalog server matches a live backend on that
   * one port alone.
   */
  private static class CatalogServerStatus {
    public final String backendPort;
    public final ReadOnlyRoleDescriptor role;
    public final ReadOnlyServiceDescriptor service;
    public final ReadOnlyHostDescriptor host;
    public SlaveMasterConnectivity connectivity = SlaveMasterConnectivity.UNKNOWN;

    public CatalogServerStatus(ReadOnlyScmDescriptorPlus cluster, ReadOnlyRoleDescriptor role) {
      Preconditions.checkNotNull(cluster);
      Preconditions.checkNotNull(role);
      this.role = role;
      this.service = cluster.getService(role);
      this.host = cluster.getHost(role);
      this.backendPort = cluster.getConfigForRole(role.getName(),
          "IMPALA",
          role.getRoleType(),
          cluster.getVersion(role),
          "catalog_service_port");
    }
  }

  private final StateStoreStatus stateStoreStatus;
  /**
   * Each status is registered under both the IP address and the name of its role's host.
   */
  private final IpAndHostnameKeyedStore<ImpaladStatus> impaladStatus = new IpAndHostnameKeyedStore<ImpaladStatus>();
  private final IpAndHostnameKeyedStore<CatalogServerStatus> catalogServerStatus = new IpAndHostnameKeyedStore<CatalogServerStatus>();

  public ImpalaServiceState(ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor service, ReadOnlyRoleDescriptor stateStore) {
    Preconditions.checkNotNull(cluster);
    Preconditions.checkNotNull(service);
    // A null statestore is accepted here, but update and updateForNonRunningStateStore then fail
    // their null checks.
    if (null != stateStore) {
      this.stateStoreStatus = new StateStoreStatus(cluster, stateStore);
    } else {
      this.stateStoreStatus = null;
    }
    for (ReadOnlyRoleDescriptor impalad : ReadOnlyScmDescriptorPlus.getRolesByType(service, "IMPALAD")) {
      // Assumes every role's host id is present in the cluster's host map; a missing entry makes
      // host null and the next line throws.
      ReadOnlyHostDescriptor host = cluster.getHosts().get(impalad.getHostId());
      this.impaladStatus.put(host.getIpAddress(), host.getName(), new ImpaladStatus(cluster, impalad));
    }
    for (ReadOnlyRoleDescriptor catalogserver : ReadOnlyScmDescriptorPlus.getRolesByType(service, "CATALOGSERVER")) {
      ReadOnlyHostDescriptor host = cluster.getHosts().get(catalogserver.getHostId());
      this.catalogServerStatus.put(host.getIpAddress(), host.getName(), new CatalogServerStatus(cluster, catalogserver));
    }
  }

  /**
   * Update the state of running Impala world based on the statestore metrics reported from the statestore.
   *
   * @param metrics computed by the Impala statestore that correspond to the state in Impala world
   *                (its backends and its catalog service)
   * @param inStartupTolerance if running in startup tolerance. This affects error logic for some connections
   */
  public void update(StateStoreMetricsWrapper metrics, boolean inStartupTolerance) {
    Preconditions.checkNotNull(metrics);
    // Throws NullPointerException when the state was built without a statestore role.
    Preconditions.checkNotNull(stateStoreStatus);

    stateStoreStatus.liveBackends = metrics.getLiveBackends();

    // we presume that the roles connectivity is already known to be not
    // connected.  Connections set as connected below, include their role info
    // and thereby become known.
    //
    // we also presume that during startup, anything not yet connected is
    // simply still starting up.
    for (ImpaladStatus status : impaladStatus.values()) {
      // Resetting every role first keeps a role that has left the live list from keeping CONNECTED
      // from an earlier poll; during startup tolerance the softer value records that it may still
      // be starting.
      status.connectivity = inStartupTolerance
          ? SlaveMasterConnectivity.NOT_CONNECTED_MASTER_RECENTLY_STARTED
          : SlaveMasterConnectivity.NOT_CONNECTED;
    }
    for (CatalogServerStatus status : catalogServerStatus.values()) {
      status.connectivity = inStartupTolerance
          ? SlaveMasterConnectivity.NOT_CONNECTED_MASTER_RECENTLY_STARTED
          : SlaveMasterConnectivity.NOT_CONNECTED;
    }

    // Example: a backend reported as host h, port p marks the impalad on h CONNECTED if p equals
    // its be_port or krpc_port; otherwise a catalog server on h with catalog_service_port p is
    // marked; otherwise the backend is only logged.
    for (StateStoreMetricsWrapper.HostAndPortStrings backend : metrics.getLiveBackendHostnames()) {
      ImpaladStatus impalad = impaladStatus.get(backend.hostname);
      if (impalad != null
          && (StringUtils.equals(backend.port, impalad.backendPort)
          || StringUtils.equals(backend.port, impalad.krpcPort))) {
        impalad.connectivity = SlaveMasterConnectivity.CONNECTED;
      } else {
        CatalogServerStatus catalogServer = catalogServerStatus.get(backend.hostname);
        if (catalogServer != null && StringUtils.equals(backend.port, catalogServer.backendPort)) {
          catalogServer.connectivity = SlaveMasterConnectivity.CONNECTED;
        } else {
          // Logged at info level through the 30-minute throttled logger, so a backend that stays
          // unmatched is not reported on every poll.
          THROTTLING_LOGGER.info("Unknown live backend: " + backend.hostname + ":" + backend.port);
        }
      }
    }
  }

  /**
   * Update the internal state to reflect the fact that there is no
   * running StateStore, and thereby mark the master of all roles as not running.
   */
  public void updateForNonRunningStateStore() {
    Preconditions.checkNotNull(stateStoreStatus);
    // Set to 0 rather than null, so persist still writes a zero live-backend count while the
    // statestore is down.
    stateStoreStatus.liveBackends = 0L;

    for (ImpaladStatus status : impaladStatus.values()) {
      status.connectivity = SlaveMasterConnectivity.MASTER_NOT_RUNNING;
    }
    for (CatalogServerStatus status : catalogServerStatus.values()) {
      status.connectivity = SlaveMasterConnectivity.MASTER_NOT_RUNNING;
    }
  }

  /**
   * Builds one write entry per impalad and catalog server and at most one for the statestore, then
   * sends them in a single bulk write; connectivity is stored as the enum's numeric value cast to
   * double.
   */
  public void persist(TimeSeriesStore tstore, Instant when) {
    Preconditions.checkNotNull(tstore);
    Preconditions.checkNotNull(when);

    List<TimeSeriesDataStore.WriteEntry<MetricEnum>> bulkVals = Lists.newArrayList();
    Map<MetricEnum, Double> metrics = Maps.newHashMap();

    if (null != stateStoreStatus) {
      TimeSeriesMetadataStore.TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateRole(tstore,
          stateStoreStatus.role, stateStoreStatus.service, stateStoreStatus.host);
      if (stateStoreStatus.liveBackends != null) {
        metrics.put(MetricEnum.STATESTORE_LIVE_BACKENDS, (double)stateStoreStatus.liveBackends);
      }
      // With only one possible metric this is true exactly when liveBackends is set, so no empty
      // entry is written.
      if (!metrics.isEmpty()) {
        bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(entity, when, metrics));
      }
    }

    for (ImpaladStatus status : impaladStatus.values()) {
      TimeSeriesMetadataStore.TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateRole(tstore,
          status.role, status.service, status.host);
      // A new map for each role, so no two write entries share the same map.
      metrics = Maps.newHashMap();
      metrics.put(MetricEnum.SLAVE_MASTER_CONNECTIVITY, (double)status.connectivity.value);
      bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(entity, when, metrics));
    }

    for (CatalogServerStatus status : catalogServerStatus.values()) {
      TimeSeriesMetadataStore.TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateRole(tstore,
          status.role, status.service, status.host);
      metrics = Maps.newHashMap();
      metrics.put(MetricEnum.SLAVE_MASTER_CONNECTIVITY, (double)status.connectivity.value);
      bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(entity, when, metrics));
    }

    // Runs even when the list is empty, for example when there is no statestore and no impalad or
    // catalog server roles.
    tstore.writeBulk(bulkVals);
  }
}
