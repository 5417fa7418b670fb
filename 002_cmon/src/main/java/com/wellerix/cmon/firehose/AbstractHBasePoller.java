package com.wellerix.cmon.firehose;

import com.wellerix.cmf.CdhVersionUtils;
import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.cdhclient.common.hbase.MasterNotRunningException;
import com.wellerix.cmf.cdhclient.common.hbase.ZooKeeperConnectionException;
import com.wellerix.cmf.cdhclient.util.SecurityUtil;
import com.wellerix.cmf.descriptors.ReadOnlyClusterDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventAttributeMapBuilder;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.MetricWindowUtil;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.TimeSeriesSourceEvent;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.AbstractCDHVersionAwarePeriodicService;
import com.wellerix.enterprise.Monitor;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.config.NameNodeConfigBuilder;
import com.wellerix.enterprise.config.NameNodeConfigs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for common HBase polling code.
 */
public abstract class AbstractHBasePoller
        extends AbstractCDHVersionAwarePeriodicService {
  /**
   * Unthrottled logger; used for per-poll debug and info messages and as the delegate of
   * THROTTLED_LOG.
   */
  private static final Logger LOG =
          LoggerFactory.getLogger(AbstractHBasePoller.class);

  /**
   * Repeated errors from every poll round would flood the log, so each distinct message is emitted
   * at most once per 30 minutes.
   */
  protected static final Logger THROTTLED_LOG =
          new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private final TimeSeriesSourceEvent sourceEvent;

  protected final TimeSeriesHelper tsHelper;

  /** Proxy to SCM. */
  private final PollingScmProxy scmProxy;

  /** Cached connection configurations. */
  private final Map<String, HConnectionSpec> connSpecMap;

  /**
   * Written by the polling thread at the end of each run and read by reportState and getMonitor
   * from other threads; volatile makes the latest completed run visible without locking.
   */
  private volatile Monitor mostRecentMonitor;

  private final MetricWindowUtil.GapMonitor metricGapMonitor = new MetricWindowUtil.GapMonitor();

  protected final CMONConfiguration config;

  private final PeriodicEnterpriseService.SlowRunTimer slowRunTimer;

  /**
   * Holds the timer for the most recent slow-run event so that scheduling a new one can cancel it;
   * replaced on every call to scheduleSlowRunEvent.
   */
  @VisibleForTesting
  protected ScheduledFuture<?> runTimerFuture;

  /**
   * Incremented once per polled service, in a finally block, so a pending slow-run event can tell
   * whether the run it was armed for has finished.
   */
  @VisibleForTesting
  protected AtomicLong runIdCounter;

  public AbstractHBasePoller(CMONConfiguration config, Duration period,
                             TimeSeriesStore tstore,
                             PollingScmProxy scmProxy, CdhVersion cdhVersion,
                             boolean pollSecurely,
                             String eventSourceName) {
    // The service name includes the CDH version, so pollers for several versions with the same
    // event source get distinct names.
    super(period, eventSourceName + "-" + cdhVersion, cdhVersion, pollSecurely, config);
    Preconditions.checkNotNull(scmProxy);
    this.sourceEvent = new TimeSeriesSourceEvent(eventSourceName);
    this.config = config;
    this.tsHelper = new TimeSeriesHelper(tstore);
    this.scmProxy = scmProxy;
    // Plain HashMap; it is only touched inside the synchronized getHBaseConfiguration.
    this.connSpecMap = Maps.newHashMap();
    slowRunTimer = new PeriodicEnterpriseService.SlowRunTimer(this);
    runIdCounter = new AtomicLong();
  }

  /** Sub-classes have to provide the instance of HbaseProxy they want used. */
  protected abstract HbaseProxy getHbaseProxy();

  @Override
  public synchronized void reportState(PrintWriter writer) {
    super.reportState(writer);
    if (monitorMetricGap()) {
      writer.println("<br>Metric gaps observed: " + metricGapMonitor.count.get());
    }
    if (mostRecentMonitor != null) {
      writer.println("<br>Most recent monitor:" + mostRecentMonitor.message());
    }
  }

  /**
   * Sub-classes have to provide the instance of HbasePolledStatus they want used.
   *
   * @param cluster Cluster of the service to be polled
   * @param service HBase service to be polled
   * @return An instance of HbasePolledStatus for the particular class
   */
  protected abstract HbasePolledStatus createPolledStatus(ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor service);

  @Override
  public void run() {
    runWithTracking(null);
  }

  /**
   * Common code for HBasePollers.
   *
   * @param hbasePolled A map into which the HBase services polled will be put; may be null.
   */
  @VisibleForTesting
  void runWithTracking(Map<String, ReadOnlyServiceDescriptor> hbasePolled) {
    // Records timed phases of this run; it becomes visible through mostRecentMonitor only after
    // persisting finishes.
    Monitor monitor = new Monitor();
    ReadOnlyScmDescriptorPlus cluster = scmProxy.getScmDescriptor();
    // Without an SCM descriptor there is nothing to poll, so the run ends without persisting
    // anything and mostRecentMonitor keeps the previous run.
    if (cluster == null) {
      return; // Couldn't find a descriptor for us.
    }

    boolean poll = true;
    // A failed relogin does not abort the round: services are still walked so statuses are created
    // and persisted, but no service is actually polled.
    if (pollSecurely) {
      monitor.open("relogin");
      try {
        SecurityUtil.reloginFromKeytab();
      } catch (Exception loginException) {
        THROTTLED_LOG.warn("Failed to relogin:", loginException);
        captureException(loginException);
        poll = false;
      }
      monitor.close();
    }

    // One timestamp for the whole round, so all services' metrics from this run are written at the
    // same instant.
    Instant instant = new Instant();

    List<HbasePolledStatus> serviceStatuses = Lists.newArrayList();
    for (final ReadOnlyServiceDescriptor service : PollerUtils.getRunningServicesForPoller(
            cluster, "HBasePoller", version)) {

      if (!isPollerEnabled(cluster, service)) {
        continue;
      }

      // Services whose security mode differs from this poller's are left to the other poller; a
      // secured service with security disabled in this daemon cannot be polled until restart.
      if (!securityMatching(serviceIsSecured(cluster, service))) {
        if (serviceIsSecured(cluster, service) && !config.getSecurityEnabled()) {
          THROTTLED_LOG.error("Please restart Service Monitoring daemon. Cannot poll secure HBASE service " + service.getName());
        }
        continue;
      }

      // The status is added before the checks below, so services with no running master, skipped
      // services and failed logins still contribute write entries.
      HbasePolledStatus serviceStatus = createPolledStatus(cluster, service);
      serviceStatuses.add(serviceStatus);

      if (!hasMetricGeneratingMaster(service)) {
        serviceStatus.updateForNoRunningMaster();
        continue;
      }

      // Checked after the master check, so a skipped service without a running master is still
      // marked as having no running master.
      if (PollerUtils.skipService(service, config)) {
        continue;
      }

      if (!poll) {
        continue; // couldn't login, go to next polling round
      }

      try {
        if (null != hbasePolled) {
          hbasePolled.put(service.getName(), service);
        }

        // The run id is read before the increment in the finally block below, so a slow-run event
        // armed here matches only while this service's poll is still running.
        startSlowRunTiming(runIdCounter.get(), cluster, service);

        monitor.open("polling " + service.getName());
        handleHbaseService(cluster, service, serviceStatus);

      } catch (MasterNotRunningException e) {
        THROTTLED_LOG.error("Failed to connect to " + service.getName(), e);
        captureException(e);
      } catch (ZooKeeperConnectionException e) {
        THROTTLED_LOG.error("Failed to connect to " + service.getName(), e);
        captureException(e);
      } catch (Exception e) {
        THROTTLED_LOG.error("Error polling " + service.getName() + ", error: "
                + e.getMessage(), e);
        captureException(e);
      } finally {
        // Advancing the id even on failure makes any pending slow-run event for this poll stale,
        // so it will not fire.
        runIdCounter.incrementAndGet();
      }
      // Outside the try, so the monitor phase is closed even after an exception is caught.
      monitor.close();
    }

    monitor.open("persisting");
    List<TimeSeriesDataStore.WriteEntry<MetricEnum>> bulkVals = Lists.newArrayList();
    for (HbasePolledStatus serviceStatus : serviceStatuses) {
      serviceStatus.addWriteEntries(tsHelper, instant, bulkVals);
    }

    // Skip the store call when no service produced values.
    if (bulkVals.size() > 0) {
      tsHelper.getTimeSeriesStore().writeBulk(bulkVals);
    }
    monitor.close();

    // The gap monitor is updated once per completed round with that round's timestamp.
    if (monitorMetricGap()) {
      metricGapMonitor.update(instant, LOG);
    }
    mostRecentMonitor = monitor;
  }

  protected ReadOnlyServiceDescriptor getHdfsDescriptor(ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor service) {
    String hdfsServiceName = cluster.getConfigForService(service.getName(),
            service.getServiceType(), service.getServiceVersion(), "hdfs_service");
    // Null if the service names no HDFS service or the named service is absent;
    // generateHdfsConfiguration rejects that case.
    return cluster.getServices().get(hdfsServiceName);
  }

  /**
   * @param cluster Cluster descriptor
   * @param service Service descriptor
   * @return hdfs configuration map
   */
  private ImmutableMap<String, String> generateHdfsConfiguration(ReadOnlyScmDescriptorPlus cluster,
                                                                 ReadOnlyServiceDescriptor service) {
    ReadOnlyServiceDescriptor hdfsDescriptor = getHdfsDescriptor(cluster, service);
    if (null == hdfsDescriptor) {
      throw new RuntimeException("Could not find hdfsService for " + service.getName());
    }

    String nameService = null;
    Collection<ReadOnlyRoleDescriptor> nameNodes;
    // With federation only the first nameservice returned is used; its key is passed as the
    // nameservice to the config builder.
    if (CdhVersionUtils.supportsFederation(service.getServiceVersion())) {
      Map.Entry<String, Set<ReadOnlyRoleDescriptor>> entry =
              (Map.Entry) cluster.getNameNodesByNameService(hdfsDescriptor).entrySet().iterator().next();
      nameService = entry.getKey();
      nameNodes = entry.getValue();
    } else {
      nameNodes = ReadOnlyScmDescriptorPlus.getRolesByType(hdfsDescriptor, "NAMENODE");
    }

    // Both branches may produce no NameNodes; without at least one, neither the HDFS config nor
    // the principal below can be built.
    if (null == nameNodes || 0 == nameNodes.size()) {
      throw new RuntimeException("Could not find name nodes for hbase service: "
              + service.getName() +
              "hdfs service: " + hdfsDescriptor.getName());
    }

    List<NameNodeConfigs> nameNodeConfigs = Lists.newArrayList();
    for (ReadOnlyRoleDescriptor nameNode : nameNodes) {
      nameNodeConfigs.add(cluster.getNameNodeConfigs(hdfsDescriptor, nameNode));
    }

    // The HDFS principal is taken from the first NameNode only, on the assumption that all share
    // one principal.
    String hdfsPrincipal = cluster.getPrincipalForRole(
            nameNodes.iterator().next().getName(), "kerberos_principal_role");

    return NameNodeConfigBuilder.getConfig(hdfsDescriptor.getServiceVersion(),
            pollSecurely, hdfsPrincipal, nameService, nameNodeConfigs);
  }

  /**
   * Whether gaps in metrics should be monitored by the concrete class.
   * If true, the gaps will be monitored between each poll completion point in
   * {@linkplain #runWithTracking} for verification.
   */
  protected boolean monitorMetricGap() {
    return true;
  }

  /**
   * Handles config set-up before calling performPoll().
   */
  @VisibleForTesting
  protected void handleHbaseService(ReadOnlyScmDescriptorPlus cluster,
                                    ReadOnlyServiceDescriptor service,
                                    HbasePolledStatus serviceStatus)
          throws IOException, InterruptedException, SecurityException,
          NoSuchFieldException, IllegalArgumentException,
          IllegalAccessException, ClassNotFoundException {

    // Entries are added in order: ZooKeeper and connection settings first, then security, RPC
    // engine, rootdir and HDFS settings. ImmutableMap.Builder.build throws on duplicate keys, so a
    // key may be added only once across all of these.
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    getHBaseConfiguration(cluster, service, builder);

    String principal = null;
    if (pollSecurely) {
      // runWithTracking only calls this after hasMetricGeneratingMaster succeeded, but the master
      // may have stopped since, hence the null check.
      ReadOnlyRoleDescriptor master = getARunningMaster(service);
      Preconditions.checkNotNull(master);
      // The master's principal is used for both master and region servers.
      principal = cluster.getPrincipalForRole(master.getName(), "kerberos_principal_role");
      builder.put("hbase.master.kerberos.principal", principal);
      builder.put("hbase.regionserver.kerberos.principal", principal);
      builder.put("hbase.security.authentication", "kerberos");
      builder.put("hadoop.security.authentication", "kerberos");
    }

    // The secure RPC engine is also used when the service asks for it without Kerberos.
    if (pollSecurely || isUsingSecureRPCEngine(cluster, service)) {
      builder.put("hbase.rpc.engine", "org.apache.hadoop.hbase.ipc.SecureRpcEngine");
    }

    String hbaseRootdir = cluster.getConfigForService(service.getName(),
            service.getServiceType(), service.getServiceVersion(), "hbase.rootdir");
    if (hbaseRootdir != null) {
      builder.put("hbase.rootdir", hbaseRootdir);
    }

    builder.putAll(generateHdfsConfiguration(cluster, service));
    ImmutableMap<String, String> hbaseConf = builder.build();
    performPoll(cluster, service, serviceStatus, hbaseConf);
  }

  private boolean isUsingSecureRPCEngine(ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor service) {
    // A missing setting parses as false.
    return Boolean.parseBoolean(cluster.getConfigForService(service.getName(),
            service.getServiceType(), service.getServiceVersion(), "hbase_secure_rpc_engine"));
  }

  /**
   * Tests if poller is enabled for a given service.
   * @param cluster Cluster descriptor
   * @param service Service descriptor
   * @return true if poller is enabled for a given service.
   */
  protected boolean isPollerEnabled(ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor service) {
    return true;
  }

  /**
   * This is where subclasses perform their actual polling, using the
   * configuration built for the service.
   *
   * @param cluster      The cluster for which the service status is polled.
   * @param service      The service for which the status is polled.
   * @param serviceStatus The status where the polled metric values will be cached.
   * @param hbaseConf    Configuration used to connect to HBase
   * @throws IOException              on polling failure
   * @throws InterruptedException     on polling failure
   * @throws SecurityException        on polling failure
   * @throws NoSuchFieldException     on polling failure
   * @throws IllegalArgumentException on polling failure
   * @throws IllegalAccessException   on polling failure
   * @throws ClassNotFoundException   on polling failure
   */
  protected abstract void performPoll(ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor service,
                                      HbasePolledStatus serviceStatus, ImmutableMap<String, String> hbaseConf)
          throws IOException, InterruptedException, SecurityException, NoSuchFieldException, IllegalArgumentException,
          IllegalAccessException, ClassNotFoundException;

  /**
   * Start timing the duration of polling for the specified service, i.e., how long
   * does it take to complete polling and persist the metric data. Implementations may
   * use {@link #scheduleSlowRunEvent(long, ReadOnlyScmDescriptorPlus, ReadOnlyServiceDescriptor, String, EventCode, EventStorePublishAPI)}
   * for this.
   *
   * @param runId   a token for this particular polling of the specified service
   * @param cluster the cluster for which the run has been executed
   * @param service the service that was polled
   */
  protected void startSlowRunTiming(final long runId,
                                    final ReadOnlyScmDescriptorPlus cluster,
                                    final ReadOnlyServiceDescriptor service) {
    // Leave empty. Override if necessary.
  }

  /**
   * Schedules an event to indicate that the run time was higher than the poll period.
   * If a slow run event has not been scheduled before, this will schedule a new one.
   * Otherwise, the earlier scheduled event will be cancelled and a new one scheduled.
   * <tt>runId</tt> supports detecting when a scheduled run has completed and a new run
   * has started -- and avoids a race condition between scheduling and executing events.
   * When the scheduled event runs, it will compare <tt>runId</tt> against the ID of the
   * currently executing run. If they match, it means that the run has taken an excessive
   * amount of time. But if they don't, the current run has completed and the event
   * should be ignored.
   *
   * @param runId                  a token for this particular polling of the specified service
   * @param descriptor             the descriptor of the cluster for which the run has been executed
   * @param service                the service that was polled
   * @param slowRunEventContent    the event content
   * @param slowRunEventCode       the event code
   * @param eventPublisher         an interface for publishing the event
   */
  protected void scheduleSlowRunEvent(final long runId,
                                      final ReadOnlyScmDescriptorPlus descriptor,
                                      final ReadOnlyServiceDescriptor service,
                                      final String slowRunEventContent,
                                      final EventCode slowRunEventCode,
                                      final EventStorePublishAPI eventPublisher) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(slowRunEventContent);
    Preconditions.checkNotNull(slowRunEventCode);
    Preconditions.checkNotNull(eventPublisher);

    if (runTimerFuture != null) {
      // cancel any pending timers from an earlier run
      runTimerFuture.cancel(false);
    }

    // schedule a job on the timer executor
    runTimerFuture = slowRunTimer.schedule(new Runnable() {
      @Override
      public void run() {
        // Publishes only if no service poll has finished since this event was armed; otherwise
        // that run completed and the event is stale.
        if (doesIDMatchCurrentlyExecutingRun(runId)) {
          try {
            eventPublisher.publishEvent(new SimpleEvent(slowRunEventContent,
                    new Date(),
                    new EventAttributeMapBuilder()
                            .put(EventAttribute.CATEGORY, EventCategory.HBASE.name())
                            .put(EventAttribute.EVENTCODE, slowRunEventCode.name())
                            .put(EventAttribute.SEVERITY, EventSeverity.IMPORTANT.name())

                            // While technically possible to include information about the role that was polled, the operation
                            // actually involves polling the master and all region servers -- so it's essentially a service-level
                            // operation.
                            .put(EventAttribute.CLUSTER,
                                    descriptor.getClusters().get(service.getClusterId()).getName())
                            .put(EventAttribute.CLUSTER_ID, Long.toString(service.getClusterId()))
                            .put(EventAttribute.SERVICE, service.getName())
                            .put(EventAttribute.SERVICE_DISPLAY_NAME, service.getDisplayName())

                            .put(EventAttribute.DURATION_MS, Long.toString(getPeriod().getMillis()))
                            .build()));
          } catch (IOException e) {
            THROTTLED_LOG.error("Error publishing event for slow run", e);
          }
        }
      }
    });
  }

  /**
   * This provides {@link #scheduleSlowRunEvent} the means of determining whether the
   * specified ID matches the ID associated with the currently executing run. This is
   * useful for avoiding a race condition between scheduling and executing a slow run
   * event.
   *
   * @param runId the ID of the run to use for the check
   * @return {@code true} if {@code runId} matches the ID of the currently executing
   * run; {@code false} otherwise
   */
  @VisibleForTesting
  protected boolean doesIDMatchCurrentlyExecutingRun(long runId) {
    // Equal only while no later poll has incremented the counter since runId was read.
    return runId == runIdCounter.get();
  }

  protected boolean serviceIsSecured(ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor service) {
    return "kerberos".equals(cluster.getConfigForService(service.getName(), service.getServiceType(),
            service.getServiceVersion(), "hbase_security_authentication"));
  }

  private boolean hasMetricGeneratingMaster(ReadOnlyServiceDescriptor service) {
    return null != getARunningMaster(service);
  }

  private ReadOnlyRoleDescriptor getARunningMaster(ReadOnlyServiceDescriptor service) {
    Collection<ReadOnlyRoleDescriptor> runningMasters = ReadOnlyScmDescriptorPlus.getRunningRolesByType
            (service, "MASTER");
    // Any running master will do; with several, whichever the collection yields first is used.
    if (runningMasters.isEmpty()) {
      return null;
    }
    return runningMasters.iterator().next();
  }

  /**
   * Generate and return hbase configuration for given service.
   *
   * @param cluster cluster of service
   * @param hbase service
   * @param builder the builder used to create the configuration
   * @return hbase configuration
   */
  @VisibleForTesting
  protected synchronized ImmutableMap.Builder<String, String> getHBaseConfiguration(ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor hbase, ImmutableMap.Builder<String, String> builder) {
    // Synchronized because connSpecMap is a plain HashMap shared between callers.
    HConnectionSpec canonicalSpec = new HConnectionSpec(cluster, hbase, getHbaseProxy(), config);
    HConnectionSpec existingSpec = connSpecMap.get(hbase.getName());

    if (existingSpec == null) { // new service
      LOG.debug("Detected new HBase service {}", hbase.getName());

      connSpecMap.put(hbase.getName(), canonicalSpec);
    } else if (!existingSpec.equals(canonicalSpec)) { // configuration changed!
      LOG.info("HBase service {} configuration changed. Closing stale connection.", hbase.getName());
      // The stale spec's entries are added into the caller's builder to build the key for the
      // connection to drop; the canonical spec's entries are then added to the same builder, so if
      // any value differs, the later build() sees duplicate keys and throws.
      getHbaseProxy().getHbaseObjectFactory()
              .deleteConnection(existingSpec.addConfigurationToBuilder(builder, getHbaseProxy()).build(), true);

      // Update the spec
      connSpecMap.put(hbase.getName(), canonicalSpec);
    } else {
      // Reuse the canonical spec to get the cached connection
      LOG.debug("Reusing existing configuration object to get connection for HBase service {}", hbase.getName());

      // Reusing the cached instance keeps the connection key identical to the one already stored.
      canonicalSpec = existingSpec;
    }
    return canonicalSpec.addConfigurationToBuilder(builder, getHbaseProxy());
  }

  /**
   * Identifies one HBase connection by its ZooKeeper quorum, client port and znodes; a change in
   * any of them means the cached connection is stale.
   */
  private static class HConnectionSpec {
    private final String znodeParent;
    private final String znodeRoot;
    private String zkClientPort;
    private final Set<String> zkHostSet;
    private final Map<String, String> timeoutConfigs;

    HConnectionSpec(ReadOnlyScmDescriptorPlus cluster, ReadOnlyServiceDescriptor hbase, HbaseProxy hbaseProxy, CMONConfiguration config) {
      String zkName = cluster.getConfigForService(hbase.getName(),
              hbase.getServiceType(), hbase.getServiceVersion(), "zookeeper_service");
      Preconditions.checkArgument(zkName != null, "No ZK service for " + hbase.getName());
      ReadOnlyServiceDescriptor zk = cluster.getServices().get(zkName);

      // Sorted set, so the quorum string is the same whatever order the roles are listed in.
      this.zkHostSet = Sets.newTreeSet();
      for (ReadOnlyRoleDescriptor role : zk.getRoles().values()) {
        if (role.getRoleType().equals("SERVER")) {
          String hostId = role.getHostId();
          zkHostSet.add(cluster.getHosts().get(hostId).getName());
          // With several servers, the client port of the last one visited wins; all servers are
          // assumed to share one port.
          this.zkClientPort = cluster.getConfigForRole(role.getName(), role.getRoleType(), zk.getServiceVersion(), "clientPort");
        }
      }

      this.znodeParent = cluster.getConfigForService(hbase.getName(),
              hbase.getServiceType(), hbase.getServiceVersion(), "zookeeper_znode_parent");
      this.znodeRoot = cluster.getConfigForService(hbase.getName(),
              hbase.getServiceType(), hbase.getServiceVersion(), "zookeeper_znode_rootserver");

      this.timeoutConfigs = hbaseProxy.getHbaseTimeoutConfigs(config);

      // All fields are checked only after construction is complete; equals and hashCode rely on
      // them being non-null.
      Preconditions.checkArgument(zkClientPort != null, "ZK client port undefined for " + zkName);
      Preconditions.checkArgument(!zkHostSet.isEmpty(), "ZK server list empty for " + zkName);
      Preconditions.checkArgument(znodeParent != null, "ZK znode parent undefined for " + hbase.getName());
      Preconditions.checkArgument(znodeRoot != null, "ZK znode rootserver undefined for " + hbase.getName());
    }

    ImmutableMap.Builder<String, String> addConfigurationToBuilder(ImmutableMap.Builder<String, String> builder, HbaseProxy hbaseProxy) {
      builder.put("zookeeper.znode.parent", znodeParent);
      builder.put("zookeeper.znode.rootserver", znodeRoot);
      builder.put("hbase.zookeeper.property.clientPort", zkClientPort);
      builder.put("hbase.zookeeper.quorum", Joiner.on(",").join(zkHostSet));
      builder.putAll(timeoutConfigs);
      builder.putAll(hbaseProxy.getAdditionalConf());
      return builder;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      HConnectionSpec that = (HConnectionSpec) o;

      if (!zkClientPort.equals(that.zkClientPort)) return false;
      if (!zkHostSet.equals(that.zkHostSet)) return false;
      if (!znodeParent.equals(that.znodeParent)) return false;
      return znodeRoot.equals(that.znodeRoot);
    }

    @Override
    public int hashCode() {
      int result = znodeParent.hashCode();
      result = 31 * result + znodeRoot.hashCode();
      result = 31 * result + zkClientPort.hashCode();
      result = 31 * result + zkHostSet.hashCode();
      return result;
    }
  }

  protected Monitor getMonitor() {
    return mostRecentMonitor;
  }

}
