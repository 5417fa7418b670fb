package com.wellerix.cmon.tstore.leveldb;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.annotations.VisibleForTesting;

import java.io.Closeable;
import java.io.IOException;

import org.iq80.leveldb.DB;

/**
 * Generic partition in a LevelDB-backed TimeSeriesDataStore implementation. Contains
 * a subset of the time range in the parent TimeSeriesDataStore.
 */
public abstract class LDBPartition implements Closeable {
  /**
   * Cleared by close(); subclasses check it before touching db.
   */
  protected boolean isOpen;
  protected final LDBPartitionMetadataWrapper partitionMetadata;
  @VisibleForTesting
  final public DB db;

  /**
   * Constructs the LDBPartition with the wrapped LDB metadata.
   *
   * @param partitionMetadata metadata of this partition
   * @param db wrapped <code>org.iq80.leveldb.DB</code>
   */
  public LDBPartition(LDBPartitionMetadataWrapper partitionMetadata, DB db) {
    checkNotNull(partitionMetadata);
    checkNotNull(db);

    this.partitionMetadata = partitionMetadata;
    this.db = db;
    this.isOpen = true;
  }

  /**
   * Closes the underlying LevelDB resources for this partition.
   */
  @Override
  public void close() throws IOException {
    // A second close fails this check instead of closing the DB again.
    checkState(isOpen);
    db.close();
    // Set only after db.close() returns, so a failing close leaves the partition marked open.
    isOpen = false;
  }

  public LDBPartitionMetadataWrapper getPartitionMetadata() {
    return partitionMetadata;
  }

  /**
   * Get the leveldb metrics associated with this partition.
   *
   * @return string describing this leveldb instances state and performance,
   *         or null if the partition is closed
   */
  public String getDbStats() {
    if (this.isOpen) {
      // Asks LevelDB for its own statistics text.
      return db.getProperty("leveldb.stats");
    } else {
      return null;
    }
  }

  public abstract long getKeyBytesWritten();
  public abstract long getValueBytesWritten();
  public abstract long getNumValuesWritten();
}
