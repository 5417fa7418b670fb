/*
 * Tests that HdfsCacheStateUpdater turns HDFS cache pools and cache directives into time-series
 * entities and metrics in the test store. Each test spies on an updater built from the inherited
 * scmDescriptor and tStore and stubs file-system lookups with mocks. Some tests run doWork end to
 * end and verify the per-nameservice calls to updateCacheDirectives and updateHdfsPools. The
 * others call those two methods directly and inspect the entities found by category. Entity names
 * join the service name, an optional nameservice and the pool name or directive id, and a later
 * poll drops entities no longer listed.
 */
package com.wellerix.cmon.firehose.polling.hdfs;

import static com.wellerix.cmon.MonitoringTypes.CACHE_ID_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.CATEGORY_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.EXPIRED_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.GROUP_NAME_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.NAMESERVICE_NAME_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.OWNER_NAME_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.PATH_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.SERVICE_NAME_ATTRIBUTE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyMap;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.cdhclient.common.HdfsCacheDirectiveInfo;
import com.wellerix.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.HdfsCachePoolInfo;
import com.wellerix.cmf.descriptors.ReadOnlyClusterDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;

/**
 * Extends KaiserTestBase, which supplies the scmDescriptor and tStore used throughout; every test
 * reads its results back from tStore.
 */
public class TestHdfsCacheStateUpdater extends KaiserTestBase {

  /**
   * The HDFS service named "my_hdfs"; its name is the first segment of every pool and directive
   * entity name asserted below.
   */
  private ReadOnlyServiceDescriptor service;
  /**
   * A Mockito spy, so single methods such as checkForFederation and getFileSystem can be stubbed
   * while the rest run for real, and calls can be verified.
   */
  private HdfsCacheStateUpdater updater;

  /**
   * Used only to put the cluster id into the mount-table key prefix in
   * createMockCacheStateUpdater.
   */
  private ReadOnlyClusterDescriptor cluster;

  /**
   * Formatted with the cluster id; for an id "1" this gives
   * "fs.viewfs.mounttable.cluster1.link./nameservices/", and appending a nameservice name forms
   * the key for that nameservice's URI.
   */
  final static String MOUNTTABLE_ENTRY_FORMAT_PREFIX =
      "fs.viewfs.mounttable.cluster%s.link./nameservices/";

  /**
   * Runs before each test, so every test starts with a fresh spy whose federation check returns
   * false.
   */
  @Before
  public void setUp() {
    service = scmDescriptor.getServices().get("my_hdfs");
    updater =
        spy(new HdfsCacheStateUpdater(service, scmDescriptor,
            tStore));

    // Do not attempt federation by default.
    doReturn(false).when(updater).checkForFederation();
    // Looked up by the service's own cluster id so the mount-table prefix matches the service
    // under test.
    cluster = scmDescriptor.getClusters().get(service.getClusterId());
  }

  /**
   * With two nameservices, each must get exactly one directive update and one pool update against
   * its own mock file system; the counts map passed to updateHdfsPools is not checked here, hence
   * anyMap.
   */
  @Test
  public void testCacheUpdaterWithFederation() throws Exception {
    // The same config object must reach getFileSystem, because the stubs in
    // createMockCacheStateUpdater match it with eq.
    FirehoseClientConfiguration hadoopConfig =
        new FirehoseClientConfiguration(
            scmDescriptor, service.getName(), CMONConfiguration.getSingleton());
    final DistributedFileSystem dfs1 = mock(DistributedFileSystem.class);
    final DistributedFileSystem dfs2 = mock(DistributedFileSystem.class);
    HdfsCacheStateUpdater cacheStateUpdater = createMockCacheStateUpdater(
        "ns1", "ns2", dfs1, dfs2, hadoopConfig);

    cacheStateUpdater.doWork(hadoopConfig, false);

    verify(cacheStateUpdater, times(1)).updateCacheDirectives(dfs1, "ns1");
    verify(cacheStateUpdater, times(1)).updateCacheDirectives(dfs2, "ns2");

    verify(cacheStateUpdater, times(1)).updateHdfsPools(
        eq(dfs1), eq("ns1"), anyMap());
    verify(cacheStateUpdater, times(1)).updateHdfsPools(
        eq(dfs2), eq("ns2"), anyMap());
  }

