/*
 * Holds one YARN service's in-memory monitoring state between polls: the HA state of each
 * ResourceManager role, the connectivity, state and health report of each NodeManager role, and
 * the latest snapshot of per-queue metrics. The constructor creates one status entry per role,
 * keyed by host IP and host name. The two update methods and addQueueMetrics then overwrite those
 * entries from polled data. persist reads everything back, pushes role status into the
 * record-factory caches, and sends all node manager connectivity and queue metrics to the time
 * series store in a single bulk write.
 */
package com.wellerix.cmon.firehose.polling.yarn;

import static com.wellerix.cmon.MetricEnum.*;
import static com.wellerix.cmon.MonitoringTypes.YARN_POOL_ENTITY_TYPE;
import static com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory.setMasterRoleStatusValue;
import static com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory.setNodeManagerNodeInfo;
import static com.wellerix.cmon.tstore.TimeSeriesEntityBuilder.getOrCreateRole;

import com.wellerix.cmf.cdhclient.common.yarn.QueueMetricsMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.yarn.ResourceManagerMetrics;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.kaiser.IpAndHostnameKeyedStore;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory.NodeManagerCacheEntry;
import com.wellerix.cmon.kaiser.SlaveMasterConnectivity;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.yarn.NodeManagerState;
import com.wellerix.cmon.kaiser.yarn.ResourceManagerHAState;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.WriteEntry;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory state about a given YARN service.
 */
public class YarnServiceState {

  /**
   * One polled queue report for a service: the scheduler type, the service name, the raw per-queue
   * MXBean wrappers, and a sorted set of their queue names, which is used to tell leaf queues from
   * parent queues.
   */
  public static class QueueMetricsInfo {

    public final String schedulerType;
    public final String serviceName;
    public final Set<QueueMetricsMXBeanWrapper> queueMetrics;

    /**
     * Sorted lexicographically, so each queue's descendants sort directly after it. Duplicate
     * names from the wrappers collapse into one entry.
     */
    public final TreeSet<String> queueNames = Sets.newTreeSet();

    public QueueMetricsInfo(String schedulerType,
                            String serviceName,
                            Set<QueueMetricsMXBeanWrapper> queueMetrics) {
      Preconditions.checkNotNull(schedulerType);
      Preconditions.checkNotNull(serviceName);
      Preconditions.checkNotNull(queueMetrics);
      this.schedulerType = schedulerType;
      this.serviceName = serviceName;
      this.queueMetrics = queueMetrics;

      // Construct the ordered set of all of the pool names.
      for (QueueMetricsMXBeanWrapper metric : queueMetrics) {
        queueNames.add(metric.getQueueName());
      }
    }

    /**
     * Uses the names built in the constructor, so it only knows about queues that appear in this
     * report.
     */
    public boolean isLeaf(String queueName) {
      return YarnServiceState.isLeaf(queueNames, queueName);
    }
  }

  /**
   * A queue is a leaf when no name in the set starts with queueName plus a dot. For example, with
   * {root, root.a, root.a.x, root.b}: "root.a" gives ceiling "root.a.x", which has the prefix, so
   * it is not a leaf. "root.a.x" gives ceiling "root.b", which lacks the prefix, so it is a leaf.
   * "root.b" gives null, so it is a leaf.
   */
  public static boolean isLeaf(TreeSet<String> queueNames, String queueName) {
    Preconditions.checkNotNull(queueNames);
    Preconditions.checkNotNull(queueName);
    // All strings that share a prefix sort together, starting at the prefix itself. So if any
    // child exists, the smallest name at or after the prefix is one of them. The dot in the prefix
    // stops a sibling such as "root.ab" from counting as a child of "root.a".
    String next = queueNames.ceiling(queueName + ".");
    if (next == null) {
      // No name sorts after queueName + ".", so it has no children.
      return true;
    }
    // The first name at or after queueName + "." is a child iff queueName
    // has any children.
    return !next.startsWith(queueName + ".");
  }

