/*
 * Exercises the LevelDB-backed partition metadata store. Each test gets a fresh temporary
 * directory: setup creates the store under it, and teardown closes the store and deletes the
 * directory. The tests cover the key layout made by the metadata wrapper, the schema-version
 * record that decides whether a database can be opened, and how stored partitions are ordered and
 * overwritten. They also cover the partition state machine with its checked and unchecked write
 * paths, the key-prefix and key-matches-record checks, and table properties. Names built from a
 * character outside the Basic Multilingual Plane make every round trip pass through surrogate-pair
 * encoding.
 */
package com.wellerix.cmon.tstore.leveldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmon.ldb.LDBPartitionMetadata;
import com.wellerix.cmon.ldb.LDBPartitionState;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.io.Files;
import com.google.common.primitives.Bytes;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.Options;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestLDBPartitionMetadataStore {
  static final String TABLE_NAME_1 = "t1";
  static final String TABLE_NAME_2 = "t2";
  /**
   * Code point 132878 is above 0xFFFF, so this string is one code point held as two UTF-16 chars.
   * Using it in table, partition and schema values checks that encoding and decoding keep such
   * characters intact.
   */
  static final String CHINESE_CHARACTER = new String(new int[]{132878}, 0, 1);
  static final String PARTITION_NAME_1 = CHINESE_CHARACTER;
  /**
   * This name begins with PARTITION_NAME_1 and is longer, so it is a distinct key. The listing
   * tests expect it to come back after PARTITION_NAME_1.
   */
  static final String PARTITION_NAME_2 = PARTITION_NAME_1 + "after";
  static final String MADE_UP_SCHEMA_FOR_TESTING = CHINESE_CHARACTER;

  private LDBPartitionMetadataStore store;
  private File baseLdbDirectory;

  /**
   * Used by tests that open raw LevelDB databases, or build a store on a path of their own
   * choosing, instead of the per-test store.
   */
  protected JniDBFactory ldbFactory = JniDBFactory.factory;

  @Before
  public void setupMetadataStore() throws IOException {
    baseLdbDirectory = Files.createTempDir();
    // Each test gets its own empty directory, so stored partitions and schema versions never carry
    // over between tests.
    store = LDBPartitionMetadataStore.createInPartitionMetadataSubdirectory(
            baseLdbDirectory.getAbsolutePath());
  }

  @After
  public void closeMetadataStore() throws IOException {
    // The null check stops teardown from raising a second error when creating the store already
    // threw in setup.
    if (store != null) {
      store.close();
    }
    // Deletion comes after close so the database files are released before the directory is
    // removed.
    FileUtils.deleteDirectory(baseLdbDirectory);
  }

  @Test
  public void testKeyEncoding() throws IOException {
    // The wrapper's key carries no PARTITION_KEY_PREFIX; other tests prepend it themselves. So the
    // key begins directly with the table name.
    byte[] key =
            new LDBPartitionMetadataWrapper(TABLE_NAME_1, PARTITION_NAME_1, new Instant(0),
                    new Instant(1), 1, LDBUtils.SCHEMA_TEST_ONLY).getKey();
    ByteArrayInputStream bais = new ByteArrayInputStream(key);
    DataInputStream dis = new DataInputStream(bais);
    // readUTF consumes a two-byte length followed by modified UTF-8. The key must therefore be the
    // table name and then the partition name, written back to back in that format.
    assertEquals(TABLE_NAME_1, dis.readUTF());
    assertEquals(PARTITION_NAME_1, dis.readUTF());
  }

  @Test
  public void testSchemaVersion() throws IOException {
    File newDbPath = new File(baseLdbDirectory, "new-db");
    DB newDb = ldbFactory.open(newDbPath, new Options().createIfMissing(true));
    try {
      // A database with no keys at all reports no version (null) rather than failing.
      assertNull(LDBUtils.getSchemaVersion(newDb));
      // Reading the schema version from a db that has other data but no version should fail
      boolean threwIOException = false;
      try {
        newDb.put("first-key".getBytes(), "doesn't matter".getBytes());
        LDBUtils.getSchemaVersion(newDb);
      } catch (IOException ex) {
        threwIOException = true;
      }
      assertTrue(threwIOException);

      final Long VERSION = Long.valueOf(12345);
      LDBUtils.writeSchemaVersion(newDb, VERSION);
      assertEquals(VERSION, LDBUtils.getSchemaVersion(newDb));
    } finally {
      newDb.close();
    }

    // The store created in setup must have stamped its own SCHEMA_VERSION into its database.
    assertEquals(LDBPartitionMetadataStore.SCHEMA_VERSION,
            LDBUtils.getSchemaVersion(store.db));
  }

  @Test(expected = IOException.class)
  public void testWrongSchemaVersion() throws IOException {
    File anotherDbPath = new File(baseLdbDirectory, "another-db-dir1");
    DB anotherDb = ldbFactory.open(anotherDbPath, new Options().createIfMissing(true));
    try {
      // The raw database is closed before the store opens the same path, because LevelDB keeps a
      // lock on a database while it is open.
      LDBUtils.writeSchemaVersion(anotherDb, 12345L);
    } finally {
      anotherDb.close();
    }
    // The test passes only if the constructor rejects the stored version 12345 with an
    // IOException.
    new LDBPartitionMetadataStore(ldbFactory, anotherDbPath.getAbsolutePath());
  }

  @Test(expected = IOException.class)
  public void testDbExistsWithNoSchemaVersion() throws IOException {
    File anotherDbPath = new File(baseLdbDirectory, "another-db-dir2");
    DB anotherDb = ldbFactory.open(anotherDbPath, new Options().createIfMissing(true));
    // This leaves an existing but empty LevelDB database with no version key.
    anotherDb.close();
    // An existing database without a version record must be rejected with IOException, even though
    // getSchemaVersion returns null for such a database.
    new LDBPartitionMetadataStore(ldbFactory, anotherDbPath.getAbsolutePath());
  }

  @Test(expected = IOException.class)
  public void testBadDb() throws IOException {
    File metadataDbPath = new File(baseLdbDirectory, "another-db-dir3");
    File dummyFileInDbDir = new File(metadataDbPath, "dummy-file");
    // writeStringToFile creates the missing parent directory, so the path exists but holds only a
    // non-LevelDB file.
    FileUtils.writeStringToFile(dummyFileInDbDir, "dummy file data");
    // Opening a directory in that state is expected to throw IOException.
    new LDBPartitionMetadataStore(ldbFactory, metadataDbPath.getAbsolutePath());
  }

  @Test(expected = IOException.class)
  public void testBadDbPath() throws IOException {
    File metadataDbPath = new File(baseLdbDirectory, "another-db-dir4");
    assertTrue(metadataDbPath.mkdirs());
    // LevelDB cannot create its files in a read-only directory, so construction is expected to
    // throw IOException.
    assertTrue(metadataDbPath.setReadOnly());
    new LDBPartitionMetadataStore(ldbFactory, metadataDbPath.getAbsolutePath());
  }

  @Test
  public void testSerialization() throws IOException {
    // Rows are written out of key order and mixed across two tables. The assertions then check
    // that each listing is filtered by table and returns PARTITION_NAME_1 first.
    writePartitionMetadata(TABLE_NAME_2, PARTITION_NAME_2, new Instant(1), new Instant(2));
    writePartitionMetadata(TABLE_NAME_1, PARTITION_NAME_2, new Instant(1), new Instant(2));
    writePartitionMetadata(TABLE_NAME_1, PARTITION_NAME_1, new Instant(0), new Instant(1));
    writePartitionMetadata(TABLE_NAME_2, PARTITION_NAME_1, new Instant(0), new Instant(1));

    List<LDBPartitionMetadata> partitions =
        store.getPartitionsInState(TABLE_NAME_1, LDBPartitionState.ACTIVE);
    assertEquals(2, partitions.size());
    assertEquals(TABLE_NAME_1, partitions.get(0).getTableName());
    assertEquals(TABLE_NAME_1, partitions.get(1).getTableName());
    assertEquals(PARTITION_NAME_1, partitions.get(0).getPartitionName());
    assertEquals(PARTITION_NAME_2, partitions.get(1).getPartitionName());
    // Start and end times come back as the millisecond values of the Instants written: 0 and 1 for
    // the first partition, 1 and 2 for the second.
    assertEquals(0, partitions.get(0).getStartTimeMs().longValue());
    assertEquals(1, partitions.get(1).getStartTimeMs().longValue());
    assertEquals(1, partitions.get(0).getEndTimeMs().longValue());
    assertEquals(2, partitions.get(1).getEndTimeMs().longValue());

    partitions = store.getPartitionsInState(TABLE_NAME_2, LDBPartitionState.ACTIVE);
    assertEquals(TABLE_NAME_2, partitions.get(0).getTableName());
    assertEquals(TABLE_NAME_2, partitions.get(1).getTableName());
    assertEquals(PARTITION_NAME_1, partitions.get(0).getPartitionName());
    assertEquals(PARTITION_NAME_2, partitions.get(1).getPartitionName());
    assertEquals(0, partitions.get(0).getStartTimeMs().longValue());
    assertEquals(1, partitions.get(1).getStartTimeMs().longValue());
    assertEquals(1, partitions.get(0).getEndTimeMs().longValue());
    assertEquals(2, partitions.get(1).getEndTimeMs().longValue());
  }

  @Test
  public void testUpdateEndTime() throws IOException {
    // A null end time marks a partition that is still open; it is stored and read back as null.
    writePartitionMetadata(TABLE_NAME_1, PARTITION_NAME_1, new Instant(0), null);
    List<LDBPartitionMetadata> partitions =
      store.getPartitionsInState(TABLE_NAME_1, LDBPartitionState.ACTIVE);
    assertEquals(1, partitions.size());
    assertEquals(TABLE_NAME_1, partitions.get(0).getTableName());
    assertEquals(PARTITION_NAME_1, partitions.get(0).getPartitionName());
    assertEquals(0, partitions.get(0).getStartTimeMs().longValue());
    assertNull(partitions.get(0).getEndTimeMs());

    // Writing the same table and partition again produces the same key, so the row is replaced
    // rather than duplicated. The count stays 1 and the end time becomes 1.
    writePartitionMetadata(TABLE_NAME_1, PARTITION_NAME_1, new Instant(0), new Instant(1));
    partitions = store.getPartitionsInState(TABLE_NAME_1, LDBPartitionState.ACTIVE);
    assertEquals(1, partitions.size());
    assertEquals(TABLE_NAME_1, partitions.get(0).getTableName());
    assertEquals(PARTITION_NAME_1, partitions.get(0).getPartitionName());
    assertEquals(0, partitions.get(0).getStartTimeMs().longValue());
    assertEquals(1, partitions.get(0).getEndTimeMs().longValue());
  }

  @Test
  public void testPartitionStates() throws IOException {
    // One partition object is reused throughout; only the state it is stored under changes.
    LDBPartitionMetadataWrapper partition =
        new LDBPartitionMetadataWrapper(TABLE_NAME_1, PARTITION_NAME_1, new Instant(0), null,
            12345, LDBUtils.SCHEMA_TEST_ONLY);

    assertNoPartitions(TABLE_NAME_1);

    // Start in either CREATING or MIGRATING and do the most common state sequences.
    for (LDBPartitionState startState : new LDBPartitionState[] {
        LDBPartitionState.CREATING, LDBPartitionState.MIGRATING}) {
      for (LDBPartitionState state : new LDBPartitionState[] {
          startState, // no transitions
          LDBPartitionState.ACTIVE, // single transition
          LDBPartitionState.DELETING}) { // double transition
        // putPartitionWithState enforces the transition rules. This sequence shows that moving
        // from startState to itself, then to ACTIVE, then to DELETING is accepted each time.
        store.putPartitionWithState(partition, state);
        // getOnlyElement fails unless exactly one partition is listed, so this also proves no
        // duplicate was left in the state.
        assertEquals(partition.getAvro(),
            Iterables.getOnlyElement(store.getPartitionsInState(TABLE_NAME_1, state)));

        // Check that the partition is not in any other state.
        for (LDBPartitionState otherState : LDBPartitionState.values()) {
          if (state != otherState) {
            assertNoPartitionsInState(TABLE_NAME_1, otherState);
          }
        }
      }
      // The partition needs to start from CREATING or MIGRATING, so delete it so we can reset.
      store.deletePartition(partition);
    }

    // Deleting from DELETING removed the row entirely, leaving nothing under any state.
    assertNoPartitions(TABLE_NAME_1);

    // Check that no invalid transitions are allowed.
    for (LDBPartitionState state : LDBPartitionState.values()) {
      // getValidStates(state) is used as the set of states from which a move into state is
      // allowed. For each state outside that set, the partition is forced into it with the
      // unchecked internal put, and the checked put into state must then throw
      // IllegalStateException.
      ImmutableSet<LDBPartitionState> validStates = LDBPartitionMetadataStore.getValidStates(state);
      for (LDBPartitionState otherState : LDBPartitionState.values()) {
        if (!validStates.contains(otherState)) {
          // The internal put skips the transition checks, which lets the test set up any starting
          // state.
          store.putPartitionWithStateInternal(partition, otherState);
          boolean threwStateEx = false;
          try {
            store.putPartitionWithState(partition, state);
          } catch (IllegalStateException stateException) {
            threwStateEx = true;
          }
          assertTrue("Expected a failure transition from state " + otherState + " to " + state,
              threwStateEx);
        }
      }
    }

    // Check that no invalid deletions are allowed.
    for (LDBPartitionState state : LDBPartitionState.values()) {
      // DELETING is the only state skipped here, so deletePartition must throw
      // IllegalStateException from every other state. The first loop showed that deletion succeeds
      // from DELETING.
      if (state != LDBPartitionState.DELETING) {
        store.putPartitionWithStateInternal(partition, state);
        boolean threwStateEx = false;
        try {
          store.deletePartition(partition);
        } catch (IllegalStateException stateException) {
          threwStateEx = true;
        }
        assertTrue("Expected a failure deleting from state " + state, threwStateEx);
      }
    }
  }

  @Test
  public void testUpdatePartitionMetadata() throws IOException {
    LDBPartitionMetadataWrapper partition =
        new LDBPartitionMetadataWrapper(TABLE_NAME_1, PARTITION_NAME_1, new Instant(0), null,
            12345, LDBUtils.SCHEMA_TEST_ONLY);

    LDBPartitionMetadataWrapper partitionWithEndTime =
        new LDBPartitionMetadataWrapper(TABLE_NAME_1, PARTITION_NAME_1, new Instant(0),
            new Instant(1), 12345, LDBUtils.SCHEMA_TEST_ONLY);

    assertNoPartitions(TABLE_NAME_1);

    for (LDBPartitionState state : LDBPartitionState.values()) {
      // The unchecked put places the open-ended partition directly in each state in turn.
      store.putPartitionWithStateInternal(partition, state);

      // The update replaces the stored metadata with the copy that has end time 1. The partition
      // stays in the same state, as the lookup by that state below confirms.
      store.updatePartitionMetadata(partitionWithEndTime);

      assertEquals(partitionWithEndTime.getAvro(),
          Iterables.getOnlyElement(store.getPartitionsInState(TABLE_NAME_1, state)));

      // The internal delete removes the row from any state, whereas the checked deletePartition
      // refuses to delete outside DELETING.
      store.deletePartitionInternal(partitionWithEndTime);
      // Make sure the partition metadata get cleared, regardless of the state.
      assertNoPartitions(TABLE_NAME_1);
    }
  }

  /**
   * Listings are always per state, so every state is checked in turn.
   */
  private void assertNoPartitions(String tableName) throws IOException {
    for (LDBPartitionState state : LDBPartitionState.values()) {
      assertNoPartitionsInState(tableName, state);
    }
  }

  private void assertNoPartitionsInState(String tableName, LDBPartitionState state)
      throws IOException {
    List<LDBPartitionMetadata> partitionsInState = store.getPartitionsInState(tableName, state);
    // The failure message joins the unexpected partitions so the stray rows appear in the report.
    if (!partitionsInState.isEmpty()) {
      fail("Expected no partitions in state " + state + " but got " +
          Joiner.on(", ").join(partitionsInState));
    }
  }

  private void writePartitionMetadata(String tableName, String partitionName, Instant startTime,
      Instant endTime) {
    writePartitionMetadata(store, tableName, partitionName, startTime, endTime);
  }

  /**
   * Public and static so other tests can seed a store. It writes straight into ACTIVE through the
   * unchecked internal put, with schema version 2 and the test-only schema.
   */
  public static void writePartitionMetadata(LDBPartitionMetadataStore store, String tableName, String partitionName,
      Instant startTime,
      Instant endTime) {
    store.putPartitionWithStateInternal(new LDBPartitionMetadataWrapper(tableName, partitionName,
        startTime, endTime, 2, LDBUtils.SCHEMA_TEST_ONLY), LDBPartitionState.ACTIVE);
  }

  @Test
  public void testCheckPartitionKeyPrefix() throws IOException {
    final byte[] PREFIX = LDBPartitionMetadataStore.PARTITION_KEY_PREFIX;
    final byte[] ANY_BYTES = "doesn't matter".getBytes(Charsets.UTF_8);

    // These should not cause exception.
    LDBPartitionMetadataStore.checkPartitionKeyPrefix(PREFIX, ANY_BYTES);
    // A key made of the prefix followed by other bytes is accepted, just as the bare prefix is.
    // The value bytes are arbitrary in every case.
    LDBPartitionMetadataStore.checkPartitionKeyPrefix(Bytes.concat(PREFIX, ANY_BYTES), ANY_BYTES);

    // These should cause exception.
    checkPartitionKeyPrefixDoesntMatch(ANY_BYTES);
    // The prefix must be at the start; a key that contains it only after other bytes still fails.
    checkPartitionKeyPrefixDoesntMatch(Bytes.concat(ANY_BYTES, PREFIX));
  }

  private void checkPartitionKeyPrefixDoesntMatch(byte[] key) {
    final byte[] VALUE = "doesn't matter".getBytes(Charsets.UTF_8);

    // Fails the test unless checkPartitionKeyPrefix rejects the key with IOException.
    boolean threwIOException = false;
    try {
      LDBPartitionMetadataStore.checkPartitionKeyPrefix(key, VALUE);
    } catch (IOException ex) {
      threwIOException = true;
    }
    assertTrue(threwIOException);
  }

  @Test
  public void testCheckRecordMetadataMatchesKey() throws IOException {
    final LDBPartitionMetadata metadata = LDBPartitionMetadata.newBuilder()
        .setSchemaVersion(12345L)
        .setRecordSchema(LDBUtils.SCHEMA_TEST_ONLY)
        .setTableName(TABLE_NAME_1)
        .setPartitionName(PARTITION_NAME_1)
        .setStartTimeMs(0L)
        .setEndTimeMs(1L).build();

    // The key follows the layout stored keys use in these tests: PARTITION_KEY_PREFIX followed by
    // the wrapper key for the same table and partition.
    byte[] key = Bytes.concat(LDBPartitionMetadataStore.PARTITION_KEY_PREFIX,
        new LDBPartitionMetadataWrapper(metadata).getKey());

    // This should not cause exception
    LDBPartitionMetadataStore.checkRecordMetadataMatchesKey(metadata, key);

    // These should cause exception
    checkRecordDoesntMatchKey(metadata, "t1", PARTITION_NAME_2);
    checkRecordDoesntMatchKey(metadata, "t2", PARTITION_NAME_1);
    checkRecordDoesntMatchKey(metadata, "t2", PARTITION_NAME_2);
  }

  /**
   * Builds a prefixed key whose times, version and schema match the record, so only the names can
   * differ, and fails unless checkRecordMetadataMatchesKey rejects it. Because "t1" equals
   * TABLE_NAME_1, the first caller changes only the partition name.
   */
  private void checkRecordDoesntMatchKey(LDBPartitionMetadata metadata, String tableName,
      String partitionName) {
    byte[] anotherKey = Bytes.concat(LDBPartitionMetadataStore.PARTITION_KEY_PREFIX,
        new LDBPartitionMetadataWrapper(tableName, partitionName, new Instant(0), new Instant(1),
            12345, LDBUtils.SCHEMA_TEST_ONLY).getKey());

    boolean threwIOException = false;
    try {
      LDBPartitionMetadataStore.checkRecordMetadataMatchesKey(metadata, anotherKey);
    } catch (IOException ex) {
      threwIOException = true;
    }
    assertTrue(threwIOException);
  }

  @Test
  public void testTableProperty() {
    // The key and values include the supplementary-plane character, so the property bytes
    // round-trip as raw UTF-8.
    byte[] key = CHINESE_CHARACTER.getBytes(Charsets.UTF_8);
    byte[] val1 = (CHINESE_CHARACTER + "test").getBytes(Charsets.UTF_8);

    // No value is written.
    store.setTableProperty(key, val1, true); // write-value-if-absent
    // With the flag set to write only if absent, the first set stores val1 because the key has no
    // value yet.
    assertTrue(Arrays.equals(val1, store.getTableProperty(key)));

    // A value is written.
    byte[] val2 = (CHINESE_CHARACTER + "test").getBytes(Charsets.UTF_8);
    // Passing false writes unconditionally, replacing the stored value.
    store.setTableProperty(key, val2, false);
    assertTrue(Arrays.equals(val2, store.getTableProperty(key)));

    // Check that writing to a regular partition key is not affected by the table property.
    // We already have a test for that prefix check but it's important for
    // getTableProperty() and setTableProperty() to also work correctly.
    key = Bytes.concat(LDBPartitionMetadataStore.PARTITION_KEY_PREFIX, key);
    // A property key that begins with the partition key prefix is still written and read back
    // through the property methods.
    store.setTableProperty(key, val1, false);
    assertTrue(Arrays.equals(val1, store.getTableProperty(key)));
  }
}
