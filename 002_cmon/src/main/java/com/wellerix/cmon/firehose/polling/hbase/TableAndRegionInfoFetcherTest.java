/*
 * Runs TableAndRegionInfoFetcher against Mockito stubs of the HBase admin, table factory,
 * connection and replication admin, then checks the entities and metrics it leaves in the test
 * time series store. Each test fills a FactoryBehavior holder with table descriptors, per-table
 * HTable mocks and a peer map. It passes the holder to mockAdmin to install the stubs, builds a
 * fetcher with newFetcher and calls doWork with an empty config map and the shared connectionMock.
 * Results are read back by searching the store on the category attribute for HREGION, HTABLE,
 * HNAMESPACE and the two replication peer categories.
 */
package com.wellerix.cmon.firehose.polling.hbase;

import static com.wellerix.cmon.MonitoringTypes.CATEGORY_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.HBASE_REPLICATION_PEER_CLUSTERKEY_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.HBASE_REPLICATION_PEER_ID_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.HNAMESPACE_NAME_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.HTABLE_NAME_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.ROLE_NAME_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.SERVICE_NAME_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.SYSTEM_TABLE_ATTRIBUTE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.anyObject;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhHbaseObjectFactory;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseReplicationAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HRegionInfo;
import com.wellerix.cmf.cdhclient.common.hbase.HTable;
import com.wellerix.cmf.cdhclient.common.hbase.HTableDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.polling.AbstractHConnectionClientTask;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;

/**
 * The base class supplies tStore, admin, connectionMock, connMgr, service and the spies; the exact
 * entity counts asserted below hold only if the store has no other entities of these categories
 * when each test starts.
 */
public class TableAndRegionInfoFetcherTest extends HConnectionClientTaskTestBase {
  /**
   * Short table names; mockAdmin keys the createTable stubs on their bytes, so a descriptor listed
   * under one of these names resolves to the matching HTable mock in FactoryBehavior.
   */
  private static final String TABLE_NAME_1 = "testTable", TABLE_NAME_2 = "testTable2",
      TABLE_NAME_3 = "testTable3";
  /**
   * Expected table entity names are the service name, a colon and the table name, e.g.
   * "my_hbase:testTable" for TABLE_NAME_1.
   */
  private static final String FULL_TABLE_NAME_1 = "my_hbase:" + TABLE_NAME_1,
      FULL_TABLE_NAME_2 = "my_hbase:" + TABLE_NAME_2,
      FULL_TABLE_NAME_3 = "my_hbase:" + TABLE_NAME_3;
  private static final String NS1 = "ns1", NS2 = "ns2", NS3 = "ns3";
  /**
   * Namespace entities are expected in the same service-prefixed form, e.g. "my_hbase:ns1".
   */
  private static final String FULL_NS_NAME_1 = "my_hbase:" + NS1,
      FULL_NS_NAME_2 = "my_hbase:" + NS2, FULL_NS_NAME_3 = "my_hbase:" + NS3;
  private static final String ENCODED_1 = "encodedName", ENCODED_2 = "encodedName2",
      ENCODED_3 = "encodedName3";
  /**
   * Region entities are expected to be named by service and encoded region name, e.g.
   * "my_hbase:encodedName"; the short region names r1 to r3 are stubbed but never asserted.
   */
  private static final String ENCODED_NAME_1 = "my_hbase:" + ENCODED_1,
      ENCODED_NAME_2 = "my_hbase:" + ENCODED_2,
      ENCODED_NAME_3 = "my_hbase:" + ENCODED_3;
  private static final String REGION_1 = "r1", REGION_2 = "r2", REGION_3 = "r3";

  /**
   * Mock handed out by the factory's createReplicationAdmin; mockAdmin stubs its listPeers.
   */
  private HBaseReplicationAdmin replicationAdmin;
  /**
   * Factory taken from the current CdhContext; createTable and createReplicationAdmin are stubbed
   * on it, and both stubs are replaced for each test.
   */
  private CdhHbaseObjectFactory hbaseFactory;

