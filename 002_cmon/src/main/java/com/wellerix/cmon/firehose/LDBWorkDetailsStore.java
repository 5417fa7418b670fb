package com.wellerix.cmon.firehose;

import com.wellerix.cmf.model.Work;
import com.wellerix.cmon.tstore.leveldb.AvroLDBPartition;
import com.wellerix.cmon.tstore.leveldb.LDBIdToTimeTable;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionFactory;
import com.wellerix.enterprise.dbpartition.PartitioningStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;

import org.apache.avro.specific.SpecificRecord;
import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Uses an underlying LDBWorkDetailsTable and a LDBIdToTimeTable to implement a
 * full-fledged time-based store. LDBWorkDetailsTable only supports retrievals
 * that specify the exact timestamp. The LDBIdToTimeTable allows
 * finding the timestamp based solely on the workId.
 *
 * @param <T> the type of records to store
 */
public class LDBWorkDetailsStore<T extends SpecificRecord> implements
    PartitioningStore, Closeable {

  // optionally provided size for the time index table -- if not
  // present, we default to a percentage of the total detail table
  // partition size
  private static final Long maxSizeTimeIndexTable =
      CMONConfiguration.getSingleton().getMaxSizeTimeIndexTable();

  @VisibleForTesting
  final LDBWorkDetailsTable<T> detailsTable;
  private final LDBIdToTimeTable timeIndexTable;

  /**
   * Allocates a new WorkDetailsStore. See detailsTable for those arguments.
   * Unless a maximum size for the time index table is configured, the total
   * available size for partitions is split between the detailsTable and the
   * timeIndexTable, according to a proportion in the code.
   */
  public LDBWorkDetailsStore(String detailsStoreDirectory, String applicationName,
      String tableName, String endTimeTableName,
      long detailsTotalPartitionSizeBytes,
      long timeBasedPartitionCreationBuffer,
      Duration partitionManagementPeriod,
      LDBPartitionFactory<AvroLDBPartition<T>> partitionFactory,
      String recordSchema) throws IOException {

    Preconditions.checkNotNull(detailsStoreDirectory);
    Preconditions.checkNotNull(tableName);
    Preconditions.checkNotNull(partitionManagementPeriod);
    Preconditions.checkNotNull(partitionFactory);
    Preconditions.checkNotNull(recordSchema);

    // set total sizes for the details table and the time index table

    long totalSizeDetailsTable;
    long totalSizeTimeIndexTable;

    // A configured index size is taken on top of the full details size instead of being carved out
    // of it.
    if (maxSizeTimeIndexTable != null) {
      totalSizeDetailsTable = detailsTotalPartitionSizeBytes;
      totalSizeTimeIndexTable = maxSizeTimeIndexTable;
    } else {
      // split space by %
      totalSizeDetailsTable = (long) (0.80 * detailsTotalPartitionSizeBytes);
      totalSizeTimeIndexTable = (long) (0.20 * detailsTotalPartitionSizeBytes);
    }

    detailsTable =
        new LDBWorkDetailsTable<T>(detailsStoreDirectory, applicationName, tableName, totalSizeDetailsTable,
            timeBasedPartitionCreationBuffer, partitionManagementPeriod,
            partitionFactory, recordSchema);

    timeIndexTable =
        new LDBIdToTimeTable(detailsStoreDirectory, applicationName, endTimeTableName, totalSizeTimeIndexTable);
  }

  /**
   * Given Work and the corresponding details, persist the details in the
   * store.
   */
  public void persistDetails(Work work, T details) {

    Preconditions.checkNotNull(work);
    Preconditions.checkNotNull(details);

    // put it in the time index table
    timeIndexTable.persist(work.getId(), work.getEndTime());

    // and in the details table too
    detailsTable.persistDetails(work, details);

  }

  /**
   * Given the workId, return the details from this store.
   */
  public T getDetails(String id) {
    Preconditions.checkNotNull(id);

    // Details are keyed by end time as well as id, so an id not in the index returns null without
    // reading the details table.
    Instant endTime = timeIndexTable.getEndTime(id);

    if (endTime == null) {
      return null;
    }

    return detailsTable.getDetails(id, endTime);

  }

  public Instant getOldestDetailsStored() {
    return detailsTable.getOldestDetailsStored();
  }

  public void close() throws IOException {
    detailsTable.close();
    timeIndexTable.close();
  }

  /**
   * Both tables are managed together so the time index does not point at detail partitions that
   * have already been dropped.
   */
  @Override
  public void startPartitionManagement() {
    detailsTable.startPartitionManagement();
    timeIndexTable.startPartitionManagement();
  }

  public void stopPartitionManagement() {
    detailsTable.stopPartitionManagement();
    timeIndexTable.stopPartitionManagement();
  }

  @Override
  public void forcePartitionManagement(Instant endTime) {
    Preconditions.checkNotNull(endTime);
    detailsTable.forcePartitionManagement(endTime);
    timeIndexTable.forcePartitionManagement(endTime);
  }

}
