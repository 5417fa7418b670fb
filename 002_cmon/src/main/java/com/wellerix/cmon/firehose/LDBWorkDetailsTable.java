package com.wellerix.cmon.firehose;

import com.wellerix.cmf.model.Work;
import com.wellerix.cmon.tstore.leveldb.AvroLDBPartition;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionFactory;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionManager;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionMetadataWrapper;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionUtils;
import com.wellerix.cmon.tstore.leveldb.LDBSizeBasedPartitionPolicy;
import com.wellerix.cmon.tstore.leveldb.LDBTableInfo;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.dbpartition.PartitioningStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.avro.specific.SpecificRecord;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.mutable.MutableObject;
import org.fusesource.leveldbjni.JniDBFactory;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic class for storing details of work in LevelDB.
 */
public class LDBWorkDetailsTable<T extends SpecificRecord>
    implements PartitioningStore, Closeable {

  /**
   * Subdirectory created under the caller's store directory; the partition manager owns everything
   * beneath it, so two tables sharing a store directory would collide here.
   */
  static final String TABLE_SUBDIRECTORY = "work_details";
  private static Logger LOG = LoggerFactory
      .getLogger(LDBWorkDetailsTable.class);
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  /**
   * Passed into the table info with every partition; bumping it changes the schema version
   * recorded for new partitions.
   */
  @VisibleForTesting public static final long SCHEMA_VERSION = 1;

  /** The various partition data access methods require a TableInfo object */
  @VisibleForTesting public final LDBTableInfo table;
  /** Single partition manager used by this table */
  @VisibleForTesting public final LDBPartitionManager<AvroLDBPartition<T>>
      partitionManager;

  /**
   * Only nullness of the object arguments is checked; the size and buffer longs are handed to the
   * size-based policy as given.
   */
  public LDBWorkDetailsTable(
      String detailsStoreDirectory,
      String applicationName, String tableName,
      long detailsTotalPartitionSizeBytes,
      long timeBasedPartitionCreationBuffer,
      Duration partitionManagementPeriod,
      LDBPartitionFactory<AvroLDBPartition<T>> partitionFactory,
      String recordSchema)
      throws IOException {

    Preconditions.checkNotNull(detailsStoreDirectory);
    Preconditions.checkNotNull(applicationName);
    Preconditions.checkNotNull(tableName);
    Preconditions.checkNotNull(partitionManagementPeriod);
    Preconditions.checkNotNull(partitionFactory);
    Preconditions.checkNotNull(recordSchema);

    // The same WORK_DETAILS config type is given to both the policy and the table info, so both
    // see one table kind.
    this.table = new LDBTableInfo(applicationName, tableName,
        new LDBSizeBasedPartitionPolicy(detailsTotalPartitionSizeBytes,
            timeBasedPartitionCreationBuffer, tableName,
            LDBTableInfo.TableConfigType.WORK_DETAILS),
        SCHEMA_VERSION,
        LDBTableInfo.TableConfigType.WORK_DETAILS,
        recordSchema);

    String tableSubdirectory =
        FilenameUtils.concat(detailsStoreDirectory, TABLE_SUBDIRECTORY);
    partitionManager = LDBPartitionManager.createLDBPartitionManager(
        JniDBFactory.factory, partitionFactory, new File(tableSubdirectory),
        table, partitionManagementPeriod);
  }

  /**
   * Persist details for a particular application.  The details are keyed
   * off of the end time and ID of the work.
   *
   * @param work the work (application).
   * @param details the details for that work (application).
   */
  public void persistDetails(
      final Work work,
      final T details) {

    Preconditions.checkNotNull(work);
    Preconditions.checkNotNull(details);

    // The partition is picked by the work's end time, the same time encoded at the front of the
    // key, so a lookup needs the exact end time used when writing.
    LDBPartitionUtils.writeForPartition(partitionManager,
        work.getEndTime(), new LDBPartitionUtils.PartitionCallable<
            AvroLDBPartition<T>>() {
          @Override
          public void call(AvroLDBPartition<T> partition) {
            Preconditions.checkNotNull(partition);
            // A failed put is logged and swallowed; the caller is never told the details were not
            // stored.
            try {
              partition.put(getKey(work.getEndTime(), work.getId()), details);
            } catch (Exception e) {
              // Throttled to one message per thirty minutes, so repeated failures for many works
              // show only occasionally.
              THROTTLED_LOG.warn("Error persisting work details, {}, {}",
                  work.getId(),
                  work.getEndTime().toString());
              THROTTLED_LOG.warn("Error persisting work details", e);
            }
          }
        });
  }

  /**
   * Retrieve the details, if available, for a given work ID and
   * end time.  If not available, return null.
   *
   * @param id the work (application) ID
   * @param endTime the end time of the work (application) that details
   *   are being retrieved for.
   * @return the details for that work (or null).
   */
  public T getDetails(String id, Instant endTime) {
    Preconditions.checkNotNull(id);
    Preconditions.checkNotNull(endTime);
    // The key is built once outside the callback so the lookup uses exactly the bytes that
    // persistDetails wrote.
    final byte[] key = getKey(endTime, id);
    final MutableObject ret = new MutableObject(null);
    LDBPartitionUtils.readForPartition(partitionManager,
        endTime, new LDBPartitionUtils.PartitionCallable<
            AvroLDBPartition<T>>() {
          @Override
          public void call(AvroLDBPartition<T> partition) {
            Preconditions.checkNotNull(partition);

            // Left null when no partition covers endTime or the key is absent, giving the null
            // return documented above.
            ret.setValue(partition.get(key));
          }
        });
    // Unchecked cast; the partition is typed on T, so the stored value is taken to be a T.
    return (T)ret.getValue();
  }

  /**
   * Get the oldest time an instant was stored. This is the start
   * time of the beginning partition.
   * If no partitions exist return 'new Instant()' - which is basically now
   *
   * @return the oldest time an instant was stored
   */
  public Instant getOldestDetailsStored() {
    List<LDBPartitionMetadataWrapper> detailsPartitions =
        partitionManager.getAllPartitionMetadata();

    // Takes the first entry as the oldest, relying on the manager returning partitions in
    // start-time order.
    LDBPartitionMetadataWrapper metadata = Iterables.getFirst(
        detailsPartitions, null);

    if (metadata == null) {
      // Current time is returned on an empty store, so callers see no retained history rather than
      // a null.
      return new Instant();
    }

    return metadata.getStartTime();
  }

  /**
   * Generate a single key from an end time and id
   *
   * @param endTime the time of the applications end
   * @param id the work id
   * @return byte array key representing the params
   */
  private byte[] getKey(Instant endTime, String id) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // An eight-byte big-endian end time leads the key, so under byte-wise ordering keys group by
      // end time, then by ID; for example 1000 ms gives 00 00 00 00 00 00 03 E8.
      dos.writeLong(endTime.getMillis());
      // writeUTF prefixes a two-byte length and fails on IDs whose encoded form exceeds 65535
      // bytes; that failure is rethrown as IllegalArgumentException.
      dos.writeUTF(id);
      return baos.toByteArray();
    } catch (IOException e) {
      THROTTLED_LOG.warn("Error encoding details key, " + id + ", " + endTime,
          e);
      // The stream is in-memory, so the IOException path is reached only by an over-long ID.
      throw new IllegalArgumentException(e); // should not happen
    }
  }

  @Override
  public void close() throws IOException {
    partitionManager.close();
  }

  @Override
  public void startPartitionManagement() {
    partitionManager.start();
  }

  /**
   * Not an override, unlike start; stopping is offered here in addition to the store interface.
   */
  public void stopPartitionManagement() {
    partitionManager.stop();
  }

  @Override
  public void forcePartitionManagement(Instant timestamp) {
    partitionManager.runPartitionManagement(timestamp);
  }
}
