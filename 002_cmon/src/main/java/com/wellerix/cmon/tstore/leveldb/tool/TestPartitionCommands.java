/*
 * Runs the partition commands of the LevelDB store tool (read, remove and create) against a
 * partition metadata store in a temporary directory. setup writes metadata for two partitions of
 * one table, one from 1000 to 2000 and one from 2000 with no end. It creates a directory on disk
 * only for the second partition, then closes the store so the commands can open the same directory
 * themselves. Each test runs commands and then checks their ErrorCode, the text the read command
 * prints, or whether partition directories exist. Printed output is captured by swapping the read
 * command's static output stream for an in-memory buffer.
 */
package com.wellerix.cmon.tstore.leveldb.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmon.tstore.leveldb.LDBPartitionMetadataStore;
import com.wellerix.cmon.tstore.leveldb.LDBTableInfo.TableConfigType;
import com.wellerix.cmon.tstore.leveldb.TestLDBPartitionMetadataStore;
import com.wellerix.cmon.tstore.leveldb.tool.LDBStoreTool.CreatePartitionCommandArgs;
import com.wellerix.cmon.tstore.leveldb.tool.LDBStoreTool.ErrorCode;
import com.wellerix.cmon.tstore.leveldb.tool.LDBStoreTool.ReadPartitionsCommandArgs;
import com.wellerix.cmon.tstore.leveldb.tool.LDBStoreTool.RemovePartitionCommandArgs;
import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestPartitionCommands {
  private static final String TEST_TABLE = "test-table";
  /**
   * The partition name is the table name, an underscore and the start instant, written in the same
   * way as the second partition in setup, so removing this name targets that partition.
   */
  private static final String PARTITION2_NAME = "test-table_"
      + new Instant(2000).toString();
  private File baseLdbDirectory;
  private File partitionsDirectory;
  private LDBPartitionMetadataStore store;

  @Before
  public void setup() throws IOException {
    // Each test gets a new temporary directory, so metadata and partition directories from one
    // test never reach another.
    this.baseLdbDirectory = Files.createTempDir();
    store = LDBPartitionMetadataStore
        .createInPartitionMetadataSubdirectory(baseLdbDirectory
            .getAbsolutePath());

    // create two partitions
    TestLDBPartitionMetadataStore.writePartitionMetadata(store, TEST_TABLE,
        TEST_TABLE + "_" + new Instant(1000).toString(), new Instant(1000),
        new Instant(2000));
    TestLDBPartitionMetadataStore.writePartitionMetadata(store, TEST_TABLE,
        TEST_TABLE + "_" + new Instant(2000).toString(), new Instant(2000),
        null);

    // create the partitions directory and the directory of the second partition
    this.partitionsDirectory = new File(
        getPartitionDirectory(""));
    // The partitions directory sits under the base directory, and it must exist before the second
    // partition's subdirectory can be made inside it.
    partitionsDirectory.mkdir();
    File partition2Directory = new File(getPartitionDirectory(TEST_TABLE + "_"
        + new Instant(2000).toString()));
    partition2Directory.mkdir();

    // close the store
    store.close();
  }

  /**
   * Builds base/partitions followed by "/" and the suffix, so an empty suffix gives the partitions
   * directory itself with a trailing slash.
   */
  public String getPartitionDirectory(String suffix) {
    return FilenameUtils.concat(
        baseLdbDirectory.getAbsolutePath(), "partitions") + "/" + suffix;
  }

  @After
  public void cleanup() throws IOException {
    // Both fields are checked for null because setup may fail before assigning them.
    if (baseLdbDirectory != null) {
      FileUtils.deleteDirectory(baseLdbDirectory);
    }

    if (partitionsDirectory != null) {
      FileUtils.deleteDirectory(partitionsDirectory);
    }
  }

  @Test
  public void testReadPartitions() throws IOException {
    ReadPartitionsCommandArgs args = new ReadPartitionsCommandArgs();
    args.partitionsDir = this.baseLdbDirectory.getAbsolutePath();
    ReadPartitionsCommand command = new ReadPartitionsCommand(args);
    String commandOutput = getReadPartitionsCommandOutput(command);

    // The read command's output is matched as text, so these substrings depend on the exact key
    // quoting and the ": " spacing it prints.
    assertTrue(commandOutput.contains("startTimeMs\": 1000"));
    assertTrue(commandOutput.contains("startTimeMs\": 2000"));
  }

  @Test
  public void testRemovePartition() throws IOException {
    // A name that matches no partition must be rejected without changing anything, which the later
    // read confirms by still finding both start times.
    String partitionToRemove = "BAD_PARTITION_NAME";
    RemovePartitionCommandArgs args = new RemovePartitionCommandArgs();
    args.partitionsDirectory = this.baseLdbDirectory.getAbsolutePath();
    args.partitionName = partitionToRemove;
    RemovePartitionCommand command = new RemovePartitionCommand(args);

    assertEquals(ErrorCode.INVALID_PARAMETER, command.run());

    args = new RemovePartitionCommandArgs();
    args.partitionsDirectory = this.baseLdbDirectory.getAbsolutePath();
    args.partitionName = PARTITION2_NAME;
    command = new RemovePartitionCommand(args);
    assertEquals(ErrorCode.SUCCESS, command.run());

    // read partitions to make sure that it was removed
    ReadPartitionsCommandArgs readArgs = new ReadPartitionsCommandArgs();
    readArgs.partitionsDir = this.baseLdbDirectory.getAbsolutePath();
    ReadPartitionsCommand readCommand = new ReadPartitionsCommand(readArgs);
    String commandOutput = getReadPartitionsCommandOutput(readCommand);
    assertTrue(commandOutput.contains("startTimeMs\": 1000"));
    assertFalse(commandOutput.contains("startTimeMs\": 2000"));

    // make sure directory is removed
    File partition2Directory = new File(getPartitionDirectory(TEST_TABLE + "_"
        + new Instant(2000).toString()));
    // Removing a partition also deletes its directory on disk, and not just its metadata entry.
    assertFalse(partition2Directory.exists());
  }

  @Test
  public void testCreatePartition() throws IOException {
    CreatePartitionCommandArgs args = new CreatePartitionCommandArgs();
    args.partitionsDir = this.baseLdbDirectory.getAbsolutePath();
    args.startTime = 5000L;

    // Test creating a partition with invalid tableType
    args.tableType = "UKNOWN";
    CreatePartitionCommand command = new CreatePartitionCommand(args);

    assertEquals(ErrorCode.INVALID_PARAMETER, command.run());

    /*
     * Test creating a partition that overlaps with an existing partition Create
     * a partition that starts before the startTime of the last partition. This
     * test doesn't take in account issues such as tableType
     */
    args.startTime = 1500L;
    args.tableType = TableConfigType.ROLLUP_TS.toString();
    command = new CreatePartitionCommand(args);

    assertEquals(ErrorCode.INVALID_PARAMETER, command.run());

    // Create first partition
    args.startTime = 500L;
    command = new CreatePartitionCommand(args);
    assertEquals(ErrorCode.SUCCESS, command.run());

    // Create second partition
    args.startTime = 2500L;
    command = new CreatePartitionCommand(args);
    assertEquals(ErrorCode.SUCCESS, command.run());

    // Test that the directory was created
    File file = new File(getPartitionDirectory("/test-table_"
        + new Instant(2500).toString()));
    assertTrue(file.exists());

    // Read the partitions and check results
    ReadPartitionsCommandArgs readArgs = new ReadPartitionsCommandArgs();
    readArgs.partitionsDir = this.baseLdbDirectory.getAbsolutePath();
    ReadPartitionsCommand readCommand = new ReadPartitionsCommand(readArgs);
    String commandOutput = getReadPartitionsCommandOutput(readCommand);

    // Expected result: the 500 partition ends at 1000, where the next one starts; the partition
    // that started at 2000 is now closed at 2500; and the 2500 partition has a null end.
    assertTrue(commandOutput.contains("startTimeMs\": 500"));
    assertTrue(commandOutput.contains("endTimeMs\": 1000"));
    assertTrue(commandOutput.contains("startTimeMs\": 1000"));
    assertTrue(commandOutput.contains("endTimeMs\": 1000"));
    assertTrue(commandOutput.contains("startTimeMs\": 2000"));
    assertTrue(commandOutput.contains("endTimeMs\": 2500"));
    assertTrue(commandOutput.contains("startTimeMs\": 2500"));
    assertTrue(commandOutput.contains("endTimeMs\": null"));
  }

  private String getReadPartitionsCommandOutput(ReadPartitionsCommand command)
      throws IOException {
    Preconditions.checkNotNull(command);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintStream printStream = new PrintStream(baos);

    // outStream is static, so this swaps the output target for every ReadPartitionsCommand until
    // another value is assigned.
    ReadPartitionsCommand.outStream = printStream;
    assertEquals(ErrorCode.SUCCESS, command.run());

    // The buffer is decoded as UTF-8 to turn the printed bytes back into text for the substring
    // checks.
    return baos.toString("UTF8");
  }
}
