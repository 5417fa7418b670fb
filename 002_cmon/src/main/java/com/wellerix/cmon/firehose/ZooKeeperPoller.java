/*
 * Runs one ZooKeeper monitoring cycle per period. run() reads the SCM descriptor, then for each
 * running, non-skipped service walks its SERVER roles and opens a JMX connection to each one. It
 * infers each server's mode from the MBean names in the ZooKeeper JMX domain and builds metrics
 * providers, which go into that service's ZooKeeperPolledStatus. Canaries are then launched
 * through a ZooKeeperProxy chosen by CDH version, aimed at the client ports of the servers that
 * answered. Finally every status is turned into write entries stamped with one Instant and stored
 * in a single bulk write, while JMX credentials are cached across cycles in case the SCM cannot
 * supply them.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.CDHClientTask;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.FollowerMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.LeaderMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ObserverMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerMXBeanWrapper;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.firehose.ZooKeeperPolledStatus.MetricsProvider;
import com.wellerix.cmon.firehose.ZooKeeperPolledStatus.ZooKeeperServerInfo;
import com.wellerix.cmon.firehose.ZooKeeperPolledStatus.ZooKeeperServerMetricsProvider;
import com.wellerix.cmon.firehose.ZooKeeperPolledStatus.ZooKeeperServerStatus;
import com.wellerix.cmon.firehose.cdh3.ZooKeeperProxyCdh3;
import com.wellerix.cmon.firehose.cdh3u4x.ZooKeeperProxyCdh3u4x;
import com.wellerix.cmon.firehose.cdh4.ZooKeeperProxyCdh4;
import com.wellerix.cmon.kaiser.MetricWindowUtil;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.TimeSeriesSourceEvent;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperCanary;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerMode;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.AbstractCDHVersionAwarePeriodicService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.JmxUtil;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.JMException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the ZooKeeper servers and gathers the various metrics.
 * The following are the types of ZooKeeper metrics that we gather:
 *   1. JVM Memory metrics
 *   2. JVM Garbage Collection metrics
 *   3. JVM Thread counts and states
 *   4. ZooKeeper server metrics common to all modes
 *   5. Mode specific ZooKeeper server metrics
 *   6. DataTree metrics
 *   7. LeaderElection metrics
 */
public class ZooKeeperPoller extends AbstractCDHVersionAwarePeriodicService {

  /**
   * Plain logger, used for debug and warn messages that are not throttled.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(ZooKeeperPoller.class);
  /**
   * Wraps LOG with a 30-minute Duration; errors and info messages that can repeat on every cycle
   * go through this logger instead of LOG.
   */
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  /**
   * Tags the single bulk write in run() with this class's simple name.
   */
  private static final TimeSeriesSourceEvent SOURCE_EVENT = new TimeSeriesSourceEvent(ZooKeeperPoller.class.getSimpleName());

  /**
   * Only MBeans in this domain are listed by getZooKeeperServerJmxInfo; the strings below are
   * substrings searched for in their canonical names.
   */
  private final String ZOOKEEPER_JMX_DOMAIN = "org.apache.ZooKeeperService";
  private final String STANDALONE_SERVER = "StandaloneServer";
  private final String FOLLOWER = "Follower";
  private final String LEADER = "Leader";
  private final String LEADER_ELECTION = "LeaderElection";
  private final String OBSERVER = "Observer";
  private final String DATA_TREE = "DataTree";
  private final String CONNECTIONS = "Connections";

  /**
   * Keys into ZooKeeperServerJmxInfo.objectNames, read back in getZooKeeperServerJmxMetrics.
   */
  protected final String SERVER_OBJECT_NAME = "ZooKeeperServerObjectName";
  protected final String DATATREE_OBJECT_NAME = "DataTreeObjectName";
  protected final String LEADER_ELECTION_OBJECT_NAME = "LeaderElectionObjectName";

  /**
   * Keys of the map built by getMetricsProviders; each one is looked up again when the
   * ZooKeeperServerInfo is assembled.
   */
  protected final String ZOOKEEPER_SERVER_METRICS_PROVIDER = "ZooKeeperServerMetricsProvider";
  protected final String DATA_TREE_METRICS_PROVIDER = "DataTreeMetricsProvider";
  protected final String LEADER_ELECTION_METRICS_PROVIDER = "LeaderElectionMetricsProvider";
  protected final String MEMORY_METRICS_PROVIDER = "MemoryMetricsProvider";
  protected final String THREAD_METRICS_PROVIDER = "ThreadMetricsProvider";
  protected final String GC_METRICS_PROVIDER = "GcMetricsProvider";

  /**
   * Both limits are handed unchanged to whichever version-specific proxy the constructor builds.
   */
  protected static final int NUM_CANARY_THREADS = 5;
  protected static final int MAX_CANARIES = 15;
  
  // Whether 'LeaderServes' mode is enabled for a service
  protected static final String LEADER_SERVES_ENABLED = "yes";
  
