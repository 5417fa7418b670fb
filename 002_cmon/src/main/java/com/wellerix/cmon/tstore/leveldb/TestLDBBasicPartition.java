/*
 * Tests LDBBasicPartition against a real LevelDB database opened through the JNI factory.
 * createPartition runs before each test and gives it a new temporary directory, an open database
 * and a partition wrapping both. closePartition runs afterwards, closes the partition and deletes
 * the directory. The tests cover single and bulk puts read back with get, forward iteration and
 * seek, and opening a partition whose metadata carries a different schema version.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.Options;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test the basic read and write functions of a partition.
 */
public class TestLDBBasicPartition {
  /**
   * Rebuilt before every test and closed after it, so tests never see each other's records.
   */
  private LDBBasicPartition partition = null;
  LDBPartitionMetadataWrapper mockPartitionInfo =
          new LDBPartitionMetadataWrapper("mock-table", "mock-partition", new Instant(0),
                  Instant.now(), 1, LDBUtils.SCHEMA_TEST_ONLY);
  private File baseLdbDirectory;

  @Before
  public void createPartition() throws IOException {
    // A new temporary directory per test means each test starts with an empty database.
    baseLdbDirectory = Files.createTempDir();
    Options options = new Options();
    // Lets open create the database inside the freshly made, empty directory.
    options.createIfMissing(true);
    DB db = JniDBFactory.factory.open(baseLdbDirectory, options);
    partition = new LDBBasicPartition(mockPartitionInfo, db);
  }

  @After
  public void closePartition() throws IOException {
    if (partition != null) {
      partition.close();
    }
    // Removes the database files only after the partition has been closed.
    FileUtils.deleteDirectory(baseLdbDirectory);
  }


  @Test
  public void testSchemaVersionAgnostic() throws IOException {
    // Verify that a partition can be opened if the schema version does not match.
    DB anotherDb = null;
    try {
      // A separate subdirectory is used because the base directory already holds the database
      // opened for this test's partition.
      anotherDb = JniDBFactory.factory.open(new File(baseLdbDirectory, "metadata-2"),
              new Options());
      LDBPartitionMetadataWrapper mockPartitionInfoBadVersion =
              new LDBPartitionMetadataWrapper("mock-table", "mock-partition", new Instant(0),
                      Instant.now(), 12345, LDBUtils.SCHEMA_TEST_ONLY);
      // The version 12345 differs from the 1 in the shared metadata; the test passes as long as
      // this constructor does not throw.
      new LDBBasicPartition(mockPartitionInfoBadVersion, anotherDb);
    } finally {
      if (anotherDb != null) {
        anotherDb.close();
      }
    }
  }

  @Test
  public void testReadWriteBulk() throws IOException {
    // verify write
    Map<byte[], byte[]> records = Maps.newHashMap();
    String keyPrefix = "testKey";
    String valuePrefix = "testValue";
    generateData(records, keyPrefix, valuePrefix, 10);
    // Writes ten pairs in one call, keys testKey0 to testKey9, which the loop then reads back one
    // by one.
    partition.put(records);

    // verify read
    for (int ii = 0; ii < 10; ii++) {
      String key = keyPrefix + ii;
      String expectedValue = valuePrefix + ii;
      byte[] rawValue = partition.get(key.getBytes("UTF-8"));
      String value = new String(rawValue, 0, rawValue.length, "UTF-8");
      Assert.assertEquals(expectedValue, value);
    }
  }

  @Test
  public void testReadWrite() throws IOException {
    // verify write
    String keyPrefix = "testKey";
    String valuePrefix = "testValue";
    partition.put(keyPrefix.getBytes("UTF-8"), valuePrefix.getBytes("UTF-8"));

    // verify read
    byte[] rawValue = partition.get(keyPrefix.getBytes("UTF-8"));
    Assert.assertNotNull(rawValue);

    String value = new String(rawValue, 0, rawValue.length, "UTF-8");
    Assert.assertEquals(valuePrefix, value);
  }

  @Test
  public void testIterator() throws IOException {
    // verify write
    Map<byte[], byte[]> records = Maps.newHashMap();
    String keyPrefix = "testKey";
    String valuePrefix = "testValue";
    generateData(records, keyPrefix, valuePrefix, 10);
    partition.put(records);

    // verify iteration
    LDBBasicPartition.LDBIterator iter = partition.iterator();
    try {
      int pointsSeen = 0;
      while (iter.hasNext()) {
        iter.next();
        pointsSeen++;
      }

      // The fresh iterator starts at the first key, so all ten records written above are counted.
      Assert.assertEquals(10, pointsSeen);

      // verify seek
      String key = keyPrefix + 1;
      // Seeking to testKey1 lands on that exact stored key, so the next entry's value is
      // testValue1.
      iter.seek(key.getBytes("UTF-8"));
      Assert.assertTrue(iter.hasNext());
      byte[] rawValue = iter.next().getValue();
      String value = new String(rawValue, 0, rawValue.length, "UTF-8");
      Assert.assertEquals(valuePrefix + 1, value);
    } finally {
      // Placed in finally so the iterator is released even when an assertion fails.
      LDBBasicPartition.safeClose(iter);
    }
  }

  /**
   * Fills records with pointsNum pairs as UTF-8 bytes; for example, index 3 yields key "testKey3"
   * and value "testValue3".
   */
  private void generateData(Map<byte[], byte[]> records, String keyPrefix, String valuePrefix,
          int pointsNum) throws UnsupportedEncodingException {
    for (int ii = 0; ii < pointsNum; ii++) {
      String key = keyPrefix + ii;
      String value = valuePrefix + ii;
      records.put(key.getBytes("UTF-8"), value.getBytes("UTF-8"));
    }
  }
}