  @Before
  public void setUpHbaseAdmin() throws IOException {
    // Set up the replication admin
    this.replicationAdmin = mock(HBaseReplicationAdmin.class);
    // The doReturn(...).when(...) calls on this factory only work if the context's factory is a
    // Mockito mock or spy.
    hbaseFactory = CdhContext.getCurrentContext().getHbaseFactory();
    // anyObject() returns null, so the cast only fixes the ImmutableMap parameter type; the stub
    // answers any config map with the replication admin mock.
    doReturn(replicationAdmin).when(hbaseFactory).createReplicationAdmin(
        (ImmutableMap) anyObject());
  }

  /**
   * Test that multiple calls to {@link TableAndRegionInfoFetcher#doWork}
   * update the time series db appropriately.
   */
  @Test
  public void testActiveRegionsAndTables() throws Exception {
    // Ensure hbase entity
    TimeSeriesEntityBuilder.getOrCreateService(tStore, "my_hbase",
      "My HBase", "HBASE", TimeSeriesEntityBuilder.NO_CLUSTER_ID);
    // Two region server roles exist before doWork; the region assertions below expect region 1 to
    // be attributed to the role ending in -7.
    TimeSeriesEntityBuilder.getOrCreateRole(tStore, "my_hbase-REGIONSERVER-7", "my_hbase",
      "REGIONSERVER", "HBASE", "hostId", "hostName", "roleConfigGroup", "rackId");
    TimeSeriesEntityBuilder.getOrCreateRole(tStore, "my_hbase-REGIONSERVER-11", "my_hbase",
        "REGIONSERVER", "HBASE", "hostId", "hostName", "roleConfigGroup", "rackId");

    // Mock the behavior for hbase so that we have one region on each of two tables.
    FactoryBehavior behavior = new FactoryBehavior();
    // Two listed tables; each descriptor's name matches one createTable stub, so testTable yields
    // region r1 and testTable2 yields region r2.
    behavior.tables = new HTableDescriptor[2];
    behavior.tables[0] = createMockTable(TABLE_NAME_1, NS1);
    behavior.tables[1] = createMockTable(TABLE_NAME_2, NS2);
    behavior.table = createMockRegionAndTable(ENCODED_1, REGION_1);
    behavior.table2 = createMockRegionAndTable(ENCODED_2, REGION_2);
    // Set up replication peer info
    behavior.replicationPeers = Maps.newHashMap(ImmutableMap.of(
        "1", "cluster1.hbase.example:2181:/hbase",
        "2", "cluster2.hbase.example:2181:/hbase"
        ));

    // mockAdmin reads the holder when it is called, so every field must be set first; the peer map
    // is wrapped in a HashMap so the second pass can add and remove peers.
    mockAdmin(behavior);

    // Do work through the HConnection path
    TableAndRegionInfoFetcher infoFetcher = newFetcher(true);
    // First pass, with an empty config map and the base connection mock.
    infoFetcher.doWork(ImmutableMap.<String, String>of(), connectionMock);

    List<TimeSeriesEntity> regionTsids = Lists.newArrayList(tStore.getTimeSeriesEntityStore()
        .searchAttributes(CATEGORY_ATTRIBUTE.toString(), "HREGION"));
    // One HREGION entity per stubbed region, 2 in all; the search order is not relied on, hence
    // the name checks inside the loop.
    assertEquals(2, regionTsids.size());
    Long region1Id = null;
    for (int i = 0; i < 2; i++) {
      assertTrue(regionTsids.get(i).getName(),
        regionTsids.get(i).getName().equals(ENCODED_NAME_1) ||
        regionTsids.get(i).getName().equals(ENCODED_NAME_2));

      if (regionTsids.get(i).getName().equals(ENCODED_NAME_1)) {
        assertEquals(NS1, regionTsids.get(i).getAttributes()
          .get(HNAMESPACE_NAME_ATTRIBUTE.toString()));
        assertEquals(TABLE_NAME_1, regionTsids.get(i).getAttributes()
          .get(HTABLE_NAME_ATTRIBUTE.toString()));
        assertEquals("my_hbase-REGIONSERVER-7",
          regionTsids.get(i).getAttributes().get(ROLE_NAME_ATTRIBUTE.toString()));
        // Kept so the second pass can prove the surviving region keeps the same entity id.
        region1Id = regionTsids.get(i).getId();
      }
    }

    List<TimeSeriesEntity> tableTsids = Lists.newArrayList(tStore.getTimeSeriesEntityStore()
        .searchAttributes(CATEGORY_ATTRIBUTE.toString(), "HTABLE"));
    assertEquals(2, tableTsids.size());
    Long table1Id = null;
    for (int i = 0; i < 2; i++) {
      TimeSeriesEntity tableTsid = tableTsids.get(i);
      assertTrue(tableTsid.getName().equals(FULL_TABLE_NAME_1) ||
        tableTsid.getName().equals(FULL_TABLE_NAME_2));
      // Neither mocked table is a system table, so the attribute is expected as the string
      // "false".
      assertEquals("false", tableTsids.get(i).getAttributes()
        .get(SYSTEM_TABLE_ATTRIBUTE.toString()));
      if (tableTsids.get(i).getName().equals(FULL_TABLE_NAME_1)) {
        // Kept to compare against the table id after the second pass.
        table1Id = tableTsids.get(i).getId();
      }
    }

    List<TimeSeriesEntity> namespaceTsids = Lists.newArrayList(tStore.getTimeSeriesEntityStore()
        .searchAttributes(CATEGORY_ATTRIBUTE.toString(), "HNAMESPACE"));
    // One namespace per listed table: ns1 and ns2.
    assertEquals(2, namespaceTsids.size());
    Long namespaceId = null;
    for (int i=0; i<2; i++) {
      assertTrue(namespaceTsids.get(i).getName().equals(FULL_NS_NAME_1) ||
                 namespaceTsids.get(i).getName().equals(FULL_NS_NAME_2));
      if (namespaceTsids.get(i).getName().equals(FULL_NS_NAME_1)) {
        namespaceId = namespaceTsids.get(i).getId();
      }
    }

    // There should be 2 replication peers
    List<TimeSeriesEntity> replicationPeerTsids = Lists.newArrayList(
        tStore.getTimeSeriesEntityStore().searchAttributes(
            CATEGORY_ATTRIBUTE.toString(),
            MonitoringTypes.HBASE_REPLICATION_PEER_ENTITY_TYPE.getCategory()
            ));
    // One entity per entry in the peer map, named by getHBaseReplicationPeerName from the service
    // and the peer id.
    assertEquals(2, replicationPeerTsids.size());
    Long replicationPeerId = null;
    String peerName1 = TimeSeriesEntityBuilder.getHBaseReplicationPeerName(
        "my_hbase", "1");
    String peerName2 = TimeSeriesEntityBuilder.getHBaseReplicationPeerName(
        "my_hbase", "2");
    for (int i = 0; i < 2; i++) {
      TimeSeriesEntity tsId = replicationPeerTsids.get(i);
      String tsIdName = tsId.getName();
      assertTrue(tsIdName.equals(peerName1) || tsIdName.equals(peerName2));
      if (tsIdName.equals(peerName1)) {
        // The peer id, its cluster key and the owning service are all expected as attributes of
        // the peer "1" entity.
        assertEquals("1", tsId.getAttributes().get(
            HBASE_REPLICATION_PEER_ID_ATTRIBUTE.toString()));
        assertEquals("cluster1.hbase.example:2181:/hbase", tsId.getAttributes().get(
            HBASE_REPLICATION_PEER_CLUSTERKEY_ATTRIBUTE.toString()));
        assertEquals("my_hbase", tsId.getAttributes().get(
                SERVICE_NAME_ATTRIBUTE.toString()));
        replicationPeerId = tsId.getId();
      }
    }
    // Fails if no entity named for peer "1" was found in the loop above.
    assertNotNull(replicationPeerId);

    // Verify the RS Replication Peers
    testRegionServerReplicationPeer(infoFetcher.regionServersStatus.values(),
        behavior.replicationPeers);

    // Remember the regionserver replication peer of the first peer, which stays in place
    String rsReplicationPeerNameUnChanged =
        TimeSeriesEntityBuilder.getHBaseRegionServerReplicationPeerName(
        infoFetcher.regionServersStatus.values().iterator().next().getName(), "1");
    // The region server peer entity for peer "1" and whichever region server comes first in
    // regionServersStatus; peer 1 survives the second pass, so the id captured here must still
    // match afterwards.
    List<TimeSeriesEntity> rsReplicationPeerTsids =
        tStore.lookupTimeSeriesEntity(rsReplicationPeerNameUnChanged);
    assertNotNull(rsReplicationPeerTsids);
    // Exactly one entity is stored under that name.
    assertEquals(1, rsReplicationPeerTsids.size());
    TimeSeriesEntity rsReplicationPeerTsid = rsReplicationPeerTsids.get(0);
    assertNotNull(rsReplicationPeerTsid);
    long rsReplicationPeerIdUnChanged = rsReplicationPeerTsid.getId();

    // Now do it again, only with a new table, new namespace, and new region.
    behavior.tables[1] = createMockTable(TABLE_NAME_3, NS3);
    // Second pass: the listing now holds testTable and testTable3, with r3 on testTable3; the
    // testTable2 mock stays stubbed but no descriptor names it. Peers go from {1, 2} to {1, 3}.
    behavior.table3 = createMockRegionAndTable(ENCODED_3, REGION_3);
    behavior.replicationPeers.put("3", "cluster3.hbase.example:2181:/hbase"); // add new peer
    behavior.replicationPeers.remove("2"); // remove old peer
    // Re-stubbing with the changed holder; the later stubbing replaces the earlier one.
    mockAdmin(behavior);

    // A fresh fetcher, so no state held inside the first one carries over into this pass.
    infoFetcher = newFetcher(true);
    infoFetcher.doWork(ImmutableMap.<String, String>of(), connectionMock);

    regionTsids = Lists.newArrayList(tStore.getTimeSeriesEntityStore()
        .searchAttributes(CATEGORY_ATTRIBUTE.toString(), "HREGION"));
    // Still two regions: r1 stays, r2 leaves with its table and r3 arrives, so the fetcher must
    // add new entities and also drop those missing from the listing.
    assertEquals(2, regionTsids.size());
    for (int i = 0; i < 2; i++) {
      assertTrue(regionTsids.get(i).getName().equals(ENCODED_NAME_1) ||
                 regionTsids.get(i).getName().equals(ENCODED_NAME_3));
      if (regionTsids.get(i).getName().equals(ENCODED_NAME_1)) {
        // Same id as in the first pass: the entity is reused, not recreated.
        assertEquals(region1Id.longValue(), regionTsids.get(i).getId());
      }
    }

    tableTsids = Lists.newArrayList(tStore.getTimeSeriesEntityStore()
        .searchAttributes(CATEGORY_ATTRIBUTE.toString(), "HTABLE"));
    assertEquals(2, tableTsids.size());
    for (int i = 0; i < 2; i++) {
      assertTrue(tableTsids.get(i).getName().equals(FULL_TABLE_NAME_1) ||
          tableTsids.get(i).getName().equals(FULL_TABLE_NAME_3));
      if (tableTsids.get(i).getName().equals(FULL_TABLE_NAME_1)) {
        // testTable keeps its id while testTable2 is replaced by testTable3.
        assertEquals(table1Id.longValue(), tableTsids.get(i).getId());
      }
    }

    namespaceTsids = Lists.newArrayList(tStore.getTimeSeriesEntityStore()
        .searchAttributes(CATEGORY_ATTRIBUTE.toString(), "HNAMESPACE"));
    assertEquals(2, namespaceTsids.size());
    for (int i = 0; i < 2; i++) {
      assertTrue(namespaceTsids.get(i).getName().equals(FULL_NS_NAME_1) ||
                 namespaceTsids.get(i).getName().equals(FULL_NS_NAME_3));
      if (namespaceTsids.get(i).getName().equals(FULL_NS_NAME_1)) {
        // ns1 keeps its id; ns2 has gone and ns3 has appeared.
        assertEquals(namespaceId.longValue(), namespaceTsids.get(i).getId());
      }
    }

    String peerName3 =
        TimeSeriesEntityBuilder.getHBaseReplicationPeerName("my_hbase", "3");
    replicationPeerTsids = Lists.newArrayList(
        tStore.getTimeSeriesEntityStore().searchAttributes(
            CATEGORY_ATTRIBUTE.toString(),
            MonitoringTypes.HBASE_REPLICATION_PEER_ENTITY_TYPE.getCategory()
            ));
    // Peers 1 and 3 remain and peer 2 is gone; peer 1 must keep the id found in the first pass.
    assertEquals(2, replicationPeerTsids.size());
    for (int i = 0; i < 2; i++) {
      TimeSeriesEntity tsId = replicationPeerTsids.get(i);
      String tsIdName = tsId.getName();
      assertTrue(tsIdName.equals(peerName1) || tsIdName.equals(peerName3));
      if (tsIdName.equals(peerName1)) {
        assertEquals(replicationPeerId.longValue(), tsId.getId());
      }
    }
    // Expected region server peer names are now built from peers 1 and 3.
    testRegionServerReplicationPeer(infoFetcher.regionServersStatus.values(),
        behavior.replicationPeers);

    // Verify the RS Replication Peers
    // Test that the region server replication peer id hasn't changed
    rsReplicationPeerTsids =
        tStore.lookupTimeSeriesEntity(rsReplicationPeerNameUnChanged);
    assertNotNull(rsReplicationPeerTsids);
    assertEquals(1, rsReplicationPeerTsids.size());
    rsReplicationPeerTsid = rsReplicationPeerTsids.get(0);
    assertNotNull(rsReplicationPeerTsid);
    // The region server entity for peer 1 keeps the id captured before the second pass.
    assertEquals(rsReplicationPeerIdUnChanged, rsReplicationPeerTsid.getId());
  }