  protected final CMONConfiguration config;
  private final TimeSeriesHelper tsHelper;
  protected final PollingScmProxy scmProxy;
  private final ZooKeeperProxy zooKeeperProxy;
  /**
   * Written at the end of each run() that gets past the SCM check and read by reportState and
   * getMonitor; volatile so those readers see the latest monitor. It stays null until the first
   * such run finishes.
   */
  private volatile PeriodicEnterpriseService.Monitor mostRecentMonitor;
  /**
   * Updated once per completed cycle with that cycle's Instant; reportState prints its count.
   */
  private final MetricWindowUtil.GapMonitor metricGapMonitor =
      new MetricWindowUtil.GapMonitor();
  /**
   * Holds the last non-null credentials map from the SCM. It stays null until one arrives and is
   * kept when a later fetch returns null or throws.
   */
  private Map<String, Map<String, String>> cachedZkServerAuthMap = null;

  public ZooKeeperPoller(
      CMONConfiguration config,
      TimeSeriesStore<TimeSeriesCategories> tstore,
      PollingScmProxy scmProxy,
      CDHClientTask.CdhVersion cdhVersion) {

    // The run period is the health check interval, and the service name carries the version, e.g.
    // "ZooKeeperPoller-CDH4". config is dereferenced here, before the null checks below.
    super(config.getHealthCheckInterval(),
        ZooKeeperPoller.class.getSimpleName() + "-" + cdhVersion,
        cdhVersion, false, config);

    Preconditions.checkNotNull(scmProxy);
    Preconditions.checkNotNull(tstore);

    this.config = config;
    this.tsHelper = new TimeSeriesHelper(tstore);
    this.scmProxy = scmProxy;

    // Only the three listed versions are accepted; any other makes construction throw, so
    // zooKeeperProxy is never null once an object exists.
    switch(cdhVersion) {
      case CDH3:
        zooKeeperProxy = new ZooKeeperProxyCdh3(NUM_CANARY_THREADS, MAX_CANARIES);
        break;
      case CDH3U4X:
        zooKeeperProxy = new ZooKeeperProxyCdh3u4x(NUM_CANARY_THREADS, MAX_CANARIES);
        break;
      case CDH4:
        zooKeeperProxy = new ZooKeeperProxyCdh4(NUM_CANARY_THREADS, MAX_CANARIES);
        break;
      default:
        throw new UnsupportedOperationException("Unsupported CDH version.");
    }
  }

  @Override
  public synchronized void stopService() throws EnterpriseServiceException {
    // The base service is stopped before the proxy's canary executors are shut down.
    super.stopService();

    zooKeeperProxy.stopExecutors();
  }

  @Override
  public synchronized void reportState(PrintWriter writer) {
    super.reportState(writer);
    // Number of canaries the proxy's farm still has in flight.
    writer.println("<br>Canary farm size: " + zooKeeperProxy.getCanaryFarm().getNumInFlight());
    writer.println("<br>Metric gaps observed: " +  metricGapMonitor.count.get());
  	if (mostRecentMonitor != null) {
      writer.println("<br>Most recent monitor:" +  mostRecentMonitor.message());
    }
  }

  /**
   * One poll cycle: collect all services first, then persist everything in one write.
   */
  public void run() {
    PeriodicEnterpriseService.Monitor monitor = new PeriodicEnterpriseService.Monitor();

    ReadOnlyScmDescriptorPlus scm = scmProxy.getScmDescriptor();
    // With no SCM descriptor the cycle ends at once: nothing is written, and neither the gap
    // monitor nor mostRecentMonitor changes.
    if (scm == null) {
      return; // No SCM running yet
    }

    // Taken once before any polling, so every entry of this cycle shares one timestamp however
    // long the servers take to answer.
    Instant instant = new Instant();

    List<ZooKeeperPolledStatus> serviceStatuses = Lists.newArrayList();
    // Fetched once per cycle and shared by every service polled below.
    Map<String, Map<String, String>> zkServerAuthMap = getZkServerAuthMap();

    for (ReadOnlyServiceDescriptor service :
      PollerUtils.getRunningServicesForPoller(scm, "ZooKeeperPoller", version)) {

      ZooKeeperPolledStatus serviceStatus =
        new ZooKeeperPolledStatus(scm, service);
      // The status is added before the skip check, so skipped services still pass through
      // addServiceStatus in the persisting phase, with no server data collected for them.
      serviceStatuses.add(serviceStatus);

      if (PollerUtils.skipService(service, config)) {
        continue;
      }

      // Any failure for one service is logged and captured, and polling moves on to the next
      // service; close() after the catch runs in both cases.
      try {
        monitor.open("polling " + service.getName());

        handleZooKeeperService(scm, service, serviceStatus, zkServerAuthMap);
      } catch (Exception e) {
        THROTTLED_LOG.error("Error polling " + service.getName(), e);
        captureException(e);
      }

      monitor.close();
    }

    // Persisting starts only after every service has been polled, so all entries go to the store
    // in one writeBulk call.
    monitor.open("persisting");
    List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals =
      Lists.newArrayList();
    for (ZooKeeperPolledStatus serviceStatus : serviceStatuses) {
      addServiceStatus(serviceStatus, instant, bulkVals);
    }
    tsHelper.getTimeSeriesStore().writeBulk(bulkVals, SOURCE_EVENT);
    monitor.close();

    // The gap monitor is fed the cycle's Instant only after the bulk write has returned.
    metricGapMonitor.update(instant, LOG);
    mostRecentMonitor = monitor;
  }  

