/*
 * Exercises DbTimeSeriesStore against a real database: creating, looking up, renaming, deleting
 * and searching time series entities, paging through them, reading and writing data points one at
 * a time and in bulk, and telling a TsidExpirationService about writes. Before each test,
 * createEmf builds a new EntityManagerFactory and an hourly partition rollup, and
 * cleanupPartitions resets the tables afterwards when the database supports partitioning. Tests
 * that write data points at a fixed instant first create partitions covering that instant and drop
 * them in a finally block. The two concurrency tests share one TaskToRunConcurrently across ten
 * threads through ConcurrentTaskRunner and collect each thread's non-null result in a synchronized
 * list.
 */
package com.wellerix.cmon.tstore.db;

import static com.wellerix.cmon.MonitoringTypes.DATANODE_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.DISK_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.HOST_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.NAMENODE_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.ROLE_ENTITY_TYPE;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.FirehoseEntityManagerUtils;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.WriteEntry;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.TsidExpirationService;
import com.wellerix.enterprise.dbpartition.EntityManagerUtils;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.enterprise.dbpartition.PartitionDesignator.PartitionRollup;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.persistence.EntityManagerFactory;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Most tests build a store with createDbTimeSeriesStore. Tests that need partitioned data storage
 * use DbTimeSeriesStore.create with the rollup from createEmf instead.
 */
public class TestDbTimeSeriesStore {

  /**
   * Tolerance for comparing doubles read back with the exact values that were written, such as 0.1
   * or a metric id cast to double.
   */
  private static final double EPSILON = 0.0000000000001;

  /**
   * Rebuilt before every test by createEmf. Inner TaskToRunConcurrently instances also read it to
   * open their own TsEntityManager in each thread.
   */
  private EntityManagerFactory emf;

  /**
   * Hourly rollup read from emf. It is passed both to DbTimeSeriesStore.create and to
   * createLongLivedPartitions, so the store and the partitions it writes into use the same
   * granularity.
   */
  private PartitionRollup partitionRollup;

  @BeforeClass
  public static void beforeClass() {
    // touch to give tests a head start on the class load chain
    MonitoringTypes.touch();
  }

  /**
   * Runs before each test, so every test works on its own factory. The rollup depends on emf, so
   * it must be fetched after setupPersistence returns.
   */
  @Before
  public void createEmf() {
    emf = FirehoseEntityManagerUtils.setupPersistence();
    partitionRollup = EntityManagerUtils.getPartitionRollup(emf, PartitionRollup.HOURLY);
  }

  /**
   * After each test, resets firehose specific tables
   * including partitions.
   */
  @After
  public void cleanupPartitions() {
    DbType dbType = DbType.getDatabaseType(emf);
    // On databases that cannot partition, nothing is reset here, and rows written by one test stay
    // in place for the next.
    if (DbType.canHandlePartitioning(dbType)) {
      EntityManagerUtils.resetTables(emf);
    }
  }

  /**
   * Passes null for the cache and the last constructor argument, and a Mockito mock for the
   * descriptor, whose methods return default values. initializeCache runs before the store is
   * returned, so callers get a store that is ready for entity calls.
   */
  DbTimeSeriesStore createDbTimeSeriesStore() {
    ReadOnlyScmDescriptorPlus mockDescriptor = mock(ReadOnlyScmDescriptorPlus.class);
    DbTimeSeriesStore store = new DbTimeSeriesStore(emf, null, mockDescriptor, null);
    store.initializeCache();
    return store;
  }

  /**
   * Shows that an entity's identity depends on its type and name, not its attributes. Creating the
   * same name with a different host returns an equal entity, and a different name with identical
   * attributes returns a distinct one.
   */
  @Test
  public void testTimeSeriesIdCreationAndLookup() {
    TimeSeriesStore s = createDbTimeSeriesStore();

    TimeSeriesEntity id =
        s.createTimeSeriesEntity(NAMENODE_ENTITY_TYPE, "roleX",
          ImmutableMap.of("host", "hostX", "roleType", "NAMENODE", "serviceType", "HDFS"));
    assertNotNull(id);
    // The store hands back its database-backed entity implementation, which later tests cast to in
    // order to read the category.
    assertTrue(id instanceof DbLongLivedTimeSeriesId);

    // Check that the same roleId with different attributes gets the same tsid
    TimeSeriesEntity newId =
        s.createTimeSeriesEntity(NAMENODE_ENTITY_TYPE, "roleX",
          ImmutableMap.of("host", "hostY", "roleType", "NAMENODE", "serviceType", "HDFS"));
    assertNotNull(newId);
    assertTrue(newId instanceof DbLongLivedTimeSeriesId);
    // The second create call, with host hostY, returns an entity equal to the first instead of
    // creating a new one.
    assertEquals(newId, id);

    // Check that another roleId with the same attributes gets a different tsid
    TimeSeriesEntity id3 =
        s.createTimeSeriesEntity(NAMENODE_ENTITY_TYPE, "roleY",
          ImmutableMap.of("host", "hostX", "roleType", "NAMENODE", "serviceType", "HDFS"));
    assertThat("Different roleIds should generate different tsids", id, not(equalTo(id3)));
  }

  /**
   * Tests updating the attributes and the name of a time series entity,
   * re-initializing the cache before the test operations.
   */
  @Test
  public void testTimeSeriesIdAttributeUpdateWithCache() {
    testTimeSeriesIdAttributeUpdate(true);
  }

  /**
   * See testTimeSeriesIdAttributeUpdateWithCache. This test does the same test
   * operations as that test, without re-initializing the cache.
   */
  @Test
  public void testTimeSeriesIdAttributeUpdateWithoutCache() {
    testTimeSeriesIdAttributeUpdate(false);
  }


