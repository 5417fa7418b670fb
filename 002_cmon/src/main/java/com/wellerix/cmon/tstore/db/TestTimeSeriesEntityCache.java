/*
 * Unit tests for TimeSeriesEntityCache, the in-memory index of time-series entities that sits in
 * front of a store and answers lookups by type and name and searches by attribute value or regex.
 * Each test first creates hosts, disks, clusters, services, roles or directories in the shared
 * rawTStore from TimeSeriesStoreTestBase. It then either builds a fresh cache with initialize(s),
 * which loads what the store already holds, or uses the cache the store itself exposes, which also
 * sees later writes. The tests also check that a child entity inherits attributes from its parent
 * chain (directory to role to service to cluster), and that removal or attribute updates re-index
 * the cache.
 */
package com.wellerix.cmon.tstore.db;

import static com.wellerix.cmon.MonitoringTypes.*;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesStoreTestBase;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesMetadataStore;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests for {@link TimeSeriesEntityCache}
 */
public class TestTimeSeriesEntityCache extends TimeSeriesStoreTestBase {
  private static final String HOST2 = "host2";
  private static final String CLUSTER_TWO_ID = "6";
  private static final String CLUSTER_ONE_ID = "5";
  private static final String ROLE1_FOR_SVC2 = "role1_for_svc2";
  private static final String SERVICE2_SVC_NAME = "service2";
  private static final String ROLE1_FOR_SVC1 = "role1_for_svc1";
  private static final String ROLE2_FOR_SVC1 = "role2_for_svc1";
  private static final String SERVICE_DISPLAY_NAME = "serviceDisplayName";
  private static final String SERVICE1_SVC_NAME = "service1";
  private static final String BAR_ATTRIBUTE_VALUE = "bar_val";
  private static final String FOO_ATTRIBUTE_NAME = "foo_name";

  private static final String SDA1 = "sda1";

  private static final String ETH0 = "eth0";

  private static final String HOST1 = "host1";

  private static final String ETH1 = "eth1";

  private static final String SDB1 = "sdb1";
  
  /**
   * One shared Mockito mock passed to every cache these tests construct, except testNullIterator,
   * which makes its own; no behaviour is stubbed on it, so the cache receives the mock's default
   * return values.
   */
  private static final ReadOnlyScmDescriptorPlus mockDescripor = Mockito.mock(ReadOnlyScmDescriptorPlus.class);

  /**
   * Entities written to the store before a new cache exists must be loaded by initialize and be
   * retrievable by type and name with their attributes intact.
   */
  @Test
  public void testAllTsidsInCache() {
    TimeSeriesStore s = rawTStore;
    TimeSeriesEntity hostEntity = TimeSeriesEntityBuilder.getOrCreateHost(s, HOST1, HOST1,
        TimeSeriesEntityBuilder.NO_RACK_ID, TimeSeriesEntityBuilder.NO_CLUSTER_ID);
    TimeSeriesEntity nicEntity = TimeSeriesEntityBuilder.getOrCreateNetworkInterface(s, ETH0, HOST1);
    TimeSeriesEntity diskEntity = TimeSeriesEntityBuilder.getOrCreateDisk(s, SDA1, false, HOST1);

    // Start the cache.
    TimeSeriesEntityCache tsCache = new TimeSeriesEntityCache(mockDescripor, 1);

    // initialize must run after the entities are created, because it loads whatever the store
    // holds at that moment; entities added to s afterwards would not reach this separately built
    // cache through this call.
    tsCache.initialize(s);

    TimeSeriesEntity entity = tsCache.getTimeSeriesEntity(HOST_ENTITY_TYPE, hostEntity.getName());
    Assert.assertTrue(null != entity);
    Assert.assertEquals(HOST_ENTITY_TYPE, entity.getType());
    Assert.assertEquals(hostEntity.getName(), entity.getName());
    Assert.assertTrue(null != entity.getAttributes());
    // getOrCreateHost with NO_RACK_ID and NO_CLUSTER_ID leaves the host with exactly two
    // attributes, hostId and hostname, both set to HOST1 here.
    Assert.assertEquals(2L, entity.getAttributes().size());
    Assert.assertEquals(HOST1, entity.getAttributes().get(HOST_ID_ATTRIBUTE.toString()));
    Assert.assertEquals(HOST1, entity.getAttributes().get(HOSTNAME_ATTRIBUTE.toString()));

    entity = tsCache.getTimeSeriesEntity(NETWORK_INTERFACE_ENTITY_TYPE, nicEntity.getName());
    Assert.assertTrue(null != entity);
    Assert.assertEquals(NETWORK_INTERFACE_ENTITY_TYPE, entity.getType());
    Assert.assertEquals(nicEntity.getName(), entity.getName());
    Assert.assertTrue(null != entity.getAttributes());

    entity = tsCache.getTimeSeriesEntity(DISK_ENTITY_TYPE, diskEntity.getName());
    Assert.assertTrue(null != entity);
    Assert.assertEquals(DISK_ENTITY_TYPE, entity.getType());
    Assert.assertEquals(diskEntity.getName(), entity.getName());
    Assert.assertTrue(null != entity.getAttributes());
  }

