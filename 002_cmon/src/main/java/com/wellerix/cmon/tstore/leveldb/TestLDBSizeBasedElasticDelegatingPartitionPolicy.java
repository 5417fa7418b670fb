/*
 * Tests for the elastic, size-based delegating partition policy. They check how
 * `calculateTableSize` totals partition sizes from a mocked partition manager, and how
 * `chopPartitions` takes a leading run of partitions whose sizes cover a byte target. They check
 * how `getPartitionsToExpire` weighs a table's own limit against the combined usage of every
 * registered table. They also check that calls for a registered table are forwarded to that
 * table's own policy, while calls for an unregistered table are rejected. Each test stubs
 * `LDBPartitionManager` mocks with `doReturn`, builds `LDBTableInfo` objects, registers tables
 * where needed and then asserts on the result.
 */
package com.wellerix.cmon.tstore.leveldb;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.List;

import org.assertj.core.api.JUnitSoftAssertions;
import org.javatuples.Pair;
import org.joda.time.Instant;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.mockito.Mockito;

public class TestLDBSizeBasedElasticDelegatingPartitionPolicy {

  /**
   * Passed to `usingElementComparatorOnFields` so wrappers are compared only by table and
   * partition name. The `partition` helper stamps each wrapper with the current time, so two
   * wrappers built by separate calls need not be equal in their other fields.
   */
  private static final String FIELD_TABLE_NAME = "tableName";

  private static final String FIELD_PARTITION_NAME = "partitionName";

  /**
   * Soft assertions made through this rule do not stop the test at the first failure. All failures
   * are collected and reported together when the test method ends.
   */
  @Rule
  public final JUnitSoftAssertions softly = new JUnitSoftAssertions();

  /**
   * Runs once before any test in the class. It sets the manager's shared, static start time to
   * epoch zero, so every test sees the same value whatever order the tests run in.
   */
  @BeforeClass
  public static void setup() {
    LDBPartitionManager.setGlobalStartTime(new Instant(0));
  }

  /**
   * Three partitions of 50 bytes each, all present on disk, should total 150 bytes. They should be
   * reported in the order the manager lists them.
   */
  @Test
  public void calculateTableSizeMultiplePartitions() {
    String TABLE = "table1";

    // The later tests' notes treat the first argument, 100, as the table's size limit.
    LDBSizeBasedPartitionPolicy tablePolicy =
        new LDBSizeBasedPartitionPolicy(100, 60000, TABLE, LDBTableInfo.TableConfigType.RAW_TS);

    new LDBTableInfo("application", TABLE, tablePolicy, 1,
        LDBTableInfo.TableConfigType.WORK_INDEX, LDBUtils.SCHEMA_TEST_ONLY);

    @SuppressWarnings("unchecked")
    LDBPartitionManager<LDBBasicPartition> mockManager = mock(LDBPartitionManager.class);

    LDBPartitionMetadataWrapper tablePart1 = partition(TABLE, "partition1");
    LDBPartitionMetadataWrapper tablePart2 = partition(TABLE, "partition2");
    LDBPartitionMetadataWrapper tablePart3 = partition(TABLE, "partition3");

    doReturn(ImmutableList.of(tablePart1, tablePart2, tablePart3)).when(mockManager)
        .getAllPartitionMetadata();

    // The `any()` matcher makes every partition report 50 bytes, whichever wrapper is passed.
    doReturn(50l).when(mockManager).getPartitionSizeInBytes(any(
        LDBPartitionMetadataWrapper.class));
    // Every partition directory exists, so no partition is treated as missing in this test.
    doReturn(true).when(mockManager).partitionDirectoryExists(any(
        LDBPartitionMetadataWrapper.class));

    // `calculateTableSize` is static and reads everything it needs from the manager passed in.
    LDBSizeBasedElasticDelegatingPartitionPolicy.TableUsage tableUsage =
        LDBSizeBasedElasticDelegatingPartitionPolicy.calculateTableSize(mockManager);

        // 3 partitions × 50 bytes = 150.
        softly.assertThat(tableUsage.getTotalSizeInBytes())
            .as("tableUsage.getTotalSizeInBytes()")
            .isEqualTo(150);

        // `containsExactly` checks both order and content. Each pair holds the size in bytes first
        // and the wrapper second, in the same order as the stubbed metadata list.
        softly.assertThat(tableUsage.getPartitions())
            .usingFieldByFieldElementComparator()
            .containsExactly(
                Pair.with(50L, tablePart1),
                Pair.with(50L, tablePart2),
                Pair.with(50L, tablePart3));
  }

