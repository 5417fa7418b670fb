/*
 * Polls each ZooKeeper server role of one service over JMX and records the results in a
 * ZooKeeperServiceState that is shared across polls. For each server, doWork opens a JMX
 * connection and reads the MBean names in the ZooKeeper domain to work out the server mode and
 * connection count. It then builds metrics providers as inner instances of that state and closes
 * the connection again. The per-server results go to serviceState.update and to a shared cache of
 * server modes keyed by service name. postWork then persists the state into the time-series store
 * at the instant doWork recorded.
 */
package com.wellerix.cmon.firehose.polling.zookeeper;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.FollowerMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.LeaderMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ObserverMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerMXBeanWrapper;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.firehose.polling.AbstractFirehoseCdhWork;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.firehose.polling.zookeeper.ZooKeeperServiceState.MetricsProvider;
import com.wellerix.cmon.firehose.polling.zookeeper.ZooKeeperServiceState.ZooKeeperServerInfo;
import com.wellerix.cmon.firehose.polling.zookeeper.ZooKeeperServiceState.ZooKeeperServerMetricsProvider;
import com.wellerix.cmon.firehose.polling.zookeeper.ZooKeeperServiceState.ZooKeeperServerStatus;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerMode;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.JmxUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.management.JMException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperServiceStateFetcher extends AbstractFirehoseCdhWork<Object> {
  private static final Logger LOG = LoggerFactory.getLogger(ZooKeeperServiceStateFetcher.class);
  /**
   * Used in doWork for per-server collection failures, which can recur on every poll; the logger
   * is built with a fifteen-minute window.
   */
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(15));
      
  /**
   * Only MBeans registered under this JMX domain are scanned in getZooKeeperServerJmxInfo.
   */
  private static final String ZOOKEEPER_JMX_DOMAIN = "org.apache.ZooKeeperService";
  /**
   * These bean-type words are matched as case-sensitive substrings of canonical MBean names, not
   * as exact key values.
   */
  private static final String STANDALONE_SERVER = "StandaloneServer";
  private static final String FOLLOWER = "Follower";
  private static final String LEADER = "Leader";
  private static final String LEADER_ELECTION = "LeaderElection";
  private static final String OBSERVER = "Observer";
  private static final String DATA_TREE = "DataTree";
  private static final String CONNECTIONS = "Connections";

  /**
   * The *_OBJECT_NAME constants are keys into ZooKeeperServerJmxInfo.objectNames, filled by the
   * name scan and read back in getZooKeeperServerInfo.
   */
  @VisibleForTesting
  protected static final String SERVER_OBJECT_NAME = "ZooKeeperServerObjectName";

  @VisibleForTesting
  protected static final String DATATREE_OBJECT_NAME = "DataTreeObjectName";

  private static final String LEADER_ELECTION_OBJECT_NAME = "LeaderElectionObjectName";

  /**
   * The *_METRICS_PROVIDER constants are keys of the map returned by getMetricsProviders, and each
   * one is read back to build ZooKeeperServerInfo.
   */
  @VisibleForTesting
  protected static final String ZOOKEEPER_SERVER_METRICS_PROVIDER = "ZooKeeperServerMetricsProvider";

  @VisibleForTesting
  protected static final String DATA_TREE_METRICS_PROVIDER = "DataTreeMetricsProvider";

  @VisibleForTesting
  protected static final String LEADER_ELECTION_METRICS_PROVIDER = "LeaderElectionMetricsProvider";

  @VisibleForTesting
  protected static final String MEMORY_METRICS_PROVIDER = "MemoryMetricsProvider";

  @VisibleForTesting
  protected static final String THREAD_METRICS_PROVIDER = "ThreadMetricsProvider";

  @VisibleForTesting
  protected static final String GC_METRICS_PROVIDER = "GcMetricsProvider";

  /**
   * The JNDI RMI socket-factory property; when TLS is on, it is given the same SSL client factory
   * as the jmx.remote client key, so the connection is made over SSL sockets.
   */
  @VisibleForTesting
  final static String RMI_FACTORY_SOCKET_ATTRIBUTE = "com.sun.jndi.rmi.factory.socket";

  private final ReadOnlyServiceDescriptor zooKeeperService;
  private final ReadOnlyScmDescriptorPlus descriptor;
  private final TimeSeriesStore tstore;
  private final PollingScmProxy scmProxy;

  @VisibleForTesting
  protected final ZooKeeperServiceState serviceState;
  /**
   * Maps a service name to role name to server mode, holding only the servers that answered in the
   * latest poll; the instance is supplied by the caller, so other code can read it.
   */
  private final Cache<String, ImmutableMap<String, ZooKeeperServerMode>> zkService2ServersContactedCache;
  /**
   * Set at the start of each doWork and used by postWork as the timestamp for persisted data.
   */
  private Instant when;

  @VisibleForTesting
  protected class ZooKeeperServerJmxInfo {
    ZooKeeperServerMode serverMode;
    int connectionCount;
    final Map<String, String> objectNames = Maps.newHashMap();
  }

  public ZooKeeperServiceStateFetcher(ReadOnlyServiceDescriptor zooKeeperService,
      ReadOnlyScmDescriptorPlus descriptor,
      TimeSeriesStore tstore, PollingScmProxy scmProxy,
      Cache<String, ImmutableMap<String, ZooKeeperServerMode>> zkService2ServersContactedCache) {
    Preconditions.checkNotNull(zooKeeperService);
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(tstore);
    Preconditions.checkNotNull(scmProxy);
    Preconditions.checkNotNull(zkService2ServersContactedCache);
    this.zooKeeperService = zooKeeperService;
    this.descriptor = descriptor;
    this.tstore = tstore;
    this.scmProxy = scmProxy;
    this.zkService2ServersContactedCache = zkService2ServersContactedCache;
    // The state is created once per fetcher and reused across polls, and every metrics provider
    // built below is an inner instance of this object.
    this.serviceState = new ZooKeeperServiceState(descriptor, zooKeeperService);
  }

  @Override
  public Void doWork(FirehoseClientConfiguration hadoopConf, boolean isNewClientState) throws Exception {
    Preconditions.checkNotNull(hadoopConf);
    // Captured before any server is contacted, so the whole poll is stamped with its start time
    // rather than when the slowest server answered.
    this.when = Instant.now();

    Map<ReadOnlyRoleDescriptor, ZooKeeperServerInfo> serversContacted = Maps.newHashMap();
    for (ReadOnlyRoleDescriptor zooKeeperServer : ReadOnlyScmDescriptorPlus.getRolesByType(
        zooKeeperService, "SERVER")) {
      // Roles whose configured status does not generate metrics are skipped without contacting
      // them.
      if (!zooKeeperServer.getConfiguredStatus().generatesMetrics()) {
        continue;
      }

      String jmxAgentUrl = descriptor.getZkServerJmxUrl(zooKeeperServer);
      // A role with no JMX URL from the descriptor is skipped silently rather than logged as a
      // failure.
      if (null == jmxAgentUrl) {
        continue;
      }

      // A failure for one server is logged and leaves that server out of serversContacted, so the
      // remaining servers are still polled.
      try {
        serversContacted.put(zooKeeperServer, getZooKeeperServerInfo(zooKeeperServer, jmxAgentUrl));
      } catch (Exception e) {
        THROTTLED_LOG.warn("Failed to collect information on ZooKeeper Server " + zooKeeperServer.getName(),
            e);
      }
    }
    // Only servers that answered are passed on; serviceState.update decides what happens to the
    // ones that are absent.
    this.serviceState.update(descriptor, serversContacted);
    updateZkServersContactedCache(serversContacted);
    return null;
  }

  /**
   * Builds the immutable role-name-to-mode map from this poll's results and stores it under the
   * service name. An empty poll stores an empty map, and two entries with the same role name would
   * make build() throw IllegalArgumentException.
   */
  private void updateZkServersContactedCache(Map<ReadOnlyRoleDescriptor, ZooKeeperServerInfo> serversContacted) {
    Preconditions.checkNotNull(serversContacted);
    ImmutableMap.Builder<String, ZooKeeperServerMode> b = ImmutableMap.builder();
    for (Map.Entry<ReadOnlyRoleDescriptor, ZooKeeperServerInfo> entry : serversContacted.entrySet()) {
      b.put(entry.getKey().getName(), entry.getValue().status.getServerMode());
    }
    zkService2ServersContactedCache.put(zooKeeperService.getName(), b.build());
  }

  /**
   * This method connects to a specific ZooKeeper Server via its JMX port and returns various bits of
   * useful information about it. This information includes things such as number of connections, amount
   * of server memory, number of nodes managed, etc.
   *
   * @param zooKeeperServer
   *     The role descriptor for the ZooKeeper server we wish to query.
   * @param jmxAgentUrl
   *     The url for the JMX agent for this ZooKeeper server.
   * @return ZooKeeperServerInfo for the input ZooKeeper Server
   */
  private ZooKeeperServerInfo getZooKeeperServerInfo(ReadOnlyRoleDescriptor zooKeeperServer,
      String jmxAgentUrl) throws JMException, IOException {
    // Opens one JMX connection, derives the mode and connection count from MBean names, and builds
    // the status plus all metrics providers over that same connector. The connector is closed in
    // the finally block whether this succeeds or throws.
    Preconditions.checkNotNull(zooKeeperServer);
    Preconditions.checkNotNull(jmxAgentUrl);

    Map<String, Object> authInfo = getJmxConnectionParameters(zooKeeperServer);
    JMXConnector jmxConnector = null;
    ZooKeeperServerInfo zooKeeperServerInfo;
    try {
      // get the jmx connector and fetch various bits of relevant information
      jmxConnector = getJmxConnector(jmxAgentUrl, authInfo);
      ZooKeeperServerJmxInfo zkServerJmxInfo = getZooKeeperServerJmxInfo(jmxConnector);
      // A null mode means no scanned name contained a mode word; throwing here lets doWork log and
      // skip this server.
      if (zkServerJmxInfo.serverMode == null) {
        throw new JMException("Could not get server mode from " + zooKeeperServer.getName());
      }

      String leaderElectionMXBeanObjectName = zkServerJmxInfo.objectNames.get(LEADER_ELECTION_OBJECT_NAME);
      String zooKeeperServerMXBeanObjectName = zkServerJmxInfo.objectNames.get(SERVER_OBJECT_NAME);
      String dataTreeMXBeanObjectName = zkServerJmxInfo.objectNames.get(DATATREE_OBJECT_NAME);
      // The server is accepted if a LeaderElection bean was found, or if both the server bean and
      // the DataTree bean were found. For example, a server exposing only a LeaderElection bean
      // passes, and its server and data-tree providers end up null in ZooKeeperServerInfo.
      if (leaderElectionMXBeanObjectName == null &&
          (zooKeeperServerMXBeanObjectName == null || dataTreeMXBeanObjectName == null)) {
        throw new JMException("Could not retrieve needed ZooKeeper MBean names from " +
            zooKeeperServer.getName());
      }

      ZooKeeperServerStatus serverStatus = getZooKeeperServerStatus(zooKeeperServer,
          zkServerJmxInfo.serverMode, zkServerJmxInfo.connectionCount);

      Map<String, MetricsProvider> metricsProviders =
          getMetricsProviders(zooKeeperServerMXBeanObjectName, dataTreeMXBeanObjectName, leaderElectionMXBeanObjectName,
              serverStatus, jmxAgentUrl, jmxConnector);

      zooKeeperServerInfo =
          new ZooKeeperServerInfo(serverStatus, metricsProviders.get(MEMORY_METRICS_PROVIDER),
              metricsProviders.get(GC_METRICS_PROVIDER), metricsProviders.get(THREAD_METRICS_PROVIDER),
              metricsProviders.get(ZOOKEEPER_SERVER_METRICS_PROVIDER),
              metricsProviders.get(LEADER_ELECTION_METRICS_PROVIDER),
              metricsProviders.get(DATA_TREE_METRICS_PROVIDER));
    } finally {
      // close jmx connection
      IOUtils.closeQuietly(jmxConnector);
    }
    return zooKeeperServerInfo;
  }

  /**
   * Kept as a separate overridable method so tests can supply their own connector.
   */
  @VisibleForTesting
  protected JMXConnector getJmxConnector(final String jmxAgentUrl, Map<String, Object> authInfo)
      throws JMException {
    return JmxUtil.getJMXConnector(jmxAgentUrl, authInfo);
  }

  /**
   * Pairs the role with its service, looked up by service name in the descriptor, and with its
   * host, then records the mode and connection count from the JMX scan.
   */
  private ZooKeeperServerStatus getZooKeeperServerStatus(ReadOnlyRoleDescriptor zooKeeperServer,
      ZooKeeperServerMode serverMode, int connectionCount) {
    ZooKeeperServerStatus serverStatus =
        new ZooKeeperServerStatus(zooKeeperServer,
            descriptor.getServices().get(zooKeeperServer.getServiceName()),
            descriptor.getHost(zooKeeperServer));
    serverStatus.updateServerMode(serverMode);
    serverStatus.updateConnectionCount(connectionCount);
    return serverStatus;

  }

  @VisibleForTesting
  protected Map<String, MetricsProvider> getMetricsProviders(String zooKeeperServerMXBeanObjectName,
      String dataTreeMXBeanObjectName,
      String leaderElectionMXBeanObjectName,
      ZooKeeperServerStatus serverStatus,
      String jmxAgentUrl, JMXConnector jmxConnector) throws JMException, IOException {
    // Server, leader-election and data-tree providers are added only when their object name was
    // found, so their keys are absent otherwise. The three JVM providers (memory, thread, GC) are
    // always added.
    Map<String, MetricsProvider> providersMap = Maps.newHashMap();
    if (null != zooKeeperServerMXBeanObjectName) {
      // The server provider type depends on the mode recorded in serverStatus, and it may be null
      // (see getZooKeeperServerMetricsProvider).
      providersMap.put(ZOOKEEPER_SERVER_METRICS_PROVIDER, getZooKeeperServerMetricsProvider(
          zooKeeperServerMXBeanObjectName, serverStatus.getServerMode(), jmxConnector));
    }
    
    if (null != leaderElectionMXBeanObjectName) {
      providersMap.put(LEADER_ELECTION_METRICS_PROVIDER,
          this.serviceState.new LeaderElectionMetricsProvider(
              JmxUtil.getLeaderElectionMXBeanWrapper(leaderElectionMXBeanObjectName, jmxConnector)));  
  }

    if (null != dataTreeMXBeanObjectName) {
      providersMap.put(DATA_TREE_METRICS_PROVIDER, this.serviceState.new DataTreeMetricsProvider(
          JmxUtil.getDataTreeMXBeanWrapper(dataTreeMXBeanObjectName,
              jmxConnector)));
    }
    
    providersMap.put(MEMORY_METRICS_PROVIDER, this.serviceState.new JvmMemoryMetricsProvider(
        JmxUtil.getMemoryMXBeanWrapper(jmxAgentUrl, jmxConnector)));
    
    providersMap.put(THREAD_METRICS_PROVIDER, this.serviceState.new JvmThreadMetricsProvider(
        JmxUtil.getThreadMXBeanWrapper(jmxAgentUrl, jmxConnector)));
    
    providersMap.put(GC_METRICS_PROVIDER, this.serviceState.new JvmGcMetricsProvider(
        JmxUtil.getGarbageCollectorMXBeanWrapper(jmxAgentUrl, jmxConnector)));
    
    return providersMap;
  }

  /**
   * Picks the MXBean wrapper and provider class that match the server mode.
   * REPLICATED_LEADER_ELECTION, and any other mode not listed, falls to default and returns null.
   * The switch is never given a null mode, because getZooKeeperServerInfo rejects that case first.
   */
  private ZooKeeperServerMetricsProvider getZooKeeperServerMetricsProvider(String objectName,
      ZooKeeperServerMode serverMode,
      JMXConnector jmxConnector) throws JMException, IOException {
    ZooKeeperServerMetricsProvider metricsProvider = null;
    switch (serverMode) {
      case REPLICATED_FOLLOWER:
        metricsProvider =
            this.serviceState.new FollowerMetricsProvider(FollowerMXBeanWrapper.create(objectName,
                JmxUtil.getMBeanServerConnection(jmxConnector)));
        break;
      case STANDALONE:
        metricsProvider =
            this.serviceState.new ZooKeeperServerMetricsProvider(ZooKeeperServerMXBeanWrapper.create(
                objectName, JmxUtil.getMBeanServerConnection(jmxConnector)));
        break;
      case REPLICATED_LEADER:
        metricsProvider =
            this.serviceState.new LeaderMetricsProvider(LeaderMXBeanWrapper.create(objectName,
                JmxUtil.getMBeanServerConnection(jmxConnector)));
        break;
      case REPLICATED_OBSERVER:
        metricsProvider =
            this.serviceState.new ObserverMetricsProvider(ObserverMXBeanWrapper.create(objectName,
                JmxUtil.getMBeanServerConnection(jmxConnector)));
        break;
      default:
        break;
    }
    return metricsProvider;
  }

  /**
   * Helper method to determine two things: 1) the ZooKeeper Server's mode (StandAlone, Leader, Follower,
   * etc.) 2) the number of client connections to the ZooKeeper Server Both of these pieces of information
   * are obtained from the ZooKeeper Server's MBeans.
   */
  @VisibleForTesting
  protected ZooKeeperServerJmxInfo getZooKeeperServerJmxInfo(JMXConnector jmxConnector)
      throws JMException {
    // Every MBean name in the ZooKeeper domain is classified by the first substring that matches,
    // in the order of the branches below.
    Set<ObjectName> domainMBeanNames =
        JmxUtil.getDomainMBeanNames(jmxConnector, ZOOKEEPER_JMX_DOMAIN);

    ZooKeeperServerJmxInfo zkServerJmxInfo = new ZooKeeperServerJmxInfo();
    // The set is iterated in no defined order. When several names map to the same key, or several
    // set a mode, the last one visited wins.
    for (ObjectName objectName : domainMBeanNames) {
      String name = objectName.getCanonicalName();
      // DataTree is tested first, so a name containing both DataTree and a mode word only records
      // the data-tree name and never sets the mode.
      if (name.contains(DATA_TREE)) {
        zkServerJmxInfo.objectNames.put(DATATREE_OBJECT_NAME, name);
      } else if (name.contains(CONNECTIONS)) {
        // every Connections bean is counted as one client connection
        zkServerJmxInfo.connectionCount++;
      } else if (name.contains(STANDALONE_SERVER)) {
        zkServerJmxInfo.objectNames.put(SERVER_OBJECT_NAME, name);
        zkServerJmxInfo.serverMode = ZooKeeperServerMode.STANDALONE;
      } else if (name.contains(FOLLOWER)) {
        zkServerJmxInfo.objectNames.put(SERVER_OBJECT_NAME, name);
        zkServerJmxInfo.serverMode = ZooKeeperServerMode.REPLICATED_FOLLOWER;
      } else if (name.contains(LEADER_ELECTION)) {
        zkServerJmxInfo.objectNames.put(LEADER_ELECTION_OBJECT_NAME, name);
        zkServerJmxInfo.serverMode = ZooKeeperServerMode.REPLICATED_LEADER_ELECTION;
      } else if (name.contains(LEADER)) {
        zkServerJmxInfo.objectNames.put(SERVER_OBJECT_NAME, name);
        zkServerJmxInfo.serverMode = ZooKeeperServerMode.REPLICATED_LEADER;
      } else if (name.contains(OBSERVER)) {
        zkServerJmxInfo.objectNames.put(SERVER_OBJECT_NAME, name);
        zkServerJmxInfo.serverMode = ZooKeeperServerMode.REPLICATED_OBSERVER;
      }
    }
    return zkServerJmxInfo;
  }

  /**
   * Helper routine that returns the properties to be used when connecting to the JMX agent.
   *
   * @param zooKeeperServer
   *     The ZooKeeper server we are connecting to.
   * @return The property map to use when connecting.
   */
  @VisibleForTesting
  protected Map<String, Object> getJmxConnectionParameters(ReadOnlyRoleDescriptor zooKeeperServer) {
    // Builds the JMX environment map from credentials held by scmProxy for this role. Null
    // credentials give an empty map, so the connection is attempted without authentication or TLS.
    Preconditions.checkNotNull(zooKeeperServer);

    Map<String, Object> ret = Maps.newHashMap();
    Map<String, String> authInfo = scmProxy.getZkJmxAuthCredentials(zooKeeperServer.getName());
    if (null != authInfo) {
      // Check if we have security enabled, i.e. username/password to init the properties.
      String[] credentials =
          {authInfo.get("jmx_passwd_file_readwrite_user"),
              authInfo.get("jmx_passwd_file_readwrite_user_password")};
      // The user and password go in as a two-element String array under the standard
      // jmx.remote.credentials key; a missing entry becomes a null element.
      ret.put("jmx.remote.credentials", credentials);

      // Check if we have TLS enabled so we can populate the appropriate JMX parameters as well.
      String tlsEnabled =
          authInfo.get("jmx_tls_enabled");
      // Boolean.valueOf is true only for the string "true", ignoring case; a missing or other
      // value leaves TLS off.
      if (Boolean.valueOf(tlsEnabled)) {
        LOG.debug("TLS is enabled for ZK JMX connection to: " + zooKeeperServer.getName());

        SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
        SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();

        // The same client factory is placed under both the JNDI socket key and the jmx.remote
        // client key.
        ret.put(RMI_FACTORY_SOCKET_ATTRIBUTE, csf);
        ret.put("jmx.remote.rmi.client.socket.factory", csf);
        ret.put("jmx.remote.rmi.server.socket.factory", ssf);
      }
    }
    return ret;
  }

  @Override
  public void preWork(FirehoseClientConfiguration hadoopConf) {
    // Noop
  }

  @Override
  public void postWork(FirehoseClientConfiguration hadoopConf) {
    Preconditions.checkNotNull(hadoopConf);
    // If postWork runs without a prior doWork, the current time is used so persist always gets a
    // non-null instant.
    if (null == this.when) {
      this.when = Instant.now();
    }
    // The whole accumulated state is persisted, even when the latest poll reached no servers.
    this.serviceState.persist(tstore, this.when);
  }

  @Override
  public String getUserToImpersonate(FirehoseClientConfiguration conf) {
    // Since this class is talking to each ZooKeeper server directly via JMX, we don't need to
    // impersonate anyone
    return null;
  }
}