  /**
   * Shared body of the two attribute-update tests. createDbTimeSeriesStore already calls
   * initializeCache once, so useCache=true runs it a second time before any operation, while false
   * relies on that first call alone.
   */
  private void testTimeSeriesIdAttributeUpdate(boolean useCache) {
    DbTimeSeriesStore s = createDbTimeSeriesStore();
    if (useCache) {
      s.initializeCache();
    }

    // Create a role.
    TimeSeriesEntity entity1 = TimeSeriesEntityBuilder.getOrCreateRole(s, "roleX", "serviceX",
        "NAMENODE", "HDFS", "hostId", "hostName", "roleConfigGroup", "rackId");

    assertNotNull(entity1);
    assertTrue(entity1 instanceof DbLongLivedTimeSeriesId);

    // Get the role from the database using the the name.
    TimeSeriesEntity entity2 = s.lookupTimeSeriesEntity(NAMENODE_ENTITY_TYPE, "roleX");
    assertNotNull(entity2);
    assertTrue(entity2 instanceof DbLongLivedTimeSeriesId);
    assertEquals(entity1.getName(), entity2.getName());
    assertEquals(((DbLongLivedTimeSeriesId)entity1).getCategory(),
        ((DbLongLivedTimeSeriesId)entity2).getCategory());

    // Make sure the default attributes got set.
    assertEquals(8, entity2.getAttributes().size());
    assertEquals("hostId", entity2.getAttributes().get(MonitoringTypes.HOST_ID_ATTRIBUTE.toString()));
    assertEquals("hostName", entity2.getAttributes().get(MonitoringTypes.HOSTNAME_ATTRIBUTE.toString()));
    assertEquals("NAMENODE", entity2.getAttributes().get(MonitoringTypes.ROLE_TYPE_ATTRIBUTE.toString()));
    assertEquals("HDFS", entity2.getAttributes().get(MonitoringTypes.SERVICE_TYPE_ATTRIBUTE.toString()));

    // Update the attribute set; check if the service type is kept.
    s.replaceTimeSeriesEntityAttributes(NAMENODE_ENTITY_TYPE, "roleX",
      ImmutableMap.of("host", "hostX-2", "roleType", "NAMENODE", "serviceType", "HDFS"));
    TimeSeriesEntity entity3 = s.lookupTimeSeriesEntity(NAMENODE_ENTITY_TYPE, "roleX");
    assertNotNull(entity3);
    assertEquals(TimeSeriesCategory.ROLE, ((DbLongLivedTimeSeriesId) entity3).getCategory());
    assertEquals("roleX", entity3.getName());
    assertNotNull(entity3.getAttributes());
    assertEquals(3, entity3.getAttributes().size());
    assertEquals("hostX-2", entity3.getAttributes().get("host"));
    assertEquals("NAMENODE", entity3.getAttributes().get("roleType"));

    // Update the attribute set; add a new attribute.
    s.replaceTimeSeriesEntityAttributes(NAMENODE_ENTITY_TYPE, "roleX",
      ImmutableMap.of("host", "hostX-2", "roleType", "NAMENODE", "serviceType", "HDFS",
        "newAttr", "VALUE3"));
    TimeSeriesEntity entity4 = s.lookupTimeSeriesEntity(NAMENODE_ENTITY_TYPE, "roleX");
    assertNotNull(entity4);
    assertEquals(TimeSeriesCategory.ROLE, ((DbLongLivedTimeSeriesId) entity4).getCategory());
    assertEquals("roleX", entity4.getName());
    assertNotNull(entity4.getAttributes());
    assertEquals(4, entity4.getAttributes().size());
    assertEquals("hostX-2", entity4.getAttributes().get("host"));
    assertEquals("NAMENODE", entity4.getAttributes().get("roleType"));
    assertEquals("VALUE3", entity4.getAttributes().get("newAttr"));

    // Update the attribute set; remove existing attribute.
    s.replaceTimeSeriesEntityAttributes(ROLE_ENTITY_TYPE, "roleX",
      ImmutableMap.of("anotherNewAttr", "VALUE10", "roleType", "NAMENODE", "serviceType", "HDFS"));
    TimeSeriesEntity entity5 = s.lookupTimeSeriesEntity(NAMENODE_ENTITY_TYPE, "roleX");
    assertNotNull(entity5);
    assertEquals(TimeSeriesCategory.ROLE, ((DbLongLivedTimeSeriesId) entity5).getCategory());
    assertEquals("roleX", entity5.getName());
    assertNotNull(entity5.getAttributes());
    assertEquals(3, entity5.getAttributes().size());
    assertEquals("VALUE10", entity5.getAttributes().get("anotherNewAttr"));
    assertEquals("NAMENODE", entity5.getAttributes().get("roleType"));

    // Update name, check if id is preserved.
    s.renameTimeSeriesEntity(entity5, "roleY");
    assertNull(s.lookupTimeSeriesEntity(NAMENODE_ENTITY_TYPE, "roleX"));
    TimeSeriesEntity desc5 = s.lookupTimeSeriesEntity(NAMENODE_ENTITY_TYPE, "roleY");
    assertNotNull(desc5);
    assertEquals(entity5.getId(), desc5.getId());
    assertEquals(TimeSeriesCategory.ROLE, ((DbLongLivedTimeSeriesId)desc5).getCategory());
    assertEquals("roleY", desc5.getName());
    // Attributes should be unchanged.
    assertNotNull(desc5.getAttributes());
    assertEquals(3, desc5.getAttributes().size());
    assertEquals("VALUE10", desc5.getAttributes().get("anotherNewAttr"));

    // Rename it back so that next test can operate independently.
    s.renameTimeSeriesEntity(desc5, "roleX");
  }

  // Test for concurrent attempts to create time series ids for the same entity.
  @Test
  public void testConcurrentTimeSeriesIdCreation() {
    // Ten threads race to create the same entity through createTimeSeriesId, each with its own
    // TsEntityManager. Exactly one result is expected. The other threads either throw a
    // RuntimeException, which run swallows, or return null.
    final DbTimeSeriesStore s = this.createDbTimeSeriesStore();
    final int numThreads = 10;

    List<TimeSeriesEntity> resultSet =
        Collections.synchronizedList(new ArrayList<TimeSeriesEntity>(numThreads));
    final TimeSeriesEntityType type = MonitoringTypes.NAMENODE_ENTITY_TYPE;
    final String name = "roleX";
    TaskToRunConcurrently timeSeriesIdCreator =
        new TaskToRunConcurrently(s, type, name,
            ImmutableMap.of("host", "hostX", "roleType", "NAMENODE", "serviceType", "HDFS"),
            TaskEnum.CREATE_TSID, resultSet);
    ConcurrentTaskRunner concurrentTaskRunner =
        new ConcurrentTaskRunner(timeSeriesIdCreator, numThreads);
    concurrentTaskRunner.createAndRunTasks();

    // Only successful, non-null results reach resultSet, so a size of one means a single thread
    // created the entity.
    assertEquals(1, resultSet.size());
    assertEquals(type, resultSet.get(0).getType());
    assertEquals(name, resultSet.get(0).getName());
  }