  @Test
  public void calculateTableSizeMissingPartitions() {
    // same test as above, however we are simulating that some of the partitions in the
    // TS manager have been expired already by DELETING 2nd partition from disk
    // We are expecting that for this table, total size is SMALLER than in above case.

    String TABLE = "table1";

    // Same setup as the previous test, but sizes and directory checks are stubbed per partition
    // rather than with `any()`.
    LDBSizeBasedPartitionPolicy tablePolicy =
        new LDBSizeBasedPartitionPolicy(100, 60000, TABLE, LDBTableInfo.TableConfigType.RAW_TS);

    new LDBTableInfo("application", TABLE, tablePolicy, 1,
        LDBTableInfo.TableConfigType.WORK_INDEX, LDBUtils.SCHEMA_TEST_ONLY);

    @SuppressWarnings("unchecked")
    LDBPartitionManager<LDBBasicPartition> mockManager = mock(LDBPartitionManager.class);

    LDBPartitionMetadataWrapper table1part1 = partition(TABLE, "partition1");
    LDBPartitionMetadataWrapper table1part2 = partition(TABLE, "partition2");
    LDBPartitionMetadataWrapper table1part3 = partition(TABLE, "partition3");

    // The manager reports a mocked partitions directory whose absolute path is `/tmp`, for any
    // code in `calculateTableSize` that asks for it.
    File tmpDir = mock(File.class);
    doReturn(tmpDir).when(mockManager).getPartitionsDirectory();
    doReturn("/tmp").when(tmpDir).getAbsolutePath();

    doReturn(ImmutableList.of(table1part1, table1part2, table1part3)).when(mockManager)
        .getAllPartitionMetadata();

    doReturn(10l).when(mockManager).getPartitionSizeInBytes(table1part1);
    doReturn(30l).when(mockManager).getPartitionSizeInBytes(table1part3);
    doReturn(true).when(mockManager).partitionDirectoryExists(table1part1);
    // partition2 is reported as gone from disk, which simulates a partition that has already been
    // expired.
    doReturn(false).when(mockManager).partitionDirectoryExists(table1part2);
    doReturn(true).when(mockManager).partitionDirectoryExists(table1part3);

    LDBSizeBasedElasticDelegatingPartitionPolicy.TableUsage tableUsage =
        LDBSizeBasedElasticDelegatingPartitionPolicy.calculateTableSize(mockManager);

        // 10 + 0 + 30 = 40, less than the 60 a fully present table with these sizes would give.
        softly.assertThat(tableUsage.getTotalSizeInBytes())
            .as("tableUsage.getTotalSizeInBytes()")
            .isEqualTo(40);

        // The missing partition is still listed in its original position, with a size of 0 rather
        // than being dropped.
        softly.assertThat(tableUsage.getPartitions())
            .usingFieldByFieldElementComparator()
            .containsExactly(
                Pair.with(10L, table1part1),
                Pair.with(0L, table1part2),
                Pair.with(30L, table1part3)
            );
  }

