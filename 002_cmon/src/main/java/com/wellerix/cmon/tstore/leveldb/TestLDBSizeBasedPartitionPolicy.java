/*
 * Unit tests for the size-based partition policy of the LevelDB store: when it asks for new
 * partitions, which partitions it marks for expiry, and how a reopened partition manager repairs
 * its partition list. The creation and expiry tests call the policy against a Mockito mock of the
 * partition manager, and the stubbed metadata and byte sizes decide each outcome. The two repair
 * tests instead build a real manager over a temporary directory with the JNI LevelDB factory, then
 * close and reopen it so the repair runs on real files. Every policy is built with 100 and 60000,
 * and the expected results act as a 100-byte limit and a 60000 ms offset. The class setup pins the
 * global start time to zero before any test runs, and the first-partition assertion relies on
 * that.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.fusesource.leveldbjni.JniDBFactory;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class TestLDBSizeBasedPartitionPolicy {

  /**
   * Runs once before every test in the class, because the global start time is static state on
   * LDBPartitionManager that all the tests read.
   */
  @BeforeClass
  public static void setup() {
    // make sure the Epoch is 0.
    LDBPartitionManager.setGlobalStartTime(new Instant(0));
  }

  /**
   * Test method for size-based partition creation.
   */
  @Test
  public void testGetPartitionsToCreate() {
    // setup and mock of the LDBPartitionManager
    LDBSizeBasedPartitionPolicy sizedBasedPolicy = new LDBSizeBasedPartitionPolicy(
        100, 60000, "ignore",
        LDBTableInfo.TableConfigType.RAW_TS);
    // The table info carries the same policy instance, and its schema version 1 matches the
    // version passed to the metadata wrappers below.
    LDBTableInfo tableInfo = new LDBTableInfo("application", "testTable",
        sizedBasedPolicy, 1,
        LDBTableInfo.TableConfigType.WORK_INDEX,
        LDBUtils.SCHEMA_TEST_ONLY);
    // Unstubbed methods of a Mockito mock return default values such as null, zero or false, so
    // each manager call that matters for a case is stubbed before the policy runs.
    LDBPartitionManager<LDBPartition> mockManager = Mockito.mock(LDBPartitionManager.class);

    // with no existing partition, a first partition starting at the Epoch is created
    Mockito.doReturn(null).when(mockManager).getMostRecentPartitionMetadata();
    // With no most recent partition, one partition is expected to start at the global start time,
    // which is 0 ms because of setup, and to have no end time.
    List<LDBPartitionMetadataWrapper> partitions = sizedBasedPolicy.getPartitionsToCreate(mockManager,
        new Instant(), tableInfo);
    Assert.assertEquals(1, partitions.size());
    Assert.assertEquals(0, partitions.get(0).getStartTime().getMillis());
    Assert.assertNull(partitions.get(0).getEndTime());

    // check that a partition below the size limit will not create any new partitions
    LDBPartitionMetadataWrapper info = new LDBPartitionMetadataWrapper("testTable", "test",
        new Instant(), null, 1, LDBUtils.SCHEMA_TEST_ONLY);
    Mockito.doReturn(info).when(mockManager).getMostRecentPartitionMetadata();
    // 8 bytes is under the 100-byte limit, so the open partition is kept and the policy asks for
    // nothing.
    Mockito.doReturn((long)8).when(mockManager).getPartitionSizeInBytes(info);
    partitions = sizedBasedPolicy.getPartitionsToCreate(mockManager, new Instant(), tableInfo);
    Assert.assertEquals(0, partitions.size());

    // check that a partition over the size limit will create one new partition
    // starting 60 sec => 60000 ms later
    Mockito.doReturn(info).when(mockManager).getMostRecentPartitionMetadata();
    // 1000000 bytes is far over 100, so one follow-on partition is expected, starting at the
    // supplied time plus the 60000 ms offset; for example, now becomes now + 60000 ms.
    Mockito.doReturn((long)1000000).when(mockManager).getPartitionSizeInBytes(info);
    Instant now = new Instant();
    partitions = sizedBasedPolicy.getPartitionsToCreate(mockManager,
        now, tableInfo);
    Assert.assertEquals(1, partitions.size());
    Assert.assertEquals(now.plus(new Duration(60000)), partitions.get(0).getStartTime());

    // check with an old partition
    info = new LDBPartitionMetadataWrapper("testTable", "test", now.minus(2000),
        now, 1, LDBUtils.SCHEMA_TEST_ONLY);
    // This partition is closed, ending at now, and holds only 10 bytes, so size is not what
    // triggers creation here.
    Mockito.doReturn(info).when(mockManager).getMostRecentPartitionMetadata();
    Mockito.doReturn((long)10).when(mockManager).getPartitionSizeInBytes(info);
    // Sets state on the shared policy object before the call below; the call is made 1000 ms after
    // now, and the single expected partition starts at now, which equals both the closed
    // partition's end and this initial start time.
    sizedBasedPolicy.setInitialPartitionStartTime(now);
    partitions = sizedBasedPolicy.getPartitionsToCreate(mockManager, now.plus(1000), tableInfo);
    Assert.assertEquals(1, partitions.size());
    Assert.assertEquals(now, partitions.get(0).getStartTime());
  }

  /**
   * This test partial creation of partition and repair.
   */
  @Test
  public void testPartitionRepairPartialCreation() throws IOException {
    // Replaces the static resource manager shared by all partition managers, so this test works
    // from fresh resource state and not from whatever an earlier test left.
    LDBPartitionManager.resourceManager = new LDBResourceManager();
    LDBSizeBasedPartitionPolicy sizedBasedPolicy = new LDBSizeBasedPartitionPolicy(
        100, 60000, "ignore",
        LDBTableInfo.TableConfigType.RAW_TS);
    LDBTableInfo tableInfo = new LDBTableInfo("application", "repair_table",
        sizedBasedPolicy, 1,
        LDBTableInfo.TableConfigType.WORK_INDEX,
        LDBUtils.SCHEMA_TEST_ONLY);

    // The partition covers exactly one second and is closed from the start; the reopened managers
    // below must repair this state.
    Instant startTime = new Instant();
    Instant endTime = startTime.plus(Duration.standardSeconds(1));
    // Use files so that I can close the directory and reopen it
    File baseLdbDirectory = null;
    LDBPartitionManager<TestLDBPartitionManager.MockPartition> manager = null;
    try {
      // A real on-disk directory, deleted in the outer finally even when an assertion fails.
      baseLdbDirectory = Files.createTempDir();

      // The first manager only records the partition added below, and getAllPartitions on it still
      // reports that single closed partition.
      manager = LDBPartitionManager.createLDBPartitionManager(JniDBFactory.factory,
          new TestLDBPartitionManager.MockPartitionFactory(),
          baseLdbDirectory, tableInfo,
          Duration.ZERO);

      // Create a partition that already has an end time
      LDBPartitionMetadataWrapper info = new LDBPartitionMetadataWrapper(tableInfo.getTableName(), "test",
          startTime, endTime, 1, LDBUtils.SCHEMA_TEST_ONLY);
      manager.createAndAddPartitions(ImmutableList.of(info));

      // Partitions returned by getAllPartitions go back through releasePartitions in the finally
      // block, so each fetch is matched by a release before close, even when an assertion throws.
      ImmutableList<TestLDBPartitionManager.MockPartition> partitions = null;
      try {
        // There should be one partition
        partitions = manager.getAllPartitions();
        Assert.assertEquals(1, partitions.size());
        Assert.assertNotNull(partitions.get(0).getPartitionMetadata().getEndTime());
      } finally {
        if (partitions != null) {
          manager.releasePartitions(partitions);
        }
      }
      // Closing frees the database directory so the next manager can open the same files, since
      // LevelDB locks a directory while a database in it is open.
      manager.close();

      // Cleared before the next create so that, if creation throws, the outer finally does not
      // close a manager that is already closed.
      manager = null;
      manager = LDBPartitionManager.createLDBPartitionManager(JniDBFactory.factory,
          new TestLDBPartitionManager.MockPartitionFactory(),
          baseLdbDirectory, tableInfo,
          Duration.ZERO);
      partitions = null;
      try {
        // Try and repair. There should be two partitions
        partitions = manager.getAllPartitions();
        // On reopening, the manager found its latest partition closed and added an open one, so
        // two partitions are expected, with the new open-ended one last.
        Assert.assertEquals(2, partitions.size());
        Assert.assertNull(partitions.get(1).getPartitionMetadata().getEndTime());
      } finally {
        if (partitions != null) {
          manager.releasePartitions(partitions);
        }
      }
      manager.close();
      manager = null;

      manager = LDBPartitionManager.createLDBPartitionManager(JniDBFactory.factory,
          new TestLDBPartitionManager.MockPartitionFactory(),
          baseLdbDirectory, tableInfo,
          Duration.ZERO);

      partitions = null;
      try {
        // Try and repair. There should be two partitions and no exception should be thrown
        partitions = manager.getAllPartitions();
        // A second reopen sees the open partition it already has and keeps the count at two, so
        // repair does not add a partition every time the manager starts.
        Assert.assertEquals(2, partitions.size());
        Assert.assertNull(partitions.get(1).getPartitionMetadata().getEndTime());
      } finally {
        if (partitions != null) {
          manager.releasePartitions(partitions);
        }
      }
    } finally {
      if (manager != null) {
        manager.close();
      }
      if (baseLdbDirectory != null) {
        FileUtils.deleteDirectory(baseLdbDirectory);
      }
    }
  }

  /**
   * Make sure if schema is updated we create more partitions.
   */
  @Test
  public void testPartitionRepairSchemaUpdate() throws IOException {
    // Fresh static resource manager, set for the same reason as in the repair test above.
    LDBPartitionManager.resourceManager = new LDBResourceManager();
    LDBSizeBasedPartitionPolicy sizedBasedPolicy = new LDBSizeBasedPartitionPolicy(
        100, 60000, "ignore",
        LDBTableInfo.TableConfigType.RAW_TS);
    LDBTableInfo tableInfoSchemaVersion1 = new LDBTableInfo("application", "repair_table",
        sizedBasedPolicy, 1,
        LDBTableInfo.TableConfigType.WORK_INDEX,
        LDBUtils.SCHEMA_TEST_ONLY);
    // Same table and schema record as version 1, but with version 2.
    LDBTableInfo tableInfoSchemaVersion2 = new LDBTableInfo("application", "repair_table",
        sizedBasedPolicy, 2,
        LDBTableInfo.TableConfigType.WORK_INDEX,
        LDBUtils.SCHEMA_TEST_ONLY);
    // Same version 2 as the previous config, but a different schema record string, so only the
    // record changes.
    LDBTableInfo tableInfoSchemaRecord2 = new LDBTableInfo("application", "repair_table",
        sizedBasedPolicy, 2,
        LDBTableInfo.TableConfigType.WORK_INDEX,
        "__CUSTOM_SCHEMA__");

    Instant startTime = new Instant();
    // Use files so that I can close the directory and reopen it
    File baseLdbDirectory = null;
    LDBPartitionManager<TestLDBPartitionManager.MockPartition> manager = null;
    try {
      baseLdbDirectory = Files.createTempDir();

      manager = LDBPartitionManager.createLDBPartitionManager(JniDBFactory.factory,
          new TestLDBPartitionManager.MockPartitionFactory(),
          baseLdbDirectory, tableInfoSchemaVersion1,
          Duration.ZERO);

      // Create an open partition with schema version 1
      LDBPartitionMetadataWrapper info = new LDBPartitionMetadataWrapper(
          tableInfoSchemaVersion1.getTableName(), "test", startTime, null, 1, LDBUtils.SCHEMA_TEST_ONLY);
      // An open partition at version 1, which the version-2 reopen below is expected to close.
      manager.createAndAddPartitions(ImmutableList.of(info));

      ImmutableList<TestLDBPartitionManager.MockPartition> partitions = null;
      try {
        // There should be one partition
        partitions = manager.getAllPartitions();
        Assert.assertEquals(1, partitions.size());
        Assert.assertNull(partitions.get(0).getPartitionMetadata().getEndTime());
      } finally {
        if (partitions != null) {
          manager.releasePartitions(partitions);
        }
      }
      manager.close();

      manager = null;
      manager = LDBPartitionManager.createLDBPartitionManager(JniDBFactory.factory,
          new TestLDBPartitionManager.MockPartitionFactory(),
          baseLdbDirectory, tableInfoSchemaVersion2,
          Duration.ZERO);
      partitions = null;
      try {
        // Try and repair. There should be two partitions
        partitions = manager.getAllPartitions();
        // After reopening with version 2, the version-1 partition is expected to have an end time,
        // followed by a new open partition at version 2.
        Assert.assertEquals(2, partitions.size());
        Assert.assertEquals(1, partitions.get(0).getPartitionMetadata().getSchemaVersion());
        Assert.assertNotNull(partitions.get(0).getPartitionMetadata().getEndTime());

        Assert.assertEquals(2, partitions.get(1).getPartitionMetadata().getSchemaVersion());
        Assert.assertNull(partitions.get(1).getPartitionMetadata().getEndTime());
      } finally {
        if (partitions != null) {
          manager.releasePartitions(partitions);
        }
      }
      manager.close();
      manager = null;

      manager = LDBPartitionManager.createLDBPartitionManager(JniDBFactory.factory,
          new TestLDBPartitionManager.MockPartitionFactory(),
          baseLdbDirectory, tableInfoSchemaVersion2,
          Duration.ZERO);

      partitions = null;
      try {
        // Try and repair. There should be two partitions and no exception should be thrown
        partitions = manager.getAllPartitions();
        // Reopening with the same version and record keeps both partitions and adds none.
        Assert.assertEquals(2, partitions.size());
        Assert.assertEquals(1, partitions.get(0).getPartitionMetadata().getSchemaVersion());
        Assert.assertNotNull(partitions.get(0).getPartitionMetadata().getEndTime());
        Assert.assertEquals(2, partitions.get(1).getPartitionMetadata().getSchemaVersion());
        Assert.assertNull(partitions.get(1).getPartitionMetadata().getEndTime());
      } finally {
        if (partitions != null) {
          manager.releasePartitions(partitions);
        }
      }
      manager.close();

      manager = LDBPartitionManager.createLDBPartitionManager(JniDBFactory.factory,
          new TestLDBPartitionManager.MockPartitionFactory(),
          baseLdbDirectory, tableInfoSchemaRecord2,
          Duration.ZERO);
      partitions = null;
      try {
        // Try and repair. There should be three partitions
        partitions = manager.getAllPartitions();
        // A change to the schema record alone, at the same version 2, adds a third partition; only
        // the first and the last partitions are checked, and the last is open at version 2.
        Assert.assertEquals(3, partitions.size());
        Assert.assertEquals(1, partitions.get(0).getPartitionMetadata().getSchemaVersion());
        Assert.assertNotNull(partitions.get(0).getPartitionMetadata().getEndTime());

        Assert.assertEquals(2, partitions.get(2).getPartitionMetadata().getSchemaVersion());
        Assert.assertNull(partitions.get(2).getPartitionMetadata().getEndTime());
      } finally {
        if (partitions != null) {
          manager.releasePartitions(partitions);
        }
      }
    } finally {
      if (manager != null) {
        manager.close();
      }
      if (baseLdbDirectory != null) {
        FileUtils.deleteDirectory(baseLdbDirectory);
      }
    }
  }

  /**
   * Tests specifically the deletion method for size based partitions
   */
  @Test
  public void testGetPartitionsToExpire() {
    // setup and mock of the LDBPartitionManager
    LDBSizeBasedPartitionPolicy sizedBasedPolicy = new LDBSizeBasedPartitionPolicy(
        100, 60000, "ignore",
        LDBTableInfo.TableConfigType.RAW_TS);
    LDBTableInfo tableInfo = new LDBTableInfo("application", "testTable",
        sizedBasedPolicy, 1,
        LDBTableInfo.TableConfigType.WORK_INDEX,
        LDBUtils.SCHEMA_TEST_ONLY);
    LDBPartitionManager<LDBPartition> mockManager = Mockito.mock(LDBPartitionManager.class);

    // Three open partitions in order; the expected expiry results treat test3 as the newest and
    // test1 as the oldest.
    LDBPartitionMetadataWrapper info1 = new LDBPartitionMetadataWrapper("testTable", "test1", new
        Instant(),
        null, 1, LDBUtils.SCHEMA_TEST_ONLY);
    LDBPartitionMetadataWrapper info2 = new LDBPartitionMetadataWrapper("testTable", "test2", new
        Instant(),
        null, 1, LDBUtils.SCHEMA_TEST_ONLY);
    LDBPartitionMetadataWrapper info3 = new LDBPartitionMetadataWrapper("testTable", "test3", new
        Instant(),
        null, 1, LDBUtils.SCHEMA_TEST_ONLY);
    ImmutableList<LDBPartitionMetadataWrapper> infos = ImmutableList.of(info1, info2, info3);
    Mockito.doReturn(infos).when(mockManager).getAllPartitionMetadata();
    // The any() matcher makes every partition report 50 bytes, and the next stub makes every
    // partition directory exist.
    Mockito.doReturn(50L).when(mockManager).getPartitionSizeInBytes(Mockito.any(LDBPartitionMetadataWrapper.class));
    Mockito.doReturn(true).when(mockManager).partitionDirectoryExists
        (Mockito.any(LDBPartitionMetadataWrapper.class));
    List<LDBPartitionMetadataWrapper> partitions = sizedBasedPolicy.getPartitionsToExpire(mockManager,
        new Instant(), tableInfo);
    // With 50 bytes each, summed from the newest: test3 gives 50, test2 gives 100, and test1 gives
    // 150. Only test1 pushes the total past 100, so it alone is expired.
    Assert.assertEquals(1, partitions.size());
    Assert.assertEquals("test1", partitions.get(0).getPartitionName());

    Mockito.doReturn(80L).when(mockManager).getPartitionSizeInBytes(Mockito.any(LDBPartitionMetadataWrapper
        .class));
    partitions = sizedBasedPolicy.getPartitionsToExpire(mockManager, new Instant(), tableInfo);
    // With 80 bytes each: test3 gives 80, and test2 brings the total to 160, past 100. So test2
    // and test1 are both expired, listed newest first.
    Assert.assertEquals(2, partitions.size());
    Assert.assertEquals("test2", partitions.get(0).getPartitionName());
    Assert.assertEquals("test1", partitions.get(1).getPartitionName());
  }

  /**
   * Tests specifically the deletion method for size based partitions with missing or corrupt metadata.
   */
  @Test
  public void testGetPartitionsToExpireWithMissingPartition() {
    // setup and mock of the LDBPartitionManager
    LDBSizeBasedPartitionPolicy sizedBasedPolicy = new LDBSizeBasedPartitionPolicy(
        100, 60000, "ignore",
        LDBTableInfo.TableConfigType.RAW_TS);
    LDBTableInfo tableInfo = new LDBTableInfo("application", "testTable",
        sizedBasedPolicy, 1,
        LDBTableInfo.TableConfigType.WORK_INDEX,
        LDBUtils.SCHEMA_TEST_ONLY);
    LDBPartitionManager<LDBPartition> mockManager = Mockito.mock(LDBPartitionManager.class);

    LDBPartitionMetadataWrapper info1 = new LDBPartitionMetadataWrapper("testTable", "test1", new Instant(),
        null, 1, LDBUtils.SCHEMA_TEST_ONLY);
    LDBPartitionMetadataWrapper info2 = new LDBPartitionMetadataWrapper("testTable", "test2", new Instant(),
        null, 1, LDBUtils.SCHEMA_TEST_ONLY);
    LDBPartitionMetadataWrapper info3 = new LDBPartitionMetadataWrapper("testTable", "test3", new Instant(),
        null, 1, LDBUtils.SCHEMA_TEST_ONLY);

    ImmutableList<LDBPartitionMetadataWrapper> infos = ImmutableList.of(info1, info2, info3);
    Mockito.doReturn(infos).when(mockManager).getAllPartitionMetadata();

    // A mocked File returns null for unstubbed calls, so the partitions directory and its absolute
    // path are stubbed to hand the policy a non-null path if it asks for one while handling the
    // broken partition.
    File tmpDir = Mockito.mock(File.class);
    Mockito.doReturn(tmpDir).when(mockManager).getPartitionsDirectory();
    Mockito.doReturn("/tmp").when(tmpDir).getAbsolutePath();

    Mockito.doReturn(50L).when(mockManager).getPartitionSizeInBytes(info1);
    // test2 is the broken partition: reading its size throws and its directory is reported
    // missing, while test1 and test3 are normal 50-byte partitions.
    Mockito.doThrow(new RuntimeException()).when(mockManager).getPartitionSizeInBytes(info2);
    Mockito.doReturn(50L).when(mockManager).getPartitionSizeInBytes(info3);

    Mockito.doReturn(true).when(mockManager).partitionDirectoryExists(info1);
    Mockito.doReturn(false).when(mockManager).partitionDirectoryExists(info2);
    Mockito.doReturn(true).when(mockManager).partitionDirectoryExists(info3);

    // Skipping test2's size, test3's 50 plus test1's 50 makes 100, which does not exceed the
    // limit; the call must also return normally despite the exception thrown for test2.
    List<LDBPartitionMetadataWrapper> partitions = sizedBasedPolicy.getPartitionsToExpire(mockManager,
        new Instant(), tableInfo);
    // test2's size cannot be read and its directory is missing, so nothing is expired.
    Assert.assertEquals(0, partitions.size());

    // with a fourth partition added, the older partitions no longer fit in 100 bytes and are expired.
    LDBPartitionMetadataWrapper info4 = new LDBPartitionMetadataWrapper("testTable", "test4", new Instant(),
        null, 1, LDBUtils.SCHEMA_TEST_ONLY);
    infos = ImmutableList.of(info1, info2, info3, info4);
    Mockito.doReturn(infos).when(mockManager).getAllPartitionMetadata();
    // test4 is the newest at 60 bytes: 60, then test3 brings the total to 110, past 100. So test3
    // and all older partitions are expired, including test2 despite its unreadable size, listed
    // newest first.
    Mockito.doReturn(60L).when(mockManager).getPartitionSizeInBytes(info4);
    Mockito.doReturn(true).when(mockManager).partitionDirectoryExists(info4);

    partitions = sizedBasedPolicy.getPartitionsToExpire(mockManager, new Instant(), tableInfo);
    Assert.assertEquals(3, partitions.size());
    Assert.assertEquals("test3", partitions.get(0).getPartitionName());
    Assert.assertEquals("test2", partitions.get(1).getPartitionName());
    Assert.assertEquals("test1", partitions.get(2).getPartitionName());
  }
}
