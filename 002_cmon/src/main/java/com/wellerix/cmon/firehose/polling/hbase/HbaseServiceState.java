package com.wellerix.cmon.firehose.polling.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.ClusterStatus;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.ServerName;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.IpAndHostnameKeyedStore;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory;
import com.wellerix.cmon.kaiser.SlaveMasterConnectivity;
import com.wellerix.cmon.kaiser.hbase.HbaseThresholdConstants;
import com.wellerix.cmon.kaiser.hbase.MasterRoleStatus;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the service-level state from an HBase service.  Namely, which HBase master is active, and
 * what are all the HBase region servers.  Is assumed to be called by a single thread that is
 * usually periodically for an entire HBase service (not one role).
 */
public class HbaseServiceState {
  
  private static final Logger LOG =
    LoggerFactory.getLogger(HbaseServiceState.class);

  private static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  // We only keep track of Hbase master and region server roles and do our interaction
  // through them and the HMaster API. We do not know or care about any other HBase roles, so there
  // is no point in keeping track of them.
  private class MasterStatus {
    public final ReadOnlyRoleDescriptor role;
    public final ReadOnlyServiceDescriptor service;
    public final ReadOnlyHostDescriptor host;
    public MasterRoleStatus status;
    public MasterStatus(ReadOnlyScmDescriptorPlus cluster, ReadOnlyRoleDescriptor role) {
      Preconditions.checkNotNull(cluster);
      Preconditions.checkNotNull(role);
      this.role = role;
      this.service = cluster.getService(role);
      this.host = cluster.getHost(role);
      // Roles that do not generate metrics start as NOT_RUNNING; updateMasterStatus never promotes
      // them to BACKUP.
      if (role.getConfiguredStatus().generatesMetrics()) {
        this.status = MasterRoleStatus.UNKNOWN;
      } else {
        this.status = MasterRoleStatus.NOT_RUNNING;
      }
    }
  }

  private class RegionServerStatus {
    public final ReadOnlyRoleDescriptor role;
    public final ReadOnlyServiceDescriptor service;
    public final ReadOnlyHostDescriptor host;
    public SlaveMasterConnectivity connectivity = SlaveMasterConnectivity.UNKNOWN;

    public RegionServerStatus(ReadOnlyScmDescriptorPlus cluster, ReadOnlyRoleDescriptor role) {
      Preconditions.checkNotNull(cluster);
      Preconditions.checkNotNull(role);
      this.role = role;
      this.service = cluster.getService(role);
      this.host = cluster.getHost(role);
    }
  }

  /**
   * Keyed by both IP and hostname, so later lookups by hostname alone, as given by HBase, can find
   * the entry.
   */
  private final IpAndHostnameKeyedStore<MasterStatus> mastersStatus =
    new IpAndHostnameKeyedStore<MasterStatus>();

  private final IpAndHostnameKeyedStore<RegionServerStatus> regionServersStatus =
      new IpAndHostnameKeyedStore<RegionServerStatus>();

  private final Duration masterStatusDetectionWindow;
  /**
   * Stays null until the first update reaches a running master; persist reads it only for an
   * ACTIVE master.
   */
  private Duration getClusterStatusRPCDuration = null;

  public HbaseServiceState(ReadOnlyScmDescriptorPlus descriptor, ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(service);
    for (ReadOnlyRoleDescriptor master :
        ReadOnlyScmDescriptorPlus.getRolesByType(service, "MASTER")) {
      ReadOnlyHostDescriptor host = descriptor.getHost(master);
      mastersStatus.put(host.getIpAddress(), host.getName(), new MasterStatus(descriptor, master));
    }
    for (ReadOnlyRoleDescriptor regionServer :
          ReadOnlyScmDescriptorPlus.getRolesByType(service, "REGIONSERVER")) {
      ReadOnlyHostDescriptor host = descriptor.getHost(regionServer);
      regionServersStatus.put(host.getIpAddress(), host.getName(), new RegionServerStatus(descriptor, regionServer));
    }
    // Roles are captured once at construction, so roles added to the service later are not tracked
    // by this instance.
    masterStatusDetectionWindow = descriptor.getMasterStatusDetectionWindow(service);
  }