  // Test for concurrent attempts to create time series groups for the same entity.
  @Test
  public void testConcurrentTimeSeriesGroupCreation() {
    // Runs the same race through createTimeSeriesEntity. Here every thread must succeed and get
    // back the same entity.
    final DbTimeSeriesStore s = this.createDbTimeSeriesStore();
    final int numThreads = 10;

    List<TimeSeriesEntity> resultSet =
        Collections.synchronizedList(new ArrayList<TimeSeriesEntity>(numThreads));
    final TimeSeriesEntityType type = MonitoringTypes.NAMENODE_ENTITY_TYPE;
    final String name = "roleX";
    TaskToRunConcurrently timeSeriesIdCreator =
        new TaskToRunConcurrently(s, type, name,
            ImmutableMap.of("host", "hostX", "roleType", "NAMENODE", "serviceType", "HDFS"),
            TaskEnum.CREATE_TS_GROUP_ID, resultSet);
    ConcurrentTaskRunner concurrentTaskRunner =
        new ConcurrentTaskRunner(timeSeriesIdCreator, numThreads);
    concurrentTaskRunner.createAndRunTasks();

    // All ten threads must add a result, so none may throw or return null on this path. Every
    // result must also equal the first.
    assertEquals(numThreads, resultSet.size());
    TimeSeriesEntity tsid = resultSet.get(0);
    for (TimeSeriesEntity result : resultSet) {
      assertEquals(tsid, result);
    }
  }

  /**
   * Chooses which store method TaskToRunConcurrently calls in run.
   */
  enum TaskEnum {
    CREATE_TS_GROUP_ID,
    CREATE_TSID
  }
  
  /**
   * A single instance is shared by every thread in a ConcurrentTaskRunner, so its fields are only
   * read after construction. resultSet must tolerate concurrent add calls, which is why the tests
   * pass a synchronized list.
   */
  private class TaskToRunConcurrently implements Runnable {
    
    private final DbTimeSeriesStore s;
    TimeSeriesEntityType type;
    String name;
    Map<String,String> attributes;
    private final TaskEnum task;
    private final List<TimeSeriesEntity> resultSet;

    private TaskToRunConcurrently (DbTimeSeriesStore s, TimeSeriesEntityType type, String name,
        Map<String,String> attributes,
        TaskEnum task,
        List<TimeSeriesEntity> resultSet) {
      this.s = s;
      this.type = type;
      this.name = name;
      this.attributes = attributes;
      this.task = task;
      this.resultSet = resultSet;
    }
    
    @Override
    public void run() {
      // Each run opens its own TsEntityManager from the test's emf, so no two threads share one.
      // Only the CREATE_TSID path uses it.
      TsEntityManager tsem = new TsEntityManager(emf);
      TimeSeriesEntity result = null;
      try {
        switch (task) {
          case CREATE_TSID:
            result = s.createTimeSeriesId(type, name, attributes, tsem);
            break;
          case CREATE_TS_GROUP_ID:
            result = s.createTimeSeriesEntity(type, name, attributes);
            break;
        }

        // Null results are dropped, so resultSet counts only the threads that got an entity back.
        if (result != null) {
          resultSet.add(result);
        }
      } catch (RuntimeException e) {
        // An exception is expected due to the conflict with the same tsid.
      }
    }
  }

  /**
   * Starts numThreads threads that all block on startGate. Releasing that latch starts them
   * together, which maximizes contention. The caller then waits on endGate until every thread has
   * finished its task.
   */
  private class ConcurrentTaskRunner {

    final Runnable taskToRun;
    final int numThreads;
    /**
     * One count, released once by the main thread after every worker thread has been started.
     */
    final CountDownLatch startGate = new CountDownLatch(1);
    /**
     * Sized to numThreads in the constructor. Each worker counts it down once.
     */
    CountDownLatch endGate;

    private ConcurrentTaskRunner(Runnable task, int numThreads) {
      this.taskToRun = task;
      this.numThreads = numThreads;
      endGate = new CountDownLatch(numThreads);
    }

    private void createAndRunTasks() {
      for (int i = 0; i < numThreads; i++) {
        Thread t = new Thread() {
          @Override
          public void run() {
            try {
              startGate.await();
              try {
                taskToRun.run();
              } finally {
                // The countDown sits in finally so a task that throws still releases its slot.
                // Without it, endGate.await could wait forever.
                endGate.countDown();
              }
            } catch (InterruptedException e) {
              //do nothing
            }
          }
        };
        t.start();
      }
      // All threads are already started and parked on startGate.await, so this single countDown
      // lets them run at the same moment.
      startGate.countDown();
      try {
        endGate.await(); // this is the barrier for the end of work
      }  catch (InterruptedException e) {
        // do nothing
      }
    }
  }

  /**
   * Writes three metrics for one entity at a fixed instant through the cached store, without
   * creating partitions. The test passes if write completes without throwing, since nothing is
   * read back.
   */
  @Test
  public void testTimeSeriesWrite() {
    TimeSeriesStore s = createDbTimeSeriesStore();

    TimeSeriesEntity id =
        s.createTimeSeriesEntity(NAMENODE_ENTITY_TYPE, "roleZ",
          ImmutableMap.of("host", "hostX", "roleType", "NAMENODE", "serviceType", "HDFS"));
    Instant birthday = new Instant(new DateTime(1982,1,1,0,0,0,0));
    EnumMap<DummyMetrics,Double> vals = Maps.newEnumMap(DummyMetrics.class);
    vals.put(DummyMetrics.A, 0.1);
    vals.put(DummyMetrics.B, 0.2);
    vals.put(DummyMetrics.C, 0.3);
    s.write(id, birthday, vals);
  }