  /**
   * Plain (non-inherited) attributes are indexed per key and value, so a search returns every
   * entity carrying that exact pair, whatever the entity type.
   */
  @Test
  public void testRegularAttributeCache() {
    // Create three entities with the same HOST attribute, only one of which has the foo attribute.
    TimeSeriesStore s = rawTStore;
    s.createTimeSeriesEntity(DIRECTORY_ENTITY_TYPE, HOST1,
        ImmutableMap.of(HOSTNAME_ATTRIBUTE.toString(), HOST1, FOO_ATTRIBUTE_NAME,
            BAR_ATTRIBUTE_VALUE));
    s.createTimeSeriesEntity(NETWORK_INTERFACE_ENTITY_TYPE, ETH0,
        ImmutableMap.of(HOSTNAME_ATTRIBUTE.toString(), HOST1));
    s.createTimeSeriesEntity(DISK_ENTITY_TYPE, SDA1,
        ImmutableMap.of(HOSTNAME_ATTRIBUTE.toString(), HOST1));

    TimeSeriesEntityCache tsCache = new TimeSeriesEntityCache(mockDescripor, 1);
    tsCache.initialize(s);

    UnmodifiableIterator<TimeSeriesEntity> resultIter =
        tsCache.searchAttributes(HOSTNAME_ATTRIBUTE.toString(), HOST1);
    Set<TimeSeriesEntity> resultSet = Sets.newHashSet(resultIter);
    // The directory, NIC and disk all carry hostname=host1, so the set holds 3; collecting into a
    // HashSet counts distinct entities.
    Assert.assertEquals(3, resultSet.size());

    // Only the directory has FOO_ATTRIBUTE_NAME, and its value is bar_val, not host1; matching
    // needs key and value together, so the result is empty.
    resultIter = tsCache.searchAttributes(FOO_ATTRIBUTE_NAME, HOST1);
    resultSet = Sets.newHashSet(resultIter);
    Assert.assertEquals(0, resultSet.size());
  }

  /**
   * A service name search must also find entities that only name a role, because the role links
   * them to its service.
   */
  @Test
  public void testServiceNameAttr() {
    TimeSeriesStore s = rawTStore;
    TimeSeriesEntityBuilder.getOrCreateService(s, SERVICE1_SVC_NAME, SERVICE1_SVC_NAME,
        "IMPALA", 0L);

    TimeSeriesEntityBuilder.getOrCreateService(s, SERVICE2_SVC_NAME, SERVICE2_SVC_NAME,
        "HBASE", 0L);

    TimeSeriesEntityBuilder.getOrCreateRole(s, ROLE1_FOR_SVC1, SERVICE1_SVC_NAME, "IMPALAD",
        "IMPALA", "hostId", "hostName", "roleConfigGroup", "rackId");

    TimeSeriesEntityBuilder.getOrCreateRole(s, ROLE2_FOR_SVC1, SERVICE1_SVC_NAME, "IMPALAD",
        "IMPALA", "hostId", "hostName", "roleConfigGroup", "rackId");

    TimeSeriesEntityBuilder.getOrCreateRole(s, ROLE1_FOR_SVC2, SERVICE2_SVC_NAME, "REGIONSERVER",
        "HBASE", "hostId", "hostName", "roleConfigGroup", "rackId");

    // Here the cache is the store's own entity store rather than a separately initialized one, so
    // entities created through s later in the test show up in searches without another initialize
    // call.
    TimeSeriesEntityCache tsCache = (TimeSeriesEntityCache) rawTStore.getTimeSeriesEntityStore();
    // check that there are three entities - service, and two roles for SERVICE1_SVC_NAME.
    UnmodifiableIterator<TimeSeriesEntity> resultIter =
        tsCache.searchAttributes(SERVICE_NAME_ATTRIBUTE.toString(), SERVICE1_SVC_NAME);
    Set<TimeSeriesEntity> resultSet = Sets.newHashSet(resultIter);
    Assert.assertEquals(3, resultSet.size());

    // Add a new DIRECTORY with roleName = ROLE2_FOR_SVC1
    s.createTimeSeriesEntity(DIRECTORY_ENTITY_TYPE, "dir_for_role2",
        ImmutableMap.of(ROLE_NAME_ATTRIBUTE.toString(), ROLE2_FOR_SVC1));

    // check that there are 4 resources with serviceName = SERVICE1_SVC_NAME.
    resultIter = tsCache.searchAttributes(SERVICE_NAME_ATTRIBUTE.toString(), SERVICE1_SVC_NAME);
    resultSet = Sets.newHashSet(resultIter);
    // The new directory carries only roleName; serviceName=service1 reaches it through
    // ROLE2_FOR_SVC1, giving the service, its two roles and the directory, 4 in all.
    Assert.assertEquals(4, resultSet.size());

    // Add a new DIRECTORY with roleName = ROLE1_FOR_SVC2 (belongs to SERVICE2)
    s.createTimeSeriesEntity(DIRECTORY_ENTITY_TYPE, "dir_for_role2",
        ImmutableMap.of(ROLE_NAME_ATTRIBUTE.toString(), ROLE1_FOR_SVC2));
    // check that there are still 4 resources.
    resultIter = tsCache.searchAttributes(SERVICE_NAME_ATTRIBUTE.toString(), SERVICE1_SVC_NAME);
    resultSet = Sets.newHashSet(resultIter);
    // This directory shares the type and name "dir_for_role2" with the previous one, and its role
    // belongs to service2, so the count for service1 is expected to stay at 4.
    Assert.assertEquals(4, resultSet.size());
  }