  /**
   * Asserts that the stored region server peer entities match exactly the cross product of region
   * server names and peer ids, with none missing and none extra.
   */
  private void testRegionServerReplicationPeer(
      Collection<ReadOnlyRoleDescriptor> regionServers,
      Map<String, String> replicationPeers) {
    assertNotNull(regionServers);
    assertNotNull(replicationPeers);

    List<TimeSeriesEntity> regionServerPeerTsids = Lists.newArrayList(
        tStore.getTimeSeriesEntityStore().searchAttributes(
            CATEGORY_ATTRIBUTE.toString(),
            MonitoringTypes.HBASE_REGIONSERVER_REPLICATION_PEER_ENTITY_TYPE.getCategory()
            ));

    // Expected names: with R region servers and P peers there are R×P names, e.g. two servers and
    // peers {1, 3} give four.
    Set<String> regionServerPeerNames = Sets.newHashSet();
    for (ReadOnlyRoleDescriptor regionServer : regionServers) {
      for (Entry<String, String> entry : replicationPeers.entrySet()) {
        regionServerPeerNames.add(TimeSeriesEntityBuilder.
            getHBaseRegionServerReplicationPeerName(
            regionServer.getName(), entry.getKey()));
      }
    }

    // Each stored entity must be expected; removing its name means a second entity with the same
    // name fails the contains check.
    for (TimeSeriesEntity tsid : regionServerPeerTsids) {
      assertTrue(regionServerPeerNames.contains(tsid.getName()));
      regionServerPeerNames.remove(tsid.getName());
    }
    // An empty set means no expected name is missing from the store.
    assertTrue(regionServerPeerNames.size() == 0);
  }

