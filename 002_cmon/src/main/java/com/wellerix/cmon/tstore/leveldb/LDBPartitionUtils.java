package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collection of helper methods for partitions
 *
 */
public class LDBPartitionUtils {
  private static Logger LOG =  LoggerFactory.getLogger(LDBPartitionUtils.class);

  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(10L));

  /**
   * A callback attached to either a partition or a collection of partitions.
   *
   * @param <P> The partition type
   */
  public interface PartitionCallable<P extends LDBPartition> {
    public void call(P p);
  }

  /**
   * A callback attached to a single partition defined by an instant, with write access to partition.
   *
   * @param manager
   * @param time
   * @param partitionCallable
   * @param <P>
   */
  public static <P extends LDBPartition> void writeForPartition(
      LDBPartitionManager<P> manager, Instant time,
      PartitionCallable<P> partitionCallable) {
    // Writes go through the read-only check in callPartition, so a write aimed at a read-only
    // partition is logged and dropped rather than run.
    forPartition(manager, time, partitionCallable, true);
  }

  /**
   * A callback attached to a single partition defined by an instant for reads
   *
   * @param manager
   * @param time
   * @param partitionCallable
   * @param <P>
   */
  public static <P extends LDBPartition> void readForPartition(
      LDBPartitionManager<P> manager, Instant time,
      PartitionCallable<P> partitionCallable) {
    forPartition(manager, time, partitionCallable, false);
  }

  /**
   * Shared body of the single-partition read and write entry points; the partition obtained from
   * the manager is always handed back through releasePartitions, even if the callable throws.
   */
  private static <P extends LDBPartition> void forPartition(
      LDBPartitionManager<P> manager, Instant time,
      PartitionCallable<P> partitionCallable, boolean writeRequest) {
    Preconditions.checkNotNull(manager);
    Preconditions.checkNotNull(time);
    Preconditions.checkNotNull(partitionCallable);

    P partition = null;
    try {
      // get the partition for the timestamp
      partition = manager.getPartition(time);
      // run the callable if the partition exists
      if (null == partition) {
        // Throttled to once per ten minutes because a missing partition can recur on every write
        // for the same time range.
        THROTTLED_LOG.warn("No partition was found for time {} for table " +
            manager.getTableName(), time.toString());
      } else {
        callPartition(partition, writeRequest, partitionCallable, manager);
      }
    } finally {
      // we always want to release the partition
      if (partition != null) {
        // Only a non-null partition is released; a lookup that returned null or threw before
        // assignment has nothing to hand back.
        manager.releasePartitions(ImmutableList.of(partition));
      }
    }
  }

  /**
   * Run a callable for each partition with read-only access. Partitions will be
   * read out in newest first order
   *
   * @param manager
   * @param startTime
   * @param endTime
   * @param partitionCallable
   * @param <P>
   */
  public static <P extends LDBPartition> void readForEachPartition(
      LDBPartitionManager<P> manager, Instant startTime,
      Instant endTime, PartitionCallable<P> partitionCallable) {
    // A limit of -1 (any value of zero or less) means every partition in the range is visited.
    forEachPartition(manager, startTime, endTime,
        partitionCallable, false, -1);
  }

  /**
   * Run a callable for each partition in a range.  This will set the partitions to write mode if allowed.
   * Partitions will be returned in newest first order
   *
   * @param manager
   * @param startTime
   * @param endTime
   * @param partitionCallable
   * @param maxPartitionsToUpdate
   * @param <P>
   */
  public static <P extends LDBPartition> void writeForEachPartition(
      LDBPartitionManager<P> manager, Instant startTime,
      Instant endTime, PartitionCallable<P> partitionCallable, int maxPartitionsToUpdate) {
    forEachPartition(manager, startTime, endTime,
        partitionCallable, true, maxPartitionsToUpdate);
  }

  /**
   * Shared body for range reads and writes. The manager's list is taken to be oldest first, so
   * reversing it yields newest first.
   */
  private static <P extends LDBPartition> void forEachPartition(
      LDBPartitionManager<P> manager, Instant startTime, Instant endTime,
      PartitionCallable<P> partitionCallable, boolean writeRequest, int maxPartitionsToUpdate) {
    Preconditions.checkNotNull(manager);
    Preconditions.checkNotNull(startTime);
    Preconditions.checkNotNull(endTime);
    Preconditions.checkNotNull(partitionCallable);

    List<P> partitions = null;
    try {
      // this has to be done inside the try block
      partitions = manager.getPartitionRange(startTime, endTime);

      // With a positive limit only the newest maxPartitionsToUpdate entries are kept, e.g. 10
      // partitions and a limit of 3 gives index 7, so indexes 7 to 9 are visited as 9, 8, 7. A
      // limit larger than the list clamps to 0.
      int minIndexToUpdate = (maxPartitionsToUpdate > 0) ?
          Math.max(0, partitions.size() - maxPartitionsToUpdate) : 0;
      // the interface specifies newest first order - keep it consistent
      for (P partition : Lists.reverse(
          partitions.subList(minIndexToUpdate, partitions.size()))) {
        callPartition(partition, writeRequest, partitionCallable, manager);
      }
    } finally {
      // we always want to release the partitions
      if (partitions != null) {
        // The whole list is released, including partitions skipped by the limit, because all of
        // them were handed out by getPartitionRange.
        manager.releasePartitions(partitions);
      }
    }
  }

  /**
   * Read requests always run the callable; write requests skip it when the table marks this
   * partition read-only.
   */
  private static <P extends LDBPartition> void callPartition(
      P partition, boolean writeRequest,
      PartitionCallable<P> partitionCallable,
      LDBPartitionManager<P> manager) {
    // verify that if this is a write request, that we are not writing to a read-only partition.
    if (writeRequest &&
        manager.getTableInfo().isPartitionReadOnly(partition.getPartitionMetadata())) {
      THROTTLED_LOG.info("Dropping write to read-only partition: "
          + partition.getPartitionMetadata().toString());
    } else {
      partitionCallable.call(partition);
    }
  }

  /**
   * Run a callable for all given partitions.  This is not intended for use with writes.
   *
   * @param manager
   * @param partitionCallable
   * @param <P>
   */
  public static <P extends LDBPartition> void forAllPartitions(
      LDBPartitionManager<P> manager,
      PartitionCallable<P> partitionCallable) {
    // No read-only check is made here, so a callable that writes would reach read-only partitions
    // too.
    Preconditions.checkNotNull(manager);
    Preconditions.checkNotNull(partitionCallable);

    List<P> partitions = null;
    try {
      // this has to be done inside the try block too
      partitions = manager.getAllPartitions();

      for (P partition : partitions) {
        partitionCallable.call(partition);
      }
    } finally {
      // we always want to release the partitions
      if (partitions != null) {
        // Releases everything returned by getAllPartitions even if a callable threw partway
        // through the loop.
        manager.releasePartitions(partitions);
      }
    }
  }
}
