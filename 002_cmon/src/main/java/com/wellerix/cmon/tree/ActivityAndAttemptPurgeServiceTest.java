/*
 * Checks that the purge service's cutoff for a retention duration always falls on a UTC midnight,
 * using a frozen clock so each run computes from the same current time.
 */
package com.wellerix.cmon.tree;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ActivityAndAttemptPurgeServiceTest {
  @Before
  public void before() {
    DateTimeUtils.setCurrentMillisFixed(1472626381000L);
  }

  @After
  public void after() {
    // Restores the real clock so the frozen time cannot leak into other tests.
    DateTimeUtils.setCurrentMillisSystem();
  }

  @Test
  public void testGetCutOff() {
    testWithDuration(Duration.standardDays(14));
    testWithDuration(Duration.standardDays(30));
    // 100 hours is four days plus four hours, a duration that is not whole days, yet midnight is
    // still expected.
    testWithDuration(Duration.standardHours(100));
  }

  private void testWithDuration(final Duration duration) {
    final Instant cutoff = ActivityAndAttemptPurgeService.getCutOff(duration);
    Assert.assertEquals(DateTimeZone.UTC, cutoff.getZone());
    Assert.assertEquals(0, cutoff.get(DateTimeFieldType.hourOfDay()));
    Assert.assertEquals(0, cutoff.get(DateTimeFieldType.secondOfDay()));
    Assert.assertEquals(0, cutoff.get(DateTimeFieldType.millisOfDay()));
  }
}