  /**
   * Check that when we have a table entity without a namespace that we collect the region
   * and table info, but not namespace info.
   */
  @Test
  public void testNoNamespace() throws Exception {
    // Mock the behavior for hbase so that we have one table without a namespace and one region.
    FactoryBehavior behavior = new FactoryBehavior();
    behavior.tables = new HTableDescriptor[1];
    // A null namespace: a region and a table entity are expected, but no namespace entity.
    behavior.tables[0] = createMockTable(TABLE_NAME_1, null);
    behavior.table = createMockRegionAndTable(ENCODED_1, REGION_1);
    mockAdmin(behavior);

    // Do work through the HConnection path
    TableAndRegionInfoFetcher infoFetcher = newFetcher(true);
    infoFetcher.doWork(ImmutableMap.<String, String>of(), connectionMock);

    List<TimeSeriesEntity> regionTsids = Lists.newArrayList(tStore.getTimeSeriesEntityStore()
        .searchAttributes(CATEGORY_ATTRIBUTE.toString(), "HREGION"));
    assertEquals(1, regionTsids.size());

    List<TimeSeriesEntity> tableTsids = Lists.newArrayList(tStore.getTimeSeriesEntityStore()
        .searchAttributes(CATEGORY_ATTRIBUTE.toString(), "HTABLE"));
    assertEquals(1, tableTsids.size());

    List<TimeSeriesEntity> namespaceTsids = Lists.newArrayList(tStore.getTimeSeriesEntityStore()
        .searchAttributes(CATEGORY_ATTRIBUTE.toString(), "HNAMESPACE"));
    // With no namespace on any table, no HNAMESPACE entity may exist.
    assertEquals(0, namespaceTsids.size());
  }