  /**
   * Attempts to get Jmx auth credentials for ZooKeeper servers. Should
   * the credentials not be available, the last cached map (possibly null)
   * is returned.
   *
   * @return Map of ZooKeeper server name and its credentials
   */
  protected Map<String, Map<String, String>> getZkServerAuthMap() {
    // A null result keeps the old cache, and so does an exception, which is logged and captured
    // rather than thrown.
    try {
      Map<String, Map<String, String>> zkAuthMap = scmProxy.getZkJmxAuthCredentials();
      if (zkAuthMap != null) {
        cachedZkServerAuthMap = zkAuthMap;
      }
    } catch (Exception e) {
      THROTTLED_LOG.error("Error getting Jmx auth map for ZooKeeper servers ", e);
      captureException(e);
    }
    // If Jmx auth information is not available, at least return cached auth credentials to try
    return cachedZkServerAuthMap;
  }

  /**
   * Turns one service's collected status into write entries appended to bulkVals, using this
   * cycle's instant.
   */
  protected void addServiceStatus(ZooKeeperPolledStatus serviceStatus,
      Instant instant,
      List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals) {
    serviceStatus.addWriteEntries(tsHelper, instant, bulkVals);
  }

  /**
   * Is jmx agent enabled?
   *
   * @param scm
   * @param zooKeeperServer
   * @return true if zooKeeperServer JMX agent is configured, false otherwise
   */
  protected boolean isJmxAgentEnabled(ReadOnlyScmDescriptorPlus scm,
      ReadOnlyRoleDescriptor zooKeeperServer) {
    // A missing config value counts as disabled, as isJmxConfigEnabled shows.
    return isJmxConfigEnabled(scm, zooKeeperServer, "enable_jmx_agent");
  }

  /**
   * Is jmx authentication enabled?
   *
   * @param scm
   * @param zooKeeperServer
   * @return true if jmx authentication is enabled for zooKeeperServer
   */
  protected boolean isJmxAuthenticationEnabled(ReadOnlyScmDescriptorPlus scm,
      ReadOnlyRoleDescriptor zooKeeperServer) {
    return isJmxConfigEnabled(scm, zooKeeperServer, "enable_jmx_authentication");
  }

  private boolean isJmxConfigEnabled(ReadOnlyScmDescriptorPlus scm,
      ReadOnlyRoleDescriptor zooKeeperServer, String configParam) {
    String configEnabled = getZooKeeperServerConfig(scm, zooKeeperServer, configParam);
    if (configEnabled != null) {
      // Boolean.valueOf gives true only for "true" in any letter case; "yes" or "1" give false.
      return Boolean.valueOf(configEnabled);
    }
    return false;
  }

  protected void handleZooKeeperService(
      ReadOnlyScmDescriptorPlus scm,
      ReadOnlyServiceDescriptor service,
      ZooKeeperPolledStatus serviceStatus,
      Map<String, Map<String, String>> zkServerAuthMap) throws IOException {
    // Only servers whose info was collected without error end up here; failed, disabled or
    // inactive servers are left out.
    Map<ReadOnlyRoleDescriptor, ZooKeeperServerInfo> serversContacted = Maps.newHashMap();

    for (ReadOnlyRoleDescriptor zooKeeperServer :
        ReadOnlyScmDescriptorPlus.getRolesByType(service, "SERVER")) {
      // A server with its agent disabled is neither contacted nor used as a canary target.
      if (!isJmxAgentEnabled(scm, zooKeeperServer)) {
        THROTTLED_LOG.info("JMX agent not enabled for ZooKeeper server '"
            + zooKeeperServer.getName() + "', poller ignoring server. "
            + "To avoid inconsistent monitoring, please ensure that the"
            + " agent is either enabled or disabled on all servers"
            + " that make up the ZooKeeper ensemble.");
        continue;
      }
      // Roles whose configured status does not generate metrics are silently left uncontacted.
      if (zooKeeperServer.getConfiguredStatus().generatesMetrics()) {
        // Unless the role is marked as inactive, try to contact the ZK Server.
        try {
          serversContacted.put(
              zooKeeperServer,
              getZooKeeperServerInfo(
                  scm, service, serviceStatus, zooKeeperServer, zkServerAuthMap));
        } catch (Exception e) {
          THROTTLED_LOG.error("Failed to collect information on ZooKeeper Server "
              + zooKeeperServer.getName(), e);
          captureException(e);
        }
      }

    }
    // The status is updated even when the map is empty. Canaries start only afterwards, so an
    // IOException from startCanaries reaches run() after the status has already been updated.
    serviceStatus.update(scm, serversContacted);
    startCanaries(scm, service, serversContacted);
  }
  
