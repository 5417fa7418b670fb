/*
 * Tests YarnServiceState and its nested QueueMetricsInfo and QueueInfo types against mocked queue
 * beans, a JSON fixture of the resource manager's node listing, and the time-series stores
 * inherited from YarnPollingTestBase. Each test builds inputs, constructs a YarnServiceState or
 * QueueInfo, runs its update or persist step, then reads the outcome back from the store, the node
 * manager cache or the QueueInfo metrics map. The pool test depends on the store keeping entities
 * between two YarnServiceState instances, so that a queue seen only in the first run can be
 * checked for being marked inactive.
 */
package com.wellerix.cmon.firehose.polling.yarn;

import com.wellerix.cmf.cdhclient.common.yarn.QueueMetricsMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.yarn.ResourceManagerMetrics;
import com.wellerix.cmf.cdhclient.common.yarn.ResourceManagerMetricsWrapper;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.polling.yarn.YarnServiceState.QueueInfo;
import com.wellerix.cmon.firehose.polling.yarn.YarnServiceState.QueueMetricsInfo;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory.NodeManagerCacheEntry;
import com.wellerix.cmon.kaiser.SlaveMasterConnectivity;
import com.wellerix.cmon.kaiser.yarn.NodeManagerState;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesEntityRetriever;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class TestYarnServiceState extends YarnPollingTestBase {

  @Test
  public void testQueueLeafLogic() throws Exception {
    // The queue names include root.yarnpool1 and root.yarnpool10, so a name that is a plain string
    // prefix of another, without a dot after it, is part of the input.
    Set<QueueMetricsMXBeanWrapper> mockMetrics = Sets.newHashSet();

    mockMetrics.add(makeMockWrapperForQueue("root"));
    mockMetrics.add(makeMockWrapperForQueue("root.yarnpool1"));
    mockMetrics.add(makeMockWrapperForQueue("root.yarnpool10"));
    mockMetrics.add(makeMockWrapperForQueue("root.yarnpool2"));
    mockMetrics.add(makeMockWrapperForQueue("root.yarnpool2.child"));

    QueueMetricsInfo metricsInfo = new QueueMetricsInfo("fair", "yarn", mockMetrics);

    // Both names have a child that starts with the name followed by a dot (root.yarnpool1 and
    // root.yarnpool2.child), so neither is a leaf.
    Assert.assertFalse(metricsInfo.isLeaf("root"));
    Assert.assertFalse(metricsInfo.isLeaf("root.yarnpool2"));

    // root.yarnpool1 must still be a leaf even though root.yarnpool10 begins with the same
    // characters, so a child only counts when a dot separates it from the parent name.
    Assert.assertTrue(metricsInfo.isLeaf("root.yarnpool1"));
    Assert.assertTrue(metricsInfo.isLeaf("root.yarnpool10"));
    Assert.assertTrue(metricsInfo.isLeaf("root.yarnpool2.child"));
  }

  /**
   * Only getQueueName is stubbed; every other getter on the mock returns Mockito's default, 0 for
   * long values and null for objects.
   */
  private QueueMetricsMXBeanWrapper makeMockWrapperForQueue(String queueName) {
    QueueMetricsMXBeanWrapper result = Mockito.mock(QueueMetricsMXBeanWrapper.class);
    Mockito.when(result.getQueueName()).thenReturn(queueName);
    return result;
  }

  @Test
  public void testUpdateQueueTsids() {
    // Sets up two queues, then replaces one of them with a new queue. The tsid of the
    // queue that went away is marked inactive.
    String serviceName = "yarn";

    Set<QueueMetricsMXBeanWrapper> mockMetrics = Sets.newHashSet();
    mockMetrics.add(makeMockWrapperForQueue("root"));
    mockMetrics.add(makeMockWrapperForQueue("root.pool1"));
    QueueMetricsInfo metricsInfo = new QueueMetricsInfo("fair", serviceName, mockMetrics);

    ReadOnlyServiceDescriptor service = Mockito.mock(ReadOnlyServiceDescriptor.class);
    Mockito.doReturn(serviceName).when(service).getName();
    YarnServiceState serviceState = new YarnServiceState(Mockito.mock(ReadOnlyScmDescriptorPlus.class), service);
    serviceState.addQueueMetrics(metricsInfo);
    // The first run writes one pool entity per queue into rawTStore, with the active attribute set
    // to true.
    serviceState.updateQueueTsidsAndAddQueueMetrics(rawTStore, Instant.now(), Lists.newArrayList());
    // A limit of 5 is above the largest expected count of 3, so the search never cuts the result
    // short.
    List<TimeSeriesEntity> entities = rawTStore.searchTimeSeriesEntities(
        MonitoringTypes.YARN_POOL_ENTITY_TYPE.getCategory(), Maps.newHashMap(), 5);
    // Two entities, one for root and one for root.pool1.
    Assert.assertEquals(2, entities.size());
    for (TimeSeriesEntity entity : entities) {
      Assert.assertTrue(Boolean.parseBoolean(entity.getAttributes().get(MonitoringTypes.ACTIVE_ATTRIBUTE.toString())));
    }

    // Now re-run with a new set of queues.
    mockMetrics = Sets.newHashSet();
    mockMetrics.add(makeMockWrapperForQueue("root"));
    mockMetrics.add(makeMockWrapperForQueue("root.newpool"));
    metricsInfo = new QueueMetricsInfo("fair", serviceName, mockMetrics);
    // A fresh YarnServiceState holds no queues from the first run; the entity for root.pool1
    // survives only because rawTStore keeps it.
    serviceState = new YarnServiceState(Mockito.mock(ReadOnlyScmDescriptorPlus.class), service);
    serviceState.addQueueMetrics(metricsInfo);
    serviceState.updateQueueTsidsAndAddQueueMetrics(rawTStore, Instant.now(), Lists.newArrayList());

    entities =
        rawTStore.searchTimeSeriesEntities(MonitoringTypes.YARN_POOL_ENTITY_TYPE.getCategory(),
            Maps.newHashMap(), 5);
    // Three entities: root is reused, root.newpool is added and root.pool1 is kept.
    Assert.assertEquals(3, entities.size());

    for (TimeSeriesEntity entity : entities) {
      boolean active = Boolean.parseBoolean(entity.getAttributes().get(MonitoringTypes.ACTIVE_ATTRIBUTE.toString()));
      // Only the root.pool1 entity matches, since "newpool" does not contain "pool1"; it must now
      // be inactive, while root and root.newpool stay active.
      if (entity.getName().contains("pool1")) {
        Assert.assertFalse(active);
      } else {
        Assert.assertTrue(active);
      }
    }
  }

  @Test
  public void testUpdateNodeManagersInfo() throws Exception {
    // Builds node manager roles in the RUNNING state, which are matched against the nodes listed
    // in the fixture.
    Setup setup = newSetup(RoleState.RUNNING);
    ResourceManagerMetrics nodesInfo;
    InputStream in =
        YarnPollingTestBase.class.getResourceAsStream("/yarnFixtures/yarn-rm-nms-info-fixture.json");
    // The finally block closes the stream even when parsing the fixture throws.
    try {
      nodesInfo = ResourceManagerMetricsWrapper.create(in).metrics;
    } finally {
      IOUtils.closeQuietly(in);
    }

    YarnServiceState serviceState = new YarnServiceState(setup.spyDescriptor, setup.service);
    // With false as the second argument, the loop below expects isActiveRmInStartupTolerance to be
    // FALSE in every cache entry.
    serviceState.updateNodeMangersInfo(nodesInfo, false);
    // After persist, the checks read node manager state and health through
    // KaiserSubjectRecordFactory's static cache lookup.
    serviceState.persist(tStore, Instant.now());

    // Every node manager from the setup must have a cache entry with a known state and a health
    // report.
    for (ReadOnlyRoleDescriptor nodeManager : setup.nodeManagers) {
      NodeManagerCacheEntry nmCacheEntry =
          KaiserSubjectRecordFactory.getNodeManagerNodeInfo(nodeManager.getName());
      Assert.assertNotNull(nmCacheEntry);
      Assert.assertNotEquals(NodeManagerState.UNKNOWN, nmCacheEntry.state);
      Assert.assertNotNull(nmCacheEntry.healthReport);
      Assert.assertEquals(Boolean.FALSE, nmCacheEntry.isActiveRmInStartupTolerance);
    }
  }

  @Test
  public void testNodeManagerConnectionState() throws Exception {
    Setup setup = newSetup(RoleState.RUNNING);
    ResourceManagerMetrics nodesInfo;
    InputStream in =
        YarnPollingTestBase.class.getResourceAsStream("/yarnFixtures/yarn-rm-nms-info-fixture.json");
    try {
      nodesInfo = ResourceManagerMetricsWrapper.create(in).metrics;
    } finally {
      IOUtils.closeQuietly(in);
    }

    // Overwrites the states of the first three fixture nodes, so the fixture must list at least
    // three nodes, in the same order as setup.nodeManagers.
    nodesInfo.nodes.node.get(0).state = NodeManagerState.UNHEALTHY.toString();
    nodesInfo.nodes.node.get(1).state = NodeManagerState.DECOMMISSIONED.toString();
    nodesInfo.nodes.node.get(2).state = NodeManagerState.LOST.toString();

    YarnServiceState serviceState = new YarnServiceState(setup.spyDescriptor, setup.service);
    serviceState.updateNodeMangersInfo(nodesInfo, false);
    serviceState.persist(tStore, Instant.now());

    TimeSeriesEntity nm0 = TimeSeriesEntityRetriever.getRole(tStore, setup.nodeManagers.get(0).getName());
    TimeSeriesEntity nm1 = TimeSeriesEntityRetriever.getRole(tStore, setup.nodeManagers.get(1).getName());
    TimeSeriesEntity nm2 = TimeSeriesEntityRetriever.getRole(tStore, setup.nodeManagers.get(2).getName());

    Assert.assertNotNull(nm0);
    Assert.assertNotNull(nm1);
    Assert.assertNotNull(nm2);

    // A window from five minutes before to five minutes after now covers the timestamp written by
    // persist.
    Instant now = Instant.now();
    Map<TimeSeriesEntity, ReadResult<MetricEnum>> results =
        this.tStore.read(
            ImmutableList.of(nm0, nm1, nm2),
            now.minus(Duration.standardMinutes(5)),
            now.plus(Duration.standardMinutes(5)),
            ImmutableSet.of(
                MetricEnum.SLAVE_MASTER_CONNECTIVITY));

    // One ReadResult per requested entity.
    Assert.assertEquals(3, results.size());

    // UNHEALTHY still counts as connected, while DECOMMISSIONED and LOST count as not connected.
    verifyConnectivity(nm0, SlaveMasterConnectivity.CONNECTED, results);
    verifyConnectivity(nm1, SlaveMasterConnectivity.NOT_CONNECTED, results);
    verifyConnectivity(nm2, SlaveMasterConnectivity.NOT_CONNECTED, results);

  }

  /**
   * Requires exactly one connectivity data point for the entity, whose value equals the enum's
   * value within a tolerance of 0.0001.
   */
  private void verifyConnectivity(
      TimeSeriesEntity entity, SlaveMasterConnectivity expected,
      Map<TimeSeriesEntity, ReadResult<MetricEnum>> results) {
    List<DataPoint> connectivity = results.get(entity).getResults().get(MetricEnum.SLAVE_MASTER_CONNECTIVITY);
    Assert.assertNotNull(connectivity);
    Assert.assertEquals(1, connectivity.size());
    Assert.assertEquals(expected.value, connectivity.get(0).getValue(), 0.0001d);
  }

  @Test
  public void testAddMetricsForPendingContainers() {
    // Each getter returns a distinct value, so each derived metric can be traced back to the
    // getter it came from.
    QueueMetricsMXBeanWrapper wrapper = Mockito.mock(QueueMetricsMXBeanWrapper.class);
    Mockito.when(wrapper.getPendingContainers()).thenReturn(0l);
    Mockito.when(wrapper.getAllocatedContainers()).thenReturn(100l);
    Mockito.when(wrapper.getSteadyFairShareMB()).thenReturn(200l);
    Mockito.when(wrapper.getFairShareMB()).thenReturn(300l);
    Mockito.when(wrapper.getAllocatedMemoryMB()).thenReturn(400l);
    Mockito.when(wrapper.getSteadyFairShareVCores()).thenReturn(500l);
    Mockito.when(wrapper.getFairShareVCores()).thenReturn(600l);
    Mockito.when(wrapper.getAllocatedVCores()).thenReturn(700l);
    Mockito.when(wrapper.getQueueName()).thenReturn("root.fooQueue");

    // The first argument marks the queue as a leaf; with zero pending containers, none of the
    // pending-container metrics are added.
    QueueInfo qi = new QueueInfo(true, "foo", "fooScheduler", wrapper);
    checkValue(qi, "container_wait_ratio", null);
    checkValue(qi, "steady_fair_share_mb_with_pending_containers", null);
    checkValue(qi, "fair_share_mb_with_pending_containers", null);
    checkValue(qi, "allocated_memory_mb_with_pending_containers", null);
    checkValue(qi, "steady_fair_share_vcores_with_pending_containers", null);
    checkValue(qi, "fair_share_vcores_with_pending_containers", null);
    checkValue(qi, "allocated_vcores_with_pending_containers", null);


    // With 50 pending and 100 allocated containers, the wait ratio is 50 / (50 + 100) * 100 =
    // 33.3333, and each "with_pending_containers" metric equals its raw getter value from 200 to
    // 700.
    Mockito.when(wrapper.getPendingContainers()).thenReturn(50l);
    // The metrics map is checked straight after construction, so a new QueueInfo is built to pick
    // up the changed stub.
    qi = new QueueInfo(true, "foo", "fooScheduler", wrapper);
    checkValue(qi, "container_wait_ratio", 33.3333);
    checkValue(qi, "steady_fair_share_mb_with_pending_containers", 200d);
    checkValue(qi, "fair_share_mb_with_pending_containers", 300d);
    checkValue(qi, "allocated_memory_mb_with_pending_containers", 400d);
    checkValue(qi, "steady_fair_share_vcores_with_pending_containers", 500d);
    checkValue(qi, "fair_share_vcores_with_pending_containers", 600d);
    checkValue(qi, "allocated_vcores_with_pending_containers", 700d);

    // on a non-leaf queue, none of these metrics are available
    qi = new QueueInfo(false, "foo", "fooScheduler", wrapper);
    checkValue(qi, "container_wait_ratio", null);
    checkValue(qi, "steady_fair_share_mb_with_pending_containers", null);
    checkValue(qi, "fair_share_mb_with_pending_containers", null);
    checkValue(qi, "allocated_memory_mb_with_pending_containers", null);
    checkValue(qi, "steady_fair_share_vcores_with_pending_containers", null);
    checkValue(qi, "fair_share_vcores_with_pending_containers", null);
    checkValue(qi, "allocated_vcores_with_pending_containers", null);
  }

  /**
   * A null expected value means the metric must be absent from the map, not present with a value
   * of zero; names are resolved through the current MetricSchema.
   */
  private void checkValue(QueueInfo qi, String metricName, Double expectedValue) {
    MetricEnum me = MetricSchema.getCurrentSchema().getMetricEnumByName(metricName);
    if (expectedValue == null) {
      Assert.assertFalse(qi.metrics.containsKey(me));
    } else {
      // The tolerance of 0.0001 absorbs the rounding of the wait ratio to 33.3333.
      Assert.assertEquals(expectedValue, qi.metrics.get(me), 0.0001);
    }
  }
}
