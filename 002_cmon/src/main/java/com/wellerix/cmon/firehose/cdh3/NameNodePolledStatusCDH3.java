/*
 * Keeps the polled state of one HDFS service as seen through one NameNode: that NameNode's
 * safe-mode flag, each configured DataNode's connectivity and capacity, and service-wide capacity
 * totals. The constructor registers every DATANODE role of the service. After that, update reads a
 * DistributedFileSystem into this state, and updateForNonRunningNameNode is used instead when no
 * poll is possible. addWriteEntries then turns the current state into time-series write entries.
 * Capacity values are only written once a poll has filled them in, so update must succeed at least
 * once before any capacity shows up.
 */
package com.wellerix.cmon.firehose.cdh3;

import com.wellerix.cmf.cdhclient.common.hdfs.DatanodeInfo;
import com.wellerix.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.FsConstants;
import com.wellerix.cmf.cdhclient.common.hdfs.FsStatus;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.firehose.AbstractHdfsPolledStatus;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.IpAndHostnameKeyedStore;
import com.wellerix.cmon.kaiser.SlaveMasterConnectivity;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.hdfs.NameNodeSafeModeStatus;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains status for a single HDFS service. Since a service can have multiple
 * NameNodes (and DataNodes), each NameNode is tracked explicitly (as are
 * DataNodes) and aggregates are maintained for the service (these aggregates
 * may not be accurate in the case of multiple NameNodes in different states
 * (e.g. one running and one stopped)).
 */