  /**
   * One 10-byte partition already covers a 1-byte target, so only the first partition should be
   * returned.
   */
  @Test
  public void chopPartitionsLastPartitionFulfillsLimit() {
    String TABLE = "table";

    // `addPartition` returns the usage object, so calls chain. The order of the calls is the order
    // in which `chopPartitions` walks the partitions.
    LDBSizeBasedElasticDelegatingPartitionPolicy.TableUsage usage =
        new LDBSizeBasedElasticDelegatingPartitionPolicy.TableUsage(TABLE)
            .addPartition(10L, partition(TABLE, "partition1"))
            .addPartition(10L, partition(TABLE, "partition2"))
            .addPartition(10L, partition(TABLE, "partition3"));

    // `chopPartitions(usage, bytes)` returns partitions from the front of the usage list until
    // their sizes cover the requested byte count.
    List<LDBPartitionMetadataWrapper> choppedPartitions =
        LDBSizeBasedElasticDelegatingPartitionPolicy.chopPartitions(usage, 1L);

    assertThat(choppedPartitions)

        .usingElementComparatorOnFields(FIELD_TABLE_NAME, FIELD_PARTITION_NAME)
        .containsExactly(partition(TABLE, "partition1"));
  }

  /**
   * Running sum: 10, then 22 (still below 30), then 33, which reaches 30, so the first three
   * partitions are expected and partitions 4 and 5 stay.
   */
  @Test
  public void chopPartitionsNeedsMultiplePartitionsToFulfillLimit() {
    String TABLE = "table";

    LDBSizeBasedElasticDelegatingPartitionPolicy.TableUsage usage =
        new LDBSizeBasedElasticDelegatingPartitionPolicy.TableUsage(TABLE)
            .addPartition(10L, partition(TABLE, "partition1"))
            .addPartition(12L, partition(TABLE, "partition2"))
            .addPartition(11L, partition(TABLE, "partition3"))
            .addPartition(10L, partition(TABLE, "partition4"))
            .addPartition(14L, partition(TABLE, "partition5"));

    List<LDBPartitionMetadataWrapper> choppedPartitions =
        LDBSizeBasedElasticDelegatingPartitionPolicy.chopPartitions(usage, 30L);

    assertThat(choppedPartitions)
        .usingElementComparatorOnFields(FIELD_TABLE_NAME, FIELD_PARTITION_NAME)
        .containsExactly(
            partition(TABLE, "partition1"),
            partition(TABLE, "partition2"),
            partition(TABLE, "partition3"));
  }

  /**
   * With a target of 0 bytes nothing needs freeing, so the result is empty even though a partition
   * exists.
   */
  @Test
  public void chopPartitionsNothingToChop() {
    String TABLE = "table";

    LDBSizeBasedElasticDelegatingPartitionPolicy.TableUsage usage =
        new LDBSizeBasedElasticDelegatingPartitionPolicy.TableUsage(TABLE)
            .addPartition(1L, partition(TABLE, "partition1"));

    List<LDBPartitionMetadataWrapper> choppedPartitions =
        LDBSizeBasedElasticDelegatingPartitionPolicy.chopPartitions(usage, 0L);

    assertThat(choppedPartitions).isEmpty();
  }

  /**
   * 1 + 1 + 1 = 3 meets the 3-byte target exactly. All three partitions are chosen, which shows
   * that reaching the target exactly is enough to stop.
   */
  @Test
  public void chopPartitionsAllToChop() {
    String TABLE = "table";

    LDBSizeBasedElasticDelegatingPartitionPolicy.TableUsage usage =
        new LDBSizeBasedElasticDelegatingPartitionPolicy.TableUsage(TABLE)
            .addPartition(1L, partition(TABLE, "partition1"))
            .addPartition(1L, partition(TABLE, "partition2"))
            .addPartition(1L, partition(TABLE, "partition3"));

    List<LDBPartitionMetadataWrapper> choppedPartitions =
        LDBSizeBasedElasticDelegatingPartitionPolicy.chopPartitions(usage, 3L);

    assertThat(choppedPartitions)
        .usingElementComparatorOnFields(FIELD_TABLE_NAME, FIELD_PARTITION_NAME)
        .containsExactly(
            partition(TABLE, "partition1"),
            partition(TABLE, "partition2"),
            partition(TABLE, "partition3"));
  }

