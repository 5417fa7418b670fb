package com.wellerix.cmon.tstore.leveldb;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmon.ldb.LDBPartitionMetadata;
import com.wellerix.cmon.ldb.LDBPartitionState;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LDBPartitionConsistencyCheck checks that the partitions on disk and
 * the partition metadata in the LDB partition store are consistent.
 * Possible problems reported include missing ACTIVE partitions on disk
 * and partitions found in ephemeral states.
 */
public class LDBPartitionConsistencyCheck<P extends LDBPartition> {
  /**
   * Read-only check: it reports problems through the reporter and changes nothing on disk or in
   * the store.
   */
  private static final Logger LOG = LoggerFactory.getLogger(LDBPartitionConsistencyCheck.class);

  /**
   * Different types of error codes
   */
  public static enum ErrorCode {
    MISSING_LDB,
    PARTITION_IN_EPHEMERAL_STATE,
    INTERNAL_ERROR
  }

  /**
   * ErrorReporter interface to allow custom reporting.
   */
  public static interface ErrorReporter {
    public void reportError(ErrorCode code, String message, String table);
    public void reportError(ErrorCode code, String message, String table, LDBPartitionMetadata partition);
  }

  /**
   * LoggerErrorReporter implements a simple ErrorReporter that logs any
   * encountered errors with INFO-level verbosity.
   */
  public static class LoggerErrorReporter implements ErrorReporter {
    private static final Logger LOG = LoggerFactory.getLogger(LoggerErrorReporter.class);

    /**
     * reportError logs error
     *
     * @param code error code
     * @param message error message
     * @param table table associated with the error
     */
    @Override
    public void reportError(ErrorCode code, String message, String table) {
      LOG.info("LDB partition consistency tool report: code={}, table={}, message={}",
          code.name(), table, message);
    }

    /**
     * reportError logs error
     *
     * @param code error code
     * @param message error message
     * @param table table associated with the error
     * @param partition partition associated with the error
     */
    @Override
    public void reportError(ErrorCode code, String message, String table, LDBPartitionMetadata partition) {
      LOG.info("LDB partition consistency tool report: code={}, table={}, partition={}, message={}",
          code.name(), table, partition, message);
    }
  }

  /**
   * createForLogging constructs an LDBPartitionConsistencyCheck with a
   * LoggerErrorReporter configured.
   *
   * @param partitionManager partition manager of the table to check
   */
  public static <P extends LDBPartition> LDBPartitionConsistencyCheck<P> createForLogging(LDBPartitionManager<P> partitionManager) {
    return new LDBPartitionConsistencyCheck<P>(partitionManager, new LoggerErrorReporter());
  }

  private final LDBPartitionManager<P> partitionManager;
  private final ErrorReporter errorReporter;

  /**
   * constructor
   *
   * @param partitionManager partition manager of the table to check
   * @param errorReporter reporter receiving any problems found
   */
  public LDBPartitionConsistencyCheck(LDBPartitionManager<P> partitionManager,
                                      ErrorReporter errorReporter) {
    checkNotNull(partitionManager);
    checkNotNull(errorReporter);

    this.partitionManager = partitionManager;
    this.errorReporter = errorReporter;
  }

  /**
   * checkPartitionConsistency executes the check on the partitions. It
   * compares the partitions on disk to the partitions reported by the
   * LDBPartitionMetadataStore. Any problems found are reported by
   * errorReporter.
   */
  public void checkPartitionConsistency() {
    LOG.info("Starting LDB partition consistency check");

    String tableName = partitionManager.getTableName();
    // Any failure, I/O included, is turned into one INTERNAL_ERROR report for the whole table
    // rather than thrown.
    try {
      checkTable(
          partitionManager.getPartitionStore(),
          partitionManager.getPartitionsDirectory().getAbsolutePath(),
          tableName);
    } catch(Exception ex) {
      this.errorReporter.reportError(
          ErrorCode.INTERNAL_ERROR,
          "Error occurred checking table: " + ex,
          tableName);
    }
  }

  /**
   * checkTable reports partitions in ephemeral states and ACTIVE partitions
   * whose directories on disk are missing or empty.
   *
   * @param partitionStore partition store from the metastore
   * @param partitionsDirectory path containing the partitions on disk
   *                            for this table
   * @param table table name
   * @throws IOException
   */
  private void checkTable(LDBPartitionMetadataStore partitionStore,
                          String partitionsDirectory,
                          String table)
      throws IOException {
    LOG.info("Checking table={} in base directory={}", table,
             partitionsDirectory);

    // Paths of the partitions known to partitionStore
    Set<File> partitionPaths = Sets.newHashSet();

    // Partitions in ephemeral states are a problem for the consistency
    // check because they are unreadable partitions.
    for(LDBPartitionState state : LDBUtils.EPHEMERAL_LDB_PARTITION_STATES) {
      // Each partition in an ephemeral state gives one report, whatever is on disk.
      for (LDBPartitionMetadata partition : partitionStore.getPartitionsInState(table, state)) {
        this.errorReporter.reportError(
            ErrorCode.PARTITION_IN_EPHEMERAL_STATE,
            "Found partition in state=" + state,
            table,
            partition);
        partitionPaths.add(LDBUtils.getPartitionPath(partitionsDirectory, partition.getPartitionName()));
      }
    }

    // The ACTIVE partitions _should_ be readable according to partition store,
    // so we want to catch any on-disk problems with them.
    List<LDBPartitionMetadata> partitions = partitionStore.getPartitionsInState(table, LDBPartitionState.ACTIVE);
    // The three on-disk checks are mutually exclusive, so each ACTIVE partition gets at most one
    // MISSING_LDB report.
    for(LDBPartitionMetadata partition : partitions) {
      File partitionPath = LDBUtils.getPartitionPath(
          partitionsDirectory,
          partition.getPartitionName());

      // Check that the path to this ACTIVE partition exists and is not empty
      if (!partitionPath.exists()) {
        this.errorReporter.reportError(
            ErrorCode.MISSING_LDB,
            "LevelDB directory does not exist.",
            table,
            partition);
      } else if (!partitionPath.isDirectory()) {
        this.errorReporter.reportError(
            ErrorCode.MISSING_LDB,
            "LevelDB directory path is not a directory.",
            table,
            partition);
      } else if (partitionPath.list().length == 0) {
        this.errorReporter.reportError(
            ErrorCode.MISSING_LDB,
            "LevelDB directory is empty.",
            table,
            partition);
      } else {
        partitionPaths.add(partitionPath);
      }
      partitionPaths.add(LDBUtils.getPartitionPath(
          partitionsDirectory,
          partition.getPartitionName()));
    }
  }
}