  /**
   * clusterId must propagate down two levels, from cluster to service to role, and a third level
   * to a directory that names only a role.
   */
  @Test
  public void testClusterIdAttr() {
    TimeSeriesStore s = rawTStore;
    TimeSeriesEntityBuilder.getOrCreateCluster(s, Long.parseLong(CLUSTER_ONE_ID),
        "ClusterOne One Name", "ClusterOne One", CdhReleases.CDH5_0_0);
    TimeSeriesEntityBuilder.getOrCreateCluster(s, Long.parseLong(CLUSTER_TWO_ID),
        "ClusterOne Two Name", "ClusterOne Two", CdhReleases.CDH5_0_0);

    TimeSeriesEntityBuilder.getOrCreateService(s, SERVICE1_SVC_NAME, "Service One", "HBASE",
        Long.parseLong(CLUSTER_ONE_ID));
    TimeSeriesEntityBuilder.getOrCreateService(s, SERVICE2_SVC_NAME, "Service Two", "IMPALA",
        Long.parseLong(CLUSTER_ONE_ID));
    TimeSeriesEntityBuilder.getOrCreateService(s, "service3", "Service Three", "HDFS",
        Long.parseLong(CLUSTER_TWO_ID));

    s.createTimeSeriesEntity(ROLE_ENTITY_TYPE, ROLE1_FOR_SVC1,
        ImmutableMap.of(ROLE_TYPE_ATTRIBUTE.toString(), "REGIONSERVER",
            SERVICE_TYPE_ATTRIBUTE.toString(), "HBASE", SERVICE_NAME_ATTRIBUTE.toString(),
            SERVICE1_SVC_NAME));

    s.createTimeSeriesEntity(ROLE_ENTITY_TYPE, ROLE2_FOR_SVC1,
        ImmutableMap.of(ROLE_TYPE_ATTRIBUTE.toString(), "IMPALAD",
            SERVICE_TYPE_ATTRIBUTE.toString(), "IMPALA", SERVICE_NAME_ATTRIBUTE.toString(),
            SERVICE1_SVC_NAME));

    s.createTimeSeriesEntity(ROLE_ENTITY_TYPE, ROLE1_FOR_SVC2,
        ImmutableMap.of(ROLE_TYPE_ATTRIBUTE.toString(), "REGIONSERVER",
            SERVICE_TYPE_ATTRIBUTE.toString(), "HBASE", SERVICE_NAME_ATTRIBUTE.toString(),
            SERVICE2_SVC_NAME));

    TimeSeriesEntityCache tsCache = (TimeSeriesEntityCache) rawTStore.getTimeSeriesEntityStore();
    // check that there are six entities - cluster, 2 services and three roles
    // for CLUSTER_ONE_ID.
    UnmodifiableIterator<TimeSeriesEntity> resultIter =
        tsCache.searchAttributes(CLUSTER_ID_ATTRIBUTE.toString(), CLUSTER_ONE_ID);
    Set<TimeSeriesEntity> resultSet = Sets.newHashSet(resultIter);
    // Cluster 5, service1 and service2 (both in cluster 5), and the three roles under those
    // services: 1 + 2 + 3 = 6. Service3 and cluster 6 do not match.
    Assert.assertEquals(6, resultSet.size());

    // Add a new DIRECTORY with roleName = ROLE2_FOR_SVC1
    s.createTimeSeriesEntity(DIRECTORY_ENTITY_TYPE, "dir_for_role2",
        ImmutableMap.of(ROLE_NAME_ATTRIBUTE.toString(), ROLE2_FOR_SVC1));

    // check that there are 7 resources with clusterId = CLUSTER_ONE_ID.
    resultIter = tsCache.searchAttributes(CLUSTER_ID_ATTRIBUTE.toString(), CLUSTER_ONE_ID);
    resultSet = Sets.newHashSet(resultIter);
    // The directory under ROLE2_FOR_SVC1 inherits clusterId 5 via role, then service1, then
    // cluster, raising the count from 6 to 7.
    Assert.assertEquals(7, resultSet.size());

    // Add a new DIRECTORY with roleName = ROLE1_FOR_SVC2
    s.createTimeSeriesEntity(DIRECTORY_ENTITY_TYPE, "dir_for_role2",
        ImmutableMap.of(ROLE_NAME_ATTRIBUTE.toString(), ROLE1_FOR_SVC2));
    // there should still be 7 resources for CLUSTER_ONE_ID
    resultIter = tsCache.searchAttributes(CLUSTER_ID_ATTRIBUTE.toString(), CLUSTER_ONE_ID);
    resultSet = Sets.newHashSet(resultIter);
    // The second directory reuses the type and name "dir_for_role2", and the test expects the
    // cluster 5 total to stay at 7.
    Assert.assertEquals(7, resultSet.size());
  }

  /**
   * Updating attributes through TimeSeriesHelper must re-index the cache, dropping the old value
   * from search results and adding the new one.
   */
  @Test
  public void testUpdateAttributes() {
    TimeSeriesEntity clusterEntity =
        TimeSeriesEntityBuilder.getOrCreateCluster(rawTStore, 1L, "MyAwesomeCluster Name",
            "MyAwesomeCluster", CdhReleases.CDH5_0_0);
    TimeSeriesHelper helper = new TimeSeriesHelper(rawTStore);
    helper.updateAttributesIfNecessary(clusterEntity, ImmutableMap.of(
        VERSION_ATTRIBUTE.toString(), "5",
        CLUSTER_DISPLAY_NAME_ATTRIBUTE.toString(), "MyNewClusterDisplayName"));
    TimeSeriesEntityCache tsCache = (TimeSeriesEntityCache) rawTStore.getTimeSeriesEntityStore();
    UnmodifiableIterator<TimeSeriesEntity> it = tsCache.searchAttributes(
        CLUSTER_DISPLAY_NAME_ATTRIBUTE.toString(), "MyAwesomeCluster");
    // The original display name "MyAwesomeCluster" must no longer match after the update replaced
    // it.
    Assert.assertFalse(it.hasNext());

    it = tsCache.searchAttributes(CLUSTER_DISPLAY_NAME_ATTRIBUTE.toString(),
        "MyNewClusterDisplayName");
    Assert.assertTrue(it.hasNext());
  }

