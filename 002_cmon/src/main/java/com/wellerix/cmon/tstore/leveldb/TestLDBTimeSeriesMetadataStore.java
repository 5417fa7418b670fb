/*
 * Tests an entity metadata store that keeps its records under a temporary directory, covering
 * creating, looking up, searching, replacing attributes of, renaming and deleting time-series
 * entities. The @Before method gives each test a fresh directory and store, and the @After method
 * closes the store and deletes the directory, so tests share no records. Persistence tests call
 * resetMetadataStore, which closes the store and builds a new one with a new cache over the same
 * directory, so later lookups go through a freshly opened store. A few tests reach into the
 * store's raw db field to delete or insert records by key, then reopen the store to check how it
 * copes.
 */
package com.wellerix.cmon.tstore.leveldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.ldb.LDBTimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.db.TimeSeriesEntityCache;
import com.wellerix.enterprise.AvroUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestLDBTimeSeriesMetadataStore {
  /**
   * Upper bound for each Future.get in concurrentEntityCreation, so a hung worker fails the test
   * with TimeoutException instead of blocking it forever.
   */
  private static final long TIMEOUT_MINUTES = 1;

  /**
   * Replaced by resetMetadataStore, and set to null there if rebuilding fails, which is why
   * cleanup checks for null before closing.
   */
  private LDBTimeSeriesMetadataStore mdStore;
  /**
   * One directory per test, kept across resets within that test so a reopened store sees earlier
   * writes, and deleted in cleanup.
   */
  private File baseLdbDirectory;

  @BeforeClass
  public static void beforeClass() {
    // initialize TimeSeriesType first
    MonitoringTypes.touch();
  }

  /**
   * Each test starts from an empty directory, which is what lets testEntityIdIncreasing expect the
   * first id to be 1.
   */
  @Before
  public void setupMetadataStore() throws IOException {
    baseLdbDirectory = Files.createTempDir();
    mdStore = createMetadataStore();
  }

  @After
  public void cleanupMetadataStore() throws IOException {
    // mdStore is null only after a failed reset, which already closed the old store, so closing
    // here would act on a store that is already closed.
    if (mdStore != null) {
      mdStore.close();
    }
    // Runs even when mdStore is null, so a failed reset still leaves no directory behind.
    FileUtils.deleteDirectory(baseLdbDirectory);
  }

  /**
   * Used by both setup and reset, so every store the tests touch is built the same way: same
   * directory, a cache over a mocked descriptor with the argument 1, and initializeCache called
   * before it is handed back.
   */
  private LDBTimeSeriesMetadataStore createMetadataStore() throws IOException {
    LDBTimeSeriesMetadataStore mdStore = new LDBTimeSeriesMetadataStore(
        baseLdbDirectory.getAbsolutePath(),
        new TimeSeriesEntityCache(mock(ReadOnlyScmDescriptorPlus.class), 1));
    mdStore.initializeCache();
    return mdStore;
  }

  /**
   * Comparing toString as well as equals also catches fields that equals may ignore.
   */
  @Test
  public void testCreateEntity() throws IOException {
    String ENTITY_NAME = "my host";
    final TimeSeriesEntity entity = mdStore.createTimeSeriesEntity(
        MonitoringTypes.HOST_ENTITY_TYPE, ENTITY_NAME, ImmutableMap.of("ip", "1.2.3.4"));
    assertEquals(ENTITY_NAME, entity.getName());

    final TimeSeriesEntity lookedUp = mdStore.lookupTimeSeriesEntity(
        MonitoringTypes.HOST_ENTITY_TYPE, ENTITY_NAME);
    assertEquals(entity, lookedUp);
    assertEquals(entity.toString(), lookedUp.toString());
  }

  @Test
  public void testReplaceTimeSeriesEntityAttributes() throws IOException {
    createAndTestAttributeChanges(MonitoringTypes.NAMENODE_ENTITY_TYPE, "roleX");
  }

  /**
   * Reopens the store after all the replacements and renames in the helper, then expects the same
   * entity under the original type and name, so those changes must have been written out, not only
   * cached.
   */
  @Test
  public void testReplaceTimeSeriesEntityAttributesPersisted() throws IOException {
    TimeSeriesEntity entity = createAndTestAttributeChanges(MonitoringTypes
        .NAMENODE_ENTITY_TYPE, "roleX");
    resetMetadataStore();
    assertEquals(entity, mdStore.lookupTimeSeriesEntity(
        MonitoringTypes.NAMENODE_ENTITY_TYPE, "roleX"));
  }

  /**
   * Drives one entity through three attribute replacements and two renames, asserting the entity's
   * state after each step, and returns it looked up under its original name. Lookups keep using
   * the type argument given at creation, even after the entity reports a different type.
   */
  TimeSeriesEntity createAndTestAttributeChanges(TimeSeriesEntityType type, String name) {
    final TimeSeriesEntity entity = mdStore.createTimeSeriesEntity(
        type, name,
        ImmutableMap.of(
            "host", "hostX",
            "roleType", "NAMENODE",
            "serviceType", "HDFS"));
    assertNotNull(entity);
    // Later steps cast looked-up entities to this wrapper class to read getCategory, so a
    // different returned class would fail there with ClassCastException.
    assertTrue(entity instanceof LDBTimeSeriesMetadataStore.LDBTimeSeriesEntityWrapper);
    TimeSeriesEntity lookedUp = mdStore.lookupTimeSeriesEntity(type, name);
    assertNotNull(lookedUp);
    assertEquals(entity, lookedUp);

    // Switching roleType from NAMENODE to DATANODE is what the following asserts key on: the
    // entity's type must become DATANODE_ENTITY_TYPE and its category that type's legacy ordinal.
    mdStore.replaceTimeSeriesEntityAttributes(
        entity.getType(),
        entity.getName(),
        ImmutableMap.of(
            "host", "hostX-2",
            "roleType", "DATANODE",
            "serviceType", "HDFS"));
    TimeSeriesEntity entity2 = mdStore.lookupTimeSeriesEntity(type, name);
    assertNotNull(entity2);
    // The lookup just above used the creation type (NAMENODE here), yet the entity must report
    // DATANODE, so lookup by the old type still has to find it.
    assertEquals(MonitoringTypes.DATANODE_ENTITY_TYPE, entity2.getType());
    assertEquals(
        MonitoringTypes.DATANODE_ENTITY_TYPE.getLegacyCategoryOrdinal(),
        new Integer(((LDBTimeSeriesMetadataStore.LDBTimeSeriesEntityWrapper) entity2).getCategory()));
    assertEquals(name, entity2.getName());
    assertNotNull(entity2.getAttributes());
    // Three keys in, three keys out: the new map replaces the old values, it is not appended to
    // them.
    assertEquals(3, entity2.getAttributes().size());
    assertEquals("hostX-2", entity2.getAttributes().get("host"));
    assertEquals("DATANODE", entity2.getAttributes().get("roleType"));
    assertEquals("HDFS", entity2.getAttributes().get("serviceType"));

    // Same three attributes plus newAttr, so the count grows from 3 to 4.
    mdStore.replaceTimeSeriesEntityAttributes(
        entity2.getType(),
        name,
        ImmutableMap.of(
            "host", "hostX-2",
            "roleType", "DATANODE",
            "serviceType", "HDFS",
            "newAttr", "VALUE3"));
    TimeSeriesEntity entity3 = mdStore.lookupTimeSeriesEntity(type, name);
    assertNotNull(entity3);
    assertEquals(MonitoringTypes.DATANODE_ENTITY_TYPE, entity3.getType());
    assertEquals(
        MonitoringTypes.DATANODE_ENTITY_TYPE.getLegacyCategoryOrdinal(),
        new Integer(((LDBTimeSeriesMetadataStore.LDBTimeSeriesEntityWrapper) entity3).getCategory()));
    assertEquals(name, entity3.getName());
    assertNotNull(entity3.getAttributes());
    assertEquals(4, entity3.getAttributes().size());
    assertEquals("hostX-2", entity3.getAttributes().get("host"));
    assertEquals("DATANODE", entity3.getAttributes().get("roleType"));
    assertEquals("HDFS", entity3.getAttributes().get("serviceType"));
    assertEquals("VALUE3", entity3.getAttributes().get("newAttr"));

    // Drops host and newAttr and adds anotherNewAttr, so 4 entries become 3; this shows that keys
    // missing from the new map are removed, not kept.
    mdStore.replaceTimeSeriesEntityAttributes(
        entity3.getType(),
        name,
        ImmutableMap.of(
            "anotherNewAttr", "VALUE10",
            "roleType", "DATANODE",
            "serviceType", "HDFS"));
    TimeSeriesEntity entity4 = mdStore.lookupTimeSeriesEntity(type, name);
    assertNotNull(entity4);
    assertEquals(MonitoringTypes.DATANODE_ENTITY_TYPE, entity4.getType());
    assertEquals(
        MonitoringTypes.DATANODE_ENTITY_TYPE.getLegacyCategoryOrdinal(),
        new Integer(((LDBTimeSeriesMetadataStore.LDBTimeSeriesEntityWrapper) entity4).getCategory()));
    assertEquals(name, entity4.getName());
    assertNotNull(entity4.getAttributes());
    assertEquals(3, entity4.getAttributes().size());
    assertEquals("VALUE10", entity4.getAttributes().get("anotherNewAttr"));

    // After the rename the old name must resolve to null and the new name to an entity with the
    // same id and attributes, so renaming keeps identity.
    mdStore.renameTimeSeriesEntity(entity4, "newName");
    TimeSeriesEntity entity5 = mdStore.lookupTimeSeriesEntity(type, name);
    assertNull(entity5);
    TimeSeriesEntity entity6 = mdStore.lookupTimeSeriesEntity(type, "newName");
    assertNotNull(entity6);
    assertEquals(MonitoringTypes.DATANODE_ENTITY_TYPE, entity6.getType());
    assertEquals(
        MonitoringTypes.DATANODE_ENTITY_TYPE.getLegacyCategoryOrdinal(),
        new Integer(((LDBTimeSeriesMetadataStore.LDBTimeSeriesEntityWrapper) entity6).getCategory()));
    assertEquals("newName", entity6.getName());
    assertEquals(entity4.getId(), entity6.getId());
    assertNotNull(entity6.getAttributes());
    assertEquals(3, entity6.getAttributes().size());
    assertEquals("VALUE10", entity6.getAttributes().get("anotherNewAttr"));

    // bring it back to the original name for the benefit of the caller
    mdStore.renameTimeSeriesEntity(entity6, name);
    return mdStore.lookupTimeSeriesEntity(type, name);
  }

  /**
   * Round one has ten threads create the same name and expects every result to equal the first.
   * Round two uses a distinct name per thread and expects distinct ids.
   */
  @Test
  public void testConcurrentTimeSeriesEntityCreation()
      throws InterruptedException, ExecutionException, TimeoutException {
    List<TimeSeriesEntity> results = concurrentEntityCreation(false);
    TimeSeriesEntity tsid = results.get(0);
    for (TimeSeriesEntity result : results) {
      // Only one TimeSeriesEntity
      assertEquals(tsid, result);
    }

    results = concurrentEntityCreation(true);
    // Keyed by id, so any two results sharing an id collapse into one entry and the sizes below
    // differ, for example 9 against 10.
    Map<Long, TimeSeriesEntity> id2results = Maps.newHashMap();
    for (TimeSeriesEntity result : results) {
      id2results.put(result.getId(), result);
    }
    assertEquals(results.size(), id2results.size());
  }

  /**
   * Submits one creator task per pool thread, waits for all of them and returns every non-null
   * result. The size assertion at the end makes a null or missing result fail the test.
   */
  private List<TimeSeriesEntity> concurrentEntityCreation(final boolean useDifferentEntityNames) throws
      InterruptedException, ExecutionException, TimeoutException {
    int numThreads = 10;

    // Synchronized because the ten workers append to this list at the same time.
    final List<TimeSeriesEntity> resultSet = Collections.synchronizedList(
        new ArrayList<TimeSeriesEntity>(numThreads));
    final String name = "roleX";

    final LDBTimeSeriesMetadataStore s = mdStore;
    Runnable timeSeriesEntityCreator = new Runnable() {
      @Override
      public void run() {
        // A fixed pool starts a new thread for each task submitted while it has fewer threads than
        // its size, so ten tasks run on ten threads and the suffix gives ten distinct names, e.g.
        // "roleX" followed by each thread id.
        final String NAME = useDifferentEntityNames
            ? name + Long.toString(Thread.currentThread().getId())
            : name;

        TimeSeriesEntity result = s.createTimeSeriesEntity(MonitoringTypes.NAMENODE_ENTITY_TYPE, NAME,
            ImmutableMap.of("roleType", "NAMENODE",
                "serviceType", "HDFS"));
        // A null result is dropped here and then shows up as a short list at the size check.
        if (result != null) {
          resultSet.add(result);
        }
      }
    };

    ExecutorService executor = Executors.newFixedThreadPool(numThreads);
    List<Future<?>> futures = Lists.newArrayListWithCapacity(numThreads);
    for (int i = 0; i < numThreads; i++) {
      futures.add(executor.submit(timeSeriesEntityCreator));
    }

    // get waits for every task and rethrows a worker's exception as ExecutionException, so a
    // failing create fails the test.
    for (Future<?> f : futures) {
      f.get(TIMEOUT_MINUTES, TimeUnit.MINUTES);
    }

    assertEquals(numThreads, resultSet.size());

    return resultSet;
  }

  /**
   * Creates three entities, each carrying one attribute. The host is outside both searched
   * categories, so each two-category search expects only the disk and the interface, and every
   * returned entity must carry its single attribute.
   */
  @Test
  public void testFetchingAttributes() throws IOException {
    mdStore.createTimeSeriesEntity(MonitoringTypes.HOST_ENTITY_TYPE, "host1",
        ImmutableMap.of("hostName", "host1"));
    mdStore.createTimeSeriesEntity(MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE, "eth0",
        ImmutableMap.of("hostName", "host1"));
    mdStore.createTimeSeriesEntity(MonitoringTypes.DISK_ENTITY_TYPE, "sda1",
        ImmutableMap.of("hostName", "host1"));

    // Test the multi category fetch
    List<TimeSeriesEntity> tsIds = mdStore.searchTimeSeriesEntities(
        ImmutableList.of(MonitoringTypes.DISK_ENTITY_TYPE.getCategory(),
            MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE.getCategory()),
        ImmutableMap.<String, String>of(), 10);
    assertEquals("Only two TimeSeriesGroupIds", 2, tsIds.size());
    for (TimeSeriesEntity tsId : tsIds) {
      assertEquals(1, tsId.getAttributes().size());
    }

    // Same search with a hostName filter that all three entities match, so the category list, not
    // the filter, is what limits the result to two.
    tsIds = mdStore.searchTimeSeriesEntities(
        ImmutableList.of(MonitoringTypes.DISK_ENTITY_TYPE.getCategory(),
            MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE.getCategory()),
        ImmutableMap.of("hostName", "host1"), 10);
    assertEquals("Only two TimeSeriesGroupIds", 2, tsIds.size());
    for (TimeSeriesEntity tsId : tsIds) {
      assertEquals(1, tsId.getAttributes().size());
    }

    // Test the single category fetch

    tsIds = mdStore.searchTimeSeriesEntities(MonitoringTypes.DISK_ENTITY_TYPE.getCategory(),
        ImmutableMap.<String, String>of(), 10);
    assertEquals("Only one TimeSeriesGroupId", 1, tsIds.size());
    for (TimeSeriesEntity tsId : tsIds) {
      assertEquals(1, tsId.getAttributes().size());
    }

    tsIds = mdStore.searchTimeSeriesEntities(
        MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE.getCategory(),
        ImmutableMap.of("hostName", "host1"), 10);
    assertEquals("Only one TimeSeriesGroupId", 1, tsIds.size());
    for (TimeSeriesEntity tsId : tsIds) {
      assertEquals(1, tsId.getAttributes().size());
    }

    // now get it by name
    TimeSeriesEntity tsId = mdStore.lookupTimeSeriesEntity(
        MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE, "eth0");
    assertEquals(1, tsId.getAttributes().size());
  }

  /**
   * Two NAMENODE entities and one DATANODE entity all fall under the ROLE category; the host does
   * not, which is why the empty-filter search expects 3, not 4.
   */
  @Test
  public void testTimeSeriesIdLookup() throws IOException {
    mdStore.createTimeSeriesEntity(MonitoringTypes.NAMENODE_ENTITY_TYPE, "role1",
        ImmutableMap.of("roleType", "NAMENODE",
            "serviceType", "HDFS",
            "hostName", "host1"));
    mdStore.createTimeSeriesEntity(MonitoringTypes.NAMENODE_ENTITY_TYPE, "role2",
        ImmutableMap.of("roleType", "NAMENODE",
            "serviceType", "HDFS",
            "hostName", "host1"));
    mdStore.createTimeSeriesEntity(MonitoringTypes.DATANODE_ENTITY_TYPE, "role3",
        ImmutableMap.of("roleType", "DATANODE",
            "serviceType", "HDFS",
            "hostName", "host1"));
    mdStore.createTimeSeriesEntity(MonitoringTypes.HOST_ENTITY_TYPE, "host1",
        ImmutableMap.of("hostName", "host1"));

    List<TimeSeriesEntity> everything = mdStore.searchTimeSeriesEntities(
        MonitoringTypes.ROLE_ENTITY_TYPE.getCategory(), ImmutableMap.<String, String>of(), 100);
    assertEquals("Empty search should return all roles", 3, everything.size());

    assertEquals("Only two namenodes", 2, mdStore
        .searchTimeSeriesEntities(MonitoringTypes.ROLE_ENTITY_TYPE.getCategory(),
            ImmutableMap.of("roleType", "NAMENODE"), 100)
        .size());
    // Two entities match, but the limit of 1 caps the result at one.
    assertEquals("Should respect limit", 1, mdStore
        .searchTimeSeriesEntities(MonitoringTypes.ROLE_ENTITY_TYPE.getCategory(),
            ImmutableMap.of("roleType", "NAMENODE"), 1)
        .size());

    // A filter that matches nothing yields an empty list, not null, since size is called on it.
    assertEquals("No fiddlysticks", 0, mdStore
        .searchTimeSeriesEntities(MonitoringTypes.ROLE_ENTITY_TYPE.getCategory(),
            ImmutableMap.of("roleType", "FIDDLYSTICKS"), 1)
        .size());
    // Both namenodes also carry hostName host1, so ANDing the two conditions still yields 2.
    assertEquals("Multiple conditions", 2, mdStore
        .searchTimeSeriesEntities(MonitoringTypes.ROLE_ENTITY_TYPE.getCategory(),
            ImmutableMap.of("roleType", "NAMENODE",
                "hostName", "host1"), 10)
        .size());

    // Only role3 is a DATANODE on host1, so the first result must be it, with all three of its
    // attributes.
    List<TimeSeriesEntity> tsList = mdStore.searchTimeSeriesEntities(
        MonitoringTypes.ROLE_ENTITY_TYPE.getCategory(),
        ImmutableMap.of("roleType", "DATANODE",
            "hostName", "host1"), 10);
    TimeSeriesEntity ts = tsList.iterator().next();
    assertEquals("Multiple conditions 2", "role3", ts.getName());
    assertEquals("Fetching attributes", 3, ts.getAttributes().size());
  }

  /**
   * Creates "bName" under four different types and "aName" under one. Lookup by name alone must
   * return one entity per type across categories: 1 for aName and 4 for bName.
   */
  @Test
  public void testTimeSeriesLookupByName() throws IOException {
    mdStore.createTimeSeriesEntity(
        MonitoringTypes.NAMENODE_ENTITY_TYPE, "aName",
        ImmutableMap.of("roleType", "NAMENODE", "serviceType", "HDFS", "hostName", "host1"));
    mdStore.createTimeSeriesEntity(
        MonitoringTypes.NAMENODE_ENTITY_TYPE, "bName",
        ImmutableMap.of("roleType", "NAMENODE", "serviceType", "HDFS", "hostName", "host1"));
    mdStore.createTimeSeriesEntity(
        MonitoringTypes.HDFS_ENTITY_TYPE, "bName",
        ImmutableMap.of("serviceType", "HDFS", "hostName", "host1"));
    mdStore.createTimeSeriesEntity(
        MonitoringTypes.DIRECTORY_ENTITY_TYPE, "bName",
        ImmutableMap.of("roleType", "DATANODE", "serviceType", "HDFS", "hostName", "host1"));
    mdStore.createTimeSeriesEntity(
        MonitoringTypes.HOST_ENTITY_TYPE, "bName",
        ImmutableMap.of("hostName", "host1"));


    List<TimeSeriesEntity> tsids = mdStore.lookupTimeSeriesEntity("aName");
    assertEquals(1, tsids.size());
    tsids = mdStore.lookupTimeSeriesEntity("bName");

    assertEquals(4, tsids.size());
    boolean foundRole = false;
    boolean foundService = false;
    boolean foundDirectory = false;
    boolean foundHost = false;

    // Each flag is set the first time its kind appears, and the assertFalse catches a second one.
    // Any other type fails at once, and the asserts after the loop make sure all four kinds were
    // seen.
    for (int ii = 0; ii < tsids.size(); ii++) {
      if (tsids.get(ii).getType().isRoleType()) {
        assertFalse("More than one ROLE tsid", foundRole);
        foundRole = true;

      } else if (tsids.get(ii).getType().isServiceType()) {
        assertFalse("More than one SERVICE tsid", foundService);
        foundService = true;

      } else if (tsids.get(ii).getType().equals(MonitoringTypes.DIRECTORY_ENTITY_TYPE)) {
        assertFalse("More than one DIRECTORY tsid", foundDirectory);
        foundDirectory = true;

      } else if (tsids.get(ii).getType().equals(MonitoringTypes.HOST_ENTITY_TYPE)) {
        assertFalse("More than one HOST tsid", foundHost);
        foundHost = true;

      } else {
        fail("Unexpected tsid type: " + tsids.get(ii).getType().toString());
      }

    }

    assertTrue(foundRole);
    assertTrue(foundService);
    assertTrue(foundDirectory);
    assertTrue(foundHost);

  }

  /**
   * Same two-category search as in testFetchingAttributes, run against a fresh store.
   */
  @Test
  public void testTimeSeriesIdLookupMultipleContexts() throws IOException {
    mdStore.createTimeSeriesEntity(MonitoringTypes.HOST_ENTITY_TYPE, "host1",
        ImmutableMap.of("hostName", "host1"));
    mdStore.createTimeSeriesEntity(MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE, "eth0",
        ImmutableMap.of("hostName", "host1"));
    mdStore.createTimeSeriesEntity(MonitoringTypes.DISK_ENTITY_TYPE, "sda1",
        ImmutableMap.of("hostName", "host1"));

    assertEquals("Only two TimeSeriesEntityIds", 2, mdStore.searchTimeSeriesEntities(
        ImmutableList.of(MonitoringTypes.DISK_ENTITY_TYPE.getCategory(),
            MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE.getCategory()),
        ImmutableMap.of("hostName", "host1"), 10)
        .size());
  }


  /**
   * Deleting by the entity object must make a later lookup by its type and name return null.
   */
  @Test
  public void testEntityDeletion() throws IOException {
    TimeSeriesEntity tsid = mdStore.createTimeSeriesEntity(MonitoringTypes.NAMENODE_ENTITY_TYPE, "aName",
        ImmutableMap.of("roleType", "NAMENODE",
            "serviceType", "HDFS",
            "hostName", "host1"));
    assertEquals(tsid, mdStore.lookupTimeSeriesEntity(tsid.getType(), tsid.getName()));

    mdStore.deleteTimeSeriesEntity(tsid);
    assertNull(mdStore.lookupTimeSeriesEntity(tsid.getType(), tsid.getName()));

  }

  /**
   * The same checks as testCreateEntity, repeated after a reopen, so the entity and its toString
   * must come back the same from storage.
   */
  @Test
  public void testCreateEntityPersisted() throws IOException {
    String ENTITY_NAME = "my host";
    final TimeSeriesEntity entity = mdStore.createTimeSeriesEntity(
        MonitoringTypes.HOST_ENTITY_TYPE, ENTITY_NAME, ImmutableMap.of("ip", "1.2.3.4"));
    assertEquals(ENTITY_NAME, entity.getName());

    TimeSeriesEntity lookedUp = mdStore.lookupTimeSeriesEntity(
        MonitoringTypes.HOST_ENTITY_TYPE, ENTITY_NAME);
    assertEquals(entity, lookedUp);
    assertEquals(entity.toString(), lookedUp.toString());

    // reset
    resetMetadataStore();

    lookedUp = mdStore.lookupTimeSeriesEntity(
        MonitoringTypes.HOST_ENTITY_TYPE, ENTITY_NAME);
    assertEquals(entity, lookedUp);
    assertEquals(entity.toString(), lookedUp.toString());
  }

  /**
   * The deleted entity must stay gone after reopening, so the deletion reaches storage.
   */
  @Test
  public void testEntityDeletionPersisted() throws IOException {
    TimeSeriesEntity tsid = mdStore.createTimeSeriesEntity(MonitoringTypes.NAMENODE_ENTITY_TYPE, "aName",
        ImmutableMap.of("roleType", "NAMENODE",
            "serviceType", "HDFS",
            "hostName", "host1"));
    assertEquals(tsid, mdStore.lookupTimeSeriesEntity(tsid.getType(), tsid.getName()));

    mdStore.deleteTimeSeriesEntity(tsid);
    assertNull(mdStore.lookupTimeSeriesEntity(tsid.getType(), tsid.getName()));

    // reset
    resetMetadataStore();

    assertNull(mdStore.lookupTimeSeriesEntity(tsid.getType(), tsid.getName()));
  }

  /**
   * Ids must be 1 to 10 in creation order even though ids 3, 6 and 9 are deleted along the way, so
   * deleted ids are not handed out again. After also deleting 10 and reopening, the highest live
   * id is 8, yet the next create must get 11.
   */
  @Test
  public void testEntityIdIncreasing() throws IOException {
    TimeSeriesEntity tsid = null;
    for (int i = 1; i <= 10; i++) {
      String entityName = "aName" + Integer.toString(i);
      tsid =
          mdStore.createTimeSeriesEntity(MonitoringTypes.NAMENODE_ENTITY_TYPE, entityName,
              ImmutableMap.of("roleType", "NAMENODE", "serviceType", "HDFS", "hostName", "host1"));
      assertEquals(tsid, mdStore.lookupTimeSeriesEntity(tsid.getType(), tsid.getName()));
      assertEquals(i, tsid.getId());
      // Deletes the entities with ids 3, 6 and 9.
      if (i % 3 == 0) {
        mdStore.deleteTimeSeriesEntity(tsid);
      }
    }
    assertEquals(10, tsid.getId());

    // With 10 deleted too, the asserted 11 at the end cannot come from the highest entity still
    // stored.
    mdStore.deleteTimeSeriesEntity(tsid);
    resetMetadataStore();

    tsid = mdStore.createTimeSeriesEntity(MonitoringTypes.NAMENODE_ENTITY_TYPE,
        "aName-last",
        ImmutableMap.of("roleType", "NAMENODE", "serviceType", "HDFS", "hostName", "host1"));
    assertEquals(11, tsid.getId());
  }

  /**
   * Closes first so the new store can open the same directory. If rebuilding throws, mdStore is
   * nulled so cleanup will not close the old store again, and the test fails with the cause's
   * message.
   */
  void resetMetadataStore() throws IOException {
    mdStore.close();
    try {
      mdStore = createMetadataStore();
    } catch (Exception ex) {
      mdStore = null;
      fail(ex.getMessage());
    }
  }


  /**
   * Records the type ordinals of a NAMENODE entity and a HOST entity, deletes the stored NAMENODE
   * type record by its raw key, and reopens. HOST must keep its ordinal, while NAMENODE must get
   * one larger than before.
   */
  @Test
  public void testEntityType() throws IOException {
    // create some entities to have a non-zero starting offset for category
    TimeSeriesEntity roleTsId = mdStore.createTimeSeriesEntity(MonitoringTypes.NAMENODE_ENTITY_TYPE, "role",
        ImmutableMap.of("roleType", "NAMENODE",
            "serviceType", "HDFS",
            "hostName", "host1"));
    TimeSeriesEntity hostTsId = mdStore.createTimeSeriesEntity(MonitoringTypes.HOST_ENTITY_TYPE, "host1",
        ImmutableMap.of("hostName", "host1"));
    long nameNodeEntityId = mdStore.getEntityTypeOrdinal(roleTsId);
    long hostEntityId = mdStore.getEntityTypeOrdinal(hostTsId);

    // delete the stored NAMENODE entity type record
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    // The key is the type prefix followed by writeUTF's two-byte length and the name's modified
    // UTF-8 bytes. It must match the store's key layout byte for byte, or the record stays and the
    // ordinal check at the end fails.
    dos.write(LDBTimeSeriesMetadataStore.ENTITY_TYPE_PREFIX);
    dos.writeUTF("NAMENODE");
    // Goes around the store's API to the raw db, so only that one type record is removed and the
    // entities stay.
    mdStore.db.delete(baos.toByteArray());

    resetMetadataStore();
    assertEquals(hostEntityId, mdStore.getEntityTypeOrdinal(hostTsId));
    assertTrue(mdStore.getEntityTypeOrdinal(roleTsId) > nameNodeEntityId);
  }

  /**
   * Stores an entity whose category is 10 past the number of known types, written straight to the
   * db as Avro binary. The test passes only if reopening the store does not throw on it.
   */
  @Test
  public void testForwardsCompatibility() throws IOException {
    // With N known types this is N plus 10, which is out of range for every type the running code
    // knows about.
    int category = TimeSeriesEntityType.getCount() + 10;
    byte[] key = mdStore.encodeEntityKey(category, "test");
    byte[] value = AvroUtil.specificToBinary(LDBTimeSeriesEntity.newBuilder()
        .setAttributes(Maps.<String, String>newHashMap())
        .setName("test")
        .setId(1000L)
        .setCategory(category)
        .build());
    mdStore.db.put(key, value);
    resetMetadataStore();
  }

  /**
   * Encodes a key for category 4 with name "cluster" and an Avro value with serviceType CLUSTER,
   * then decodes them directly. The test passes only if decode does not throw.
   */
  @Test
  public void testOPSAPS26479() throws IOException {
    byte[] key = mdStore.encodeEntityKey(4, "cluster");
    LDBTimeSeriesEntity entity = LDBTimeSeriesEntity.newBuilder()
        .setId(13L)
        .setName("cluster")
        .setCategory(4)
        .setAttributes(ImmutableMap.of(
            "serviceType", "CLUSTER",
            "serviceName", "cluster"))
        .build();
    byte[] value = AvroUtil.specificToBinary(entity);
    mdStore.decode(key, value);
  }
}