  /**
   * Polling a second nameservice must not prune the pool entity written for the first, so both
   * pools survive one doWork run.
   */
  @Test
  public void testCachePoolsOfAllNameservicesKept() throws Exception {
    FirehoseClientConfiguration hadoopConfig =
        new FirehoseClientConfiguration(
            scmDescriptor, service.getName(), CMONConfiguration.getSingleton());
    final DistributedFileSystem dfs1 = mock(DistributedFileSystem.class);
    final DistributedFileSystem dfs2 = mock(DistributedFileSystem.class);
    // Each nameservice lists a different pool name, so two distinct entities are expected rather
    // than one overwritten entity.
    doReturn(ImmutableList.of(new HdfsCachePoolInfo("group1", "owner1", "pool1")))
        .when(dfs1).listCachePools();
    doReturn(ImmutableList.of(new HdfsCachePoolInfo("group1", "owner1", "pool2")))
        .when(dfs2).listCachePools();
    HdfsCacheStateUpdater cacheStateUpdater = createMockCacheStateUpdater(
        "ns1", "ns2", dfs1, dfs2, hadoopConfig);

    cacheStateUpdater.doWork(hadoopConfig, false);

    // The pool of the nameservice polled first is not pruned when the second one is polled.
    assertEquals(2, Lists.newArrayList(tStore.getTimeSeriesEntityStore().searchAttributes(
        CATEGORY_ATTRIBUTE.toString(), "HDFS_CACHE_POOL")).size());
  }

  @Test
  public void testCacheUpdaterWithHA() throws Exception {
    Map<String, Set<ReadOnlyRoleDescriptor>> nameNodesByNameService =
        Maps.newHashMap();
    nameNodesByNameService.put("ns1", new HashSet<ReadOnlyRoleDescriptor>());

    // Spied so that only getNameNodesByNameService is replaced and every other lookup still uses
    // the base descriptor.
    ReadOnlyScmDescriptorPlus descriptor = spy(scmDescriptor);
    doReturn(nameNodesByNameService).when(descriptor).getNameNodesByNameService(
        service);

    // The updater is rebuilt because it must see the spied descriptor, and the federation stub
    // from setUp has to be applied again to the new spy.
    updater =
        spy(new HdfsCacheStateUpdater(service, descriptor,
            tStore));

    // Do not attempt federation by default.
    doReturn(false).when(updater).checkForFederation();

    FirehoseClientConfiguration hadoopConfig =
        new FirehoseClientConfiguration(
            scmDescriptor, service.getName(), CMONConfiguration.getSingleton());
    // getFileSystem below is stubbed only for this exact URI, so a call with any other URI would
    // not get the mock file system.
    hadoopConfig.addProperty("fs.defaultFS", "hdfs://ns1");

    // The mock FileSystem hands back a mock DistributedFileSystem whose listing methods are not
    // stubbed; the test checks only that the updates are invoked.
    FileSystem fs = mock(FileSystem.class);
    doReturn(fs).when(updater).getFileSystem(
        eq("hdfs://ns1"), eq(hadoopConfig));
    doReturn(mock(DistributedFileSystem.class)).when(fs).safeGetDistributedFileSystem();

    updater.doWork(hadoopConfig, false);

    verify(updater, times(1)).updateCacheDirectives(any(
            DistributedFileSystem.class), anyString());

    verify(updater, times(1)).updateHdfsPools(any(DistributedFileSystem.class),
        anyString(), anyMap());
  }


  /**
   * No federation and no HA: getFileSystem matches any URI, so whichever URI the updater derives
   * from fs.defaultFS gets the mock.
   */
  @Test
  public void testCacheUpdaterWithoutFederationAndHA() throws Exception {
    FirehoseClientConfiguration hadoopConfig =
        new FirehoseClientConfiguration(
            scmDescriptor, service.getName(), CMONConfiguration.getSingleton());
    hadoopConfig.addProperty("fs.defaultFS", "hdfs://ns1");

    FileSystem fs = mock(FileSystem.class);
    doReturn(fs).when(updater).getFileSystem(
        anyString(), eq(hadoopConfig));
    doReturn(mock(DistributedFileSystem.class)).when(fs).safeGetDistributedFileSystem();

    updater.doWork(hadoopConfig, false);

    verify(updater, times(1)).updateCacheDirectives(any(
        DistributedFileSystem.class), anyString());

    verify(updater, times(1)).updateHdfsPools(any(DistributedFileSystem.class),
        anyString(), anyMap());
  }


