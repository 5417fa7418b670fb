/*
 * Collects application-level metrics for each ZooKeeper server of one service and writes them to a
 * time-series store. The constructor creates one long-lived ZooKeeperServerStatus per SERVER role,
 * keyed by host name. Each poll builds MetricsProvider subclasses from MXBean wrappers, bundles
 * them into a ZooKeeperServerInfo per running server, and passes them to update, which copies the
 * mode, connection count and provider maps into the matching status. persist then writes every
 * status's role metrics, plus service metrics where a server's service map is non-empty, in one
 * bulk write.
 */
package com.wellerix.cmon.firehose.polling.zookeeper;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.cdhclient.common.GarbageCollectorMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.MemoryMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.ThreadMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.DataTreeMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.FollowerMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.LeaderElectionMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.LeaderMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ObserverMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerMXBeanWrapper;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerMode;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

/**
 * The state of the ZooKeeper service providing application-level metrics (not system
 * metrics).
 */
public class ZooKeeperServiceState {
  /**
   * The metrics provided by the MBeans.
   */
  public class MetricsProvider {
    /**
     * Filled only by subclass constructors, so each provider is a one-time snapshot of its MXBean
     * taken when it is built; role entries feed the per-server series and service entries the
     * service-wide series.
     */
    protected final Map<MetricEnum, Double> roleMetricsMap = Maps.newHashMap();
    protected final Map<MetricEnum, Double> serviceMetricsMap = Maps.newHashMap();

    /**
     * Returns the live map, not a copy; update merges its entries into the stored status with
     * putAll and does not modify the provider.
     */
    public Map<MetricEnum, Double> getRoleMetrics() {
      return roleMetricsMap;
    }

    public Map<MetricEnum, Double> getServiceMetrics() {
      return serviceMetricsMap;
    }
  }

  @VisibleForTesting
  protected class JvmMemoryMetricsProvider extends MetricsProvider {
    /**
     * Reads all five memory figures once and stores them as doubles without unit conversion, so
     * values keep whatever unit the wrapper returns. A null mBean fails fast with
     * NullPointerException; a null getter result would also throw on doubleValue.
     */
    JvmMemoryMetricsProvider(MemoryMXBeanWrapper mBean) {
      Preconditions.checkNotNull(mBean, "MemoryMXBean reference is null");

      roleMetricsMap
          .put(MetricEnum.JVM_HEAP_COMMITTED_MB, mBean.getHeapMemoryCommitted().doubleValue());
      roleMetricsMap.put(MetricEnum.JVM_HEAP_USED_MB, mBean.getHeapMemoryUsed().doubleValue());
      roleMetricsMap.put(MetricEnum.JVM_NON_HEAP_COMMITTED_MB, mBean
          .getNonHeapMemoryCommitted()
          .doubleValue());
      roleMetricsMap.put(MetricEnum.JVM_NON_HEAP_USED_MB, mBean.getNonHeapMemoryUsed()
          .doubleValue());
      roleMetricsMap.put(MetricEnum.JVM_MAX_MEMORY_MB, mBean.getMaxMemory().doubleValue());
    }
  }

  @VisibleForTesting
  protected class JvmGcMetricsProvider extends MetricsProvider {
    /**
     * Snapshot of collector count and time as doubles; both getters must return non-null values.
     */
    JvmGcMetricsProvider(GarbageCollectorMXBeanWrapper mBean) {
      Preconditions.checkNotNull(mBean, "GarbageCollectorMXBean reference is null");

      roleMetricsMap.put(MetricEnum.JVM_GC_COUNT, mBean.getGcCount().doubleValue());
      roleMetricsMap.put(MetricEnum.JVM_GC_TIME_MS, mBean.getGcTimeMs().doubleValue());
    }
  }

