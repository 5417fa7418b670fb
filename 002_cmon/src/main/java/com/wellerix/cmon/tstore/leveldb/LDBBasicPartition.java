package com.wellerix.cmon.tstore.leveldb;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.UnmodifiableIterator;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.WriteBatch;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A partition in a LevelDB-backed TimeSeriesDataStore implementation. Contains
 * a subset of the time range in the parent TimeSeriesDataStore.
 */
public class LDBBasicPartition extends LDBPartition {
  /**
   * Running totals across every batch written to this partition; atomics, since puts may run on
   * several threads without a lock.
   */
  private final AtomicLong keyBytesWritten = new AtomicLong(0);
  private final AtomicLong valueBytesWritten = new AtomicLong(0);
  private final AtomicLong numValuesWritten = new AtomicLong(0);

  // Iterating through rows/cells in this LevelDB partition.
  public class LDBIterator extends UnmodifiableIterator<Map.Entry<byte[],
      byte[]>> {
    private final DBIterator iter;

    /**
     * Positioned at the first key, so a fresh iterator walks the whole database unless seek()
     * moves it.
     */
    private LDBIterator() {
      this.iter = db.iterator();

      iter.seekToFirst();
    }

    /**
     * Close errors are logged, not thrown, so close() is usable from cleanup code.
     */
    public void close() {
      try {
        iter.close();
      } catch (IOException ioe) {
        LOG.warn("Error closing iterator", ioe);
      }
    }

    @Override
    public boolean hasNext() {
      return iter.hasNext();
    }

    @Override
    public Map.Entry<byte[], byte[]> next() {
      return iter.next();
    }

    /**
     * Moves to the first key at or after the given key in LevelDB's byte order.
     */
    public void seek(byte[] key) {
      checkNotNull(key);
      iter.seek(key);
    }
  }

  private static final Logger LOG = LoggerFactory.getLogger(
      LDBBasicPartition.class);
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(
      LOG, Duration.standardMinutes(30));

  /**
   * Constructs the LDBBasicPartition with the wrapped LDB metadata.
   *
   * @param partitionMetadata metadata of this partition
   * @param db wrapped <code>org.iq80.leveldb.DB</code>
   */
  public LDBBasicPartition(LDBPartitionMetadataWrapper partitionMetadata,
                           DB db) {
    super(partitionMetadata, db);
  }

  /**
   * Get the value associated with the key in the LevelDB table.
   *
   * @param key key in the LevelDB
   * @return The retrieved value, maybe null if not present
   */
  public byte[] get(byte[] key) {
    // Reads are refused once close() has cleared isOpen, rather than touching a closed DB.
    checkState(isOpen);
    checkNotNull(key);

    return db.get(key);
  }

  /**
   * Return a LevelDB iterator that is hasNext()/next() style iterator to iterate over
   * the entire underlying LevelDB. Must be explicitly closed;
   *
   * @return iterator over the entire LevelDB
   */
  public LDBIterator iterator() {
    checkState(isOpen);
    return new LDBIterator();
  }

  /**
   * Writes a single key-value pair to the LevelDB table backing this
   * partition. If a key already exists, it is overwritten.
   *
   * @param key key to write
   * @param record value to store
   * @throws RuntimeException if an error occurs writing
   */
  public void put(byte[] key, byte[] record) {
    // Empty keys are rejected here, but the map form of put() does not check key length.
    checkNotNull(key);
    checkArgument(0 != key.length);
    checkNotNull(record);
    // A single pair goes through the batch path so the write counters are updated in one place.
    put(ImmutableMap.of(key, record));
  }

  /**
   * Write a batch of key-value pairs to the underlying LevelDB table backing this
   * partition in a single write operation. If a key already exists, the
   * key-value pair is overwritten.
   * @param records map of key-value pairs to write
   * @throws RuntimeException if an error occurs writing
   */
  public void put(Map<byte[], byte[]> records) {
    checkNotNull(records);

    // An empty map writes nothing and leaves the counters unchanged.
    if (records.isEmpty()) {
      return;
    }

    WriteBatch batch = db.createWriteBatch();

    try {
      for (Map.Entry<byte[], byte[]> record : records.entrySet()) {
        // Counters grow before db.write(), so a failed write still counts its bytes and values.
        keyBytesWritten.addAndGet(record.getKey().length);
        valueBytesWritten.addAndGet(record.getValue().length);
        numValuesWritten.incrementAndGet();
        batch.put(record.getKey(), record.getValue());
      }
      db.write(batch);
    } finally {
      // The batch is closed even when the write throws; a close failure is only logged, so the
      // write's own exception, if any, is what propagates.
      try {
        batch.close();
      } catch (IOException e) {
        THROTTLED_LOG.warn("Unable to close WriteBatch, error: " +
            e.getMessage(), e);
      }
    }
  }

  /**
   * Safely closes an iterator by catching the exception. For use in a finally
   * clause.
   *
   * @param iter iterator to close safely
   */
  public static void safeClose(LDBIterator iter) {
    // A null iterator is ignored, so callers can pass a variable that was never assigned.
    if (null != iter) {
      try {
        iter.close();
      } catch (Exception ex) {
        THROTTLED_LOG.warn("Unable to close iterator, error: ", ex);
      }
    }
  }

  public boolean isOpen() {
    return isOpen;
  }

  @Override
  public long getKeyBytesWritten() {
    return keyBytesWritten.get();
  }

  @Override
  public long getValueBytesWritten() {
    return valueBytesWritten.get();
  }

  @Override
  public long getNumValuesWritten() {
    return numValuesWritten.get();
  }
}
