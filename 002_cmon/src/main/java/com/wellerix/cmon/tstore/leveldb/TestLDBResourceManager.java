package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesStoreTestBase;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class TestLDBResourceManager extends TimeSeriesStoreTestBase {
  private File baseLdbDirectory;
  private LDBPartitionManager<TestLDBPartitionManager.MockPartition> manager;
  private LDBTableInfo tableInfo;
  private long numResources;

  /**
   * Setup the partition manager instance for all the tests -- not all will
   * use it, but this way we don't clutter the tests with all the same
   * configuration.
   *
   * @throws IOException if the partition manager cannot be created
   */
  @Before
  public void setupPartitionManager() throws IOException {
    tableInfo = new LDBTableInfo("application", "test",
      Mockito.mock(LDBPartitionPolicy.class), 1,
      LDBTableInfo.TableConfigType.RAW_TS, "__NOT_AVRO__");

    this.baseLdbDirectory = Files.createTempDir();
    // reset the resource manager
    LDBPartitionManager.resourceManager = new LDBResourceManager();
    // This is the baseline for the leak check in cleanupPartitionManager. It must be captured
    // after the reset and before any partition is opened.
    this.numResources =
      LDBPartitionManager.resourceManager.fileDescriptorsAvailable;
    this.manager =
      TestLDBPartitionManager.createPartitionManager(this.baseLdbDirectory);
  }

  @After
  public void cleanupPartitionManager() throws IOException {
    // The manager is closed first so its partitions hand back their descriptors before the count
    // is compared.
    if (manager != null) {
      manager.close();
    }

    // verify that all resources are returned after the test; a difference
    // means there is a leak somewhere
    Assert.assertEquals(this.numResources,
      LDBPartitionManager.resourceManager.fileDescriptorsAvailable);

    // file cleanup at the end
    FileUtils.deleteDirectory(this.baseLdbDirectory);
  }

  /**
   * Test that we can only allocate up to our max amount of resources, and
   * not more.
   *
   * @throws InterruptedException if the test is interrupted
   * @throws IOException          if an exception occurs loading (or attepting
   *                              to load) an underlying ldb resource
   */
  @Test
  public void testBasicResourceManagement() throws InterruptedException,
                                                   IOException {
    // The static manager is replaced so its descriptor count can be changed freely. The finally
    // block restores the old one so the @After leak check compares against the instance it
    // recorded.
    LDBResourceManager oldResourceManager =
      LDBPartitionManager.resourceManager;
    try {
      LDBResourceManager resourceManager = new LDBResourceManager();
      LDBPartitionManager.resourceManager = resourceManager;


      // create two empty partitions
      LDBPartitionMetadataWrapper metadata =
        new LDBPartitionMetadataWrapper("testTable", "p1", new Instant(0l),
          new Instant(100l), 2, "__NOT_AVRO__");
      LDBPartitionMetadataWrapper metadata2 =
        new LDBPartitionMetadataWrapper("testTable", "p2", new Instant(0l),
          new Instant(100l), 2, "__NOT_AVRO__");
      this.manager.createPartition(metadata);
      this.manager.createPartition(metadata2);

      // set the number of resources available to a super low number
      resourceManager.fileDescriptorsAvailable = 50;

      // grab our first partition
      metadata.acquireExclusiveLock();
      try {
        resourceManager.requestResourcesForPartition(metadata, this.tableInfo,
          this.manager);
        Assert.assertEquals(0, resourceManager.fileDescriptorsAvailable);
      } finally {
        metadata.releaseExclusiveLock();
      }

      // try to request the others, but with a shared lock held on the first,
      // so although we have enough for the second partition, the first one
      // is still holding all the resources, so we should fail.
      metadata.acquireSharedLock();
      boolean caughtException = false;
      try {
        resourceManager.requestResourcesForPartition(metadata2, this.tableInfo,
          this.manager);
      } catch (Exception e) {
        caughtException = true;
      }
      Assert.assertTrue(caughtException);
      metadata.releaseSharedLock();

      // grabbing again is ok
      metadata.acquireExclusiveLock();
      try {
        resourceManager.requestResourcesForPartition(metadata, this.tableInfo,
          this.manager);
      } finally {
        metadata.releaseExclusiveLock();
      }

      // with no lock held on the first, the second partition can take the
      // resources, leaving none available
      metadata2.acquireExclusiveLock();
      try {
        resourceManager.requestResourcesForPartition(metadata2, this.tableInfo,
          this.manager);
        Assert.assertEquals(0, resourceManager.fileDescriptorsAvailable);
      } finally {
        metadata2.releaseExclusiveLock();
      }

      // XXX We should really use a mock LevelDB to throw exceptions instead
      // of relying on resource exhaustion to get an exception
    } finally {
      LDBPartitionManager.resourceManager = oldResourceManager;
    }
  }

  /**
   * Test that table is registered, that is phase 1 of LDBResourceManagment
   */
  @Test
  public void testRegisterTable() {
    LDBResourceManager resourceManager = new LDBResourceManager();
    resourceManager.fileDescriptorsAvailable = 350;
    resourceManager.register(this.tableInfo);

    // take the three as part of this table
    Assert.assertEquals(50, resourceManager.fileDescriptorsAvailable);

    // test we get through the successful path
    LDBPartitionMetadataWrapper metadata =
      new LDBPartitionMetadataWrapper("testTable", "p1", new Instant(0l),
        new Instant(100l), 2, "__NOT_AVRO__");
    LDBPartitionManager<?> manager = Mockito.mock(LDBPartitionManager.class);
    metadata.acquireExclusiveLock();
    try {
      resourceManager.requestResourcesForPartition(metadata, this.tableInfo,
        manager);
    } finally {
      metadata.releaseExclusiveLock();
    }

    // reset mocks and ensure we hit exception when lock is not held
    metadata = Mockito.mock(LDBPartitionMetadataWrapper.class);
    manager = Mockito.mock(LDBPartitionManager.class);
    boolean caughtException = false;
    metadata.acquireExclusiveLock();
    try {
      resourceManager.requestResourcesForPartition(metadata, this.tableInfo,
        manager);
    } catch (Exception e) {
      caughtException = true;
    } finally {
      metadata.releaseExclusiveLock();
    }
    Assert.assertTrue(caughtException);
  }

  @Test
  public void testBackgroundClosing() throws IOException, InterruptedException {
    LDBResourceManager oldResourceManager =
      LDBPartitionManager.resourceManager;
    try {

      //force resourceManager to close inactive partitions on a later run()
      //when CLOSE_OLD_PARTITIONS_BUFFER=1ms and lastPartitionsClose is reset.
      LDBResourceManager resourceManager = new LDBResourceManager();
      LDBPartitionManager.resourceManager = resourceManager;

      // create three empty partitions
      LDBPartitionMetadataWrapper metadata =
        new LDBPartitionMetadataWrapper("testTable", "p1", new Instant(0l),
          new Instant(100l), 2, "__NOT_AVRO__");
      LDBPartitionMetadataWrapper metadata2 =
        new LDBPartitionMetadataWrapper("testTable", "p2", new Instant(0l),
          new Instant(100l), 2, "__NOT_AVRO__");
      LDBPartitionMetadataWrapper metadata3 =
        new LDBPartitionMetadataWrapper("testTable", "p3", new Instant(0l),
          new Instant(100l), 2, "__NOT_AVRO__");

      this.manager.createPartition(metadata);
      this.manager.createPartition(metadata2);
      this.manager.createPartition(metadata3);

      // set the number of resources available for 3 partition
      resourceManager.fileDescriptorsAvailable = 150;

      //request resources for each p1, p2, p3
      metadata.acquireExclusiveLock();
      try {
        resourceManager.requestResourcesForPartition(metadata,
          this.tableInfo, this.manager);

      } finally {
        metadata.acquireExclusiveLock();
      }

      metadata2.acquireExclusiveLock();
      try {
        resourceManager.requestResourcesForPartition(metadata2,
          this.tableInfo, this.manager);
      } finally {
        metadata2.acquireExclusiveLock();
      }

      metadata3.acquireExclusiveLock();
      try {
        resourceManager.requestResourcesForPartition(metadata3,
          this.tableInfo, this.manager);
      } finally {
        metadata3.acquireExclusiveLock();
      }


      //mark them active
      resourceManager.markPartitionActive(metadata);
      resourceManager.markPartitionActive(metadata2);
      resourceManager.markPartitionActive(metadata3);

      //first run() of the resourceManager
      resourceManager.run();

      // we expect to see zero resources available
      Assert.assertEquals(0, resourceManager.fileDescriptorsAvailable);

      //shrink the buffer to 1 ms and wait 3 ms so that it has elapsed
      LDBResourceManager.CLOSE_OLD_PARTITIONS_BUFFER = new Duration(1l);
      // The sleep must outlast the 1 ms buffer set just above, so the partitions count as inactive
      // on the next run(); 3 ms leaves a margin over that 1 ms.
      Thread.sleep(3l);

      //reset lastPartitionsClose and run() to trigger closing the partitions
      resourceManager.lastPartitionsClose = null;
      resourceManager.run();

      // we expect to see 150 release resources available
      Assert.assertEquals(150, resourceManager.fileDescriptorsAvailable);

    } finally {
      LDBPartitionManager.resourceManager = oldResourceManager;
    }

  }
  @Test
  public void testWriteTsTableMetrics() {
    // test the writing of RollupID and Timeseries TableMetrics into LevelDB
    String roleName = "SMON-Name";

    // The store must be attached before run() so that run() has a place to write the table metrics
    // that are read back below.
    LDBPartitionManager.resourceManager.setLDBTimeSeriesStore(
      (LDBTimeSeriesStore) this.rawTStore,
      roleName, "SERVICEMONITOR", "hostId", "hostname");
    LDBPartitionManager.resourceManager.run();

    // Verify that the TSTable existed inside in LDBTimeSeriesStore
    TimeSeriesMetadataStore.TimeSeriesEntity streamEntity =
      TimeSeriesEntityBuilder.getOrCreateTimeSeriesTable(this.rawTStore,
        roleName, "SERVICEMONITOR", "hostId", "hostname", "application",
        LDBTimeSeriesRollup.RAW, "stream", "__NOT_AVRO__");

    Map<TimeSeriesMetadataStore.TimeSeriesEntity,
        TimeSeriesDataStore.ReadResult<MetricEnum>> results =
      this.rawTStore.read(ImmutableList.of(streamEntity),
        new Instant().minus(Duration.standardMinutes(1)),
        new Instant().plus(Duration.standardMinutes(1)),
        ImmutableSet.of(MetricEnum.CAPACITY_USED, MetricEnum.DURATION_COVERED));


    TimeSeriesDataStore.ReadResult<MetricEnum> readResult =
      results.get(streamEntity);
    // Exactly two metric series are expected, one for each metric requested.
    Assert.assertEquals(2, readResult.getResults().size());

    List<TimeSeriesDataStore.DataPoint> capacityPoints = readResult.getResults()
      .get(MetricEnum.CAPACITY_USED);

    Assert.assertTrue(capacityPoints.size()>0);
    // Capacity must be above 10 because an opened store always occupies some space on disk.
    Assert.assertTrue(capacityPoints.get(0).getValue() > 10);

    List<TimeSeriesDataStore.DataPoint> durationPoints = readResult.getResults()
      .get(MetricEnum.DURATION_COVERED);
    Assert.assertTrue(durationPoints.size() >0);
    Assert.assertTrue(durationPoints.get(0).getValue() > 0);

  }

}