  /**
   * Pools are written as entities named service:pool; a second poll with a changed list removes
   * the pool that disappeared and adds the new one.
   */
  @Test
  public void testActiveHdfsCachePoolEntities() throws IOException {
    HdfsCachePoolInfo info1 = new HdfsCachePoolInfo("group1", "owner1", "pool1");
    HdfsCachePoolInfo info2 = new HdfsCachePoolInfo(null, "owner2", "pool2");

    DistributedFileSystem dfs = mock(DistributedFileSystem.class);
    doReturn(ImmutableList.of(info1, info2)).when(dfs).listCachePools();
    // A null nameservice leaves the nameservice segment out of the name, giving "my_hdfs:pool1";
    // the empty map supplies no directive counts.
    updater.updateHdfsPools(dfs, null, ImmutableMap.<String, Long>of());

    List<TimeSeriesEntity> poolTsids = Lists.newArrayList(
        tStore.getTimeSeriesEntityStore().searchAttributes(
            CATEGORY_ATTRIBUTE.toString(), "HDFS_CACHE_POOL"));

    assertEquals(2, poolTsids.size());
    // The search result order is not assumed, so each entity is matched by name and an unexpected
    // name fails the test.
    for (int i = 0; i < 2; i++) {
      if (poolTsids.get(i).getName().equals("my_hdfs:pool1")) {
        // Four attributes are stored, of which group, owner and service are checked here.
        assertEquals(4, poolTsids.get(i).getAttributes().size());
        assertEquals("group1", poolTsids.get(i).getAttributes().get(
            GROUP_NAME_ATTRIBUTE.toString()));
        assertEquals("owner1", poolTsids.get(i).getAttributes().get(
            OWNER_NAME_ATTRIBUTE.toString()));
        assertEquals("my_hdfs", poolTsids.get(i).getAttributes().get(
            SERVICE_NAME_ATTRIBUTE.toString()));
      } else if (poolTsids.get(i).getName().equals("my_hdfs:pool2")) {
        // One attribute fewer than pool1, because info2 was built with a null group.
        assertEquals(3, poolTsids.get(i).getAttributes().size());
      } else {
        fail();
      }
    }

    HdfsCachePoolInfo info3 = new HdfsCachePoolInfo("group3", "owner3", "pool3");

    // Second poll: pool2 is gone and pool3 is new, while pool1 stays.
    doReturn(ImmutableList.of(info1, info3)).when(dfs).listCachePools();
    updater.updateHdfsPools(dfs, null, ImmutableMap.<String, Long>of());
    poolTsids = Lists.newArrayList(tStore.getTimeSeriesEntityStore()
        .searchAttributes(CATEGORY_ATTRIBUTE.toString(), "HDFS_CACHE_POOL"));

    // Two rather than three: pool2 was dropped because the latest listing no longer contains it.
    assertEquals(2, poolTsids.size());
    for (int i = 0; i < 2; i++) {
      assertTrue(poolTsids.get(i).getName().equals("my_hdfs:pool3") ||
          poolTsids.get(i).getName().equals("my_hdfs:pool1"));
    }
  }

