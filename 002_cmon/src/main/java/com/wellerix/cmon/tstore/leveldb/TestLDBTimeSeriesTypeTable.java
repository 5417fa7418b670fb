/*
 * Exercises the LevelDB-backed raw time series table end to end: write data points in bulk for
 * host and role entities, then read a subset of entities, metrics and a time window back. Each
 * test runs against a fresh table in its own temporary directory, built by the setup method and
 * removed after the test. The tests check how results are grouped by entity and metric, the cap on
 * how many points one read returns, and reads that span two partitions.
 */
package com.wellerix.cmon.tstore.leveldb;

import static com.wellerix.cmon.tstore.leveldb.TestLDBTimeSeriesRawStreamTable.createRawDataPoint;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.ldb.RawDataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.GenericWriteEntry;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResults;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResults.Warning;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.db.TimeSeriesEntityCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.fusesource.leveldbjni.JniDBFactory;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each test gets a new table, so data written in one test is never seen by another.
 */
public class TestLDBTimeSeriesTypeTable {

  /**
   * Created in setup and closed in teardown; every test reads and writes through this instance.
   */
  private LDBTimeSeriesRawTypeTable table;
  /**
   * Root directory for both the partition data and the metadata store, deleted in teardown.
   */
  private File baseLdbDirectory;
  
  /**
   * Runs once per class, before any setup, because the entity types used below are read from
   * static fields of MonitoringTypes.
   */
  @BeforeClass
  public static void beforeClass() {
    // Ensure that the TS types are initialized
    MonitoringTypes.touch();
  }
  
  /**
   * The order matters: the partition manager and metadata store must exist before the table is
   * created, and partitions must be set up before any test writes.
   */
  @Before
  public void setupTable() throws IOException {
    // Create the partition manager with a TS partition
    LDBPartitionManager.resourceManager = new LDBResourceManager();    
    // Partition time starts at epoch 0, which lets the partition test below place boundaries at
    // small instants such as 2500.
    LDBPartitionManager.setGlobalStartTime(new Instant(0));
    baseLdbDirectory = Files.createTempDir();
    // A singleton partition policy means the table starts with a single partition; the partition
    // test later splits it by hand.
    LDBTableInfo tableInfo = new LDBTableInfo("application", "table1",
        new LDBSingletonPartitionPolicy(),
        2,
        LDBTableInfo.TableConfigType.RAW_TS,
        LDBUtils.SCHEMA_TEST_ONLY);
    // The partition manager owns the LevelDB partitions under the temp directory and is handed to
    // the table below.
    LDBPartitionManager<LDBBasicPartition> partitionManager = 
        LDBPartitionManager.createLDBPartitionManager(JniDBFactory.factory,
          new LDBBasicPartitionFactory(),
          baseLdbDirectory,
          tableInfo,
          Duration.ZERO);
    // Create the metadata store backed by a mocked descriptor
    LDBTimeSeriesMetadataStore mdStore =
        new LDBTimeSeriesMetadataStore(baseLdbDirectory.getAbsolutePath(),
            new TimeSeriesEntityCache(mock(ReadOnlyScmDescriptorPlus.class), 1));
    // The cache is initialized before the table is created from this store.
    mdStore.initializeCache();
    // create table
    table = LDBTimeSeriesRawTypeTable.create(partitionManager, mdStore);
    // Force partition management so the partitions are ready
    table.forcePartitionManagement(Instant.now());
  }

  /**
   * Closes the table before deleting its directory so LevelDB files are no longer in use when they
   * are removed.
   */
  @After
  public void cleanupTable() throws IOException {
    // The table is null if setup failed before it was assigned.
    if (table != null) {
      table.close();
    }
    FileUtils.deleteDirectory(baseLdbDirectory);
  }
  
  /**
   * Builds a minimal entity whose name is its id as a decimal string and whose attributes are
   * empty. The anonymous class keeps Object's equals and hashCode, so result maps must be looked
   * up with the same instance that was written and read, and two entities with the same id are
   * still different keys.
   */
  private TimeSeriesEntity createTimeSeriesEntity(final long id,
      final TimeSeriesEntityType type) {
    return new TimeSeriesEntity() {
      
      @Override
      public String getName() {
        return Long.toString(id);
      }
      
      @Override
      public long getId() {
        return id;
      }
      
      @Override
      public Map<String, String> getAttributes() {
        return ImmutableMap.of();
      }
      
      @Override
      public TimeSeriesEntityType getType() {
        return type;
      }
    };
  }