  /**
   * removeFromCache must drop an entity both from type/name lookup and from every attribute index
   * it appeared in, leaving other entities that share values untouched.
   */
  @Test
  public void testRemoveRole() {
    // Create a role and its service.
    TimeSeriesStore s = rawTStore;
    TimeSeriesEntity tsid = s.createTimeSeriesEntity(REGIONSERVER_ENTITY_TYPE, ROLE1_FOR_SVC1,
        ImmutableMap.of(ROLE_TYPE_ATTRIBUTE.toString(), "REGIONSERVER",
            SERVICE_TYPE_ATTRIBUTE.toString(), "HBASE", SERVICE_NAME_ATTRIBUTE.toString(),
            SERVICE1_SVC_NAME));
    s.createTimeSeriesEntity(HBASE_ENTITY_TYPE, SERVICE1_SVC_NAME,
        ImmutableMap.of(SERVICE_DISPLAY_NAME, "Service Two", CLUSTER_ID_ATTRIBUTE.toString(),
            CLUSTER_ONE_ID, SERVICE_NAME_ATTRIBUTE.toString(), SERVICE1_SVC_NAME,
            SERVICE_TYPE_ATTRIBUTE.toString(), "HBASE"));

    // Start the cache.
    TimeSeriesEntityCache tsCache = new TimeSeriesEntityCache(mockDescripor, 1);
    tsCache.initialize(s);

    // Only the cache is changed here; the store still holds the role, and the assertions below
    // check the cache alone.
    tsCache.removeFromCache(tsid);

    // role should not exist in cache.
    TimeSeriesEntity tsidFromGetTsid = tsCache.getTimeSeriesEntity(tsid.getType(), tsid.getName());
    Assert.assertNull(tsidFromGetTsid);

    // search for regionserver type should return no results.
    UnmodifiableIterator<TimeSeriesEntity> iterator =
        tsCache.searchAttributes(ROLE_TYPE_ATTRIBUTE.toString(), "REGIONSERVER");
    Assert.assertFalse(iterator.hasNext());

    // search for service name should only return the service.
    iterator = tsCache.searchAttributes(SERVICE_NAME_ATTRIBUTE.toString(), SERVICE1_SVC_NAME);
    // next() takes the single remaining match, the HBASE service; hasNext then being false proves
    // there was exactly one, so the removed role is gone from the serviceName index.
    iterator.next();
    Assert.assertFalse(iterator.hasNext());

    // search for category=ROLE should not return anything.
    iterator = tsCache.searchAttributes(CATEGORY_ATTRIBUTE.toString(), "ROLE");
    // After removal no entity matches category=ROLE in the cache.
    Assert.assertFalse(iterator.hasNext());
  }

  /**
   * Removing a service must not drop the cluster that shares its clusterId value.
   */
  @Test
  public void testRemoveService() {
    // Create a service and its cluster.
    TimeSeriesStore s = rawTStore;
    TimeSeriesEntity tsid =
        s.createTimeSeriesEntity(HDFS_ENTITY_TYPE, SERVICE1_SVC_NAME, ImmutableMap.of(
            SERVICE_DISPLAY_NAME, "Service Two", CLUSTER_ID_ATTRIBUTE.toString(), CLUSTER_ONE_ID,
            SERVICE_TYPE_ATTRIBUTE.toString(), "HDFS"));
    s.createTimeSeriesEntity(CLUSTER_ENTITY_TYPE, CLUSTER_ONE_ID, ImmutableMap.of(
        "clusterDisplayName", "ClusterOne One",
        CLUSTER_ID_ATTRIBUTE.toString(), CLUSTER_ONE_ID));

    // Start the cache.
    TimeSeriesEntityCache tsCache = new TimeSeriesEntityCache(mockDescripor, 1);
    tsCache.initialize(s);

    tsCache.removeFromCache(tsid);

    // service should not exist in cache.
    TimeSeriesEntity tsidFromGetTsid = tsCache.getTimeSeriesEntity(tsid.getType(), tsid.getName());
    Assert.assertNull(tsidFromGetTsid);

    // search should return no results.
    UnmodifiableIterator<TimeSeriesEntity> iterator =
        tsCache.searchAttributes(SERVICE_NAME_ATTRIBUTE.toString(), SERVICE1_SVC_NAME);
    // The service was the only entity created with serviceName... here none sets it explicitly, so
    // after removal nothing matches service1.
    Assert.assertFalse(iterator.hasNext());

    // cluster should still be found in the search.
    iterator = tsCache.searchAttributes(CLUSTER_ID_ATTRIBUTE.toString(), CLUSTER_ONE_ID);
    // Exactly one match, the cluster, remains for clusterId 5, the value it shared with the
    // removed service.
    iterator.next();
    Assert.assertFalse(iterator.hasNext());
  }

  /**
   * Removing the only cluster leaves nothing indexed under its clusterId.
   */
  @Test
  public void testRemoveCluster() {
    // Create a cluster.
    TimeSeriesStore s = rawTStore;
    TimeSeriesEntity tsid =
        s.createTimeSeriesEntity(CLUSTER_ENTITY_TYPE, CLUSTER_ONE_ID,
            ImmutableMap.of("clusterDisplayName", "ClusterOne One"));

    // Start the cache.
    TimeSeriesEntityCache tsCache = new TimeSeriesEntityCache(mockDescripor, 1);
    tsCache.initialize(s);

    tsCache.removeFromCache(tsid);

    // cluster should not exist in cache.
    TimeSeriesEntity tsidFromGetTsid = tsCache.getTimeSeriesEntity(tsid.getType(), tsid.getName());
    Assert.assertNull(tsidFromGetTsid);

    // search should return no results.
    UnmodifiableIterator<TimeSeriesEntity> iterator =
        tsCache.searchAttributes(CLUSTER_ID_ATTRIBUTE.toString(), CLUSTER_ONE_ID);
    Assert.assertFalse(iterator.hasNext());
  }

