package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.ldb.LDBPartitionMetadata;
import com.wellerix.cmon.ldb.LDBPartitionMetadataStoreRecord;
import com.wellerix.cmon.ldb.LDBPartitionState;
import com.wellerix.enterprise.AvroUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Bytes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBFactory;
import org.iq80.leveldb.DBIterator;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom LevelDB storage module to store partitions.
 *
 * Partitions are stored as a record (value) written during the partition's life
 * cycle. The record contains LDBPartitionMetadata (Avro object) and a State.
 *
 * State transitions: CREATING --> ACTIVE MIGRATING --> ACTIVE CREATING -->
 * DELETING MIGRATING --> DELETING ACTIVE --> DELETING
 */
public class LDBPartitionMetadataStore implements Closeable {
  private static Logger LOG = LoggerFactory
      .getLogger(LDBPartitionMetadataStore.class);
  private static ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(15));

  public static final String PARTITION_METADATA_SUBDIR = "partition_metadata";
  /**
   * Every partition record key starts with this prefix, followed by the wrapper key (writeUTF
   * table name, then writeUTF partition name). The range scans depend on all such keys sorting
   * together.
   */
  static final byte[] PARTITION_KEY_PREFIX = "PARTITION_"
      .getBytes(Charsets.UTF_8);
  /**
   * Table properties use their own prefix in the same DB, so the partition scans stop when they
   * reach a key that does not start with PARTITION_KEY_PREFIX.
   */
  static final byte[] TABLE_PROPERTY_KEY_PREFIX = "PROPERTY_".getBytes(Charsets.UTF_8);
  /**
   * Passed to LDBUtils.openVersionedDB when the store is opened.
   */
  static final Long SCHEMA_VERSION = 1L;

  @VisibleForTesting
  final DB db;

  /**
   * Factory method for getting an instance of LDBPartitionMetadataStore in the
   * standard partition metadata subdirectory of baseLdbDirectory.
   *
   * @param baseLdbDirectory Path to the directory of all ldb instances.
   * @return LDBPartitionMetadataStore instance.
   * @throws IOException
   */
  public static LDBPartitionMetadataStore createInPartitionMetadataSubdirectory(
      String baseLdbDirectory) throws IOException {
    Preconditions.checkNotNull(baseLdbDirectory);
    // For example, base "/var/ldb" resolves to "/var/ldb/partition_metadata".
    return new LDBPartitionMetadataStore(FilenameUtils.concat(baseLdbDirectory,
        PARTITION_METADATA_SUBDIR));
  }

  /**
   * Constructor using the native leveldb implementation.
   *
   * @param metadataStoreDirectory
   * @throws IOException
   */
  @VisibleForTesting
  public LDBPartitionMetadataStore(String metadataStoreDirectory)
      throws IOException {
    this(JniDBFactory.factory, metadataStoreDirectory);
  }
  
  /**
   * Full constructor. Allows consumers to provide different DB factories.
   *
   * @param ldbFactory
   * @param metadataStoreDirectory
   * @throws IOException
   */
  public LDBPartitionMetadataStore(DBFactory ldbFactory, String metadataStoreDirectory)
      throws IOException {
    this(LDBUtils.openVersionedDB(ldbFactory, metadataStoreDirectory,
        SCHEMA_VERSION));
  }

  private LDBPartitionMetadataStore(DB db) throws IOException {
    this.db = db;
  }

  @Override
  public void close() throws IOException {
    db.close();
  }

  /**
   * Deletes an empty partition metadata record. The caller is responsible for
   * deleting the actual data.
   *
   * @param partitionMetadata The partition to delete.
   */
  public void deletePartition(LDBPartitionMetadataWrapper partitionMetadata) {
    Preconditions.checkNotNull(partitionMetadata);
    // A record may be removed only from DELETING. A partition that has no record fails this check
    // too, because the valid set for removal is not empty.
    checkStateTransition(partitionMetadata, /* toState */null);
    LOG.info("Deleting partition " + partitionMetadata);
    deletePartitionInternal(partitionMetadata);
  }

  @VisibleForTesting
  void deletePartitionInternal(LDBPartitionMetadataWrapper partitionMetadata) {
    // The key layout must match the one putPartitionWithStateInternal writes, or the delete misses
    // the record.
    byte[] key = Bytes.concat(PARTITION_KEY_PREFIX, partitionMetadata.getKey());
    db.delete(key, LDBUtils.WRITE_OPTIONS_SYNC);
  }

  /**
   * Modifies a currently persisted metadata record with the given metadata.
   *
   * No state transition can happen in this call.
   */
  public void updatePartitionMetadata(
      LDBPartitionMetadataWrapper partitionMetadata) {
    Preconditions.checkNotNull(partitionMetadata);
    // The current state is read from the DB rather than the wrapper, so this call leaves the
    // persisted state unchanged and rewrites only the metadata.
    LDBPartitionMetadataStoreRecord record = getRecord(partitionMetadata);
    Preconditions
        .checkState(
            record != null,
            "Attempted to update partition metadata for a partition "
                + "that has no persisted metadata. Partition=%s",
            partitionMetadata);
    LOG.info("Updating partition metadata in state={} from {} to {}",
        record.getState(), new LDBPartitionMetadataWrapper(record.getMetadata()),
        partitionMetadata);
    // Skips checkStateTransition because the state stays the same.
    putPartitionWithStateInternal(partitionMetadata, record.getState());
  }

  public void putPartitionWithState(
      LDBPartitionMetadataWrapper partitionMetadata, LDBPartitionState state) {
    Preconditions.checkNotNull(partitionMetadata);
    Preconditions.checkNotNull(state);
    // Throws IllegalStateException when the persisted state is not a valid predecessor of the
    // target state. CREATING and MIGRATING are allowed only when no record exists yet.
    checkStateTransition(partitionMetadata, state);
    LOG.info("Setting partition state=" + state.toString() + " for partition "
        + partitionMetadata);
    putPartitionWithStateInternal(partitionMetadata, state);
  }

  @VisibleForTesting
  void putPartitionWithStateInternal(
      LDBPartitionMetadataWrapper partitionMetadata, LDBPartitionState state) {
    byte[] key = Bytes.concat(PARTITION_KEY_PREFIX, partitionMetadata.getKey());

    // NOTE: because the record is essentially an Avro object, adding fields
    // requires more careful handling.
    byte[] value = AvroUtil
        .specificToBinary(LDBPartitionMetadataStoreRecord.newBuilder()
            .setMetadata(partitionMetadata.getAvro()).setState(state).build());
    // The synchronous write makes the record durable before the method returns, so a crash cannot
    // lose a state transition that callers already acted on.
    db.put(key, value, LDBUtils.WRITE_OPTIONS_SYNC);
  }

  /**
   * Returns all the partitions for the given table in the given state.
   */
  public List<LDBPartitionMetadata> getPartitionsInState(LDBTableInfo table,
      LDBPartitionState state) throws IOException {
    Preconditions.checkNotNull(table);
    return getPartitionsInState(table.getTableName(), state);
  }

  /**
   * Returns the avro record for all partitions.
   */
  public List<LDBPartitionMetadataStoreRecord> getAllPartitions()
      throws IOException {
    List<LDBPartitionMetadataStoreRecord> result = Lists.newArrayList();
    DBIterator iterator = db.iterator();

    try {
      // Keys are sorted, so all partition keys follow this seek point contiguously.
      for (iterator.seek(PARTITION_KEY_PREFIX); iterator.hasNext();) {
        try {
          Map.Entry<byte[], byte[]> entry = iterator.next();
  
          // Bail out if we land in a different kind of record
          if (Bytes.indexOf(entry.getKey(), PARTITION_KEY_PREFIX) != 0) {
            break; // we're done.
          }
          result.add(AvroUtil.specificFromBinary(
              LDBPartitionMetadataStoreRecord.class, entry.getValue()));
        } catch (RuntimeException ex) {
          THROTTLED_LOG.warn("Error decoding partition metadata.", ex);
        }
      }
    } finally {
      iterator.close();
    }

    return result;
  }

  /**
   * The returned keys still carry TABLE_PROPERTY_KEY_PREFIX. The map uses byte[] keys, so lookups
   * work by identity and not by content.
   */
  public Map<byte[], byte[]> getAllTableProperties() throws IOException {
    Map<byte[], byte[]> ret = Maps.newHashMap();
    DBIterator iterator = db.iterator();

    try {
      for (iterator.seek(TABLE_PROPERTY_KEY_PREFIX); iterator.hasNext();) {
        Map.Entry<byte[], byte[]> entry = iterator.next();

        // Bail out if we land in a different kind of record
        if (Bytes.indexOf(entry.getKey(), TABLE_PROPERTY_KEY_PREFIX) != 0) {
          break; // we're done.
        }
        ret.put(entry.getKey(), entry.getValue());
      }
    } finally {
      iterator.close();
    }

    return ret;
  }

  /**
   * Returns all the partitions for the given table in the given state.
   */
  public List<LDBPartitionMetadata> getPartitionsInState(String tableName,
      LDBPartitionState state) throws IOException {
    Preconditions.checkNotNull(tableName);
    Preconditions.checkNotNull(state);

    List<LDBPartitionMetadata> results = Lists.newArrayList();
    DBIterator iterator = db.iterator();

    // The table name is encoded with writeUTF's two-byte length prefix, as in getKey. Because of
    // that length, table "ab" cannot match the keys of table "abc".
    byte[] tableKeyPrefix = Bytes.concat(PARTITION_KEY_PREFIX,
        encodeModifiedUtf8String(tableName));
    try {
      for (iterator.seek(tableKeyPrefix); iterator.hasNext();) {
        try {
          Map.Entry<byte[], byte[]> entry = iterator.next();

          // Bail out if we land in a different table's record
          if (Bytes.indexOf(entry.getKey(), tableKeyPrefix) != 0) {
            break; // we're done.
          }

          LDBPartitionMetadataStoreRecord record = AvroUtil
              .specificFromBinary(LDBPartitionMetadataStoreRecord.class,
                  entry.getValue());
          // Guards against a value stored under the wrong key. A mismatch throws, and the catch
          // below logs it and skips the record.
          checkRecordMetadataMatchesKey(record.getMetadata(), entry.getKey());

          if (record.getState() == state) {
            results.add(record.getMetadata());
          }
        } catch (RuntimeException ex) {
          THROTTLED_LOG.warn("Error decoding partition metadata.", ex);
        }
      }
    } finally {
      iterator.close();
    }

    return results;
  }

  /**
   * Inspects the serialized key and throws an exception if its table name and
   * partition name do not match the given metadata.
   */
  @VisibleForTesting
  static void checkRecordMetadataMatchesKey(LDBPartitionMetadata metadata,
      byte[] key) throws IOException {
    // After removing the prefix, we should see <table_name><partition_name>.
    // Expect readUTF to create the strings.
    int prefixSize = PARTITION_KEY_PREFIX.length;
    // Reads the two writeUTF strings that getKey wrote after the prefix. A key that is too short
    // makes readUTF throw EOFException.
    ByteArrayInputStream bais = new ByteArrayInputStream(key, prefixSize,
        key.length - prefixSize);
    DataInputStream dis = new DataInputStream(bais);

    String tableName = dis.readUTF();
    String partitionName = dis.readUTF();
    if (tableName.equals(metadata.getTableName())
        && partitionName.equals(metadata.getPartitionName())) {
      return; // no problems, got a match
    }

    throw new IOException(String.format("Invalid partition metadata. Expected "
        + "tableName=%s, partitionName=%s but got record %s", tableName,
        partitionName, new LDBPartitionMetadataWrapper(metadata)));
  }

  @VisibleForTesting
  static void checkPartitionKeyPrefix(byte[] key, byte[] value)
      throws IOException {
    // The key must begin with PARTITION_KEY_PREFIX at offset 0. Key and value are Base64-encoded
    // in the message because they are arbitrary bytes.
    if (Bytes.indexOf(key, PARTITION_KEY_PREFIX) != 0) {
      throw new IOException(String.format(
          "Found record with unexpected key format: key=%s, value=%s",
          Base64.encodeBase64URLSafeString(key),
          Base64.encodeBase64URLSafeString(value)));
    }
  }

  private void checkStateTransition(LDBPartitionMetadataWrapper partitionMetadata,
      LDBPartitionState toState) {
    Preconditions.checkNotNull(partitionMetadata);
    LDBPartitionState currentState = getState(partitionMetadata);
    ImmutableSet<LDBPartitionState> validStates = getValidStates(toState);

    // An empty valid set means the record must not exist yet. A missing record is rejected when a
    // predecessor state is required.
    if ((currentState == null && !validStates.isEmpty())
        || (currentState != null && !validStates.contains(currentState))) {
      String expected = validStates.isEmpty() ? "<NOT_STORED>" : Joiner.on(',')
          .join(validStates);
      String current = currentState == null ? "<NOT_STORED>" : currentState
          .name();
      throw new IllegalStateException("Expected state(s) (" + expected
          + ") but was " + current + " for partition " + partitionMetadata);
    }
  }

  private LDBPartitionState getState(
      LDBPartitionMetadataWrapper partitionMetadata) {
    LDBPartitionMetadataStoreRecord record = getRecord(partitionMetadata);
    if (record == null) {
      return null;
    }
    return record.getState();
  }

  private LDBPartitionMetadataStoreRecord getRecord(
      LDBPartitionMetadataWrapper partitionMetadata) {
    byte[] key = Bytes.concat(PARTITION_KEY_PREFIX, partitionMetadata.getKey());
    // Returns null when no record exists, which getState and checkStateTransition treat as "not
    // stored".
    byte[] record = db.get(key);
    if (record == null) {
      return null;
    }
    return AvroUtil.specificFromBinary(LDBPartitionMetadataStoreRecord.class,
        record);
  }

  // Valid states for transitioning to toState
  // null toState indicates removal of record from db
  @VisibleForTesting
  static ImmutableSet<LDBPartitionState> getValidStates(LDBPartitionState toState) {
    // CREATING and MIGRATING start a partition's life, so no prior record may exist.
    if (toState == LDBPartitionState.CREATING
        || toState == LDBPartitionState.MIGRATING) {
      return ImmutableSet.of();
    } else if (toState == LDBPartitionState.ACTIVE) {
      return ImmutableSet.of(LDBPartitionState.CREATING,
          LDBPartitionState.MIGRATING);
    } else if (toState == LDBPartitionState.DELETING) {
      return ImmutableSet.of(LDBPartitionState.ACTIVE,
          LDBPartitionState.CREATING, LDBPartitionState.MIGRATING);
    } else if (toState == null) {
      // partition record is being removed
      return ImmutableSet.of(LDBPartitionState.DELETING);
    }

    // Reached only for an enum value that none of the branches above handles.
    throw new IllegalArgumentException("Invalid state " + toState);
  }

  private static byte[] encodeModifiedUtf8String(String value) {
    Preconditions.checkNotNull(value);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      // NOTE: readUTF/writeUTF use modified UTF-8
      dos.writeUTF(value);
    } catch (IOException ex) {
      LOG.error("Unable to encode string=" + value, ex);
      // Writing to an in-memory stream is not expected to fail. Any failure is rethrown unchecked
      // so callers do not need to handle IOException.
      throw new RuntimeException(ex);
    }
    return baos.toByteArray();
  }

  public void setTableProperty(byte[] key, byte[] value, boolean writeSync) {
    Preconditions.checkNotNull(key);
    Preconditions.checkNotNull(value);

    // Callers choose whether the write is synced. Unsynced writes are faster but may be lost on a
    // crash.
    db.put(Bytes.concat(TABLE_PROPERTY_KEY_PREFIX, key), value,
        writeSync ? LDBUtils.WRITE_OPTIONS_SYNC : LDBUtils.WRITE_OPTIONS_NO_SYNC);
  }

  public byte[] getTableProperty(byte[] key) {
    Preconditions.checkNotNull(key);
    return db.get(Bytes.concat(TABLE_PROPERTY_KEY_PREFIX, key));
  }
}