  /**
   * Writes three metrics for three host entities at three consecutive milliseconds, then reads two
   * entities and two metrics.
   */
  @Test
  public void testBasicRead() {
    List<GenericWriteEntry<MetricEnum,RawDataPoint>> bulkVals = Lists.newArrayList();
    List<TimeSeriesEntity> entities = Lists.newArrayList();
    for (int nGroups = 0; nGroups < 3; nGroups++) {
      TimeSeriesEntity id = createTimeSeriesEntity(nGroups, MonitoringTypes.HOST_ENTITY_TYPE);
      entities.add(id);
    }
    // The timestamps written are when, when+1 and when+2.
    Instant when = new Instant();
    
    for (int i = 0; i < 3; i++) {
      Instant current = when.plus(i);
      for (TimeSeriesEntity entity : entities) {
        Map<MetricEnum, RawDataPoint> vals = Maps.newHashMap();
        vals.put(MetricEnum.CPU_PERCENT, createRawDataPoint(0.1));
        vals.put(MetricEnum.ACTIVE_APPLICATIONS, createRawDataPoint(0.2));
        vals.put(MetricEnum.MEM_RSS, createRawDataPoint(0.3));
        bulkVals.add(new GenericWriteEntryImpl(entity, current, vals));
      }
      
      // bulkVals keeps growing across passes, so each call passes every entry built so far.
      table.writeBulk(bulkVals);
    }
    
    // ACTIVE_APPLICATIONS is written but not requested, so it must not appear in the results.
    Set<MetricEnum> metricSet = ImmutableSet.of(MetricEnum.CPU_PERCENT, MetricEnum.MEM_RSS);
    // The window runs from when-1 to when+1. The test expects the points at when and when+1 but
    // not the one at when+2, so two points per metric.
    ReadResults<MetricEnum> queryResult = table.read(
        ImmutableList.<TimeSeriesEntity>of(entities.get(0), entities.get(2)),
        new Instant(when.minus(1)),
        new Instant(when.plus(1)),
        metricSet);
    Map<TimeSeriesEntity, ReadResult<MetricEnum>> readResult = queryResult.getReadResults();
    // Only the two requested entities appear; entity 1 was written but not asked for.
    Assert.assertEquals(2, readResult.size());
    ReadResult<MetricEnum> tsId0Result = readResult.get(entities.get(0));
    Assert.assertEquals(2, tsId0Result.getResults().size());
    Assert.assertEquals(2, tsId0Result.getResults().get(MetricEnum.CPU_PERCENT).size());
    Assert.assertEquals(2, tsId0Result.getResults().get(MetricEnum.MEM_RSS).size());
    
    ReadResult<MetricEnum> tsId2Result = readResult.get(entities.get(2));
    Assert.assertEquals(2, tsId2Result.getResults().size());
    Assert.assertEquals(2, tsId2Result.getResults().get(MetricEnum.CPU_PERCENT).size());
    Assert.assertEquals(2, tsId2Result.getResults().get(MetricEnum.MEM_RSS).size());
    
    // Points come back in ascending time order: index 0 is at when and index 1 at when+1.
    Assert.assertEquals(when.getMillis(), 
        tsId2Result.getResults().get(MetricEnum.CPU_PERCENT).get(0).getTimestamp().getMillis());
    Assert.assertEquals(when.getMillis() + 1, 
        tsId2Result.getResults().get(MetricEnum.CPU_PERCENT).get(1).getTimestamp().getMillis());
  }
  