  /**
   * Test that we properly record region counts for a table with no regions.
   */
  @Test
  public void testHTableMetrics() throws Exception {
    // Mock the behavior for hbase so that table 1 has one region and table 2 has none.
    FactoryBehavior behavior = new FactoryBehavior();
    behavior.tables = new HTableDescriptor[2];
    behavior.tables[0] = createMockTable(TABLE_NAME_1, null);
    behavior.tables[1] = createMockTable(TABLE_NAME_2, null);
    behavior.table = createMockRegionAndTable(ENCODED_1, REGION_1);
    // testTable2 gets a mock whose getRegions returns an empty list, so its region count must be
    // recorded as 0 rather than left out.
    behavior.table2 = mock(HTable.class);
    doReturn(ImmutableList.of()).when(behavior.table2).getRegions();
    mockAdmin(behavior);

    // Do work through the HConnection path
    TableAndRegionInfoFetcher infoFetcher = newFetcher(true);
    infoFetcher.doWork(ImmutableMap.<String, String>of(), connectionMock);

    List<TimeSeriesEntity> tableTsids = Lists.newArrayList(tStore.getTimeSeriesEntityStore()
        .searchAttributes(CATEGORY_ATTRIBUTE.toString(), "HTABLE"));
    assertEquals(2, tableTsids.size());

    // Reads the REGIONS metric over the last five minutes; the doWork just above must have written
    // within that window.
    Map<TimeSeriesEntity, TimeSeriesDataStore.ReadResult<MetricEnum>> results = tStore.read(
        tableTsids, new Instant().minus(Duration.standardMinutes(5)), new Instant(),
        ImmutableSet.of(MetricEnum.REGIONS));

    // A result for each of the two tables, including the one without regions.
    assertEquals(2, results.size());
    for (TimeSeriesEntity tableTsid : tableTsids) {
      TimeSeriesDataStore.ReadResult<MetricEnum> result = results.get(tableTsid);
      // Tested against TABLE_NAME_2 because "testTable" is also a substring of
      // "my_hbase:testTable2"; testing TABLE_NAME_1 would match both tables.
      if (tableTsid.getName().contains(TABLE_NAME_2)) {
        // The first data point is compared with a tolerance of 0.001, since the values are
        // doubles.
        assertEquals(0.0, result.getResults().get(MetricEnum.REGIONS).get(0).getValue(), 0.001);
      } else {
        assertEquals(1.0, result.getResults().get(MetricEnum.REGIONS).get(0).getValue(), 0.001);
      }
    }
  }