  /**
   * Table 1 holds 90 of its 100 bytes and table 2 holds 20 of its 100. Neither limit is exceeded,
   * and the total of 110 is below the combined 200, so nothing should expire.
   */
  @Test
  public void getPartitionsToExpireTableSizeIsBelowIndividualLimitAndTotalLimitIsNotExceeded() {
    // Table 1 (limit = 100)
    // partition 1 - size 90

    // Table 2 (limit = 100)
    // partition 1 - size 20

    String TABLE_1 = "table1";
    String TABLE_2 = "table2";

    LDBSizeBasedPartitionPolicy tablePolicy1 =
        new LDBSizeBasedPartitionPolicy(100, 60000, TABLE_1, LDBTableInfo.TableConfigType.RAW_TS);

    LDBTableInfo tableInfo1 = new LDBTableInfo("application", TABLE_1, tablePolicy1, 1,
        LDBTableInfo.TableConfigType.WORK_INDEX, LDBUtils.SCHEMA_TEST_ONLY);

    @SuppressWarnings("unchecked")
    LDBPartitionManager<LDBBasicPartition> mockManager1 = mock(LDBPartitionManager.class);

    LDBPartitionMetadataWrapper table1part1 = partition(TABLE_1, "partition1");

    doReturn(ImmutableList.of(table1part1)).when(mockManager1).getAllPartitionMetadata();
    doReturn(90L).when(mockManager1).getPartitionSizeInBytes(any(
        LDBPartitionMetadataWrapper.class));
    doReturn(true).when(mockManager1).partitionDirectoryExists(any(
        LDBPartitionMetadataWrapper.class));
    // The policy can reach the table info through the manager, so `getTableInfo` is stubbed to
    // return the matching info.
    doReturn(tableInfo1).when(mockManager1).getTableInfo();

    LDBSizeBasedPartitionPolicy tablePolicy2 =
        new LDBSizeBasedPartitionPolicy(100, 60000, TABLE_2, LDBTableInfo.TableConfigType.RAW_TS);

    LDBTableInfo tableInfo2 = new LDBTableInfo("application", TABLE_2, tablePolicy2, 1,
        LDBTableInfo.TableConfigType.WORK_INDEX, LDBUtils.SCHEMA_TEST_ONLY);

    @SuppressWarnings("unchecked")
    LDBPartitionManager<LDBBasicPartition> mockManager2 = mock(LDBPartitionManager.class);

    LDBPartitionMetadataWrapper table2part1 = partition(TABLE_2, "partition1");

    doReturn(ImmutableList.of(table2part1)).when(mockManager2).getAllPartitionMetadata();
    doReturn(20l).when(mockManager2).getPartitionSizeInBytes(any(LDBPartitionMetadataWrapper.class));
    doReturn(true).when(mockManager2).partitionDirectoryExists(any(
        LDBPartitionMetadataWrapper.class));
    doReturn(tableInfo2).when(mockManager2).getTableInfo();

    // The elastic policy starts with no tables. Both tables are registered before the query so
    // their combined usage can be seen.
    LDBSizeBasedElasticDelegatingPartitionPolicy elasticPolicy = new LDBSizeBasedElasticDelegatingPartitionPolicy();

    // Each registration wraps a manager and its table info in a raw stream table. This pairing
    // lets the policy read each table's partitions and limit.
    elasticPolicy.registerTable(new LDBTimeSeriesRawStreamTable(mockManager1, tableInfo1));
    elasticPolicy.registerTable(new LDBTimeSeriesRawStreamTable(mockManager2, tableInfo2));

    // Only table 1 is asked about. The expected result depends on table 2's usage as well, through
    // the combined total.
    List<LDBPartitionMetadataWrapper> partitionsToExpireForTable1 =
        elasticPolicy.getPartitionsToExpire(mockManager1, new Instant(), tableInfo1);

    assertThat(partitionsToExpireForTable1).isEmpty();
  }