  @VisibleForTesting
  protected class JvmThreadMetricsProvider extends MetricsProvider {
    /**
     * Snapshot of seven thread counts; each getter must return a non-null value or doubleValue
     * throws.
     */
    JvmThreadMetricsProvider(ThreadMXBeanWrapper mBean) {
      Preconditions.checkNotNull(mBean, "ThreadMXBean reference is null");

      roleMetricsMap.put(MetricEnum.JVM_NEW_THREADS, mBean.getNewThreadsCount().doubleValue());
      roleMetricsMap
          .put(MetricEnum.JVM_RUNNABLE_THREADS, mBean.getRunnableThreadsCount().doubleValue());
      roleMetricsMap.put(MetricEnum.JVM_BLOCKED_THREADS, mBean.getBlockedThreadsCount()
          .doubleValue());
      roleMetricsMap
          .put(MetricEnum.JVM_WAITING_THREADS, mBean.getWaitingThreadsCount().doubleValue());
      roleMetricsMap.put(MetricEnum.JVM_TIMED_WAITING_THREADS, mBean.getTimedWaitingThreadsCount()
          .doubleValue());
      roleMetricsMap.put(MetricEnum.JVM_TERMINATED_THREADS, mBean.getTerminatedThreadsCount()
          .doubleValue());
      roleMetricsMap.put(MetricEnum.JVM_TOTAL_THREADS, mBean.getTotalThreadsCount().doubleValue());
    }
  }

  @VisibleForTesting
  protected class ZooKeeperServerMetricsProvider extends MetricsProvider {
    /**
     * The six core getters are unboxed without a check and must be non-null; only the fsync and
     * response-size getters may return null.
     */
    ZooKeeperServerMetricsProvider(ZooKeeperServerMXBeanWrapper mBeanWrapper) {
      Preconditions.checkNotNull(mBeanWrapper, "ZooKeeperServerMXBean reference is null");

      roleMetricsMap
          .put(MetricEnum.MIN_REQUEST_LATENCY, mBeanWrapper.getMinRequestLatency().doubleValue());
      roleMetricsMap.put(MetricEnum.AVERAGE_REQUEST_LATENCY, mBeanWrapper.getAvgRequestLatency()
          .doubleValue());
      roleMetricsMap.put(MetricEnum.MAX_REQUEST_LATENCY, mBeanWrapper.getMaxRequestLatency()
          .doubleValue());
      roleMetricsMap.put(MetricEnum.PACKETS_RECEIVE, mBeanWrapper.getPacketsReceived().doubleValue());
      roleMetricsMap.put(MetricEnum.PACKETS_TRANSMIT, mBeanWrapper.getPacketsSent().doubleValue());
      roleMetricsMap.put(MetricEnum.OUTSTANDING_REQUESTS, mBeanWrapper.getOutstandingRequests()
          .doubleValue());

      // Put the MBeans that might be null last!
      if (mBeanWrapper.getFsyncThresholdExceedCount() != null) {
        // When the fsync count is null its key is simply absent from this provider, and because
        // update merges with putAll the stored status keeps any value an earlier poll wrote.
        roleMetricsMap.put(MetricEnum.FSYNC_THRESHOLD_EXCEED_COUNT, mBeanWrapper
            .getFsyncThresholdExceedCount().doubleValue());
      }

      // The three response-size figures are written together or not at all: if any one of them is
      // null, none of the three is stored.
      if (mBeanWrapper.getLastClientResponseSize() != null
          && mBeanWrapper.getMinClientResponseSize() != null
          && mBeanWrapper.getMaxClientResponseSize() != null) {
        roleMetricsMap.put(MetricEnum.LAST_CLIENT_RESPONSE_SIZE, mBeanWrapper
            .getLastClientResponseSize().doubleValue());
        roleMetricsMap.put(MetricEnum.MIN_CLIENT_RESPONSE_SIZE, mBeanWrapper
            .getMinClientResponseSize().doubleValue());
        roleMetricsMap.put(MetricEnum.MAX_CLIENT_RESPONSE_SIZE, mBeanWrapper
            .getMaxClientResponseSize().doubleValue());
      }
    }
  }

