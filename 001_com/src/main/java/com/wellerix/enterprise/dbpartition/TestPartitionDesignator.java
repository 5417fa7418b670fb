package com.wellerix.enterprise.dbpartition;

import static com.wellerix.enterprise.dbpartition.PartitionDesignator.PartitionRollup.DAILY;
import static com.wellerix.enterprise.dbpartition.PartitionDesignator.PartitionRollup.HOURLY;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.enterprise.dbpartition.PartitionDesignator.AddPartitionInfo;
import com.wellerix.enterprise.dbpartition.PartitionDesignator.InitialPartition;
import com.wellerix.enterprise.dbpartition.PartitionDesignator.PartitionRollup;
import com.wellerix.enterprise.dbpartition.PartitionDesignator.PartitionType;
import com.wellerix.enterprise.dbutil.DatabaseManager;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestPartitionDesignator extends PartitionBaseTest {
  private Map<PartitionRollup, DateTimeFormatter> rollup2originalFormatter =
      Maps.newHashMap();
  /**
   * The "PST" ID resolves to the Pacific zone, which matches the Los Angeles formatter set in
   * setup, so the expected names use local wall-clock fields.
   */
  private static final DateTimeZone TZ_PACIFIC = DateTimeZone.forTimeZone(
      TimeZone.getTimeZone("PST"));

  @Before
  public void setup() {
    // Each rollup with a date pattern is given a Los Angeles zone formatter for the tests, and the
    // formatter it had before is kept so that teardown can restore it. The formatter is shared
    // state on the enum, so leaving it changed would leak into other tests. Rollups with an empty
    // format, such as NONE, have no formatter to swap.
    for (PartitionRollup rollup : PartitionRollup.values()) {
      if (!rollup.format.isEmpty()) {
        rollup2originalFormatter.put(rollup,
            rollup.updateDateTimeFormatter(DateTimeFormat.forPattern(
                rollup.format).withZone(DateTimeZone.forID("America/Los_Angeles"))));
      }
    }
  }

  @After
  public void teardown() {
    // The original formatters must be put back even when a test fails, because the enum constants
    // outlive this test class.
    for (PartitionRollup rollup : PartitionRollup.values()) {
      if (!rollup.format.isEmpty()) {
        rollup.updateDateTimeFormatter(rollup2originalFormatter.get(rollup));
      }
    }
  }

  @Test
  public void testPartitionSnapping() {
    PartitionDesignator empty = new PartitionDesignator();
    PartitionDesignator none = new PartitionDesignator(ImmutableMap.of(clazz,
        PartitionRollup.NONE));
    PartitionDesignator minutely = new PartitionDesignator(ImmutableMap.of(clazz,
        PartitionRollup.MINUTELY));
    PartitionDesignator hourly = new PartitionDesignator(ImmutableMap.of(clazz,
        PartitionRollup.HOURLY));
    PartitionDesignator daily = new PartitionDesignator(ImmutableMap.of(clazz,
        PartitionRollup.DAILY));
    PartitionDesignator monthly = new PartitionDesignator(ImmutableMap.of(clazz,
        PartitionRollup.MONTHLY));

    DateTime when;

    when = new DateTime(2000, 1, 1, 0, 0, 0, 0, TZ_PACIFIC);
    assertEquals("PARTITION_INFO_2000_01_01_00_00",
        minutely.getPartition(clazz, when.toInstant()));

    assertEquals("PARTITION_INFO_2000_01_01_00", hourly.getPartition(clazz, when.toInstant()));

    assertEquals("PARTITION_INFO_2000_01_01", daily.getPartition(clazz, when.toInstant()));

    assertEquals("PARTITION_INFO_2000_01", monthly.getPartition(clazz, when.toInstant()));

    assertEquals("PARTITION_INFO", none.getPartition(clazz, when.toInstant()));

    assertEquals("PARTITION_INFO", empty.getPartition(clazz, when.toInstant()));

    // Test year edge
    when = new DateTime(1999, 12, 31, 0, 0, 0, 0, TZ_PACIFIC);
    assertEquals("PARTITION_INFO_1999_12_31_00_00",
        minutely.getPartition(clazz, when.toInstant()));

    assertEquals("PARTITION_INFO_1999_12_31_00", hourly.getPartition(clazz, when.toInstant()));

    assertEquals("PARTITION_INFO_1999_12_31", daily.getPartition(clazz, when.toInstant()));

    assertEquals("PARTITION_INFO_1999_12", monthly.getPartition(clazz, when.toInstant()));

    // Test leap year
    when = new DateTime(2004, 2, 28, 23, 59, 59, 999, TZ_PACIFIC);
    assertEquals("PARTITION_INFO_2004_02_28_23_59",
        minutely.getPartition(clazz, when.toInstant()));

    assertEquals("PARTITION_INFO_2004_02_28_23", hourly.getPartition(clazz, when.toInstant()));

    assertEquals("PARTITION_INFO_2004_02_28", daily.getPartition(clazz, when.toInstant()));

    assertEquals("PARTITION_INFO_2004_02", monthly.getPartition(clazz, when.toInstant()));

    when = new DateTime(2004, 2, 29, 23, 59, 59, 999, TZ_PACIFIC);
    assertEquals("PARTITION_INFO_2004_02_29_23_59",
        minutely.getPartition(clazz, when.toInstant()));

    assertEquals("PARTITION_INFO_2004_02_29_23", hourly.getPartition(clazz, when.toInstant()));

    assertEquals("PARTITION_INFO_2004_02_29", daily.getPartition(clazz, when.toInstant()));

    assertEquals("PARTITION_INFO_2004_02", monthly.getPartition(clazz, when.toInstant()));
  }

  @Test
  public void testUpperBounds() {

    // No zone is given here, so this uses the default zone. Only the snapping to the next boundary
    // is checked, in that same zone.
    DateTime lowerBound = new DateTime(2011, 11, 1, 0, 0, 0, 0);
    assertEquals(new DateTime(2011, 11, 1, 0, 1, 0, 0).toInstant(),
        PartitionDesignator.getPartitionEndTimestamp(PartitionRollup.MINUTELY,
            lowerBound));

    assertEquals(new DateTime(2011, 11, 1, 1, 0, 0, 0).toInstant(),
        PartitionDesignator.getPartitionEndTimestamp(PartitionRollup.HOURLY,
            lowerBound));

    assertEquals(new DateTime(2011, 11, 2, 0, 0, 0, 0).toInstant(),
        PartitionDesignator.getPartitionEndTimestamp(PartitionRollup.DAILY,
            lowerBound));

    assertEquals(new DateTime(2011, 12, 1, 0, 0, 0, 0).toInstant(),
        PartitionDesignator.getPartitionEndTimestamp(PartitionRollup.MONTHLY,
            lowerBound));

    // A time inside the interval still ends at the next boundary, for example 01:01:01.001 gives
    // 01:02 when minutely and 02:00 when hourly.
    DateTime middle = new DateTime(2011, 11, 1, 1, 1, 1, 1);
    assertEquals(new DateTime(2011, 11, 1, 1, 2, 0, 0).toInstant(),
        PartitionDesignator.getPartitionEndTimestamp(PartitionRollup.MINUTELY,
            middle));

    assertEquals(new DateTime(2011, 11, 1, 2, 0, 0, 0).toInstant(),
        PartitionDesignator.getPartitionEndTimestamp(PartitionRollup.HOURLY,
            middle));

    assertEquals(new DateTime(2011, 11, 2, 0, 0, 0, 0).toInstant(),
        PartitionDesignator.getPartitionEndTimestamp(PartitionRollup.DAILY,
            middle));

    assertEquals(new DateTime(2011, 12, 1, 0, 0, 0, 0).toInstant(),
        PartitionDesignator.getPartitionEndTimestamp(PartitionRollup.MONTHLY,
            middle));
  }

  @Test
  public void testPartitionRanges() {
    PartitionDesignator none = new PartitionDesignator(ImmutableMap.of());
    PartitionDesignator minutely = new PartitionDesignator(ImmutableMap.of(clazz,
        PartitionRollup.MINUTELY));
    PartitionDesignator hourly = new PartitionDesignator(ImmutableMap.of(clazz,
        PartitionRollup.HOURLY));
    PartitionDesignator daily = new PartitionDesignator(ImmutableMap.of(clazz,
        PartitionRollup.DAILY));
    PartitionDesignator monthly = new PartitionDesignator(ImmutableMap.of(clazz,
        PartitionRollup.MONTHLY));

    DateTime start;
    DateTime end;

    // Test that very small bounds map to the proper single minute
    start = new DateTime(2000, 1, 1, 0, 0, 0, 0, TZ_PACIFIC);
    end = new DateTime(2000, 1, 1, 0, 0, 10, 0, TZ_PACIFIC);
    List<String> partitions = minutely.getPartitionRange(clazz, start.toInstant(),
        end.toInstant());
    assertEquals(Sets.newHashSet("PARTITION_INFO_2000_01_01_00_00"),
        Sets.newHashSet(partitions));

    // Test that very small bounds map to the proper single hour
    partitions = hourly.getPartitionRange(clazz, start.toInstant(), end.toInstant());
    assertEquals(Sets.newHashSet("PARTITION_INFO_2000_01_01_00"), Sets.newHashSet(partitions));

    // Test that very small bounds map to the proper single day
    partitions = daily.getPartitionRange(clazz, start.toInstant(), end.toInstant());
    assertEquals(Sets.newHashSet("PARTITION_INFO_2000_01_01"), Sets.newHashSet(partitions));

    // Test that very small bounds map to the proper single month
    partitions = monthly.getPartitionRange(clazz, start.toInstant(), end.toInstant());
    assertEquals(Sets.newHashSet("PARTITION_INFO_2000_01"), Sets.newHashSet(partitions));

    // The none DB rollup should always return 1 partition.
    partitions = none.getPartitionRange(clazz, start.toInstant(), end.toInstant());
    assertEquals(Sets.newHashSet("PARTITION_INFO"), Sets.newHashSet(partitions));

    // Test that very small bounds map to the proper multiple minutes
    end = new DateTime(2000, 1, 1, 0, 2, 0, 0, TZ_PACIFIC);
    partitions = minutely.getPartitionRange(clazz, start.toInstant(), end.toInstant());
    // The end bound 00:02:00 lies exactly on a boundary, yet its own minute is still included, so
    // three partitions come back instead of two.
    assertEquals(Sets.newHashSet("PARTITION_INFO_2000_01_01_00_00", "PARTITION_INFO_2000_01_01_00_01",
        "PARTITION_INFO_2000_01_01_00_02"), Sets.newHashSet(partitions));

    // Test that very small bounds map to the proper multiple hours
    end = new DateTime(2000, 1, 1, 2, 0, 0, 0, TZ_PACIFIC);
    partitions = hourly.getPartitionRange(clazz, start.toInstant(), end.toInstant());
    assertEquals(Sets.newHashSet("PARTITION_INFO_2000_01_01_00", "PARTITION_INFO_2000_01_01_01",
        "PARTITION_INFO_2000_01_01_02"), Sets.newHashSet(partitions));

    // Test that very small bounds map to the proper multiple days
    end = new DateTime(2000, 1, 2, 0, 0, 0, 0, TZ_PACIFIC);
    partitions = daily.getPartitionRange(clazz, start.toInstant(), end.toInstant());
    assertEquals(Sets.newHashSet("PARTITION_INFO_2000_01_01", "PARTITION_INFO_2000_01_02"),
        Sets.newHashSet(partitions));

    // Test that very small bounds map to the proper multiple months
    end = new DateTime(2000, 3, 2, 0, 0, 0, 0, TZ_PACIFIC);
    partitions = monthly.getPartitionRange(clazz, start.toInstant(), end.toInstant());
    // The end on Mar 2 pulls in the whole of March, so a range touching any part of a month
    // returns that month.
    assertEquals(Sets.newHashSet("PARTITION_INFO_2000_01", "PARTITION_INFO_2000_02",
        "PARTITION_INFO_2000_03"), Sets.newHashSet(partitions));

    // The none DB rollup should always return 1 partition.
    partitions = none.getPartitionRange(clazz, start.toInstant(), end.toInstant());
    assertEquals(Sets.newHashSet("PARTITION_INFO"), Sets.newHashSet(partitions));


    // Test that the bounds end in the correct place, given that joda rounds down times
    // and our iterator computes the upper bound for the first (partial) interval of any
    // partition, we should test with varying number minutes/hours on the end.

    // A range that crosses into the next hour includes both hours.
    start = new DateTime(2011, 11, 11, 11, 11, 11, 11, TZ_PACIFIC);
    // Ending at 12:01 pulls the 12 o'clock hour in, even though the range began partway through
    // 11.
    end = new DateTime(2011, 11, 11, 12, 1, 0, 0, TZ_PACIFIC);
    partitions = hourly.getPartitionRange(clazz, start.toInstant(), end.toInstant());
    assertEquals(Sets.newHashSet("PARTITION_INFO_2011_11_11_11", "PARTITION_INFO_2011_11_11_12"),
        Sets.newHashSet(partitions));

    // Identical start and end bounds yield a single hour.
    partitions = hourly.getPartitionRange(clazz, start.toInstant(), start.toInstant());
    assertEquals(Sets.newHashSet("PARTITION_INFO_2011_11_11_11"),
        Sets.newHashSet(partitions));

    // A start bound at the last millisecond of the preceding hour still includes that hour.
    start = new DateTime(2011, 11, 11, 11, 59, 59, 999, TZ_PACIFIC);
    partitions = hourly.getPartitionRange(clazz, start.toInstant(), end.toInstant());
    assertEquals(Sets.newHashSet("PARTITION_INFO_2011_11_11_11", "PARTITION_INFO_2011_11_11_12"),
        Sets.newHashSet(partitions));

    // A start bound after the end bound yields no partitions.
    start = end.plus(Duration.standardHours(1));
    partitions = hourly.getPartitionRange(clazz, start.toInstant(), end.toInstant());
    // When start is after end, the result is empty, not an error and not a reversed range.
    assertEquals(Sets.newHashSet(), Sets.newHashSet(partitions));

    // A range within a single day yields only that day.
    start = new DateTime(2011, 11, 11, 0, 0, 0, 0, TZ_PACIFIC);
    end = new DateTime(2011, 11, 11, 23, 59, 59, 999, TZ_PACIFIC);
    partitions = daily.getPartitionRange(clazz, start.toInstant(), end.toInstant());
    assertEquals(Sets.newHashSet("PARTITION_INFO_2011_11_11"),
        Sets.newHashSet(partitions));

    // A range spanning two full days yields both days.
    start = new DateTime(2011, 11, 11, 0, 0, 0, 0, TZ_PACIFIC);
    end = new DateTime(2011, 11, 12, 23, 59, 59, 999, TZ_PACIFIC);
    partitions = daily.getPartitionRange(clazz, start.toInstant(), end.toInstant());
    assertEquals(Sets.newHashSet("PARTITION_INFO_2011_11_11", "PARTITION_INFO_2011_11_12"),
        Sets.newHashSet(partitions));
  }

  @Test
  public void testInitialPartitionHandling() {
    PartitionDesignator hourly = new PartitionDesignator(ImmutableMap.of(clazz,
        PartitionRollup.HOURLY));
    PartitionDesignator daily = new PartitionDesignator(ImmutableMap.of(clazz,
        PartitionRollup.DAILY));

    DateTime dt0 = new DateTime(2000, 1, 3, 0, 1, 0, 0, TZ_PACIFIC);

    DateTime dt1 = new DateTime(2000, 1, 2, 0, 0, 0, 0, TZ_PACIFIC);
    Instant dt1HourlyUB = PartitionDesignator.getPartitionEndTimestamp(
        PartitionRollup.HOURLY, dt1);
    Instant dt1DailyUB = PartitionDesignator.getPartitionEndTimestamp(
        PartitionRollup.DAILY, dt1);

    DateTime dt2 = new DateTime(2000, 1, 1, 0, 0, 0, 0, TZ_PACIFIC);
    Instant dt2HourlyUB = PartitionDesignator.getPartitionEndTimestamp(
        PartitionRollup.HOURLY, dt2);
    Instant dt2DailyUB = PartitionDesignator.getPartitionEndTimestamp(
        PartitionRollup.DAILY, dt2);

    List<DbPartitionInfo> initialDailyPartitions = Lists.newArrayList();
    DbPartitionInfo initialDailyPartition1 = new DbPartitionInfo(
        daily.getPartition(clazz, dt1.toInstant()), "PARTITION_INFO", dt1DailyUB);
    initialDailyPartitions.add(initialDailyPartition1);
    DbPartitionInfo initialDailyPartition2 = new DbPartitionInfo(
        daily.getPartition(clazz, dt2.toInstant()), "PARTITION_INFO", dt2DailyUB);
    initialDailyPartitions.add(initialDailyPartition2);

    assertEquals("PARTITION_INFO_2000_01_02_00", hourly.getPartition(clazz, dt1.toInstant()));
    assertEquals("PARTITION_INFO_2000_01_01_00", hourly.getPartition(clazz, dt2.toInstant()));

    // Use the initial daily partition to decide where all hourly queries go if non exist
    // in the TablePartitionInfo
    PartitionDesignator hourlyWithInitialPartitions = new PartitionDesignator(
        ImmutableMap.of(clazz, PartitionRollup.HOURLY), initialDailyPartitions);

    // Doesn't match an initial partition, so name based on the hourly interval
    assertEquals("PARTITION_INFO_2000_01_03_00",
        hourlyWithInitialPartitions.getPartition(clazz, dt0.toInstant()));

    // An hourly query at midnight on Jan 2 goes to the daily initial partition whose end bound
    // follows it. Jan 3 00:01 lies past every initial end bound, so it falls back to the hourly
    // name.
    assertEquals(initialDailyPartition1.getName(), hourlyWithInitialPartitions
        .getPartition(clazz, dt1.toInstant()));

    assertEquals(initialDailyPartition2.getName(), hourlyWithInitialPartitions
        .getPartition(clazz, dt2.toInstant()));

    // The end bound is exclusive: the exact end instant finds no initial partition, while one
    // millisecond earlier does.
    assertNull(hourlyWithInitialPartitions.checkInitialPartitions(clazz, dt1DailyUB));
    assertNotNull(hourlyWithInitialPartitions.checkInitialPartitions(clazz,
        dt1DailyUB.minus(1)));

    // Use the initial hourly partitions to make sure all daily table queries go to the
    // day the partition ends
    List<DbPartitionInfo> initialHourlyPartitions = Lists.newArrayList();
    DbPartitionInfo initialHourlyPartition1 = new DbPartitionInfo(
        hourly.getPartition(clazz, dt1.toInstant()), "PARTITION_INFO", dt1HourlyUB);
    initialHourlyPartitions.add(initialHourlyPartition1);
    DbPartitionInfo initialHourlyPartition2 = new DbPartitionInfo(
        hourly.getPartition(clazz, dt2.toInstant()), "PARTITION_INFO", dt2HourlyUB);
    initialHourlyPartitions.add(initialHourlyPartition2);

    PartitionDesignator dailyWithInitialPartitions = new PartitionDesignator(ImmutableMap.of(
        clazz, PartitionRollup.DAILY), initialHourlyPartitions);

    assertEquals("PARTITION_INFO_2000_01_03", // Doesn't match an initial partition
        dailyWithInitialPartitions.getPartition(clazz, dt0.toInstant()));

    assertEquals(initialHourlyPartition1.getName(),
        dailyWithInitialPartitions.getPartition(clazz, dt1.toInstant()));

    assertEquals(initialHourlyPartition2.getName(), dailyWithInitialPartitions
        .getPartition(clazz, dt2.toInstant()));
  }

  @Test
  public void testInitialPartitionsWithExplictTimeRangeHandling() {
    PartitionDesignator hourly = new PartitionDesignator(ImmutableMap.of(clazz,
        PartitionRollup.HOURLY));
    PartitionDesignator daily = new PartitionDesignator(ImmutableMap.of(clazz,
        PartitionRollup.DAILY));

    DateTime dt0 = new DateTime(2000, 1, 3, 0, 1, 0, 0, TZ_PACIFIC);

    DateTime dt1 = new DateTime(2000, 1, 2, 0, 0, 0, 0, TZ_PACIFIC);
    Instant dt1HourlyUB = PartitionDesignator.getPartitionEndTimestamp(
        PartitionRollup.HOURLY, dt1);
    Instant dt1DailyUB = PartitionDesignator.getPartitionEndTimestamp(
        PartitionRollup.DAILY, dt1);

    DateTime dt2StartTime = new DateTime(2000, 1, 1, 0, 0, 0, 0, TZ_PACIFIC);
    DateTime dt2EndTime = new DateTime(2000, 1, 1, 12, 30, 0, 0, TZ_PACIFIC);

    DateTime dt3EndTime = new DateTime(2000, 1, 2, 0, 0, 0, 0, TZ_PACIFIC);

    List<DbPartitionInfo> initialDailyPartitions = Lists.newArrayList();
    DbPartitionInfo initialDailyPartition1 = new DbPartitionInfo(
        daily.getPartition(clazz, dt1.toInstant()), "PARTITION_INFO", dt1DailyUB);
    initialDailyPartitions.add(initialDailyPartition1);

    // The following two explicit partitions cover the time range of the
    // PARTITION_INFO_2000_01_01 daily partition.
    DbPartitionInfo initialExplicitPartition1 = new DbPartitionInfo(
        "SPECIAL_EXPLICIT_PARTITION_1",
        "PARTITION_INFO",
        dt2EndTime.toInstant(),
        dt2StartTime.toInstant(), PartitionType.EXPLICIT_TIMERANGE);
    initialDailyPartitions.add(initialExplicitPartition1);

    DbPartitionInfo initialExplicitPartition2 = new DbPartitionInfo(
        "SPECIAL_EXPLICIT_PARTITION_2",
        "PARTITION_INFO",
        dt3EndTime.toInstant(),
        dt2EndTime.toInstant(), PartitionType.EXPLICIT_TIMERANGE);
    initialDailyPartitions.add(initialExplicitPartition2);

    assertEquals("PARTITION_INFO_2000_01_02_00", hourly.getPartition(clazz, dt1.toInstant()));

    assertEquals(
        "PARTITION_INFO_2000_01_01_00",
        hourly.getPartition(clazz, dt2StartTime.toInstant()));

    // Use the initial partitions to decide where all hourly queries go if a partition
    // doesn't exist in the TablePartitionInfo
    PartitionDesignator hourlyWithInitialPartitions = new PartitionDesignator(ImmutableMap.of(
        clazz, PartitionRollup.HOURLY), initialDailyPartitions);

    assertEquals("PARTITION_INFO_2000_01_03_00", // dt0 doesn't fall on an initial partition
        hourlyWithInitialPartitions.getPartition(clazz, dt0.toInstant()));

    assertEquals(initialDailyPartition1.getName(),
        hourlyWithInitialPartitions.getPartition(clazz, dt1.toInstant()));

    assertEquals(initialExplicitPartition1.getName(), hourlyWithInitialPartitions
        .getPartition(clazz, dt2StartTime.toInstant()));

    // The two explicit ranges meet at dt2EndTime. That instant belongs to the second range, since
    // each range's end is exclusive.
    assertEquals(initialExplicitPartition2.getName(), hourlyWithInitialPartitions
        .getPartition(clazz, dt2EndTime.toInstant()));

    assertEquals(
        initialExplicitPartition1.getName(), // less than dt2EndTime
        hourlyWithInitialPartitions.getPartition(
            clazz, dt2EndTime.minus(1).toInstant()));

    assertEquals(
        initialExplicitPartition2.getName(), // less than dt3EndTime
        hourlyWithInitialPartitions.getPartition(
            clazz, dt3EndTime.minus(1).toInstant()));

    // At dt3EndTime the explicit range has ended, so lookup falls through to the enclosing daily
    // initial partition, which ends at Jan 3.
    assertEquals(
        initialDailyPartition1.getName(),
        hourlyWithInitialPartitions.getPartition(
            clazz, dt3EndTime.toInstant()));

    assertNull(hourlyWithInitialPartitions.checkInitialPartitions(clazz, dt1DailyUB));
    assertNotNull(hourlyWithInitialPartitions.checkInitialPartitions(clazz,
        dt1DailyUB.minus(1)));

    // Use the initial hourly partitions to make sure all daily table queries go to the
    // day the partition ends
    List<DbPartitionInfo> initialHourlyPartitions = Lists.newArrayList();
    DbPartitionInfo initialHourlyPartition1 = new DbPartitionInfo(
        hourly.getPartition(clazz, dt1.toInstant()), "PARTITION_INFO", dt1HourlyUB);
    initialHourlyPartitions.add(initialHourlyPartition1);
    initialHourlyPartitions.add(initialExplicitPartition1);
    initialHourlyPartitions.add(initialExplicitPartition2);

    PartitionDesignator dailyWithInitialPartitions = new PartitionDesignator(ImmutableMap.of(
        clazz, PartitionRollup.DAILY), initialHourlyPartitions);

    assertEquals("PARTITION_INFO_2000_01_03", // Doesn't match an initial partition
        dailyWithInitialPartitions.getPartition(clazz, dt0.toInstant()));

    assertEquals(initialHourlyPartition1.getName(),
        dailyWithInitialPartitions.getPartition(clazz, dt1.toInstant()));

    // These checks repeat against the hourly designator, not the daily one built just above.
    assertEquals(initialExplicitPartition1.getName(), hourlyWithInitialPartitions
        .getPartition(clazz, dt2StartTime.toInstant()));

    assertEquals(initialExplicitPartition2.getName(), hourlyWithInitialPartitions
        .getPartition(clazz, dt2EndTime.toInstant()));

    assertEquals(
        initialExplicitPartition1.getName(), // less than dt2EndTime
        hourlyWithInitialPartitions.getPartition(
            clazz, dt2EndTime.minus(1).toInstant()));

    assertEquals(
        initialExplicitPartition2.getName(), // less than dt3EndTime
        hourlyWithInitialPartitions.getPartition(
            clazz, dt3EndTime.minus(1).toInstant()));
  }

  @Test
  public void testAddPartitionInfoForMissingPartitions() {
    // Test that the correct names are created for missing initial partitions that must be
    // added. Use the initial partitions and hourly/daily rollups to show that the
    // correct number of partitions are added.
    PartitionDesignator hourly = new PartitionDesignator(ImmutableMap.of(clazz,
        PartitionRollup.HOURLY));
    PartitionDesignator daily = new PartitionDesignator(ImmutableMap.of(clazz,
        PartitionRollup.DAILY));

    DateTime dt1 = new DateTime(2000, 1, 6, 0, 0, 0, 0, TZ_PACIFIC);
    Instant dt1DailyUB = PartitionDesignator.getPartitionEndTimestamp(
        PartitionRollup.DAILY, dt1);

    DateTime dt2StartTime = new DateTime(2000, 1, 10, 0, 0, 0, 0, TZ_PACIFIC);
    DateTime dt2EndTime = new DateTime(2000, 1, 10, 12, 30, 0, 0, TZ_PACIFIC);

    DateTime dt3EndTime = new DateTime(2000, 1, 20, 0, 0, 0, 0, TZ_PACIFIC);

    DateTime endTimeRange = dt3EndTime.plusDays(5);
    DateTime startTimeRange = dt2StartTime.minusDays(5);
    Duration testDuration = new Duration(startTimeRange, endTimeRange);

    ImmutableSet<AddPartitionInfo> missingDailyPartitions = daily
        .getAddPartitionInfoForMissingInitialPartitions(clazz, startTimeRange,
            endTimeRange);

    // Without initial partitions, one partition is added per rollup interval in the range. Here
    // Jan 5 to Jan 25 gives 20 daily or 480 hourly partitions, so the interval count must match
    // exactly.
    assertEquals(testDuration.getStandardDays(), missingDailyPartitions.size());
    validatePartitionNames(daily, clazz, missingDailyPartitions, ImmutableSet.of(), DAILY,
        startTimeRange, endTimeRange);



    ImmutableSet<AddPartitionInfo> missingHourlyPartitions = hourly
        .getAddPartitionInfoForMissingInitialPartitions(clazz, startTimeRange,
            endTimeRange);
    assertEquals(testDuration.getStandardHours(), missingHourlyPartitions.size());
    validatePartitionNames(hourly, clazz, missingHourlyPartitions, ImmutableSet.of(),
        HOURLY, startTimeRange, endTimeRange);


    List<DbPartitionInfo> initialPartitions = Lists.newArrayList();
    Set<String> initialPartitionNames = Sets.newHashSet();

    // daily initial partition
    DbPartitionInfo initialDailyPartition1 = new DbPartitionInfo(
        daily.getPartition(clazz, dt1.toInstant()), "PARTITION_INFO", dt1DailyUB);
    Duration initialPartition1Duration = Duration.standardDays(1);
    initialPartitions.add(initialDailyPartition1);
    initialPartitionNames.add(daily.getPartition(clazz, dt1.toInstant()));

    final String EXPLICIT_PARTITION_1 = "SPECIAL_EXPLICIT_PARTITION_1";
    DbPartitionInfo initialExplicitPartition1 = new DbPartitionInfo(
        EXPLICIT_PARTITION_1,
        "PARTITION_INFO",
        dt2EndTime.toInstant(),
        dt2StartTime.toInstant(), PartitionType.EXPLICIT_TIMERANGE);
    Duration initialPartition2Duration = new Duration(dt2StartTime, dt2EndTime);

    initialPartitions.add(initialExplicitPartition1);
    initialPartitionNames.add(EXPLICIT_PARTITION_1);

    final String EXPLICIT_PARTITION_2 = "SPECIAL_EXPLICIT_PARTITION_2";
    DbPartitionInfo initialExplicitPartition2 = new DbPartitionInfo(
        EXPLICIT_PARTITION_2,
        "PARTITION_INFO",
        dt3EndTime.toInstant(),
        dt2EndTime.toInstant().plus(Duration.standardMinutes(5)),
        PartitionType.EXPLICIT_TIMERANGE);
    initialPartitions.add(initialExplicitPartition2);
    initialPartitionNames.add(EXPLICIT_PARTITION_2);

    Duration initalPartition3Duration = new Duration(dt2EndTime, dt3EndTime);
    Duration totalInitialParitionDuration = initialPartition1Duration.plus(
        initialPartition2Duration).plus(initalPartition3Duration);

    // For executing hourly queries, verify that the hourly partition names for the initial
    // daily partitions match expectations.
    assertEquals("PARTITION_INFO_2000_01_06_00", hourly.getPartition(clazz, dt1.toInstant()));

    assertEquals(
        "PARTITION_INFO_2000_01_10_00",
        hourly.getPartition(clazz, dt2StartTime.toInstant()));

    // Use the initial partitions to decide where all daily queries go if a partition
    // doesn't exist in the TablePartitionInfo
    PartitionDesignator dailyWithInitialPartitions = new PartitionDesignator(ImmutableMap.of(
        clazz, PartitionRollup.DAILY), initialPartitions);

    missingDailyPartitions = dailyWithInitialPartitions
        .getAddPartitionInfoForMissingInitialPartitions(clazz,
            startTimeRange, endTimeRange);
    // There are 25 days from Jan 5 to Jan 25. The initial partitions cover 1 day plus 12.5 hours
    // plus 9.5 days, which truncates to 11 standard days. The days that are only partly covered
    // (Jan 10 and Jan 19) still need a daily partition, hence the +1: 25 - 11 + 1 = 15.
    assertEquals(testDuration.getStandardDays()
        - totalInitialParitionDuration.getStandardDays() + 1, missingDailyPartitions
        .size());

    // Test all missing daily partitions for dailyWithInitialPartitions.
    // Verifies that no partitions are missing between the start and end time range.
    Set<String> allInitialPartitions = validatePartitionNames(dailyWithInitialPartitions,
        clazz, missingDailyPartitions, initialPartitionNames,
        DAILY, startTimeRange, endTimeRange);
    // Each added partition ends at the end of the day that it is named for.
    for (AddPartitionInfo info : missingDailyPartitions) {
      assertEquals(info.name, daily.getPartition(clazz, info.endTimestamp.minus(1)));
    }

    assertTrue(allInitialPartitions.contains(dailyWithInitialPartitions.getPartition(clazz,
        dt1.toInstant())));
    assertTrue(allInitialPartitions.contains(dailyWithInitialPartitions.getPartition(clazz,
        dt1DailyUB)));

    assertTrue(allInitialPartitions.contains(dailyWithInitialPartitions.getPartition(clazz,
        dt2StartTime.toInstant())));
    assertTrue(allInitialPartitions.contains(dailyWithInitialPartitions.getPartition(clazz,
        dt2EndTime.toInstant())));
    assertTrue(allInitialPartitions.contains(dailyWithInitialPartitions.getPartition(clazz,
        dt2EndTime.toInstant().plus(1))));
    assertTrue(allInitialPartitions.contains(dailyWithInitialPartitions.getPartition(clazz,
        dt2EndTime.toInstant().plus(Duration.standardSeconds(299)))));
    // The 5 minute gap between the two explicit partitions, from 12:30 to 12:35, is not covered by
    // either one. An instant there must still resolve to a name that is either added or initial.
    assertTrue(allInitialPartitions.contains(dailyWithInitialPartitions.getPartition(clazz,
        dt2EndTime.toInstant().plus(Duration.standardSeconds(300)))));
    assertTrue(allInitialPartitions.contains(dailyWithInitialPartitions.getPartition(clazz,
        dt3EndTime.toInstant())));
    assertTrue(allInitialPartitions.contains(dailyWithInitialPartitions.getPartition(clazz,
        dt3EndTime.toInstant().plus(1))));

    // Tests that the correct number and name of hourly partitions that do not overlap
    // with the initial partitions are created.
    PartitionDesignator hourlyWithInitialPartitions = new PartitionDesignator(ImmutableMap.of(
        clazz, PartitionRollup.HOURLY), initialPartitions);
    missingHourlyPartitions = hourlyWithInitialPartitions
        .getAddPartitionInfoForMissingInitialPartitions(clazz,
            startTimeRange, endTimeRange);
    // By the same reasoning in hours, 600 total hours minus the covered 24 + 12 + 275 hours
    // (timing of the 5 minute gap truncated), plus 1 for the partial hour.
    assertEquals(testDuration.getStandardHours()
        - totalInitialParitionDuration.getStandardHours() + 1, missingHourlyPartitions
        .size());

    // Verifies that no partitions are missing between the start and end time range.
    allInitialPartitions = validatePartitionNames(
        hourlyWithInitialPartitions, clazz, missingHourlyPartitions,
        initialPartitionNames, HOURLY, startTimeRange, endTimeRange);

    assertTrue(allInitialPartitions.contains(hourlyWithInitialPartitions.getPartition(
        clazz, dt1.toInstant())));
    assertTrue(allInitialPartitions.contains(hourlyWithInitialPartitions.getPartition(
        clazz, dt1DailyUB)));

    assertTrue(allInitialPartitions.contains(hourlyWithInitialPartitions.getPartition(
        clazz, dt2StartTime.toInstant())));
    assertTrue(allInitialPartitions.contains(hourlyWithInitialPartitions.getPartition(
        clazz, dt2EndTime.toInstant())));
    assertTrue(allInitialPartitions.contains(hourlyWithInitialPartitions.getPartition(
        clazz, dt2EndTime.toInstant().plus(1))));
    assertTrue(allInitialPartitions.contains(hourlyWithInitialPartitions.getPartition(
        clazz, dt2EndTime.toInstant().plus(Duration.standardSeconds(299)))));
    assertTrue(allInitialPartitions.contains(hourlyWithInitialPartitions.getPartition(
        clazz, dt2EndTime.toInstant().plus(Duration.standardSeconds(300)))));
    assertTrue(allInitialPartitions.contains(hourlyWithInitialPartitions.getPartition(
        clazz, dt3EndTime.toInstant())));
    assertTrue(allInitialPartitions.contains(hourlyWithInitialPartitions.getPartition(
        clazz, dt3EndTime.toInstant().plus(1))));
  }

  @Test
  public void testInitialPartitionSpecificity() {
    // Test that crafted partitions with all possible rollups covering the same instant
    // result in the most explicit partition being chosen.

    DateTime dt0 = new DateTime(2000, 1, 15, 0, 0, 0, 0, TZ_PACIFIC);
    Map<PartitionRollup, DbPartitionInfo> partitionsByRollup =
        createAllPossiblePartitionsForInstant(dt0);
    // Every rollup, NONE included, must produce exactly one partition, or the loop below would
    // look up a missing key.
    checkState(PartitionRollup.values().length == partitionsByRollup.size());

    List<DbPartitionInfo> allInitialPartitions = Lists.newArrayList(partitionsByRollup
        .values());
    Collections.shuffle(allInitialPartitions);

    // Verify that start with the none PartitionRollup winning
    List<DbPartitionInfo> currentInitialPartitions = Lists
        .newArrayList(allInitialPartitions);
    // Use an hourly rollup to show that the initial partition overrides the
    // computed effective partition
    PartitionDesignator hourly = new PartitionDesignator(
        ImmutableMap.of(clazz, PartitionRollup.HOURLY),
        currentInitialPartitions);
    // The explicit time-range partition is the one that must win. Each later pass removes the
    // winner, so the next coarser or finer calendar partition is checked in turn. The order of the
    // list is shuffled, so only the selection rule can decide the result, not the input order.
    assertEquals(partitionsByRollup.get(PartitionRollup.NONE).getName(), hourly
        .getPartition(clazz, dt0.toInstant()));
    // Remove the rollup none partitions
    currentInitialPartitions = removePartitionWithRollup(currentInitialPartitions,
        partitionsByRollup.get(PartitionRollup.NONE).getName());

    for (PartitionRollup rollup : PartitionRollup.values()) {
      if (rollup != PartitionRollup.NONE) {
        hourly = new PartitionDesignator(
            ImmutableMap.of(clazz, PartitionRollup.HOURLY),
            currentInitialPartitions);
        assertEquals(partitionsByRollup.get(rollup).getName(), hourly
            .getPartition(clazz, dt0.toInstant()));

        // Generate a new collection of initial partitions, removing the partition just checked
        currentInitialPartitions = removePartitionWithRollup(currentInitialPartitions,
            partitionsByRollup.get(rollup).getName());
      }
    }
  }


  /**
   * Create an initial partition for each possible PartitionRollup using the given
   * {@link DateTime} as the basis of the partition names and upper timestamps.
   * For the partition with rollup none, return a partition with an explicit start time
   * before the given date time and an explicit end time after the given date time.
   *
   * @param when {@link DateTime} date to base all partitions.
   * @return {@link Map}
   */
  private Map<PartitionRollup,
      DbPartitionInfo> createAllPossiblePartitionsForInstant(DateTime when) {
    Map<PartitionRollup, DbPartitionInfo> ret = Maps.newHashMap();
    for (PartitionRollup rollup : PartitionRollup.values()) {
      if (rollup == PartitionRollup.NONE) {
        // The explicit range reaches 233 minutes on each side of the given time, so it covers the
        // instant, but its bounds do not line up with any hour, day or month.
        DbPartitionInfo partition = new DbPartitionInfo("EXPLICIT_PARTITION",
            "PARTITION_INFO", when.plus(Duration.standardMinutes(233)).toInstant(),
            when.minus(Duration.standardMinutes(233)).toInstant(),
            PartitionType.EXPLICIT_TIMERANGE);
        ret.put(rollup, partition);
      } else {
        Instant upperBound = PartitionDesignator.getPartitionEndTimestamp(
            rollup, when);
        PartitionDesignator designator = new PartitionDesignator(ImmutableMap.of(
            clazz, rollup));
        String partitionName = designator.getPartition(clazz, when.toInstant());
        DbPartitionInfo partition = new DbPartitionInfo(partitionName, "PARTITION_INFO",
            upperBound);

        ret.put(rollup, partition);
      }
    }
    return ret;
  }

  private List<DbPartitionInfo> removePartitionWithRollup(
      List<DbPartitionInfo> currentInitialPartitions, String partitionName) {
    List<DbPartitionInfo> ret = Lists.newArrayList();
    for (DbPartitionInfo partition : currentInitialPartitions) {
      if (!partition.getName().equals(partitionName)) {
        ret.add(partition);
      }
    }
    // Shuffle the remaining to prevent assumptions that the initial partitions are only
    // returned in sorted order.
    Collections.shuffle(ret);

    return ret;
  }

  /**
   * Validate that every partition from the given start to end datetimes, stepping by
   * the rollup interval, is either one of the given {@link AddPartitionInfo}s or one of
   * the given initial partitions.
   *
   * @param designator {@link PartitionDesignator}
   * @param clazz {@link Class} carrying the annotate fields for table and timestamp
   * @param addPartitionInfos {@link Set} of {@link AddPartitionInfo} to validate
   * @param initialPartittions {@link Set} of initial partition names
   * @param rollup {@link PartitionRollup} to verify of contiguity
   * @param startTimeRange {@link DateTime} start time of the partitions to verify
   * @param endTimeRange {@link DateTime} end time of the partition to verify
   * @return {@link Set} of the names of the partitions to add and the initial partitions
   */
  private Set<String> validatePartitionNames(PartitionDesignator designator,
      Class<?> clazz, Set<AddPartitionInfo> addPartitionInfos,
      Set<String> initialPartittions, PartitionRollup rollup,
      DateTime startTimeRange, DateTime endTimeRange) {
    // The range must be non-empty, or the walk would check nothing and the test would pass
    // vacuously.
    checkArgument(startTimeRange.isBefore(endTimeRange));

    // First collect the partitions from startTimeRange to endTimeRange
    // given the rollup.
    DateTime current = new DateTime(startTimeRange);
    Set<String> partitions = Sets.newHashSet();
    Set<String> missingPartitions = Sets.newHashSet();

    // The walk stops before the end bound, so the partition holding endTimeRange itself is not
    // required. The interval is added to the original start, not snapped, so for hourly and daily
    // steps every interval in the range is visited once.
    while (current.isBefore(endTimeRange)) {
      partitions.add(designator.getPartition(clazz, current.toInstant()));
      current = current.plus(rollup.getInterval());
    }

    for (AddPartitionInfo info : addPartitionInfos) {
      missingPartitions.add(info.name);
    }
    missingPartitions.addAll(initialPartittions);

    // All partitions within the start and end time range should be present in the
    // missingPartitions.
    assertTrue(Sets.difference(partitions, missingPartitions).isEmpty());

    return missingPartitions;
  }

  @Test
  public void testNoInitialPartitionsIfRollupTheSame() {
    // Show that do not store initial partitions that have the same rollup.

    PartitionDesignator hourly = new PartitionDesignator(ImmutableMap.of(clazz,
        PartitionRollup.HOURLY));

    DateTime dt1 = new DateTime(2000, 1, 2, 0, 0, 0, 0);
    Instant dt1HourlyUB = PartitionDesignator.getPartitionEndTimestamp(
        PartitionRollup.HOURLY, dt1);

    DateTime dt2 = new DateTime(2000, 1, 1, 0, 0, 0, 0);
    Instant dt2HourlyUB = PartitionDesignator.getPartitionEndTimestamp(
        PartitionRollup.HOURLY, dt2);

    List<DbPartitionInfo> initialHourlyPartitions = Lists.newArrayList();
    DbPartitionInfo initialHourlyPartition1 = new DbPartitionInfo(
        hourly.getPartition(clazz, dt1HourlyUB), "PARTITION_INFO",
        dt1HourlyUB);
    initialHourlyPartitions.add(initialHourlyPartition1);
    DbPartitionInfo initialHourlyPartition2 = new DbPartitionInfo(
        hourly.getPartition(clazz, dt2HourlyUB), "PARTITION_INFO", dt2HourlyUB);
    initialHourlyPartitions.add(initialHourlyPartition2);

    PartitionDesignator hourlyWithInitialPartitions = new PartitionDesignator(
        ImmutableMap.of(clazz, PartitionRollup.HOURLY), initialHourlyPartitions);
    String baseTableName = DatabaseManager.classToTable(clazz);
    // Same-rollup initial partitions are discarded: with an hourly rollup the two hourly initial
    // partitions leave the table's initial-partition list empty. The times here carry the default
    // zone, not Pacific, which does not matter because both the names and the bounds come from the
    // same designator.
    assertTrue(hourlyWithInitialPartitions.tablesPartitionInfo.get(baseTableName).initialPartitions.isEmpty());
  }

  private DbPartitionInfo createDbPartitionInfo(String name, String baseTable,
      Long endTime) {
    return createDbPartitionInfo(name, baseTable, endTime, null,
        PartitionType.PERIODIC); // default to periodic type
  }

  private DbPartitionInfo createDbPartitionInfo(String name, String baseTable,
      Long endTime, Long startTime, PartitionType type) {
    DbPartitionInfo p = new DbPartitionInfo();
    p.setName(name);
    p.setBaseTable(baseTable);
    p.setEndTimestamp(new Instant(endTime));
    p.setStartTimestamp(new Instant(startTime));
    p.setType(type.ordinal());
    return p;
  }

  private void checkInitialPartitions(PartitionDesignator d,
      List<DbPartitionInfo> initialPartitions, String baseTableName) {
    // Verify that initial partitions get matched by actual table name and don't
    // also match by prefix
    List<InitialPartition> designatorInitialPartitions = d.tablesPartitionInfo.get(
        baseTableName).initialPartitions;

    int j = 0;
    for (int i = 0; i < initialPartitions.size(); i++) {
      if (initialPartitions.get(i).getBaseTable().equals(baseTableName)) {
        assertEquals(initialPartitions.get(i).getName(),
            designatorInitialPartitions.get(j++).info.getName());
      }
    }
    // This guards against extra entries in the designator's list that the loop never reached.
    assertEquals(j, designatorInitialPartitions.size());
  }

  @Test
  public void testInitialPartitionNameMatching() {
    // The static table name map is swapped for this test and restored in finally, so that other
    // tests keep their mapping.
    ImmutableMap<Class<?>, String> oldMap = DatabaseManager.classToTableName;

    try {
      DatabaseManager.classToTableName = ImmutableMap.of(DbUtil.class,
          "DB_UTIL", DbPartitionInfo.class, "PARTITION_INFO");

      List<DbPartitionInfo> initialDailyPartitions = ImmutableList.of(
          createDbPartitionInfo("DB_UTIL_2012_10_17", "DB_UTIL", 1350543600000L),
          createDbPartitionInfo("DB_UTIL_2012_10_18", "DB_UTIL", 1350630000000L),
          createDbPartitionInfo("PARTITION_INFO_2012_10_17", "PARTITION_INFO",
              1350543600000L),
          createDbPartitionInfo("PARTITION_INFO_2012_10_18", "PARTITION_INFO",
              1350630000000L));

      List<DbPartitionInfo> initialHourlyPartitions = ImmutableList.of(
          createDbPartitionInfo("DB_UTIL_2012_10_18_16", "DB_UTIL", 1350604800000L),
          createDbPartitionInfo("DB_UTIL_2012_10_18_17", "DB_UTIL", 1350608400000L),
          createDbPartitionInfo("PARTITION_INFO_2012_10_18_16", "PARTITION_INFO",
              1350604800000L),
          createDbPartitionInfo("PARTITION_INFO_2012_10_18_17", "PARTITION_INFO",
              1350608400000L));

      List<DbPartitionInfo> initialMixedPartitions = ImmutableList.of(
          createDbPartitionInfo("DB_UTIL_2012_10_17", "DB_UTIL", 1350543600000L),
          createDbPartitionInfo("DB_UTIL_2012_10_18", "DB_UTIL", 1350630000000L),
          createDbPartitionInfo("PARTITION_INFO_2012_10_17", "PARTITION_INFO",
              1350543600000L),
          createDbPartitionInfo("PARTITION_INFO_2012_10_18", "PARTITION_INFO",
              1350630000000L),
          createDbPartitionInfo("DB_UTIL_2012_10_18_16", "DB_UTIL", 1350604800000L),
          createDbPartitionInfo("DB_UTIL_2012_10_18_17", "DB_UTIL", 1350608400000L),
          createDbPartitionInfo("PARTITION_INFO_2012_10_18_16", "PARTITION_INFO",
              1350604800000L),
          createDbPartitionInfo("PARTITION_INFO_2012_10_18_17", "PARTITION_INFO",
              1350608400000L));

      PartitionDesignator daily = new PartitionDesignator(ImmutableMap.of(
          DbUtil.class, DAILY, DbPartitionInfo.class, DAILY),
          initialHourlyPartitions);
      checkInitialPartitions(daily, initialHourlyPartitions, "DB_UTIL");
      checkInitialPartitions(daily, initialHourlyPartitions,
          "PARTITION_INFO");

      String baseTableName = DatabaseManager.classToTable(clazz);
      daily = new PartitionDesignator(ImmutableMap.of(DbUtil.class, DAILY,
          DbPartitionInfo.class, DAILY), initialDailyPartitions);
      // A daily designator drops daily initial partitions, because they share its rollup.
      assertTrue(daily.tablesPartitionInfo.get(baseTableName).initialPartitions.isEmpty());

      PartitionDesignator hourly = new PartitionDesignator(ImmutableMap.of(
          DbUtil.class, HOURLY, DbPartitionInfo.class, HOURLY),
          initialDailyPartitions);
      checkInitialPartitions(hourly, initialDailyPartitions, "DB_UTIL");
      checkInitialPartitions(hourly, initialDailyPartitions,
          "PARTITION_INFO");

      hourly = new PartitionDesignator(ImmutableMap.of(DbUtil.class, HOURLY,
          DbPartitionInfo.class, HOURLY), initialHourlyPartitions);
      assertTrue(hourly.tablesPartitionInfo.get(baseTableName).initialPartitions.isEmpty());

      // Mixed lists keep all their entries, since not all of them share the designator's rollup,
      // in input order for each table. The helper's ordered walk checks exactly that.
      for (PartitionRollup r : PartitionRollup.values()) {
        PartitionDesignator d = new PartitionDesignator(ImmutableMap.of(
            DbUtil.class, r, DbPartitionInfo.class, r), initialMixedPartitions);
        checkInitialPartitions(d, initialMixedPartitions, "DB_UTIL");
        checkInitialPartitions(d, initialMixedPartitions,
            "PARTITION_INFO");
      }

    } finally {
      DatabaseManager.classToTableName = oldMap;
    }
  }

  @Test
  public void testDifferentRollups() {
    ImmutableMap<Class<?>, String> oldMap = DatabaseManager.classToTableName;

    try {
      DatabaseManager.classToTableName = ImmutableMap.of(DbUtil.class,
          "DB_UTIL", DbPartitionInfo.class, "PARTITION_INFO");
      PartitionDesignator partitionDesignator = new PartitionDesignator(
          ImmutableMap.of(DbUtil.class, PartitionRollup.HOURLY,
              DbPartitionInfo.class, PartitionRollup.DAILY));

      DateTime when = new DateTime(2004, 6, 4, 1, 30, 0, TZ_PACIFIC);
      assertEquals("DB_UTIL_2004_06_04_01", partitionDesignator.getPartition(
          DbUtil.class, when.toInstant()));

      assertEquals("PARTITION_INFO_2004_06_04", partitionDesignator.getPartition(
          DbPartitionInfo.class, when.toInstant()));

    } finally {
      DatabaseManager.classToTableName = oldMap;
    }
  }

  @Test
  public void testRangeQueriesWithDifferentInitialPartitions() {
    List<DbPartitionInfo> initialHourlyPartitions = ImmutableList.of(
        createDbPartitionInfo("PARTITION_INFO_2012_10_18_16", "PARTITION_INFO",
            1350604800000L),
        createDbPartitionInfo("PARTITION_INFO_2012_10_18_17", "PARTITION_INFO",
            1350608400000L));

    PartitionDesignator partitionDesignator = new PartitionDesignator(
        ImmutableMap.of(DbPartitionInfo.class, DAILY), initialHourlyPartitions);

    Instant start = new Instant(new DateTime(2012, 10, 18, 16, 30, 0, 0, TZ_PACIFIC));
    Instant end = new Instant(new DateTime(2012, 10, 18, 17, 30, 0, 0, TZ_PACIFIC));

    // Check ranges that stay within initial partitions boundaries
    Set<String> partitionNames = Sets.newHashSet(partitionDesignator
        .getPartitionRange(clazz, start, end));

    // The range 16:30 to 17:30 lies wholly within the two hourly initial partitions, so the daily
    // partition is not needed.
    assertEquals(2, partitionNames.size());
    assertTrue(partitionNames.contains("PARTITION_INFO_2012_10_18_16"));
    assertTrue(partitionNames.contains("PARTITION_INFO_2012_10_18_17"));


    // Check ranges that span an initial partition and it's day partition
    start = new Instant(new DateTime(2012, 10, 18, 16, 30, 0, 0, TZ_PACIFIC));
    end = new Instant(new DateTime(2012, 10, 18, 18, 30, 0, 0, TZ_PACIFIC));

    partitionNames = Sets.newHashSet(partitionDesignator
        .getPartitionRange(clazz, start, end));

    // Past 18:00 no initial partition covers the range, so the daily partition for that day is
    // added too.
    assertEquals(3, partitionNames.size());
    assertTrue(partitionNames.contains("PARTITION_INFO_2012_10_18_16"));
    assertTrue(partitionNames.contains("PARTITION_INFO_2012_10_18_17"));
    assertTrue(partitionNames.contains("PARTITION_INFO_2012_10_18"));


    // Check a range that staddles a gap in initial partitions
    start = new Instant(new DateTime(2012, 10, 18, 10, 30, 0, 0, TZ_PACIFIC));
    end = new Instant(new DateTime(2012, 10, 18, 15, 30, 0, 0, TZ_PACIFIC));

    partitionNames = Sets.newHashSet(partitionDesignator
        .getPartitionRange(clazz, start, end));

    // Before 16:00 there are no initial partitions, so only the day's own partition is used.
    assertEquals(1, partitionNames.size());
    assertTrue(partitionNames.contains("PARTITION_INFO_2012_10_18"));


    // Check a range that staddles a gap in initial partitions, an initial partition
    // and it's days partition
    start = new Instant(new DateTime(2012, 10, 18, 10, 30, 0, 0, TZ_PACIFIC));
    end = new Instant(new DateTime(2012, 10, 18, 18, 30, 0, 0, TZ_PACIFIC));

    partitionNames = Sets.newHashSet(partitionDesignator
        .getPartitionRange(clazz, start, end));

    assertEquals(3, partitionNames.size());
    assertTrue(partitionNames.contains("PARTITION_INFO_2012_10_18_16"));
    assertTrue(partitionNames.contains("PARTITION_INFO_2012_10_18_17"));
    assertTrue(partitionNames.contains("PARTITION_INFO_2012_10_18"));
  }

  @Test
  public void testPartitionDesignatorApproximateDuration() {
    ImmutableMap<Class<?>, String> oldMap = DatabaseManager.classToTableName;

    try {
      DatabaseManager.classToTableName = ImmutableMap.of(DbUtil.class,
          "DB_UTIL", DbPartitionInfo.class, "PARTITION_INFO");
      PartitionDesignator partitionDesignator = new PartitionDesignator(
          ImmutableMap.of(DbUtil.class, PartitionRollup.HOURLY,
              DbPartitionInfo.class, PartitionRollup.DAILY));

      Duration duration = partitionDesignator.getApproximateMinimumDuration();
      // The result is the smallest rollup interval among the mapped classes, hourly here.
      assertEquals(Duration.standardHours(1), duration);

      partitionDesignator = new PartitionDesignator(
          ImmutableMap.of(DbUtil.class, PartitionRollup.MONTHLY,
              DbPartitionInfo.class, PartitionRollup.MONTHLY));
      duration = partitionDesignator.getApproximateMinimumDuration();
      // A month is approximated as 30 standard days.
      assertEquals(Duration.standardDays(30), duration);

    } finally {
      DatabaseManager.classToTableName = oldMap;
    }

  }
}
