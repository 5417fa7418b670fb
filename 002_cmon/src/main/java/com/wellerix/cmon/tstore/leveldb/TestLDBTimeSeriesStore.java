/*
 * Tests for LDBTimeSeriesStore run against real LevelDB partitions in temporary directories, with
 * a mocked metadata store and a spied rollup manager. setupStore builds two partition managers,
 * one for the stream (id) table and one for the type table. It builds raw and reports tables over
 * those managers, a rollup manager over the raw table, and then the store. Most tests call
 * createPartition first so that a partition at instant 0 exists, then write through the store and
 * read back. They check point counts, the counter/gauge kind, timestamp order, the rollup chosen,
 * timeout warnings and which table each rollup/data-type pair maps to. closeStore closes the store
 * and then deletes the directories.
 */
package com.wellerix.cmon.tstore.leveldb;

import static com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesTable.MAX_DATAPOINTS_TO_READ;
import static com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesTable.NO_TIMEOUT;
import static com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesTable.NO_TIMEOUT_INSTANT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.ldb.RawDataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadOptions;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResults;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResults.Warning;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.TsDataType;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.WriteEntry;
import com.wellerix.cmon.tstore.TimeSeriesEntityStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionManager.LDBPartitionException;
import com.wellerix.cmon.tstore.leveldb.LDBTableInfo.TableConfigType;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesStore.ReadType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.DB;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestLDBTimeSeriesStore {
  /**
   * JNI-backed LevelDB factory passed to every partition manager built here, so partitions are
   * real on-disk databases.
   */
  private final JniDBFactory ldbFactory = JniDBFactory.factory;

  /**
   * Looked up by numeric id from the current schema; testRead asserts that store reads report its
   * points as gauges.
   */
  static MetricInfo GAUGE_METRIC = MetricSchema.getCurrentSchema().getMetricInfo(
      10001);
  /**
   * testRead asserts this metric's points come back as counters, with one fewer point than was
   * written.
   */
  static MetricInfo COUNTER_METRIC = MetricSchema.getCurrentSchema()
      .getMetricInfo(10212);

  /**
   * One size-based policy shared by TABLE_INFO and TYPE_TABLE_INFO.
   */
  private static final LDBSizeBasedPartitionPolicy PARTITION_POLICY = new LDBSizeBasedPartitionPolicy(
      100, 60000, "ignore", TableConfigType.RAW_TS);
  private static final LDBTableInfo TABLE_INFO = new LDBTableInfo(
      "application", "test", PARTITION_POLICY, 2, TableConfigType.RAW_TS,
      LDBUtils.SCHEMA_TEST_ONLY);
  /**
   * Differs from TABLE_INFO only in table name, so the type table's partition manager keeps its
   * own table identity.
   */
  private static final LDBTableInfo TYPE_TABLE_INFO = new LDBTableInfo(
      "application", "test2", PARTITION_POLICY, 2, TableConfigType.RAW_TS,
      LDBUtils.SCHEMA_TEST_ONLY);

  private LDBPartitionManager<LDBBasicPartition> partitionManager;
  private LDBPartitionManager<LDBBasicPartition> typePartitionManager;
  private LDBTimeSeriesMetadataStore mdStore;
  private LDBTimeSeriesStore ldbStore;
  private LDBTimeSeriesRawTypeTable typeTable;
  private LDBTimeSeriesRawStreamTable rawTable;
  /**
   * Built over the same partitionManager and TABLE_INFO as rawTable, so reports reads see the same
   * LevelDB data.
   */
  private LDBTimeSeriesRawStreamTable reportsStreamTable;
  /**
   * Also shares typePartitionManager with typeTable.
   */
  private LDBTimeSeriesRawTypeTable reportsTypeTable;
  private File entityIdDirectory;
  private File entityTypeDirectory;
  private File rollupDirectory;
  /**
   * Mockito spy, so testGetTable can verify which rollup tables the store requests.
   */
  private LDBTimeSeriesRollupManager rollupManager;

  /**
   * Runs before each test and gives every test fresh directories, managers, tables and store.
   */
  @Before
  public void setupStore() throws IOException {
    // The resource manager and global start time are static on LDBPartitionManager, so they are
    // replaced here to keep state from leaking between tests. A start time of 0 matches the
    // instant createPartition uses.
    LDBPartitionManager.resourceManager = new LDBResourceManager();
    LDBPartitionManager.setGlobalStartTime(new Instant(0));
    // The descriptor budget is set high so that opening partitions in these tests is not limited
    // by it.
    LDBPartitionManager.resourceManager.fileDescriptorsAvailable = 10000;

    entityIdDirectory = Files.createTempDir();
    // SpyingPartitionFactory wraps each partition in a spy; testWriteBulkGroupsEntries depends on
    // that to verify put calls.
    partitionManager = LDBPartitionManager.createLDBPartitionManager(ldbFactory,
        new SpyingPartitionFactory(), entityIdDirectory, TABLE_INFO,
        Duration.standardDays(10));
    entityTypeDirectory = Files.createTempDir();
    typePartitionManager = LDBPartitionManager.createLDBPartitionManager(ldbFactory,
        new SpyingPartitionFactory(), entityTypeDirectory, TYPE_TABLE_INFO,
        Duration.standardDays(10));

    // Metadata store is a mock whose entity store is also a mock, so callers of
    // getTimeSeriesEntityStore get an object rather than null.
    mdStore = mock(LDBTimeSeriesMetadataStore.class);
    when(mdStore.getTimeSeriesEntityStore()).thenReturn(mock(TimeSeriesEntityStore.class));

    rawTable = new LDBTimeSeriesRawStreamTable(partitionManager,
        TABLE_INFO);
    typeTable = LDBTimeSeriesRawTypeTable.create(typePartitionManager, mdStore);

    reportsStreamTable = new LDBTimeSeriesRawStreamTable(partitionManager,
        TABLE_INFO);
    reportsTypeTable = LDBTimeSeriesRawTypeTable.create(typePartitionManager, mdStore);

    rollupDirectory = Files.createTempDir();
    // Rollup tables live under rollupDirectory and are built from rawTable; the spy keeps real
    // behaviour while recording calls.
    rollupManager = spy(LDBTimeSeriesRollupManager.create(rawTable,
        mdStore, rollupDirectory.getAbsolutePath()));

    ldbStore = new LDBTimeSeriesStore("application", rawTable,
        typeTable, reportsStreamTable, reportsTypeTable, mdStore,
        rollupManager);
  }

  /**
   * Closes the store before deleting the directories its partitions were opened in.
   */
  @After
  public void closeStore() throws IOException {
    if (ldbStore != null) {
      ldbStore.close();
    }
    FileUtils.deleteDirectory(entityIdDirectory);
    FileUtils.deleteDirectory(entityTypeDirectory);
    FileUtils.deleteDirectory(rollupDirectory);
  }

  /**
   * Adds partitions at instant 0 to both managers, then collects the stream-table partitions that
   * writeForPartition passes to the callback for that timestamp. testWriteBulkGroupsEntries
   * expects exactly one, and because of SpyingPartitionFactory each one is a spy.
   */
  List<LDBBasicPartition> createPartition() {
    Instant partitionTimestamp = new Instant(0);
    partitionManager.addPartitions(partitionTimestamp);
    typePartitionManager.addPartitions(partitionTimestamp);

    final List<LDBBasicPartition> partitions = Lists.newArrayList();
    LDBPartitionUtils.writeForPartition(partitionManager,
        partitionTimestamp, new LDBPartitionUtils.PartitionCallable<LDBBasicPartition>() {

          @Override
          public void call(LDBBasicPartition partition) {
            partitions.add(partition);
          }
        });

    return partitions;
  }

  /**
   * Writes numPoints rounds, each round writing both DUMMY_METRICS values for every entity, then
   * reads each entity straight from the raw table and asserts every point was stored. For example,
   * numPoints 3 and numEntities 2 make six write calls at t, t+1 and t+2, and the read runs from t
   * to t+3.
   */
  private void insertPoints(int numPoints, int numEntities) {
    // Points are written at the current time, not at 0, and the partition used for the check is
    // looked up by that same timestamp.
    Instant partitionTimestamp = new Instant();
    Instant writeTimestamp = new Instant(partitionTimestamp);
    for (int pointIdx = 0; pointIdx < numPoints; pointIdx++) {
      // Write one point per entity
      for (int entityIdx = 0; entityIdx < numEntities; entityIdx++) {
        ldbStore.write(new SimpleTsEntity(entityIdx), writeTimestamp,
            DUMMY_METRICS);
      }
      // One millisecond per round gives each entity strictly increasing timestamps, which
      // testRead's ordering check relies on.
      writeTimestamp = writeTimestamp.plus(1);
    }
    // Ensure all of the data points made it into the series
    LDBBasicPartition partition = partitionManager
        .getPartition(partitionTimestamp);
    try {
      for (int entityIdx = 0; entityIdx < numEntities; entityIdx++) {
        SimpleTsEntity entity = new SimpleTsEntity(entityIdx);
        // Goes through readInternal on the raw table, not through the store, with no timeout and
        // the table's maximum point count.
        ReadResult<MetricInfo> result = rawTable
            .readInternal(partition, entity, partitionTimestamp,
                writeTimestamp, DUMMY_METRICS.keySet(), NO_TIMEOUT_INSTANT,
                MAX_DATAPOINTS_TO_READ).getStreams(entity);
        // The direct table read returns every stored point for both metrics, so 100 writes give
        // 100 counter points here, while the store read in testRead gives 99.
        assertEquals(numPoints, result.getResults().get(GAUGE_METRIC).size());
        assertEquals(numPoints, result.getResults().get(COUNTER_METRIC).size());
      }
    } finally {
      // The partition returned by getPartition is released in finally so it is handed back even
      // when an assertion fails.
      if (partition != null) {
        partitionManager.releasePartitions(ImmutableList.of(partition));
      }
    }
  }

  /**
   * One gauge and one counter with constant values, so the tests count points rather than check
   * values.
   */
  private static final ImmutableMap<MetricInfo, Double> DUMMY_METRICS = ImmutableMap
      .of(GAUGE_METRIC, 1.0, COUNTER_METRIC, 2.0);

  @Test
  public void testReadWithRestart() throws IOException {
    testRead(true);
  }

  @Test
  public void testRead() throws IOException {
    testRead(false);
  }

  /**
   * Reads 10 entities that have no written data and expects one result per entity, each with an
   * entry for every requested metric.
   */
  @Test
  public
      void
      testEmptyRead() throws IOException {
    createPartition();

    List<TimeSeriesEntity> seriesIds = Lists.newLinkedList();
    for (int entityIdx = 0; entityIdx < 10; entityIdx++) {
      seriesIds.add(new SimpleTsEntity(entityIdx));
    }
    // These locals shadow the fields. The finally block closes this store, while closeStore closes
    // the field store.
    LDBTimeSeriesStore ldbStore = null;
    LDBTimeSeriesRawTypeTable typeTable = null;
    LDBTimeSeriesRawStreamTable rawTable = null;
    try {
      rawTable = new LDBTimeSeriesRawStreamTable(partitionManager,
          TABLE_INFO);
      typeTable = 
          LDBTimeSeriesTypeTable.createRawTable(typePartitionManager, mdStore);
      // Built with null reports tables, so this store is used only for REGULAR reads.
      ldbStore = new LDBTimeSeriesStore("application", rawTable,
          typeTable, null, null, mdStore, rollupManager);
      Map<TimeSeriesEntity, ReadResult<MetricInfo>> results = ldbStore.read(
          seriesIds, new Instant(0), new Instant(1000), DUMMY_METRICS.keySet());
      // Empty series still produce one map entry per requested entity.
      assertEquals(10, results.size());
      ReadResult<MetricInfo> readResults = results.values().iterator().next();
      // Each result has one key per requested metric, so two even with no points.
      assertEquals(DUMMY_METRICS.size(), readResults.getResults().size());

      // Populate the partition and read again
      createPartition();
      results = ldbStore.read(seriesIds, new Instant(0), new Instant(1000),
          DUMMY_METRICS.keySet());
      assertEquals(10, results.size());
      readResults = results.values().iterator().next();
      assertEquals(DUMMY_METRICS.size(), readResults.getResults().size());
    } finally {
      if (ldbStore != null) {
        ldbStore.close();
      }
    }
  }

  /**
   * Writes 100 points for each of 3 entities, optionally closes and reopens the store, then reads
   * through the store and checks counts, point kinds and timestamp order for both metrics.
   */
  void testRead(boolean restart) throws IOException {
    int NUM_POINTS = 100;
    int NUM_ENTITIES = 3;

    createPartition();
    insertPoints(NUM_POINTS, NUM_ENTITIES);

    List<TimeSeriesEntity> seriesIds = Lists.newLinkedList();
    for (int entityIdx = 0; entityIdx < NUM_ENTITIES; entityIdx++) {
      seriesIds.add(new SimpleTsEntity(entityIdx));
    }

    if (restart) {
      // The new partition manager opens the same entityIdDirectory, so the read checks that stream
      // data written before close is found on disk again. The type manager gets a fresh directory,
      // so no type-table data carries over.
      ldbStore.close();
      partitionManager = LDBPartitionManager.createLDBPartitionManager(
          ldbFactory, new SpyingPartitionFactory(), entityIdDirectory,
          TABLE_INFO, Duration.standardDays(10));
      entityTypeDirectory = Files.createTempDir();
      typePartitionManager = LDBPartitionManager.createLDBPartitionManager(
          ldbFactory, new SpyingPartitionFactory(), entityTypeDirectory,
          TYPE_TABLE_INFO, Duration.standardDays(10));

      rawTable = new LDBTimeSeriesRawStreamTable(partitionManager,
          TABLE_INFO);
      typeTable = LDBTimeSeriesRawTypeTable.create(typePartitionManager, mdStore);
      
      // Reports tables are null in the reopened store; only REGULAR reads are made.
      ldbStore = new LDBTimeSeriesStore("application", rawTable,
          typeTable, null, null, mdStore, rollupManager);
    }

    Instant start = new Instant(0);
    // The end is set a day past now so it covers points that insertPoints wrote at the current
    // time.
    Instant end = new Instant().plus(Duration.standardDays(1));
    // The fourth argument is the flag newReadOptions names mustUseDesiredRollup, so this read
    // stays on RAW.
    ReadOptions options = new ReadOptions(NO_TIMEOUT, Integer.MAX_VALUE,
        LDBTimeSeriesRollup.RAW, true, false, TsDataType.REGULAR);
    Map<TimeSeriesEntity, ReadResult<MetricInfo>> results = ldbStore.read(
        seriesIds, start, end, DUMMY_METRICS.keySet(), options).getReadResults();
    assertEquals(NUM_ENTITIES, results.size());
    for (Map.Entry<TimeSeriesEntity, ReadResult<MetricInfo>> e : results
        .entrySet()) {
      for (MetricInfo metric : DUMMY_METRICS.keySet()) {
        List<DataPoint> points = e.getValue().getResults().get(metric);
        // A counter value is derived from two consecutive stored values, so 100 stored values give
        // 99 points.
        if (metric == COUNTER_METRIC) {
          // Number of values for a counter is one less
          assertEquals(NUM_POINTS - 1, points.size());
        } else {
          assertEquals(NUM_POINTS, points.size());
        }
        // Store reads return RawDataPointResult, which carries whether the point came from a
        // counter or a gauge.
        assertTrue(points.get(0) instanceof RawDataPointResult);
        RawDataPointResult counterPoint0 = (RawDataPointResult) points.get(0);
        if (metric == COUNTER_METRIC) {
          assertTrue(counterPoint0.isCounter());
        } else {
          assertTrue(counterPoint0.isGauge());
        }
        // The first point only seeds ts; each later point must be strictly after the one before
        // it.
        Instant ts = null;
        for (DataPoint dp : points) {
          if (ts == null) {
            ts = dp.getTimestamp();
            continue;
          }
          assertTrue(ts.isBefore(dp.getTimestamp()));
          ts = dp.getTimestamp();
        }
      }
    }
  }

  /**
   * Writes three entries for one entity at instants 0, 1 and 2, all in the single partition at 0.
   * It then verifies that the spied partition got exactly one put(Map), which shows the bulk write
   * batches them into one call.
   */
  @Test
  public void testWriteBulkGroupsEntries() {
    LDBBasicPartition partition = Iterables.getOnlyElement(createPartition());
    ldbStore.writeBulk(ImmutableList.of(new WriteEntry(new SimpleTsEntity(0),
        new Instant(0), ImmutableMap.of(GAUGE_METRIC, 1.0)), new WriteEntry(
        new SimpleTsEntity(0), new Instant(1), ImmutableMap.of(GAUGE_METRIC,
            1.0)), new WriteEntry(new SimpleTsEntity(0), new Instant(2),
        ImmutableMap.of(GAUGE_METRIC, 1.0))));
    verify(partition, times(1)).put(any(Map.class));
  }

  /**
   * Writes one FD_OPEN point at 500 and reads it with each rollup as the hint. The test asserts
   * that the hint is the rollup used, and that only RAW returns the point, since nothing here
   * fills the rollup tables.
   */
  @Test
  public void testReadSingleEntityWithRollup() throws IOException {
    createPartition();
    SimpleTsEntity entity = new SimpleTsEntity(0);
    MetricEnum metric = MetricEnum.FD_OPEN;
    Instant start = new Instant(0);
    Instant end = new Instant(1000);
    ldbStore.writeBulk(ImmutableList.of(new WriteEntry(entity,
        new Instant(500), ImmutableMap.of(metric, 1.0))));
    for (LDBTimeSeriesRollup rollup : LDBTimeSeriesRollup.values()) {
      // Three-argument form: timeout, maximum points and the rollup hint.
      ReadOptions options = new ReadOptions(NO_TIMEOUT, Integer.MAX_VALUE,
          rollup);
      ReadResults<MetricEnum> results = ldbStore.read(entity, start, end,
          ImmutableSet.of(metric), options);
      assertEquals(rollup, results.getRollupUsed());
      ReadResult<MetricEnum> result = results.getStreams(entity);
      assertNotNull(result);
      assertNotNull(result.getResults().get(metric));
      if (rollup.equals(LDBTimeSeriesRollup.RAW)) {
        assertFalse(result.getResults().get(metric).isEmpty());
      } else {
        assertTrue(result.getResults().get(metric).isEmpty());
      }
    }
  }

  /**
   * Like testReadSingleEntityWithRollup, but it also reads a list one entity longer than
   * getMaxEntitiesForIdTable, so the multi-entity read goes over that limit.
   */
  @Test
  public void testReadMultipleEntitiesWithRollup() {
    createPartition();
    MetricEnum metric = MetricEnum.FD_OPEN;
    Instant start = new Instant(0);
    Instant end = new Instant(1000);

    List<TimeSeriesEntity> singleEntity = ImmutableList
        .<TimeSeriesEntity> of(new SimpleTsEntity(0));
    ldbStore.writeBulk(ImmutableList.of(new WriteEntry(singleEntity.get(0),
        new Instant(500), ImmutableMap.of(metric, 1.0))));

    int numEntitiesForTypeTable = CMONConfiguration.getSingleton()
        .getMaxEntitiesForIdTable();
    List<TimeSeriesEntity> manyEntities = Lists.newLinkedList();
    // The loop runs from 0 to the limit inclusive, giving limit + 1 entities. Entity 0 is the same
    // one written above, so it gets a second write at 500.
    for (int i = 0; i <= numEntitiesForTypeTable; i++) {
      TimeSeriesEntity entity = new SimpleTsEntity(i);
      manyEntities.add(entity);
      ldbStore.writeBulk(ImmutableList.of(new WriteEntry(entity, new Instant(
          500), ImmutableMap.of(metric, 1.0))));
    }

    for (LDBTimeSeriesRollup rollup : LDBTimeSeriesRollup.values()) {
      // Check that single read works
      ReadOptions options = new ReadOptions(NO_TIMEOUT, Integer.MAX_VALUE,
          rollup);
      ReadResults<MetricEnum> singleResults = ldbStore.read(singleEntity,
          start, end, ImmutableSet.of(metric), options);
      Map<TimeSeriesEntity, ReadResult<MetricEnum>> singleResult = singleResults
          .getReadResults();
      assertNotNull(singleResult);
      if (rollup.equals(LDBTimeSeriesRollup.RAW)) {
        assertFalse(Iterables.getOnlyElement(singleResult.values()).getResults()
            .get(metric).isEmpty());
      } else {
        assertTrue(Iterables.getOnlyElement(singleResult.values()).getResults()
            .get(metric).isEmpty());
      }

      // Multiple entity read
      ReadResults<MetricEnum> manyResults = ldbStore.read(manyEntities, start,
          end, ImmutableSet.of(metric), options);
      assertEquals(rollup, manyResults.getRollupUsed());
      Map<TimeSeriesEntity, ReadResult<MetricEnum>> manyResult = manyResults
          .getReadResults();
      assertNotNull(manyResult);
      if (rollup.equals(LDBTimeSeriesRollup.RAW)) {
        // Only the first entry of the multi-entity result is checked for points.
        assertFalse(manyResult.values().iterator().next().getResults()
            .get(metric).isEmpty());
      } else {
        assertTrue(manyResult.values().iterator().next().getResults()
            .get(metric).isEmpty());
      }
    }
  }

  /**
   * Entity 0 gets points only at the start of the range (0 and 1000); every other entity gets
   * points one second apart ending at end. checkResults expects entity 0 to come back empty and
   * the others to return their latest values. The same two writes for entity 0 are then repeated
   * and the checks run again.
   */
  @Test
  public void testOnlyGetLast() {
    createPartition();
    Instant start = new Instant(0);
    Instant end = new Instant().plus(Duration.standardDays(1));
    MetricEnum metric = MetricEnum.FD_OPEN;
    // Treated as the counter in checkResults, where its last value is expected to be a delta.
    MetricEnum counterMetric = MetricEnum.TOTAL_CPU_USER;

    int minEntitiesForTypeTable = CMONConfiguration.getSingleton()
        .getMaxEntitiesForIdTable();
    List<TimeSeriesEntity> manyEntities = Lists.newLinkedList();
    for (int i = 0; i <= minEntitiesForTypeTable; i++) {
      TimeSeriesEntity entity = new SimpleTsEntity(i);
      manyEntities.add(entity);

      // Write two values for each entity: near the end of the range for all
      // entities except the first, which gets them at the start of the range.
      if (i != 0) {
        // Values 1.0 then 2.0, one second apart, so the last gauge value is 2.0 and the last
        // counter delta is 2.0 - 1.0 = 1.0.
        ldbStore.writeBulk(ImmutableList.of(new WriteEntry(entity, end
            .minus(1000), ImmutableMap.of(metric, 1.0, counterMetric, 1.0))));
        ldbStore.writeBulk(ImmutableList.of(new WriteEntry(entity, end,
            ImmutableMap.of(metric, 2.0, counterMetric, 2.0))));
      } else {
        ldbStore.writeBulk(ImmutableList.of(new WriteEntry(entity, start,
            ImmutableMap.of(metric, 1.0, counterMetric, 1.0))));
        ldbStore.writeBulk(ImmutableList.of(new WriteEntry(entity, start
            .plus(1000), ImmutableMap.of(metric, 2.0, counterMetric, 2.0))));
      }
    }

    checkResults(start, end, metric, counterMetric, manyEntities);

    // Rewrites entity 0's existing timestamps with the same values; the second checkResults shows
    // duplicates do not change the results.
    ldbStore.writeBulk(ImmutableList.of(new WriteEntry(manyEntities.get(0),
        start, ImmutableMap.of(metric, 1.0, counterMetric, 1.0))));
    ldbStore.writeBulk(ImmutableList.of(new WriteEntry(manyEntities.get(0),
        start.plus(1000), ImmutableMap.of(metric, 2.0, counterMetric, 2.0))));

    // Check everything still works
    checkResults(start, end, metric, counterMetric, manyEntities);
  }

  /**
   * Reads every entity on RAW with the fifth option flag set. Entity 0's points at 0 and 1000 lie
   * inside [start, end], yet the test expects none for it, so with this flag only values near the
   * end of the range are returned.
   */
  private void checkResults(Instant start, Instant end, MetricEnum metric,
      MetricEnum counterMetric, List<TimeSeriesEntity> manyEntities) {
    ReadOptions options = new ReadOptions(NO_TIMEOUT, Integer.MAX_VALUE,
        LDBTimeSeriesRollup.RAW, true, true, TsDataType.REGULAR);
    ReadResults<MetricEnum> manyResults = ldbStore.read(manyEntities, start,
        end, ImmutableSet.of(metric, counterMetric), options);
    // Every requested entity still has an entry, including entity 0 with empty lists.
    assertEquals(manyEntities.size(), manyResults.getReadResults().size());
    for (Map.Entry<TimeSeriesEntity, ReadResult<MetricEnum>> entry : manyResults
        .getReadResults().entrySet()) {
      ReadResult<MetricEnum> result = entry.getValue();
      List<DataPoint> nonCounterResults = result.getResults().get(metric);
      List<DataPoint> counterResults = result.getResults().get(counterMetric);
      if (entry.getKey().equals(manyEntities.get(0))) {
        // The first entity gets no points back
        assertEquals(0, nonCounterResults.size());
        assertEquals(0, counterResults.size());
      } else {
        assertTrue(nonCounterResults.size() >= 1);
        // non-counters should get the latest value
        assertEquals(2.0, nonCounterResults.get(nonCounterResults.size() - 1)
            .getValue(), 0.001);
        // We should get a computed delta, instead of the stored value when we
        // look back one point for the last value
        assertTrue(counterResults.size() >= 1);
        // 1.0 is the delta 2.0 - 1.0 between the two stored counter values, not the stored 2.0.
        assertEquals(1.0, counterResults.get(counterResults.size() - 1)
            .getValue(), 0.0001);

      }
    }
  }

  /**
   * Builds a raw partition and one partition per non-raw rollup, then asserts which rollup
   * findIdealRollup picks for different hints, ranges, mustUseDesiredRollup settings and raw start
   * times.
   */
  @Test
  public void testChooseIdealRollup() throws IOException {
    // Create a raw partition and one partition per non-raw rollup
    int i = 1;
    // With i = 1 the raw partition spans instants 10 to 1000.
    LDBPartitionMetadataWrapper pRaw = new LDBPartitionMetadataWrapper(
        TABLE_INFO.getTableName(), "p" + i, new Instant(10), new Instant(
            1000 * i), 2, RawDataPoint.SCHEMA$.toString());
    partitionManager.createPartition(pRaw);
    i++;
    for (LDBTimeSeriesRollup rollup : LDBTimeSeriesRollup.nonRawRollups) {
      LDBPartitionManager<LDBBasicPartition> rollupPartitionManager = rollupManager
          .getStreamRollupTable(rollup).getPartitionManager();
      // Each rollup partition spans from 10 to 10,000,000 * i with i starting at 2, so the first
      // ends at 20,000,000, the next at 30,000,000, and so on.
      LDBPartitionMetadataWrapper p1 = new LDBPartitionMetadataWrapper(
          TABLE_INFO.getTableName(), "p" + i, new Instant(10), new Instant(
              10000000 * i), 2, RawDataPoint.SCHEMA$.toString());
      rollupPartitionManager.createPartition(p1);
      i++;
    }

    LDBTimeSeriesStore store = spy(ldbStore);
    // Stubbing the spy pins the raw time series start time at 0 for the following calls, until it
    // is restubbed further down.
    when(store.getLdbTsStartTime()).thenReturn(new Instant(0));

    // The range 50 to 1000 lies inside every partition, so each hint is returned unchanged.
    for (LDBTimeSeriesRollup rollup : LDBTimeSeriesRollup.values()) {
      ReadOptions options = new ReadOptions(Duration.millis(1),
          Integer.MAX_VALUE, rollup);
      LDBTimeSeriesRollup rollupFound = store.findIdealRollup(options,
          new Instant(50L), new Instant(1000), ReadType.STREAM);
      assertEquals(rollup, rollupFound);
    }

    ReadOptions options = new ReadOptions(Duration.millis(1),
        Integer.MAX_VALUE, LDBTimeSeriesRollup.RAW);
    // With a RAW hint and mustUseDesiredRollup off, a range up to 500,000,000 ms (about 5.8 days)
    // is asserted to give HOURLY.
    LDBTimeSeriesRollup rollupFound = store.findIdealRollup(options,
        new Instant(50L), new Instant(500000000), ReadType.STREAM);
    assertEquals(LDBTimeSeriesRollup.HOURLY, rollupFound);

    options = new ReadOptions(Duration.millis(1), Integer.MAX_VALUE,
        LDBTimeSeriesRollup.HOURLY);
    // An HOURLY hint over 3,000,000,000 ms (about 34.7 days) is asserted to move to SIX_HOURLY.
    rollupFound = store.findIdealRollup(options, new Instant(50L), new Instant(
        3000000000L), ReadType.STREAM);
    assertEquals(LDBTimeSeriesRollup.SIX_HOURLY, rollupFound);

    options = new ReadOptions(Duration.millis(1), Integer.MAX_VALUE,
        LDBTimeSeriesRollup.HOURLY, true, false, TsDataType.REGULAR);
    // Same range, but with mustUseDesiredRollup true the HOURLY hint is kept.
    rollupFound = store.findIdealRollup(options, new Instant(50L), new Instant(
        3000000000L), ReadType.STREAM);
    assertEquals(LDBTimeSeriesRollup.HOURLY, rollupFound);

    options = new ReadOptions(Duration.millis(1), Integer.MAX_VALUE,
        LDBTimeSeriesRollup.WEEKLY);
    rollupFound = store.findIdealRollup(options, new Instant(50L),
        new Instant(), ReadType.STREAM);
    assertEquals(LDBTimeSeriesRollup.WEEKLY, rollupFound);

    // When the raw partition does not cover the requested range, the
    // TEN_MINUTELY rollup should be selected
    options = new ReadOptions(Duration.millis(1), Integer.MAX_VALUE,
        LDBTimeSeriesRollup.RAW);
    // The range starts at 10,000,050, past the raw partition's end at 1000.
    rollupFound = store.findIdealRollup(options, new Instant(10000050L),
        new Instant(10000500), ReadType.STREAM);
    assertEquals(LDBTimeSeriesRollup.TEN_MINUTELY, rollupFound);

    // Same read, but with the raw time series start time moved after the
    // start of the range
    when(store.getLdbTsStartTime()).thenReturn(new Instant(10000060L));
    options = new ReadOptions(Duration.millis(1), Integer.MAX_VALUE,
        LDBTimeSeriesRollup.RAW);
    // The only change from the previous call is the stubbed start time, 10,000,060, which falls
    // after the range start of 10,000,050.
    rollupFound = store.findIdealRollup(options, new Instant(10000050L),
        new Instant(10000500), ReadType.STREAM);
    assertEquals(LDBTimeSeriesRollup.RAW, rollupFound);

    // Test for reports tables
    // Without must use desired rollup, the selected rollup should be RAW
    options = newReadOptions(LDBTimeSeriesRollup.RAW, false, TsDataType.REPORTS);
    // A REPORTS read with a RAW hint keeps RAW over the same 3,000,000,000 ms range that moved an
    // HOURLY hint to SIX_HOURLY above.
    rollupFound = store.findIdealRollup(options, new Instant(50L), new Instant(
        3000000000L), ReadType.STREAM);
    assertEquals(LDBTimeSeriesRollup.RAW, rollupFound);

    // Must use desired rollup has to be true when reading from a reports table
    try {
      // The IllegalArgumentException comes from the ReadOptions constructor, since fail() directly
      // follows construction and findIdealRollup is never reached.
      options = newReadOptions(LDBTimeSeriesRollup.HOURLY, false,
          TsDataType.REPORTS);

      // Should not reach the section below
      fail();
    } catch (IllegalArgumentException e) {
    }
  }

  /**
   * Uses a 1 ms timeout, no point limit and the fifth option flag off.
   */
  private ReadOptions newReadOptions(LDBTimeSeriesRollup rollupHint,
      boolean mustUseDesiredRollup, TsDataType tsDataType) {
    return new ReadOptions(Duration.millis(1), Integer.MAX_VALUE, rollupHint,
        mustUseDesiredRollup, false, tsDataType);
  }

  /**
   * Returns a Mockito spy around each partition the base factory builds, so real LevelDB reads and
   * writes still happen while tests can verify calls on the partition.
   */
  static class SpyingPartitionFactory extends LDBBasicPartitionFactory {
    @Override
    public LDBBasicPartition createPartition(DB partitionDb,
        LDBPartitionMetadataWrapper partitionInfo) throws LDBPartitionException {
      return spy(super.createPartition(partitionDb, partitionInfo));
    }

  }

  /**
   * Writes 1000 points for each of 10 entities, then reads them all with a 1 ms timeout. The test
   * expects a TIMED_OUT warning together with partial results for at least one entity.
   */
  @Test
  public void testReadTimeout() {
    int NUM_POINTS = 1000;
    int NUM_ENTITIES = 10;

    createPartition();
    insertPoints(NUM_POINTS, NUM_ENTITIES);

    List<TimeSeriesEntity> seriesIds = Lists.newLinkedList();
    for (int entityIdx = 0; entityIdx < NUM_ENTITIES; entityIdx++) {
      seriesIds.add(new SimpleTsEntity(entityIdx));
    }

    Instant start = new Instant(0);
    Instant end = new Instant().plus(Duration.standardDays(1));
    ReadOptions options = new ReadOptions(Duration.millis(1),
        Integer.MAX_VALUE, LDBTimeSeriesRollup.RAW, true, false,
        TsDataType.REGULAR);
    // RAW with mustUseDesiredRollup true keeps the read on the raw table, so the 10,000 points
    // written above are what must be read within the 1 ms timeout.
    ReadResults<MetricInfo> results = ldbStore.read(seriesIds, start, end,
        DUMMY_METRICS.keySet(), options);
    assertEquals(Warning.TIMED_OUT, results.getWarning());
    assertTrue(results.getReadResults().size() >= 1);
  }

  /**
   * Checks that RAW maps to the store's raw or reports tables by data type, that non-raw REGULAR
   * lookups go to the rollup manager, and that a non-raw REPORTS lookup throws.
   */
  @Test
  public void testGetTable() {
    LDBTimeSeriesStreamTable<?> streamTable = null;
    LDBTimeSeriesTypeTable<?> typeTable = null;

    // Raw stream and type table
    streamTable = ldbStore.getStreamTable(LDBTimeSeriesRollup.RAW, TsDataType.REGULAR);
    typeTable = ldbStore.getTypeTable(LDBTimeSeriesRollup.RAW, TsDataType.REGULAR);
    assertNotNull(streamTable);
    assertNotNull(typeTable);
    // RAW with REGULAR returns the same tables the raw getters return.
    assertEquals(streamTable, ldbStore.getRawStreamTable());
    assertEquals(typeTable, ldbStore.getRawTypeTable());

    // Hourly stream and type table
    streamTable = ldbStore.getStreamTable(LDBTimeSeriesRollup.HOURLY, TsDataType.REGULAR);
    // Verifying the spy shows the HOURLY stream table is requested from the rollup manager exactly
    // once.
    verify(rollupManager).getStreamRollupTable(LDBTimeSeriesRollup.HOURLY);
    typeTable = ldbStore.getTypeTable(LDBTimeSeriesRollup.HOURLY, TsDataType.REGULAR);
    verify(rollupManager).getTypeRollupTable(LDBTimeSeriesRollup.HOURLY);

    // Reports stream and type table
    streamTable = ldbStore.getStreamTable(LDBTimeSeriesRollup.RAW, TsDataType.REPORTS);
    typeTable = ldbStore.getTypeTable(LDBTimeSeriesRollup.RAW, TsDataType.REPORTS);
    assertNotNull(streamTable);
    assertNotNull(typeTable);
    // RAW with REPORTS returns the store's reports tables, not the raw ones.
    assertEquals(streamTable, ldbStore.getReportsStreamTable());
    assertEquals(typeTable, ldbStore.getReportsTypeTable());

    // Any exception passes, because the catch takes Exception rather than one specific type.
    try {
      streamTable = ldbStore.getStreamTable(LDBTimeSeriesRollup.HOURLY,
          TsDataType.REPORTS);

      // Should not reach here
      fail();
    } catch (Exception e) {
    }

    try {
      typeTable = ldbStore.getTypeTable(LDBTimeSeriesRollup.HOURLY,
          TsDataType.REPORTS);

      // Should not reach here
      fail();
    } catch (Exception e) {
    }

  }
}
