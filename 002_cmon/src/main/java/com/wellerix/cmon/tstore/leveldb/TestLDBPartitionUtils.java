/*
 * Checks how the partition helpers choose partitions for reads versus writes, using a mock
 * partition manager supplied by a JUnit rule. Each test registers partition metadata with the
 * manager and passes in a callback that records which partitions it receives. One test covers a
 * single open-ended partition; the other covers the limit on how many partitions a write may
 * reach.
 */
package com.wellerix.cmon.tstore.leveldb;

import static com.wellerix.cmon.tstore.leveldb.TestLDBPartitionManager.makeTableInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmon.ldb.RawXEntityDataPoint;
import com.wellerix.cmon.tstore.leveldb.TestLDBPartitionManager.MockPartition;

import java.io.IOException;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.lang.mutable.MutableInt;
import org.joda.time.Instant;
import org.junit.Rule;
import org.junit.Test;

public class TestLDBPartitionUtils {
  static LDBTableInfo TABLE_INFO = makeTableInfo("table1");

  /**
   * The rule supplies resource.manager, the manager each test registers its partitions with.
   */
  @Rule
  public PartitionManagerResource<MockPartition> resource =
      new PartitionManagerResource<MockPartition>();

  @Test
  public void testWriteToOldPartition() throws IOException {
    LDBPartitionMetadataWrapper info = new LDBPartitionMetadataWrapper(TABLE_INFO.getTableName(),
        "test", Instant.now(), null, 1, RawXEntityDataPoint.SCHEMA$.toString());
    resource.manager.createPartition(info);
    // MutableInt is a writable holder the anonymous callbacks can update, since they may only
    // capture final locals. Each callback stores a different number, so the asserts show which
    // helpers ran.
    final MutableInt count = new MutableInt(0);
    // The partition starts when it is created and has no end time. A write over a range just after
    // that leaves count at 0, so the write helper does not pass this partition to the callback.
    LDBPartitionUtils.writeForEachPartition(resource.manager, Instant.now(), Instant.now(),
        new LDBPartitionUtils.PartitionCallable<MockPartition>() {
          @Override
          public void call(MockPartition partition) {
            count.setValue(1);
          }
        }, -1);
    assertEquals(Integer.valueOf(0), count.getValue());
    // The read helper over the same kind of range does reach the partition, setting count to 2.
    LDBPartitionUtils.readForEachPartition(resource.manager, Instant.now(), Instant.now(),
        new LDBPartitionUtils.PartitionCallable<MockPartition>() {
          @Override
          public void call(MockPartition partition) {
            count.setValue(2);
          }
        });
    assertEquals(Integer.valueOf(2), count.getValue());
    LDBPartitionUtils.writeForPartition(resource.manager, Instant.now(),
        new LDBPartitionUtils.PartitionCallable<MockPartition>() {
          @Override
          public void call(MockPartition partition) {
            count.setValue(3);
          }
        });
    // The single-instant write helper skips the partition as well, so count is still 2; the read
    // helper below then sets it to 4.
    assertEquals(Integer.valueOf(2), count.getValue());
    LDBPartitionUtils.readForPartition(resource.manager, Instant.now(),
        new LDBPartitionUtils.PartitionCallable<MockPartition>() {
          @Override
          public void call(MockPartition partition) {
            count.setValue(4);
          }
        });
    assertEquals(Integer.valueOf(4), count.getValue());
  }

  @Test
  public void testMaxPartitionsToUpdate() throws IOException {
    // The three partitions cover 101-200, 201-300 and 301-400 back to back, so the range 150 to
    // 350 overlaps all of them.
    LDBPartitionMetadataWrapper info1 = new LDBPartitionMetadataWrapper(TABLE_INFO.getTableName(),
        "test1", new Instant(101L), new Instant(200L), 1, RawXEntityDataPoint.SCHEMA$.toString());
    info1.setReadOnly(false);
    resource.manager.createPartition(info1);
    LDBPartitionMetadataWrapper info2 = new LDBPartitionMetadataWrapper(TABLE_INFO.getTableName(),
        "test2", new Instant(201L), new Instant(300L), 1, RawXEntityDataPoint.SCHEMA$.toString());
    resource.manager.createPartition(info2);
    info2.setReadOnly(false);
    LDBPartitionMetadataWrapper info3 = new LDBPartitionMetadataWrapper(TABLE_INFO.getTableName(),
        "test3", new Instant(301), new Instant(400), 1, RawXEntityDataPoint.SCHEMA$.toString());
    resource.manager.createPartition(info3);
    info3.setReadOnly(false);

    final MutableBoolean p1Called = new MutableBoolean(false);
    final MutableBoolean p2Called = new MutableBoolean(false);
    final MutableBoolean p3Called = new MutableBoolean(false);
    LDBPartitionUtils.PartitionCallable<MockPartition> callable = new LDBPartitionUtils.PartitionCallable<MockPartition>() {
      @Override
      public void call(MockPartition partition) {
        if (partition.getPartitionMetadata().getPartitionName().equals("test1")) {
          p1Called.setValue(true);
        }
        if (partition.getPartitionMetadata().getPartitionName().equals("test2")) {
          p2Called.setValue(true);
        }
        if (partition.getPartitionMetadata().getPartitionName().equals("test3")) {
          p3Called.setValue(true);
        }
      }
    };
    // With a limit of -1 all three callbacks fire, so -1 places no cap on the count.
    LDBPartitionUtils.writeForEachPartition(resource.manager, new Instant(150L), new Instant(
        350L) ,callable, -1);
    assertTrue(p1Called.booleanValue());
    assertTrue(p2Called.booleanValue());
    assertTrue(p3Called.booleanValue());

    p1Called.setValue(false);
    p2Called.setValue(false);
    p3Called.setValue(false);
    // With a limit of 2 only test2 and test3 are called. The limit keeps the partitions with the
    // latest time ranges and drops test1.
    LDBPartitionUtils.writeForEachPartition(resource.manager, new Instant(150L), new Instant(
        350L) ,callable, 2);
    assertFalse(p1Called.booleanValue());
    assertTrue(p2Called.booleanValue());
    assertTrue(p3Called.booleanValue());

    p1Called.setValue(false);
    p2Called.setValue(false);
    p3Called.setValue(false);
    // A limit of 100, above the three overlapping partitions, behaves like no limit.
    LDBPartitionUtils.writeForEachPartition(resource.manager, new Instant(150L), new Instant(
        350L) ,callable, 100);
    assertTrue(p1Called.booleanValue());
    assertTrue(p2Called.booleanValue());
    assertTrue(p3Called.booleanValue());
  }
}