  /**
   * Table 1 uses 80 bytes, below its limit of 100, and table 2 uses 120. The total of 200 equals
   * the combined limit rather than exceeding it, so table 1 should lose nothing.
   */
  @Test
  public void getPartitionsToExpireTableSizeIsBelowIndividualLimitButTotalLimitIsExceeded() {
    // Table 1 (limit = 100)
    // partition 1 - size 40
    // partition 2 - size 40

    // Table 2 (limit = 100)
    // partition 1 - size 40
    // partition 2 - size 40
    // partition 3 - size 40

    // total size = 200

    // Table 1 has not exceeded its individual limit of 100,
    // so for Table 1 we should not expire any partitions

    String TABLE_1 = "table1";
    String TABLE_2 = "table2";

    LDBSizeBasedPartitionPolicy tablePolicy1 =
        new LDBSizeBasedPartitionPolicy(100, 60000, TABLE_1, LDBTableInfo.TableConfigType.RAW_TS);

    LDBTableInfo tableInfo1 = new LDBTableInfo("application", TABLE_1, tablePolicy1, 1,
        LDBTableInfo.TableConfigType.WORK_INDEX, LDBUtils.SCHEMA_TEST_ONLY);

    @SuppressWarnings("unchecked")
    LDBPartitionManager<LDBBasicPartition> mockManager1 = mock(LDBPartitionManager.class);

    LDBPartitionMetadataWrapper table1part1 = partition(TABLE_1, "partition1");
    LDBPartitionMetadataWrapper table1part2 = partition(TABLE_1, "partition2");

    // Two partitions of 40 bytes each give table 1 a total of 80.
    doReturn(ImmutableList.of(table1part1, table1part2)).when(mockManager1).getAllPartitionMetadata();
    doReturn(40L).when(mockManager1).getPartitionSizeInBytes(any(LDBPartitionMetadataWrapper.class));
    doReturn(true).when(mockManager1).partitionDirectoryExists(any(
        LDBPartitionMetadataWrapper.class));
    doReturn(tableInfo1).when(mockManager1).getTableInfo();

    LDBSizeBasedPartitionPolicy tablePolicy2 =
        new LDBSizeBasedPartitionPolicy(100, 60000, TABLE_2, LDBTableInfo.TableConfigType.RAW_TS);

    LDBTableInfo tableInfo2 = new LDBTableInfo("application", TABLE_2, tablePolicy2, 1,
        LDBTableInfo.TableConfigType.WORK_INDEX, LDBUtils.SCHEMA_TEST_ONLY);

    @SuppressWarnings("unchecked")
    LDBPartitionManager<LDBBasicPartition> mockManager2 = mock(LDBPartitionManager.class);

    LDBPartitionMetadataWrapper table2part1 = partition(TABLE_2, "partition1");
    LDBPartitionMetadataWrapper table2part2 = partition(TABLE_2, "partition2");
    LDBPartitionMetadataWrapper table2part3 = partition(TABLE_2, "partition3");

    // Three partitions of 40 bytes each give table 2 a total of 120, over its own limit by 20.
    doReturn(ImmutableList.of(table2part1, table2part2, table2part3)).when(mockManager2).getAllPartitionMetadata();
    doReturn(40L).when(mockManager2).getPartitionSizeInBytes(any(LDBPartitionMetadataWrapper.class));
    doReturn(true).when(mockManager2).partitionDirectoryExists(any(
        LDBPartitionMetadataWrapper.class));
    doReturn(tableInfo2).when(mockManager2).getTableInfo();

    LDBSizeBasedElasticDelegatingPartitionPolicy elasticPolicy = new LDBSizeBasedElasticDelegatingPartitionPolicy();

    elasticPolicy.registerTable(new LDBTimeSeriesRawStreamTable(mockManager1, tableInfo1));
    elasticPolicy.registerTable(new LDBTimeSeriesRawStreamTable(mockManager2, tableInfo2));

    List<LDBPartitionMetadataWrapper> partitionsToExpireForTable1 =
        elasticPolicy.getPartitionsToExpire(mockManager1, new Instant(), tableInfo1);

    assertThat(partitionsToExpireForTable1).isEmpty();
  }