  @VisibleForTesting
  protected class FollowerMetricsProvider extends ZooKeeperServerMetricsProvider {
    FollowerMetricsProvider(FollowerMXBeanWrapper mBeanWrapper) {
      // super runs the null check and the common server metrics first, so the follower field below
      // is only read from a non-null wrapper.
      super(mBeanWrapper);

      // append the Follower-specific MBeans
      Long lastQueuedZxid = Long.decode(mBeanWrapper.getLastQueuedZxid());
      // The zxid is a 64-bit value: the upper 32 bits are the epoch, the lower 32 bits the xid.
      Long xid = lastQueuedZxid & Constants.LOWER_32_BIT_MASK;
      // Long.decode accepts a "0x"-prefixed hex string as well as decimal; a null string throws
      // NullPointerException and a malformed one NumberFormatException, failing the constructor.
      // Example: zxid 0x500000003 gives epoch 5 here and xid 3 from the mask above.
      Long epoch = lastQueuedZxid >> 32;
      // Follower values go to the role map, so they are stored per server and never cause a
      // service write in persist.
      roleMetricsMap.put(MetricEnum.LAST_QUEUED_XID, xid.doubleValue());
      roleMetricsMap.put(MetricEnum.LAST_QUEUED_EPOCH, epoch.doubleValue());
    }
  }

  @VisibleForTesting
  protected class LeaderMetricsProvider extends ZooKeeperServerMetricsProvider {
    LeaderMetricsProvider(LeaderMXBeanWrapper mBeanWrapper) {
      super(mBeanWrapper);

      // append the Leader-specific MBeans
      Long currentZxid = Long.decode(mBeanWrapper.getCurrentZxid());
      // The zxid is a 64-bit value: the upper 32 bits are the epoch, the lower 32 bits the xid.
      Long xid = currentZxid & Constants.LOWER_32_BIT_MASK;
      Long epoch = currentZxid >> 32;
      // Unlike the follower, the leader's current xid and epoch go to the service map; this is the
      // only provider shown that fills it, and a non-empty service map is what makes persist write
      // a service entry. Same decoding as the follower, e.g. 0x200000010 gives epoch 2 and xid 16.
      serviceMetricsMap.put(MetricEnum.CURRENT_XID, xid.doubleValue());
      serviceMetricsMap.put(MetricEnum.CURRENT_EPOCH, epoch.doubleValue());
    }
  }

  @VisibleForTesting
  protected class LeaderElectionMetricsProvider extends MetricsProvider {
    LeaderElectionMetricsProvider(LeaderElectionMXBeanWrapper mBeanWrapper) {
      // Only validates the wrapper; both maps stay empty, so this provider contributes no metrics.
      Preconditions.checkNotNull(mBeanWrapper, "LeaderElectionMXBean reference is null");
    }
  }

  @VisibleForTesting
  protected class ObserverMetricsProvider extends ZooKeeperServerMetricsProvider {
    ObserverMetricsProvider(ObserverMXBeanWrapper mBeanWrapper) {
      // Adds nothing beyond the common server metrics, so an observer leaves the service map
      // empty.
      super(mBeanWrapper);
    }
  }

  @VisibleForTesting
  protected class DataTreeMetricsProvider extends MetricsProvider {
    DataTreeMetricsProvider(DataTreeMXBeanWrapper mBeanWrapper) {
      Preconditions.checkNotNull(mBeanWrapper, "DataTreeMXBean reference is null");

      // Snapshot of node count, approximate data size and watch count; all three getters must
      // return non-null values.
      roleMetricsMap.put(MetricEnum.DATA_NODES, mBeanWrapper.getNodeCount().doubleValue());
      roleMetricsMap.put(MetricEnum.DATA_SIZE, mBeanWrapper.approximateDataSize().doubleValue());
      roleMetricsMap.put(MetricEnum.DATA_WATCHES, mBeanWrapper.getWatchCount().doubleValue());
    }
  }

  /**
   * Per-server record kept across polls: the two maps hold the latest value seen for each key, and
   * serverMode and connectionCount mirror the ZK_SERVER_MODE and OPEN_CONNECTIONS entries, which
   * the update methods keep in step.
   */
  protected static class ZooKeeperServerStatus {
    private final ReadOnlyRoleDescriptor role;
    private final ReadOnlyServiceDescriptor service;
    private final ReadOnlyHostDescriptor host;

    private final Map<MetricEnum, Double> roleMetricsMap;
    private final Map<MetricEnum, Double> serviceMetricsMap;

    private ZooKeeperServerMode serverMode;
    private int connectionCount;