  /**
   * Builds one canary for the service and hands it to the proxy's farm under the service name.
   */
  private void startCanaries(
    ReadOnlyScmDescriptorPlus scm,
    ReadOnlyServiceDescriptor service,
    Map<ReadOnlyRoleDescriptor, ZooKeeperServerInfo> serversContacted)
    throws IOException {
   
    // A missing enable flag counts as disabled, since Boolean.valueOf(null) is false.
    if (!isCanaryEnabled(scm, service)) {
      // Do not start canary if it's not enabled.
      return;
    }
    
    // A missing or non-numeric timeout makes Long.valueOf throw NumberFormatException, which ends
    // up in the catch in run().
    long connectionTimeoutMs = getCanaryConnectionTimeoutMillis(scm, service);
    long sessionTimeoutMs = getCanarySessionTimeoutMillis(scm, service);
    long operationTimeoutMs = getCanaryOperationTimeoutMillis(scm, service);
    String canaryRootPath = getCanaryRootPath(scm, service);
         
    // Maps each eligible server's name to "ip:clientPort"; an IOException from it stops the canary
    // launch for the whole service.
    Map<String, String> zkServersConfig = 
      getServerConfigsForCanaryOperations(scm, service, serversContacted);
        
    ZooKeeperCanary zkCanary = zooKeeperProxy.newZooKeeperCanary(tsHelper,
                                                    service,
                                                    zkServersConfig,
                                                    canaryRootPath,
                                                    connectionTimeoutMs,
                                                    sessionTimeoutMs,
                                                    operationTimeoutMs);
    // The farm receives the canary under the service's name.
    zooKeeperProxy.getCanaryFarm().launch(service.getName(), zkCanary);
  }
  
  // Set the config required for canary operations: the server addresses
  // on the port where client connections are made.
  protected static Map<String, String> getServerConfigsForCanaryOperations(
      ReadOnlyScmDescriptorPlus scm,
      ReadOnlyServiceDescriptor service,
      Map<ReadOnlyRoleDescriptor, ZooKeeperServerInfo> serversContacted)
      throws IOException {

    // Example: leader A and follower B with leaderServes "no" yields only {B -> "<B's IP>:2181"}
    // when B's clientPort is 2181. With "yes", A is included too.
    Map<String, String> zkServersConfig = Maps.newHashMap();
    boolean isLeaderServesEnabled = isLeaderServesEnabled(scm, service); 
    for (Map.Entry<ReadOnlyRoleDescriptor, ZooKeeperServerInfo> entry: serversContacted.entrySet()) {
      ZooKeeperServerInfo zkServerInfo = entry.getValue();
      ReadOnlyRoleDescriptor zooKeeperServer = entry.getKey();

      // Don't run Canary on the Leader server in non 'LeaderServes' mode.
      if (zkServerInfo.status.getServerMode() == ZooKeeperServerMode.REPLICATED_LEADER &&
          !isLeaderServesEnabled) {
        continue;
      }
      String hostIp = scm.getIpForRole(zooKeeperServer);
      
      // Always get the real client port from the Zookeeper config.
      String clientPort = getZooKeeperServerConfig(scm, zooKeeperServer, "clientPort");
      
      // One server with an unknown IP or client port fails the whole map, so no canary starts for
      // the service that cycle.
      if (StringUtils.isEmpty(hostIp) || hostIp.equals("") || 
          StringUtils.isEmpty(clientPort)  || clientPort.equals("")) {
        throw new IOException("Cannot determine ZooKeeper client configuration");
      }

      String serverAddress = hostIp + ":" + clientPort;
      zkServersConfig.put(zooKeeperServer.getName(), serverAddress);
    }
    
    return zkServersConfig;
  }

  /**
   * Retrieves zk server auth from auth map.
   *
   * @param zkServerName
   * @param zkServerAuthMap zk auth map, keyed by zk server name
   * @return credentials or null if zkServerAuthMap doesn't have credentials
   * for the given server
   */
  protected Map<String, String> getZkServerAuth(String zkServerName,
      Map<String, Map<String, String>> zkServerAuthMap) {
    // With no credentials map yet (none ever cached), every server gets null credentials.
    if (zkServerAuthMap == null) {
      return null;
    }
    return zkServerAuthMap.get(zkServerName);
  }

