/*
 * Runs a health canary against one ZooKeeper service. It connects to the whole ensemble to create
 * a persistent root znode, then opens one client per eligible server; each client creates an
 * ephemeral child named after its role, checks that its server lists every child, deletes its own
 * child and waits for deletion events. Finally it removes the root. The server set is fixed at
 * construction from a cache of server modes. doWork keeps the step in progress in
 * zooKeeperCanaryResult, so a failure leaves the matching code; postWork publishes that result and
 * writes the run's duration to the time-series store.
 */
package com.wellerix.cmon.firehose.polling.zookeeper;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperClient;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcher;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcherTimeoutException;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperException;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.polling.AbstractFirehoseCdhWork;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperCanaryResult;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerMode;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A canary for zookeeper service
 */
public class ZooKeeperCanary extends AbstractFirehoseCdhWork<Void> {
  protected static final Logger LOG = LoggerFactory.getLogger(ZooKeeperCanary.class);
  /**
   * Used for warnings that can recur on every run; it wraps LOG with a 30-minute Duration.
   */
  protected static final Logger THROTTLED_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private final ReadOnlyServiceDescriptor service;
  private final ReadOnlyScmDescriptorPlus descriptor;
  private final TimeSeriesStore tstore;
  @VisibleForTesting
  protected final Map<String, String> serversConfig;
  private final String rootPath;
  protected final Duration connectionTimeout;
  protected final Duration sessionTimeout;
  private final Duration operationTimeout;

  /**
   * startTime, endTime and the result are written by doWork and read by postWork, which fills in
   * any that doWork never set.
   */
  private Instant startTime;
  private Instant endTime;
  private ZooKeeperCanaryResult zooKeeperCanaryResult;

  public ZooKeeperCanary(ReadOnlyServiceDescriptor service,
      ReadOnlyScmDescriptorPlus descriptor, TimeSeriesStore tstore,
      Cache<String, ImmutableMap<String, ZooKeeperServerMode>> zkService2ServersContactedCache) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(tstore);
    Preconditions.checkNotNull(zkService2ServersContactedCache);