  /**
   * Check that we don't delete other services as part of our searches for missing
   * entities.
   */
  @Test
  public void testDontDeleteOtherServices() throws Exception {
    // Mock the behavior for hbase with no regions, tables, or namespaces.
    FactoryBehavior behavior = new FactoryBehavior();
    // Empty listing; replicationPeers stays the default empty map, so the fetcher sees no tables
    // and no peers.
    behavior.tables = new HTableDescriptor[0];
    mockAdmin(behavior);

    // Do work through the HConnection path
    TableAndRegionInfoFetcher infoFetcher = newFetcher(true);

    // Create a bunch of entities that should not be deleted.
    TimeSeriesEntityBuilder.getOrCreateHNamespace(tStore, "other-hbase", "other-namespace");
    // One entity per category for other services, created after the fetcher is built and before
    // doWork runs.
    TimeSeriesEntityBuilder.getOrCreateHTable(tStore, "other-service", "other-namespace",
        "other-table", true );
    TimeSeriesEntityBuilder.getOrCreateHRegion(tStore, "other-service", "other-role",
        "other-namespace", "other-table", "other-region", Instant.now());
    TimeSeriesEntityBuilder.getOrCreateHBaseReplicationPeer(tStore, "other-service",
        "1", "cluster-key");

    infoFetcher.doWork(ImmutableMap.<String, String>of(), connectionMock);

    List<TimeSeriesEntity> namespaceTsids = Lists.newArrayList(tStore.getTimeSeriesEntityStore()
        .searchAttributes(CATEGORY_ATTRIBUTE.toString(), "HNAMESPACE"));
    // Each category still holds only the other service's entity: removing entities missing from
    // the listing must not reach beyond the fetcher's own service.
    assertEquals(1, namespaceTsids.size());

    List<TimeSeriesEntity> tableTsids = Lists.newArrayList(tStore.getTimeSeriesEntityStore()
        .searchAttributes(CATEGORY_ATTRIBUTE.toString(), "HTABLE"));
    assertEquals(1, tableTsids.size());

    List<TimeSeriesEntity> regionTsids = Lists.newArrayList(tStore.getTimeSeriesEntityStore()
        .searchAttributes(CATEGORY_ATTRIBUTE.toString(), "HREGION"));
    assertEquals(1, regionTsids.size());

    List<TimeSeriesEntity> replicationPeerTsids = Lists.newArrayList(
        tStore.getTimeSeriesEntityStore().searchAttributes(
            CATEGORY_ATTRIBUTE.toString(),
            MonitoringTypes.HBASE_REPLICATION_PEER_ENTITY_TYPE.getCategory()
            ));
    assertEquals(1, replicationPeerTsids.size());
  }
  