  /**
   * A search with no match returns an empty iterator rather than null, so calling next() on it
   * throws NoSuchElementException, as the Iterator contract requires.
   */
  @Test(expected = NoSuchElementException.class)
  public void testNullIterator() {
    // Search for a value that is not in the cache; the returned iterator is empty.
    TimeSeriesStore s = rawTStore;
    TimeSeriesEntityCache tsCache = new TimeSeriesEntityCache(Mockito.mock(ReadOnlyScmDescriptorPlus.class), 1);
    tsCache.initialize(s);
    UnmodifiableIterator<TimeSeriesEntity> resultIter =
        tsCache.searchAttributes(HOSTNAME_ATTRIBUTE.toString(), HOST2);
    // No host2 entity exists in the store, so this iterator is empty.
    resultIter.next();
  }

  /**
   * Display names are inherited by children, and updateAttributeCache followed by removeFromCache
   * must keep those inherited entries in step with the parent.
   */
  @Test
  public void testSearchByDisplayName() {
    TimeSeriesStore s = rawTStore;
    TimeSeriesEntity clusterTsid =
        s.createTimeSeriesEntity(CLUSTER_ENTITY_TYPE, CLUSTER_ONE_ID,
            ImmutableMap.of(CLUSTER_DISPLAY_NAME_ATTRIBUTE.toString(), "clusterName",
                CLUSTER_ID_ATTRIBUTE.toString(), CLUSTER_ONE_ID));
    s.createTimeSeriesEntity(HBASE_ENTITY_TYPE, SERVICE1_SVC_NAME,
        ImmutableMap.of(SERVICE_DISPLAY_NAME_ATTRIBUTE.toString(), SERVICE_DISPLAY_NAME,
            CLUSTER_ID_ATTRIBUTE.toString(), CLUSTER_ONE_ID, SERVICE_NAME_ATTRIBUTE.toString(),
            SERVICE1_SVC_NAME, SERVICE_TYPE_ATTRIBUTE.toString(), "HBASE"));
    s.createTimeSeriesEntity(REGIONSERVER_ENTITY_TYPE, ROLE1_FOR_SVC1,
        ImmutableMap.of(ROLE_TYPE_ATTRIBUTE.toString(), "REGIONSERVER",
            SERVICE_TYPE_ATTRIBUTE.toString(), "HBASE", SERVICE_NAME_ATTRIBUTE.toString(),
            SERVICE1_SVC_NAME));

    TimeSeriesEntityCache tsCache = new TimeSeriesEntityCache(mockDescripor, 1);
    tsCache.initialize(s);
    // Cluster, service and role all carry the cluster display name.
    UnmodifiableIterator<TimeSeriesEntity> resultIter =
        tsCache.searchAttributes(CLUSTER_DISPLAY_NAME_ATTRIBUTE.toString(), "clusterName");
    Set<TimeSeriesEntity> resultSet = Sets.newHashSet(resultIter);
    // The cluster holds clusterName itself; the HBASE service inherits it through clusterId 5, and
    // the role through serviceName service1, giving 3.
    Assert.assertEquals(3, resultSet.size());

    resultIter =
        tsCache.searchAttributes(SERVICE_DISPLAY_NAME_ATTRIBUTE.toString(), SERVICE_DISPLAY_NAME);
    resultSet = Sets.newHashSet(resultIter);
    // Only the service and its role carry the service display name; the cluster is above the
    // service, so it does not inherit it, giving 2.
    Assert.assertEquals(2L, resultSet.size());

    // The concrete entity class depends on the store backend under test, so attributes are
    // replaced directly on whichever of the two known types is in use; the cache is not told until
    // updateAttributeCache runs.
    if (clusterTsid instanceof DbLongLivedTimeSeriesId) {
      DbLongLivedTimeSeriesAttribute attribute = new DbLongLivedTimeSeriesAttribute();
      attribute.setAttributeKey(MonitoringTypes.CLUSTER_DISPLAY_NAME_ATTRIBUTE.toString());
      attribute.setValue("clusterName2");
      ((DbLongLivedTimeSeriesId) clusterTsid).replaceAttributes(
          ImmutableMap.of(MonitoringTypes.CLUSTER_DISPLAY_NAME_ATTRIBUTE.toString(),
              "clusterName2",
              MonitoringTypes.CLUSTER_ID_ATTRIBUTE.toString(), CLUSTER_ONE_ID));
    } else if (clusterTsid instanceof LDBTimeSeriesMetadataStore.LDBTimeSeriesEntityWrapper) {
      ((LDBTimeSeriesMetadataStore.LDBTimeSeriesEntityWrapper) clusterTsid).setAttributes(ImmutableMap.of(
              MonitoringTypes.CLUSTER_DISPLAY_NAME_ATTRIBUTE.toString(),
              "clusterName2",
              MonitoringTypes.CLUSTER_ID_ATTRIBUTE.toString(), CLUSTER_ONE_ID));
    } else {
      // Any other entity class has no way to change attributes in place here, so the test stops
      // rather than run assertions against stale data.
      throw new UnsupportedOperationException("Unsupported entity type");
    }
    // Re-indexes the cluster from its new attributes; the children's inherited display name must
    // follow, which the next two searches check.
    tsCache.updateAttributeCache(clusterTsid);

    resultIter =
        tsCache.searchAttributes(CLUSTER_DISPLAY_NAME_ATTRIBUTE.toString(), "clusterName");
    resultSet = Sets.newHashSet(resultIter);
    // The old name must vanish for all three entities, not only the cluster, so the inherited
    // copies were re-indexed too.
    Assert.assertEquals(0L, resultSet.size());

    resultIter =
        tsCache.searchAttributes(CLUSTER_DISPLAY_NAME_ATTRIBUTE.toString(), "clusterName2");
    resultSet = Sets.newHashSet(resultIter);
    // The same 3 entities (cluster, service and role) now match the new name clusterName2.
    Assert.assertEquals(3L, resultSet.size());

    // Removing the cluster also removes the display name its children inherited from it, so the
    // search that returned 3 now returns 0.
    tsCache.removeFromCache(clusterTsid);
    resultIter =
        tsCache.searchAttributes(CLUSTER_DISPLAY_NAME_ATTRIBUTE.toString(), "clusterName2");
    resultSet = Sets.newHashSet(resultIter);
    Assert.assertEquals(0L, resultSet.size());
  }