    this.service = service;
    this.descriptor = descriptor;
    this.tstore = tstore;
    // This must run after service and descriptor are assigned, because getZkServerUrls reads both
    // fields.
    this.serversConfig = getZkServerUrls(zkService2ServersContactedCache);
    this.rootPath = descriptor.getZooKeeperRootPath(service);
    this.connectionTimeout = descriptor.getZooKeeperCanaryConnectionTimeout(service);
    this.sessionTimeout = descriptor.getZooKeeperCanarySessionTimeout(service);
    this.operationTimeout = descriptor.getZooKeeperOperationTimeout(service);
  }

  private Map<String, String> getZkServerUrls(
      Cache<String, ImmutableMap<String, ZooKeeperServerMode>> zkService2ServersContactedCache) {
    Preconditions.checkNotNull(zkService2ServersContactedCache);

    ImmutableMap<String, ZooKeeperServerMode> zkServersMode =
        zkService2ServersContactedCache.getIfPresent(service.getName());

    // A cache miss or an empty entry gives an empty map, which turns the canary into a no-op for
    // this instance.
    if ((null == zkServersMode) || (zkServersMode.isEmpty())) {
      return ImmutableMap.of();
    }

    Map<String, String> ret = Maps.newHashMap();
    boolean isLeaderServesEnabled = descriptor.isLeaderServesEnabled(service);

    for (Entry<String, ZooKeeperServerMode> entry : zkServersMode.entrySet()) {
      ZooKeeperServerMode mode = entry.getValue();
      // Keys of the cached map are looked up as role names in the descriptor; unknown roles are
      // skipped and logged at debug level only.
      ReadOnlyRoleDescriptor zooKeeperServer = descriptor.getRoles().get(entry.getKey());

      if (null == zooKeeperServer) {
        // we don't have descriptor for role
        if (THROTTLED_LOGGER.isDebugEnabled()) {
          THROTTLED_LOGGER.debug("Cannot find role descriptor for " + entry.getKey());
        }
        continue;
      }

      // A leader is skipped unless leader serving is enabled. For example, with three servers, one
      // of them the leader, and the setting off, the result holds two entries.
      if (mode == ZooKeeperServerMode.REPLICATED_LEADER && !isLeaderServesEnabled) {
        // LEADER_SERVING is not configured and the server is in leader mode
        continue;
      }

      String zkClientUrl = descriptor.getZkServerClientUrl(zooKeeperServer);

      // Without a client URL the server gets no child znode, and it is also left out of the
      // ensemble connect string built in createRootNodeClient.
      if (null == zkClientUrl) {
        // we will not create znodes on this zk server
        THROTTLED_LOGGER.warn("Could not determine ZooKeeper Server client url for "
            + zooKeeperServer.getName() + ". Canary will be disabled for the server.");
        continue;
      }

      ret.put(zooKeeperServer.getName(), zkClientUrl);
    }

    return ret;
  }

  @Override
  public void preWork(FirehoseClientConfiguration hadoopConf) {
    // do nothing
  }

  @Override
  public Void doWork(FirehoseClientConfiguration hadoopConf, final boolean isNewClientState)
      throws Exception {

    if (serversConfig.isEmpty()) {
      // nothing to do
      return null;
    }

    this.startTime = new Instant();

    ZooKeeperClient zkRootClient = null;
    Map<String, ZooKeeperClient> zkChildNodeClients = Maps.newHashMap();
    Map<String, String> failedChildNodeConnections = Maps.newHashMap();

    try {

      // The result is set before each step. If that step throws, the catch blocks leave the field
      // at this step's failure code.
      zooKeeperCanaryResult = ZooKeeperCanaryResult.FAIL_SERVICE_CONNECTION;
      zkRootClient = createRootNodeClient();

      zooKeeperCanaryResult = ZooKeeperCanaryResult.FAIL_CREATE_PERMANENT_ZNODE;
      createRootNode(zkRootClient);

      zooKeeperCanaryResult = ZooKeeperCanaryResult.FAIL_CREATE_EPHEMERAL_ZNODE;
      // Fills both maps in place, so the finally block can close whatever child clients were
      // opened even if a later step fails.
      createChildNodes(zkChildNodeClients, failedChildNodeConnections);

      zooKeeperCanaryResult = ZooKeeperCanaryResult.FAIL_GET_ZNODE_CHILDREN;
      Map<String, ZooKeeperEventWatcher> deletionWatchers =
          setUpChildNodeDeletionWatchers(zkChildNodeClients);

      zooKeeperCanaryResult = ZooKeeperCanaryResult.FAIL_DELETE_ZNODE;
      deleteChildNodes(deletionWatchers, zkChildNodeClients);

      // Even when every step succeeds, a single server that could not be connected downgrades the
      // result to FAIL_SERVER_CONNECTION.
      if (failedChildNodeConnections.isEmpty()) {
        zooKeeperCanaryResult = ZooKeeperCanaryResult.OK;
      } else {
        zooKeeperCanaryResult = ZooKeeperCanaryResult.FAIL_SERVER_CONNECTION;
      }
    } catch (ZooKeeperEventWatcherTimeoutException zke) {
      // ZooKeeper watcher timeout.
      LOG.warn("ZooKeeper event watcher timed out " + zke.getMessage());
    } catch (ZooKeeperException zke) {
      // Watcher timeouts are caught above and logged unthrottled. The await in createRootNode
      // leaves FAIL_CREATE_PERMANENT_ZNODE; the one in deleteChildNodes leaves FAIL_DELETE_ZNODE.
      THROTTLED_LOGGER.warn("Failed to run ZooKeeper canary successfully ", zke);
    } catch (Exception ex) {
      THROTTLED_LOGGER.warn("Failed to run ZooKeeper canary successfully - unexpected failure ", ex);
    } finally {
      // Cleanup only runs once the root client connected. A failed cleanup overrides any earlier
      // result, including OK, with FAIL_DELETE_ZNODE.
      boolean cleanUpSuccessfull = true;

      if (zkRootClient != null) {
        cleanUpSuccessfull = cleanUp(zkRootClient, zkChildNodeClients);
      }

      if (!cleanUpSuccessfull) {
        zooKeeperCanaryResult = ZooKeeperCanaryResult.FAIL_DELETE_ZNODE;
      }

      // Set in finally so postWork sees the real end time even after a failure.
      this.endTime = new Instant();
    }

    return null;
  }

  @VisibleForTesting
  protected boolean cleanUp(ZooKeeperClient zkRootClient,
      Map<String, ZooKeeperClient> zkChildNodeClients) {
    // A null root client means no connection was made. doWork opens child clients only after the
    // root client exists, so the child map must be null or empty here.
    if (null == zkRootClient) {
      Preconditions.checkArgument(null == zkChildNodeClients || zkChildNodeClients.isEmpty());
      return true;
    }

    Preconditions.checkNotNull(zkChildNodeClients);

    // Child sessions are closed first. Ending a session removes its ephemeral znodes, so children
    // left by a failed run no longer block deleting the root.
    for (ZooKeeperClient zkClient : zkChildNodeClients.values()) {
      closeConnection(zkClient);
    }

    try {
      // The sync brings this client up to date with the leader before the delete, so it sees the
      // children already removed.
      zkRootClient.sync(rootPath);
      zkRootClient.deleteNode(rootPath);
    } catch (Exception ex) {
      THROTTLED_LOGGER.warn("Could not delete ZooKeeper canary root path: " + rootPath, ex);
      return false;
    } finally {
      // The root connection is closed whether or not the delete succeeded.
      closeConnection(zkRootClient);
    }

    return true;
  }

  /**
   * Close failures are only logged at debug level and never thrown, so cleanup continues through
   * every client.
   */
  private void closeConnection(ZooKeeperClient zkClient) {
    Preconditions.checkNotNull(zkClient);

    try {
      zkClient.close();
    } catch (Exception ex) {
      if (THROTTLED_LOGGER.isDebugEnabled()) {
        THROTTLED_LOGGER.debug("Could not close zookeeper connection to: "
            + zkClient.getServerAddr());
      }
    }

  }

  /**
   * Each client deletes only its own child. The watchers, armed earlier for all children on every
   * server, are awaited afterwards, and a timeout surfaces as
   * ZooKeeperEventWatcherTimeoutException.
   */
  private void deleteChildNodes(Map<String, ZooKeeperEventWatcher> deletionWatchers,
      Map<String, ZooKeeperClient> zkChildNodeClients) throws ZooKeeperException,
      InterruptedException {

    Preconditions.checkNotNull(deletionWatchers);
    Preconditions.checkNotNull(zkChildNodeClients);

    for (Entry<String, ZooKeeperClient> entry : zkChildNodeClients.entrySet()) {
      entry.getValue().sync(rootPath);
      String childPath = getChildNodePath(rootPath, entry.getKey());
      entry.getValue().deleteNode(childPath);
    }

    for (Entry<String, ZooKeeperEventWatcher> entry : deletionWatchers.entrySet()) {
      entry.getValue().await();
    }
  }

  /**
   * Every server must list exactly as many children as there are connected clients. For example,
   * with three configured servers and one failed connection, nodeCount is 2 and each of the two
   * remaining servers must report two children.
   */
  private Map<String, ZooKeeperEventWatcher> setUpChildNodeDeletionWatchers(
      Map<String, ZooKeeperClient> zkChildNodeClients) throws ZooKeeperException {
    Preconditions.checkNotNull(zkChildNodeClients);

    Map<String, ZooKeeperEventWatcher> nodeDeletionWatchersMap = Maps.newHashMap();
    int nodeCount = zkChildNodeClients.size();

    for (Entry<String, ZooKeeperClient> entry : zkChildNodeClients.entrySet()) {
      ZooKeeperClient zkClient = entry.getValue();
      String zkServer = entry.getKey();

      // The sync is needed so the server has caught up with the other servers' ephemeral creates
      // before its children are counted.
      zkClient.sync(rootPath);

      //get child node paths and verify the child count is as expected
      List<String> childNodePaths = getNodeChildPaths(zkServer, zkClient, rootPath, nodeCount);

      ZooKeeperEventWatcher nodeDeletionWatcher =
          createAndRegisterNodeDeletionWatchers(zkClient, childNodePaths);

      nodeDeletionWatchersMap.put(zkServer, nodeDeletionWatcher);
    }

    return nodeDeletionWatchersMap;
  }

  private List<String> getNodeChildPaths(String server, ZooKeeperClient zkClient, String path,
      int expectedNodeCount) throws ZooKeeperException {
    Preconditions.checkNotNull(server);
    Preconditions.checkNotNull(zkClient);
    Preconditions.checkNotNull(path);

    List<String> nodeChildren = zkClient.getNodeChildren(path);

    // A mismatch throws, so doWork keeps FAIL_GET_ZNODE_CHILDREN.
    if (expectedNodeCount != nodeChildren.size()) {
      throw new ZooKeeperException("Child count for server " + server
          + " does not match expected count " + expectedNodeCount);
    }

    return nodeChildren;
  }

  private ZooKeeperEventWatcher createAndRegisterNodeDeletionWatchers(ZooKeeperClient zkClient,
      List<String> childNodePaths) throws ZooKeeperException {
    Preconditions.checkNotNull(zkClient);
    Preconditions.checkNotNull(childNodePaths);

    List<String> fullChildNodePaths = getChildNodePathsToBeDeleted(childNodePaths);
    // One watcher per server covers all full child paths and times out after operationTimeout.
    ZooKeeperEventWatcher nodeDeletionWatcher =
        zkClient.getNodeDeletionWatcher(fullChildNodePaths, operationTimeout.getMillis());

    for (String childNodePath : childNodePaths) {
      // Reading each child with the watcher arms a watch on it, so a deletion seen by this server
      // triggers the watcher.
      zkClient.getNodeData(getChildNodePath(rootPath, childNodePath), nodeDeletionWatcher);
    }

    return nodeDeletionWatcher;
  }

  /**
   * Turns child names into absolute paths; for example, root "/canary" with child "s1" gives
   * "/canary/s1".
   */
  private List<String> getChildNodePathsToBeDeleted(List<String> childNodePaths) {
    List<String> fullChildNodePaths = Lists.newLinkedList();

    for (String childNodePath : childNodePaths) {
      fullChildNodePaths.add(getChildNodePath(rootPath, childNodePath));
    }

    return fullChildNodePaths;
  }

  private void createChildNodes(Map<String, ZooKeeperClient> zkChildNodeClients,
      Map<String, String> failedChildNodeConnections) throws ZooKeeperException,
      UnsupportedEncodingException {
    Preconditions.checkNotNull(zkChildNodeClients);
    Preconditions.checkNotNull(failedChildNodeConnections);

    // Servers that fail to connect go into failedChildNodeConnections and are excluded from the
    // rest of the run.
    zkChildNodeClients.putAll(createChildNodeConnections(failedChildNodeConnections));

    // When every connection fails, the step throws and the result stays
    // FAIL_CREATE_EPHEMERAL_ZNODE.
    if (zkChildNodeClients.isEmpty()) {
      throw new ZooKeeperException("Could not establish connections to create canary child znodes");
    }

    for (Entry<String, ZooKeeperClient> entry : zkChildNodeClients.entrySet()) {
      entry.getValue().sync(rootPath);
      String childPath = getChildNodePath(rootPath, entry.getKey());
      // Each child is ephemeral, tied to its client's session, and holds its own path as UTF-8
      // bytes.
      entry.getValue().createEphemeralNode(childPath, childPath.getBytes("UTF-8"));
    }
  }

  private String getChildNodePath(String rootPath, String childNode) {
    Preconditions.checkNotNull(rootPath);
    Preconditions.checkNotNull(childNode);

    // No separator handling is done, so a rootPath ending in "/" would produce a double slash.
    return rootPath + "/" + childNode;
  }

  /**
   * Establishes a zookeeper client connection to each zookeeper server
   * 
   * @param failedChildNodeConnections receives the servers that could not be connected to,
   *     with the error message
   * @return a map that contains all successfully established connections
   */
  private Map<String, ZooKeeperClient> createChildNodeConnections(
      Map<String, String> failedChildNodeConnections) {
    // Failures are recorded with the exception message and do not stop the loop, so one
    // unreachable server does not block the others.
    Preconditions.checkNotNull(failedChildNodeConnections);
    Map<String, ZooKeeperClient> zkClients = Maps.newHashMap();

    for (Entry<String, String> entry : this.serversConfig.entrySet()) {
      try {
        ZooKeeperClient zkClient = getZooKeeperServerClient(entry.getValue());
        zkClients.put(entry.getKey(), zkClient);
      } catch (Exception ex) {
        failedChildNodeConnections.put(entry.getKey(), ex.getMessage());
        THROTTLED_LOGGER
        .warn("Failed to establish ZooKeeper canary connection to " + entry.getKey(), ex);
      }
    }

    return zkClients;
  }

  private void createRootNode(ZooKeeperClient zkClient) throws ZooKeeperException,
      InterruptedException, UnsupportedEncodingException {
    Preconditions.checkNotNull(zkClient);

    // A root left over from an earlier run is removed first, so the persistent create below does
    // not fail on an existing node.
    deleteNodeIfPresent(zkClient, rootPath);

    ZooKeeperEventWatcher nodeCreationWatcher =
        zkClient.getNodeCreationWatcher(rootPath, operationTimeout.getMillis());

    // The creation watcher is registered through nodeExists before the create, so the creation
    // event cannot be missed. await then blocks for up to operationTimeout.
    zkClient.nodeExists(rootPath, nodeCreationWatcher);
    String canaryRootContents = "CM ZooKeeper canary root, created at " + (new Instant()).toDateTime();
    zkClient.createPersistentNode(rootPath, canaryRootContents.getBytes("UTF-8"));
    nodeCreationWatcher.await();
  }

  private void deleteNodeIfPresent(ZooKeeperClient zkClient, String path)
      throws ZooKeeperException {
    Preconditions.checkNotNull(zkClient);
    Preconditions.checkNotNull(path);

    if (zkClient.nodeExists(path, null) != null) {
      zkClient.deleteNode(path);
    }
  }

  private ZooKeeperClient createRootNodeClient() throws ZooKeeperException {
    // Joins all client URLs with commas into one ensemble connect string, so the root client can
    // use any reachable server.
    String connectString = StringUtils.join(this.serversConfig.values(), ",");
    return getZooKeeperServerClient(connectString);
  }

  @VisibleForTesting
  protected ZooKeeperClient getZooKeeperServerClient(String serverAddr) throws ZooKeeperException {

    // The Duration timeouts are passed in milliseconds to the factory of the current CdhContext.
    return CdhContext
        .getCurrentContext()
        .getHadoopFactory()
        .getZooKeeperServerClient(serverAddr,
            this.connectionTimeout.getMillis(), this.sessionTimeout.getMillis());
  }

  @Override
  public void postWork(FirehoseClientConfiguration hadoopConf) {
    if (serversConfig.isEmpty()) {
      // nothing to do
      return;
    }

    // If doWork never set startTime, endTime must also be unset, and both are set to now, which
    // records a zero duration.
    if (null == startTime) {
      Preconditions.checkState(null == endTime);
      startTime = endTime = Instant.now();
    } else if (null == endTime) {
      endTime = Instant.now();
    }

    // A run that never reached the first step still publishes a result, UNKNOWN.
    if (null == zooKeeperCanaryResult) {
      zooKeeperCanaryResult = ZooKeeperCanaryResult.UNKNOWN;
    }

    // The result is stored under the service name for the health subsystem to read.
    KaiserSubjectRecordFactory.setZooKeeperCanaryResult(this.service.getName(),
        this.zooKeeperCanaryResult);

    TimeSeriesMetadataStore.TimeSeriesEntity serviceEntity = TimeSeriesEntityBuilder
        .getOrCreateService(tstore, service);

    // Duration is endTime minus startTime in milliseconds, timestamped at endTime; for example, a
    // start at 10.000 s and an end at 12.500 s write 2500.0.
    tstore.write(
        serviceEntity,
        endTime,
        ImmutableMap.of(MetricEnum.CANARY_DURATION,
            (double) (new Duration(startTime, endTime).getMillis())));
  }

  @Override
  public String getUserToImpersonate(FirehoseClientConfiguration conf) {
    return null;
  }
}
