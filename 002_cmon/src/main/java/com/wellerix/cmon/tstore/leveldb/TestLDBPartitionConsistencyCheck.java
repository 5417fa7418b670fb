/*
 * Tests LDBPartitionConsistencyCheck with a real partition manager over a temporary directory and
 * a mocked ErrorReporter. The tests build each case by writing partition metadata, with or without
 * a matching directory on disk. They then run checkPartitionConsistency and verify which error
 * codes the reporter receives. The cases are a clean partition, partitions left in each ephemeral
 * state, and active metadata with no database directory.
 */
package com.wellerix.cmon.tstore.leveldb;

import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;

import com.wellerix.cmon.ldb.LDBPartitionState;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionConsistencyCheck.ErrorCode;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionConsistencyCheck.ErrorReporter;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.fusesource.leveldbjni.JniDBFactory;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;

/**
 * Test ldb consistency checks.
 */
public class TestLDBPartitionConsistencyCheck {
  /**
   * Static and shared by all tests; every metadata wrapper below uses its table name.
   */
  private static LDBTableInfo ldbTable =
          new LDBTableInfo("application", "tableToCheck", mock(LDBPartitionPolicy.class), 2,
                  LDBTableInfo.TableConfigType.RAW_TS, LDBUtils.SCHEMA_TEST_ONLY);

  private File baseLdbDirectory;
  private LDBPartitionMetadataStore partitionStore;
  private LDBPartitionManager<LDBBasicPartition> partitionManager;
  private LDBPartitionConsistencyCheck<LDBBasicPartition> tool;
  private ErrorReporter mockErrorReporter;

  @Before
  public void setupTool() throws IOException {
    // The resource manager is a static field, so each test installs a new one before building the
    // partition manager.
    LDBPartitionManager.resourceManager = new LDBResourceManager();
    baseLdbDirectory = Files.createTempDir();

    partitionManager =
            LDBPartitionManager.createLDBPartitionManager(JniDBFactory.factory,
                    new LDBBasicPartitionFactory(), baseLdbDirectory, ldbTable, Duration.ZERO);
    // The tests write metadata straight into this store to set up states that normal partition
    // creation would not produce.
    partitionStore = partitionManager.getPartitionStore();

    mockErrorReporter = mock(ErrorReporter.class);
    tool = new LDBPartitionConsistencyCheck<LDBBasicPartition>(partitionManager, mockErrorReporter);
  }

  public void cleanupTool() throws IOException {
    if (partitionManager != null) {
      partitionManager.close();
    }
    if (baseLdbDirectory != null) {
      FileUtils.deleteDirectory(baseLdbDirectory);
    }
  }

  @Test
  public void testCheckNoErrors() throws IOException {
    // The directory is created and given a file before the metadata is registered, so the
    // partition has a matching, non-empty directory on disk.
    File partitionDir = new File(baseLdbDirectory, "p1");
    partitionDir.mkdirs();
    File someFile = new File(partitionDir, "some file");
    someFile.createNewFile();
    LDBPartitionMetadataWrapper partition =
            new LDBPartitionMetadataWrapper(ldbTable.getTableName(), "p1", new Instant(0),
                    new Instant(100), 2, LDBUtils.SCHEMA_TEST_ONLY);
    partitionManager.createPartition(partition);

    tool.checkPartitionConsistency();
    // Fails if the reporter received any call at all.
    verifyZeroInteractions(mockErrorReporter);
  }

  @Test
  public void testCheckEphemeralPartitions() throws IOException {
    // Test all partitions in a temp state.
    for (LDBPartitionState state : LDBUtils.EPHEMERAL_LDB_PARTITION_STATES) {
      LDBPartitionMetadataWrapper partition =
              new LDBPartitionMetadataWrapper(ldbTable.getTableName(), "partition_"
                      + state.name(), new Instant(0), new Instant(100), 2,
                      LDBUtils.SCHEMA_TEST_ONLY);
      // The internal store method sets the ephemeral state directly on the metadata.
      partitionStore.putPartitionWithStateInternal(partition, state);
      // The verify below uses Mockito's default of exactly one matching call. Each partition's
      // name includes its state, so its Avro record matches only its own report.
      tool.checkPartitionConsistency();

      // Verify temp partition error is reported.
      verify(mockErrorReporter).reportError(eq(ErrorCode.PARTITION_IN_EPHEMERAL_STATE),
              anyString(), eq(ldbTable.getTableName()), eq(partition.getAvro()));
    }
  }

  @Test
  public void testCheckMissingLDB() {
    // Create partition metadata pointing to a non-existent ldb folder and a valid state.
    LDBPartitionMetadataWrapper partition =
            new LDBPartitionMetadataWrapper(ldbTable.getTableName(), "partition-missing",
                    new Instant(0), new Instant(100), 2, LDBUtils.SCHEMA_TEST_ONLY);
    // No directory named partition-missing is created under the base directory, so only the
    // metadata exists.
    partitionStore.putPartitionWithStateInternal(partition, LDBPartitionState.ACTIVE);

    // Expected to report MISSING_LDB with this table name and this partition's Avro record; the
    // message text is not checked.
    tool.checkPartitionConsistency();

    // Verify error is reported
    verify(mockErrorReporter).reportError(eq(ErrorCode.MISSING_LDB), anyString(),
            eq(ldbTable.getTableName()), eq(partition.getAvro()));
  }

}
