package com.wellerix.cmon.tree.db;

import com.wellerix.cmon.tree.BaseActivityTreeTest;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;

import org.joda.time.Duration;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests to verify behaviors that the ActivityAndAttemptStore provides.
 */
public class TestActivityAndAttemptStore extends BaseActivityTreeTest {


  /**
   * Both durations are made standard (fixed millis) so the equality checks below compare
   * millisecond counts, not calendar periods.
   */
  @Test
  public void testValidExpirationPeriod() {
    // This test requires a bit of care since Joda computes durations differently
    // depending on whether standard (meaning fixed duration in terms of millis)
    // or not (meaning absolute values based on calendars). This may lead to
    // situations when standardExpiration == partitionRollup fails, even though
    // regular expiration == partitionRollup would have succeeded.
    final Duration dailyRollupDuration =
        PartitionDesignator.PartitionRollup.DAILY.getInterval().toPeriod().toStandardDuration();
    final Duration hourlyRollupDuration =
        PartitionDesignator.PartitionRollup.HOURLY.getInterval().toPeriod().toStandardDuration();

    // Valid expirationPeriod.
    Duration actualExpirationPeriod =
        ActivityAndAttemptStore.getValidExpirationDuration(dailyRollupDuration,
            dailyRollupDuration, "test1");
    // Equal expiration and rollup durations come back unchanged, for both the daily and the hourly
    // rollup.
    Assert.assertEquals(dailyRollupDuration, actualExpirationPeriod);
    actualExpirationPeriod =
        ActivityAndAttemptStore.getValidExpirationDuration(hourlyRollupDuration,
            hourlyRollupDuration, "test1");
    Assert.assertEquals(hourlyRollupDuration, actualExpirationPeriod);

    // Expiration period is smaller than the one from the partition.
    actualExpirationPeriod =
        ActivityAndAttemptStore.getValidExpirationDuration(hourlyRollupDuration, dailyRollupDuration, "test1");
    // An hourly expiration against a daily rollup is raised to one full day, the smallest allowed
    // value.
    Assert.assertEquals(dailyRollupDuration, actualExpirationPeriod);

    // Expiration periods that are not a multiple of the partition duration
    // are rounded up to the next multiple.
    actualExpirationPeriod =
        ActivityAndAttemptStore.getValidExpirationDuration(dailyRollupDuration.minus(1), dailyRollupDuration, "test1");
    // One millisecond short of a day rounds up to exactly one day.
    Assert.assertEquals(dailyRollupDuration, actualExpirationPeriod);
    actualExpirationPeriod =
        ActivityAndAttemptStore.getValidExpirationDuration(dailyRollupDuration.plus(1), dailyRollupDuration, "test1");
    // One millisecond over a day rounds up to the next multiple, two days, so expiration stays a
    // whole number of partitions.
    Assert.assertEquals(dailyRollupDuration.plus(dailyRollupDuration), actualExpirationPeriod);
  }
}