  /**
   * Table 1 uses 150 bytes, over its limit of 100 by 50, and table 2 uses 20. The total of 170
   * stays within the combined 200, so table 1 may borrow the unused space and nothing is expired.
   */
  @Test
  public void getPartitionsToExpireTableSizeIsOverIndividualLimitButTotalLimitIsNotExceeded() {
    // Table 1 (limit = 100)
    // partition 1 - size 150

    // Table 2 (limit = 100)
    // partition 1 - size 20

    // total size = 170, table 1 is over its limit of 100 (by 50), but since total space in use is not
    // over 200, we'll let Table 1 go over its individual limit and thus wont expire any partitions

    String TABLE_1 = "table1";
    String TABLE_2 = "table2";

    LDBSizeBasedPartitionPolicy tablePolicy1 =
        new LDBSizeBasedPartitionPolicy(100, 60000, TABLE_1, LDBTableInfo.TableConfigType.RAW_TS);

    LDBTableInfo tableInfo1 = new LDBTableInfo("application", TABLE_1, tablePolicy1, 1,
        LDBTableInfo.TableConfigType.WORK_INDEX, LDBUtils.SCHEMA_TEST_ONLY);

    @SuppressWarnings("unchecked")
    LDBPartitionManager<LDBBasicPartition> mockManager1 = mock(LDBPartitionManager.class);

    LDBPartitionMetadataWrapper table1part1 = partition(TABLE_1, "partition1");

    // A single 150-byte partition makes table 1 exceed its own limit on its own.
    doReturn(ImmutableList.of(table1part1)).when(mockManager1).getAllPartitionMetadata();
    doReturn(150L).when(mockManager1).getPartitionSizeInBytes(any(LDBPartitionMetadataWrapper.class));
    doReturn(true).when(mockManager1).partitionDirectoryExists(any(
        LDBPartitionMetadataWrapper.class));
    doReturn(tableInfo1).when(mockManager1).getTableInfo();

    LDBSizeBasedPartitionPolicy tablePolicy2 =
        new LDBSizeBasedPartitionPolicy(100, 60000, TABLE_2, LDBTableInfo.TableConfigType.RAW_TS);

    LDBTableInfo tableInfo2 = new LDBTableInfo("application", TABLE_2, tablePolicy2, 1,
        LDBTableInfo.TableConfigType.WORK_INDEX, LDBUtils.SCHEMA_TEST_ONLY);

    @SuppressWarnings("unchecked")
    LDBPartitionManager<LDBBasicPartition> mockManager2 = mock(LDBPartitionManager.class);

    LDBPartitionMetadataWrapper table2part1 = partition(TABLE_2, "partition1");

    doReturn(ImmutableList.of(table2part1)).when(mockManager2).getAllPartitionMetadata();
    doReturn(20l).when(mockManager2).getPartitionSizeInBytes(any(LDBPartitionMetadataWrapper.class));
    doReturn(true).when(mockManager2).partitionDirectoryExists(any(
        LDBPartitionMetadataWrapper.class));
    doReturn(tableInfo2).when(mockManager2).getTableInfo();

    LDBSizeBasedElasticDelegatingPartitionPolicy elasticPolicy = new LDBSizeBasedElasticDelegatingPartitionPolicy();

    elasticPolicy.registerTable(new LDBTimeSeriesRawStreamTable(mockManager1, tableInfo1));
    elasticPolicy.registerTable(new LDBTimeSeriesRawStreamTable(mockManager2, tableInfo2));

    List<LDBPartitionMetadataWrapper> partitionsToExpireForTable1 =
        elasticPolicy.getPartitionsToExpire(mockManager1, new Instant(), tableInfo1);

    assertThat(partitionsToExpireForTable1).isEmpty();
  }

