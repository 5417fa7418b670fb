package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.File;
import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of a partition policy using max total directory size and max single partition
 * size in bytes as the authority for determining when to create and expire partitions.
 */
public class LDBSizeBasedPartitionPolicy implements LDBPartitionPolicy {
  /**
   * The throttled logger wraps this one, so missing-directory warnings repeat at most once per
   * day.
   */
  private static Logger LOG =
      LoggerFactory.getLogger(LDBSizeBasedPartitionPolicy.class);
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardDays(1));
  private final long partitionSizeInBytes;
  private final long maxTotalSizeInBytes;
  private final long partitionCreationBufferMs;
  private Instant initialPartitionStartTime;

  /**
   * Creates a new simple LDBSizeBasedPartitionPolicy from a given total partition directory
   * size, single partition size and a buffer which specifies when to bump issue a new
   * partition.
   * @param totalSizeInBytes a positive long. Starts expiring partitions when the total over
   *                         all partitions is greater than totalSizeInBytes
   * @param partitionCreationBufferMs a positive long which specifies how long after we recognize
   *                                  that an existing partition P is full the new partition
   *                                  starts.
   * @param tableName - the table being managed by this policy
   * @param tableType - the type of table being managed
   */
  public LDBSizeBasedPartitionPolicy(long totalSizeInBytes,
                                     long partitionCreationBufferMs,
                                     String tableName, LDBTableInfo.TableConfigType tableType) {
    // Reads the partition size from the global configuration singleton, so that configuration must
    // be loaded before this policy is built.
    Preconditions.checkNotNull(tableName);
    Preconditions.checkNotNull(tableType);

    long partitionSizeInBytes = CMONConfiguration.getSingleton()
        .getLDBPartitionSizeBytes(tableName, tableType);

    // If the partition size is more than half the total size, set the partition size to be 1/2 the total size
    // so there are 2 partitions active at a time.
    if (partitionSizeInBytes * 2 > totalSizeInBytes) {
      partitionSizeInBytes = totalSizeInBytes / 2;
      LOG.info("Truncating partition size for table: " + tableName + " to " + partitionSizeInBytes);
    }

    this.partitionSizeInBytes = partitionSizeInBytes;
    this.maxTotalSizeInBytes = totalSizeInBytes;
    LOG.info(String.format("%s using size based partitions. Partition size: %d, Total Size: %d",
        tableName, partitionSizeInBytes, totalSizeInBytes));
    this.partitionCreationBufferMs = partitionCreationBufferMs;
    // Null means no start floor. Creation then starts from the global start time, and every
    // existing partition is considered.
    this.initialPartitionStartTime = null;
  }

  /**
   * Sets the initial partition start time, so repair will
   * start from initial start time.
   * @param initialPartitionStartTime
   */
  public void setInitialPartitionStartTime(Instant initialPartitionStartTime) {
    Preconditions.checkNotNull(initialPartitionStartTime);
    this.initialPartitionStartTime = initialPartitionStartTime;
  }

  /**
   * Creates a new partition if the most recent partition is full. That is, the most
   * recent partition has a size greater than or equal to specified in the constructor.
   *
   * @param partitionManager - partition manager to use.
   * @param timestamp - time partitions are created in respect to.  Depending on the partition manager
   *                  it will be rounded in respects to the partition size.
   * @param tableInfo - the table info to know the schema of new partition.  If an LDBTimeSeriesTable is
   *                  passed it will be the current, open schema.
   * @param <P> - the partition type to manager.
   */
  @Override
  public <P extends LDBPartition> ImmutableList<LDBPartitionMetadataWrapper> getPartitionsToCreate(
      LDBPartitionManager<P> partitionManager,
      Instant timestamp,
      LDBTableInfo tableInfo) {
    // A null result means the table has no partitions, so a first partition is created.
    LDBPartitionMetadataWrapper mostRecentPartition = partitionManager.getMostRecentPartitionMetadata();
    // now figure out the size of the most recent partition metadata and if a new one needs
    // to be created.
    Long size = null;

    // if there is most recent partition, get the size
    if (mostRecentPartition != null) {
      // don't check partitions older than the implied creation time of the single partition
      // for an empty schema open table, this timestamp will be arbitrarily far out in
      // the future, and prevent creation of a new partition for a long time.
      if (initialPartitionStartTime != null &&
          mostRecentPartition.getStartTime().isBefore(initialPartitionStartTime)) {
        // mark it as null, so we don't try to update it's end.
        mostRecentPartition = null;
      } else {
        size = partitionManager.getPartitionSizeInBytes(mostRecentPartition);
      }
    }

    // if there is no usable most recent partition, or it is over the max, then create
    // a new partition after its close time with the given buffer
    if (size == null || size >= partitionSizeInBytes) {
      Instant newStartTime;
      // unclosed partition:
      if(mostRecentPartition != null && mostRecentPartition.getEndTime() == null) {
        // close the previous partition and start this one
        newStartTime = timestamp.plus(Duration.millis(partitionCreationBufferMs));
        // If the buffer would not put the new start after the open partition's start, this throws
        // instead of writing an end time that comes before the start.
        Preconditions.checkState(
            mostRecentPartition.getStartTime().isBefore(newStartTime));
        partitionManager.updatePartitionEndTime(mostRecentPartition, newStartTime);
      } else {
        // This path is reached with no partition, with a partition that is already closed, or with
        // one older than initialPartitionStartTime. No end time is updated.
        if (initialPartitionStartTime != null) {
          // should not allow creation of more than one partition beyond the current timestamp
          // so, need to define an initial partition as a starting point.
          newStartTime = initialPartitionStartTime;
        } else {
          newStartTime = LDBPartitionManager.getGlobalStartTime();
        }
      }

      return ImmutableList.of(
          new LDBPartitionMetadataWrapper(
              tableInfo.getTableName(),
              LDBUtils.getPartitionName(tableInfo.getTableName(), newStartTime),
              newStartTime,
              null,
              tableInfo.getSchemaVersion(),
              tableInfo.getCurrentRecordSchema()));
    }
    return ImmutableList.of();
  }

  /**
   * Finds the oldest partitions that should be expired if too much space is used.
   *
   * @param partitionManager - partition manager to use.
   * @param timestamp - ignored.
   * @param tableInfo - ignored.
   * @param <P> - the partition type to manager.
   */
  @Override
  public <P extends LDBPartition> ImmutableList<LDBPartitionMetadataWrapper> getPartitionsToExpire(
      LDBPartitionManager<P> partitionManager,
      Instant timestamp,
      LDBTableInfo tableInfo) {
    long totalSizeCurrentPartitions = 0;
    // start iterating from the most recent partition and going backwards add
    // up all the size in bytes. For those after the total size in bytes threshold
    // then add them to the partition manager for removal.
    List<LDBPartitionMetadataWrapper> partitions = partitionManager.getAllPartitionMetadata();
    ImmutableList.Builder<LDBPartitionMetadataWrapper> builder = ImmutableList.builder();
    // The walk goes newest to oldest, so the newest partitions are kept within the budget. Once
    // the running total passes the limit, that partition and every older one are expired.
    for (int i = partitions.size() - 1; i >= 0; i--) {
      LDBPartitionMetadataWrapper partition = partitions.get(i);

      // it's possible that the user may have deleted the partition manually without using the api.
      // log it.
      if (!partitionManager.partitionDirectoryExists(partition)) {
        File missingDir = LDBUtils.getPartitionPath(partitionManager.getPartitionsDirectory(), partition);
        THROTTLED_LOG.warn(String.format("Partition %s directory %s does not exist.",
            partition.getPartitionName(), missingDir.getAbsolutePath()));
      } else {
        totalSizeCurrentPartitions += partitionManager.getPartitionSizeInBytes(partition);
      }

      if (totalSizeCurrentPartitions > maxTotalSizeInBytes) {
        builder.add(partition);
      }
    }
    return builder.build();
  }

  /**
   * Suggests that partitions are repaired. To repair a partition, the last partition's end time is
   * set if its schema changed, and a new partition is created if the last partition is already
   * closed or its schema changed.  This is safe to do here since we expect the last partition to
   * exist either with the timestamp being passed into, right now, or something earlier.
   *
   * This may result of a series of partitions of time length overwhelmingly determined by size but
   * not strictly with a duration equal to some constant partition size time window.
   *
   * @param partitionManager the partition manager to use in case new partitions are created or the
   *                         end time of the last partition is changed.
   * @param initialPartitions the partitions to attempt repair on.
   * @param tableInfo the table's info to know what the current schema of new partitions should be.  If an
   *                  LDBTimeSeriesTable is passed it will be the current, open schema.
   * @param <P> - the partition type to manage.
   */
  @Override
  public <P extends LDBPartition> void repairPartitions(
      LDBPartitionManager<P> partitionManager,
      List<LDBPartitionMetadataWrapper> initialPartitions,
      LDBTableInfo tableInfo) {
    // With no partitions there is nothing to repair; creating the first partition is left to
    // getPartitionsToCreate.
    if (initialPartitions.size() == 0) {
      return;
    }
    boolean createPartition = false;
    LDBPartitionMetadataWrapper lastPartition = Iterables.getLast(initialPartitions);
    // Repair looks only at the last partition in the list, so the list is expected to be oldest
    // first.
    Instant lastEndTime = lastPartition.getEndTime();
    // if the metadata entry for the last partition has no end time, repair it:
    if (lastEndTime == null) {
      // if the schema doesn't match, then we need to put a new partition here because we can't
      // increase the size. In the case the schema doesn't match, we're in say a new empty default
      // schema open table in which case the end time of the last partition wont be set because
      // there's no data in that partition
      if (tableInfo.schemaChanged(lastPartition)) {
        LOG.info("Creating partition to deal with schema bump of table: " + tableInfo + " new schema format or version.");
        // The end time is set to the current wall-clock time, not to a timestamp passed in, so the
        // new partition starts at repair time.
        lastEndTime = new Instant(); // now
        partitionManager.updatePartitionEndTime(lastPartition, lastEndTime);
        createPartition = true;
      }
    } else {
      LOG.info("Repairing sized based partitions for table: " + tableInfo);
      createPartition = true;
    }

    if (createPartition) {
      // The new partition starts exactly at lastEndTime, so it follows the previous one with no
      // gap or overlap.
      partitionManager.createAndAddPartitions(
          ImmutableList.of(
              new LDBPartitionMetadataWrapper(
                  tableInfo.getTableName(),
                  LDBUtils.getPartitionName(tableInfo.getTableName(), lastEndTime),
                  lastEndTime,
                  null,
                  tableInfo.getSchemaVersion(),
                  tableInfo.getCurrentRecordSchema())));
    }
  }

  public long getMaxTotalSizeInBytes() {
    return maxTotalSizeInBytes;
  }
}
