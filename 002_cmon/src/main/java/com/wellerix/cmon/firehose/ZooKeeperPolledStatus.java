package com.wellerix.cmon.firehose;

import com.wellerix.cmf.cdhclient.common.GarbageCollectorMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.MemoryMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.ThreadMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.DataTreeMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.FollowerMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.LeaderElectionMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.LeaderMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ObserverMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerMXBeanWrapper;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerMode;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

/**
 * Utility class for tracking ZooKeeper polled status and metrics for a CMF
 * ZooKeeper service.
 */
public class ZooKeeperPolledStatus {
  // Base class for the metrics providers below
  private abstract class AbstractMetricsProvider implements MetricsProvider {
    protected final Map<MetricEnum, Double> roleMetricsMap;
    protected final Map<MetricEnum, Double> serviceMetricsMap;

    AbstractMetricsProvider() {
      roleMetricsMap = Maps.newHashMap();
      serviceMetricsMap = Maps.newHashMap();
    }

    @Override
    public Map<MetricEnum, Double> getRoleMetrics() {
      return roleMetricsMap;
    }

    @Override
    public Map<MetricEnum, Double> getServiceMetrics() {
      return serviceMetricsMap;
    }
  }

  /**
   * Provides JVM memory metrics for a ZooKeeper server.
   * Metrics include committed heap memory, used heap memory, committed non-heap
   * memory, used non-heap memory, and maximum memory.
   */
  @VisibleForTesting
  protected class JvmMemoryMetricsProvider extends AbstractMetricsProvider {
    JvmMemoryMetricsProvider(MemoryMXBeanWrapper mBean) {
      Preconditions.checkNotNull(mBean, "MemoryMXBean reference is null");

      roleMetricsMap.put(MetricEnum.JVM_HEAP_COMMITTED_MB,
          (double) mBean.getHeapMemoryCommitted());
      roleMetricsMap.put(MetricEnum.JVM_HEAP_USED_MB,
          (double) mBean.getHeapMemoryUsed());
      roleMetricsMap.put(MetricEnum.JVM_NON_HEAP_COMMITTED_MB,
          (double) mBean.getNonHeapMemoryCommitted());
      roleMetricsMap.put(MetricEnum.JVM_NON_HEAP_USED_MB,
          (double) mBean.getNonHeapMemoryUsed());
      roleMetricsMap.put(MetricEnum.JVM_MAX_MEMORY_MB,
          (double) mBean.getMaxMemory());
    }

  }

  /**
   * Provides JVM garbage collection metrics for a ZooKeeper server.
   * Metrics include GC count and GC time in ms.
   */
  @VisibleForTesting
  protected class JvmGcMetricsProvider extends AbstractMetricsProvider {
    JvmGcMetricsProvider(GarbageCollectorMXBeanWrapper mBean) {
      Preconditions.checkNotNull(mBean,
          "GarbageCollectorMXBean reference is null");

      roleMetricsMap.put(MetricEnum.JVM_GC_COUNT, (double) mBean.getGcCount());
      roleMetricsMap.put(MetricEnum.JVM_GC_TIME_MS,
          (double) mBean.getGcTimeMs());
    }
  }

  /**
   * Provides JVM thread metrics for a ZooKeeper server.
   * Metrics include new threads count, runnable threads count, blocked threads
   * count, waiting threads count, timed waiting threads count, terminated
   * threads count, and total threads count.
   */
  @VisibleForTesting
  protected class JvmThreadMetricsProvider extends AbstractMetricsProvider {
    JvmThreadMetricsProvider(ThreadMXBeanWrapper mBean) {
      Preconditions.checkNotNull(mBean, "ThreadMXBean reference is null");

      roleMetricsMap.put(MetricEnum.JVM_NEW_THREADS,
          (double) mBean.getNewThreadsCount());
      roleMetricsMap.put(MetricEnum.JVM_RUNNABLE_THREADS,
          (double) mBean.getRunnableThreadsCount());
      roleMetricsMap.put(MetricEnum.JVM_BLOCKED_THREADS,
          (double) mBean.getBlockedThreadsCount());
      roleMetricsMap.put(MetricEnum.JVM_WAITING_THREADS,
          (double) mBean.getWaitingThreadsCount());
      roleMetricsMap.put(MetricEnum.JVM_TIMED_WAITING_THREADS,
          (double) mBean.getTimedWaitingThreadsCount());
      roleMetricsMap.put(MetricEnum.JVM_TERMINATED_THREADS,
          (double) mBean.getTerminatedThreadsCount());
      roleMetricsMap.put(MetricEnum.JVM_TOTAL_THREADS,
          (double) mBean.getTotalThreadsCount());
    }
  }

