package com.wellerix.cmon.tstore.leveldb;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.joda.time.Instant;

/**
 * Policy for controlling partition rollover.
 */
public interface LDBPartitionPolicy {
	
	/**
	 * Return the partitions that should be created given
	 * what's currently on disk and current time.
	 */
	public <P extends LDBPartition> ImmutableList<LDBPartitionMetadataWrapper> getPartitionsToCreate(
	    LDBPartitionManager<P> manager,
	    Instant now,
	    LDBTableInfo tableInfo);

	/**
	 * Returns the partitions that should be expired.
	 */
	public <P extends LDBPartition> ImmutableList<LDBPartitionMetadataWrapper> getPartitionsToExpire(
	    LDBPartitionManager<P> manager,
	    Instant now,
	    LDBTableInfo tableInfo);
	
	/**
	 * Handles partitions that were found in a non-final state, which is why they are called
	 * orphaned. The handling is up to each implementation.
	 */
	public <P extends LDBPartition> void repairPartitions(
	    LDBPartitionManager<P> manager,
	    List<LDBPartitionMetadataWrapper> orphanedPartitions,
	    LDBTableInfo tableInfo);

}