  /**
   * A nameservice is inserted between service and pool in the name, "my_hdfs:ns1:pool1", and is
   * also stored as its own attribute.
   */
  @Test
  public void testActiveHdfsCachePoolsWithNameservice() throws IOException {
    HdfsCachePoolInfo info1 = new HdfsCachePoolInfo("group1", "owner1", "pool1");

    DistributedFileSystem dfs = mock(DistributedFileSystem.class);
    doReturn(ImmutableList.of(info1)).when(dfs).listCachePools();
    updater.updateHdfsPools(dfs, "ns1", ImmutableMap.<String, Long>of());

    List<TimeSeriesEntity> poolTsids = Lists.newArrayList(
        tStore.getTimeSeriesEntityStore().searchAttributes(
            CATEGORY_ATTRIBUTE.toString(), "HDFS_CACHE_POOL"));

    assertEquals(1, poolTsids.size());
    assertEquals("my_hdfs:ns1:pool1", poolTsids.get(0).getName());
    assertEquals("ns1", poolTsids.get(0).getAttributes().get(
        NAMESERVICE_NAME_ATTRIBUTE.toString()));
  }

  /**
   * Directives are named service:id; the expired flag and the id are stored as string attributes,
   * and a second poll swaps directive 6 for 7.
   */
  @Test
  public void testActiveHdfsCacheDirectiveEntities() throws IOException {
    // Arguments are id, path, pool, then four longs that testWriteCorrectMetrics shows become
    // cache used, cache needed, files cached and files needed, then the expired flag.
    HdfsCacheDirectiveInfo info1 =
        new HdfsCacheDirectiveInfo(5L, "/path1", "pool1", 10L, 10L, 10L, 10L, true);
    HdfsCacheDirectiveInfo info2 =
        new HdfsCacheDirectiveInfo(6L, "/path2", "pool1", 10L, 10L, 10L, 10L, false);

    DistributedFileSystem dfs = mock(DistributedFileSystem.class);
    doReturn(ImmutableList.of(info1, info2)).when(dfs).listCacheDirectives();
    updater.updateCacheDirectives(dfs, null);

    List<TimeSeriesEntity> directiveTsids = Lists.newArrayList(
        tStore.getTimeSeriesEntityStore().searchAttributes(
            CATEGORY_ATTRIBUTE.toString(), "HDFS_CACHE_DIRECTIVE"));

    assertEquals(2, directiveTsids.size());
    for (int i = 0; i < 2; i++) {
      if (directiveTsids.get(i).getName().equals("my_hdfs:5")) {
        assertEquals(5, directiveTsids.get(i).getAttributes().size());
        assertEquals("my_hdfs",
            directiveTsids.get(i).getAttributes().get(SERVICE_NAME_ATTRIBUTE.toString()));
        assertEquals("/path1",
            directiveTsids.get(i).getAttributes().get(PATH_ATTRIBUTE.toString()));
        // The expired attribute is stored as text, so Boolean.valueOf turns it back into true for
        // info1 and false for info2.
        assertTrue(Boolean.valueOf(directiveTsids.get(i).getAttributes().
            get(EXPIRED_ATTRIBUTE.toString())));
        // The id 5L comes back as the string "5".
        assertEquals("5",
            directiveTsids.get(i).getAttributes().get(CACHE_ID_ATTRIBUTE.toString()));
      } else if (directiveTsids.get(i).getName().equals("my_hdfs:6")) {
        assertFalse(Boolean.valueOf(directiveTsids.get(i).getAttributes().
            get(EXPIRED_ATTRIBUTE.toString())));
      } else {
        fail();
      }
    }
    // info3 replaces info2 in the next listing.
    HdfsCacheDirectiveInfo info3 =
        new HdfsCacheDirectiveInfo(7L, "/path3", "pool1", 10L, 10L, 10L, 10L, true);

    doReturn(ImmutableList.of(info1, info3)).when(dfs).listCacheDirectives();
    updater.updateCacheDirectives(dfs, null);
    directiveTsids = Lists.newArrayList(tStore.getTimeSeriesEntityStore()
        .searchAttributes(CATEGORY_ATTRIBUTE.toString(),
            "HDFS_CACHE_DIRECTIVE"));

    // Still two: directive 6 was pruned once it stopped being listed.
    assertEquals(2, directiveTsids.size());
    for (int i = 0; i < 2; i++) {
      assertTrue(directiveTsids.get(i).getName().equals("my_hdfs:5") ||
          directiveTsids.get(i).getName().equals("my_hdfs:7"));
    }
  }