public class NameNodePolledStatusCDH3 extends AbstractHdfsPolledStatus {
  private static final Logger LOG = LoggerFactory
      .getLogger(NameNodePolledStatusCDH3.class);
  /**
   * Both warnings in this class go through this wrapper, which is built around LOG with a
   * 30-minute duration.
   */
  private static final ThrottlingLogger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30l));

  /**
   * Lists, per subject type, exactly the metrics that addWriteEntries emits: safe mode for the
   * NameNode, three capacity values plus connectivity for each DataNode, and the three capacity
   * values for the service.
   */
  @VisibleForTesting
  public static final ImmutableMap<HealthTestSubject.SubjectType, ImmutableList<MetricEnum>> generatedMetrics =
      ImmutableMap.of(
          HealthTestSubject.SubjectType.NAMENODE, ImmutableList.of(
              MetricEnum.HDFS_SAFE_MODE),
          HealthTestSubject.SubjectType.DATANODE, ImmutableList.of(
              MetricEnum.DFS_CAPACITY,
              MetricEnum.DFS_CAPACITY_USED,
              MetricEnum.DFS_CAPACITY_USED_NON_HDFS,
              MetricEnum.SLAVE_MASTER_CONNECTIVITY),
          HealthTestSubject.SubjectType.HDFS, ImmutableList.of(
              MetricEnum.DFS_CAPACITY,
              MetricEnum.DFS_CAPACITY_USED,
              MetricEnum.DFS_CAPACITY_USED_NON_HDFS));

  /**
   * Aggregates.
   */
  private final HdfsStatus hdfsStatus;

  // The following must be populated on instantiation:
  /**
   * This NameNode's hostname.
   */
  private final String nameNodeHostname;

  /**
   * Contains the NameNode status.
   */
  private final NameNodeStatus nameNodeStatus;

  /**
   * Reuse the nearly all the code related to DataNode status.
   */
  private class DataNodeStatus extends AbstractDataNodeStatus {
    /**
     * The hostname, role and capacity fields read elsewhere in this class come from
     * AbstractDataNodeStatus, which is built from the cluster and the role.
     */
    public DataNodeStatus(ReadOnlyScmDescriptorPlus cluster,
        ReadOnlyRoleDescriptor role) {
      super(cluster, role);
    }

    /**
     * Needs to be updated before every RPC update.
     */
    public SlaveMasterConnectivity connectivity = SlaveMasterConnectivity.UNKNOWN;
  }

  /**
   * Map of IP/name -> DataNodes included in this service.
   */
  private final IpAndHostnameKeyedStore<DataNodeStatus> dataNodesStatus =
      new IpAndHostnameKeyedStore<>();

  /**
   * @param service Contains the list of DataNodes in this service.
   * @param nameNode Contains the NameNode name and role ID.
   */
  public NameNodePolledStatusCDH3(ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyServiceDescriptor service, ReadOnlyRoleDescriptor nameNode) {

    // Fails fast with NullPointerException before any field is assigned.
    Preconditions.checkNotNull(cluster);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(nameNode);

    hdfsStatus = new HdfsStatus(service.getName());
    // Resolved once here and later used as the NameNode's host when its role entity is created in
    // addWriteEntries.
    nameNodeHostname = cluster.getHostnameForRole(nameNode);
    nameNodeStatus = new NameNodeStatus(nameNode);

    // Each DataNode is stored under both its host's IP address and its hostname, so a lookup by
    // either finds it; the role's host ID must be present in cluster.getHosts().
    for (ReadOnlyRoleDescriptor dataNode : ReadOnlyScmDescriptorPlus.getRolesByType(
        service, "DATANODE")) {
      ReadOnlyHostDescriptor host = cluster.getHosts().get(dataNode.getHostId());
      dataNodesStatus.put(host.getIpAddress(), host.getName(),
          new DataNodeStatus(cluster, dataNode));
    }
  }

  /**
   * Steps run in order: DataNode connectivity, then safe mode, then service capacity. If a call
   * throws IOException, the later steps are skipped and their fields keep their earlier values.
   */
  public void update(DistributedFileSystem dfs, boolean inStartupTolerance)
      throws IOException {
    // DataNodes
    updateDataNodes(dfs.getDataNodeStats(FsConstants.DatanodeReportType.LIVE),
        inStartupTolerance);

    // NameNodes aren't individually polled, just update the hdfsStatus with
    // the one call responsible for servicing this NameNode.
    nameNodeStatus.safeModeStatus = dfs.setSafeMode(
        FsConstants.SafeModeAction.SAFEMODE_GET) ? NameNodeSafeModeStatus.IN_SAFE_MODE
        : NameNodeSafeModeStatus.NOT_IN_SAFE_MODE;

    FsStatus fsStatus = dfs.getStatus();
    // Non-HDFS use is whatever is neither used nor remaining, e.g. 1000 - 600 - 300 = 100.
    long capacityNonHdfsUse = fsStatus.getCapacity()
        - fsStatus.getUsed() - fsStatus.getRemaining();

    // A negative result, e.g. 1000 - 700 - 400 = -100, leaves all three aggregates as they were
    // (null if never set) and only logs a warning.
    if (capacityNonHdfsUse >= 0) {
      hdfsStatus.capacity = fsStatus.getCapacity();
      hdfsStatus.capacityUsed = fsStatus.getUsed();
      hdfsStatus.capacityUsedNonHdfs = capacityNonHdfsUse;
    } else {
      THROTTLING_LOGGER.warn("Service " + hdfsStatus.serviceName
          + " reported " + "odd capacit metrics: capacity: {}. used: {}. "
          + "remaining: {}.", fsStatus.getCapacity(), fsStatus.getUsed(),
          fsStatus.getRemaining());
    }
  }

  /**
   * Only connectivity changes: capacities and safe mode keep their last polled values, so the next
   * addWriteEntries still reports them alongside MASTER_NOT_RUNNING.
   */
  public void updateForNonRunningNameNode() {
    for (DataNodeStatus status : dataNodesStatus.values()) {
      status.connectivity = SlaveMasterConnectivity.MASTER_NOT_RUNNING;
    }
  }

  /**
   * Appends to the caller's list one NameNode entry, one entry per DataNode and, when all three
   * aggregates are set, one service entry; role and service entities are created on first use.
   */
  public void addWriteEntries(TimeSeriesHelper tsHelper, Instant instant,
      List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals) {

    // NameNode
    TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id = tsHelper
        .getOrCreateRole(nameNodeHostname,
            nameNodeStatus.role.getHostId(),
            nameNodeStatus.role.getName(),
            nameNodeStatus.role.getRoleType());

    // The safe-mode enum's numeric value is written as a double; this reads
    // nameNodeStatus.safeModeStatus, which update sets.
    bulkVals.add(new TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>(id,
        instant, ImmutableMap.of(MetricEnum.HDFS_SAFE_MODE,
            (double) nameNodeStatus.safeModeStatus.value)));

    // DataNodes
    for (DataNodeStatus status : dataNodesStatus.values()) {
      id = tsHelper.getOrCreateRole(status.hostname,
          status.role.getHostId(),
          status.role.getName(),
          status.role.getRoleType());

      // A mutable map is used because the capacity metrics are present only for some DataNodes.
      Map<MetricEnum, Double> metrics = Maps.newHashMap();

      // Capacity metrics appear only after this DataNode has been seen live in some poll, while
      // connectivity is written every time.
      if (status.capacity != null && status.capacityUsed != null
          && status.capacityUsedNonHdfs != null) {
        metrics.put(MetricEnum.DFS_CAPACITY, (double) status.capacity);
        metrics.put(MetricEnum.DFS_CAPACITY_USED, (double) status.capacityUsed);
        metrics.put(MetricEnum.DFS_CAPACITY_USED_NON_HDFS,
            (double) status.capacityUsedNonHdfs);
      }
      metrics.put(MetricEnum.SLAVE_MASTER_CONNECTIVITY,
          (double) status.connectivity.value);

      bulkVals.add(new TimeSeriesDataStore.WriteEntry<>(id, instant, metrics));
    }

    // HDFS Service
    if (hdfsStatus.capacity != null && hdfsStatus.capacityUsed != null
        && hdfsStatus.capacityUsedNonHdfs != null) {
      // The service entity is looked up, or created, under type "HDFS" only when there are
      // aggregates to write.
      id = tsHelper.getOrCreateService(hdfsStatus.serviceName,
          "HDFS");

      bulkVals.add(new TimeSeriesDataStore.WriteEntry<>(id, instant,
          ImmutableMap.of(MetricEnum.DFS_CAPACITY,
              (double) hdfsStatus.capacity,
              MetricEnum.DFS_CAPACITY_USED,
              (double) hdfsStatus.capacityUsed,
              MetricEnum.DFS_CAPACITY_USED_NON_HDFS,
              (double) hdfsStatus.capacityUsedNonHdfs)));
    }
  }

  /**
   * Every known DataNode is first marked not connected (or "recently started" during startup
   * tolerance), then each live one is upgraded to CONNECTED. A DataNode missing from the live
   * report therefore ends up not connected but keeps its last capacity values.
   */
  private void updateDataNodes(DatanodeInfo[] liveDataNodes,
      boolean inStartupTolerance) {

    for (DataNodeStatus status : dataNodesStatus.values()) {
      status.connectivity = inStartupTolerance
          ? SlaveMasterConnectivity.NOT_CONNECTED_MASTER_RECENTLY_STARTED
          : SlaveMasterConnectivity.NOT_CONNECTED;
    }

    for (DatanodeInfo datanode : liveDataNodes) {
      // The lookup uses only the reported hostname. A DataNode not registered in the constructor
      // is logged and skipped, so its capacity is never recorded.
      DataNodeStatus status = dataNodesStatus.get(datanode.getHostName());
      if (status == null) {
        THROTTLING_LOGGER.warn("Unknown DataNode: " + datanode.getHostName());
        continue;
      }

      status.connectivity = SlaveMasterConnectivity.CONNECTED;
      status.capacity = datanode.getCapacity();
      status.capacityUsed = datanode.getDfsUsed();
      status.capacityUsedNonHdfs = datanode.getNonDfsUsed();
    }
  }
}