  private void updateForNoRunningMaster() {
    // We have no running masters. We will just go through each region server status and set the
    // slave master connectivity to MASTER_NOT_RUNNING.
    for (RegionServerStatus status : regionServersStatus.values()) {
      status.connectivity = SlaveMasterConnectivity.MASTER_NOT_RUNNING;
    }
  }

  /**
   * Updates the service state information via the Master's RPC interface.
   *
   * @param descriptor the descriptor that was fetched during the descriptor phase
   * @param service the descriptor of the HBase service that has this role
   * @param connection the HConnection object to use to read information about HBase.
   */
  public void update(ReadOnlyScmDescriptorPlus descriptor, ReadOnlyServiceDescriptor service,
      HConnection connection) throws IOException {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(connection);

    // TODO: Poll the ZK nodes directly instead of going through Master's RPC interfaces.
    Instant instant = new Instant();
    // Decided from the configured running roles, not from HBase, so no RPC is made when no master
    // should be up.
    boolean hasMetricGeneratingMaster =
        ReadOnlyScmDescriptorPlus.getRunningRolesByType(service, "MASTER")
            .size() > 0;
    if (!hasMetricGeneratingMaster) {
      updateForNoRunningMaster();
      // Returns before the RPC, so master statuses and the RPC duration keep their values from the
      // last update.
      return;
    }

    // We have at least one running master, we will ask it for the list of region servers.
    HBaseAdmin admin = connection.getAdmin();
    ClusterStatus status;
    String activeMasterHostname;
    try {
      status = admin.getClusterStatus();
      // Times only the getClusterStatus call; the active master lookup below is not included.
      this.getClusterStatusRPCDuration = new Duration(instant, new Instant());

      // Now find out the current active master. First check if the master our connection is
      // informing us about still exists in mastersStatus or not.
      activeMasterHostname = admin.getActiveMasterHostname();
    } finally {
      IOUtils.closeQuietly(admin);
    }
    MasterStatus activeMasterStatus = mastersStatus.get(activeMasterHostname);
    // An unknown active master leaves every master status as it was, and startup tolerance is
    // treated as off.
    if (activeMasterStatus == null) {
      THROTTLED_LOG.info("Could not find active master hostname: " + activeMasterHostname + " in mastersStatus");
    }

    // First update the status of all the masters. There can only be one active master.
    updateMasterStatus(activeMasterStatus);

    // Next, we will get the list of region servers from the RPC interface.
    List<ServerName> liveRegionServers = Lists.newArrayList();
    for (ServerName server : status.getServers()) {
      liveRegionServers.add(server);
    }

    // Without a known active master, the master is not considered to be in startup tolerance.
    boolean inStartupTolerance = null == activeMasterStatus ? false :
        descriptor.inStartupTolerance(activeMasterStatus.role,
          HbaseThresholdConstants.MASTER_STARTUP_TOLERANCE_NAME,
          HbaseThresholdConstants.MASTER_STARTUP_TOLERANCE_DEFAULT);

    // Region servers that HBase reports but this service does not track are ignored.
    updateRegionServerStatus(descriptor, liveRegionServers, status, inStartupTolerance);
  }

  /**
   * At most one master ends up ACTIVE; every other master not marked NOT_RUNNING becomes BACKUP.
   */
  private void updateMasterStatus(MasterStatus activeMasterStatus) {
    if (null == activeMasterStatus) {
      // If the active master status is null we just ignore it since we only log a throttled warning.
      return;
    }
    // For all masters that have not had a NOT_RUNNING state, we update
    // their state to BACKUP. We'll override for the active role below.
    for (MasterStatus status : mastersStatus.values()) {
      if (status.status != MasterRoleStatus.NOT_RUNNING) {
        status.status = MasterRoleStatus.BACKUP;
      }
    }
    activeMasterStatus.status = MasterRoleStatus.ACTIVE;
  }

