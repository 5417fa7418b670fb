/*
 * Runs one end-to-end check against a ZooKeeper ensemble and records how long it took and which
 * stage failed. run() opens a client on the comma-joined addresses of all servers and uses it to
 * recreate a persistent root znode. It then opens one client per server, and each of those creates
 * its own ephemeral child under the root. Each per-server client lists the root's children,
 * expecting one per connected server, and registers a deletion watcher on all of them; every child
 * is then deleted and every watcher awaited. cleanup closes the per-server clients and deletes the
 * root, and saveResult afterwards writes the duration and the result id as service metrics.
 */
package com.wellerix.cmon.kaiser.zookeeper;

import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperClient;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcher;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcherTimeoutException;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperException;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.Canary;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a ZooKeeper canary.
 * @see Canary
 */
public abstract class ZooKeeperCanary implements Canary {
  /**
   * Stage outcomes, each with a numeric id; saveResult stores the id as the health metric, so
   * FAIL_DELETE_ZNODE is written as 3.0.
   */
  public static enum Result {
    OK(0),
    FAIL_SERVICE_CONNECTION(1),
    FAIL_SERVER_CONNECTION(2),
    FAIL_DELETE_ZNODE(3),
    FAIL_CREATE_PERMANENT_ZNODE(4),
    FAIL_CREATE_EPHEMERAL_ZNODE(5),
    FAIL_GET_ZNODE_CHILDREN(6),
    FAIL_SLOW(7);

    public final long id;
    private static final Map<Long, Result> idMap = Maps.newHashMap();

    Result(long id) {
      this.id = id;
    }

    static {
      for (Result m : Result.values()) {
        idMap.put(m.id, m);
      }
    }

    /**
     * Looks the id up in the map built by the static block; an id with no constant, such as 8,
     * gives null.
     */
    public static Result fromId(long id) {
      return idMap.get(id);
    }
  }

  protected static final Logger LOG = LoggerFactory.getLogger(ZooKeeperCanary.class);
  protected static final Logger THROTTLED_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  private final TimeSeriesHelper tsHelper;
  private final ReadOnlyServiceDescriptor service;
  private final Map<String, String> serversConfig;
  private final String rootPath;

  protected final long connectionTimeoutMillis;
  protected final long sessionTimeoutMillis;
  private final long operationTimeoutMillis;

  /**
   * Set by run() and read by cleanup(); it stays null if the ensemble-wide connection could not be
   * made, and then cleanup is skipped.
   */
  ZooKeeperClient zkRootClient = null;

  /**
   * Keyed by the server keys of serversConfig; the keys also name each server's child znode, and
   * the map's size is the child count every server must report.
   */
  private final Map<String, ZooKeeperClient> zkChildNodeClients = Maps.newHashMap();
  /**
   * Server key mapped to the connection error message; if any entry exists after all stages pass,
   * run() ends with FAIL_SERVER_CONNECTION instead of OK.
   */
  private final Map<String, String> failedChildNodeConnections = Maps.newHashMap();

  private Instant startTime;
  private Instant endTime;
  /**
   * Starts as FAIL_SLOW, so a saveResult call made while run() is still in progress reports
   * FAIL_SLOW with the time elapsed so far.
   */
  private volatile Result result = Result.FAIL_SLOW;

  public ZooKeeperCanary(TimeSeriesHelper tsHelper, ReadOnlyServiceDescriptor service,
      Map<String, String> serversConfig, String rootPath, long connectionTimeoutMillis,
      long sessionTimeoutMillis, long operationTimeoutMillis) throws IOException {
    Preconditions.checkNotNull(tsHelper);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(serversConfig);
    Preconditions.checkNotNull(rootPath);
    Preconditions.checkNotNull(connectionTimeoutMillis);
    Preconditions.checkNotNull(sessionTimeoutMillis);
    Preconditions.checkNotNull(operationTimeoutMillis);
    this.tsHelper = tsHelper;
    this.service = service;
    this.serversConfig = serversConfig;
    this.rootPath = rootPath;
    this.connectionTimeoutMillis = connectionTimeoutMillis;
    this.sessionTimeoutMillis = sessionTimeoutMillis;
    this.operationTimeoutMillis = operationTimeoutMillis;
  }