  /**
   * With nameservice ns1, directive 8 is named "my_hdfs:ns1:8" and carries ns1 as an attribute.
   */
  @Test
  public void testActiveCacheDirectivesWithNameservices() throws IOException {
    HdfsCacheDirectiveInfo info1 =
        new HdfsCacheDirectiveInfo(8L, "/path1", "pool1", 10L, 10L, 10L, 10L, true);

    DistributedFileSystem dfs = mock(DistributedFileSystem.class);
    doReturn(ImmutableList.of(info1)).when(dfs).listCacheDirectives();
    updater.updateCacheDirectives(dfs, "ns1");

    List<TimeSeriesEntity> directiveTsids = Lists.newArrayList(
        tStore.getTimeSeriesEntityStore().searchAttributes(
            CATEGORY_ATTRIBUTE.toString(), "HDFS_CACHE_DIRECTIVE"));

    assertEquals(1, directiveTsids.size());
    assertEquals("my_hdfs:ns1:8", directiveTsids.get(0).getName());
    assertEquals("ns1", directiveTsids.get(0).getAttributes().get(
        NAMESERVICE_NAME_ATTRIBUTE.toString()));
  }

  /**
   * The counts map returned by updateCacheDirectives is fed into updateHdfsPools, so the pool's
   * directive count comes from the directive poll. Pools are polled with a null nameservice here,
   * yet the count of 1 still reaches the pool.
   */
  @Test
  public void testWriteCorrectMetrics() throws IOException {
    // Taken before writing, so the read window of five minutes either side covers the points
    // written below.
    Instant now = Instant.now();

    HdfsCachePoolInfo pool1 = new HdfsCachePoolInfo("group1", "owner1", "pool1");
    HdfsCacheDirectiveInfo directive1 = new HdfsCacheDirectiveInfo(
        9L, "/path1", "pool1", 20L, 40L, 10L, 5L, true);

    DistributedFileSystem dfs = mock(DistributedFileSystem.class);
    doReturn(ImmutableList.of(pool1)).when(dfs).listCachePools();
    doReturn(ImmutableList.of(directive1)).when(dfs).listCacheDirectives();

    // The returned map is the only link between the directive poll and the pool poll.
    Map<String, Long> counts = updater.updateCacheDirectives(dfs, "ns1");
    updater.updateHdfsPools(dfs, null, counts);

    List<TimeSeriesEntity> directiveTsids = Lists.newArrayList(
        tStore.getTimeSeriesEntityStore().searchAttributes(
            CATEGORY_ATTRIBUTE.toString(), "HDFS_CACHE_DIRECTIVE"));
    TimeSeriesEntity directiveTsid = directiveTsids.get(0);

    List<TimeSeriesEntity> poolTsids = Lists.newArrayList(
        tStore.getTimeSeriesEntityStore().searchAttributes(
            CATEGORY_ATTRIBUTE.toString(), "HDFS_CACHE_POOL"));
    TimeSeriesEntity poolTsid = poolTsids.get(0);

    // Reads all five metrics for both entities in one call; the map holds one ReadResult per
    // entity.
    Map<TimeSeriesEntity, ReadResult<MetricEnum>> result = tStore.read(ImmutableList.of(
        directiveTsid, poolTsid), now.minus(Duration.standardMinutes(5)),
        now.plus(Duration.standardMinutes(5)), ImmutableSet.of(
            MetricEnum.NUM_CACHE_DIRECTIVES, MetricEnum.CACHE_NEEDED,
            MetricEnum.CACHE_USED, MetricEnum.FILES_NEEDED, MetricEnum.FILES_CACHED));

    assertEquals(2, result.size());

    ReadResult<MetricEnum> directiveResults = result.get(directiveTsid);
    // All five requested metrics have series for the directive entity.
    assertEquals(5, directiveResults.getResults().size());
    // The directive was built with 20, 40, 10 and 5, which map to CACHE_USED 20, CACHE_NEEDED 40,
    // FILES_CACHED 10 and FILES_NEEDED 5.
    assertEquals(20, directiveResults.getResults().get(MetricEnum.CACHE_USED).get(0).getValue(), 1e-4);
    assertEquals(40, directiveResults.getResults().get(MetricEnum.CACHE_NEEDED).get(0).getValue(), 1e-4);
    assertEquals(5, directiveResults.getResults().get(MetricEnum.FILES_NEEDED).get(0).getValue(), 1e-4);
    assertEquals(10, directiveResults.getResults().get(MetricEnum.FILES_CACHED).get(0).getValue(), 1e-4);

    ReadResult<MetricEnum> poolResults = result.get(poolTsid);
    // The pool also has series for all five metrics.
    assertEquals(5, poolResults.getResults().size());
    // pool1 owns one directive, so the count read back is 1.0.
    assertEquals(1.0, poolResults.getResults().get(MetricEnum.NUM_CACHE_DIRECTIVES).get(0).getValue(), 1e-3);
  }

