package com.wellerix.cmon.tstore.leveldb.tool;

import com.wellerix.cmon.tstore.leveldb.LDBPartitionMetadataStore;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.fusesource.leveldbjni.internal.NativeDB;

/**
 * Base class for partition operations for CLI
 */
public abstract class AbstractPartitionCommand {
  /**
   * Root partitions directory; metadata is read from its "partition_metadata" subdirectory and
   * partition databases from "partitions".
   */
  protected final String partitionsDir;

  public AbstractPartitionCommand(String partitionsDir) {
    Preconditions.checkNotNull(partitionsDir);
    this.partitionsDir = partitionsDir;
  }

  /**
   * Runs a subclass command against the partitions metadata in the directory
   * specified by the partition metadata directory.
   * @return SUCCESS on success, else an error code
   */
  public LDBStoreTool.ErrorCode run() throws IOException {
    Preconditions.checkNotNull(partitionsDir);

    // The metadata store is opened on the subdirectory, not on the root path that was given.
    String metadataDir = FilenameUtils.concat(partitionsDir, "partition_metadata");

    File tsDir = new File(metadataDir);
    if (!tsDir.isDirectory()) {
      System.out.println("Specified path must have a partition metadata subdirectory: " +
          partitionsDir);
      return LDBStoreTool.ErrorCode.INVALID_PARAMETER;
    }

    LDBPartitionMetadataStore mdStore = null;
    try {
      mdStore = new LDBPartitionMetadataStore(metadataDir);
      return runCommand(mdStore);
    } catch (NativeDB.DBException e) {
      LDBStoreTool.handleDBException(e);
      return LDBStoreTool.ErrorCode.INTERNAL_ERROR;
    } finally {
      // closeQuietly accepts the null left when the store constructor throws, and hides any
      // failure while closing.
      IOUtils.closeQuietly(mdStore);
    }
  }

  public abstract LDBStoreTool.ErrorCode runCommand(LDBPartitionMetadataStore mdStore)
      throws IOException;
}
