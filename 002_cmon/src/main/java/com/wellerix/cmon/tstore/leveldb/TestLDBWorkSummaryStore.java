/*
 * Checks how the LevelDB work-summary store returns Impala queries when its data is split over two
 * time partitions. Each test moves the end of the existing first partition to a chosen instant and
 * adds a second partition that starts there. It then persists queries on either side of that
 * boundary, across it or exactly on it, and counts what getSummaryIterator yields for several time
 * windows and flag settings. MIN_NEXT_CALLS_FOR_PARTITION_SCAN is a static field shared by every
 * test, so it is lowered to 1 before each test and put back to its saved value afterwards.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.WorkStoreTestBase;
import com.wellerix.cmon.firehose.ImpalaQuery;
import com.wellerix.cmon.firehose.TestImpalaQueryManager;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaQuery;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestLDBWorkSummaryStore extends WorkStoreTestBase {

  /**
   * Saved once when the class loads, so after() can restore whatever value the table had before
   * any test changed the static field.
   */
  private static final int INITIAL_MIN = LDBWorkSummaryTable.MIN_NEXT_CALLS_FOR_PARTITION_SCAN;

  @Before
  public void before() {
    // Each test starts from 1, and testMinimumNextCalls sets its own values on top of that.
    LDBWorkSummaryTable.MIN_NEXT_CALLS_FOR_PARTITION_SCAN = 1;
  }

  @After
  public void after() {
    // Restores the saved value so later tests and other classes don't see a changed static
    // setting.
    LDBWorkSummaryTable.MIN_NEXT_CALLS_FOR_PARTITION_SCAN = INITIAL_MIN;
  }

  @SuppressWarnings("unchecked")
  @Test
  public void testQueryIteration() throws IOException {
    LDBPartitionManager<AvroLDBPartition<AvroImpalaQuery>> partitionManager = impalaStore
        .getTable().partitionManager;
    List<LDBPartitionMetadataWrapper> partitions = partitionManager
        .getAllPartitionMetadata();
    // Moves the first partition's end to 2500, the same instant the new partition below starts at,
    // so the two ranges meet at 2500.
    partitions.get(0).setEndTime(new Instant(2500L));
    LDBPartitionMetadataWrapper testInfo = new LDBPartitionMetadataWrapper(
        impalaStore.getTableName(), "newPartition", new Instant(2500L), null,
        1L, AvroImpalaQuery.SCHEMA$.toString());
    partitionManager.createAndAddPartitions(ImmutableList.of(testInfo));
    // The first query (1000 to 2000) lies wholly before the 2500 boundary, and the second (3000 to
    // 4000) lies wholly after it.
    ImpalaQuery query = TestImpalaQueryManager.createQuery(1L, 1000L, 2000L);
    ImpalaQuery query2 = TestImpalaQueryManager.createQuery(1L, 3000L, 4000L);
    impalaStore.persistSummary(query, -1);
    impalaStore.persistSummary(query2, -1);
    LDBWorkSummaryTable.WorkIterator it =
        impalaStore.getSummaryIterator(new Instant(500L), new Instant(2400L), true);

    try {
      Assert.assertNotNull(it.next());
      Assert.assertFalse(it.hasNext());
    } finally {
      it.close();
    }
    // The window reaches 5000 and covers both queries, but with the flag set to true only one of
    // them is returned.
    it = impalaStore.getSummaryIterator(new Instant(500L), new Instant(5000L), true);
    try {
      Assert.assertNotNull(it.next());
      Assert.assertFalse(it.hasNext());
    } finally {
      it.close();
    }
    // The extra false argument makes the same 500 to 5000 window return both queries.
    it = impalaStore.getSummaryIterator(new Instant(500L), new Instant(5000L), true, false);
    try {
      Assert.assertNotNull(it.next());
      Assert.assertNotNull(it.next());
      Assert.assertFalse(it.hasNext());
    } finally {
      it.close();
    }

    // With the flag set to false this window returns nothing at all, and next() gives null instead
    // of throwing.
    it = impalaStore.getSummaryIterator(new Instant(500L), new Instant(3400L), false);
    try {
      Assert.assertNull(it.next());
    } finally {
      it.close();
    }
  }

  @SuppressWarnings("unchecked")
  @Test
  public void testPersistingQueriesToMultiplePartitions() throws IOException {
    LDBPartitionManager<AvroLDBPartition<AvroImpalaQuery>> partitionManager = impalaStore
        .getTable().partitionManager;
    List<LDBPartitionMetadataWrapper> partitions = partitionManager
        .getAllPartitionMetadata();
    // The boundary here is 1500, so the single query from 1000 to 2000 spans both partitions.
    partitions.get(0).setEndTime(new Instant(1500L));
    LDBPartitionMetadataWrapper testInfo = new LDBPartitionMetadataWrapper(
        impalaStore.getTableName(), "newPartition", new Instant(1500L), null,
        1L, AvroImpalaQuery.SCHEMA$.toString());
    partitionManager.createAndAddPartitions(ImmutableList.of(testInfo));
    ImpalaQuery query = TestImpalaQueryManager.createQuery(1L, 1000L, 2000L);
    impalaStore.persistSummary(query, -1);
    LDBWorkSummaryTable.WorkIterator it = impalaStore.getSummaryIterator(new Instant(
        500L), new Instant(1400L), true);
    try {
      Assert.assertNotNull(it.next());
      Assert.assertFalse(it.hasNext());
    } finally {
      it.close();
    }
    // The same window with the flag set to false returns nothing, even though the query starts
    // inside it.
    it = impalaStore.getSummaryIterator(new Instant(500L), new Instant(1400L), false);
    try {
      Assert.assertNull(it.next());
    } finally {
      it.close();
    }
    // A window that lies only in the second partition (1600 to 3000) still finds the spanning
    // query with either flag value.
    it = impalaStore.getSummaryIterator(new Instant(1600L), new Instant(3000L), true);
    try {
      Assert.assertNotNull(it.next());
      Assert.assertFalse(it.hasNext());
    } finally {
      it.close();
    }
    it = impalaStore.getSummaryIterator(new Instant(1600L), new Instant(3000L), false);
    try {
      Assert.assertNotNull(it.next());
      Assert.assertFalse(it.hasNext());
    } finally {
      it.close();
    }
    // Over the whole range the spanning query comes back once, not once per partition.
    it = impalaStore.getSummaryIterator(new Instant(500L), new Instant(5000L), true);
    try {
      Assert.assertNotNull(it.next());
      Assert.assertFalse(it.hasNext());
    } finally {
      it.close();
    }
    it = impalaStore.getSummaryIterator(new Instant(500L), new Instant(5000L), false);
    try {
      Assert.assertNotNull(it.next());
      Assert.assertNull(it.next());
    } finally {
      it.close();
    }
  }

  @SuppressWarnings("unchecked")
  @Test
  public void testMinimumNextCalls() {
    // A threshold of 3 is greater than the number of next() calls below, so this is the case where
    // the iterator is called fewer times than the minimum.
    LDBWorkSummaryTable.MIN_NEXT_CALLS_FOR_PARTITION_SCAN = 3;
    LDBPartitionManager<AvroLDBPartition<AvroImpalaQuery>> partitionManager = impalaStore
        .getTable().partitionManager;
    List<LDBPartitionMetadataWrapper> partitions = partitionManager
        .getAllPartitionMetadata();
    partitions.get(0).setEndTime(new Instant(1500L));
    LDBPartitionMetadataWrapper testInfo = new LDBPartitionMetadataWrapper(
        impalaStore.getTableName(), "newPartition", new Instant(1500L), null,
        1L, AvroImpalaQuery.SCHEMA$.toString());
    partitionManager.createAndAddPartitions(ImmutableList.of(testInfo));
    // One query sits wholly in the first partition (1000 to 1200, boundary 1500) and one wholly in
    // the second (3000 to 4000).
    ImpalaQuery query = TestImpalaQueryManager.createQuery(1L, 1000L, 1200L);
    impalaStore.persistSummary(query, -1);
    ImpalaQuery query2 = TestImpalaQueryManager.createQuery(1L, 3000L, 4000L);
    impalaStore.persistSummary(query2, -1);
    LDBWorkSummaryTable.WorkIterator it = impalaStore.getSummaryIterator(new Instant(
        500L), new Instant(5000L), false);
    try {
      Assert.assertNotNull(it.next());
      Assert.assertNotNull(it.next());
      Assert.assertNull(it.next());
    } finally {
      it.close();
    }

    // With a much higher threshold and a window that starts at -500, the same two queries must
    // still come back.
    LDBWorkSummaryTable.MIN_NEXT_CALLS_FOR_PARTITION_SCAN = 10000;
    it = impalaStore.getSummaryIterator(new Instant(-500L), new Instant(5000L), false);
    try {
      Assert.assertNotNull(it.next());
      Assert.assertNotNull(it.next());
      Assert.assertNull(it.next());
    } finally {
      it.close();
    }
  }

  @SuppressWarnings("unchecked")
  @Test
  public void testQueriesOnTheBorder() throws IOException {
    LDBPartitionManager<AvroLDBPartition<AvroImpalaQuery>> partitionManager = impalaStore
        .getTable().partitionManager;
    List<LDBPartitionMetadataWrapper> partitions = partitionManager
        .getAllPartitionMetadata();
    partitions.get(0).setEndTime(new Instant(1500L));
    LDBPartitionMetadataWrapper testInfo = new LDBPartitionMetadataWrapper(
        impalaStore.getTableName(), "newPartition", new Instant(1500L), null,
        1L, AvroImpalaQuery.SCHEMA$.toString());
    partitionManager.createAndAddPartitions(ImmutableList.of(testInfo));
    // Both queries touch the 1500 boundary: one starts exactly on it and the other ends exactly on
    // it.
    ImpalaQuery query = TestImpalaQueryManager.createQuery(1L, 1500L, 2000L);
    ImpalaQuery query2 = TestImpalaQueryManager.createQuery(1L, 1000L, 1500L);
    impalaStore.persistSummary(query, -1);
    impalaStore.persistSummary(query2, -1);
    // A window that ends at 1500 returns both queries, so a query that starts exactly at the
    // window's end is included.
    LDBWorkSummaryTable.WorkIterator it =
        impalaStore.getSummaryIterator(new Instant(500L), new Instant(1500L), true);

    try {
      Assert.assertNotNull(it.next());
      Assert.assertNotNull(it.next());
      Assert.assertNull(it.next());
    } finally {
      it.close();
    }

    // A 1 ms window that starts at the boundary also returns both queries, including the one that
    // ends exactly at 1500.
    it = impalaStore.getSummaryIterator(new Instant(1500L), new Instant(1501L), true);
    try {
      Assert.assertNotNull(it.next());
      Assert.assertNotNull(it.next());
      Assert.assertFalse(it.hasNext());
    } finally {
      it.close();
    }
  }

  @Test
  public void testEmptyQueriesIterator() {
    // Nothing has been persisted here, so the iterator must report no elements straight away.
    LDBWorkSummaryTable.WorkIterator it = impalaStore.getSummaryIterator(new Instant(500L),
        new Instant(1400L), true);
    try {
      Assert.assertFalse(it.hasNext());
    } finally {
      it.close();
    }
  }
}
