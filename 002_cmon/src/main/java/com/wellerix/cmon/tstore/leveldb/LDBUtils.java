package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmf.FileUtils2;
import com.wellerix.cmon.ldb.LDBPartitionState;
import com.wellerix.cmon.ldb.RawDataPoint;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Longs;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBFactory;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.WriteOptions;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for opening LevelDB partitions and versioned stores, reading and writing the
 * schema marker keys, and encoding keys so newer times sort first.
 */
public class LDBUtils {

  private static Logger LOG = LoggerFactory.getLogger(LDBUtils.class);

  /**
   * Set of states that are ephemeral to a partition. In other words, partition states that are
   * expected to eventually move to a non-ephemeral state.
   */
  public static final ImmutableSet<LDBPartitionState> EPHEMERAL_LDB_PARTITION_STATES =
      ImmutableSet.of(LDBPartitionState.CREATING,
                      LDBPartitionState.DELETING,
                      LDBPartitionState.MIGRATING);

  /**
   * Shared option objects; callers that need other flags should copy them rather than mutate
   * these.
   */
  public static final WriteOptions WRITE_OPTIONS_SYNC = new WriteOptions().sync(true);
  public static final WriteOptions WRITE_OPTIONS_NO_SYNC = new WriteOptions().sync(false);

  /**
   * Fails if a DB already exists at the path, so an existing store is never silently
   * reinitialised.
   */
  public static final Options DB_OPTIONS_CREATE_ONLY =
      new Options().createIfMissing(true).errorIfExists(true);
  public static final Options DB_OPTIONS_OPEN_ONLY =
      new Options().createIfMissing(false).errorIfExists(false);

  /** Key used to store the schema version; should be searched for only at the front. */
  static final byte[] SCHEMA_VERSION_KEY = "__SCHEMA_VERSION__".getBytes(Charsets.UTF_8);

  /**
   * Marker value to be stored to indicate that a table is not storing Avro-encoded records.
   */
  public static final String SCHEMA_NOT_AVRO = "__NOT_AVRO__";

  /**
   * Marker value to be stored to indicate the raw data points schema has been
   * modified from the default raw data points schema.
   */
  public static final String CUSTOM_SCHEMA = "__CUSTOM_SCHEMA__";

  /** Key used to store the record schema; should be searched for only at the front. */
  static final byte[] RECORD_SCHEMA_KEY = "__RECORD_SCHEMA__".getBytes(Charsets.UTF_8);

  /**
   * Raw data point schema desired by tests.
   */
  public static final String SCHEMA_TEST_ONLY = RawDataPoint.SCHEMA$.toString();

