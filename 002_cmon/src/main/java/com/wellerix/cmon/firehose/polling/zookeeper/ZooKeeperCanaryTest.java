/*
 * Tests the ZooKeeper canary against fake ZooKeeper clients, arming one failure per test and
 * checking the canary result it records. A subclass opens up the canary's server map and can
 * override its cleanup outcome. A mocked factory returns a fake client per server address, or
 * throws a configured connection exception. Every fake client shares one static list of created
 * child nodes, which is cleared before each test. Each test runs doWork and then postWork, and
 * verifyMetrics checks that a canary-duration point was written and which result was recorded.
 */
package com.wellerix.cmon.firehose.polling.zookeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.anyLong;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;

import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperClient;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcher;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcherTimeoutException;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperException;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.cmon.kaiser.MetricWindowUtil;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperCanaryResult;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerMode;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Runs on KaiserTestBase, which supplies tStore and cdhContext; every test builds or reuses one
 * canary for the "my_zookeeper" service.
 */
public class ZooKeeperCanaryTest extends KaiserTestBase {

  /**
   * Seeds the servers-contacted cache with three servers in leader, follower and observer modes;
   * testLeaderInclusionExclusionInCanary checks that the canary's server map has these same names
   * as keys.
   */
  private static final ImmutableMap<String, ZooKeeperServerMode> SERVERS_CONTACTED =
      ImmutableMap.of("my_zookeeper_server-1", ZooKeeperServerMode.REPLICATED_LEADER,
          "my_zookeeper_server-2", ZooKeeperServerMode.REPLICATED_FOLLOWER,
          "my_zookeeper_server-3", ZooKeeperServerMode.REPLICATED_OBSERVER);

  private ReadOnlyScmDescriptorPlus spyDescriptor;
  private ReadOnlyServiceDescriptor zooKeeperService;
  private FirehoseClientConfiguration firehoseClientConfiguration;
  private Cache<String, ImmutableMap<String, ZooKeeperServerMode>> cache;

  private CanaryWithBehavior canary;
  /**
   * Fake client per connection address, including one under the comma-joined address the root node
   * uses; the factory answer returns from here.
   */
  private Map<String, ZooKeeperClientWithBehvaior> clients;
  private String zkRootNodeServerAddr;
  /**
   * Addresses whose connection attempt makes the factory throw; checked before clients, so a test
   * can fail a connection even when a client is registered.
   */
  private Map<String, ZooKeeperException> clientConnectionException;

  /**
   * Exposes the canary's serversConfig and lets a test set the cleanup result; failCleanUp wins
   * over cleanupShouldSucceed, and with both false the real cleanUp runs.
   */
  private static class CanaryWithBehavior extends ZooKeeperCanary {

    public boolean failCleanUp;
    public boolean cleanupShouldSucceed;

    public CanaryWithBehavior(
        ReadOnlyServiceDescriptor service,
        ReadOnlyScmDescriptorPlus descriptor,
        TimeSeriesStore tstore,
        Cache<String, ImmutableMap<String, ZooKeeperServerMode>> zkService2ServersContactedCache) {
      super(service, descriptor, tstore, zkService2ServersContactedCache);
    }

    public String getZkRootNodeServerAddress() {
      // Builds the comma-joined address under which setUp registers the root-node client; for
      // server values "s1" and "s2" it gives "s1,s2", and the tests expect the canary to ask the
      // factory for this string.
      return StringUtils.join(serversConfig.values(), ",");
    }

    public Map<String, String> getServersConfig() {
      return serversConfig;
    }

    @Override
    protected boolean cleanUp(
        ZooKeeperClient zkRootClient, Map<String, ZooKeeperClient> zkChildNodeClients) {
      if (failCleanUp) {
        return false;
      }
      if (cleanupShouldSucceed) {
        return true;
      }
      return super.cleanUp(zkRootClient, zkChildNodeClients);
    }

  }

  /**
   * ZooKeeperClient fake whose calls succeed with no effect unless a test arms the matching public
   * field; the only state that outlives a call is the shared nodeChildren list.
   */
  private static class ZooKeeperClientWithBehvaior implements ZooKeeperClient {

    /**
     * Static, so every fake client appends to and reads the same list, and a child created through
     * one server shows up through any other; setUp clears it because it would otherwise carry over
     * between tests.
     */
    public static final List<String> nodeChildren = Lists.newArrayList();