  /**
   * Make appropriate JMX connection and query the ZooKeeper server for metrics.
   *
   * @param jmxAgentUrl
   * @param serviceStatus
   * @param jmxAgentAuth JMX agent authentication
   * @throws JMException
   * @throws IOException
   * @return information about a single ZooKeeper server
   */
  protected ZooKeeperServerInfo getZooKeeperServerJmxMetrics(
      ReadOnlyScmDescriptorPlus scm,
      ReadOnlyRoleDescriptor zooKeeperServer,
      String jmxAgentUrl,
      ZooKeeperPolledStatus serviceStatus,
      Map<String, String> jmxAgentAuth) throws JMException, IOException {
    // Each bean name stays null unless the matching MBean was found on the server.
    String zooKeeperServerMXBeanObjectName = null;
    String dataTreeMXBeanObjectName = null;
    String leaderElectionMXBeanObjectName = null;

    JMXConnector jmxConnector = null;

    // The finally closes the connector on every exit, including exceptions thrown after it opened;
    // if getJMXConnector itself throws, jmxConnector is still null and nothing is closed.
    try {
      LOG.debug("Opening JMX connection to " + jmxAgentUrl);
      jmxConnector = getJMXConnector(scm, zooKeeperServer, jmxAgentUrl, jmxAgentAuth);

      ZooKeeperServerJmxInfo zkServerJmxInfo =
          getZooKeeperServerJmxInfo(jmxConnector);

      // A null mode means no canonical name matched any mode substring in
      // getZooKeeperServerJmxInfo.
      if (zkServerJmxInfo.serverMode == null) {
        throw new JMException("Could not get server mode from "
          + zooKeeperServer.getName());
      }

      leaderElectionMXBeanObjectName = zkServerJmxInfo.objectNames.get(LEADER_ELECTION_OBJECT_NAME);
      zooKeeperServerMXBeanObjectName = zkServerJmxInfo.objectNames.get(SERVER_OBJECT_NAME);
      dataTreeMXBeanObjectName = zkServerJmxInfo.objectNames.get(DATATREE_OBJECT_NAME);

      // Either the leader election bean or both the server and data tree
      // beans are required.
      if (leaderElectionMXBeanObjectName == null && (zooKeeperServerMXBeanObjectName == null || dataTreeMXBeanObjectName == null)) {
        // Example: a server with only a LeaderElection bean passes this check, while one with a
        // server bean but no DataTree bean fails.
        throw new JMException("Could not retrieve needed ZooKeeper MBean names from "
            + zooKeeperServer.getName());
      }

      // Build the ZooKeeper server's state
      ZooKeeperServerStatus serverStatus =
          getZooKeeperServerStatus(
              zooKeeperServer,
              zkServerJmxInfo.serverMode,
              zkServerJmxInfo.connectionCount);

      // getZooKeeperServerStatus has already set the mode on serverStatus, and getMetricsProviders
      // reads it back from there to pick the server provider.
      Map<String, MetricsProvider> metricsProviders =
          getMetricsProviders(
              zooKeeperServerMXBeanObjectName,
              dataTreeMXBeanObjectName,
              leaderElectionMXBeanObjectName,
              serviceStatus,
              serverStatus,
              jmxAgentUrl,
              jmxConnector);

      // Providers that were never added come back as null from get(), so ZooKeeperServerInfo may
      // receive null for the server, leader election or data tree slots.
      return new ZooKeeperServerInfo(serverStatus,
          metricsProviders.get(MEMORY_METRICS_PROVIDER),
          metricsProviders.get(GC_METRICS_PROVIDER),
          metricsProviders.get(THREAD_METRICS_PROVIDER),
          metricsProviders.get(ZOOKEEPER_SERVER_METRICS_PROVIDER),
          metricsProviders.get(LEADER_ELECTION_METRICS_PROVIDER),
          metricsProviders.get(DATA_TREE_METRICS_PROVIDER));
    } finally {
      if (jmxConnector != null) {
        closeJMXConnection(jmxConnector);
        LOG.debug("Closed JMX connection to " + jmxAgentUrl);
      }
    }
  }

  protected JMXConnector getJMXConnector(ReadOnlyScmDescriptorPlus scm,
      ReadOnlyRoleDescriptor zooKeeperServer, String jmxAgentUrl,
      Map<String, String> jmxAgentAuth) throws JMException {
    // Stays empty when authentication is off, so the connector is opened without credentials.
    Map<String, String[]> env = Maps.newHashMap();
    if (isJmxAuthenticationEnabled(scm, zooKeeperServer)) {
      if (jmxAgentAuth == null) {
        throw new JMException("Authentication credentials for "
            + zooKeeperServer.getName() + " is empty");
      }
      // Both keys must be present; a map that lacks either one fails the same way as a missing
      // map.
      String userName = jmxAgentAuth.get("jmx_passwd_file_readwrite_user");
      String userPasswd = jmxAgentAuth.get("jmx_passwd_file_readwrite_user_password");
      if (userName == null || userPasswd == null) {
        throw new JMException("Incomplete authentication credentials for "
            + zooKeeperServer.getName());
      }
      String[] credentials = {userName, userPasswd};
      // JMX expects the credentials as a two-element String array: user name, then password.
      env.put(JMXConnector.CREDENTIALS, credentials);
    }
    return JmxUtil.getJMXConnector(jmxAgentUrl, env);
  }