  /**
   * Table 1 uses 120 bytes (over by 20) and table 2 uses 150 bytes (over by 50). The total of 270
   * exceeds the combined 200. Chopping table 1's 20-byte excess from the front takes its first
   * 40-byte partition, leaving 80.
   */
  @Test
  public void getPartitionsToExpireTableSizeIsOverIndividualLimitAndTotalAllowedIsExceeded() {
    // Table 1 (limit = 100)
    // partition 1 - size 40
    // partition 2 - size 40
    // partition 3 - size 40

    // Table 2 (limit = 100)
    // partition 1 - size 150

    // total size = 270

    // Here Table 1 is over its limit (by 20) and Table 2 is over its limit (by 50)

    // for Table 1, its oldest partition should be expired

    String TABLE_1 = "table1";
    String TABLE_2 = "table2";

    LDBSizeBasedPartitionPolicy tablePolicy1 =
        new LDBSizeBasedPartitionPolicy(100, 60000, TABLE_1, LDBTableInfo.TableConfigType.RAW_TS);

    LDBTableInfo tableInfo1 = new LDBTableInfo("application", TABLE_1, tablePolicy1, 1,
        LDBTableInfo.TableConfigType.WORK_INDEX, LDBUtils.SCHEMA_TEST_ONLY);

    @SuppressWarnings("unchecked")
    LDBPartitionManager<LDBBasicPartition> mockManager1 = mock(LDBPartitionManager.class);

    LDBPartitionMetadataWrapper table1part1 = partition(TABLE_1, "partition1");
    LDBPartitionMetadataWrapper table1part2 = partition(TABLE_1, "partition2");
    LDBPartitionMetadataWrapper table1part3 = partition(TABLE_1, "partition3");

    doReturn(ImmutableList.of(table1part1, table1part2, table1part3)).when(mockManager1).getAllPartitionMetadata();
    doReturn(40L).when(mockManager1).getPartitionSizeInBytes(any(LDBPartitionMetadataWrapper.class));
    doReturn(true).when(mockManager1).partitionDirectoryExists(any(
        LDBPartitionMetadataWrapper.class));
    doReturn(tableInfo1).when(mockManager1).getTableInfo();
    // The table name is stubbed only in this test, the one case where partitions are expected back
    // from `getPartitionsToExpire`.
    doReturn(TABLE_1).when(mockManager1).getTableName();

    LDBSizeBasedPartitionPolicy tablePolicy2 =
        new LDBSizeBasedPartitionPolicy(100, 60000, TABLE_2, LDBTableInfo.TableConfigType.RAW_TS);

    LDBTableInfo tableInfo2 = new LDBTableInfo("application", TABLE_2, tablePolicy2, 1,
        LDBTableInfo.TableConfigType.WORK_INDEX, LDBUtils.SCHEMA_TEST_ONLY);

    @SuppressWarnings("unchecked")
    LDBPartitionManager<LDBBasicPartition> mockManager2 = mock(LDBPartitionManager.class);

    LDBPartitionMetadataWrapper table2part1 = partition(TABLE_2, "partition1");

    doReturn(ImmutableList.of(table2part1)).when(mockManager2).getAllPartitionMetadata();
    // Table 2's single 150-byte partition pushes the combined total over 200, which is what allows
    // table 1 to be trimmed.
    doReturn(150L).when(mockManager2).getPartitionSizeInBytes(any(LDBPartitionMetadataWrapper.class));
    doReturn(true).when(mockManager2).partitionDirectoryExists(any(
        LDBPartitionMetadataWrapper.class));
    doReturn(tableInfo2).when(mockManager2).getTableInfo();

    LDBSizeBasedElasticDelegatingPartitionPolicy elasticPolicy = new LDBSizeBasedElasticDelegatingPartitionPolicy();

    elasticPolicy.registerTable(new LDBTimeSeriesRawStreamTable(mockManager1, tableInfo1));
    elasticPolicy.registerTable(new LDBTimeSeriesRawStreamTable(mockManager2, tableInfo2));

    List<LDBPartitionMetadataWrapper> partitionsToExpireForTable1 =
        elasticPolicy.getPartitionsToExpire(mockManager1, new Instant(), tableInfo1);

    // The expected wrapper is the same instance the stubbed metadata list returned, so plain
    // equality is enough here and no field comparator is needed.
    assertThat(partitionsToExpireForTable1).containsExactly(table1part1);
  }