  /**
   * Used only for NodeManager host names that appear in a ResourceManager report but have no entry
   * here. Messages go through a ThrottlingLogger set up with a 15-minute duration, since each poll
   * may repeat the same message.
   */
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LoggerFactory.getLogger(YarnServiceState.class), Duration.standardMinutes(15));

  /**
   * The cluster argument is only null-checked. Only the role is kept.
   */
  private static class ResourceManagerStatus {
    public final ReadOnlyRoleDescriptor role;
    /**
     * Stays UNKNOWN until updateResourceManagers receives a state for this role. persist reads it
     * both to decide whether any ResourceManager is active and to supply the per-role status
     * value.
     */
    public ResourceManagerHAState haState = ResourceManagerHAState.UNKNOWN;

    public ResourceManagerStatus(ReadOnlyScmDescriptorPlus cluster,
                                 ReadOnlyRoleDescriptor role) {
      Preconditions.checkNotNull(cluster);
      Preconditions.checkNotNull(role);
      this.role = role;
    }
  }

  /**
   * The service and host are resolved from the cluster once, at construction. The mutable fields
   * change on each ResourceManager report and are read by persist.
   */
  private static class NodeManagerStatus {
    public final ReadOnlyServiceDescriptor service;
    public final ReadOnlyRoleDescriptor role;
    public final ReadOnlyHostDescriptor host;
    public NodeManagerState state;
    /**
     * The health report and the tolerance flag stay null until a report names this node's host. If
     * they are still null, persist passes them to NodeManagerCacheEntry as null.
     */
    public String healthReport;
    public Boolean isActiveRmInStartUpTolerance;
    /**
     * Reset on every updateNodeMangersInfo call. It is also overwritten to MASTER_NOT_RUNNING when
     * updateResourceManagers finds no ResourceManager that may be active. persist writes its
     * numeric value as SLAVE_MASTER_CONNECTIVITY.
     */
    public SlaveMasterConnectivity connectivity = SlaveMasterConnectivity.UNKNOWN;

    public NodeManagerStatus(ReadOnlyScmDescriptorPlus cluster,
                             ReadOnlyRoleDescriptor role) {
      Preconditions.checkNotNull(cluster);
      Preconditions.checkNotNull(role);
      this.service = cluster.getService(role);
      this.role = role;
      this.host = cluster.getHost(role);
      this.state = NodeManagerState.UNKNOWN;
    }
  }

  // Stores metadata needed to track the status of Resource Manager roles.
  private final IpAndHostnameKeyedStore<ResourceManagerStatus> resourceManagerStatus =
      new IpAndHostnameKeyedStore<ResourceManagerStatus>();

  // Stores metadata needed to track the status of Node Manager roles.
  private final IpAndHostnameKeyedStore<NodeManagerStatus> nodeManagerStatus =
      new IpAndHostnameKeyedStore<NodeManagerStatus>();

  /**
   * Read from the cluster for this service when the object is built, and passed unchanged to
   * setMasterRoleStatusValue for each ResourceManager role in persist.
   */
  private final Duration masterStatusDetectionWindow;

  /**
   * QueueInfo contains the metrics for a given queue by metric.
   */
  public static class QueueInfo {

    /**
     * Only metrics with a non-null wrapper value get an entry, because put skips nulls. The whole
     * map becomes one WriteEntry for the queue's pool entity.
     */
    public final Map<MetricEnum, Double> metrics = Maps.newHashMap();
    public final String serviceName;
    public final String schedulerType;
    public final String queueName;

    /**
     * Fills the map in three groups. Per-queue metrics are zeroed for parent queues. Cumulative
     * metrics are copied as-is for every queue. Available memory and vcores are added only for the
     * queue named "root".
     */
    public QueueInfo(boolean leaf,
                     String serviceName,
                     String schedulerType,
                     QueueMetricsMXBeanWrapper wrapper) {
      Preconditions.checkNotNull(serviceName);
      Preconditions.checkNotNull(schedulerType);
      Preconditions.checkNotNull(wrapper);

      this.queueName = wrapper.getQueueName();
      this.serviceName = serviceName;
      this.schedulerType = schedulerType;
      // These metrics should only be set for leaves.
      put(ALLOCATED_CONTAINERS, zeroUnlessLeaf(leaf, wrapper.getAllocatedContainers()));
      put(ALLOCATED_MEMORY_MB, zeroUnlessLeaf(leaf, wrapper.getAllocatedMemoryMB()));
      put(ALLOCATED_VCORES, zeroUnlessLeaf(leaf, wrapper.getAllocatedVCores()));
      put(ACTIVE_APPLICATIONS, zeroUnlessLeaf(leaf, wrapper.getActiveApplications()));
      put(ACTIVE_USERS, zeroUnlessLeaf(leaf, wrapper.getActiveUsers()));
      put(AGGREGATE_CONTAINERS_ALLOCATED, zeroUnlessLeaf(leaf, wrapper.getAggregateContainersAllocated()));
      put(AGGREGATE_CONTAINERS_RELEASED, zeroUnlessLeaf(leaf, wrapper.getAggregateContainersReleased()));
      put(APPS_COMPLETED, zeroUnlessLeaf(leaf, wrapper.getAppsCompleted()));
      put(APPS_KILLED, zeroUnlessLeaf(leaf, wrapper.getAppsKilled()));
      put(APPS_FAILED, zeroUnlessLeaf(leaf, wrapper.getAppsFailed()));
      put(APPS_PENDING, zeroUnlessLeaf(leaf, wrapper.getAppsPending()));
      put(APPS_RUNNING, zeroUnlessLeaf(leaf, wrapper.getAppsRunning()));
      put(APPS_RUNNING_WITHIN_60_MINS, zeroUnlessLeaf(leaf, wrapper.getAppsRunningWithin60Mins()));
      put(APPS_RUNNING_BETWEEN_60TO300_MINS, zeroUnlessLeaf(leaf, wrapper.getAppsRunningBetween60To300Mins()));
      put(APPS_RUNNING_BETWEEN_300TO1440_MINS, zeroUnlessLeaf(leaf, wrapper.getAppsRunningBetween300To1440Mins()));
      put(APPS_RUNNING_OVER_1440_MINS, zeroUnlessLeaf(leaf, wrapper.getAppsRunningOver1440Mins()));
      put(APPS_SUBMITTED, zeroUnlessLeaf(leaf, wrapper.getAppsSubmitted()));
      put(FAIR_SHARE_MB, zeroUnlessLeaf(leaf, wrapper.getFairShareMB()));
      put(FAIR_SHARE_VCORES, zeroUnlessLeaf(leaf, wrapper.getFairShareVCores()));
      put(STEADY_FAIR_SHARE_MB, zeroUnlessLeaf(leaf, wrapper.getSteadyFairShareMB()));
      put(STEADY_FAIR_SHARE_VCORES, zeroUnlessLeaf(leaf, wrapper.getSteadyFairShareVCores()));
      put(MIN_SHARE_MB, zeroUnlessLeaf(leaf, wrapper.getMinShareMB()));
      put(MIN_SHARE_VCORES, zeroUnlessLeaf(leaf, wrapper.getMinShareVCores()));
      put(MAX_SHARE_MB, zeroUnlessLeaf(leaf, wrapper.getMaxShareMB()));
      put(MAX_SHARE_VCORES, zeroUnlessLeaf(leaf, wrapper.getMaxShareVCores()));
      put(PENDING_CONTAINERS, zeroUnlessLeaf(leaf, wrapper.getPendingContainers()));
      put(PENDING_MEMORY_MB, zeroUnlessLeaf(leaf, wrapper.getPendingMemoryMB()));
      put(PENDING_VCORES, zeroUnlessLeaf(leaf, wrapper.getPendingVCores()));
      put(RESERVED_CONTAINERS, zeroUnlessLeaf(leaf, wrapper.getReservedContainers()));
      put(RESERVED_MEMORY_MB, zeroUnlessLeaf(leaf, wrapper.getReservedMemoryMB()));
      put(RESERVED_VCORES, zeroUnlessLeaf(leaf, wrapper.getReservedVCores()));
      put(ABSOLUTE_USED_CAPACITY, zeroUnlessLeaf(leaf, wrapper.getAbsoluteUsedCapacity()));
      put(USED_CAPACITY, zeroUnlessLeaf(leaf, wrapper.getUsedCapacity()));
      put(GUARANTEED_MB, zeroUnlessLeaf(leaf, wrapper.getGuaranteedMB()));
      put(GUARANTEED_VCORES, zeroUnlessLeaf(leaf, wrapper.getGuaranteedVCores()));
      put(MAX_CAPACITY_MB, zeroUnlessLeaf(leaf, wrapper.getMaxCapacityMB()));
      put(MAX_CAPACITY_VCORES, zeroUnlessLeaf(leaf, wrapper.getMaxCapacityVCores()));

      // The pending-container metrics are computed only for leaves, so parent queues never get
      // container_wait_ratio or the *_with_pending_containers metrics.
      if (leaf) {
        addMetricsForPendingContainers(wrapper);
      }

      // These are metrics that propagate up the tree.
      // We want to propagate them up for every pool, leaf or not
      put(ALLOCATED_CONTAINERS_CUMULATIVE, wrapper.getAllocatedContainers());
      put(ALLOCATED_VCORES_CUMULATIVE, wrapper.getAllocatedVCores());
      put(ACTIVE_APPLICATIONS_CUMULATIVE, wrapper.getActiveApplications());
      put(ACTIVE_USERS_CUMULATIVE, wrapper.getActiveUsers());
      put(AGGREGATE_CONTAINERS_ALLOCATED_CUMULATIVE, wrapper.getAggregateContainersAllocated());
      put(AGGREGATE_CONTAINERS_RELEASED_CUMULATIVE, wrapper.getAggregateContainersReleased());
      put(ALLOCATED_MEMORY_MB_CUMULATIVE, wrapper.getAllocatedMemoryMB());
      put(APPS_COMPLETED_CUMULATIVE, wrapper.getAppsCompleted());
      put(APPS_KILLED_CUMULATIVE, wrapper.getAppsKilled());
      put(APPS_FAILED_CUMULATIVE, wrapper.getAppsFailed());
      put(APPS_PENDING_CUMULATIVE, wrapper.getAppsPending());
      put(APPS_RUNNING_CUMULATIVE, wrapper.getAppsRunning());
      put(APPS_RUNNING_WITHIN_60_MINS_CUMULATIVE, wrapper.getAppsRunningWithin60Mins());
      put(APPS_RUNNING_BETWEEN_60TO300_MINS_CUMULATIVE, wrapper.getAppsRunningBetween60To300Mins());
      put(APPS_RUNNING_BETWEEN_300TO1440_MINS_CUMULATIVE, wrapper.getAppsRunningBetween300To1440Mins());
      put(APPS_RUNNING_OVER_1440_MINS_CUMULATIVE, wrapper.getAppsRunningOver1440Mins());
      put(APPS_SUBMITTED_CUMULATIVE, wrapper.getAppsSubmitted());
      put(FAIR_SHARE_MB_CUMULATIVE, wrapper.getFairShareMB());
      put(FAIR_SHARE_VCORES_CUMULATIVE, wrapper.getFairShareVCores());
      put(STEADY_FAIR_SHARE_MB_CUMULATIVE, wrapper.getSteadyFairShareMB());
      put(STEADY_FAIR_SHARE_VCORES_CUMULATIVE, wrapper.getSteadyFairShareVCores());
      put(MIN_SHARE_MB_CUMULATIVE, wrapper.getMinShareMB());
      put(MIN_SHARE_VCORES_CUMULATIVE, wrapper.getMinShareVCores());
      put(MAX_SHARE_MB_CUMULATIVE, wrapper.getMaxShareMB());
      put(MAX_SHARE_VCORES_CUMULATIVE, wrapper.getMaxShareVCores());
      put(PENDING_CONTAINERS_CUMULATIVE, wrapper.getPendingContainers());
      put(PENDING_MEMORY_MB_CUMULATIVE, wrapper.getPendingMemoryMB());
      put(PENDING_VCORES_CUMULATIVE, wrapper.getPendingVCores());
      put(RESERVED_CONTAINERS_CUMULATIVE, wrapper.getReservedContainers());
      put(RESERVED_MEMORY_MB_CUMULATIVE, wrapper.getReservedMemoryMB());
      put(RESERVED_VCORES_CUMULATIVE, wrapper.getReservedVCores());

      // These metrics are only set for the root.
      if (queueName.equals("root")) {
        put(AVAILABLE_MEMORY_MB, wrapper.getAvailableMemoryMB());
        put(AVAILABLE_VCORES, wrapper.getAvailableVCores());
      }
    }

    /**
     * Adds extra metrics only for a leaf that has pending containers. A null pending or allocated
     * count is treated as 0.
     */
    private void addMetricsForPendingContainers(QueueMetricsMXBeanWrapper wrapper) {
      double pendingContainers =
          wrapper.getPendingContainers() == null ? 0 : wrapper.getPendingContainers();
      // This guard keeps a queue with no pending work from getting a ratio at all. With pending
      // above zero and a non-negative allocated count, the denominator below is positive.
      if (pendingContainers > 0) {
        MetricSchema ms = MetricSchema.getCurrentSchema();
        long allocatedContainers =
            wrapper.getAllocatedContainers() == null ? 0 : wrapper.getAllocatedContainers();
        // This is the percentage of all requested containers that are still waiting. For example,
        // 30 pending and 70 allocated give 30 * 100 / 100 = 30.0, and 5 pending with 0 allocated
        // give 100.0.
        double ratio = pendingContainers * 100 / (pendingContainers + allocatedContainers);
        // Written straight into the map because the ratio is already a double, while put takes a
        // Long. The metric enums are looked up by name in the current schema at each call.
        metrics.put(ms.getMetricEnumByName("container_wait_ratio"), ratio);
        put(ms.getMetricEnumByName("steady_fair_share_mb_with_pending_containers"),
            wrapper.getSteadyFairShareMB());
        put(ms.getMetricEnumByName("fair_share_mb_with_pending_containers"), wrapper.getFairShareMB());
        put(ms.getMetricEnumByName("allocated_memory_mb_with_pending_containers"),
            wrapper.getAllocatedMemoryMB());
        put(ms.getMetricEnumByName("steady_fair_share_vcores_with_pending_containers"),
            wrapper.getSteadyFairShareVCores());
        put(ms.getMetricEnumByName("fair_share_vcores_with_pending_containers"),
            wrapper.getFairShareVCores());
        put(ms.getMetricEnumByName("allocated_vcores_with_pending_containers"),
            wrapper.getAllocatedVCores());
      }
    }

    /**
     * For a parent queue, a present value becomes 0L. A null value stays null, so put then leaves
     * the metric out. For a leaf, the value is returned as-is. For example, a parent queue with 12
     * allocated containers reports 0, while a leaf reports 12.
     */
    private static Long zeroUnlessLeaf(boolean isLeaf, Long value) {
      if (!isLeaf && value != null) {
        return 0L;
      }
      return value;
    }

    /**
     * A null value adds nothing, so the metric is left out of the write rather than stored as
     * zero.
     */
    private void put(MetricEnum metric, Long value) {
      Preconditions.checkNotNull(metric);
      if (value == null) {
        return;
      }
      metrics.put(metric, value.doubleValue());
    }
  }

  // Stores metadata needed to track the metrics for Queues.
  private final Map<String, QueueInfo> queueMetrics = Maps.newHashMap();

  private final String serviceName;
  /**
   * False until the first addQueueMetrics call, and never set back to false afterwards. It keeps
   * persist from updating pool entity active status before any queue report has arrived, when the
   * name set would be empty.
   */
  private boolean updatedQueueMetrics = false;

  /**
   * Each ResourceManager and NodeManager role of the service gets a status entry stored under both
   * its host's IP address and its host name. The update methods later look entries up by host name
   * alone.
   */
  public YarnServiceState(ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor service) {

    Preconditions.checkNotNull(cluster);
    Preconditions.checkNotNull(service);

    for (ReadOnlyRoleDescriptor resourceManager :
        ReadOnlyScmDescriptorPlus.getRolesByType(service, "RESOURCEMANAGER")) {
      ReadOnlyHostDescriptor host = cluster.getHosts().get(resourceManager.getHostId());
      resourceManagerStatus.put(host.getIpAddress(), host.getName(),
          new ResourceManagerStatus(cluster, resourceManager));
    }

    for (ReadOnlyRoleDescriptor nodeManager :
        ReadOnlyScmDescriptorPlus.getRolesByType(service, "NODEMANAGER")) {
      ReadOnlyHostDescriptor host = cluster.getHosts().get(nodeManager.getHostId());
      nodeManagerStatus.put(host.getIpAddress(), host.getName(),
          new NodeManagerStatus(cluster, nodeManager));
    }

    // The service name later identifies which pool entities are marked active in
    // updateQueueTsidsAndAddQueueMetrics.
    this.serviceName = service.getName();
    this.masterStatusDetectionWindow = cluster.getMasterStatusDetectionWindow(service);
  }

  /**
   * Only roles present in the map get a new haState. Others keep their previous value. For
   * example, two STANDBY roles leave the flag true, so every NodeManager becomes
   * MASTER_NOT_RUNNING. A single UNKNOWN role leaves connectivity untouched. An empty map also
   * counts as no active ResourceManager.
   */
  public void updateResourceManagers(
      ReadOnlyScmDescriptorPlus descriptor,
      Map<ReadOnlyRoleDescriptor, ResourceManagerHAState> resourceManagerStates) {
    Preconditions.checkNotNull(resourceManagerStates);

    // Assume there is no active resource manager.
    boolean definitelyNoActiveResourceManager = true;

    // Process the role state for all the available roles.
    for (ReadOnlyRoleDescriptor resourceManager : resourceManagerStates.keySet()) {

      ResourceManagerStatus status =
          resourceManagerStatus.get(descriptor.getHostname(resourceManager));
      // The stored state is what persist uses later, so it is saved even when the role is not
      // active.
      status.haState = resourceManagerStates.get(resourceManager);

      // If any role is in active or unknown state, there may be an active
      // resource manager.
      if ((status.haState == ResourceManagerHAState.ACTIVE) ||
          (status.haState == ResourceManagerHAState.UNKNOWN)) {
        definitelyNoActiveResourceManager = false;
      }
    }

    // updateNodeMangersInfo resets every connectivity value first, so calling it after this method
    // replaces the MASTER_NOT_RUNNING values set here.
    if (definitelyNoActiveResourceManager) {
      // Since there is no active resource manager, we will overwrite all the connectivity
      // states.
      for (NodeManagerStatus status : nodeManagerStatus.values()) {
        status.connectivity = SlaveMasterConnectivity.MASTER_NOT_RUNNING;
      }
    }
  }

  /**
   * Update the state from the ResourceManager.
   */
  public void updateNodeMangersInfo(
      ResourceManagerMetrics nodesInfo,
      boolean isActiveRmInStartupTolerance) {
    // Connectivity is recomputed from scratch for every known NodeManager. Only the nodes named in
    // this report get new state, health report and tolerance flag. Unreported nodes keep those
    // values from earlier reports.
    Preconditions.checkNotNull(nodesInfo);
    // Start by marking all slaves as disconnected.
    // We only make the status known if we can directly verify connectivity with the Resource Manager.
    for (NodeManagerStatus status : nodeManagerStatus.values()) {
      status.connectivity = isActiveRmInStartupTolerance ?
          SlaveMasterConnectivity.NOT_CONNECTED_MASTER_RECENTLY_STARTED :
          SlaveMasterConnectivity.NOT_CONNECTED;
    }

    for (ResourceManagerMetrics.Node node : nodesInfo.nodes.node) {
      // Report entries are matched by the node's host name against the keys built in the
      // constructor. Hosts with no entry are logged and skipped.
      NodeManagerStatus status = nodeManagerStatus.get(node.nodeHostName);
      if (status == null) {
        THROTTLED_LOG.info("Unknown NodeManager: " + node.nodeHostName);
        continue;
      }
      // NEW, RUNNING, REBOOTED and UNHEALTHY count as connected. Any other state, including
      // UNKNOWN for a null node state, leaves the node at the not-connected value set above, but
      // its state is still recorded below.
      NodeManagerState state = NodeManagerState.safeFromNodeState(node.state);
      switch (state) {
        case NEW:
        case RUNNING:
        case REBOOTED:
        case UNHEALTHY:
          status.connectivity = SlaveMasterConnectivity.CONNECTED;
          break;
        // the default block is also for when node.state is null since
        // safeFromNodeState will return UNKNOWN in that case.
        default:
          // do nothing
      }
      // These are recorded whatever the connectivity outcome, so persist can publish, for example,
      // a DECOMMISSIONED state alongside a not-connected value.
      status.state = state;
      status.healthReport = node.healthReport;
      status.isActiveRmInStartUpTolerance = isActiveRmInStartupTolerance;
    }
  }

  /**
   * Save all of the metrics and timeseries data for this YARN service.
   */
  public void persist(TimeSeriesStore tstore, Instant instant) {
    // Writes from the current in-memory values without clearing them. If no new report arrives,
    // the next call writes the same values again at the new instant.
    Preconditions.checkNotNull(tstore);
    Preconditions.checkNotNull(instant);

    List<WriteEntry<MetricEnum>> bulkVals = Lists.newArrayList();

    // Check whether any RM is active.
    boolean haveActiveResourceManager = false;
    // True only if a stored haState is exactly ACTIVE. UNKNOWN does not count here, unlike the
    // check in updateResourceManagers.
    for (ResourceManagerStatus status : resourceManagerStatus.values()) {
      if (status.haState == ResourceManagerHAState.ACTIVE) {
        haveActiveResourceManager = true;
        break;
      }
    }

    // Update all cache entries for resource manager roles.
    for (ResourceManagerStatus status : resourceManagerStatus.values()) {
      // Each ResourceManager role's cache entry receives its own state value, the service-wide
      // active flag, the detection window, and the value of UNKNOWN for setMasterRoleStatusValue
      // to use.
      setMasterRoleStatusValue(status.role.getName(),
          status.haState.value,
          haveActiveResourceManager,
          masterStatusDetectionWindow,
          ResourceManagerHAState.UNKNOWN.value);
    }

    // Write node manager role connectivity for all node manager roles.
    for (NodeManagerStatus status : nodeManagerStatus.values()) {

      // The role's time series entity is fetched or created from the role, service and host
      // captured at construction.
      TimeSeriesEntity entity = getOrCreateRole(tstore, status.role, status.service, status.host);

      Map<MetricEnum, Double> metrics = Maps.newHashMap();
      // The enum's numeric value is stored as a double, because the store's metric maps hold
      // Double values.
      metrics.put(SLAVE_MASTER_CONNECTIVITY, (double) status.connectivity.value);

      bulkVals.add(new WriteEntry<MetricEnum>(entity, instant, metrics));

      setNodeManagerNodeInfo(status.role.getName(),
          new NodeManagerCacheEntry(status.state,
              status.healthReport,
              status.isActiveRmInStartUpTolerance));
    }
    // Process queue metrics and write them to tsdb
    updateQueueTsidsAndAddQueueMetrics(tstore, instant, bulkVals);
    // Node manager and queue entries from this call reach the store together in one bulk write,
    // after the queue entries have been appended.
    tstore.writeBulk(bulkVals);
  }

  /**
   * Appends one WriteEntry per stored queue to bulkVals, using the queue's metric map as built.
   * With no queue report yet, nothing is appended and the active-status update is skipped.
   */
  @VisibleForTesting
  void updateQueueTsidsAndAddQueueMetrics(TimeSeriesStore tstore,
                                          Instant instant,
                                          List<WriteEntry<MetricEnum>> bulkVals) {

    Set<String> queueEntityNames = Sets.newHashSet();
    // Holds the last reported value for each queue in the latest report.
    for (QueueInfo queueInfo : queueMetrics.values()) {
      TimeSeriesEntity entity =
          TimeSeriesEntityBuilder.getOrCreateYarnPool(tstore, queueInfo.serviceName, queueInfo.schedulerType,
              queueInfo.queueName);
      // The names gathered here are the full set of pools in the latest report. Passing them on
      // lets the helper tell which of the service's pool entities are still present.
      queueEntityNames.add(entity.getName());

      bulkVals.add(new WriteEntry<MetricEnum>(entity, instant, queueInfo.metrics));
    }

    // Runs on every persist after the first queue report, even though the same snapshot may be
    // written again.
    if (updatedQueueMetrics) {
      new TimeSeriesHelper(tstore).updateEntityActiveStatus(serviceName, queueEntityNames,
          YARN_POOL_ENTITY_TYPE.getCategory());
    }
  }

  /**
   * Updates the metadata about pools.
   */
  public void addQueueMetrics(QueueMetricsInfo queueMetricsInfo) {
    // Replaces the whole queue snapshot. Queues missing from this report disappear from the next
    // persist, and from the active set passed to the helper.
    Preconditions.checkNotNull(queueMetricsInfo);

    // Each report replaces all older entries, so queues missing from it are dropped.
    updatedQueueMetrics = true;
    queueMetrics.clear();
    for (QueueMetricsMXBeanWrapper wrapper : queueMetricsInfo.queueMetrics) {
      // Leaf status comes from the report's own name set. If two wrappers share a queue name, the
      // later one in iteration order replaces the earlier one.
      queueMetrics.put(wrapper.getQueueName(), new QueueInfo(
          queueMetricsInfo.isLeaf(wrapper.getQueueName()),
          queueMetricsInfo.serviceName, queueMetricsInfo.schedulerType, wrapper));

    }
  }
}