    private final String serverAddr;
    private final ZooKeeperEventWatcher nodeCreationWatcher;
    private final ZooKeeperEventWatcher nodeDeletionWatcher;

    /**
     * Each non-null exception field makes its method throw that exception; null leaves the method
     * as a no-op.
     */
    public ZooKeeperException throwOnCreatePersistentNode;
    public ZooKeeperException throwOnCreateEphemeralNode;
    public ZooKeeperException throwOnNodeExists;
    public final Set<String> pathsThatDoNotExist = Sets.newHashSet();

    public RuntimeException throwOnSync;
    /**
     * Delete fails only for paths listed here, so a test can target one znode, such as the root
     * path or a single ephemeral node.
     */
    public Set<String> pathsToThrowOnDelete = Sets.newHashSet();
    public ZooKeeperException throwOnGetNodeData;
    public ZooKeeperException throwOnGetNodeChildren;
    public IOException throwOnClose;
    public boolean returnBogusChildren;

    /**
     * Watchers are Mockito mocks whose await returns at once, unless a timeout exception is
     * passed, in which case await throws it to mimic a watched creation or deletion that never
     * arrives.
     */
    private ZooKeeperClientWithBehvaior(
        String serverAddr, ZooKeeperEventWatcherTimeoutException throwOnNodeCreationAwait,
        ZooKeeperEventWatcherTimeoutException throwOnNodeDeletionAwait)
        throws ZooKeeperEventWatcherTimeoutException, InterruptedException {

      this.serverAddr = serverAddr;

      nodeCreationWatcher = mock(ZooKeeperEventWatcher.class);
      if (null != throwOnNodeCreationAwait) {
        doThrow(throwOnNodeCreationAwait).when(nodeCreationWatcher).await();
      }

      nodeDeletionWatcher = mock(ZooKeeperEventWatcher.class);
      if (null != throwOnNodeDeletionAwait) {
        doThrow(throwOnNodeDeletionAwait).when(nodeDeletionWatcher).await();
      }
    }

    @Override
    public String getServerAddr() {
      return serverAddr;
    }

    @Override
    public ZooKeeperEventWatcher getNodeCreationWatcher(String nodePath, long timeoutMillis) {
      return nodeCreationWatcher;
    }

    @Override
    public void createPersistentNode(String path, byte[] contents) throws ZooKeeperException {
      if (null != throwOnCreatePersistentNode) {
        throw throwOnCreatePersistentNode;
      }
    }

    @Override
    public void createEphemeralNode(String path, byte[] contents) throws ZooKeeperException {
      if (null != throwOnCreateEphemeralNode) {
        throw throwOnCreateEphemeralNode;
      }
      // Records the path in the shared list; deleteNode never removes it, so children build up
      // over one test.
      nodeChildren.add(path);
    }

    @Override
    public Object nodeExists(String path, ZooKeeperEventWatcher watcher)
        throws ZooKeeperException {
      if (null != throwOnNodeExists) {
        throw throwOnNodeExists;
      }
      // Returning null marks the path as absent to the caller; any other path reads as existing.
      if (pathsThatDoNotExist.contains(path)) {
        return null;
      }
      return new Object();
    }

    @Override
    public void sync(String path) {
      if (null != throwOnSync) {
        throw throwOnSync;
      }
    }

    @Override
    public ZooKeeperEventWatcher getNodeDeletionWatcher(
        List<String> pathsToBeDeleted, long timeoutMillis) {
      return nodeDeletionWatcher;
    }

    @Override
    public void deleteNode(String path) throws ZooKeeperException {
      if (pathsToThrowOnDelete.contains(path)) {
        throw new ZooKeeperException("Boom on Delete!");
      }
    }

    @Override
    public byte[] getNodeData(String path, ZooKeeperEventWatcher watcher)
        throws ZooKeeperException {
      if (null != throwOnGetNodeData) {
        throw throwOnGetNodeData;
      }
      return new byte[0];
    }