  /**
   * Regex search over an attribute runs the pattern against indexed values; the query goes through
   * the store's own entity store, not the local tsCache.
   */
  @Test
  public void testSearchRegEx() {
    TimeSeriesStore s = rawTStore;
    TimeSeriesEntityBuilder.getOrCreateHost(s, HOST1, HOST1, TimeSeriesEntityBuilder.NO_RACK_ID,
        TimeSeriesEntityBuilder.NO_CLUSTER_ID);
    TimeSeriesEntityBuilder.getOrCreateDisk(s, SDA1, false, HOST1);
    TimeSeriesEntityBuilder.getOrCreateDisk(s, SDB1, false, HOST1);
    TimeSeriesEntityBuilder.getOrCreateNetworkInterface(s, ETH0, HOST1);
    TimeSeriesEntityBuilder.getOrCreateNetworkInterface(s, ETH1, HOST1);
    TimeSeriesEntityBuilder.getOrCreateHost(s, HOST2, HOST2, TimeSeriesEntityBuilder.NO_RACK_ID,
        TimeSeriesEntityBuilder.NO_CLUSTER_ID);
    TimeSeriesEntityBuilder.getOrCreateDisk(s, SDA1, false, HOST2);
    TimeSeriesEntityBuilder.getOrCreateDisk(s, SDB1, false, HOST2);
    TimeSeriesEntityBuilder.getOrCreateNetworkInterface(s, ETH0, HOST2);
    TimeSeriesEntityBuilder.getOrCreateNetworkInterface(s, ETH1, HOST2);

    TimeSeriesEntityCache tsCache = new TimeSeriesEntityCache(mockDescripor, 1);
    tsCache.initialize(s);

    UnmodifiableIterator<TimeSeriesEntity> resultIter =
        s.getTimeSeriesEntityStore().searchAttributesByRegEx(HOSTNAME_ATTRIBUTE.toString(),
            Pattern.compile("host\\d"));
    Set<TimeSeriesEntity> resultSet = Sets.newHashSet(resultIter);
    // Each of the two hosts contributes itself, two disks and two NICs, all carrying its hostname:
    // 2 × (1 + 2 + 2) = 10; "host\d" matches both host1 and host2.
    Assert.assertEquals(10L, resultSet.size());

    Iterator<TimeSeriesEntity> iter = resultSet.iterator();
    boolean foundHost1 = false;
    boolean foundHost2 = false;
    // The count alone could be met by duplicates of one host, so the loop confirms that both host
    // entities themselves are among the results.
    while (iter.hasNext()) {
      TimeSeriesEntity tsid = iter.next();
      if (tsid.getName().equals(HOST1)) {
        foundHost1 = true;
      } else if (tsid.getName().equals(HOST2)) {
        foundHost2 = true;
      }
    }
    Assert.assertTrue(foundHost1);
    Assert.assertTrue(foundHost2);

    // test a case insensitive regex search on device
    resultIter =
        s.getTimeSeriesEntityStore().searchAttributesByRegEx(DEVICE_ATTRIBUTE.toString(),
            Pattern.compile("sd[a-z]\\d", Pattern.CASE_INSENSITIVE));
    resultSet = Sets.newHashSet(resultIter);
    // sd[a-z]\d matches sda1 and sdb1 on each of the two hosts, giving 4; the NIC names eth0 and
    // eth1 do not match, and CASE_INSENSITIVE would also accept upper-case device names.
    Assert.assertEquals(4L, resultSet.size());
  }

  /**
   * Regex search on hostId must throw IllegalStateException, even though the same pattern works on
   * hostname in testSearchRegEx.
   */
  @Test(expected = IllegalStateException.class)
  public void testInvalidRegExSearch() {
    TimeSeriesStore s = rawTStore;
    TimeSeriesEntityBuilder.getOrCreateHost(s, HOST1, HOST1, TimeSeriesEntityBuilder.NO_RACK_ID,
        TimeSeriesEntityBuilder.NO_CLUSTER_ID);
    TimeSeriesEntityBuilder.getOrCreateDisk(s, SDA1, false, HOST1);
    TimeSeriesEntityBuilder.getOrCreateDisk(s, SDB1, false, HOST1);
    TimeSeriesEntityBuilder.getOrCreateNetworkInterface(s, ETH0, HOST1);
    TimeSeriesEntityBuilder.getOrCreateNetworkInterface(s, ETH1, HOST1);
    TimeSeriesEntityBuilder.getOrCreateHost(s, HOST2, HOST2, TimeSeriesEntityBuilder.NO_RACK_ID,
        TimeSeriesEntityBuilder.NO_CLUSTER_ID);
    TimeSeriesEntityBuilder.getOrCreateDisk(s, SDA1, false, HOST2);
    TimeSeriesEntityBuilder.getOrCreateDisk(s, SDB1, false, HOST2);
    TimeSeriesEntityBuilder.getOrCreateNetworkInterface(s, ETH0, HOST2);
    TimeSeriesEntityBuilder.getOrCreateNetworkInterface(s, ETH1, HOST2);

    TimeSeriesEntityCache tsCache = new TimeSeriesEntityCache(mockDescripor, 1);
    tsCache.initialize(s);

    // Search for hostId with "host\d". Regex search is not supported on hostId, so this should fail.
    s.getTimeSeriesEntityStore().searchAttributesByRegEx(HOST_ID_ATTRIBUTE.toString(),
        Pattern.compile("host\\d"));
  }