  /**
   * Creates 500 entities, queues one WriteEntry per entity with the same three values at the same
   * instant, writes them in a single writeBulk call, then reads each entity back.
   */
  @Test
  public void testTimeSeriesBulkWrite() throws SQLException {
    TimeSeriesStore tstore = DbTimeSeriesStore.create(emf, partitionRollup);

    List<TimeSeriesDataStore.WriteEntry<DummyMetrics>> bulkVals = Lists.newArrayList();
    Instant when = new Instant(new DateTime(1982,1,1,0,0,0,0));

    // Partitions covering the write instant must exist before data is written. The finally block
    // below drops them again.
    FirehoseEntityManagerUtils.createLongLivedPartitions(
        emf, partitionRollup, ImmutableList.of(when));
    try {
      for (int nGroups = 0; nGroups < 500; nGroups++) {
        TimeSeriesEntity id =
            tstore.createTimeSeriesEntity(NAMENODE_ENTITY_TYPE, "roleZ_" + nGroups,
              ImmutableMap.of("host", "hostX", "roleType", "NAMENODE", "serviceType", "HDFS"));
        EnumMap<DummyMetrics,Double> vals = Maps.newEnumMap(DummyMetrics.class);
        vals.put(DummyMetrics.A, 0.1);
        vals.put(DummyMetrics.B, 0.2);
        vals.put(DummyMetrics.C, 0.3);
        bulkVals.add(new TimeSeriesDataStore.WriteEntry<DummyMetrics>(id, when, vals));
      }
      tstore.writeBulk(bulkVals);

      Set<DummyMetrics> metricSet =
          ImmutableSet.of(DummyMetrics.A, DummyMetrics.B, DummyMetrics.C);
      for (TimeSeriesDataStore.WriteEntry<DummyMetrics> elem : bulkVals) {
        Map<DummyMetrics,List<TimeSeriesDataStore.DataPoint>> readResult =
            tstore.read(elem.entity, when.minus(1), when.plus(1), metricSet).getResults();
        assertEquals(0.1, readResult.get(DummyMetrics.A).iterator().next().getValue(), EPSILON);
        assertEquals(0.2, readResult.get(DummyMetrics.B).iterator().next().getValue(), EPSILON);
        assertEquals(0.3, readResult.get(DummyMetrics.C).iterator().next().getValue(), EPSILON);
      }
    } finally {
      // Runs even when an assertion fails, so partitions created by this test do not carry over
      // into later tests.
      FirehoseEntityManagerUtils.dropPartitions(emf, Duration.standardDays(1));
    }
  }

  @Test
  public void testTimeSeriesRead() throws SQLException {
    TimeSeriesStore s = DbTimeSeriesStore.create(emf, partitionRollup);

    TimeSeriesEntity id1 =
        s.createTimeSeriesEntity(NAMENODE_ENTITY_TYPE, "roleA",
          ImmutableMap.of("host", "hostX", "roleType", "NAMENODE", "serviceType", "HDFS"));
    TimeSeriesEntity id2 =
        s.createTimeSeriesEntity(NAMENODE_ENTITY_TYPE, "roleB",
          ImmutableMap.of("host", "hostX", "roleType", "NAMENODE", "serviceType", "HDFS"));
    TimeSeriesEntity id3 =
        s.createTimeSeriesEntity(NAMENODE_ENTITY_TYPE, "roleC",
          ImmutableMap.of("host", "hostX", "roleType", "NAMENODE", "serviceType", "HDFS"));

    // Fixed start instant. Every point below is written after it, never at it.
    Instant birthday = new Instant(new DateTime(1982,1,1,1,0,0,0));
    final int POINTS = 10;

    FirehoseEntityManagerUtils.createLongLivedPartitions(
        emf, partitionRollup, ImmutableList.of(birthday));
    try {
      // Write one point per minute after the start time.
      Instant ts = birthday;
      for (int i = 0; i < POINTS; i++) {
        ts = ts.plus(Duration.standardMinutes(1));
        EnumMap<DummyMetrics, Double> vals = Maps.newEnumMap(DummyMetrics.class);
        // For step i, A is 0.1+i and B is 0.2+i. C is added only for even i (0, 2, 4, 6 and 8),
        // which gives five C points.
        vals.put(DummyMetrics.A, 0.1 + i);
        vals.put(DummyMetrics.B, 0.2 + i);
        if (i % 2 == 0) {
          vals.put(DummyMetrics.C, 0.3 + i);
        }
        s.write(id1, ts, vals);
        // id3 is written only on even steps, so it gets five B points and five C points. id2 is
        // never written.
        if (i % 2 == 0) {
          s.write(id3, ts, vals);
        }
      }

      Set<DummyMetrics> BandC = ImmutableSet.of(DummyMetrics.B, DummyMetrics.C);

      // Nothing was written at the start time itself. Should get no results back
      assertTrue("Should have no results from before relevant period",
          s.read(id1, birthday, birthday, BandC).getResults().get(DummyMetrics.B).isEmpty());

      // Read back multiple IDs
      Map<TimeSeriesEntity, ReadResult<DummyMetrics>> readMultipleIds =
          s.read(Arrays.<TimeSeriesEntity> asList(id1, id2, id3),
            birthday, birthday.plus(Duration.standardMinutes(12)), BandC);
      // The 12-minute window covers all ten writes. The expected counts are: id1 has 10 B and 5 C,
      // id2 has an empty B, and id3 has 5 B and 5 C.
      assertEquals(readMultipleIds.get(id1).getResults().get(DummyMetrics.B).size(), 10);
      assertEquals(readMultipleIds.get(id1).getResults().get(DummyMetrics.C).size(), 5);
      assertTrue(readMultipleIds.get(id2).getResults().get(DummyMetrics.B).isEmpty());
      assertEquals(readMultipleIds.get(id3).getResults().get(DummyMetrics.B).size(), 5);
      assertEquals(readMultipleIds.get(id3).getResults().get(DummyMetrics.C).size(), 5);

      // Get back a time series therein
      Map<DummyMetrics, List<DataPoint>> fullReadOfBAndC =
          s.read(id1, birthday, birthday.plus(Duration.standardMinutes(12)),
            BandC).getResults();
      assertEquals("Two metrics are in play", 2, fullReadOfBAndC.size());
      assertEquals(10, fullReadOfBAndC.get(DummyMetrics.B).size());
      assertEquals(5, fullReadOfBAndC.get(DummyMetrics.C).size());
      // Index 1 is the point written at i=1, which is at start+2 minutes with B = 0.2+1 = 1.2.
      assertEquals("Timestamp should be second step",
        birthday.plus(Duration.standardMinutes(2)),
        Iterables.get(fullReadOfBAndC.get(DummyMetrics.B), 1).getTimestamp());
      assertEquals("B value check", 1.2,
        Iterables.get(fullReadOfBAndC.get(DummyMetrics.B), 1).getValue(), 0.001);
    } finally {
      FirehoseEntityManagerUtils.dropPartitions(emf, Duration.standardDays(1));
    }
  }