    @Override
    public List<String> getNodeChildren(String path) throws ZooKeeperException {
      if (null != throwOnGetNodeChildren) {
        throw throwOnGetNodeChildren;
      }

      // Bogus children: a duplicated entry, or an unexpected node when none were created
      if (returnBogusChildren) {
        if (null != nodeChildren && !nodeChildren.isEmpty()) {
          // Copies the list and repeats its first entry, so created children [a, b] come back as
          // [a, b, a].
          List<String> ret = Lists.newArrayList(nodeChildren);
          ret.add(Iterables.getFirst(nodeChildren, null));
          return ret;
        }
        return ImmutableList.of("bogus node");
      }
      // Returns the shared list itself, so the caller sees every ephemeral node created so far by
      // any fake client.
      return nodeChildren;
    }

    @Override
    public void close() throws IOException, InterruptedException {
      if (null != throwOnClose) {
        throw throwOnClose;
      }
    }

  }

  @Before
  public void setUpZooKeeperCanary() throws ZooKeeperException, InterruptedException {

    // Spied so testLeaderInclusionExclusionInCanary can stub isLeaderServesEnabled on the
    // descriptor.
    spyDescriptor =
        spy(new ReadOnlyScmDescriptorPlus(createScmDescriptor()));
    zooKeeperService =
        spyDescriptor.getServices().get("my_zookeeper");

    firehoseClientConfiguration =
        mock(FirehoseClientConfiguration.class);

    // Entries expire after the configured polling-state expiration time since last access; seeding
    // it under the service name gives the canary its servers, and testNoOpOnNoServersContacted
    // empties it to get the no-server case.
    cache = CacheBuilder.newBuilder()
        .expireAfterAccess(CMONConfiguration.getSingleton().getPollingStateExpirationTimeMs(),
            TimeUnit.MILLISECONDS)
        .<String, ImmutableMap<String, ZooKeeperServerMode>>build();
    cache.put(zooKeeperService.getName(), SERVERS_CONTACTED);

    clients = Maps.newHashMap();
    canary = new CanaryWithBehavior(
        zooKeeperService, spyDescriptor, tStore, cache);

    zkRootNodeServerAddr = canary.getZkRootNodeServerAddress();
    // One fake client per server address, then one for the joined root address; if there were a
    // single server the two addresses would match and the root client put last would replace it.
    for (String serverAddr : canary.getServersConfig().values()) {
      clients.put(
          serverAddr,
          new ZooKeeperClientWithBehvaior(serverAddr, null, null));
    }
    clients.put(
        zkRootNodeServerAddr, new ZooKeeperClientWithBehvaior(
            zkRootNodeServerAddr, null, null));

    clientConnectionException = Maps.newHashMap();
    CdhHadoopObjectFactory factory = mock(CdhHadoopObjectFactory.class);
    // Reads the address from the factory call's first argument; an address with no client and no
    // exception gets null.
    doAnswer(new Answer<ZooKeeperClient>() {
      @Override
      public ZooKeeperClient answer(InvocationOnMock invocation) throws Throwable {
        String serverAddr = (String) invocation.getArguments()[0];
        if (clientConnectionException.containsKey(serverAddr)) {
          throw clientConnectionException.get(serverAddr);
        }
        return clients.get(serverAddr);
      }
    }).when(factory).getZooKeeperServerClient(anyString(), anyLong(), anyLong());

    doReturn(factory).when(cdhContext).getHadoopFactory();

    // Cleanup static variables before each test
    ZooKeeperClientWithBehvaior.nodeChildren.clear();
  }

  @After
  public void cleanUpZookeeperCanaryTests() {
    // Clears the cached canary results so verifyMetrics in the next test can't read a result left
    // by this one.
    KaiserSubjectRecordFactory.clearCaches();
  }

  @Test
  public void testNoOpOnNoServersContacted() throws Exception {
    // Rebuilds the canary after emptying the cache, so it is created with no contacted servers.
    cache.invalidateAll();
    canary = new CanaryWithBehavior(
        zooKeeperService, spyDescriptor, tStore, cache);

    canary.doWork(firehoseClientConfiguration, false);
    canary.postWork(firehoseClientConfiguration);

    TimeSeriesMetadataStore.TimeSeriesEntity entity =
        tStore.lookupTimeSeriesEntity(MonitoringTypes.ZOOKEEPER_ENTITY_TYPE, zooKeeperService.getName());

    // it's ok to return early here if the entity doesn't exist yet because we don't expect
    // there to be any data points.
    if (null == entity) {
      return;
    }

    Instant now = Instant.now();
    Instant start = MetricWindowUtil.getValidStartInstant(now);

    Map<MetricEnum, List<TimeSeriesDataStore.DataPoint>> metrics =
        tStore.read(entity, start, now, ImmutableSet.of(MetricEnum.CANARY_DURATION,
            MetricEnum.CANARY_HEALTH)).getResults();
    // any data points returned for the canary metrics must be empty
    for (List<TimeSeriesDataStore.DataPoint> dps : metrics.values()) {
      Assert.assertTrue(dps.isEmpty());
    }

  }