  /**
   * getDenormalizedAttributes returns an entity's own attributes merged with those inherited from
   * its parents.
   */
  @Test
  public void testGetDenormalizedAttributes() {
    TimeSeriesStore s = rawTStore;
    TimeSeriesEntityBuilder.getOrCreateHost(s, HOST1, HOST1, TimeSeriesEntityBuilder.NO_RACK_ID,
        TimeSeriesEntityBuilder.NO_CLUSTER_ID);
    TimeSeriesEntity diskEntity = TimeSeriesEntityBuilder.getOrCreateDisk(s, SDA1, false, HOST1);
    TimeSeriesEntity poolEntity = TimeSeriesEntityBuilder.getOrCreateYarnPool(s, "yarn-1", "fifo", "root.default");

    TimeSeriesEntityCache tsCache = new TimeSeriesEntityCache(mockDescripor, 1);
    tsCache.initialize(s);

    Map<String, String> attributes = tsCache.getDenormalizedAttributes(diskEntity);
    // The disk's merged map has 4 entries and includes hostname from its host.
    Assert.assertEquals(4, attributes.size());
    Assert.assertNotNull(attributes.get(MonitoringTypes.HOSTNAME_ATTRIBUTE.toString()));

    attributes = tsCache.getDenormalizedAttributes(poolEntity);
    // The pool's map also has 4 entries; the test expects both queueName and poolName to be set to
    // the "root.default" value passed to getOrCreateYarnPool.
    Assert.assertEquals(4, attributes.size());
    Assert.assertEquals("root.default", attributes.get(MonitoringTypes.QUEUE_NAME_ATTRIBUTE.toString()));
    Assert.assertEquals("root.default", attributes.get(MonitoringTypes.POOL_NAME_ATTRIBUTE.toString()));
  }

  /**
   * After a parent's attributes change and the cache refreshes, each descendant's denormalized map
   * must show the new value, across one level (service to role) and two (cluster to role).
   */
  @Test
  public void testUpdateDenormalizedCache() {
    TimeSeriesEntity clusterEntity =
        TimeSeriesEntityBuilder.getOrCreateCluster(rawTStore, 1L, "MyAwesomeCluster Name",
            "MyAwesomeCluster", CdhReleases.CDH5_0_0);

    TimeSeriesEntity serviceEntity =
        TimeSeriesEntityBuilder.getOrCreateService(rawTStore, "hbase-1", "hbase-1", "HBASE", 1L);

    TimeSeriesEntity roleEntity =
        TimeSeriesEntityBuilder.getOrCreateRole(rawTStore, "role", "hbase-1", "REGIONSERVER",
            "HBASE", "hostY", "hostY", "roleConfigGroup", "/default");

    String newHBaseDisplayName = "MyNewHBaseDisplayName";
    TimeSeriesHelper helper = new TimeSeriesHelper(rawTStore);

    helper.updateAttributesIfNecessary(serviceEntity,
        ImmutableMap.of(SERVICE_DISPLAY_NAME_ATTRIBUTE.toString(), newHBaseDisplayName));

    TimeSeriesEntityCache cache = (TimeSeriesEntityCache) rawTStore.getTimeSeriesEntityStore();

    // run() forces the refresh explicitly, so the check does not depend on when a background
    // refresh would next happen.
    cache.run(); // Force a refresh
    Map<String, String> attributes = cache.getDenormalizedAttributes(roleEntity);
    Assert.assertEquals(newHBaseDisplayName,
        attributes.get(SERVICE_DISPLAY_NAME_ATTRIBUTE.toString()));

    String newClusterDisplayName = "MyNewCacheDisplayName";
    helper.updateAttributesIfNecessary(
        clusterEntity,
        ImmutableMap.of(CLUSTER_DISPLAY_NAME_ATTRIBUTE.toString(), newClusterDisplayName));

    cache.run(); // Force a refresh
    attributes = cache.getDenormalizedAttributes(roleEntity);
    Assert.assertEquals(newClusterDisplayName,
        attributes.get(CLUSTER_DISPLAY_NAME_ATTRIBUTE.toString()));

    // The service, a direct child of the cluster, must also see the new cluster display name after
    // the same refresh.
    attributes = cache.getDenormalizedAttributes(serviceEntity);
    Assert.assertEquals(newClusterDisplayName,
        attributes.get(CLUSTER_DISPLAY_NAME_ATTRIBUTE.toString()));
  }

  /**
   * Deleting an entity through the store must remove the parent attributes it had inherited from
   * its cached denormalized map.
   */
  @Test
  public void testDeleteWithDenormalizedAttributes() {
    // Deleting an entity removes its denormalized parent attributes from the cache.
    TimeSeriesEntityBuilder.getOrCreateCluster(rawTStore, 1L, "MyAwesomeCluster Name",
        "MyAwesomeCluster", CdhReleases.CDH5_0_0);

    // Create a service, so all of the cluster attributes will be there
    // denormalized.
    TimeSeriesEntity hbaseEntity =
        TimeSeriesEntityBuilder.getOrCreateService(rawTStore, "hbase-1", "MyAwesomeHBASE-1",
            "HBASE", 1L);

    TimeSeriesEntityCache cache = (TimeSeriesEntityCache) rawTStore.getTimeSeriesEntityStore();
    Map<String, String> attributes = cache.getDenormalizedAttributes(hbaseEntity);
    // The service's own attributes plus those inherited from cluster 1 make 7 entries.
    Assert.assertEquals(7, attributes.size());

    rawTStore.deleteTimeSeriesEntity(hbaseEntity);

    // The cluster attributes should have been removed.
    attributes = cache.getDenormalizedAttributes(hbaseEntity);
    // After deletion only 4 entries remain, so 3 inherited cluster attributes were dropped.
    Assert.assertEquals(4, attributes.size());
  }

