package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmf.model.Work;
import com.wellerix.enterprise.Converter;
import com.wellerix.enterprise.dbpartition.PartitioningStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;

import org.apache.avro.specific.SpecificRecord;
import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Thin wrapper that null-checks arguments and delegates everything to a single
 * LDBWorkSummaryTable.
 */
public class LDBWorkSummaryStore<S extends Work, T extends SpecificRecord>
    implements PartitioningStore, Closeable {
  
  /**
   * The LDB Table used to store the data in this store
   */
  @VisibleForTesting
  private final LDBWorkSummaryTable<S, T> table;
  
  /**
   * Constructs a new store 
   */
  public LDBWorkSummaryStore(
      String storeDirectory,
      String applicationName,
      String tableName,
      long summariesTotalPartitionSizeBytes,
      long timeBasedPartitionCreationBuffer,
      Duration partitionManagementPeriod,
      LDBPartitionFactory<AvroLDBPartition<T>> partitionFactory,
      Converter<S, T> converter,
      String recordSchema) throws IOException {
    Preconditions.checkNotNull(storeDirectory);
    Preconditions.checkNotNull(applicationName);
    Preconditions.checkNotNull(tableName);
    // This boxes a primitive long, so the check can never fail.
    Preconditions.checkNotNull(summariesTotalPartitionSizeBytes);
    Preconditions.checkNotNull(partitionManagementPeriod);
    Preconditions.checkNotNull(partitionFactory);
    Preconditions.checkNotNull(converter);
    Preconditions.checkNotNull(recordSchema);
    // Create the backing table
    table = new LDBWorkSummaryTable<S, T>(
        storeDirectory,
        applicationName,
        tableName,
        summariesTotalPartitionSizeBytes,
        timeBasedPartitionCreationBuffer,
        partitionManagementPeriod,
        partitionFactory,
        converter,
        recordSchema);
  }
  
  /**
   * Flushes the summary to the local DB
   */
  public void persistSummary(S summary) {
    // -1 is passed through as the partition limit; its meaning is decided by
    // LDBPartitionUtils.writeForEachPartition.
    persistSummary(summary, -1);
  }
  
  /**
   * Flushes the summary to the local DB, while letting the caller specify
   * a limit to the number of partitions updated by this single write.
   */
  public void persistSummary(S summary, int maxPartitionsToUpdate) {
    Preconditions.checkNotNull(summary);
    table.persistSummary(summary, maxPartitionsToUpdate);
  }
  
  /**
   * Reads summaries for the provided time range in reverse time order
   */
  public LDBWorkSummaryTable.WorkIterator<S, T> getSummaryIterator(Instant start, 
      Instant end, boolean includeWorkEndingAfterTimeRange) {
    Preconditions.checkNotNull(start);
    Preconditions.checkNotNull(end);
    // Always passes stopAtPartition true, so large reads stop at a partition border once the call
    // threshold is reached.
    return table.getSummaryIterator(start, end, includeWorkEndingAfterTimeRange, true);
  }
  
  /**
   * Reads summaries for the provided time range in reverse time order
   */
  public LDBWorkSummaryTable.WorkIterator<S, T> getSummaryIterator(Instant start,
      Instant end, boolean includeWorkEndingAfterTimeRange, boolean stopAtPartition) {
    Preconditions.checkNotNull(start);
    Preconditions.checkNotNull(end);
    return table.getSummaryIterator(start, end, includeWorkEndingAfterTimeRange,
        stopAtPartition);
  }
  
  /**
   * Returns the time for the oldest item stored by this store
   */
  public Instant getOldestWorkSummaryStored() {
    return table.getOldestWorkSummaryStored();
  }
  
  /**
   * Starts running the management of the partitions for this store
   */
  @Override
  public void startPartitionManagement() {
    table.startPartitionManagement();
  }
  
  /**
   * Stops running the management of the partitions for this store
   */
  public void stopPartitionManagement() {
    table.stopPartitionManagement();
  }
  
  /**
   * Forces managing the partitions for this store
   * (only used for testing!)
   */
  @Override
  public void forcePartitionManagement(Instant timestamp) {
    table.forcePartitionManagement(timestamp);
  }

  @Override
  public void close() throws IOException {
    // Closing the table closes its partition manager.
    table.close();
  }
  
  /**
   * Returns the backing table use to store the work summaries
   */
  public LDBWorkSummaryTable<S, T> getTable() {
    return table;
  }

  public String getTableName() {
    return table.tableInfo.getTableName();
  }
}