  @Test
  public void testZkRootNodeConnectionException() throws Exception {
    // Only the root-node connection fails, which the canary reports as a service connection
    // failure rather than a per-server one.
    clientConnectionException.put(
        zkRootNodeServerAddr, new ZooKeeperException("Boom!"));
    canary.doWork(firehoseClientConfiguration, false);
    canary.postWork(firehoseClientConfiguration);
    verifyMetrics(ZooKeeperCanaryResult.FAIL_SERVICE_CONNECTION);
  }

  @Test
  public void testZkCreateRootNodeOnDeleteOldNodeExists() throws Exception {
    ZooKeeperClientWithBehvaior client = clients.get(zkRootNodeServerAddr);
    // nodeExists on the root client throws, which is reported as failing to create the permanent
    // znode.
    client.throwOnNodeExists = new ZooKeeperException("Boom node exists");
    canary.doWork(firehoseClientConfiguration, false);
    canary.postWork(firehoseClientConfiguration);
    verifyMetrics(ZooKeeperCanaryResult.FAIL_CREATE_PERMANENT_ZNODE);
  }

  @Test
  public void testZkCreateRootNodeOnDeleteOld() throws Exception {
    ZooKeeperClientWithBehvaior client = clients.get(zkRootNodeServerAddr);
    // Deleting the root path throws while cleanup is forced to report success; the expected result
    // is still the permanent-znode failure.
    client.pathsToThrowOnDelete.add(
        spyDescriptor.getZooKeeperRootPath(zooKeeperService));
    canary.cleanupShouldSucceed = true;
    canary.doWork(firehoseClientConfiguration, false);
    canary.postWork(firehoseClientConfiguration);
    verifyMetrics(ZooKeeperCanaryResult.FAIL_CREATE_PERMANENT_ZNODE);
  }

  @Test
  public void testZkCreateRootNodeOnCreatePresistentNode() throws Exception {
    ZooKeeperClientWithBehvaior client = clients.get(zkRootNodeServerAddr);
    client.throwOnCreatePersistentNode =
        new ZooKeeperException("Boom on Create Persistence Mode");
    canary.doWork(firehoseClientConfiguration, false);
    canary.postWork(firehoseClientConfiguration);
    verifyMetrics(ZooKeeperCanaryResult.FAIL_CREATE_PERMANENT_ZNODE);
  }

  @Test
  public void testZkCreateRootNodeOnAwaitTimeout() throws Exception {
    // Replaces the root client with one whose creation watcher times out on await.
    ZooKeeperClientWithBehvaior client = new
        ZooKeeperClientWithBehvaior(zkRootNodeServerAddr,
        new ZooKeeperEventWatcherTimeoutException("Boom on create await! Timeout"), null);
    clients.put(zkRootNodeServerAddr, client);
    canary.doWork(firehoseClientConfiguration, false);
    canary.postWork(firehoseClientConfiguration);
    verifyMetrics(ZooKeeperCanaryResult.FAIL_CREATE_PERMANENT_ZNODE);
  }

  @Test
  public void testCreateEphemeralNodeFailToConnectToAllServers() throws Exception {
    // Every server connection fails, which gives an ephemeral-znode failure; compare
    // testOnlyOneServerFailure, where a single failed server gives FAIL_SERVER_CONNECTION.
    for (String serverAddr : canary.getServersConfig().values()) {
      clientConnectionException.put(
          serverAddr, new ZooKeeperException("Boom + " + serverAddr));
    }
    canary.doWork(firehoseClientConfiguration, false);
    canary.postWork(firehoseClientConfiguration);
    verifyMetrics(ZooKeeperCanaryResult.FAIL_CREATE_EPHEMERAL_ZNODE);
  }

