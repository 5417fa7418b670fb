/*
 * Maps string ids to end timestamps, stored as 8-byte big-endian millisecond values in LevelDB
 * partitions under an end_times_index subdirectory. The constructor builds a size-based partition
 * policy and hands it to a partition manager that owns every partition. persist routes each write
 * through writeForPartition using the end time, while getEndTime asks forAllPartitions to probe
 * partitions with the same key and keeps the first hit. Partition management can be started,
 * stopped or forced for a given instant, and close releases the manager.
 */
package com.wellerix.cmon.tstore.leveldb;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.dbpartition.PartitioningStore;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.fusesource.leveldbjni.JniDBFactory;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a helper class for associating ids for entities to timestamps.
 * The data for this table is stored in leveldb partitions in the table's
 * directory.
 */
public class LDBIdToTimeTable implements PartitioningStore, Closeable {
  private static Logger LOG = LoggerFactory.getLogger(LDBIdToTimeTable.class);
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * Schema version recorded in the table definition built by the constructor.
   */
  private static int SCHEMA_VERSION = 1;
  private static final String TABLE_SUBDIRECTORY = "end_times_index";

  private final LDBPartitionManager<LDBBasicPartition> partitionManager;

  public LDBIdToTimeTable(String detailsStoreDirectory,
                          String applicationName,
                          String tableName,
                          long totalSizeInBytes) throws IOException {
    // Null string checks
    checkNotNull(detailsStoreDirectory);
    checkNotNull(tableName);

    // Build up the table definition for this table
    LDBTableInfo table = new LDBTableInfo(applicationName,
        tableName,
        new LDBSizeBasedPartitionPolicy(totalSizeInBytes,
            Duration.standardMinutes(5).getMillis(),
            tableName, LDBTableInfo.TableConfigType.WORK_INDEX),
        SCHEMA_VERSION,
        LDBTableInfo.TableConfigType.WORK_INDEX,
        "__NOT_AVRO__");
    String tableSubdirectory = FilenameUtils.concat(detailsStoreDirectory, TABLE_SUBDIRECTORY);
    // The manager opens partitions through the JNI LevelDB factory and builds them as
    // LDBBasicPartition, so get and put work on raw bytes.
    this.partitionManager = LDBPartitionManager.createLDBPartitionManager(
        JniDBFactory.factory, new LDBBasicPartitionFactory(),
        new File(tableSubdirectory), table,
        Duration.standardMinutes(5));
  }

  // Returns null if not found
  public Instant getEndTime(final String id) {
    final byte[] key = getKey(id);
    // Use a list to return the result from the partition callback
    final List<Instant> ret = Lists.newArrayList();
    // The callback adds a decoded timestamp for each partition holding the key, so several
    // partitions can each contribute a value to ret.
    LDBPartitionUtils.forAllPartitions(partitionManager,
        new LDBPartitionUtils.PartitionCallable<LDBBasicPartition>() {
          @Override
          public void call(LDBBasicPartition p) {
            checkNotNull(p);
            byte[] timeBytes = p.get(key);
            if (timeBytes != null) {
              ret.add(convertBytesToTimestamp(timeBytes));
            }
          }
        });
    // An empty list means no partition held the id, and null is returned.
    if (ret.isEmpty()) {
      // Not found
      return null;
    } else {
      // When more than one partition holds the id, the result depends on the order in which
      // forAllPartitions visits them.
      return ret.get(0);
    }
  }

  public void persist(final String id, final Instant endTime) {
    checkNotNull(id);
    checkNotNull(endTime);
    // endTime is passed so writeForPartition can pick the target partition from the record's own
    // end time.
    LDBPartitionUtils.writeForPartition(partitionManager, endTime,
        new LDBPartitionUtils.PartitionCallable<LDBBasicPartition>() {
          @Override
          public void call(LDBBasicPartition p) {
            checkNotNull(p);
            // Any write failure is logged through the throttled logger and swallowed, so persist
            // returns normally even when the pair was not stored.
            try {
              p.put(getKey(id), convertTimestampToBytes(endTime));
            } catch (Exception e) {
              THROTTLED_LOG.warn("Error persisting <id, timestamp> pair, {}, {}",
                  id, endTime.toString());
              THROTTLED_LOG.warn("Exception", e);
            }
          }
        });
  }

  private byte[] getKey(String id) {
    checkNotNull(id);
    try {
      // Keys are the id's UTF-8 bytes; an empty id gives an empty key, which LDBBasicPartition.put
      // rejects, ending up in the logged catch.
      return id.getBytes("UTF-8");
    } catch (UnsupportedEncodingException uee) {
      // Can't happen
      throw new RuntimeException(uee);
    }
  }

  private Instant convertBytesToTimestamp(byte[] timestampBytes) {
    checkNotNull(timestampBytes);
    // Longs.fromByteArray reads the first eight bytes big-endian, e.g. 00 00 00 00 00 00 03 E8
    // decodes to 1000 ms; fewer than eight bytes throws.
    return new Instant(Longs.fromByteArray(timestampBytes));
  }

  private byte[] convertTimestampToBytes(Instant timestamp) {
    checkNotNull(timestamp);
    // Writes the epoch milliseconds as eight big-endian bytes, the exact inverse of
    // convertBytesToTimestamp.
    return Longs.toByteArray(timestamp.getMillis());
  }

  @Override
  public void close() throws IOException {
    partitionManager.close();
  }

  @Override
  public void startPartitionManagement() {
    partitionManager.start();
  }

  public void stopPartitionManagement() {
    partitionManager.stop();
  }

  @Override
  public void forcePartitionManagement(Instant timestamp) {
    partitionManager.runPartitionManagement(timestamp);
  }
}