  /**
   * Test that the task handles changes to client state correctly.
   */ 
  @Test
  public void testNewClientStateHandling() throws Exception {
    // Mock the behavior for hbase so that we have one table with one region.
    FactoryBehavior behavior = new FactoryBehavior();
    behavior.tables = new HTableDescriptor[1];
    behavior.tables[0] = createMockTable(TABLE_NAME_1, null);
    behavior.table = createMockRegionAndTable(ENCODED_1, REGION_1);
    mockAdmin(behavior);
    // testHandleNewClientState in the base class drives the tasks; this factory only supplies a
    // new fetcher each time it is asked.
    testHandleNewClientState(new HConnectionTaskFactory() {
      @Override
      public AbstractHConnectionClientTask newTask(boolean handleNewClientState) {
        return newFetcher(handleNewClientState);
      }
    });
  }
  
  /**
   * Builds a fetcher on the base class's descriptor spy, service, config spy, store and connection
   * manager.
   */
  private TableAndRegionInfoFetcher newFetcher(boolean handleNewClientState) {
    return new TableAndRegionInfoFetcher(plusDescriptorSpy, service,
      configSpy, tStore, connMgr, true);
  }

  /**
   * Installs every stub a doWork pass needs from the holder; calling it again replaces the earlier
   * stubs.
   */
  private void mockAdmin(FactoryBehavior behavior) throws IOException {
    // Set up table behavior
    doReturn(behavior.table).when(hbaseFactory)
        .createTable(ImmutableMap.of(), TABLE_NAME_1.getBytes());
    // A null HTable field stubs createTable to return null for that table name.
    doReturn(behavior.table2).when(hbaseFactory)
        .createTable(ImmutableMap.of(), TABLE_NAME_2.getBytes());
    doReturn(behavior.table3).when(hbaseFactory)
        .createTable(ImmutableMap.of(), TABLE_NAME_3.getBytes());
    // listTables(true) returns the holder's array as it is; after it, every region's host lookup
    // returns the same fixed host name, and listPeers returns the holder's map object itself.
    doReturn(behavior.tables).when(admin).listTables(true);

    // Set up the remaining connection and admin states
    doReturn("hostname2.foo.com").when(connectionMock).safeGetRegionHost(
        any(byte[].class), anyString(), (HRegionInfo) anyObject());

    // Set up replication peers list behavior
    doReturn(behavior.replicationPeers).when(replicationAdmin)
        .listPeers();
  }

