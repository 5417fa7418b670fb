/*
 * Removes one partition from a partition store by name. runCommand receives the metadata store and
 * scans every partition record; it acts only on the first case-insensitive name match and returns
 * as soon as that match is handled. The match is marked DELETING, then its directory is removed,
 * then its metadata record is deleted. If the directory can't be deleted, the record stays in
 * DELETING state and the code is 2; a name with no match gives 1.
 */
package com.wellerix.cmon.tstore.leveldb.tool;

import com.wellerix.cmon.ldb.LDBPartitionMetadataStoreRecord;
import com.wellerix.cmon.ldb.LDBPartitionState;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionMetadataStore;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionMetadataWrapper;
import com.wellerix.cmon.tstore.leveldb.LDBUtils;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * A command that removes the specified partition
 */
public class RemovePartitionCommand extends AbstractPartitionCommand {
  private final String partitionToRemove;

  public RemovePartitionCommand(LDBStoreTool.RemovePartitionCommandArgs commandArgs) {
    super(commandArgs.partitionsDirectory);
    Preconditions.checkNotNull(commandArgs);
    Preconditions.checkNotNull(commandArgs.partitionName);
    this.partitionToRemove = commandArgs.partitionName;
  }

  @Override
  public LDBStoreTool.ErrorCode runCommand(LDBPartitionMetadataStore mdStore) throws IOException {
    List<LDBPartitionMetadataStoreRecord> partitions = mdStore.getAllPartitions();
    for (LDBPartitionMetadataStoreRecord record : partitions) {
      // Case is ignored, so 'STREAM_X' matches a partition named 'stream_x'.
      if (record.getMetadata().getPartitionName().equalsIgnoreCase(partitionToRemove)) {
        // mark this partition as deleting
        LDBPartitionMetadataWrapper metadata = new LDBPartitionMetadataWrapper(record.getMetadata());
        // The state is written before any file is touched, so a failed delete leaves the record
        // marked DELETING.
        mdStore.putPartitionWithState(metadata, LDBPartitionState.DELETING);
        System.out.println("Marked partition in DELETING state: " + metadata);

        // delete the partition
        File partitionPath = LDBUtils.getPartitionPath(FilenameUtils.concat(partitionsDir, "partitions"),
            record.getMetadata().getPartitionName());
        try {
          FileUtils.deleteDirectory(partitionPath);
        } catch (IOException ex) {
          System.out.println("Error deleting directory " + partitionPath);
          ex.printStackTrace();
          return LDBStoreTool.ErrorCode.INTERNAL_ERROR;
        }
        System.out.println("Deleted partition directory: " + metadata);

        // delete the partition metadata
        mdStore.deletePartition(metadata);
        System.out.println("Deleted partition metadata: " + metadata);
        return LDBStoreTool.ErrorCode.SUCCESS;
      }
    }

    System.out.println("Couldn't find the partition: " + partitionToRemove);
    return LDBStoreTool.ErrorCode.INVALID_PARAMETER;
  }
}