  /**
   * Same write and read pattern as the basic test, but with two host and two role entities, so one
   * read mixes entity types.
   */
  @Test
  public void testMuptileTypes() {
    List<GenericWriteEntry<MetricEnum,RawDataPoint>> bulkVals = Lists.newArrayList();
    List<TimeSeriesEntity> entities = Lists.newArrayList();
    TimeSeriesEntity hostId = createTimeSeriesEntity(1, MonitoringTypes.HOST_ENTITY_TYPE);
    entities.add(hostId); 
    TimeSeriesEntity host2Id = createTimeSeriesEntity(2, MonitoringTypes.HOST_ENTITY_TYPE);
    entities.add(host2Id);
    TimeSeriesEntity roleId = createTimeSeriesEntity(3, MonitoringTypes.ROLE_ENTITY_TYPE);
    entities.add(roleId);
    TimeSeriesEntity role2Id = createTimeSeriesEntity(4, MonitoringTypes.ROLE_ENTITY_TYPE);
    entities.add(role2Id);
    // A fixed instant, instead of the current time, makes the written timestamps the same on every
    // run.
    Instant when = new Instant(new DateTime(1982, 1, 1, 0,0,0,0));
    
    for (int i = 0; i < 3; i++) {
      Instant current = when.plus(i);
      for (TimeSeriesEntity entity : entities) {
        Map<MetricEnum, RawDataPoint> vals = Maps.newHashMap();
        vals.put(MetricEnum.CPU_PERCENT, createRawDataPoint(0.1));
        vals.put(MetricEnum.ACTIVE_APPLICATIONS, createRawDataPoint(0.2));
        vals.put(MetricEnum.MEM_RSS, createRawDataPoint(0.3));
        bulkVals.add(new GenericWriteEntryImpl(entity, current, vals));
      }
      
      table.writeBulk(bulkVals);
    }
    
    Set<MetricEnum> metricSet = ImmutableSet.of(MetricEnum.CPU_PERCENT, MetricEnum.MEM_RSS);
    // Index 0 is the host with id 1 and index 2 is the role with id 3, so the read covers both
    // entity types.
    ReadResults<MetricEnum> queryResult = table.read(
        ImmutableList.<TimeSeriesEntity>of(entities.get(0), entities.get(2)),
        new Instant(when.minus(1)),
        new Instant(when.plus(1)),
        metricSet);
    Map<TimeSeriesEntity, ReadResult<MetricEnum>> readResult = queryResult.getReadResults();
    Assert.assertEquals(2, readResult.size());
    ReadResult<MetricEnum> tsId0Result = readResult.get(entities.get(0));
    Assert.assertEquals(2, tsId0Result.getResults().size());
    
    ReadResult<MetricEnum> tsId2Result = readResult.get(entities.get(2));
    Assert.assertEquals(2, tsId2Result.getResults().size());
  }

  /**
   * Lowers the per-read data point cap to 1 and checks which points survive and that the result
   * carries a warning.
   */
  @Test
  public void testLimits() {
    List<GenericWriteEntry<MetricEnum,RawDataPoint>> bulkVals = Lists.newArrayList();
    // The cap is a static field shared by every table, so its old value is saved here and restored
    // in the finally block; otherwise later tests would run with a cap of 1.
    long oldMaxBytesToReadVal = LDBTimeSeriesTable.MAX_DATAPOINTS_TO_READ;
    try {
      LDBTimeSeriesTable.MAX_DATAPOINTS_TO_READ = 1;
      
      // Write the same metrics for a host entity and a role entity
      Instant when = new Instant();
      // Both entities use id 1 and differ only in type, so the test shows they are stored as
      // separate series.
      TimeSeriesEntity entity = createTimeSeriesEntity(1, MonitoringTypes.HOST_ENTITY_TYPE);
      TimeSeriesEntity entity2 = createTimeSeriesEntity(1, MonitoringTypes.ROLE_ENTITY_TYPE);
      Map<MetricEnum, RawDataPoint> vals = Maps.newHashMap();
      vals.put(MetricEnum.CPU_PERCENT, createRawDataPoint(0.1));
      vals.put(MetricEnum.ACTIVE_APPLICATIONS, createRawDataPoint(0.2));
      vals.put(MetricEnum.MEM_RSS, createRawDataPoint(0.3));
      bulkVals.add(new GenericWriteEntryImpl(entity, when, vals));
      bulkVals.add(new GenericWriteEntryImpl(entity2, when, vals));
      table.writeBulk(bulkVals);
      
      // Read all three metrics with a limit of one data point
      Set<MetricEnum> metricSet = ImmutableSet.of(MetricEnum.CPU_PERCENT, MetricEnum.ACTIVE_APPLICATIONS, MetricEnum.MEM_RSS);
      // Three metrics with one point each are stored for this entity, but only one may be
      // returned.
      ReadResults<MetricEnum> readResults =
          table.read(ImmutableList.<TimeSeriesEntity>of(entity), when
              .minus(1), when.plus(1), metricSet);
      Map<TimeSeriesEntity, ReadResult<MetricEnum>> readResult = readResults.getReadResults();
      
      // The result map holds exactly one entity, the one that was requested.
      Assert.assertEquals(1, readResult.size());
      ReadResult<MetricEnum> tsId0Result = readResult.get(entity);
      // All three requested metrics are present as keys even when the cap leaves their lists
      // empty; only CPU_PERCENT gets the single allowed point.
      Assert.assertEquals(3, tsId0Result.getResults().size());
      Assert.assertEquals(1, tsId0Result.getResults().get(MetricEnum.CPU_PERCENT).size());
      Assert.assertEquals(0, tsId0Result.getResults().get(MetricEnum.ACTIVE_APPLICATIONS).size());
      Assert.assertEquals(0, tsId0Result.getResults().get(MetricEnum.MEM_RSS).size());
      // Reaching the cap is reported as a warning on the whole result, not as an error.
      Assert.assertEquals(Warning.READ_LIMIT_REACHED, readResults.getWarning());
      
      // Read two metrics for both entities
      metricSet = ImmutableSet.of(MetricEnum.CPU_PERCENT, MetricEnum.MEM_RSS);
      // With two entities and a cap of 1, the test expects only the first entity to appear in the
      // result.
      readResults =
          table.read(ImmutableList.<TimeSeriesEntity>of(entity, entity2), when
              .minus(1), when.plus(1), metricSet);
      readResult = readResults.getReadResults();
      
      // The second entity has no entry at all because the read stops at the cap before reaching
      // it.
      Assert.assertEquals(1, readResult.size());
      ReadResult<MetricEnum> tsId1Result = readResult.get(entity);
      Assert.assertEquals(2, tsId1Result.getResults().size());
      Assert.assertEquals(0, tsId1Result.getResults().get(MetricEnum.MEM_RSS).size());
      Assert.assertEquals(Warning.READ_LIMIT_REACHED, readResults.getWarning());
    } finally {
      // Runs even when an assertion fails, so the shared cap is always put back.
      LDBTimeSeriesTable.MAX_DATAPOINTS_TO_READ = oldMaxBytesToReadVal;
    }
  }
  