  /** Create a {@link HTableDescriptor} with a given name and namespace. */
  private HTableDescriptor createMockTable(String name, String namespace) {
    // The name is stubbed both as bytes, in the platform default charset, and as a string; the
    // namespace may be null, as in testNoNamespace.
    HTableDescriptor tableDescriptor = mock(HTableDescriptor.class);
    doReturn(name.getBytes()).when(tableDescriptor).getName();
    doReturn(name).when(tableDescriptor).getNameAsString();
    doReturn(namespace).when(tableDescriptor).getNamespace();
    return tableDescriptor;
  }

  /**
   * A table mock holding a single region; its encoded name is what the expected region entity name
   * is built from.
   */
  private HTable createMockRegionAndTable(String encodedName, String name) throws IOException {
    HRegionInfo region = mock(HRegionInfo.class);
    doReturn(encodedName).when(region).getEncodedRegionName();
    doReturn(name).when(region).getRegionNameStr();
    HTable table = mock(HTable.class);
    // getRegions yields a one-element list, so each such table counts one region.
    doReturn(ImmutableList.of(region)).when(table).getRegions();
    return table;
  }

  /**
   * Test that regions are not retrieved for disabled tables
   */
  @Test
  public void testDisabledTableNoRegionInfoRetrieved() throws Exception {
    // Mock the behavior for hbase so that we have one region on each of two tables.
    FactoryBehavior behavior = new FactoryBehavior();
    behavior.tables = new HTableDescriptor[2];
    behavior.tables[0] = createMockTable(TABLE_NAME_1, NS1);
    behavior.tables[1] = createMockTable(TABLE_NAME_2, NS2);
    behavior.table = createMockRegionAndTable(ENCODED_1, REGION_1);
    behavior.table2 = createMockRegionAndTable(ENCODED_2, REGION_2);
    mockAdmin(behavior);

    // Mark all tables as disabled
    doReturn(true).when(admin).isTableDisabled(any(byte[].class));

    // Do work through the HConnection path
    TableAndRegionInfoFetcher infoFetcher = newFetcher(true);
    // The isTableDisabled stub just above reports every table as disabled, so no region entities
    // are expected even though both tables have a region stubbed.
    infoFetcher.doWork(ImmutableMap.<String, String>of(), connectionMock);
    List<TimeSeriesEntity> regionTsids = Lists.newArrayList(tStore.getTimeSeriesEntityStore()
        .searchAttributes(CATEGORY_ATTRIBUTE.toString(), "HREGION"));
    assertEquals(0, regionTsids.size());
  }

  /**
   * Holder of the stub values that mockAdmin installs; the tests change its fields between passes
   * and then call mockAdmin again.
   */
  private static class FactoryBehavior {
    HTableDescriptor tables[] = null;
    HTable table = null;
    HTable table2 = null;
    HTable table3 = null;
    /**
     * Starts as an empty mutable map, so tests without peers get an empty listPeers result and
     * tests can put and remove entries.
     */
    Map<String, String> replicationPeers = Maps.newHashMap();
  }
}