  protected ZooKeeperServerStatus getZooKeeperServerStatus(
      ReadOnlyRoleDescriptor zooKeeperServer, ZooKeeperServerMode serverMode,
      int connectionCount) {
    // Builds a fresh status per poll from the mode and connection count found over JMX.
    ZooKeeperServerStatus serverStatus = new ZooKeeperServerStatus(zooKeeperServer);
    serverStatus.updateServerMode(serverMode);
    serverStatus.updateConnectionCount(connectionCount);

    return serverStatus;
  }

  /**
   * Returns a map of names and the corresponding MetricsProvider objects.
   *
   * @param zooKeeperServerMXBeanObjectName
   * @param dataTreeMXBeanObjectName
   * @param leaderElectionMXBeanObjectName
   * @param serviceStatus
   * @param serverStatus
   * @param jmxAgentUrl
   * @param jmxConnector
   * @return Map of <String, MetricsProvider> objects for various metrics.
   * @throws JMException
   * @throws IOException
   */
  protected Map<String, MetricsProvider> getMetricsProviders(
      String zooKeeperServerMXBeanObjectName,
      String dataTreeMXBeanObjectName,
      String leaderElectionMXBeanObjectName,
      ZooKeeperPolledStatus serviceStatus,
      ZooKeeperServerStatus serverStatus,
      String jmxAgentUrl,
      JMXConnector jmxConnector) throws JMException,
      IOException {
    // The three JVM providers are always added; the three ZooKeeper providers only when their bean
    // name was found. Example: a server seen only in leader election gets the leader election
    // provider plus memory, thread and GC.
    Map<String, MetricsProvider> providersMap = Maps.newHashMap();

    if (zooKeeperServerMXBeanObjectName != null) {
      // For a mode with no case in getZooKeeperServerMetricsProvider, such as
      // REPLICATED_LEADER_ELECTION, the value stored under this key is null.
      providersMap.put(ZOOKEEPER_SERVER_METRICS_PROVIDER,
          getZooKeeperServerMetricsProvider(
              zooKeeperServerMXBeanObjectName, serviceStatus,
              serverStatus.getServerMode(), jmxConnector));
    }

    if (leaderElectionMXBeanObjectName != null) {
      providersMap.put(LEADER_ELECTION_METRICS_PROVIDER, serviceStatus.new LeaderElectionMetricsProvider(
          JmxUtil.getLeaderElectionMXBeanWrapper(leaderElectionMXBeanObjectName, jmxConnector)));
    }

    if (dataTreeMXBeanObjectName != null) {
      providersMap.put(DATA_TREE_METRICS_PROVIDER, serviceStatus.new DataTreeMetricsProvider(
          JmxUtil.getDataTreeMXBeanWrapper(dataTreeMXBeanObjectName, jmxConnector)));
    }

    providersMap.put(MEMORY_METRICS_PROVIDER, serviceStatus.new JvmMemoryMetricsProvider(
        JmxUtil.getMemoryMXBeanWrapper(jmxAgentUrl, jmxConnector)));

    providersMap.put(THREAD_METRICS_PROVIDER, serviceStatus.new JvmThreadMetricsProvider(
        JmxUtil.getThreadMXBeanWrapper(jmxAgentUrl, jmxConnector)));

    providersMap.put(GC_METRICS_PROVIDER, serviceStatus.new JvmGcMetricsProvider(
        JmxUtil.getGarbageCollectorMXBeanWrapper(jmxAgentUrl, jmxConnector)));

    return providersMap;
  }

  /**
   * Returns the respective MXBean wrapper and MetricsProvider based on the mode
   *
   * @param objectName ObjectName corresponding to {Standalone, Follower, Leader,
   * Observer} Server.
   * @param serviceStatus
   * @param serverMode
   * @param jmxConnector
   * @return ZooKeeperServerMetricsProvider object based on the given mode
   * @throws JMException
   * @throws IOException
   */
  protected ZooKeeperServerMetricsProvider getZooKeeperServerMetricsProvider(
      String objectName,
      ZooKeeperPolledStatus serviceStatus,
      ZooKeeperServerMode serverMode,
      JMXConnector jmxConnector) throws JMException,
      IOException {
    // serverMode must not be null here, since switching on a null enum throws
    // NullPointerException; getZooKeeperServerJmxMetrics rejects a null mode before reaching this
    // point.
    ZooKeeperServerMetricsProvider metricsProvider = null;

    // Each replicated mode gets its own provider subtype over a matching MXBean wrapper, all built
    // on one MBeanServerConnection from the same connector.
    switch (serverMode) {
    case REPLICATED_FOLLOWER:
      metricsProvider = serviceStatus.new FollowerMetricsProvider(
          FollowerMXBeanWrapper.create(objectName, JmxUtil.getMBeanServerConnection(jmxConnector)));
      break;
    case STANDALONE:
      metricsProvider = serviceStatus.new ZooKeeperServerMetricsProvider(
          ZooKeeperServerMXBeanWrapper.create(objectName, JmxUtil.getMBeanServerConnection(jmxConnector)));
      break;
    case REPLICATED_LEADER:
      metricsProvider = serviceStatus.new LeaderMetricsProvider(
          LeaderMXBeanWrapper.create(objectName, JmxUtil.getMBeanServerConnection(jmxConnector)));
      break;
    case REPLICATED_OBSERVER:
      metricsProvider = serviceStatus.new ObserverMetricsProvider(
          ObserverMXBeanWrapper.create(objectName, JmxUtil.getMBeanServerConnection(jmxConnector)));
      break;
    // Modes without a case, such as REPLICATED_LEADER_ELECTION, leave the provider null.
    default:
      break;
    }
    return metricsProvider;
  }