  /**
   * Provides metrics common to the leader, follower, and observer servers.
   * Metrics include minimum request latency, average request latency, maximum
   * request latency, packets received, packets sent, and outstanding request
   * count.
   */
  @VisibleForTesting
  protected class ZooKeeperServerMetricsProvider extends AbstractMetricsProvider {
    ZooKeeperServerMetricsProvider(ZooKeeperServerMXBeanWrapper mBeanWrapper) {
      Preconditions.checkNotNull(mBeanWrapper,
          "ZooKeeperServerMXBean reference is null");

      roleMetricsMap.put(MetricEnum.ZK_SERVER_MIN_REQ_LATENCY,
          (double) mBeanWrapper.getMinRequestLatency());
      roleMetricsMap.put(MetricEnum.ZK_SERVER_AVG_REQ_LATENCY,
          (double) mBeanWrapper.getAvgRequestLatency());
      roleMetricsMap.put(MetricEnum.ZK_SERVER_MAX_REQ_LATENCY,
          (double) mBeanWrapper.getMaxRequestLatency());
      roleMetricsMap.put(MetricEnum.ZK_SERVER_PACKETS_RECEIVED,
          (double) mBeanWrapper.getPacketsReceived());
      roleMetricsMap.put(MetricEnum.ZK_SERVER_PACKETS_SENT,
          (double) mBeanWrapper.getPacketsSent());
      roleMetricsMap.put(MetricEnum.ZK_SERVER_OUTSTANDING_REQ_COUNT,
          (double) mBeanWrapper.getOutstandingRequests());
    }
  }

  /**
   * Provides metrics common to servers running in replicated mode.
   * Metrics include the low 32 bits and the high 32 bits of the ZXID that was
   * last queued.
   */
  @VisibleForTesting
  protected class FollowerMetricsProvider extends ZooKeeperServerMetricsProvider {
    FollowerMetricsProvider(FollowerMXBeanWrapper mBeanWrapper) {
      super(mBeanWrapper);

      // The zxid arrives as a string such as "0x500000003"; Long.decode accepts the 0x prefix and
      // throws NumberFormatException on any unparseable value, which aborts construction of this
      // provider.
      Long lastQueuedZxid = Long.decode(mBeanWrapper.getLastQueuedZxid());
      Long xid = lastQueuedZxid & com.wellerix.cmf.Constants.LOWER_32_BIT_MASK;
      // The high 32 bits are the epoch and the low 32 bits the counter, so 0x500000003 gives epoch
      // 5 and xid 3. The signed shift is fine while the epoch stays below 2^31.
      Long epoch = lastQueuedZxid >> 32;

      roleMetricsMap.put(MetricEnum.ZK_SERVER_LAST_QUEUED_XID, (double) xid);
      roleMetricsMap.put(MetricEnum.ZK_SERVER_LAST_QUEUED_EPOCH,
          (double) epoch);
    }
  }

  /**
   * Provides service wide metrics of interest available via the leader MXBean.
   * Metrics include the low 32 bits and the high 32 bits of the ZXID that was
   * commited most recently.
   */
  @VisibleForTesting
  protected class LeaderMetricsProvider extends ZooKeeperServerMetricsProvider {
    LeaderMetricsProvider(LeaderMXBeanWrapper mBeanWrapper) {
      super(mBeanWrapper);

      // Same split as the follower's last queued zxid, but the results go into the service map
      // instead of the role map, so they are written under the service entity.
      Long currentZxid = Long.decode(mBeanWrapper.getCurrentZxid());
      Long xid = currentZxid & com.wellerix.cmf.Constants.LOWER_32_BIT_MASK;
      Long epoch = currentZxid >> 32;

      serviceMetricsMap.put(MetricEnum.ZK_CURRENT_XID, (double) xid);
      serviceMetricsMap.put(MetricEnum.ZK_CURRENT_EPOCH, (double) epoch);
    }
  }

  // There are no leader election metrics of interest at the moment
  @VisibleForTesting
  protected class LeaderElectionMetricsProvider extends AbstractMetricsProvider {
    @SuppressWarnings("unused")
    private final String startTime;