  /**
   * Reads from a table where nothing has been written.
   */
  @Test
  public void testEmptyPartition() {
    Instant when = new Instant();
    TimeSeriesEntity hostId = createTimeSeriesEntity(1, MonitoringTypes.HOST_ENTITY_TYPE);   
    
    Set<MetricEnum> metricSet = ImmutableSet.of(MetricEnum.CPU_PERCENT, MetricEnum.MEM_RSS);
    // The test expects an entry for the requested entity even with no data, holding every
    // requested metric mapped to an empty list.
    Map<TimeSeriesEntity, ReadResult<MetricEnum>> readResult = table.read(
        ImmutableList.<TimeSeriesEntity>of(hostId),
        new Instant(when.minus(1)),
        new Instant(when.plus(1)),
        metricSet).getReadResults();
    Assert.assertEquals(1, readResult.size());
    Assert.assertEquals(1, readResult.size());
    // Two keys, one for each requested metric, each with no points.
    Assert.assertEquals(2, readResult.get(hostId).getResults().size());
    Assert.assertEquals(0, readResult.get(hostId).getResults().get(MetricEnum.MEM_RSS).size());
  }
  
  /**
   * Reads a metric that was never written, first alone and then together with one that was.
   */
  @Test
  public void testNoResults() {
    Instant when = new Instant();
    List<GenericWriteEntry<MetricEnum,RawDataPoint>> bulkVals = Lists.newArrayList();
    TimeSeriesEntity hostId = createTimeSeriesEntity(1, MonitoringTypes.HOST_ENTITY_TYPE); 
    Map<MetricEnum, RawDataPoint> vals = Maps.newHashMap();
    vals.put(MetricEnum.CPU_PERCENT, createRawDataPoint(0.1));
    vals.put(MetricEnum.ACTIVE_APPLICATIONS, createRawDataPoint(0.2));
    bulkVals.add(new GenericWriteEntryImpl(hostId, when, vals));
    table.writeBulk(bulkVals);
    
    // Only a metric that was never written
    Set<MetricEnum> metricSet = ImmutableSet.of(MetricEnum.MEM_RSS);
    Map<TimeSeriesEntity, ReadResult<MetricEnum>> readResult = table.read(
        ImmutableList.<TimeSeriesEntity>of(hostId),
        new Instant(when.minus(1)),
        new Instant(when.plus(1)),
        metricSet).getReadResults();
    // A metric that was never written still gets a key with an empty list instead of being left
    // out.
    Assert.assertEquals(1, readResult.size());
    Assert.assertEquals(1, readResult.get(hostId).getResults().size());
    Assert.assertEquals(0, readResult.get(hostId).getResults().get(MetricEnum.MEM_RSS).size());   
    
    // One written metric and one missing metric
    metricSet = ImmutableSet.of(MetricEnum.CPU_PERCENT, MetricEnum.MEM_RSS);
    readResult = table.read(
        ImmutableList.<TimeSeriesEntity>of(hostId),
        new Instant(when.minus(1)),
        new Instant(when.plus(1)),
        metricSet).getReadResults();
    // Written and unwritten metrics come back side by side: CPU_PERCENT has its one point and
    // MEM_RSS is empty.
    Assert.assertEquals(1, readResult.size());
    Assert.assertEquals(2, readResult.get(hostId).getResults().size());
    Assert.assertEquals(1, readResult.get(hostId).getResults().get(MetricEnum.CPU_PERCENT).size());
    Assert.assertEquals(0, readResult.get(hostId).getResults().get(MetricEnum.MEM_RSS).size());
  }
  