  /**
   * When a directory's parents disagree, or when the directory sets a value itself, its own
   * attributes must decide the result.
   */
  @Test
  public void testConflictingParentAttributes() {
    TimeSeriesHelper helper = new TimeSeriesHelper(rawTStore);
    TimeSeriesEntityCache cache = (TimeSeriesEntityCache) rawTStore.getTimeSeriesEntityStore();
    // In this code the role attributes should take priority over the hbase attributes. The test
    // verifies that updates to the parents don't change the values

    TimeSeriesEntityBuilder.getOrCreateCluster(rawTStore, 1L, "MyAwesomeCluster Name",
        "MyAwesomeCluster", CdhReleases.CDH5_0_0);

    // Create a service, so all of the cluster attributes will be there
    // denormalized.
    TimeSeriesEntity hbaseEntity =
        TimeSeriesEntityBuilder.getOrCreateService(rawTStore, "hbase-1", "MyAwesomeHBASE-1",
            "HBASE", 1L);

    // Set HBASE service attributes slightly differently
    helper.updateAttributesIfNecessary(hbaseEntity, ImmutableMap.of("clusterId", "1",
            SERVICE_DISPLAY_NAME_ATTRIBUTE.toString(), "MyAwesomeHBASE",
            MonitoringTypes.SERVICE_TYPE_ATTRIBUTE.toString(), "HBASE",
            CLUSTER_DISPLAY_NAME_ATTRIBUTE.toString(), "myConflictingName"));
    // This role entity declares serviceType HDFS while naming the HBASE service hbase-1, so its
    // parents give conflicting service types.
    rawTStore.createTimeSeriesEntity(DATANODE_ENTITY_TYPE, "role",
        ImmutableMap.of("hostId", "hostY",
            "roleType", "DATANODE",
            "serviceName", "hbase-1",
            "rackId", "/default",
            "serviceType", "HDFS"));

    // Create a directory with a role parent role entity
    TimeSeriesEntity directoryTsid = TimeSeriesEntityBuilder.getOrCreateRoleDirectory(rawTStore,
            "/path", "role");

    Map<String, String> attributes =
        cache.getDenormalizedAttributes(directoryTsid);

    // The directory gets no service type from its parents.
    Assert.assertNull(attributes.get(SERVICE_TYPE_ATTRIBUTE.toString()));

    // Setting serviceType on the directory itself makes its own value win over anything its
    // parents supply.
    helper.updateAttributesIfNecessary(directoryTsid, ImmutableMap
            .of("roleName", "role", "roleType", "REGIONSERVER", "serviceType", "myServiceType",
                    "path", "/path"));
    attributes = cache.getDenormalizedAttributes(directoryTsid);
    // The values provided are used.
    Assert.assertEquals("myServiceType", attributes.get(SERVICE_TYPE_ATTRIBUTE.toString()));
  }

  /**
   * Inheritance must also work when parents are created after the children that point to them; a
   * refresh links them afterwards.
   */
  @Test
  public void testParentsCreatedAfterChildren() {
    // Role shows up before backing parents.
    TimeSeriesEntity roleTsid =
        rawTStore.createTimeSeriesEntity(REGIONSERVER_ENTITY_TYPE, "role",
            ImmutableMap.of("hostId", "hostY",
                "roleType", "REGIONSERVER",
                "serviceType", "HBASE",
                "serviceName", "hbase-1",
                "rackId", "/default"));

    TimeSeriesEntity hbaseTsid =
        rawTStore.createTimeSeriesEntity(HBASE_ENTITY_TYPE, "hbase-1",
            ImmutableMap.of("clusterId", "1", "serviceName", "hbase-1",
                SERVICE_DISPLAY_NAME_ATTRIBUTE.toString(), "MyAwesomeHBASE",
                MonitoringTypes.SERVICE_TYPE_ATTRIBUTE.toString(), "HBASE"));

    rawTStore.createTimeSeriesEntity(CLUSTER_ENTITY_TYPE, "1", ImmutableMap.of("clusterId", "1",
        CLUSTER_DISPLAY_NAME_ATTRIBUTE.toString(), "MyAwesomeCluster",
        MonitoringTypes.VERSION_ATTRIBUTE.toString(), "5"));

    TimeSeriesEntityCache cache = (TimeSeriesEntityCache) rawTStore.getTimeSeriesEntityStore();
    // run() refreshes the cache so the role and service, created before their parents, gain the
    // cluster's and service's attributes.
    cache.run();
    Map<String, String> attributes = cache.getDenormalizedAttributes(roleTsid);
    Assert.assertEquals("MyAwesomeCluster", attributes.get(CLUSTER_DISPLAY_NAME_ATTRIBUTE.toString()));

    attributes = cache.getDenormalizedAttributes(hbaseTsid);
    Assert.assertEquals("MyAwesomeCluster", attributes.get(CLUSTER_DISPLAY_NAME_ATTRIBUTE.toString()));

    UnmodifiableIterator<TimeSeriesEntity> resultIter =
        cache.searchAttributes(MonitoringTypes.CLUSTER_DISPLAY_NAME_ATTRIBUTE.toString(),
            "MyAwesomeCluster");
    Set<TimeSeriesEntity> resultSet = Sets.newHashSet(resultIter);
    // The cluster, the HBASE service and the role all carry MyAwesomeCluster after the refresh,
    // giving 3.
    Assert.assertEquals(3, resultSet.size());

    resultIter =
        cache.searchAttributes(MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString(),
            "hbase-1");
    // Both the role and the service set serviceName hbase-1, so 2 match.
    resultSet = Sets.newHashSet(resultIter);
    // The role and the service.
    Assert.assertEquals(2, resultSet.size());
  }
}
