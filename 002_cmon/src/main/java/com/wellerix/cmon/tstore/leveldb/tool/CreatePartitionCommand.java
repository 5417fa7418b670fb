/*
 * Adds one partition to a table's partition metadata, either before the first or after the last
 * existing partition, and then creates its database directory under the "partitions" subdirectory.
 * Table name, schema version and record schema are copied from the last record returned by the
 * store, and the first and last records are treated as the earliest and latest partitions. When
 * appending, the previous last partition gets its end time set to the new start before the new
 * record is written. The new record is stored as CREATING, the directory is created, and only then
 * is the record rewritten as ACTIVE.
 */
package com.wellerix.cmon.tstore.leveldb.tool;

import com.wellerix.cmon.ldb.LDBPartitionMetadataStoreRecord;
import com.wellerix.cmon.ldb.LDBPartitionState;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionMetadataStore;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionMetadataWrapper;
import com.wellerix.cmon.tstore.leveldb.LDBTableInfo;
import com.wellerix.cmon.tstore.leveldb.LDBUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.fusesource.leveldbjni.JniDBFactory;
import org.joda.time.Instant;

public class CreatePartitionCommand extends AbstractPartitionCommand {
  private final Instant startTime;
  private final String tableType;

  public CreatePartitionCommand(LDBStoreTool.CreatePartitionCommandArgs commandArgs) {
    super(commandArgs.partitionsDir);
    Preconditions.checkNotNull(commandArgs);
    Preconditions.checkNotNull(commandArgs.startTime);
    Preconditions.checkNotNull(commandArgs.tableType);
    startTime = new Instant(commandArgs.startTime);
    this.tableType = commandArgs.tableType;
  }

  @Override
  public LDBStoreTool.ErrorCode runCommand(LDBPartitionMetadataStore mdStore)
      throws IOException {
    Preconditions.checkNotNull(mdStore);

    // verify table type
    LDBTableInfo.TableConfigType tableConfigType;
    try {
      // valueOf needs the exact enum constant name; any other text gives INVALID_PARAMETER before
      // the store is read.
      tableConfigType = LDBTableInfo.TableConfigType.valueOf(tableType);
    } catch (IllegalArgumentException ex) {
      System.out.println("Invalid table type: " + tableType);
      return LDBStoreTool.ErrorCode.INVALID_PARAMETER;
    }

    // get all current partitions
    List<LDBPartitionMetadataStoreRecord> records = mdStore.getAllPartitions();
    if (records.isEmpty()) {
      System.out.println("No partitions for specified directory");
      return LDBStoreTool.ErrorCode.INTERNAL_ERROR;
    }

    // get schema version from last partition
    Preconditions.checkState(!records.isEmpty());

    LDBPartitionMetadataStoreRecord lastRecord = Iterables.getLast(records);
    LDBPartitionMetadataStoreRecord firstRecord = Iterables.getFirst(records, null);

    // verify start time not between partitions
    if (startTime.getMillis() >= firstRecord.getMetadata().getStartTimeMs() &&
        startTime.getMillis() <= lastRecord.getMetadata().getStartTimeMs()) {
      System.out.println("Can only create partitions before or after all the others");
      return LDBStoreTool.ErrorCode.INVALID_PARAMETER;
    }

    // Null stays as the end time when appending, so the new partition becomes the open-ended last
    // one.
    Instant newPartitionEndTime = null;

    // if creating after the last partition, update its end time before adding new one
    if (startTime.getMillis() > lastRecord.getMetadata().getStartTimeMs()) {
      // The record's metadata is changed in place so that getEndTimeMs in the wrapper below reads
      // the new end time.
      lastRecord.getMetadata().setEndTimeMs(startTime.getMillis());
      // update last partition with new end time
      mdStore.updatePartitionMetadata(new LDBPartitionMetadataWrapper(
          lastRecord.getMetadata().getTableName(),
          lastRecord.getMetadata().getPartitionName(),
          new Instant(lastRecord.getMetadata().getStartTimeMs()),
          new Instant(lastRecord.getMetadata().getEndTimeMs()),
          lastRecord.getMetadata().getSchemaVersion(),
          lastRecord.getMetadata().getRecordSchema().toString()));

      System.out.println("Updated last partition to have end time of: " + startTime);
    } else {
      // new partition ends where the first partition starts
      newPartitionEndTime = new Instant(firstRecord.getMetadata().getStartTimeMs());
    }

    String tableName = lastRecord.getMetadata().getTableName();

    // The partition name is derived from the table name and the new start time.
    LDBPartitionMetadataWrapper metadata = new LDBPartitionMetadataWrapper(tableName,
            LDBUtils.getPartitionName(tableName, startTime),
            startTime, newPartitionEndTime,
            lastRecord.getMetadata().getSchemaVersion(),
            lastRecord.getMetadata().getRecordSchema().toString());

    // add partition to partition metadata store in CREATING state
    mdStore.putPartitionWithState(metadata, LDBPartitionState.CREATING);

    System.out.println("Added partition to metadata store: " + metadata);

    // create partition database directory
    LDBUtils.openOrCreatePartitionDB(JniDBFactory.factory,
        new File(FilenameUtils.concat(partitionsDir, "partitions")),
        LDBTableInfo.getOptionsForTable(tableName, tableConfigType),
        metadata,
        true);

    System.out.println("Created directory for partition: " + metadata);

    // update partition to active state
    mdStore.putPartitionWithState(metadata, LDBPartitionState.ACTIVE);

    System.out.println("Marked partition active: " + metadata);

    return LDBStoreTool.ErrorCode.SUCCESS;
  }
}
