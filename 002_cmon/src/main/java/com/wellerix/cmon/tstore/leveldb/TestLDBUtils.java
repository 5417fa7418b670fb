/*
 * Checks two helpers used by the LevelDB store: the set of partition states that count as
 * ephemeral, and encoding a long so that LevelDB keys sort in reverse numeric order. The encoding
 * tests write keys into a real LevelDB database in a temporary directory that is deleted after
 * each test.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.ldb.LDBPartitionState;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.google.common.primitives.Longs;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestLDBUtils {
  private File baseLdbDirectory;

  @Before
  public void setup() {
    baseLdbDirectory = Files.createTempDir();
  }

  @After
  public void cleanup() throws IOException {
    FileUtils.deleteDirectory(baseLdbDirectory);
  }

  @Test
  public void testEphemeralPartitionStates() {
    // Every partition state must be either ephemeral or ACTIVE. Adding a new state to the enum
    // without putting it in the ephemeral set makes this difference non-empty and fails the test.
    Sets.SetView<LDBPartitionState> setDifference =
        Sets.difference(ImmutableSet.copyOf(LDBPartitionState.values()),
          Sets.union(LDBUtils.EPHEMERAL_LDB_PARTITION_STATES,
            ImmutableSet.of(LDBPartitionState.ACTIVE)));
    Assert.assertTrue("Found extra states: " + Joiner.on(',').join(setDifference),
      setDifference.isEmpty());
  }

  /**
   * LevelDB's default comparator orders keys by their bytes, so iterating from the first key shows
   * the order the encoding produces.
   */
  @Test
  public void testReverseKeyEncoding() throws IOException {
    Options options = new Options();
    options.createIfMissing(true);
    DB db = JniDBFactory.factory.open(baseLdbDirectory, options);
    db.put(LDBUtils.encodeLongInReverse(100), "a".getBytes());
    db.put(LDBUtils.encodeLongInReverse(-100), "b".getBytes());
    db.put(LDBUtils.encodeLongInReverse(50), "c".getBytes());
    db.put(LDBUtils.encodeLongInReverse(-50), "d".getBytes());
    db.put(LDBUtils.encodeLongInReverse(0), "e".getBytes());

    DBIterator it = db.iterator();
    List<String> results = Lists.newArrayList();
    it.seekToFirst();
    while (it.hasNext()) {
      results.add(new String(it.next().getValue()));
    }
    // Values written for 100, 50, 0, -50 and -100 come back in that order. Keys therefore sort by
    // descending number, negatives included.
    List<String> expected = Lists.newArrayList(new String[] { "a", "c", "e", "d", "b" });
    Assert.assertEquals(expected, results);
  }

  @Test
  public void testReverseDecoding() throws IOException {
    // Covers 100 down to -99, crossing zero, so the sign change is included in the round trip.
    for (long ii = 100; ii > -100; ii--) {
      byte[] encoding = LDBUtils.encodeLongInReverse(ii);
      // Longs.fromByteArray reads the 8-byte encoding as a big-endian long, and reverseLong must
      // undo the transform to give back the original value.
      long decoded = LDBUtils.reverseLong(Longs.fromByteArray(encoding));
      Assert.assertEquals(ii, decoded);
    }
  }
}