  @Test
  public void testOnlyOneServerFailure() throws Exception {
    String serverAddr = Iterables.getFirst(canary.getServersConfig().values(), null);
    clientConnectionException.put(
        serverAddr, new ZooKeeperException("Boom + " + serverAddr));
    canary.doWork(firehoseClientConfiguration, false);
    canary.postWork(firehoseClientConfiguration);
    verifyMetrics(ZooKeeperCanaryResult.FAIL_SERVER_CONNECTION);
  }

  @Test
  public void testCreateEphemeralNodeFailOnSync() throws Exception {
    ZooKeeperClientWithBehvaior zkClient = clients.get(
        Iterables.getFirst(canary.getServersConfig().values(), null));
    assertNotNull(zkClient);
    // sync throws an unchecked exception, not a ZooKeeperException, and the expected result is
    // still the ephemeral-znode failure.
    zkClient.throwOnSync = new RuntimeException("Boom sync!");
    canary.doWork(firehoseClientConfiguration, false);
    canary.postWork(firehoseClientConfiguration);
    verifyMetrics(ZooKeeperCanaryResult.FAIL_CREATE_EPHEMERAL_ZNODE);
  }

  @Test
  public void testCreateEphemeralNodeFailOnCreate() throws Exception {
    ZooKeeperClientWithBehvaior zkClient = clients.get(
        Iterables.getLast(canary.getServersConfig().values(), null));
    assertNotNull(zkClient);
    zkClient.throwOnCreateEphemeralNode = new ZooKeeperException("Boom!");
    canary.doWork(firehoseClientConfiguration, false);
    canary.postWork(firehoseClientConfiguration);
    verifyMetrics(ZooKeeperCanaryResult.FAIL_CREATE_EPHEMERAL_ZNODE);
  }

  @Test
  public void testGetChildrenFailureOnGet() throws Exception {
    ZooKeeperClientWithBehvaior zkClient = clients.get(
        Iterables.getLast(canary.getServersConfig().values(), null));
    assertNotNull(zkClient);
    zkClient.throwOnGetNodeChildren = new ZooKeeperException("Boom childern!");
    canary.doWork(firehoseClientConfiguration, false);
    canary.postWork(firehoseClientConfiguration);
    verifyMetrics(ZooKeeperCanaryResult.FAIL_GET_ZNODE_CHILDREN);
  }

  @Test
  public void testGetChildrenFailureOnBogusChildren() throws Exception {
    ZooKeeperClientWithBehvaior zkClient = clients.get(
        Iterables.getLast(canary.getServersConfig().values(), null));
    assertNotNull(zkClient);

    // Returned children are duplicated or unexpected, so the child check fails even though no call
    // throws.
    zkClient.returnBogusChildren = true;
    canary.doWork(firehoseClientConfiguration, false);
    canary.postWork(firehoseClientConfiguration);
    verifyMetrics(ZooKeeperCanaryResult.FAIL_GET_ZNODE_CHILDREN);
  }

  @Test
  public void testGetChildrenFailureOnGetNodeData() throws Exception {
    ZooKeeperClientWithBehvaior zkClient = clients.get(
        Iterables.getLast(canary.getServersConfig().values(), null));
    assertNotNull(zkClient);

    // A node-data read failure is also reported as failing to get znode children.
    zkClient.throwOnGetNodeData = new ZooKeeperException("Boom data!");
    canary.doWork(firehoseClientConfiguration, false);
    canary.postWork(firehoseClientConfiguration);
    verifyMetrics(ZooKeeperCanaryResult.FAIL_GET_ZNODE_CHILDREN);
  }

  @Test
  public void testDeleteEphemeralNodeOnDeleteNode() throws Exception {
    // Pairs the last key with the last value of the same map, relying on both views iterating in
    // the same entry order.
    String zkRoleName = Iterables.getLast(canary.getServersConfig().keySet(), null);
    String rootPath = spyDescriptor.getZooKeeperRootPath(zooKeeperService);
    ZooKeeperClientWithBehvaior zkClient = clients.get(
        Iterables.getLast(canary.getServersConfig().values(), null));
    assertNotNull(zkClient);

    // The ephemeral node path is the root path, a slash and the role name; with a root of
    // "/canary" it would be "/canary/my_zookeeper_server-3".
    zkClient.pathsToThrowOnDelete.add(rootPath + "/" + zkRoleName);
    canary.doWork(firehoseClientConfiguration, false);
    canary.postWork(firehoseClientConfiguration);
    verifyMetrics(ZooKeeperCanaryResult.FAIL_DELETE_ZNODE);
  }