  /**
   * Verify that a path isn't using supplementary Unicode characters.
   *
   * @param path The path string to verify.
   */
  @VisibleForTesting
  static boolean pathContainsSupplementaryCharacters(String path) {
    // The loop advances one char at a time, so for a surrogate pair the high surrogate yields the
    // full supplementary code point and the method returns true there; an unpaired surrogate is
    // not reported. An empty path returns false.
    Preconditions.checkNotNull(path);
    for (int i = 0; i < path.length(); i++) {
      if (Character.isSupplementaryCodePoint(path.codePointAt(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Resolves against the absolute base path, so a relative base directory is pinned to the current
   * working directory at call time.
   */
  static File getPartitionPath(File baseLdbDirectory, LDBPartitionMetadataWrapper partitionMetadata) {
    Preconditions.checkNotNull(baseLdbDirectory);
    Preconditions.checkNotNull(partitionMetadata);
    return getPartitionPath(baseLdbDirectory.getAbsolutePath(), partitionMetadata.getPartitionName());
  }

  /**
   * Returns the path to a certain partition.
   *
   * @param baseLdbDirectory The base LevelDB directory.
   * @param partitionName The name of the partition.
   * @return the path to a certain partition.
   */
  public static File getPartitionPath(String baseLdbDirectory, String partitionName) {
    Preconditions.checkNotNull(baseLdbDirectory);
    Preconditions.checkNotNull(partitionName);

    return new File(baseLdbDirectory, partitionName);
  }

  /**
   * Creates an open handle for a LevelDB.  If the DB exists, it will be opened, otherwise
   * it will be created.
   *
   * @param ldbFactory the LevelDB factory to use.
   * @param baseLdbDirectory the directory where LevelDB files will be written.
   * @param ldbOptions LevelDB options.
   * @param partitionMetadata a <code>LDBPartitionMetadata</code> object that defines the
   *     specifics of the partition, such as start and end time.
   * @param isCreate whether a new LevelDB is going to be created.
   * @return an open handle for a LevelDB.  If the DB exists, it will be opened, otherwise
   *     it will be created.
   * @throws LDBPartitionManager.LDBPartitionException if an error occurs creating a DB.
   */
  public static DB openOrCreatePartitionDB(final DBFactory ldbFactory,
                                           final File baseLdbDirectory,
                                           final Options ldbOptions,
                                           final LDBPartitionMetadataWrapper partitionMetadata,
                                           final boolean isCreate)
        throws LDBPartitionManager.LDBPartitionException {

    Preconditions.checkNotNull(ldbFactory);
    Preconditions.checkNotNull(baseLdbDirectory);
    Preconditions.checkNotNull(ldbOptions);
    Preconditions.checkNotNull(partitionMetadata);

    File partitionDir = LDBUtils.getPartitionPath(baseLdbDirectory, partitionMetadata);

    // Partition directories whose absolute path holds supplementary characters are rejected before
    // any directory is created.
    if (LDBUtils.pathContainsSupplementaryCharacters(partitionDir.getAbsolutePath())) {
      throw new LDBPartitionManager.LDBPartitionException(
          "Partition directory " + partitionDir.getAbsolutePath() + " contains unsupported characters.");
    }

    if (!partitionDir.exists()) {
      if (!isCreate) {
        throw new LDBPartitionManager.LDBPartitionException(
            "Directory containing partition doesn't exist= " + partitionDir.getAbsolutePath() +
            ". table=" + partitionMetadata.getTableName() +
            ", partition=" + partitionMetadata.toString()
        );
      }

      // The mkdirs result is not checked; a failure here surfaces later as an open error.
      partitionDir.mkdirs();
    }

    // Copy so the caller's Options are not mutated. With isCreate true the open fails if a DB
    // already exists in the directory; with false it fails if none exists.
    final Options options = LDBUtils.copyOptions(ldbOptions)
                                    .createIfMissing(isCreate)
                                    .errorIfExists(isCreate);

    try {
      return ldbFactory.open(partitionDir, options);
    } catch (Exception ex) {
      // Full details go to debug only; the thrown exception still carries the cause.
      if (LOG.isDebugEnabled()) {
        LOG.debug("Error opening LevelDB at " + partitionDir.getAbsolutePath() +
            " for table=" + partitionMetadata.getTableName() +
            ", partition=" + partitionMetadata +
            ", isCreate=" + isCreate, ex);
      }
      throw new LDBPartitionManager.LDBPartitionException("Unable to open DB in directory " +
          partitionDir.getAbsolutePath() + " for partition " + partitionMetadata, ex);
    }
  }

  /**
   * Opens or creates a versioned LevelDB store.  If it doesn't exist, it will be created.
   *
   * @param ldbFactory the LevelDB factory to use.
   * @param ldbDirectory the directory where LevelDB files will be written.
   * @param expectedVersion the expected LevelDB version.
   * @return an opened and initialized versioned LevelDB store.
   * @throws IOException if an error occurs.
   */
  @VisibleForTesting
  static DB openVersionedDB(final DBFactory ldbFactory, final String ldbDirectory, final Long expectedVersion)
      throws IOException {
    return openVersionedDB(ldbFactory, ldbDirectory, expectedVersion, null, null);
  }

  /**
   * Opens or creates a versioned LevelDB store.  If it doesn't exist, it will be created.
   * Versioning is used to determine if the DB needs upgrading.  If this is the case, the
   * supplied upgrade handler will be invoked.
   *
   * @param ldbFactory the LevelDB factory to use.
   * @param ldbDirectory the directory where LevelDB files will be written.
   * @param expectedVersion the expected LevelDB version.
   * @param upgradeHandler the upgrade handler to invoke if the the version doesn't match.
   * @return an opened and initialized versioned LevelDB store.
   * @throws IOException if an error occurs.
   */
  @VisibleForTesting
  static DB openVersionedDB(final DBFactory ldbFactory,
                            final String ldbDirectory,
                            final Long expectedVersion,
                            Schema schemaToSave,
                            final LDBUpgradeHandler upgradeHandler)
      throws IOException {

    Preconditions.checkNotNull(ldbFactory);
    Preconditions.checkNotNull(ldbDirectory);
    Preconditions.checkNotNull(expectedVersion);

    File dbPath = new File(ldbDirectory);
    boolean dbExists = false;

    if (dbPath.exists()) {
      if (!dbPath.isDirectory()) {
        throw new IOException("Unable to open existing directory at " + ldbDirectory + " because it is a file.");
      }
      // An existing but empty directory counts as a new store and is initialised with the
      // create-only options.
      if (FileUtils2.sizeOfDirectory(dbPath) > 0) {
        dbExists = true;
      }
    } else {
      LOG.info("Creating directory " + ldbDirectory);
      if (!dbPath.mkdirs()) {
        throw new IOException("Unable to create new directory at " + ldbDirectory); 
      }
    }

    final Options dbOptions = dbExists ? DB_OPTIONS_OPEN_ONLY : DB_OPTIONS_CREATE_ONLY;
    DB db = ldbFactory.open(dbPath, dbOptions);

    if (dbExists) {
      // A store with no version key reads as null, which never equals expectedVersion, so it is
      // treated as needing an upgrade.
      if (!expectedVersion.equals(getSchemaVersion(db))) {
        if (upgradeHandler == null) {
          // Close before throwing so the handle's lock on the directory is released.
          db.close();
          throw new IOException("Unknown version of the versioned LevelDB store.");
        }

        upgradeHandler.upgrade(db);

        // Now we should be at version expectedVersion
        final Long actualVersion = getSchemaVersion(db);
        // The handler must leave the version key at expectedVersion, otherwise this throws
        // IllegalArgumentException with the DB still open.
        Preconditions.checkArgument(expectedVersion.equals(actualVersion),
            "Expected version " + expectedVersion + " is different from actual version " + actualVersion
                + " after upgrade");
      }
    } else {
      LOG.info("Initializing LevelDB store at '" + ldbDirectory + "', version=" + expectedVersion);
      // The record schema is only written on creation; existing stores keep whatever schema they
      // were created with.
      writeSchemaVersion(db, expectedVersion);
      if (schemaToSave != null) {
        writeRecordSchema(db, schemaToSave);
      }
    }

    return db;
  }

  /**
   * Gets the schema version of a versioned LevelDB store.
   *
   * @param db a handle to the DB.
   * @return the schema version of a versioned LevelDB store.
   * @throws IOException if there's an error.
   */
  @VisibleForTesting
  static Long getSchemaVersion(final DB db) throws IOException {
    Preconditions.checkNotNull(db);

    DBIterator iterator = db.iterator();

    try {
      // seek positions at the first key greater than or equal to the marker, so the next entry
      // must be compared to confirm it is the marker itself.
      iterator.seek(LDBUtils.SCHEMA_VERSION_KEY);

      if (!iterator.hasNext()) {
        return null;
      }

      final Map.Entry<byte[], byte[]> record = iterator.peekNext();

      if (!Arrays.equals(LDBUtils.SCHEMA_VERSION_KEY, record.getKey())) {
        throw new IOException("Unexpected data reading schema version.");
      }

      // Expects the 8-byte big-endian value written by writeSchemaVersion; a shorter value makes
      // fromByteArray throw.
      return Longs.fromByteArray(record.getValue());

    } finally {
      iterator.close();
    }
  }

  /**
   * Writes the schema version of a versioned LevelDB store.
   *
   * @param db a handle to the DB.
   * @param schemaVersion the schema version to write.
   */
  @VisibleForTesting
  static void writeSchemaVersion(final DB db, final long schemaVersion) {
    Preconditions.checkNotNull(db);
    db.put(LDBUtils.SCHEMA_VERSION_KEY, Longs.toByteArray(schemaVersion));
  }

  /**
   * Gets the record schema of a versioned LevelDB store.
   *
   * @param db a handle to the DB.
   * @return the version schema of a versioned LevelDB store.
   * @throws IOException if there's an error.
   */
  @VisibleForTesting
  static Schema getRecordSchema(final DB db) throws IOException {
    Preconditions.checkNotNull(db);

    DBIterator iterator = db.iterator();

    try {
      iterator.seek(LDBUtils.RECORD_SCHEMA_KEY);

      if (!iterator.hasNext()) {
        return null;
      }

      final Map.Entry<byte[], byte[]> record = iterator.peekNext();

      // Unlike the version lookup, a missing record schema key is not an error and yields null.
      if (!Arrays.equals(LDBUtils.RECORD_SCHEMA_KEY, record.getKey())) {
        return null;
      }

      return new Schema.Parser().parse(new String(record.getValue(), Charsets.UTF_8));

    } finally {
      iterator.close();
    }
  }

  /**
   * Writes the record schema of a versioned LevelDB store.
   *
   * @param db a handle to the DB.
   * @param recordSchema the record schema to write.
   */
  @VisibleForTesting
  static void writeRecordSchema(final DB db, final Schema recordSchema) {
    Preconditions.checkNotNull(db);
    db.put(LDBUtils.RECORD_SCHEMA_KEY, recordSchema.toString().getBytes(Charsets.UTF_8));
  }

  /**
   * Creates a new <code>Options</code> object with the same option values as other.
   *
   * @param other the <code>Options</code> object from which to make the copy.
   * @return a new <code>Options</code> object with its parameters set to the parameters set in
   *     the supplied <code>Options</code>.
   */
  public static Options copyOptions(final Options other) {
    // Setters are repeated for several fields; the later calls rewrite the same values, so the
    // result matches a single pass.
    return new Options()
        .blockRestartInterval(other.blockRestartInterval())
        .blockSize(other.blockSize())
        .cacheSize(other.cacheSize())
        .comparator(other.comparator())
        .compressionType(other.compressionType())
        .createIfMissing(other.createIfMissing())
        .errorIfExists(other.errorIfExists())
        .logger(other.logger())
        .maxOpenFiles(other.maxOpenFiles())
        .paranoidChecks(other.paranoidChecks())
        .verifyChecksums(other.verifyChecksums())
        .writeBufferSize(other.writeBufferSize())
        .blockRestartInterval(other.blockRestartInterval())
        .blockSize(other.blockSize())
        .cacheSize(other.cacheSize())
        .comparator(other.comparator())
        .compressionType(other.compressionType())
        .createIfMissing(other.createIfMissing())
        .errorIfExists(other.errorIfExists());
  }
  
  /**
   * Returns the LevelDB partition name for a new partition
   * for the given table.
   * 
   * @param tableName The name of the table.
   * @param start The start time of the partition.
   * 
   * @return The partition name.
   */
  public static String getPartitionName(String tableName, Instant start) {
    // Uses the Instant's ISO-8601 text, so names from the same table sort by start time when the
    // offsets match.
    return String.format("%s_%s", tableName, start.toString());
  }

  /**
   * Returns the bytes representing the specified value reversed.
   *
   * This is useful because LevelDB maintains keys in ascending order so to iterate
   * in descending order which in this case is reverse chronological order we reverse
   * the bytes when converting to byte[].
   *
   * @param value The long to reverse and turn into a byte[].
   * @return The reversed byte array representation of the input value.
   */
  public static byte[] encodeLongInReverse(long value) {
    return Longs.toByteArray(reverseLong(value));
  }

  /**
   * Returns the long representing the specified value reversed.
   *
   * This is useful because LevelDB maintains keys in ascending order so to iterate
   * in descending order --i.e. reverse chronological order we flip the result of converting
   * the instant to a long.
   * @param longToReverse The long to reverse.
   * @return The reversed long representation of the input value.
   */
  public static long reverseLong(long longToReverse) {
    // XOR with Long.MAX_VALUE flips every bit except the sign, so for non-negative values larger
    // inputs give smaller results and the mapping is its own inverse. Example: 0 becomes
    // Long.MAX_VALUE and 1 becomes Long.MAX_VALUE - 1.
    return longToReverse ^ Long.MAX_VALUE;
  }

  /**
   * Reverses the list
   *
   * @param listToReverse The list to reverse.
   */
  public static void reverseList(List<?> listToReverse) {
    Preconditions.checkNotNull(listToReverse);
    Collections.reverse(listToReverse);
  }

}