  /**
   * Splits the single partition at instant 2500 and checks that one read collects points from both
   * sides.
   */
  @Test
  public void testMultiplePartitions() {
    LDBPartitionManager<LDBBasicPartition> partitionManager = table.getPartitionManager();
    List<LDBPartitionMetadataWrapper> partitions = partitionManager.getAllPartitionMetadata();                                                                                        
    // Ending the existing partition at 2500 leaves room for the new one, which starts at that same
    // instant.
    partitions.get(0).setEndTime(new Instant(2500));
    // A null end time leaves the new partition open-ended, so it holds every timestamp from 2500
    // on. It uses the table's own schema version and record schema so it can be read like the
    // first partition.
    LDBPartitionMetadataWrapper testInfo = new LDBPartitionMetadataWrapper("type",
        "newPartition", new Instant(2500), null, 
        this.table.getPartitionManager().getTableInfo().getSchemaVersion(),
        this.table.getPartitionManager().getTableInfo().getCurrentRecordSchema());
    partitionManager.createAndAddPartitions(ImmutableList.of(testInfo));

    TimeSeriesEntity hostId = createTimeSeriesEntity(1, MonitoringTypes.HOST_ENTITY_TYPE); 
    TimeSeriesEntity hostId2 = createTimeSeriesEntity(2, MonitoringTypes.HOST_ENTITY_TYPE);
    List<GenericWriteEntry<MetricEnum,RawDataPoint>> bulkVals = Lists.newArrayList();
    Map<MetricEnum, RawDataPoint> vals = Maps.newHashMap();
    vals.put(MetricEnum.CPU_PERCENT, createRawDataPoint(0.1));
    vals.put(MetricEnum.ACTIVE_APPLICATIONS, createRawDataPoint(0.2));
    // Timestamps 1000 and 3000 fall on either side of the 2500 boundary, so the host with id 1 has
    // one point in each partition.
    bulkVals.add(new GenericWriteEntryImpl(hostId, new Instant(1000), vals));
    bulkVals.add(new GenericWriteEntryImpl(hostId2, new Instant(1000), vals));    
    bulkVals.add(new GenericWriteEntryImpl(hostId, new Instant(3000), vals));
    table.writeBulk(bulkVals);
    
    // Read across both partitions
    Map<TimeSeriesEntity, ReadResult<MetricEnum>> results 
        = table.read(ImmutableList.<TimeSeriesEntity>of(hostId, hostId2),
            new Instant(500), new Instant(5000), 
            ImmutableSet.of(MetricEnum.CPU_PERCENT, MetricEnum.ACTIVE_APPLICATIONS))
            .getReadResults();
    // The window from 500 to 5000 covers both partitions, so both hosts are returned.
    Assert.assertEquals(2, results.size());
    ReadResult<MetricEnum> hostResult = results.get(hostId);
    Assert.assertEquals(2, hostResult.getResults().size());
    List<DataPoint> dataPoints = hostResult.getResults().get(MetricEnum.ACTIVE_APPLICATIONS);
    // Two points for the host with id 1, one from each partition, show that the read merged both.
    Assert.assertEquals(2, dataPoints.size());
  }
}