    public ZooKeeperServerStatus(ReadOnlyRoleDescriptor role, ReadOnlyServiceDescriptor service,
        ReadOnlyHostDescriptor host) {
      Preconditions.checkNotNull(role);
      Preconditions.checkNotNull(service);
      Preconditions.checkNotNull(host);

      this.role = role;
      this.service = service;
      this.host = host;

      roleMetricsMap = Maps.newHashMap();
      serviceMetricsMap = Maps.newHashMap();

      // A role whose configured status does not generate metrics starts as NOT_RUNNING, others as
      // UNKNOWN until an update reports a real mode. Seeding ZK_SERVER_MODE here means persist
      // writes a mode value even for servers that never appear in an update.
      if (role.getConfiguredStatus().generatesMetrics()) {
        serverMode = ZooKeeperServerMode.UNKNOWN;
      } else {
        serverMode = ZooKeeperServerMode.NOT_RUNNING;
      }
      roleMetricsMap.put(MetricEnum.ZK_SERVER_MODE, (double) serverMode.value);
    }

    protected ZooKeeperServerMode getServerMode() {
      return serverMode;
    }

    /**
     * Field and map entry are set together; the field feeds setZooKeeperServerMode in persist
     * while the map entry is written as a metric.
     */
    protected void updateServerMode(ZooKeeperServerMode serverMode) {
      this.serverMode = serverMode;
      roleMetricsMap.put(MetricEnum.ZK_SERVER_MODE, (double) serverMode.value);
    }

    protected int getConnectionCount() {
      return connectionCount;
    }

    /**
     * Same pairing as updateServerMode; OPEN_CONNECTIONS is absent from the map until the first
     * call.
     */
    protected void updateConnectionCount(int connectionCount) {
      this.connectionCount = connectionCount;
      roleMetricsMap.put(MetricEnum.OPEN_CONNECTIONS, (double) connectionCount);
    }
  }

  /**
   * Per-poll bundle for one running server. Its status supplies only serverMode and
   * connectionCount to update, and its maps are not read. The memory, GC and thread providers are
   * dereferenced without a null check, while the server and data-tree providers may be null.
   */
  public static class ZooKeeperServerInfo {
    final ZooKeeperServerStatus status;
    final MetricsProvider jvmMemoryMetricsProvider;
    final MetricsProvider jvmGcMetricsProvider;
    final MetricsProvider jvmThreadMetricsProvider;
    final MetricsProvider zooKeeperServerMetricsProvider;
    final MetricsProvider leaderElectionMetricsProvider;
    final MetricsProvider dataTreeMetricsProvider;

    ZooKeeperServerInfo(ZooKeeperServerStatus status, MetricsProvider jvmMemoryMetricsProvider,
        MetricsProvider jvmGcMetricsProvider, MetricsProvider jvmThreadMetricsProvider,
        MetricsProvider zooKeeperServerMetricsProvider,
        MetricsProvider leaderElectionMetricsProvider, MetricsProvider dataTreeMetricsProvider) {
      this.status = status;
      this.jvmMemoryMetricsProvider = jvmMemoryMetricsProvider;
      this.jvmGcMetricsProvider = jvmGcMetricsProvider;
      this.jvmThreadMetricsProvider = jvmThreadMetricsProvider;
      this.zooKeeperServerMetricsProvider = zooKeeperServerMetricsProvider;
      this.leaderElectionMetricsProvider = leaderElectionMetricsProvider;
      this.dataTreeMetricsProvider = dataTreeMetricsProvider;
    }
  }

  /**
   * Keyed by host name, so there is one entry per host; a second SERVER role on the same host
   * replaces the first.
   */
  private final Map<String, ZooKeeperServerStatus> zooKeeperServersStatus = Maps.newHashMap();

  public ZooKeeperServiceState(ReadOnlyScmDescriptorPlus scm, ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(scm);
    Preconditions.checkNotNull(service);

    for (ReadOnlyRoleDescriptor role : ReadOnlyScmDescriptorPlus.getRolesByType(service,
        "SERVER")) {
      // Entries are created only here, for each SERVER role of the service, so the set of
      // persisted servers is fixed for the life of this object.
      ReadOnlyHostDescriptor host = scm.getHost(role);
      zooKeeperServersStatus.put(host.getName(), new ZooKeeperServerStatus(role, service, host));
    }
  }