  protected String getJmxAgentUrl(ReadOnlyScmDescriptorPlus scm, ReadOnlyServiceDescriptor service,
      ReadOnlyRoleDescriptor zooKeeperServer) throws IOException {
    // The port comes from the role's own config; a missing value fails this server with
    // IOException.
    String agentPortConfig =
      getZooKeeperServerConfig(scm, zooKeeperServer, "server_jmx_agent_port");
    if (agentPortConfig == null) {
      throw new IOException("Cannot find agent port configuration");
    }

    ReadOnlyHostDescriptor host = getHostDescriptor(scm, zooKeeperServer);

    return "service:jmx:rmi:///jndi/rmi://" + host.getIpAddress()
      + ":" + agentPortConfig + "/jmxrmi";
  }

  /**
   * Static so the static canary helper can use it as well. It logs through the throttled logger
   * and returns null when either the role's service or the parameter is missing.
   */
  private static String getZooKeeperServerConfig(
      ReadOnlyScmDescriptorPlus scm,
      ReadOnlyRoleDescriptor zooKeeperServer,
      String configParam) {

    if (null == scm.getServices().get(zooKeeperServer.getServiceName())) {
      THROTTLED_LOG.error(String.format("Unable to find the ZooKeeper " +
        "service for %s", zooKeeperServer.getServiceName()));
      return null;
    }

    // The config is looked up at the version of the role's own service as found in the SCM.
    long serviceVersion = scm
        .getServices()
        .get(zooKeeperServer.getServiceName())
        .getServiceVersion();

    String configValue = scm.getConfigForRole(
        zooKeeperServer.getName(),
        zooKeeperServer.getRoleType(),
        serviceVersion,
        configParam);

    if (configValue == null) {
      THROTTLED_LOG.error(String.format("Unable to find the ZooKeeper " +
          "server param='%s' for server='%s'", configParam, zooKeeperServer.getName()));
      return null;
    }
    return configValue;
  }

  protected PeriodicEnterpriseService.Monitor getMonitor() {
    return mostRecentMonitor;
  }

  /**
   * Hosts are keyed by host id; an unknown id fails this server with IOException instead of
   * returning null.
   */
  private ReadOnlyHostDescriptor getHostDescriptor(ReadOnlyScmDescriptorPlus scm,
      ReadOnlyRoleDescriptor zooKeeperServer) throws IOException {
    ReadOnlyHostDescriptor host =
      scm.getHosts().get(zooKeeperServer.getHostId());

    if (host == null) {
      throw new IOException("Cannot find host '" +  zooKeeperServer.getHostId()
          + "' for " + zooKeeperServer.getName());
    }
    return host;
  }

  /**
   * Chains the steps for one server: agent URL, then that server's credentials, then the JMX
   * metrics call.
   */
  private ZooKeeperServerInfo getZooKeeperServerInfo(
      ReadOnlyScmDescriptorPlus scm,
      ReadOnlyServiceDescriptor service,
      ZooKeeperPolledStatus serviceStatus,
      ReadOnlyRoleDescriptor zooKeeperServer,
      Map<String, Map<String, String>> zkServersAuthMap) throws IOException, JMException {
    String jmxAgentUrl = getJmxAgentUrl(scm, service, zooKeeperServer);
    Map<String, String> zkServerAuth = getZkServerAuth(zooKeeperServer.getName(), zkServersAuthMap);
    return getZooKeeperServerJmxMetrics(scm, zooKeeperServer, jmxAgentUrl,
        serviceStatus, zkServerAuth);
  }

  /**
   * A close failure is only logged, so it never replaces the result or exception of the try block
   * in getZooKeeperServerJmxMetrics.
   */
  private void closeJMXConnection(JMXConnector jmxConnector) {
    if (jmxConnector == null) {
      return;
    }

    try {
      JmxUtil.closeJMXConnector(jmxConnector);
    } catch (JMException e) {
      // Ignore this, since it is just a warn.
      LOG.warn("Failed to close JMX connector to " + jmxConnector.toString(), e);
    }
  }

