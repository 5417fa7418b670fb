package com.wellerix.cmon.tstore.leveldb;

import static com.wellerix.cmon.tstore.leveldb.LDBPartitionUtils.writeForPartition;
import static com.wellerix.cmon.tstore.leveldb.LDBUtils.SCHEMA_TEST_ONLY;
import static com.wellerix.cmon.tstore.leveldb.LDBUtils.getPartitionPath;
import static com.wellerix.cmon.tstore.leveldb.LDBUtils.pathContainsSupplementaryCharacters;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.wellerix.cmon.ldb.LDBPartitionState;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionManager.LDBPartitionException;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionUtils.PartitionCallable;
import com.wellerix.cmon.tstore.leveldb.LDBTableInfo.TableConfigType;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.Options;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class TestLDBPartitionManager {

  // A single character in the Basic Multilingual Plane. Different systems will treat the byte length of this differently.
  static String BASIC_PLANE_CHARACTER = new String(new int[] {22909}, 0, 1);
  // A single character outside the Basic Multilingual Plane. Different systems may treat the byte length of this differently.
  static String SUPPLEMENTARY_CHARACTER = new String(new int[] {132878}, 0, 1);
  
  static final Duration VERY_LONG_PERIOD = Duration.standardDays(365);
  /**
   * The table name begins with a non-ASCII BMP character, so every test also checks that such
   * names work in partition paths.
   */
  static final LDBTableInfo TABLE_INFO = makeTableInfo(BASIC_PLANE_CHARACTER + "table1");
  private LDBPartitionManager<MockPartition> manager;
  private File baseLdbDirectory;
  /**
   * The factory is a shared static spy so tests can verify open calls on it, for example that
   * creating the same partition twice opens its LevelDB store only once. Its recorded calls
   * persist across tests in this class because the spy is never reset.
   */
  private static final JniDBFactory ldbFactory = spy(JniDBFactory.factory);

  @Before
  public void setupPartitionManager() throws IOException {
    // A fresh resource manager per test keeps file descriptor accounting from leaking between
    // tests, since the field is static on LDBPartitionManager.
    LDBPartitionManager.resourceManager = new LDBResourceManager();
    baseLdbDirectory = Files.createTempDir();
    manager = createPartitionManager(baseLdbDirectory);
  }

  @After
  public void cleanupPartitionManager() throws IOException {
    if (manager != null) {
      manager.close();
    }
    FileUtils.deleteDirectory(baseLdbDirectory);
  }

  @Test
  public void testRecoverPartitionsCreating() throws IOException {
    LDBPartitionMetadataWrapper p1 = new LDBPartitionMetadataWrapper(
        TABLE_INFO.getTableName(), "p1", new Instant(0), new Instant(100), 2, SCHEMA_TEST_ONLY);
    String partitionsDir = manager.getPartitionsDirectory().getAbsolutePath();
    File partitionPath = getPartitionPath(partitionsDir, p1.getPartitionName());
    // Create the directory for the partition and also create another file
    // A partition in CREATING state should be recovered.
    partitionPath.mkdirs();
    File anotherFile = new File(partitionPath, "some-file");
    Files.write("hi mom!", anotherFile, Charsets.UTF_8);
    Assert.assertTrue(anotherFile.exists());

    // Modify the partition metadata store to track a partition in CREATING state.
    LDBPartitionMetadataStore partitionStore = manager.getPartitionStore();
    // The partition is written straight into the store in CREATING state, with no LevelDB database
    // created, to mimic a crash during creation.
    partitionStore.putPartitionWithStateInternal(p1, LDBPartitionState.CREATING);
    
    // Restart
    manager.close();
    manager = null;
    // A new manager over the same base directory runs recovery on startup. A CREATING partition is
    // expected to have its directory wiped, a fresh LevelDB store created, and the partition moved
    // to ACTIVE.
    manager = createPartitionManager(TABLE_INFO, VERY_LONG_PERIOD, baseLdbDirectory);
    
    partitionStore = manager.getPartitionStore();
    // Assert that the partition is RECOVERED (no longer CREATING)
    for (LDBPartitionState state : LDBPartitionState.values()) {
      if (state != LDBPartitionState.ACTIVE) {
        Assert.assertTrue("Expected no partitions in state " + state,
            partitionStore.getPartitionsInState(TABLE_INFO, state).isEmpty());
      }
    }
    // Assert that the partition exists in the right state
    Assert.assertEquals(1, partitionStore.getPartitionsInState(TABLE_INFO, LDBPartitionState.ACTIVE).size());
    Assert.assertEquals(
        p1.getAvro(),
        Iterables.getOnlyElement(partitionStore.getPartitionsInState(TABLE_INFO, LDBPartitionState.ACTIVE)));
    // Assert that anotherFile is gone and the LevelDB files exist.
    Assert.assertFalse(anotherFile.exists());
    Assert.assertTrue(partitionPath.isDirectory());
    // Finding more than three entries shows LevelDB wrote its own files. The CURRENT, LOCK and LOG
    // checks below pin down which ones.
    Assert.assertTrue(partitionPath.list().length > 3); // There should be more than just that extra file
    Set<String> dirContents = Sets.newHashSet(partitionPath.list());
    Assert.assertTrue(dirContents.contains("CURRENT"));
    Assert.assertTrue(dirContents.contains("LOCK"));
    Assert.assertTrue(dirContents.contains("LOG"));
  }

  @Test
  public void testRecoverPartitionsDeleting() throws IOException {
    LDBPartitionMetadataWrapper p1 = new LDBPartitionMetadataWrapper(
        TABLE_INFO.getTableName(), "p1", new Instant(0), new Instant(100), 2, SCHEMA_TEST_ONLY);
    // This path is built by hand and assumes the manager keeps partitions in a "partitions"
    // subdirectory of the base directory.
    String partitionsDir = new File(baseLdbDirectory, "partitions").getAbsolutePath();
    File partitionPath = getPartitionPath(partitionsDir, p1.getPartitionName());
    // Create the directory for the partition and also create another file
    // A partition in DELETING state should be removed.
    partitionPath.mkdirs();
    File anotherFile = new File(partitionPath, "some-file");
    Files.write("hi mom!", anotherFile, Charsets.UTF_8);
    Assert.assertTrue(anotherFile.exists());

    // Modify the partition metadata store to track a partition in DELETING state.
    LDBPartitionMetadataStore partitionStore = manager.getPartitionStore();
    // For a DELETING partition, recovery is expected to remove both the metadata entry and the
    // whole directory, with no state left at all.
    partitionStore.putPartitionWithStateInternal(p1, LDBPartitionState.DELETING);
    
    // Restart
    manager  .close();
    manager  = null;
    manager = createPartitionManager(TABLE_INFO, VERY_LONG_PERIOD, baseLdbDirectory);
    
    partitionStore = manager.getPartitionStore();
    // Assert that the partition is gone from every state
    for (LDBPartitionState state : LDBPartitionState.values()) {
      Assert.assertTrue("Expected no partitions in state " + state,
          partitionStore.getPartitionsInState(TABLE_INFO, state).isEmpty());
    }
    // Assert that anotherFile is gone and the directory doesn't exist
    Assert.assertFalse(anotherFile.exists());
    Assert.assertFalse(partitionPath.exists());
  }

  @Test
  public void testCreatePartition() throws Exception {
    LDBPartitionMetadataWrapper p1 = new LDBPartitionMetadataWrapper(
        TABLE_INFO.getTableName(), "p1", new Instant(0), new Instant(100), 2, SCHEMA_TEST_ONLY);
    String partitionsDir = new File(baseLdbDirectory, "partitions").getAbsolutePath();
    File p1Path = getPartitionPath(partitionsDir, p1.getPartitionName());

    // Get the partition - should fail
    boolean threw = false;
    try {
      manager.getPartition(p1);
    } catch (Exception ex) {
      threw = true;
    }
    Assert.assertTrue(threw);

    // The first create opens the database exactly once. A second create of an already-known
    // partition must reuse it rather than open it again.
    manager.createPartition(p1);
    verify(ldbFactory, times(1)).open(eq(p1Path), any(Options.class));
    MockPartition partition = manager.getPartition(p1);
    // Should not throw
    Assert.assertNotNull(partition);
    // The partition is released so the second createPartition call sees it as not in use.
    manager.releasePartitions(ImmutableList.of(partition));
    // Call createPartition again and assert no additional leveldb.open calls happen
    verify(ldbFactory, times(1)).open(eq(p1Path), any(Options.class));
    manager.createPartition(p1);
    verify(ldbFactory, times(1)).open(eq(p1Path), any(Options.class));
  }

  @Test(expected = LDBPartitionException.class)
  public void testThrowPartitionPathWithInvalidCharacters() throws IOException {
    LDBPartitionMetadataWrapper partition = new LDBPartitionMetadataWrapper(
        TABLE_INFO.getTableName(), SUPPLEMENTARY_CHARACTER, new Instant(0), new Instant(100), 2, SCHEMA_TEST_ONLY);
    manager.createPartition(partition);
  }

  @Test
  public void testPathContainsSupplementaryCharacters() {
    String validPath = FilenameUtils.concat(FilenameUtils.concat("/tmp", BASIC_PLANE_CHARACTER), "another-dir");
    String invalidPath = FilenameUtils.concat(FilenameUtils.concat("/tmp", SUPPLEMENTARY_CHARACTER), "another-dir");
    
    Assert.assertFalse(pathContainsSupplementaryCharacters(validPath));
    Assert.assertTrue(pathContainsSupplementaryCharacters(invalidPath));
  }

  @Test
  public void testGetPartition() throws IOException {
    // Get the partition for time 0 before any partitions are created
    checkPartitionNull(manager, new Instant(0));

    Instant firstPartitionStart = new Instant(100);
    Instant firstPartitionEnd = new Instant(200);
    LDBPartitionMetadataWrapper p1 = new LDBPartitionMetadataWrapper(
        TABLE_INFO.getTableName(),
        "p1",
        firstPartitionStart,
        firstPartitionEnd,
        2,
        SCHEMA_TEST_ONLY);

    // Partitions are time ranges [start, end). A lookup at the start time hits the partition,
    // while a lookup at the end time does not.
    manager.createAndAddPartitions(ImmutableList.of(p1));

    // Get the partition for various times and verify it's the right one or null
    checkPartitionNull(manager, new Instant(0));
    checkPartition(manager, firstPartitionStart, firstPartitionStart, firstPartitionEnd);
    checkPartition(manager, firstPartitionStart.plus(1), firstPartitionStart, firstPartitionEnd);
    // This is end exclusive
    checkPartitionNull(manager, firstPartitionEnd);

    Instant secondPartitionStart = firstPartitionEnd;
    Instant secondPartitionEnd = new Instant(300);
    LDBPartitionMetadataWrapper p2 = new LDBPartitionMetadataWrapper(
        TABLE_INFO.getTableName(),
        "p2",
        secondPartitionStart,
        secondPartitionEnd,
        2,
        SCHEMA_TEST_ONLY);
    manager.createAndAddPartitions(ImmutableList.of(p2));

    // Get the partition for various times and verify it's the right one or null
    checkPartition(manager, firstPartitionEnd, secondPartitionStart, secondPartitionEnd);
    checkPartition(manager, secondPartitionStart.plus(1), secondPartitionStart, secondPartitionEnd);
    checkPartitionNull(manager, secondPartitionEnd); // This is end exclusive
    checkPartitionNull(manager, secondPartitionEnd.plus(1));

    // Add an open-ended third partition and verify it is found
    Instant thirdPartitionStart = secondPartitionEnd;
    // A null end means the partition is open-ended, so any time at or after 300, such as 500, maps
    // to p3.
    Instant thirdPartitionEnd = null; // Set it to null to test getPartition works when end is null
    LDBPartitionMetadataWrapper p3 = new LDBPartitionMetadataWrapper(
        TABLE_INFO.getTableName(),
        "p3",
        thirdPartitionStart,
        thirdPartitionEnd,
        2,
        SCHEMA_TEST_ONLY);
    manager.createAndAddPartitions(ImmutableList.of(p3));
    checkPartition(manager, new Instant(500), thirdPartitionStart, thirdPartitionEnd);
  }

  private void checkPartitionNull(LDBPartitionManager<MockPartition> manager, Instant now) {
    // writeForPartition passes null to the callback when no partition covers the time, so a null
    // assertion checks that the lookup missed.
    writeForPartition(manager, now, new PartitionCallable<MockPartition>() {
      @Override
      public void call(MockPartition partition) {
        Assert.assertNull(partition);
      }
    });
  }

  private void checkPartition(LDBPartitionManager<MockPartition> manager, Instant now, final Instant expectedStart, final Instant expectedEnd) {
    writeForPartition(manager, now, new PartitionCallable<MockPartition>() {
      @Override
      public void call(MockPartition partition) {
        Assert.assertNotNull(partition);
        Assert.assertEquals(expectedStart, partition.partitionMetadata.getStartTime());
        Assert.assertEquals(expectedEnd, partition.partitionMetadata.getEndTime());
      }
    });
  }

  @Test
  public void testGetPartitionRange() throws IOException {
    // Test partition query range when there are no partitions
    checkPartitionRangeEmpty(manager, new Instant(0), Instant.now());

    // Create two new partitions in the table
    manager.createAndAddPartitions(ImmutableList.of(
            new LDBPartitionMetadataWrapper(TABLE_INFO.getTableName(), "p1", new Instant(100), new Instant(200), 2, SCHEMA_TEST_ONLY),
            new LDBPartitionMetadataWrapper(TABLE_INFO.getTableName(), "p2", new Instant(200), new Instant(300), 2, SCHEMA_TEST_ONLY)
    ));

    // Test partition query range before the start of any partition
    checkPartitionRangeEmpty(manager, new Instant(50), new Instant(60));
    // Test getPartition range after the end of all partitions
    checkPartitionRangeEmpty(manager, new Instant(300), new Instant(400));

    // Test partition query range when the start time matches the first partition
    checkPartitionRangeContainsPartition(manager, 50, 100, 100, 200L); // [start, end)
    // The query [100, 100) is empty, yet it still returns the partition starting at 100. Range
    // lookup therefore treats a query start equal to a partition start as a hit.
    checkPartitionRangeContainsPartition(manager, 100, 100, 100, 200L); // [start, start)
    checkPartitionRangeContainsPartition(manager, 50, 150, 100, 200L); // [first start, middle)

    // Test partition query range when the end time matches the second partition
    checkPartitionRangeContainsPartition(manager, 200, 200, 200, 300L); // [end, end)
    checkPartitionRangeContainsPartition(manager, 200, 250, 200, 300L); // [end, middle)
    checkPartitionRangeContainsPartition(manager, 200, 300, 200, 300L); // [end, second end)

    // Test partition query range when the query range contains both start and end times of the partition, fully or partially
    checkPartitionRangeContainsPartition(manager, 100, 200, 100, 200L); // [start, end)
    checkPartitionRangeContainsPartition(manager, 100, 200, 200, 300L); // [start, end)
    // Assert that we return both partitions in a single range query
    checkPartitionRangeContainsPartition(manager, 100, 300, 100, 200L); // Contains both partitions
    checkPartitionRangeContainsPartition(manager, 100, 300, 200, 300L); // Contains both partitions
    checkPartitionRangeContainsPartition(manager, 0, 400, 100, 200L); // Contains all partitions
    checkPartitionRangeContainsPartition(manager, 0, 400, 200, 300L); // Contains all partitions
  }
  
  @Test
  public void testPartitionRangeWithNull() throws IOException {
    // Test partition query range when there are no partitions
    checkPartitionRangeEmpty(manager, new Instant(0), Instant.now());

    // Create two new partitions in the table
    manager.createAndAddPartitions(ImmutableList.of(
            new LDBPartitionMetadataWrapper(TABLE_INFO.getTableName(), "p1", new Instant(100), new Instant(200), 1, SCHEMA_TEST_ONLY),
            // Make the last partition in range, so it includes an open ended partition
            new LDBPartitionMetadataWrapper(TABLE_INFO.getTableName(), "p2", new Instant(200), null, 1, SCHEMA_TEST_ONLY)
    ));
    // Test partition query range when the query range contains both start and end times of the partition, fully or partially
    // Assert that we return both partitions in a single range query
    checkPartitionRangeContainsPartition(manager, 100, 400, 100, 200L); // Contains both partitions
    checkPartitionRangeContainsPartition(manager, 100, 400, 200, null); // Contains both partitions
    // Assert that we return a single partition in a range query time after all partitions
    checkPartitionRangeContainsPartition(manager, 6000, 7000, 200, null); // Contains the last partition
  }
  
  @Test
  public void testNewestPartition() throws IOException {
    // Test partition query range when there are no partitions
    checkPartitionRangeEmpty(manager, new Instant(0), Instant.now());

    // Create two new partitions in the table
    manager.createAndAddPartitions(ImmutableList.of(
            new LDBPartitionMetadataWrapper(TABLE_INFO.getTableName(), "p1", new Instant(100), new Instant(200), 1, "__NOT_AVRO__"),
            // Make the last partition in range, so it includes an open ended partition
            new LDBPartitionMetadataWrapper(TABLE_INFO.getTableName(), "p2", new Instant(200), null, 1, "__NOT_AVRO__")
    ));
    // The query [150, 250) overlaps p1 and p2, and the newest by start time is p2. The returned
    // partition is held, so it must be released in the finally block.
    MockPartition partition = manager.getNewestPartitionInRange(new Instant(150), new Instant(250));
    try {
      Assert.assertNotNull(partition);
      // Verify that the newest partition (p2) is returned.
      Assert.assertEquals(200L, partition.getPartitionMetadata().getStartTime().getMillis());
    } finally {
      // This release runs even if an assertion fails, so the held partition is never leaked.
      manager.releasePartitions(ImmutableList.of(partition));
    }
    // Query in a range without partitions
    partition = manager.getNewestPartitionInRange(new Instant(50), new Instant(90));
    Assert.assertNull(partition);
  }

  private void checkPartitionRangeEmpty(LDBPartitionManager<MockPartition> manager, Instant start, Instant end) {
    // Partitions returned by a range query are held until released. Each check releases them in
    // finally, and guards against null in case getPartitionRange threw.
    List<MockPartition> partitions = null;
    try {
      partitions = manager.getPartitionRange(start, end);
      Assert.assertNotNull(partitions);
      Assert.assertTrue(partitions.isEmpty());
    } finally {
      if (partitions != null) {
        manager.releasePartitions(partitions);
      }
    }
  }

  private void checkPartitionRangeContainsPartition(LDBPartitionManager<MockPartition> manager,
                          long startMillis, long endMillis, long expectedPartitionStartMillis, Long expectedPartitionEndMillis) {
    checkPartitionRangeContainsPartition(manager, new Instant(startMillis), new Instant(endMillis), 
        new Instant(expectedPartitionStartMillis), expectedPartitionEndMillis == null ? null : new Instant(expectedPartitionEndMillis));
  }
  
  private void checkPartitionRangeContainsPartition(LDBPartitionManager<MockPartition> manager,
      Instant start, Instant end, Instant expectedPartitionStart, Instant expectedPartitionEnd) {
    List<MockPartition> partitions = null;
    try {
      partitions = manager.getPartitionRange(start, end);
      Assert.assertNotNull(partitions);
      Assert.assertFalse(partitions.isEmpty());
      boolean found = false;
      for (MockPartition partition : partitions) {
        if (partition.partitionMetadata.getStartTime().equals(expectedPartitionStart)) {
          // End times are compared by equals only when both are non-null. Otherwise they must both
          // be null, which is what the reference comparison below checks.
          if (expectedPartitionEnd != null && partition.partitionMetadata.getEndTime() != null)  {
            if (partition.partitionMetadata.getEndTime().equals(expectedPartitionEnd)) {
              found = true;
            }
          } else if (expectedPartitionEnd == partition.partitionMetadata.getEndTime()) {
            // Should be null in both
            found = true;
          }
        }
      }
      Assert.assertTrue(found);
    } finally {
      if (partitions != null) {
        manager.releasePartitions(partitions);
      }
    }
  }

  @Test
  public void testExpirePartitions() throws IOException {
    assertNumPartitionsForTable(this.manager, TABLE_INFO, 0);
    ImmutableList<LDBPartitionMetadataWrapper> partitions = ImmutableList.of(
        new LDBPartitionMetadataWrapper(TABLE_INFO.getTableName(), "p1", new Instant(100), new Instant(200), 2, SCHEMA_TEST_ONLY),
        new LDBPartitionMetadataWrapper(TABLE_INFO.getTableName(), "p2", new Instant(200), new Instant(300), 2, SCHEMA_TEST_ONLY),
        new LDBPartitionMetadataWrapper(TABLE_INFO.getTableName(), "p3", new Instant(300), new Instant(400), 2, SCHEMA_TEST_ONLY)
    );
    manager.createAndAddPartitions(partitions);
    assertNumPartitionsForTable(this.manager, TABLE_INFO, 3);
    // Expiring a partition removes it from both the open and all-partitions maps and deletes its
    // directory. The only directory left should be the one named after p3.
    manager.expirePartitions(partitions.subList(0,  2)); // Expire the first 2
    Assert.assertEquals(1, manager.getOpenPartitionsMap().size());
    Assert.assertEquals(1, manager.getAllPartitionsMap().size());
    LDBPartitionMetadataWrapper remainingPartition = partitions.get(2);
    Assert.assertEquals(remainingPartition, Iterables.getOnlyElement(manager.getOpenPartitionsMap().keySet()));
    // Check that the partition directory for p3 exists.
    Assert.assertEquals(1, manager.getPartitionsDirectory().listFiles().length);
    File partitionDir = manager.getPartitionsDirectory().listFiles()[0];
    Assert.assertEquals("p3", partitionDir.getName());
    // Expire remaining
    manager.expirePartitions(partitions.subList(2, 3));
    Assert.assertEquals(0, manager.getOpenPartitionsMap().size());
    Assert.assertEquals(0, manager.getAllPartitionsMap().size());
    // Check that no partition directories remain.
    Assert.assertEquals(0, manager.getPartitionsDirectory().listFiles().length);
  }

  @Test
  public void testGetAllPartitions() throws IOException {
    assertNumPartitionsForTable(this.manager, TABLE_INFO, 0);
    ImmutableList<LDBPartitionMetadataWrapper> partitionInfos = ImmutableList.of(
        new LDBPartitionMetadataWrapper(TABLE_INFO.getTableName(), "p1", new Instant(100), new Instant(200), 1, SCHEMA_TEST_ONLY),
        new LDBPartitionMetadataWrapper(TABLE_INFO.getTableName(), "p2", new Instant(200), new Instant(300), 1, SCHEMA_TEST_ONLY),
        new LDBPartitionMetadataWrapper(TABLE_INFO.getTableName(), "p3", new Instant(300), new Instant(400), 1, SCHEMA_TEST_ONLY)
    );
    manager.createAndAddPartitions(partitionInfos);
    assertNumPartitionsForTable(this.manager, TABLE_INFO, 3);
    
    List<MockPartition> partitions = null;
    try {
      partitions = manager.getAllPartitions();
      Assert.assertEquals(3, partitions.size());
    } finally {
      if (partitions != null) {
        manager.releasePartitions(partitions);
      }
    }
  }

  @Test
  public void testGetPartitionSize() throws IOException {
    assertNumPartitionsForTable(this.manager, TABLE_INFO, 0);
    LDBPartitionMetadataWrapper info = new LDBPartitionMetadataWrapper(
        TABLE_INFO.getTableName(), "p1", new Instant(100), new Instant(200), 1, SCHEMA_TEST_ONLY);
    ImmutableList<LDBPartitionMetadataWrapper> partitionInfos = ImmutableList.of(info);
    manager.createAndAddPartitions(partitionInfos);
    long size = manager.getPartitionSizeInBytes(info);
    // A newly created LevelDB store already holds several files on disk, so its reported size is
    // expected to exceed 10000 bytes.
    Assert.assertTrue(size > 10000);
  }
  
  @Test
  public void testReservedPartitions() {
    long initialMaxFds = LDBPartitionManager.resourceManager.fileDescriptorsAvailable;
    boolean releaseLockOnFirst = false;
    MockPartition firstPartition = null;
    try {
      assertNumPartitionsForTable(this.manager, TABLE_INFO, 0);
      // Init partitions
      LDBPartitionManager.resourceManager.fileDescriptorsAvailable = 50;
      // Creating and adding partitions does not consume file descriptors; the count stays at 50
      // until a partition is actually opened through getPartition.
      manager.createAndAddPartitions(ImmutableList.of(
          new LDBPartitionMetadataWrapper(TABLE_INFO.getTableName(), "p1", new Instant(100), new Instant(200), 2, "__NOT_AVRO__"),
          new LDBPartitionMetadataWrapper(TABLE_INFO.getTableName(), "p2", new Instant(200), new Instant(300), 2, "__NOT_AVRO__"),
          new LDBPartitionMetadataWrapper(TABLE_INFO.getTableName(), "p3", new Instant(300), new Instant(400), 2, "__NOT_AVRO__")
      ));
      Assert.assertEquals(50, LDBPartitionManager.resourceManager.fileDescriptorsAvailable);
      manager.createAndAddPartitions(ImmutableList.of(
          new LDBPartitionMetadataWrapper(TABLE_INFO.getTableName(), "p4", new Instant(400), new Instant(500), 2, "__NOT_AVRO__"),
          new LDBPartitionMetadataWrapper(TABLE_INFO.getTableName(), "p5", new Instant(500), new Instant(600), 2, "__NOT_AVRO__")
      ));
      Assert.assertEquals(50, LDBPartitionManager.resourceManager.fileDescriptorsAvailable);
      // Need at least 1 open partition
      firstPartition = manager.getPartition(new Instant(150));
      releaseLockOnFirst = true;
      // Verify opening one partition uses up all available file descriptors
      Assert.assertEquals(0, LDBPartitionManager.resourceManager.fileDescriptorsAvailable);

      // Can't get more partitions because not enough open file descriptors
      boolean caughtException = false;
      try {
        manager.getPartition(new Instant(250));
      } catch (Exception e) {
        caughtException = true;
      }
      Assert.assertTrue(caughtException);
      
      // Partitions p4 and p5 can still be opened, closed and reopened
      for (int i = 0; i < 2; ++i) {
        Instant timeForPartition = new Instant((i * 100) + 450);
        MockPartition reservedPartition = manager.getPartition(timeForPartition);
        manager.releasePartitions(ImmutableList.of(reservedPartition));
        // The partition is released before it is closed, since a partition still held by a caller
        // is expected to stay open.
        manager.closePartition(reservedPartition.getPartitionMetadata());
        reservedPartition = manager.getPartition(timeForPartition);
        manager.releasePartitions(ImmutableList.of(reservedPartition));
        Assert.assertNotNull(reservedPartition);
      }
    } finally {
      // The static descriptor count is restored here, and the first partition is released only if
      // it was actually acquired, so a failure earlier in the test does not release a null
      // partition.
      LDBPartitionManager.resourceManager.fileDescriptorsAvailable = initialMaxFds;
      if (releaseLockOnFirst) {
        manager.releasePartitions(ImmutableList.of(firstPartition));
      }
    }
  }

  private static void assertNumPartitionsForTable(LDBPartitionManager<MockPartition> manager, LDBTableInfo tableInfo, int expectedNumPartitions) {
    List<MockPartition> partitions = null;
    try {
      // The range [0, now) covers every partition these tests create, since their start times are
      // all small instants near 0.
      partitions = manager.getPartitionRange(new Instant(0), Instant.now());
      Assert.assertEquals(expectedNumPartitions, partitions.size());
    } finally {
      if (partitions != null) {
        manager.releasePartitions(partitions);
      }
    }
  }

  /**
   * The stubbed store is built but never handed to the manager, so the returned manager reads the
   * real metadata store under baseLdbDirectory.
   */
  public static LDBPartitionManager<MockPartition> createPartitionManager(File baseLdbDirectory) throws IOException {
    // Stub a metadata store that returns no partitions in any state.
    LDBPartitionMetadataStore mockStore = mock(LDBPartitionMetadataStore.class);
    doReturn(ImmutableList.of()).when(mockStore).getPartitionsInState(eq(TABLE_INFO), any(LDBPartitionState.class));
    return createPartitionManager(TABLE_INFO, VERY_LONG_PERIOD, baseLdbDirectory);
  }

  public static LDBPartitionManager<MockPartition> createPartitionManager(LDBTableInfo table, Duration managementPeriod,
                                                                   File baseLdbDirectory) throws IOException {
    return LDBPartitionManager.createLDBPartitionManager(
        ldbFactory,
        new MockPartitionFactory(),
        baseLdbDirectory,
        table,
        managementPeriod);
  }

  public static LDBTableInfo makeTableInfo(String name) {
    // The partition policy is a mock, and the table uses the test-only schema.
    return new LDBTableInfo("application", name, mock(LDBPartitionPolicy.class), 1, TableConfigType.RAW_TS, SCHEMA_TEST_ONLY);
  }

  static class MockPartitionFactory implements LDBPartitionFactory<MockPartition> {
    @Override
    public MockPartition createPartition(DB partitionDb, LDBPartitionMetadataWrapper partitionMetadata) {
      return new MockPartition(partitionDb, partitionMetadata);
    }
  }

  static class MockPartition extends LDBPartition {
    public MockPartition(LDBPartitionMetadataWrapper partitionMetadata) {
      super(partitionMetadata, mock(DB.class));
    }

    public MockPartition(DB db, LDBPartitionMetadataWrapper partitionMetadata) {
      super(partitionMetadata, db);
    }

    public long getKeyBytesWritten() {
      return 0;
    }

    public long getValueBytesWritten() {
      return 0;
    }

    public long getNumValuesWritten() {
      return 0;
    }
  }
}