  /**
   * All three entities share hostName host1. Searching only the disk and network-interface
   * categories must leave out the host entity, giving 2.
   */
  @Test
  public void testTimeSeriesIdLookupMultipleContexts() {
    TimeSeriesStore s = createDbTimeSeriesStore();
    s.createTimeSeriesEntity(HOST_ENTITY_TYPE, "host1", ImmutableMap.of("hostName", "host1"));
    s.createTimeSeriesEntity(NETWORK_INTERFACE_ENTITY_TYPE, "eth0", ImmutableMap.of("hostName", "host1"));
    s.createTimeSeriesEntity(DISK_ENTITY_TYPE, "sda1", ImmutableMap.of("hostName", "host1"));

    assertEquals("Only two TimeSeriesEntityIds", 2,
      s.searchTimeSeriesEntities(
        ImmutableList.of(DISK_ENTITY_TYPE.getCategory(), NETWORK_INTERFACE_ENTITY_TYPE.getCategory()),
        ImmutableMap.of("hostName", "host1"), 10).size());
  }

  /**
   * Three roles of two entity types (NAMENODE and DATANODE) all fall under the ROLE category,
   * while the host entity does not. Searches below are by category plus an attribute filter and a
   * result limit.
   */
  @Test
  public void testTimeSeriesIdLookup() {
    TimeSeriesStore s = createDbTimeSeriesStore();
    s.createTimeSeriesEntity(NAMENODE_ENTITY_TYPE, "role1", ImmutableMap.of("roleType", "NAMENODE", "serviceType", "HDFS", "hostName", "host1"));
    s.createTimeSeriesEntity(NAMENODE_ENTITY_TYPE, "role2", ImmutableMap.of("roleType", "NAMENODE", "serviceType", "HDFS", "hostName", "host1"));
    s.createTimeSeriesEntity(DATANODE_ENTITY_TYPE, "role3", ImmutableMap.of("roleType", "DATANODE", "serviceType", "HDFS", "hostName", "host1"));
    s.createTimeSeriesEntity(HOST_ENTITY_TYPE, "host1", ImmutableMap.of("hostName", "host1"));

    // Search everything
    List<TimeSeriesEntity> everything =
      s.searchTimeSeriesEntities(ROLE_ENTITY_TYPE.getCategory(), ImmutableMap.of(), 100);
    // An empty filter matches every entity in the category: the three roles, but not host1.
    assertEquals("Empty search should return all roles", 3, everything.size());

    // Should get both namenode roles
    assertEquals("Only two namenodes", 2,
      s.searchTimeSeriesEntities(ROLE_ENTITY_TYPE.getCategory(), ImmutableMap.of("roleType", "NAMENODE"), 100).size());

    // Should respect limit
    assertEquals("Should respect limit", 1,
      s.searchTimeSeriesEntities(ROLE_ENTITY_TYPE.getCategory(), ImmutableMap.of("roleType", "NAMENODE"), 1).size());

    // Empty list for an unknown attribute value
    assertEquals("No fiddlysticks", 0,
      s.searchTimeSeriesEntities(ROLE_ENTITY_TYPE.getCategory(), ImmutableMap.of("roleType", "FIDDLYSTICKS"), 1).size());

    // This should be conjunction
    assertEquals("Multiple conditions", 2,
      s.searchTimeSeriesEntities(ROLE_ENTITY_TYPE.getCategory(), ImmutableMap.of("roleType", "NAMENODE", "hostName", "host1"), 10).size());

    // This should be conjunction
    List<TimeSeriesEntity> tsList =
      s.searchTimeSeriesEntities(ROLE_ENTITY_TYPE.getCategory(), ImmutableMap.of("roleType", "DATANODE", "hostName", "host1"), 10);
    TimeSeriesEntity ts = tsList.iterator().next();
    assertEquals("Multiple conditions 2", "role3", ts.getName());

    // role3 was created with exactly three attributes, and the search returns all of them.
    assertEquals("Fetching attributes", 3, ts.getAttributes().size());
  }

  @Test
  public void testTimeSeriesLookupByName() {
    // Lookup by name alone, with no type, spans categories. A role, a service and a host all named
    // bName share that name.
    TimeSeriesStore s = createDbTimeSeriesStore();
    TimeSeriesEntityBuilder.getOrCreateRole(s, "aName", "serviceName", "NAMENODE", "HDFS",
        "hostId", "hostName", "roleConfigGroup", "rackId");
    TimeSeriesEntityBuilder.getOrCreateRole(s, "bName", "serviceName", "NAMENODE", "HDFS",
        "hostId", "hostName", "roleConfigGroup", "rackId");
    TimeSeriesEntityBuilder.getOrCreateService(s, "bName", "serviceDisplayName",
        "HDFS", 0L);
    TimeSeriesEntityBuilder.getOrCreateHost(s, "bName", "host1", "rackId", 0L);

    // lookup by name of aName should only have one result
    List<TimeSeriesEntity> tsids = s.lookupTimeSeriesEntity("aName");
    assertEquals(1, tsids.size());
    assertEquals(TimeSeriesCategory.ROLE, ((DbLongLivedTimeSeriesId)tsids.get(0)).getCategory());

    // lookup by name of bName should have three results
    tsids = s.lookupTimeSeriesEntity("bName");
    assertEquals(3, tsids.size());
    // Each category may appear at most once. With exactly three results and only these three
    // categories allowed, each of ROLE, SERVICE and HOST must appear exactly once.
    boolean foundRole=false, foundService=false, foundHost=false;
    for (int ii=0; ii<tsids.size(); ii++) {
      if (TimeSeriesCategory.ROLE == ((DbLongLivedTimeSeriesId)tsids.get(ii)).getCategory()) {
        assertFalse("More than one ROLE tsid", foundRole);
        foundRole = true;
      } else if (TimeSeriesCategory.SERVICE == ((DbLongLivedTimeSeriesId)tsids.get(ii)).getCategory()) {
        assertFalse("More than one SERVICE tsid", foundService);
        foundService = true;
      } else if (TimeSeriesCategory.HOST == ((DbLongLivedTimeSeriesId)tsids.get(ii)).getCategory()) {
        assertFalse("More than one HOST tsid", foundHost);
        foundHost = true;
      } else {
        fail("Unexpected tsid category: " + ((DbLongLivedTimeSeriesId)tsids.get(ii)).getCategory().toString());
      }
    }
  }