  public void update(ReadOnlyScmDescriptorPlus scm,
      Map<ReadOnlyRoleDescriptor, ZooKeeperServerInfo> runningServers) {
    // process each running server's info
    for (Map.Entry<ReadOnlyRoleDescriptor, ZooKeeperServerInfo> entry : runningServers.entrySet()) {
      ReadOnlyRoleDescriptor server = entry.getKey();
      ZooKeeperServerInfo zooKeeperServerInfo = entry.getValue();

      // The lookup key must match the host name used by the constructor; a role on a host without
      // an entry gets null here, and the next line throws.
      String zooKeeperServerHostname = scm.getHostname(server);
      ZooKeeperServerStatus serverStatus = zooKeeperServersStatus.get(zooKeeperServerHostname);

      // Reads the per-poll status's private fields, which the enclosing class can reach. Stored
      // keys are overwritten and never cleared, so servers missing from runningServers keep their
      // previous values.
      serverStatus.updateServerMode(zooKeeperServerInfo.status.serverMode);
      serverStatus.updateConnectionCount(zooKeeperServerInfo.status.connectionCount);

      serverStatus.roleMetricsMap.putAll(zooKeeperServerInfo.jvmMemoryMetricsProvider
          .getRoleMetrics());
      serverStatus.roleMetricsMap.putAll(zooKeeperServerInfo.jvmGcMetricsProvider.getRoleMetrics());
      serverStatus.roleMetricsMap.putAll(zooKeeperServerInfo.jvmThreadMetricsProvider
          .getRoleMetrics());

      // When this provider is null, neither the server role metrics nor the service map are
      // touched, so both keep their values from the last poll.
      if (zooKeeperServerInfo.zooKeeperServerMetricsProvider != null) {
        serverStatus.roleMetricsMap.putAll(zooKeeperServerInfo.zooKeeperServerMetricsProvider
            .getRoleMetrics());

        final Map<MetricEnum, Double> serviceMetrics = zooKeeperServerInfo.zooKeeperServerMetricsProvider
            .getServiceMetrics();
        // Only leader providers fill service metrics. Clearing first keeps a server's service map
        // empty unless it is the current leader, and persist uses that to decide whether to
        // write a service entry.
        serverStatus.serviceMetricsMap.clear();
        if (serviceMetrics != null && !serviceMetrics.isEmpty()) {
          serverStatus.serviceMetricsMap.putAll(serviceMetrics);
        }
      }

      // Data-tree metrics are optional per poll; when the provider is null, earlier values stay in
      // the role map.
      if (zooKeeperServerInfo.dataTreeMetricsProvider != null) {
        serverStatus.roleMetricsMap.putAll(zooKeeperServerInfo.dataTreeMetricsProvider
            .getRoleMetrics());
      }
    }
  }

  /**
   * Writes the current snapshot of every known server, whether or not it appeared in the last
   * update, all with the same timestamp, and sends everything in a single writeBulk call at the
   * end, with an empty list if there are no servers.
   */
  public void persist(TimeSeriesStore tstore, Instant when) {
    Preconditions.checkNotNull(tstore);
    Preconditions.checkNotNull(when);

    List<TimeSeriesDataStore.WriteEntry<MetricEnum>> bulkVals = Lists.newArrayList();
    for (Map.Entry<String, ZooKeeperServerStatus> entry : zooKeeperServersStatus.entrySet()) {
      ZooKeeperServerStatus status = entry.getValue();

      TimeSeriesMetadataStore.TimeSeriesEntity serverEntity = TimeSeriesEntityBuilder.getOrCreateRole(
          tstore, status.role, status.service, status.host);
      // Publishes the mode by role name as a side effect outside the store, before any data is
      // written.
      KaiserSubjectRecordFactory.setZooKeeperServerMode(status.role.getName(), status.serverMode);
      bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(serverEntity, when,
          status.roleMetricsMap));

      // Normally only the leader's map is non-empty; if several servers held service metrics, each
      // would add its own entry for the same service entity.
      if (!status.serviceMetricsMap.isEmpty()) {
        TimeSeriesMetadataStore.TimeSeriesEntity serviceEntity = TimeSeriesEntityBuilder
            .getOrCreateService(tstore, status.service);
        bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(serviceEntity, when,
            status.serviceMetricsMap));
      }
    }
    tstore.writeBulk(bulkVals);
  }
}
