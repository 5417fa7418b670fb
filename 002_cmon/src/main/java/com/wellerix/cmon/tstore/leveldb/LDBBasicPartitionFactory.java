/*
 * Builds the plain byte-array partition type by wrapping an opened LevelDB handle and its metadata
 * in an LDBBasicPartition.
 */
package com.wellerix.cmon.tstore.leveldb;

import static com.google.common.base.Preconditions.checkNotNull;

import org.iq80.leveldb.DB;

public class LDBBasicPartitionFactory implements LDBPartitionFactory<LDBBasicPartition> {
  @Override
  public LDBBasicPartition createPartition(DB partitionDb, LDBPartitionMetadataWrapper partitionMetadata) throws LDBPartitionManager.LDBPartitionException {
    // Both arguments are required; null fails fast here.
    checkNotNull(partitionDb);
    checkNotNull(partitionMetadata);

    return new LDBBasicPartition(partitionMetadata, partitionDb);
  }
}