  /**
   * Test for getting time series ids. Tests for paging behavior and for getting all
   * of them.
   */
  @Test
  public void testGetTsids() {
    // Creates 1001 roles, then pages through them one at a time and ten at a time, checking that
    // every entity is returned exactly once.
    TimeSeriesStore s = createDbTimeSeriesStore();
    final int NUM_TSIDS = 1001;
    final int NUM_IN_BATCH = 9;

    Set<TimeSeriesEntity> tsidsCreated = Sets.newHashSet();

    // Create a bunch of tsids
    for (int ii = 1; ii <= NUM_TSIDS; ii++) {
      TimeSeriesEntity tsid = null;
      tsid = TimeSeriesEntityBuilder.getOrCreateRole(s, "role" + ii, "serviceName",
          "DATANODE", "HDFS", "hostId" + ii, "host" + ii, "roleConfigGroup", "rackId");
      tsidsCreated.add(tsid);
    }

    // Call getEntities over and over, fetching one at a time and verifying them
    long tsidIdToGet = 1; // Search by id, and at first just get the next one, the first one.
    for (int ii = 1; ii <= NUM_TSIDS; ii++) {
      List<TimeSeriesEntity> tsidsFound = s.getEntities(tsidIdToGet, 1);

      // Should have found one
      assertEquals(1, tsidsFound.size());
      // Pull out the first and only tsid
      TimeSeriesEntity tsid = tsidsFound.get(0);
      // Get the next id to search by
      tsidIdToGet = tsid.getId() + 1;
      // Verify the tsid
      assertEquals("role" + ii, tsid.getName());
      // The builder stores the host name under the key hostname, unlike the hostName key used in
      // the direct-creation tests.
      assertTrue(tsid.getAttributes().containsKey("hostname"));
      assertEquals("host" + ii, tsid.getAttributes().get("hostname"));
      assertTrue(tsid.getAttributes().containsKey("hostId"));
      assertEquals("hostId" + ii, tsid.getAttributes().get("hostId"));
    }

    // Now do batched retrievals and observe the fetch size of 10 and make sure
    // the paging works ok.
    long firstId = 1;
    List<TimeSeriesEntity> allTsIdsFound = Lists.newLinkedList();
    List<TimeSeriesEntity> tsidsFound = s.getEntities(firstId, 10);
    int numOfBatches = 1;
    while (tsidsFound.size() > 9) {
      firstId = tsidsFound.get(tsidsFound.size() - 1).getId() + 1;
      allTsIdsFound.addAll(tsidsFound);
      tsidsCreated.removeAll(tsidsFound);
      tsidsFound = s.getEntities(firstId, 10);
      numOfBatches++;
    }

    allTsIdsFound.addAll(tsidsFound);
    tsidsCreated.removeAll(tsidsFound);
    // Should have found all the stuff
    assertTrue(tsidsCreated.isEmpty());
    assertEquals(1001, allTsIdsFound.size());
    assertEquals(101, numOfBatches);
    // Searching past the last id found should not find any ids.
    long nextId =  tsidsFound.get(tsidsFound.size() - 1).getId() + 1;
    tsidsFound = s.getEntities(nextId, NUM_IN_BATCH);
    assertNotNull(tsidsFound);
    assertTrue("Found TSIDs: " + Joiner.on(',').join(tsidsFound), tsidsFound.isEmpty());
  }

  /**
   * Tests that a tsid can be deleted and once deleted it can't be looked up.
   */
  @Test
  public void testTsidDeletion() {
    // After deleting an entity, looking it up by its own type and name returns null.
    TimeSeriesStore s = createDbTimeSeriesStore();
    TimeSeriesEntity tsid =
        s.createTimeSeriesEntity(ROLE_ENTITY_TYPE, "aName",
          ImmutableMap.of("roleType", "NAMENODE", "serviceType", "HDFS", "hostName", "host1"));
    s.deleteTimeSeriesEntity(tsid);
    // Lookup should fail as it doesn't exist.
    TimeSeriesEntity lookupTsid =
        s.lookupTimeSeriesEntity(tsid.getType(), tsid.getName());
    Assert.assertNull(lookupTsid);
  }


  /**
   * Tests the interaction between the TimeSeriesStore and the
   * TsidExpirationService. When tsids are written they should be marked
   * as recently updated in the TsidExpirationService's cache.
   */
  @Test
  public void testTsidExpirationServiceInteraction() {
    // Three entities are created: tsid gets a single write, tsid2 and tsid3 get a bulk write. Each
    // path must mark the written entities as updated in the expiration service.
    DbTimeSeriesStore s = createDbTimeSeriesStore();
    TimeSeriesEntity tsid =
        s.createTimeSeriesEntity(ROLE_ENTITY_TYPE, "aName",
          ImmutableMap.of("roleType", "NAMENODE", "serviceType", "HDFS", "hostName", "host1"));

    // diff TSID to ensure that only the above approaches work.
    TimeSeriesEntity tsid2 =
        s.createTimeSeriesEntity(ROLE_ENTITY_TYPE, "aName2",
          ImmutableMap.of("roleType", "NAMENODE", "serviceType", "HDFS", "hostName", "host2"));

    // 3rd tsid to test bulk inserts
    TimeSeriesEntity tsid3 =
        s.createTimeSeriesEntity(ROLE_ENTITY_TYPE, "aName3",
          ImmutableMap.of("roleType", "NAMENODE", "serviceType", "HDFS", "hostName", "host2"));

    // Three one-hour durations are passed, and the service is given the store. The store is then
    // given the service, so both sides refer to each other before any write happens.
    TsidExpirationService expirationService =
        new TsidExpirationService(
          Duration.standardHours(1), Duration.standardHours(1), Duration.standardHours(1), s);

    s.setTsidExpirationService(expirationService);

    // direct write
    s.write(tsid, new Instant(), Maps.<MetricEnum, Double>newHashMap());
    Assert.assertTrue(expirationService.hasTsidBeenUpdatedSinceLastRun(tsid));
    Assert.assertFalse(expirationService.hasTsidBeenUpdatedSinceLastRun(tsid2));

    // bulk write
    List<WriteEntry<DummyMetrics>> bulkVals =
        Lists.newArrayList();
    WriteEntry<DummyMetrics> entryTsid2 =
        new WriteEntry<DummyMetrics>(tsid2, new Instant(), Maps.<DummyMetrics, Double> newHashMap());
    bulkVals.add(entryTsid2);
    WriteEntry<DummyMetrics> entryTsid3 =
        new WriteEntry<DummyMetrics>(tsid3, new Instant(), Maps.<DummyMetrics, Double> newHashMap());
    bulkVals.add(entryTsid3);

    // One writeBulk call with two entries must mark both entities, even though neither entry
    // carries any metric values.
    s.writeBulk(bulkVals);
    Assert.assertTrue(expirationService.hasTsidBeenUpdatedSinceLastRun(tsid2));
    Assert.assertTrue(expirationService.hasTsidBeenUpdatedSinceLastRun(tsid3));
  }