  @Override
  public boolean isFinished() {
    return (endTime != null);
  }

  @Override
  public void saveResult() {
    // Never started.
    if (startTime == null) {
      return;
    }
    // We can only save a meaningful duration if we both have a start and an end
    // time. If we have a start but not an end, we'll assume the end is now
    final Instant end = (endTime == null) ? new Instant() : endTime;

    // Milliseconds between start and end; a run started 1500 ms before an unfinished save records
    // 1500.0.
    final double duration = end.getMillis() - startTime.getMillis();

    tsHelper.insertServiceMetrics(service.getName(),
        "ZOOKEEPER",
        ImmutableMap.of(
            MetricEnum.CANARY_DURATION, duration,
            MetricEnum.CANARY_HEALTH, (double) result.id),
        end);
  }


  @Override
  public void run() {
    // failureResult is advanced before each stage, so whatever exception a stage throws is mapped
    // to that stage's code; e.g. a child-count mismatch in setUpChildNodeDeletionWatchers yields
    // FAIL_GET_ZNODE_CHILDREN.
    Result failureResult = Result.FAIL_SLOW;
    // (no value in this field indicates that canary didn't run)
    startTime = new Instant();
    try {
      failureResult = Result.FAIL_SERVICE_CONNECTION;
      zkRootClient = createRootNodeClient();

      failureResult = Result.FAIL_CREATE_PERMANENT_ZNODE;
      createRootNode(zkRootClient);

      failureResult = Result.FAIL_CREATE_EPHEMERAL_ZNODE;
      createChildNodes();

      failureResult = Result.FAIL_GET_ZNODE_CHILDREN;
      Map<String, ZooKeeperEventWatcher> deletionWatchers = setUpChildNodeDeletionWatchers();

      failureResult = Result.FAIL_DELETE_ZNODE;
      deleteChildNodes(deletionWatchers);

      // No specific failureResult past this point
      if (getFailedChildNodeConnections().isEmpty()) {
        this.result = Result.OK;
      } else {
        this.result = Result.FAIL_SERVER_CONNECTION;
      }
    } catch (ZooKeeperEventWatcherTimeoutException zke) {
      this.result = failureResult;
      LOG.warn("ZooKeeper event watcher timed out " + zke.getMessage());
    } catch (ZooKeeperException zke) {
      this.result = failureResult;
      THROTTLED_LOGGER.error("Failed to run ZooKeeper canary successfully ", zke);
    } catch (InterruptedException ie) {
      this.result = failureResult;
      THROTTLED_LOGGER.error("Failed to run ZooKeeper canary successfully - interrupted while awaiting ZooKeeper event ",
          ie);
    } catch (Exception ex) {
      this.result = failureResult;
      THROTTLED_LOGGER.error("Failed to run ZooKeeper canary successfully - unexpected failure ",
          ex);
    } finally {
      // Cleanup needs the root client to delete the root, and it can still overwrite an OK result
      // with FAIL_DELETE_ZNODE.
      if (zkRootClient != null) {
        cleanup();
      }
      // Set last, so isFinished only turns true after cleanup has finished.
      endTime = new Instant();
    }
  }

  public void createRootNode(ZooKeeperClient zkClient)
      throws ZooKeeperException, InterruptedException {
    // Removes a root left behind by an earlier run, because ZooKeeper rejects creating a node that
    // already exists.
    deleteNodeIfPresent(zkClient, rootPath);
    ZooKeeperEventWatcher nodeCreationWatcher =
        zkClient.getNodeCreationWatcher(rootPath, operationTimeoutMillis);
    // Registers the creation watcher before creating the node so the creation event cannot be
    // missed.
    zkClient.nodeExists(rootPath, nodeCreationWatcher);
    String canaryRootContents =
        "CM ZooKeeper canary root, created at " + new Instant().toDateTime();
    zkClient.createPersistentNode(rootPath, canaryRootContents.getBytes());
    // need to explicitly await here just to ensure that
    // creation of the permanent node has been complete.
    nodeCreationWatcher.await();
  }