  @Test
  public void testDeleteEphemeralNodeOnAwaitDelete() throws Exception {
    String serverAddr = Iterables.getLast(canary.getServersConfig().values(), null);
    // Puts in a client for the last server whose deletion watcher times out on await.
    ZooKeeperClientWithBehvaior zkClient =
        new ZooKeeperClientWithBehvaior(
            serverAddr, null, new ZooKeeperEventWatcherTimeoutException(
            "Boom on await deleteion"));
    clients.put(serverAddr, zkClient);
    canary.doWork(firehoseClientConfiguration, false);
    canary.postWork(firehoseClientConfiguration);
    verifyMetrics(ZooKeeperCanaryResult.FAIL_DELETE_ZNODE);
  }

  @Test
  public void testFailureOnCleanUpRootNode() throws Exception {
    // Cleanup reports failure without touching any znode, which is recorded as a delete failure.
    canary.failCleanUp = true;

    canary.doWork(firehoseClientConfiguration, false);
    canary.postWork(firehoseClientConfiguration);
    verifyMetrics(ZooKeeperCanaryResult.FAIL_DELETE_ZNODE);
  }

  @Test
  public void testGoodResults() throws Exception {
    canary.doWork(firehoseClientConfiguration, false);
    canary.postWork(firehoseClientConfiguration);
    verifyMetrics(ZooKeeperCanaryResult.OK);
  }

  @Test
  public void testGoodResultsOnServersCloseError() throws Exception {

    // Close failures on every client, the root client included, still leave the result OK.
    for (ZooKeeperClientWithBehvaior client : clients.values()) {
      client.throwOnClose =  new IOException("Boom on close!");
    }
    canary.doWork(firehoseClientConfiguration, false);
    canary.postWork(firehoseClientConfiguration);
    verifyMetrics(ZooKeeperCanaryResult.OK);
  }

  @Test
  public void testLeaderInclusionExclusionInCanary() {
    // With leader serves enabled, all three contacted servers must be in the canary's map.
    doReturn(true).when(spyDescriptor).isLeaderServesEnabled(zooKeeperService);
    assertEquals(SERVERS_CONTACTED.size(), canary.getServersConfig().size());
    assertTrue(Sets.difference(SERVERS_CONTACTED.keySet(),
        canary.getServersConfig().keySet()).isEmpty());

    // With it disabled, a canary rebuilt from the same cache must leave out the leader, server-1,
    // keeping two of the three.
    doReturn(false).when(spyDescriptor).isLeaderServesEnabled(zooKeeperService);
    canary = new CanaryWithBehavior(
        zooKeeperService, spyDescriptor, tStore, cache);
    assertEquals(SERVERS_CONTACTED.size(), canary.getServersConfig().size() + 1);
    assertFalse(canary.getServersConfig().containsKey("my_zookeeper_server-1"));
  }

  @Test
  public void testDoWorkNeverCalled() {
    // postWork alone must still record a result, UNKNOWN, and write a duration point.
    canary.postWork(firehoseClientConfiguration);
    verifyMetrics(ZooKeeperCanaryResult.UNKNOWN);
  }

  /**
   * Reads only CANARY_DURATION from the valid window start up to now, needs exactly that one
   * metric with at least one point, then compares the result recorded for the service.
   */
  private void verifyMetrics(ZooKeeperCanaryResult expected) {
    TimeSeriesMetadataStore.TimeSeriesEntity entity =
        tStore.lookupTimeSeriesEntity(MonitoringTypes.ZOOKEEPER_ENTITY_TYPE, zooKeeperService.getName());
    Instant now = Instant.now();
    Instant start = MetricWindowUtil.getValidStartInstant(now);
    Map<MetricEnum, List<TimeSeriesDataStore.DataPoint>> metrics =
        tStore.read(entity, start, now, ImmutableSet.of(MetricEnum.CANARY_DURATION)).getResults();
    assertEquals(1L, metrics.size());
    assertFalse(metrics.get(MetricEnum.CANARY_DURATION).isEmpty());
    assertEquals(expected,
        KaiserSubjectRecordFactory.getZooKeeperCanaryResult(zooKeeperService.getName()));
  }

}