  private void updateRegionServerStatus(ReadOnlyScmDescriptorPlus cluster,
      Collection<ServerName> liveRegionServers, ClusterStatus clusterStatus,
      boolean inStartupTolerance) {
    // For all region servers, initialize their connectivity as disconnected, based on whether the
    // master is in startup tolerance or not. Then mark the ones in liveRegionServers as connected.
    for (RegionServerStatus status : regionServersStatus.values()) {
      // Every tracked region server is first marked disconnected, so servers missing from the live
      // list stay disconnected.
      status.connectivity = inStartupTolerance ?
          SlaveMasterConnectivity.NOT_CONNECTED_MASTER_RECENTLY_STARTED :
          SlaveMasterConnectivity.NOT_CONNECTED;
    }
    // Look at each live region server for this cluster. See if we can find it in
    // regionServersStatus map. If so, that region server status is CONNECTED.
    for (ServerName server : liveRegionServers) {
      // The lookup uses the hostname only; a live server whose name does not match a tracked host
      // stays NOT_CONNECTED.
      RegionServerStatus status = regionServersStatus.get(server.getHostname());
      // This region server was a live one for this cluster. Set its connectivity as CONNECTED.
      if (status != null) {
        status.connectivity = SlaveMasterConnectivity.CONNECTED;
      }
    }
  }

  public void persist(TimeSeriesStore tstore, Instant instant) {
    Preconditions.checkNotNull(tstore);
    Preconditions.checkNotNull(instant);

    List<TimeSeriesDataStore.WriteEntry<MetricEnum>> bulkVals = Lists.newArrayList();

    // Computed before the loop because each master's status value depends on whether any master is
    // active.
    boolean haveActiveMaster = false;
    for (MasterStatus status : mastersStatus.values()) {
      if (status.status == MasterRoleStatus.ACTIVE) {
        haveActiveMaster = true;
        break;
      }
    }

    for(MasterStatus status : mastersStatus.values()) {

      // Set SCM-based HBase master role status.
      KaiserSubjectRecordFactory.setMasterRoleStatusValue(
          status.role.getName(), status.status.value, haveActiveMaster,
          masterStatusDetectionWindow, MasterRoleStatus.UNKNOWN.value);

      TimeSeriesMetadataStore.TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateRole(tstore, status.role, status.service, status.host);
      // We only write health metrics for the current active master if it exists.
      if (status.status == MasterRoleStatus.ACTIVE) {
        Map<MetricEnum, Double> metrics = Maps.newHashMap();
        metrics.put(MetricEnum.CANARY_HEALTH, 1.0);
        // Safe from null only because ACTIVE is set solely in update, after this duration has been
        // measured.
        metrics.put(MetricEnum.CANARY_DURATION, (double) this.getClusterStatusRPCDuration.getMillis());
        bulkVals.add(new TimeSeriesDataStore.WriteEntry(entity, instant, metrics));
      }
    }

    for (RegionServerStatus status : regionServersStatus.values()) {
      TimeSeriesMetadataStore.TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateRole(tstore, status.role, status.service, status.host);
      Map<MetricEnum, Double> metrics = Maps.newHashMap();
      metrics.put(MetricEnum.SLAVE_MASTER_CONNECTIVITY, (double) status.connectivity.value);
      bulkVals.add(new TimeSeriesDataStore.WriteEntry(entity, instant, metrics));
    }

    // All masters and region servers are written in one bulk call with the same timestamp.
    tstore.writeBulk(bulkVals);

    // TODO: Write to place where health tests can get to the info, make active master & composite
  } 
}