  public void createChildNodes() throws ZooKeeperException {
    Map<String, ZooKeeperClient> clients = createChildNodeConnections();
    zkChildNodeClients.putAll(clients);

    if (zkChildNodeClients.isEmpty()) {
      throw new ZooKeeperException(
          "Could not establish connections to create canary child znodes");
    }

    // Each client syncs on the root first so it sees the root created through the ensemble-wide
    // client before adding its child; the child path and its data are both rootPath + "/" + server
    // key.
    for (Map.Entry<String, ZooKeeperClient> entry : zkChildNodeClients.entrySet()) {
      entry.getValue().sync(rootPath);
      String childPath = getChildNodePath(rootPath, entry.getKey());
      entry.getValue().createEphemeralNode(childPath, childPath.getBytes());
    }
  }

  public Map<String, ZooKeeperEventWatcher> setUpChildNodeDeletionWatchers()
      throws ZooKeeperException {
    Map<String, ZooKeeperEventWatcher> nodeDeletionWatchersMap = Maps.newHashMap();
    // With three connected servers, every server's listing of the root must return exactly three
    // children, or getNodeChildPaths throws.
    int nodeCount = zkChildNodeClients.size();

    for (Map.Entry<String, ZooKeeperClient> entry : zkChildNodeClients.entrySet()) {
      ZooKeeperClient zkClient = entry.getValue();
      String zkServer = entry.getKey();
      zkClient.sync(rootPath);
      List<String> childNodePaths = getNodeChildPaths(zkServer, zkClient, rootPath, nodeCount);
      ZooKeeperEventWatcher nodeDeletionWatcher =
          createAndRegisterNodeDeletionWatchers(nodeCount, zkClient, childNodePaths);
      nodeDeletionWatchersMap.put(zkServer, nodeDeletionWatcher);
    }
    return nodeDeletionWatchersMap;
  }

  public void deleteChildNodes(Map<String, ZooKeeperEventWatcher> deletionWatchers)
      throws ZooKeeperException, InterruptedException {
    // Each client deletes only the child it created; the waits that follow make sure every
    // server's watcher saw every deletion, not just its own.
    for (Map.Entry<String, ZooKeeperClient> entry : zkChildNodeClients.entrySet()) {
      entry.getValue().sync(rootPath);
      String childPath = getChildNodePath(rootPath, entry.getKey());
      entry.getValue().deleteNode(childPath);
    }
    // Now wait for all of the events to be delivered
    for (Map.Entry<String, ZooKeeperEventWatcher> entry : deletionWatchers.entrySet()) {
      entry.getValue().await();
    }
  }

  public ZooKeeperClient createRootNodeClient() throws ZooKeeperException {
    // Addresses are joined in the map's iteration order, e.g. "a:2181,b:2181".
    String connectString = StringUtils.join(serversConfig.values(), ",");
    return getZooKeeperServerClient(connectString);
  }

  public Map<String, ZooKeeperClient> createChildNodeConnections() {
    Map<String, ZooKeeperClient> zkClients = Maps.newHashMap();
    for (Map.Entry<String, String> entry : serversConfig.entrySet()) {
      // A failure for one server is recorded and logged but does not stop the others; only an
      // empty result makes createChildNodes fail.
      try {
        ZooKeeperClient zkClient = getZooKeeperServerClient(entry.getValue());
        zkClients.put(entry.getKey(), zkClient);
      } catch (Exception ex) {
        failedChildNodeConnections.put(entry.getKey(), ex.getMessage());
        THROTTLED_LOGGER.error(
            "Failed to establish ZooKeeper canary connection to " + entry.getKey(), ex);
      }
    }
    return zkClients;
  }

