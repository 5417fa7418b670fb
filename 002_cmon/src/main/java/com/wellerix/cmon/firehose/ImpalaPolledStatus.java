/*
 * Keeps the latest Impala state-store poll results in memory and turns them into time-series write
 * entries. The constructor creates one status record for the state-store role and one for each
 * IMPALAD role of the service. Each daemon's record is keyed by both IP address and host name.
 * Each poll calls update with the fetched metrics, or updateForNonRunningStateStore when the state
 * store is down. addWriteEntries then reads those same mutable records and appends entries to the
 * caller's list.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.cdhclient.common.impala.StateStoreMetricsWrapper;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.IpAndHostnameKeyedStore;
import com.wellerix.cmon.kaiser.SlaveMasterConnectivity;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hold the last set of metrics seen from Impala's state-store and Impalads.
 */
public class ImpalaPolledStatus {
  private static final Logger LOG = LoggerFactory.getLogger(ImpalaPolledStatus.class);
  private static final ThrottlingLogger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Lists, per subject type, the metrics this class produces: LIVE_BACKENDS for the state store
   * and SLAVE_MASTER_CONNECTIVITY for Impala daemons, matching what addWriteEntries writes.
   */
  @VisibleForTesting
  public static final ImmutableMap<HealthTestSubject.SubjectType, ImmutableList<MetricEnum>> generatedMetrics =
      ImmutableMap.of(
          HealthTestSubject.SubjectType.STATESTORE, ImmutableList.of(MetricEnum.LIVE_BACKENDS),
          HealthTestSubject.SubjectType.IMPALAD, ImmutableList.of(MetricEnum.SLAVE_MASTER_CONNECTIVITY));

  private static class StateStoreStatus {
    public final String hostname;
    public final ReadOnlyRoleDescriptor role;

    /**
     * Stays null until the first update, so addWriteEntries writes no state-store entry before a
     * poll result exists.
     */
    public Long liveBackends = null;

    public StateStoreStatus(ReadOnlyScmDescriptorPlus cluster, ReadOnlyRoleDescriptor role) {
      Preconditions.checkNotNull(cluster);
      Preconditions.checkNotNull(role);

      this.role = role;
      this.hostname = cluster.getHostnameForRole(role);
    }
  }

  private static class ImpaladStatus {
    public final String hostname;
    public final ReadOnlyRoleDescriptor role;

    /**
     * Starts as UNKNOWN, so a daemon is written with the UNKNOWN value until update or
     * updateForNonRunningStateStore first runs.
     */
    public SlaveMasterConnectivity connectivity = SlaveMasterConnectivity.UNKNOWN;

    public ImpaladStatus(ReadOnlyScmDescriptorPlus cluster, ReadOnlyRoleDescriptor role) {
      Preconditions.checkNotNull(cluster);
      Preconditions.checkNotNull(role);
      this.role = role;
      this.hostname = cluster.getHostnameForRole(role);
    }
  }

  private final StateStoreStatus stateStoreStatus;
  /**
   * Each record is stored under both the host's IP and its name, so a live-backend host name from
   * the state store can find the record.
   */
  private final IpAndHostnameKeyedStore<ImpaladStatus> impaladStatus =
      new IpAndHostnameKeyedStore<ImpaladStatus>();

  public ImpalaPolledStatus(ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor service,
      ReadOnlyRoleDescriptor stateStore) {
    Preconditions.checkNotNull(cluster);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(stateStore);

    this.stateStoreStatus = new StateStoreStatus(cluster, stateStore);

    for (ReadOnlyRoleDescriptor impalad : ReadOnlyScmDescriptorPlus.getRolesByType(service, "IMPALAD")) {
      // The role's host ID selects the host whose IP address and name become this daemon's lookup
      // keys.
      final ReadOnlyHostDescriptor host = cluster.getHosts().get(impalad.getHostId());
      this.impaladStatus.put(host.getIpAddress(), host.getName(), new ImpaladStatus(cluster, impalad));
    }
  }

  public void update(StateStoreMetricsWrapper metrics, boolean inStartupTolerance) {
    Preconditions.checkNotNull(metrics);

    stateStoreStatus.liveBackends = metrics.getLiveBackends();
    // Every daemon is reset first, so after the next loop only hosts listed as live backends end
    // up CONNECTED. With three daemons and two live host names, the third stays NOT_CONNECTED, or
    // NOT_CONNECTED_MASTER_RECENTLY_STARTED during startup tolerance.
    for (ImpaladStatus status : impaladStatus.values()) {
      status.connectivity =
          (inStartupTolerance) ?
              SlaveMasterConnectivity.NOT_CONNECTED_MASTER_RECENTLY_STARTED :
              SlaveMasterConnectivity.NOT_CONNECTED;
    }

    for (String hostname : metrics.getLiveBackendHostnames()) {
      final ImpaladStatus status = impaladStatus.get(hostname);
      if (status == null) {
        // Host names the state store reports that match no registered daemon change nothing and
        // are only logged, through the logger throttled to a 30-minute interval.
        THROTTLING_LOGGER.warn("Unknown Impala Daemon: " + hostname);
      } else {
        status.connectivity = SlaveMasterConnectivity.CONNECTED;
      }
    }
  }

  public void updateForNonRunningStateStore() {
    // Set to zero rather than null, so a LIVE_BACKENDS value of 0 is still written while the state
    // store is not running.
    stateStoreStatus.liveBackends = 0L;
    for (ImpaladStatus status : impaladStatus.values()) {
      status.connectivity = SlaveMasterConnectivity.MASTER_NOT_RUNNING;
    }
  }

  public void addWriteEntries(TimeSeriesHelper tsHelper, Instant instant, List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals) {
    // State Store time-series data
    {
      final Map<MetricEnum, Double> metrics = Maps.newHashMap();
      final TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id = tsHelper.getOrCreateRole(stateStoreStatus.hostname, stateStoreStatus.role.getHostId(), stateStoreStatus.role.getName(), stateStoreStatus.role.getRoleType());

      if (stateStoreStatus.liveBackends != null) {
        metrics.put(MetricEnum.LIVE_BACKENDS, stateStoreStatus.liveBackends.doubleValue());
      }

      // An empty map means no state-store value is known yet, so no entry is added for it.
      if (!metrics.isEmpty()) {
        bulkVals.add(new TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>(id, instant, metrics));
      }
    }

    // Impalad time-series data.
    for (ImpaladStatus status : impaladStatus.values()) {
      final TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id = tsHelper.getOrCreateRole(status.hostname, status.role.getHostId(), status.role.getName(), status.role.getRoleType());
      final Map<MetricEnum, Double> metrics = Maps.newHashMap();
      // Connectivity is written as the enum's numeric value cast to double. Unlike the state
      // store, each daemon gets an entry on every call, including the UNKNOWN value before any
      // poll.
      metrics.put(MetricEnum.SLAVE_MASTER_CONNECTIVITY, (double) status.connectivity.value);

      bulkVals.add(new TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>(id, instant, metrics));
    }
  }


}