  /**
   * Builds a spied updater for a two-nameservice federation. Its descriptor reports both
   * nameservices, the federation flag and the mount-table key prefix, and the config maps each
   * nameservice to its own URI. getFileSystem is stubbed per URI, so each nameservice reaches its
   * own mock DistributedFileSystem.
   */
  private HdfsCacheStateUpdater createMockCacheStateUpdater(String ns1,
                                                    String ns2,
                                                    DistributedFileSystem dfs1,
                                                    DistributedFileSystem dfs2,
                                                    FirehoseClientConfiguration
                                                        hadoopConfig) throws IOException {
    // Empty NameNode sets suffice; only the nameservice names are needed to drive one poll per
    // nameservice.
    Map<String, Set<ReadOnlyRoleDescriptor>> nameNodesByNameService =
        Maps.newHashMap();
    nameNodesByNameService.put(ns1, new HashSet<ReadOnlyRoleDescriptor>());
    nameNodesByNameService.put(ns2, new HashSet<ReadOnlyRoleDescriptor>());


    // Spied so these config and nameservice lookups can be stubbed while the base descriptor
    // serves everything else.
    ReadOnlyScmDescriptorPlus descriptor = spy(scmDescriptor);
    doReturn(nameNodesByNameService).when(descriptor).getNameNodesByNameService(
        service);

    FileSystem fs1 = mock(FileSystem.class);
    doReturn(dfs1).when(fs1).safeGetDistributedFileSystem();
    FileSystem fs2 = mock(FileSystem.class);
    doReturn(dfs2).when(fs2).safeGetDistributedFileSystem();

    String dfsURLPrefix = String.format(MOUNTTABLE_ENTRY_FORMAT_PREFIX,
        cluster.getId());

    // Returned when the updater asks for dfs.namenode.mounttable.keys.prefix, so it builds the
    // same keys that are added to the config below.
    doReturn(dfsURLPrefix).when(descriptor).getConfigForService(
        service.getName(), service.getServiceType(),
        service.getServiceVersion(),
        "dfs.namenode.mounttable.keys.prefix");

    // The federation setting reads "true" instead of its default "false".
    doReturn("true").when(descriptor).getConfigForService(service.getName(),
        service.getServiceType(), service.getServiceVersion(),
        "dfs.is_federation",
        Boolean.FALSE.toString());

    // The key prefix plus "ns1" resolves to nameserver1's URI, and prefix plus "ns2" to
    // nameserver2's.
    hadoopConfig.addProperty(dfsURLPrefix + ns1, "hdfs://nameserver1:8101/");
    hadoopConfig.addProperty(dfsURLPrefix + ns2, "hdfs://nameserver2:8101/");

    // Unlike setUp, checkForFederation is not stubbed here, so the real check runs against the
    // stubbed descriptor.
    HdfsCacheStateUpdater cacheStateUpdater = spy(new HdfsCacheStateUpdater(service,
        descriptor, tStore));
    // Matched with eq, so only nameserver1's URI yields fs1 and only nameserver2's yields fs2.
    doReturn(fs1).when(cacheStateUpdater).
        getFileSystem(eq("hdfs://nameserver1:8101/"),
        eq(hadoopConfig));
    doReturn(fs2).when(cacheStateUpdater).
        getFileSystem(eq("hdfs://nameserver2:8101/"),
            eq(hadoopConfig));
    // Returned as the spy so callers can verify which DistributedFileSystem each nameservice was
    // paired with.
    return cacheStateUpdater;
  }
}