    /**
     * Only reads the start time; nothing is put in either map, so this provider contributes no
     * metrics.
     */
    LeaderElectionMetricsProvider(LeaderElectionMXBeanWrapper mBeanWrapper) {
      Preconditions.checkNotNull(mBeanWrapper,
          "LeaderElectionMXBean reference is null");

      startTime = mBeanWrapper.getStartTime();
    }
  }

  /**
   * Provides metrics common to servers running in replicated mode.
   */
  @VisibleForTesting
  protected class ObserverMetricsProvider extends ZooKeeperServerMetricsProvider {
    ObserverMetricsProvider(ObserverMXBeanWrapper mBeanWrapper) {
      // Nothing for now
      super((ZooKeeperServerMXBeanWrapper) (Object) mBeanWrapper);
    }
  }

  /**
   * Provides metrics common to servers about the state of the data tree.
   */
  @VisibleForTesting
  protected class DataTreeMetricsProvider extends AbstractMetricsProvider {
    DataTreeMetricsProvider(DataTreeMXBeanWrapper mBeanWrapper) {
      Preconditions.checkNotNull(mBeanWrapper,
          "DataTreeMXBean reference is null");

      roleMetricsMap.put(MetricEnum.ZK_SERVER_DATA_NODE_COUNT,
          (double) mBeanWrapper.getNodeCount());
      roleMetricsMap.put(MetricEnum.ZK_SERVER_DATA_SIZE,
          (double) mBeanWrapper.approximateDataSize());
      roleMetricsMap.put(MetricEnum.ZK_SERVER_DATA_WATCH_COUNT,
          (double) mBeanWrapper.getWatchCount());
    }
  }

  /**
   * A container class for a ZooKeeper server status, connection count, and JVM
   * and pertinent service metrics.
   */
  protected static class ZooKeeperServerStatus {
    private final ReadOnlyRoleDescriptor role;
    private final Map<MetricEnum, Double> roleMetricsMap;
    private final Map<MetricEnum, Double> serviceMetricsMap;
    // Latest server mode tracked
    private ZooKeeperServerMode serverMode;
    // Latest connection count tracked
    private int connectionCount;

    public ZooKeeperServerStatus(ReadOnlyRoleDescriptor role) {
      Preconditions.checkNotNull(role);

      this.role = role;
      roleMetricsMap = Maps.newHashMap();
      serviceMetricsMap = Maps.newHashMap();
      // A role configured not to produce metrics starts as NOT_RUNNING, so that servers absent
      // from every poll report that mode instead of UNKNOWN.
      if (role.getConfiguredStatus().generatesMetrics()) {
        serverMode = ZooKeeperServerMode.UNKNOWN;
      } else {
        serverMode = ZooKeeperServerMode.NOT_RUNNING;
      }
      // The mode metric is written here so every configured server has a value even before the
      // first update.
      roleMetricsMap.put(MetricEnum.ZK_SERVER_MODE,
          (double) serverMode.value);
    }

    protected ZooKeeperServerMode getServerMode() {
      return serverMode;
    }

    /**
     * Keeps the field and the ZK_SERVER_MODE metric in step; set the mode only through this method
     * so the two never disagree.
     */
    protected void updateServerMode(ZooKeeperServerMode serverMode) {
      this.serverMode = serverMode;
      roleMetricsMap.put(MetricEnum.ZK_SERVER_MODE,
          (double) serverMode.value);
    }

    protected int getConnectionCount() {
      return connectionCount;
    }

    /**
     * The connection count metric is absent from the map until the first call, unlike the mode
     * metric.
     */
    protected void updateConnectionCount(int connectionCount) {
      this.connectionCount = connectionCount;
      roleMetricsMap.put(MetricEnum.ZK_SERVER_CONNECTION_COUNT,
          (double) connectionCount);
    }
  }

  /**
   * A container class for a ZooKeeper server status and JVM and pertinent
   * service metrics collected using the polled metrics mechanism.
   */
  public static class ZooKeeperServerInfo {
    final ZooKeeperServerStatus status;
    final MetricsProvider jvmMemoryMetricsProvider;
    final MetricsProvider jvmGcMetricsProvider;
    final MetricsProvider jvmThreadMetricsProvider;
    final MetricsProvider zooKeeperServerMetricsProvider;
    final MetricsProvider leaderElectionMetricsProvider;
    final MetricsProvider dataTreeMetricsProvider;
    ZooKeeperServerInfo(ZooKeeperServerStatus status,
        MetricsProvider jvmMemoryMetricsProvider,
        MetricsProvider jvmGcMetricsProvider,
        MetricsProvider jvmThreadMetricsProvider,
        MetricsProvider zooKeeperServerMetricsProvider,
        MetricsProvider leaderElectionMetricsProvider,
        MetricsProvider dataTreeMetricsProvider) {
      this.status = status;
      this.jvmMemoryMetricsProvider = jvmMemoryMetricsProvider;
      this.jvmGcMetricsProvider = jvmGcMetricsProvider;
      this.jvmThreadMetricsProvider = jvmThreadMetricsProvider;
      this.zooKeeperServerMetricsProvider = zooKeeperServerMetricsProvider;
      this.leaderElectionMetricsProvider = leaderElectionMetricsProvider;
      this.dataTreeMetricsProvider = dataTreeMetricsProvider;
    }
  }