  /**
   * Tests that reading and writing extremely tiny doubles work; we need to be
   * tolerant of these.
   */
  @Test
  public void testReallySmallDoubles() {
    // The read window below runs from one second before this instant to one second after the time
    // of the read, so it covers the write.
    Instant start = new Instant();

    DbType dbType = DbType.getDatabaseType(emf);

    DbTimeSeriesStore s = null;
    // On partitioning databases, the store uses a daily rollup. Otherwise the cached store from
    // createDbTimeSeriesStore is used.
    if (DbType.canHandlePartitioning(dbType)) {
      // Use a store with a daily partition rollup where the database supports
      // partitioning.
      s = DbTimeSeriesStore.create(emf, PartitionDesignator.PartitionRollup.DAILY);
    } else {
      // Otherwise fall back to the store without a partition rollup.
      s = createDbTimeSeriesStore();      
    }

    TimeSeriesEntity tsid1 =
        s.createTimeSeriesEntity(ROLE_ENTITY_TYPE, "roleA",
          ImmutableMap.of("host", "hostX", "roleType", "NAMENODE", "serviceType", "HDFS"));
    // With a tolerance of .001, this checks only that the value comes back near zero, not that
    // 1E-90 survives exactly.
    s.write(tsid1, start, ImmutableMap.of(MetricEnum.CPU_PERCENT, 1E-90d));
    ReadResult<MetricEnum> results =
        s.read(tsid1, start.minus(1000), (new Instant()).plus(1000),
          ImmutableSet.of(MetricEnum.CPU_PERCENT));
    Assert.assertEquals(1, results.getResults().size());
    Collection<DataPoint> pointsForTsid = results.getResults().values().iterator().next();
    Assert.assertEquals(1, pointsForTsid.size());
    Assert.assertEquals(1E-90d, pointsForTsid.iterator().next().getValue(), .001);

    TimeSeriesEntity tsid2 =
        s.createTimeSeriesEntity(ROLE_ENTITY_TYPE, "roleB",
          ImmutableMap.of("host", "hostX", "roleType", "NAMENODE", "serviceType", "HDFS"));
    // 1E-323 is a subnormal double. Expecting 0 within .001 accepts either a value stored as zero
    // or the original value read back.
    s.write(tsid2, start, ImmutableMap.of(MetricEnum.CPU_PERCENT, 1E-323d));
    results =
        s.read(tsid2, start.minus(1000), (new Instant()).plus(1000),
          ImmutableSet.of(MetricEnum.CPU_PERCENT));
    Assert.assertEquals(1, results.getResults().size());
    pointsForTsid = results.getResults().values().iterator().next();
    Assert.assertEquals(1, pointsForTsid.size());
    Assert.assertEquals(0d, pointsForTsid.iterator().next().getValue(), .001);

    TimeSeriesEntity tsid3 =
        s.createTimeSeriesEntity(ROLE_ENTITY_TYPE, "roleC",
          ImmutableMap.of("host", "hostX", "roleType", "NAMENODE", "serviceType", "HDFS"));
    // Same check for the negative subnormal. A stored -1E-323 and a stored 0 both pass.
    s.write(tsid3, start, ImmutableMap.of(MetricEnum.CPU_PERCENT, -1E-323d));
    results =
        s.read(tsid3, start.minus(1000), (new Instant()).plus(1000),
          ImmutableSet.of(MetricEnum.CPU_PERCENT));
    Assert.assertEquals(1, results.getResults().size());
    pointsForTsid = results.getResults().values().iterator().next();
    Assert.assertEquals(1, pointsForTsid.size());
    Assert.assertEquals(0d, pointsForTsid.iterator().next().getValue(), .001);
  }

  @Test
  public void testReadingOver1000Metrics() throws SQLException {
    // Writes every schema metric whose id fits below Short.MAX_VALUE for two hosts at one instant,
    // then reads all of them back for the first host in a single call.
    TimeSeriesStore store = DbTimeSeriesStore.create(emf, partitionRollup);

    TimeSeriesEntity entity1 =
      TimeSeriesEntityBuilder.getOrCreateHost(store, "host1", "host1", "rackId", 0L);
    TimeSeriesEntity entity2 =
      TimeSeriesEntityBuilder.getOrCreateHost(store, "host2", "host2", "rackId", 0L);
    Instant instant = new Instant(new DateTime(1982, 1, 1, 1, 0, 0, 0));
    FirehoseEntityManagerUtils.createLongLivedPartitions(
        emf, partitionRollup, ImmutableList.of(instant));

    try {
      Map<MetricInfo, Double> data = Maps.newHashMap();

      // Write data for all metrics available through the metric schema and assert
      // we've written over 1000. This is so the data doesn't have to be hardcoded
      // and affected by changes in the metrics.
      for (MetricInfo m : MetricSchema.getCurrentSchema().getAllMetricInfo()) {
        // metricId is a Short, skip test data values over the  Short limit.
        if (m.getId() < Short.MAX_VALUE) {
          data.put(m, (double) m.getId());
        }
      }
      // Guarantees a single write and read cover more than 1000 metrics, whatever the current
      // schema contains.
      Assert.assertTrue(data.size() > 1000);
      store.write(entity1, instant, data);
      // entity2 gets identical data but is never read. The one-point-per-metric checks below show
      // the read returns only entity1's points.
      store.write(entity2, instant, data);

      ReadResult<MetricInfo> results = null;
      results = store.read(entity1,
        instant.minus(Duration.standardMinutes(1)),
        instant.plus(Duration.standardMinutes(1)),
        data.keySet());

      // The number of keys in the resultset should match or the test data is too small.
      Assert.assertEquals(data.size(), results.getResults().size());

      // Check each entry matches what was written.
      for (MetricInfo m : MetricSchema.getCurrentSchema().getAllMetricInfo()) {
        // The same id limit as the write loop, so only metrics that were actually written are
        // checked.
        if (m.getId() >= Short.MAX_VALUE) { continue; }
        List<DataPoint> stream = results.getResults().get(m);
        Assert.assertEquals(1, stream.size());
        Assert.assertEquals(m.getId(), stream.get(0).getValue(), EPSILON);
      }

    }  finally {
      FirehoseEntityManagerUtils.dropPartitions(emf, Duration.standardDays(1));
    }
  }

