/*
 * Creates a partition of type P from an opened LevelDB handle and its metadata.
 */
package com.wellerix.cmon.tstore.leveldb;

import org.iq80.leveldb.DB;

public interface LDBPartitionFactory<P extends LDBPartition> {
  public P createPartition(DB partitionDb, LDBPartitionMetadataWrapper partitionMetadata)
      throws LDBPartitionManager.LDBPartitionException;
}