  /**
   * For a registered table, `getPartitionsToCreate` and `repairPartitions` should be forwarded to
   * the policy returned by that table info's `getPartitionPolicy`. For a table name that was never
   * registered, each of the three methods should throw `IllegalArgumentException` naming both the
   * method and the table.
   */
  @Test
  public void checkDelegations() {
    String TABLE = "table";
    String UNREGISTERED_TABLE = "unregistered table";
    Instant NOW = Instant.now();

    ImmutableList<LDBPartitionMetadataWrapper> emptyList = ImmutableList.of();

    LDBPartitionPolicy mockPolicy = Mockito.mock(LDBSizeBasedPartitionPolicy.class);

    LDBTableInfo mockInfo = mock(LDBTableInfo.class);
    // A second info whose table name is never registered is used to trigger the rejection path.
    LDBTableInfo invalidInfo = mock(LDBTableInfo.class);

    @SuppressWarnings("unchecked")
    LDBPartitionManager<LDBBasicPartition> mockManager = mock(LDBPartitionManager.class);

    LDBPartitionMetadataWrapper partition = partition(TABLE, "partition");

    doReturn(TABLE).when(mockInfo).getTableName();
    doReturn(mockPolicy).when(mockInfo).getPartitionPolicy();

    doReturn(ImmutableList.of(partition)).when(mockPolicy).getPartitionsToCreate(mockManager, NOW,
        mockInfo);

    doReturn(mockInfo).when(mockManager).getTableInfo();

    doReturn(UNREGISTERED_TABLE).when(invalidInfo).getTableName();

    // Only the table behind `mockInfo` is registered, so lookups by the name `UNREGISTERED_TABLE`
    // fail.
    LDBSizeBasedElasticDelegatingPartitionPolicy delegatingPolicy =
        new LDBSizeBasedElasticDelegatingPartitionPolicy();
    delegatingPolicy.registerTable(new LDBTimeSeriesRawStreamTable(mockManager, mockInfo));

    // The delegating policy is expected to return exactly what the table's own policy returned.
    softly.assertThat(delegatingPolicy.getPartitionsToCreate(mockManager, NOW, mockInfo))
        .containsExactly(partition);

    softly.assertThatThrownBy(
        () -> delegatingPolicy.getPartitionsToCreate(mockManager, NOW, invalidInfo))
        .isInstanceOf(IllegalArgumentException.class)
        .hasMessageContaining("getPartitionsToCreate")
        .hasMessageContaining(UNREGISTERED_TABLE);

    delegatingPolicy.repairPartitions(mockManager, emptyList, mockInfo);

    softly.assertThatThrownBy(
        () -> delegatingPolicy.repairPartitions(mockManager, emptyList, invalidInfo))
        .isInstanceOf(IllegalArgumentException.class)
        .hasMessageContaining("repairPartitions")
        .hasMessageContaining(UNREGISTERED_TABLE);

    // `getPartitionsToExpire` is checked only for the rejection case here. Its size logic is
    // covered by the earlier tests.
    softly.assertThatThrownBy(
        () -> delegatingPolicy.getPartitionsToExpire(mockManager, NOW, invalidInfo))
        .isInstanceOf(IllegalArgumentException.class)
        .hasMessageContaining("getPartitionsToExpire")
        .hasMessageContaining(UNREGISTERED_TABLE);

    // Each `verify` expects exactly one call with these arguments. The rejected calls for
    // `invalidInfo` must not have reached the mocked policy.
    verify(mockPolicy).getPartitionsToCreate(mockManager, NOW, mockInfo);
    verify(mockPolicy).repairPartitions(mockManager, emptyList, mockInfo);
  }

  /**
   * Builds a metadata wrapper for the given table and partition name, with the current time and
   * the test schema. Because the time differs between calls, separately built wrappers are
   * compared by name fields only.
   */
  private LDBPartitionMetadataWrapper partition(String table, String partition) {
    return new LDBPartitionMetadataWrapper(table,
        partition, new Instant(), null, 1,
        LDBUtils.SCHEMA_TEST_ONLY);
  }

}
