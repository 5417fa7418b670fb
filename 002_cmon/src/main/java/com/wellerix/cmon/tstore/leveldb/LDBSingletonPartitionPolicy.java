/*
 * Supplies a single partition covering every timestamp, from the epoch up to Long.MAX_VALUE, and
 * only on the first request to this instance. Later requests get no new partitions. The policy
 * never expires a partition, and its repair step does nothing.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.joda.time.Instant;

/**
 * A policy that always has a single singleton partition.
 */
public class LDBSingletonPartitionPolicy implements LDBPartitionPolicy {

  /**
   * Per-instance flag, so each policy object hands out the singleton partition once.
   */
  private boolean createdSingletonPartition = false;

  @Override
  public <P extends LDBPartition> ImmutableList<LDBPartitionMetadataWrapper>
      getPartitionsToCreate(LDBPartitionManager<P> partitionManager,
          Instant timestamp, LDBTableInfo tableInfo) {
    // The first call sets the flag and returns one partition; every later call returns an empty
    // list.
    if (!createdSingletonPartition) {
      createdSingletonPartition = true;
      return ImmutableList.of(new LDBPartitionMetadataWrapper(
              tableInfo.getTableName(),
              "singleton",
              new Instant(0L),
              new Instant(Long.MAX_VALUE),
              2L,
              LDBUtils.SCHEMA_TEST_ONLY));
    } else {
      return ImmutableList.of();
    }
  }

  public <P extends LDBPartition> ImmutableList<LDBPartitionMetadataWrapper>
      getPartitionsToExpire(LDBPartitionManager<P> partitionManager,
          Instant timestamp, LDBTableInfo tableInfo) {
    // The singleton partition spans all time, so there is never anything to expire.
    return ImmutableList.of();
  }

  @Override
  public <P extends LDBPartition> void repairPartitions(
      LDBPartitionManager<P> partitionManager,
      List<LDBPartitionMetadataWrapper> initialPartitions,
      LDBTableInfo tableInfo) {
  }
}