  private final Map<String, ZooKeeperServerStatus> zooKeeperServersStatus;
  private final String serviceName;
  private final Map<MetricEnum, Double> serviceAggregateMetrics;

  /**
   * Constructor for a ZooKeeperPolledStatus.
   *
   * @param scm SCM
   * @param service service of interest
   */
  public ZooKeeperPolledStatus(ReadOnlyScmDescriptorPlus scm,
      ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(scm);
    Preconditions.checkNotNull(service);

    this.zooKeeperServersStatus = Maps.newHashMap();
    this.serviceName = service.getName();
    this.serviceAggregateMetrics = Maps.newHashMap();

    // Servers are keyed by hostname, so two SERVER roles on one host share a single status entry,
    // and the later role replaces the earlier one.
    for (ReadOnlyRoleDescriptor server :
        ReadOnlyScmDescriptorPlus.getRolesByType(service, "SERVER")) {
      String hostname = scm.getHostnameForRole(server);
      this.zooKeeperServersStatus.put(hostname,
          new ZooKeeperServerStatus(server));
    }
  }

  /**
   * This method updates the ZooKeeper server running status and obtains a
   * snapshot of the metrics obtained from each server in
   * {@link ZooKeeperPolledStatus}.
   *
   * @param scm SCM
   * @param runningServers map of roles to corresponding status and metrics
   *     for the server identified by that role
   */
  public void update(ReadOnlyScmDescriptorPlus scm,
      Map<ReadOnlyRoleDescriptor, ZooKeeperServerInfo> runningServers) {
    // aggregate metrics of interest
    Integer numStandalone = 0;
    Integer numLeaders = 0;
    Integer numFollowers = 0;
    Integer numObservers = 0;
    Integer numOngoingLeaderElections = 0;
    Integer numRunningZkServers = 0;
    Integer numServersWithUnknownStatus = 0;
    // -1 marks "no start time seen yet"; it is also what gets written when no running server
    // reports a start time.
    Long longestRunningZkServerRoleStart = -1l;
    for (Map.Entry<ReadOnlyRoleDescriptor, ZooKeeperServerInfo> entry :
      runningServers.entrySet()) {
      ReadOnlyRoleDescriptor server = entry.getKey();
      ZooKeeperServerInfo zooKeeperServerInfo = entry.getValue();

      // The lookup assumes every running role was present when this object was built; a role added
      // later has no entry here and causes a NullPointerException on the next line.
      String zooKeeperServerHostname = scm.getHostnameForRole(server);
      ZooKeeperServerStatus serverStatus =
          this.zooKeeperServersStatus.get(zooKeeperServerHostname);

      // Entries persist between calls, so a server missing from runningServers keeps its last mode
      // and metrics, and those values keep being written.
      serverStatus.updateServerMode(zooKeeperServerInfo.status.serverMode);
      serverStatus.updateConnectionCount(
          zooKeeperServerInfo.status.connectionCount);
      // The JVM providers are dereferenced without a null check, so they are required, while the
      // server and data tree providers may be null.
      serverStatus.roleMetricsMap.putAll(
          zooKeeperServerInfo.jvmMemoryMetricsProvider.getRoleMetrics());
      serverStatus.roleMetricsMap.putAll(
          zooKeeperServerInfo.jvmGcMetricsProvider.getRoleMetrics());
      serverStatus.roleMetricsMap.putAll(
          zooKeeperServerInfo.jvmThreadMetricsProvider.getRoleMetrics());
      if (zooKeeperServerInfo.zooKeeperServerMetricsProvider != null) {
        serverStatus.roleMetricsMap.putAll(
            zooKeeperServerInfo.zooKeeperServerMetricsProvider.getRoleMetrics());
        Map<MetricEnum, Double> serviceMetrics =
            zooKeeperServerInfo.zooKeeperServerMetricsProvider.getServiceMetrics();
        // The leader service metrics provider is the only provider which
        // currently adds service metrics
        if (serviceMetrics != null && !serviceMetrics.isEmpty()) {
          serverStatus.serviceMetricsMap.putAll(serviceMetrics);
        }
      }
      if (zooKeeperServerInfo.dataTreeMetricsProvider != null) {
        serverStatus.roleMetricsMap.putAll(
            zooKeeperServerInfo.dataTreeMetricsProvider.getRoleMetrics());
      }

      // collect metrics of interest
      ++numRunningZkServers;
      switch (zooKeeperServerInfo.status.serverMode) {
      case STANDALONE:
        ++numStandalone;
        break;
      case REPLICATED_FOLLOWER:
        ++numFollowers;
        break;
      case REPLICATED_LEADER:
        ++numLeaders;
        break;
      case REPLICATED_LEADER_ELECTION:
        ++numOngoingLeaderElections;
        break;
      case REPLICATED_OBSERVER:
        ++numObservers;
        break;
      case UNKNOWN:
      default:
        // numServersWithUnknownStatus is counted but never written to the service-wide metrics.
        ++numServersWithUnknownStatus;
        break;
      }
      long startTime = server.getStartTimeMs();
      // Keeps the earliest valid start time: starts of 2000, -1 and 1500 give 1500.
      if (startTime != -1l && (longestRunningZkServerRoleStart == -1l ||
          startTime < longestRunningZkServerRoleStart)) {
        longestRunningZkServerRoleStart = startTime;
      }
    }

    // Update service-wide metrics based on aggregated metrics
    serviceAggregateMetrics.put(MetricEnum.NUM_RUNNING_STANDALONE_ZK_SERVERS,
        (double) numStandalone);
    serviceAggregateMetrics.put(MetricEnum.NUM_RUNNING_FOLLOWER_ZK_SERVERS,
        (double) numFollowers);
    serviceAggregateMetrics.put(MetricEnum.NUM_RUNNING_LEADER_ZK_SERVERS,
        (double) numLeaders);
    serviceAggregateMetrics.put(MetricEnum.NUM_ONGOING_ZK_LEADER_ELECTIONS,
        (double) numOngoingLeaderElections);
    serviceAggregateMetrics.put(MetricEnum.NUM_RUNNING_OBSERVER_ZK_SERVERS,
        (double) numObservers);
    serviceAggregateMetrics.put(MetricEnum.NUM_RUNNING_ZK_SERVERS,
        (double) numRunningZkServers);
    serviceAggregateMetrics.put(MetricEnum.LONGEST_RUNNING_ZK_SERVER_ROLE_START,
        (double) longestRunningZkServerRoleStart);
  }

