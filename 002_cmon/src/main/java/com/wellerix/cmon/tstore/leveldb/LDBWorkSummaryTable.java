package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmf.model.Work;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.enterprise.Converter;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.dbpartition.PartitioningStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.UnmodifiableIterator;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.avro.specific.SpecificRecord;
import org.apache.commons.io.FilenameUtils;
import org.fusesource.leveldbjni.JniDBFactory;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores work summaries keyed by reversed end time plus id, so iteration within a partition runs
 * newest first.
 */
public class LDBWorkSummaryTable<S extends Work, T extends SpecificRecord> 
    implements PartitioningStore, Closeable {

  private static Logger LOG = LoggerFactory.getLogger(LDBWorkSummaryTable.class);
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  /**
   * This is the number of next calls that the iterator can call before it
   * stops crawling to previous partitions.
   */
  @VisibleForTesting
  public static int MIN_NEXT_CALLS_FOR_PARTITION_SCAN =
      CMONConfiguration.getSingleton().getWorkItemStreamResponseLimit();
  
  static final String TABLE_SUBDIRECTORY = "work_summary";
  
  @VisibleForTesting
  public static final long SCHEMA_VERSION = 1;
  
  @VisibleForTesting
  public final LDBTableInfo tableInfo;
  
  /**
   * The partition manager for this table
   */
  @VisibleForTesting
  public final LDBPartitionManager<AvroLDBPartition<T>> partitionManager;
  
  /**
   * The converter used to go from an S to an T
   */
  private final Converter<S, T> converter;
  
  /**
   * Iterates work summary entries of a LDB database, moving from the newest
   * partition in range to older ones
   */
  public static class WorkIterator<S extends Work, T extends SpecificRecord>
      extends UnmodifiableIterator<S> {
    private AvroLDBPartition<T> partition;
    private final LDBPartitionManager<AvroLDBPartition<T>> partitionManager;
    private Instant startTime;
    private Instant endTime;
    private final Converter<S, T> converter;
    private boolean includeWorkEndingAfterTimeRange;
    private AvroLDBPartition<T>.LDBIterator<T> iterator;
    
    /**
     * The total number of next records called for this iterator. If it 
     * passes a threshold the iterator stops crawling to previous partitions.
     * Used to limit the number of records streamed to an API query.
     */
    private int totalNextCalls;
    
    /**
     * If this boolean is seet to true then the iterator is not going to
     * move to previous partitions once it has passed {@see MIN_NEXT_CALLS_FOR_PARTITION_SCAN}
     * next calls.
     */
    private final boolean stopAtPartition;
    
    /**
     * The caller owns the iterator and must call close to release the partition it holds.
     */
    WorkIterator(
        final Instant startTime,
        final Instant endTime,
        final LDBPartitionManager<AvroLDBPartition<T>> partitionManager,
        final boolean includeWorkEndingAfterTimeRange,
        final Converter<S, T> converter,
        final boolean stopAtPartition) {
      Preconditions.checkNotNull(partitionManager);
      Preconditions.checkNotNull(startTime);
      Preconditions.checkNotNull(endTime);
      Preconditions.checkNotNull(converter);
      // Set the total number of next calls to 0
      this.totalNextCalls = 0;
      // keep the partition we are working on
      this.partitionManager = partitionManager;
      this.converter = converter;
      this.stopAtPartition = stopAtPartition;
      initialize(startTime, endTime, includeWorkEndingAfterTimeRange);
    }
    
    /**
     * Helper method that initializes the iterator for a new partition.
     */
    private void initialize(final Instant startTime, final Instant endTime,
        final boolean includeWorkEndingAfterTimeRange) {
      this.startTime = startTime;
      this.endTime = endTime;
      // May return null when no partition covers the range, which leaves the iterator empty.
      this.partition = partitionManager.getNewestPartitionInRange(startTime, endTime);
      this.includeWorkEndingAfterTimeRange = includeWorkEndingAfterTimeRange;
      if (partition != null) {
        iterator = partition.iterator();
      } else {
        iterator = null;
      }
    }
    
    /**
     * Get the earliest start time covered in this iterator. If the iterator
     * doesn't span over any partition, this will return the start time
     * provided. If there is at least one partition covered by this iterator
     * the iterator will return the earliest partition covered.
     */
    public Instant getEarliestTimeCovered() {
      if (partition == null) {
        return startTime;
      } else {
        return partition.getPartitionMetadata().getStartTime();
      }
    }
    
    @Override
    public boolean hasNext() {
      if (iterator == null) {
        return false;
      }
      if (iterator.hasNext()) {
        return true;
      } else {
        // If the iterator has been marked for exiting at partition borders
        // and it has gone through {@MIN_NEXT_CALLS_FOR_PARTITION_SCAN} next
        // calls, shutdown.
        if (totalNextCalls >= MIN_NEXT_CALLS_FOR_PARTITION_SCAN && stopAtPartition) {
          return false;
        }
        // TODO: consider supporting partition that has no data, by recursively
        //       looking for partitions with data.
        final Instant partitionStartTime = partition.getPartitionMetadata()
          .getStartTime().minus(1);
        
        if (startTime.isBefore(partitionStartTime)) {
          // Close the iterator
          close();
          // After moving to an older partition, summaries ending after the new end time are always
          // dropped, since those were already covered by newer partitions.
          initialize(startTime, partitionStartTime, false);
          if (iterator == null) {
            return false;
          }
          // Update if there are any more records with the new iterator
          return iterator.hasNext();
        } else {
          return false;
        }
      }
    }

    @Override
    public S next() {
      // Counted even when null is returned or summaries are skipped, so the count can exceed the
      // number of summaries actually returned.
      totalNextCalls += 1;
      if (iterator == null) {
        return null;
      }
      while (hasNext()) {
        T workItem = iterator.next();
        if (workItem != null) {
          S summary = converter.from(workItem);
          // If we have got records of a different stream then
          // nothing more to read here.
          if (summary.getEndTime().isBefore(startTime)) {
            iterator.close();
            iterator = null;
            return null;
          }
          if (summary.getStartTime().isAfter(endTime)
              || summary.getEndTime().isBefore(startTime)
              || (!includeWorkEndingAfterTimeRange
                  && summary.getEndTime().isAfter(endTime))) {
            continue;
          } else {
            return summary;
          }
        }
      }
      // Returns null rather than throwing when exhausted; callers must handle a null summary.
      return null;
    }

    public void close() {
      if (iterator != null) {
        iterator.close();
        iterator = null;
      }
      if (partition != null) {
        partitionManager.releasePartitions(ImmutableList.of(partition));
        partition = null;
      }
    }
  }
  
  /**
   * Constructs a new table
   */
  public LDBWorkSummaryTable(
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
    Preconditions.checkNotNull(summariesTotalPartitionSizeBytes);
    Preconditions.checkNotNull(partitionManagementPeriod);
    Preconditions.checkNotNull(partitionFactory);
    Preconditions.checkNotNull(converter);
    Preconditions.checkNotNull(recordSchema);
    
    this.tableInfo = new LDBTableInfo(
        applicationName, 
        tableName,
        new LDBSizeBasedPartitionPolicy(summariesTotalPartitionSizeBytes,
            timeBasedPartitionCreationBuffer, tableName, LDBTableInfo.TableConfigType.WORK_SUMMARY),
        SCHEMA_VERSION,
        LDBTableInfo.TableConfigType.WORK_SUMMARY,
        recordSchema);

    final String tableSubdirectory = FilenameUtils.concat(storeDirectory, TABLE_SUBDIRECTORY);
    this.partitionManager = LDBPartitionManager.createLDBPartitionManager(
        JniDBFactory.factory, partitionFactory, new File(tableSubdirectory),
        tableInfo, partitionManagementPeriod);
    this.converter = converter;
  }
  
  /**
   * Image this is the workItem object.  Write it first to the partition containing its end time.
   * Then, for each partition whose start time is in the interval (job.tstart, job.tend], write that
   * object to that partition as well.  If none found, create the appropriate partitions as well.
   *
   * @param summary The summary to persist.
   */
  public void persistSummary(final S summary, int maxPartitionsToUpdate) {
    // The same key is written to every target partition, so rewriting a summary replaces its
    // earlier entry.
    final byte[] key = getKey(summary.getEndTime(), summary.getId());
    final T avroObject = converter.to(summary);
    // Persist in the partition handling the end time
    LDBPartitionUtils.writeForEachPartition(
        partitionManager,
        summary.getStartTime(),
        summary.getEndTime(),
        new LDBPartitionUtils.PartitionCallable<AvroLDBPartition<T>>() {
          @Override
          public void call(AvroLDBPartition<T> partition) {
            Preconditions.checkNotNull(partition);
            try {
              partition.put(key, avroObject);
            } catch (Exception e) {
              // Write errors are only logged and throttled, so one failed partition does not stop
              // writes to the others.
              THROTTLED_LOG.warn("Error persisting summary {}, {}",
                  summary.getId(), summary.getEndTime().toString());
              THROTTLED_LOG.warn("Error persisting the summary", e);
            }
          }
        },
        maxPartitionsToUpdate);
  }

  /**
   * Reads summaries for the provided time range in reverse time order
   * @param start The start time of the time window for the summaries (inclusive).
   * @param end The end time of the time window for the summaries (exclusive).
   * @param includeWorkEndingAfterTimeRange Whether to include summaries whose end time
   *     exceeds the end time of the time window.
   * @return The iterator over the summaries.
   */
  public WorkIterator<S, T> getSummaryIterator(Instant start,
      Instant end, boolean includeWorkEndingAfterTimeRange, boolean stopAtPartition) {
    Preconditions.checkNotNull(start);
    Preconditions.checkNotNull(end);
    // Reverse iterator
    return new WorkIterator<S, T>(
        start, end, partitionManager, includeWorkEndingAfterTimeRange, converter,
        stopAtPartition);
  }

  /**
   * Returns the time for the oldest item stored by this store
   */
  public Instant getOldestWorkSummaryStored() {
    // Getting all the partitions might be
    // a bit expensive but this operation
    // should be infrequent
    final List<LDBPartitionMetadataWrapper> workPartitions =
        partitionManager.getAllPartitionMetadata();
    final LDBPartitionMetadataWrapper metadata =
        Iterables.getFirst(workPartitions, null);
    if (metadata == null) {
      // With no partitions this returns the current time.
      return new Instant();
    }
    return metadata.getStartTime();
  }

  /**
   * Starts running the management of the partitions for this store
   */
  @Override
  public void startPartitionManagement() {
    partitionManager.start();
  }
  
  /**
   * Stops running the management of the partitions for this store
   */
  public void stopPartitionManagement() {
    partitionManager.stop();
  }
  
  /**
   * Forces managing the partitions for this store
   * (only used for testing!)
   */
  @Override
  public void forcePartitionManagement(Instant timestamp) {
    partitionManager.runPartitionManagement(timestamp);
  }
  
  /**
   * Constructs a LevelDB key for the provided time and id
   * 
   * @param time The end time of the stream item.
   * @param id The id of the stream item.
   */
  private static byte [] getKey(Instant time, String id) {
    Preconditions.checkNotNull(time);
    Preconditions.checkNotNull(id);
    // The key is the 8-byte reversed end time followed by the modified-UTF id, so entries sort
    // newest end time first, then by id.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.write(LDBUtils.encodeLongInReverse(time.getMillis()));
      dos.writeUTF(id);
      return baos.toByteArray();
    } catch (IOException e) {
      THROTTLED_LOG.warn("Error decoding the work key", e);
      // writeUTF throws if the encoded id exceeds 65535 bytes; that surfaces here as a
      // RuntimeException.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void close() throws IOException {
    partitionManager.close();
  }
}
