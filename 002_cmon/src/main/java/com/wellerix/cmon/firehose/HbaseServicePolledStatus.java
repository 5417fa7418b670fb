/*
 * Keeps the state of one HBase service's Masters and RegionServers between polls and turns it into
 * time-series write entries. The constructor registers one entry per MASTER and REGIONSERVER role,
 * keyed by host IP and name. Each update times the getClusterStatus RPC and marks the reported
 * active Master ACTIVE and other running Masters BACKUP. It marks each RegionServer CONNECTED if
 * the cluster lists it live, and otherwise NOT_CONNECTED, or a recently-started variant when the
 * active Master is within its startup tolerance. updateForNoRunningMaster is the alternative when
 * there is no Master. addWriteEntries then emits one entry per known role from the current state.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.cdhclient.common.hbase.ClusterStatus;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.ServerName;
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
import com.wellerix.cmon.kaiser.hbase.HbaseThresholdConstants;
import com.wellerix.cmon.kaiser.hbase.MasterRoleStatus;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HbaseServicePolledStatus implements HbasePolledStatus {
  private static final Logger LOG = LoggerFactory
      .getLogger(HbaseServicePolledStatus.class);

  /**
   * Lists, per subject type, the metrics that addWriteEntries can write. Masters may get all
   * three. RegionServers only get connectivity.
   */
  @VisibleForTesting
  public static final ImmutableMap<HealthTestSubject.SubjectType, ImmutableList<MetricEnum>> generatedMetrics = ImmutableMap
      .of(HealthTestSubject.SubjectType.MASTER,
          ImmutableList.of(MetricEnum.CANARY_DURATION,
              MetricEnum.CANARY_HEALTH, MetricEnum.MASTER_ROLE_STATUS),
          HealthTestSubject.SubjectType.REGIONSERVER,
          ImmutableList.of(MetricEnum.SLAVE_MASTER_CONNECTIVITY));
  /**
   * Null until the first update. It is read only for an ACTIVE Master, and only update sets
   * ACTIVE, after it has assigned this field.
   */
  private Duration getClusterStatusRPCDuration = null;

  private class MasterStatus {
    public final String hostname;
    public final ReadOnlyRoleDescriptor role;
    public MasterRoleStatus status;

    public MasterStatus(ReadOnlyScmDescriptorPlus cluster,
        ReadOnlyRoleDescriptor role) {
      Preconditions.checkNotNull(cluster);
      Preconditions.checkNotNull(role);
      this.role = role;
      this.hostname = cluster.getHostnameForRole(role);
      // Roles whose configured status generates no metrics start as NOT_RUNNING. The BACKUP pass
      // skips NOT_RUNNING, so only being reported as active changes it.
      if (role.getConfiguredStatus().generatesMetrics()) {
        status = MasterRoleStatus.UNKNOWN;
      } else {
        status = MasterRoleStatus.NOT_RUNNING;
      }
    }
  }

  private class RegionServerStatus {
    public final String hostname;
    public final ReadOnlyRoleDescriptor role;
    /**
     * Stays UNKNOWN until the first update or updateForNoRunningMaster.
     */
    public SlaveMasterConnectivity connectivity = SlaveMasterConnectivity.UNKNOWN;

    public RegionServerStatus(ReadOnlyScmDescriptorPlus cluster,
        ReadOnlyRoleDescriptor role) {
      Preconditions.checkNotNull(cluster);
      Preconditions.checkNotNull(role);
      this.role = role;
      this.hostname = cluster.getHostnameForRole(role);
    }
  }

  /**
   * Each entry is put under its host's IP address and name; later lookups use the host string
   * HBase reports, which may be an IP.
   */
  private final IpAndHostnameKeyedStore<MasterStatus> mastersStatus = new IpAndHostnameKeyedStore<MasterStatus>();
  private final IpAndHostnameKeyedStore<RegionServerStatus> regionServersStatus = new IpAndHostnameKeyedStore<RegionServerStatus>();

  public HbaseServicePolledStatus(
      ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(cluster);
    Preconditions.checkNotNull(service);
    for (ReadOnlyRoleDescriptor master : ReadOnlyScmDescriptorPlus
        .getRolesByType(service, "MASTER")) {
      // Requires every role's host id to be present in cluster.getHosts(); the host is
      // dereferenced without a null check.
      ReadOnlyHostDescriptor host = cluster.getHosts().get(master.getHostId());
      mastersStatus.put(host.getIpAddress(), host.getName(), new MasterStatus(
          cluster, master));
    }
    for (ReadOnlyRoleDescriptor regionServer : ReadOnlyScmDescriptorPlus
        .getRolesByType(service, "REGIONSERVER")) {
      ReadOnlyHostDescriptor host = cluster.getHosts().get(
          regionServer.getHostId());
      regionServersStatus.put(host.getIpAddress(), host.getName(),
          new RegionServerStatus(cluster, regionServer));
    }
  }

  @Override
  public void update(ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyServiceDescriptor service, HConnection connection)
      throws IOException {
    // Times only the getClusterStatus RPC. For example, a call that starts at 1000 ms and returns
    // at 1250 ms stores 250 ms, written later as CANARY_DURATION.
    Instant instant = new Instant();
    ClusterStatus status = connection.getClusterStatus();
    this.getClusterStatusRPCDuration = new Duration(instant, new Instant());

    // Fetched after the RPC succeeded; an exception from either call leaves every stored status
    // unchanged.
    String activeMasterHostname = connection.getActiveMasterHostname();
    updateMasterStatus(activeMasterHostname);

    List<ServerName> liveRegionServers = Lists.newArrayList();
    for (ServerName server : status.getServers()) {
      liveRegionServers.add(server);
    }

    // The tolerance check uses the same active-Master lookup as updateMasterStatus; an unknown
    // active Master yields false.
    updateRegionServerStatus(cluster, liveRegionServers, status,
        inStartupTolerance(cluster, service, activeMasterHostname));
  }

  @Override
  public void updateForNoRunningMaster() {
    // All region servers are now not connected to master
    for (RegionServerStatus status : regionServersStatus.values()) {
      // Only RegionServers change; Master statuses keep their last values.
      status.connectivity = SlaveMasterConnectivity.MASTER_NOT_RUNNING;
    }
  }

  @Override
  public void addWriteEntries(TimeSeriesHelper tsHelper, Instant instant,
      List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals) {
    for (MasterStatus status : mastersStatus.values()) {
      TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id = tsHelper.getOrCreateRole(
          status.hostname, status.role.getHostId(), status.role.getName(),
          status.role.getRoleType());
      Map<MetricEnum, Double> metrics = Maps.newHashMap();
      // The enum's numeric value is cast to double because every metric is stored as a Double.
      metrics.put(MetricEnum.MASTER_ROLE_STATUS, (double) status.status.value);
      // Only the ACTIVE Master carries canary metrics. Health is the constant 1.0 because reaching
      // ACTIVE requires the cluster-status RPC to have succeeded.
      if (status.status == MasterRoleStatus.ACTIVE) {
        metrics.put(MetricEnum.CANARY_HEALTH, 1.0);
        metrics.put(MetricEnum.CANARY_DURATION, (double)
            getClusterStatusRPCDuration.getMillis());
      }
      // All entries share the same instant and are appended to the caller's list, with one per
      // Master and one per RegionServer.
      bulkVals.add(new TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>(id,
          instant, metrics));
    }
    for (RegionServerStatus status : regionServersStatus.values()) {
      TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id = tsHelper.getOrCreateRole(
          status.hostname, status.role.getHostId(), status.role.getName(),
          status.role.getRoleType());
      Map<MetricEnum, Double> metrics = Maps.newHashMap();
      metrics.put(MetricEnum.SLAVE_MASTER_CONNECTIVITY,
          (double) status.connectivity.value);
      bulkVals.add(new TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>(id,
          instant, metrics));
    }
  }

  private void updateMasterStatus(String activeMasterHostname) {
    // This hostname could be a private IP address (normal) or "<unknown>"
    // (unusual).
    MasterStatus activeMasterStatus = mastersStatus.get(activeMasterHostname);
    // An unknown reported host, such as "<unknown>", leaves every Master's previous status in
    // place rather than clearing it.
    if (activeMasterStatus == null) {
      // No known Master matches the reported active Master host.
      return;
    }
    // Mark all running masters as backup; the active one is set below.
    for (MasterStatus status : mastersStatus.values()) {
      // NOT_RUNNING roles are left alone. UNKNOWN, ACTIVE and BACKUP all become BACKUP before the
      // active Master is chosen.
      if (status.status != MasterRoleStatus.NOT_RUNNING) {
        status.status = MasterRoleStatus.BACKUP;
      }
    }
    // Set after the loop so it overrides the BACKUP the loop just assigned to this same entry.
    activeMasterStatus.status = MasterRoleStatus.ACTIVE;
  }

  /**
   * Finds out whether the currently active master is in the startup tolerance
   * timeframe.
   *
   * @param cluster A ReadOnlyScmDescriptorPlus, used to grab the master
   * startup tolerance configuration item.
   * @param service A ReadOnlyServiceDescriptor for the HBase service.
   * @param activeMasterHostname The hostname of the active Master
   *
   * @return False if the active master was spawned more than the startup
   * tolerance ago, or if there is no known active master. True otherwise.
   */
  private boolean inStartupTolerance(ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyServiceDescriptor service,
      String activeMasterHostname) {
    MasterStatus masterStatus = mastersStatus.get(activeMasterHostname);
    if (masterStatus == null) {
      return false;
    }

    return inStartupTolerance(cluster, masterStatus.role);
  }

  public static boolean inStartupTolerance(
      ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyRoleDescriptor master) {
    // A start time of -1 means the start is not known, which counts as outside the tolerance.
    if (master.getStartTimeMs() != -1L) {
      Instant start = new Instant(master.getStartTimeMs());
      // The tolerance is read in minutes from the role's configuration, falling back to the
      // default when the value is not set.
      Duration tolerance = Duration
          .standardMinutes(cluster.safeGetLong(master,
              HbaseThresholdConstants.MASTER_STARTUP_TOLERANCE_NAME,
              HbaseThresholdConstants.MASTER_STARTUP_TOLERANCE_DEFAULT));
      // With a 5-minute tolerance, a Master started 3 minutes ago gives true and one started 7
      // minutes ago gives false. A start exactly 5 minutes ago gives false because isAfter is
      // strict.
      if (start.isAfter(new Instant().minus(tolerance))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Marks all the regionservers' connectivity with the master.
   */
  private void updateRegionServerStatus(ReadOnlyScmDescriptorPlus cluster,
      Collection<ServerName> liveRegionServers,
      ClusterStatus clusterStatus,
      boolean inStartupTolerance) {
    // Set the status for all known region servers to either NOT_CONNECTED or
    // NOT_CONNECTED_MASTER_RECENTLY_STARTED. This catches the case where they
    // are entirely offline.
    for (RegionServerStatus status : regionServersStatus.values()) {
      // Every known server is reset on each update, so a server missing from the live list loses
      // its CONNECTED state from the last poll.
      status.connectivity = inStartupTolerance ?
          SlaveMasterConnectivity.NOT_CONNECTED_MASTER_RECENTLY_STARTED :
          SlaveMasterConnectivity.NOT_CONNECTED;
    }

    // Live servers that match no known RegionServer role are ignored.
    for (ServerName server : liveRegionServers) {
      // Note that this could be the private IP address (normal) or
      // "<unknown>" (unusual)
      RegionServerStatus status = regionServersStatus
          .get(server.getHostname());
      if (status != null) {
        // The region server is reported live by the cluster status
        status.connectivity = SlaveMasterConnectivity.CONNECTED;
      }
    }
  }
}