  public Map<String, String> getFailedChildNodeConnections() {
    return failedChildNodeConnections;
  }

  public abstract ZooKeeperClient getZooKeeperServerClient(String serverAddress)
      throws ZooKeeperException;

  private ZooKeeperEventWatcher createAndRegisterNodeDeletionWatchers(int nodeCount,
      ZooKeeperClient zkClient, List<String> childNodePaths)
      throws ZooKeeperException {
    // The watcher is given the full paths it must see deleted, while the listing holds bare child
    // names that are joined to the root here and again in the loop below.
    List<String> fullChildNodePaths = getChildNodePathsToBeDeleted(childNodePaths);
    ZooKeeperEventWatcher nodeDeletionWatcher =
        zkClient.getNodeDeletionWatcher(fullChildNodePaths, operationTimeoutMillis);
    for (String childNodePath : childNodePaths) {
      // Reading each child's data with the watcher attached is what registers it for that child's
      // deletion.
      zkClient.getNodeData(getChildNodePath(rootPath, childNodePath), nodeDeletionWatcher);
    }
    return nodeDeletionWatcher;
  }

  private List<String> getChildNodePathsToBeDeleted(List<String> childNodePaths) {
    List<String> fullChildNodePaths = Lists.newLinkedList();
    for (String childNodePath : childNodePaths) {
      fullChildNodePaths.add(getChildNodePath(rootPath, childNodePath));
    }
    return fullChildNodePaths;
  }

  private String getChildNodePath(String rootPath, String childNode) {
    // Joins with a single slash, e.g. "/canary" and "r1" give "/canary/r1".
    return rootPath + "/" + childNode;
  }

  public void deleteNodeIfPresent(ZooKeeperClient zkClient, String path)
      throws ZooKeeperException {
    // A non-null result from nodeExists is taken to mean the node is there.
    if (zkClient.nodeExists(path, null) != null) {
      zkClient.deleteNode(path);
    }
  }

  private List<String> getNodeChildPaths(String server, ZooKeeperClient zkClient, String path,
      int expectedNodeCount) throws ZooKeeperException {
    List<String> nodeChildren = zkClient.getNodeChildren(path);
    if (expectedNodeCount != nodeChildren.size()) {
      throw new ZooKeeperException("Child count for server " + server
          + " does not match expected count " + expectedNodeCount);
    }
    return nodeChildren;
  }

  public void cleanup() {
    // Child clients are closed before the root is deleted, since ZooKeeper refuses to delete a
    // node that still has children; if that delete fails the result becomes FAIL_DELETE_ZNODE.
    closeChildNodeClientConnections();
    try {
      zkRootClient.sync(rootPath);
      zkRootClient.deleteNode(rootPath);
    } catch (Exception e) {
      this.result = Result.FAIL_DELETE_ZNODE;
      LOG.error("Encountered error when deleting ZooKeeper canary root node "
          + e.getMessage());
    } finally {
      if (zkRootClient != null) {
        closeConnection(zkRootClient);
      }
    }
  }

  private void closeChildNodeClientConnections() {
    for (Map.Entry<String, ZooKeeperClient> entry : zkChildNodeClients.entrySet()) {
      closeConnection(entry.getValue());
    }
  }

  /**
   * Close errors are only logged so that one failing connection does not keep the remaining ones
   * from being closed.
   */
  private void closeConnection(ZooKeeperClient client) {
    try {
      client.close();
    } catch (IOException ioe) {
      THROTTLED_LOGGER.error("Error closing ZooKeeper connection to " + client.getServerAddr()
          + ", " + ioe.getMessage());
    } catch (InterruptedException ie) {
      THROTTLED_LOGGER.error("Error closing ZooKeeper connection to " + client.getServerAddr()
          + ", " + ie.getMessage());
    }
  }
}