  @Test
  public void testReadingOver1000TSIDs() throws SQLException {
    // Builds 1001 host entities, each with one BYTES_READ point equal to its index, writes them
    // all with one writeBulk call, then reads all 1001 entities in one read call.
    TimeSeriesStore store = DbTimeSeriesStore.create(emf, partitionRollup);

    Instant instant = new Instant(new DateTime(1982, 1, 1, 1, 0, 0, 0));
    FirehoseEntityManagerUtils.createLongLivedPartitions(
        emf, partitionRollup, ImmutableList.of(instant));

    // build a list of data points with 1001 entities.
    List<TimeSeriesEntity> entities = Lists.newArrayList();
    List<TimeSeriesDataStore.WriteEntry<MetricEnum>> bulkData = Lists.newArrayList();
    for (int i=0; i < 1001; i++) {
      TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateHost(store,
        "host" + i, "host" + i, "rackId", 0L);
      entities.add(entity);

      // Add data to the bulk write for the entity
      bulkData.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(entity, instant,
        ImmutableMap.of(MetricEnum.BYTES_READ, Double.valueOf(i))));
    }

    Assert.assertTrue(entities.size() > 1000);

    try {
      store.writeBulk(bulkData);

      Map<TimeSeriesEntity, ReadResult<MetricEnum>> results = null;
      // The read result is keyed by entity, and the size check below requires an entry for every
      // entity requested.
      results = store.read(entities,
        instant.minus(Duration.standardMinutes(1)),
        instant.plus(Duration.standardMinutes(1)),
        ImmutableSet.of(MetricEnum.BYTES_READ));

      // The number of keys in the resultset should match or the test data is too small.
      Assert.assertEquals(entities.size(), results.size());

      // Check the result for each result for the TS.
      for (int i=0; i < entities.size(); i++) {

        ReadResult<MetricEnum> idResult = results.get(entities.get(i));
        Assert.assertNotNull(idResult);
        List<DataPoint> stream = idResult.getResults().get(MetricEnum.BYTES_READ);
        Assert.assertNotNull(stream);
        Assert.assertEquals(1, stream.size());
        // Entity i was written with BYTES_READ = i, so its single point must equal its position in
        // the list.
        Assert.assertEquals(i, stream.get(0).getValue(), EPSILON);
      }
    }  finally {
      FirehoseEntityManagerUtils.dropPartitions(emf, Duration.standardDays(1));
    }
  }

  @Test
  public void testFetchingAttributes() {
    // The store gets a Mockito mock cache, whose methods return defaults, and a null descriptor,
    // and initializeCache is never called. Each entity is created with exactly two attributes, and
    // every search and lookup below must return both.
    TimeSeriesEntityCache mockTsIdCache = mock(TimeSeriesEntityCache.class);
    TimeSeriesStore s = new DbTimeSeriesStore(emf, mockTsIdCache, null, null);
    s.createTimeSeriesEntity(HOST_ENTITY_TYPE, "host1", ImmutableMap.of("hostName", "host1",
        "hostId", "hostId1"));
    s.createTimeSeriesEntity(NETWORK_INTERFACE_ENTITY_TYPE, "eth0", ImmutableMap.of("hostName",
        "host1", "hostId", "hostId1"));
    s.createTimeSeriesEntity(DISK_ENTITY_TYPE, "sda1", ImmutableMap.of("hostName", "host1",
        "hostId", "hostId1"));

    // Search two TimeSeriesCategories with no filter
    List<TimeSeriesEntity> tsIds = s.searchTimeSeriesEntities(
        ImmutableList.of(DISK_ENTITY_TYPE.getCategory(), NETWORK_INTERFACE_ENTITY_TYPE.getCategory()),
        ImmutableMap.<String, String>of(), 10);
    // No filter across the disk and network-interface categories returns those two entities and
    // leaves out the host.
    assertEquals("Only two TimeSeriesGroupIds", 2, tsIds.size());
    for (TimeSeriesEntity tsId : tsIds) {
      assertEquals(2, tsId.getAttributes().size());
    }

    // Search two TimeSeriesCategories with filter
    tsIds = s.searchTimeSeriesEntities(
        ImmutableList.of(DISK_ENTITY_TYPE.getCategory(), NETWORK_INTERFACE_ENTITY_TYPE.getCategory()),
        ImmutableMap.of("hostName", "host1"), 10);
    // Adding a hostName filter that all three share gives the same two entities, each still
    // carrying both attributes.
    assertEquals("Only two TimeSeriesGroupIds", 2, tsIds.size());
    for (TimeSeriesEntity tsId : tsIds) {
      assertEquals(2, tsId.getAttributes().size());
    }

    // Search one TimeSeriesCategories with no filter
    tsIds = s.searchTimeSeriesEntities(DISK_ENTITY_TYPE.getCategory(),
        ImmutableMap.<String, String>of(), 10);
    // Searching a single category with no filter returns just sda1.
    assertEquals("Only one TimeSeriesGroupId", 1, tsIds.size());
    for (TimeSeriesEntity tsId : tsIds) {
      assertEquals(2, tsId.getAttributes().size());
    }

    // Search one TimeSeriesCategories with filter
    tsIds = s.searchTimeSeriesEntities(NETWORK_INTERFACE_ENTITY_TYPE.getCategory(),
        ImmutableMap.of("hostName", "host1"), 10);
    // Searching a single category with a filter returns just eth0.
    assertEquals("Only one TimeSeriesGroupId", 1, tsIds.size());
    for (TimeSeriesEntity tsId : tsIds) {
      assertEquals(2, tsId.getAttributes().size());
    }

    // lookupTimeSeriesEntity by type and name
    TimeSeriesEntity tsId = s.lookupTimeSeriesEntity(NETWORK_INTERFACE_ENTITY_TYPE, "eth0");
    assertEquals(2, tsId.getAttributes().size());
  }

}