  // Retrieve all JMX info for any given ZK server role.
  protected ZooKeeperServerJmxInfo getZooKeeperServerJmxInfo(JMXConnector jmxConnector)
      throws JMException {
    // Each name is classified by its first matching substring, in the order below. DataTree and
    // Connections are tested first, so a bean name that also holds a mode word is never taken for
    // the server bean. Each Connections bean adds one to the count, and when several beans match a
    // mode, the last one in iteration order sets the mode and server name.
    Set<ObjectName> domainMBeanNames =
        JmxUtil.getDomainMBeanNames(jmxConnector, ZOOKEEPER_JMX_DOMAIN);

    ZooKeeperServerJmxInfo zkServerJmxInfo = new ZooKeeperServerJmxInfo();

      for (ObjectName objectName : domainMBeanNames) {
        String name = objectName.getCanonicalName();

        if (name.indexOf(DATA_TREE) != -1) {
          zkServerJmxInfo.objectNames.put(DATATREE_OBJECT_NAME, name);
        } else if (name.indexOf(CONNECTIONS) != -1) {
          zkServerJmxInfo.connectionCount++;
        } else if (name.indexOf(STANDALONE_SERVER) != -1) {
          zkServerJmxInfo.objectNames.put(SERVER_OBJECT_NAME, name);
          zkServerJmxInfo.serverMode = ZooKeeperServerMode.STANDALONE;
        } else if (name.indexOf(FOLLOWER) != -1) {
          zkServerJmxInfo.objectNames.put(SERVER_OBJECT_NAME, name);
          zkServerJmxInfo.serverMode = ZooKeeperServerMode.REPLICATED_FOLLOWER;
        } else if (name.indexOf(LEADER_ELECTION) != -1) {
          // Order is important - check for LEADER_ELECTION before LEADER
          zkServerJmxInfo.objectNames.put(LEADER_ELECTION_OBJECT_NAME, name);
          zkServerJmxInfo.serverMode = ZooKeeperServerMode.REPLICATED_LEADER_ELECTION;
        } else if (name.indexOf(LEADER) != -1) {
          zkServerJmxInfo.objectNames.put(SERVER_OBJECT_NAME, name);
          zkServerJmxInfo.serverMode = ZooKeeperServerMode.REPLICATED_LEADER;
        } else if (name.indexOf(OBSERVER) != -1) {
          zkServerJmxInfo.objectNames.put(SERVER_OBJECT_NAME, name);
          zkServerJmxInfo.serverMode = ZooKeeperServerMode.REPLICATED_OBSERVER;
        }
      }

    return zkServerJmxInfo;
  }
  
  /**
   * Returned unchecked, so a missing root path reaches the canary as-is.
   */
  private String getCanaryRootPath(ReadOnlyScmDescriptorPlus scm, ReadOnlyServiceDescriptor service) {
    return getServiceConfig(scm, service, "zookeeper_canary_root_path");
  }
  
  /**
   * Any value other than a case-insensitive "true" leaves canaries off.
   */
  private boolean isCanaryEnabled(ReadOnlyScmDescriptorPlus scm, ReadOnlyServiceDescriptor service) {
    return Boolean.valueOf(getServiceConfig(scm, service, "zookeeper_canary_health_enabled"));
  }
  
  /**
   * The three timeout getters parse raw service config; their values are passed to the canary as
   * milliseconds.
   */
  private Long getCanaryConnectionTimeoutMillis(ReadOnlyScmDescriptorPlus scm, ReadOnlyServiceDescriptor service) {
     return Long.valueOf(getServiceConfig(scm, service, "zookeeper_canary_connection_timeout"));     
  }
  
  private Long getCanarySessionTimeoutMillis(ReadOnlyScmDescriptorPlus scm, ReadOnlyServiceDescriptor service) {
     return Long.valueOf(getServiceConfig(scm, service, "zookeeper_canary_session_timeout"));     
  }
  
  private Long getCanaryOperationTimeoutMillis(ReadOnlyScmDescriptorPlus scm, ReadOnlyServiceDescriptor service) {
     return Long.valueOf(getServiceConfig(scm, service, "zookeeper_canary_operation_timeout"));     
  }
  
  /**
   * The match is exact and case-sensitive: only "yes" enables it, while null or "Yes" give false.
   */
  private static boolean isLeaderServesEnabled(ReadOnlyScmDescriptorPlus scm, ReadOnlyServiceDescriptor service) {
    String leaderServes = getServiceConfig(scm, service, "leaderServes");
     if (LEADER_SERVES_ENABLED.equals(leaderServes)) {
       return true;
     }
     return false;
   }
  
  /**
   * Reads a service-level setting at the service's own version; the canary getters above use its
   * result without a null check.
   */
  private static String getServiceConfig(ReadOnlyScmDescriptorPlus scm, 
    ReadOnlyServiceDescriptor service,
    String configTemplate) {
    
    return scm.getConfigForService(
        service.getName(),
        service.getServiceType(),
        service.getServiceVersion(),
        configTemplate
        );  
  }

  /**
   * Mutable holder filled by one getZooKeeperServerJmxInfo call: mode null, count zero and no
   * names until matching beans are seen.
   */
  protected class ZooKeeperServerJmxInfo {
    ZooKeeperServerMode serverMode;
    int connectionCount;
    // Maintains the whole list of objectnames for a server
    final Map<String, String> objectNames = Maps.newHashMap();
  }
}