  /**
   * This method adds the collected role- and service-level metrics to the
   * specified bulk time series values with the specified time stamp.
   *
   * @param tsHelper timeseries helper
   * @param instant instant of interest
   * @param bulkVals (input) bulk time series values to which these metrics
   *     should be added
   */
  public void addWriteEntries(
      TimeSeriesHelper tsHelper,
      Instant instant,
      List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals) {
    TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> id = null;
    for (Map.Entry<String, ZooKeeperServerStatus> entry :
      zooKeeperServersStatus.entrySet()) {
      String hostname = entry.getKey();
      ZooKeeperServerStatus status = entry.getValue();

      // Role-level metrics
      id = tsHelper.getOrCreateRole(hostname, status.role.getHostId(),
          status.role.getName(), status.role.getRoleType());
      bulkVals.add(new TimeSeriesDataStore.WriteEntry<>(id, instant,
          status.roleMetricsMap));

      // Service-level metrics
      if (!status.serviceMetricsMap.isEmpty()) {
        id = tsHelper.getOrCreateService(serviceName, "ZOOKEEPER");
        bulkVals.add(new TimeSeriesDataStore.WriteEntry<>(id, instant,
            status.serviceMetricsMap));
      }
    }

    // Service-wide metrics
    id = tsHelper.getOrCreateService(serviceName, "ZOOKEEPER");
    bulkVals.add(new TimeSeriesDataStore.WriteEntry<>(id, instant,
        serviceAggregateMetrics));
  }

  /**
   * Both methods return the provider's own maps, which callers copy with putAll.
   */
  protected interface MetricsProvider {
    public Map<MetricEnum, Double> getRoleMetrics();
    public Map<MetricEnum, Double> getServiceMetrics();
  }
}
