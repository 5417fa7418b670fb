/*
 * Checks how YarnPollerSlidingWindowManager chooses the start of a polling window for a service.
 * With nothing recorded, the window reaches back the initial duration from the given end. After
 * put records a time, the window starts one polling window before that time, whatever end is
 * passed.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.polling.yarn.YarnPollerSlidingWindowManager;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for {@link com.wellerix.cmon.firehose.polling.yarn.YarnPollerSlidingWindowManager}
 */
public class YarnPollerSlidingWindowManagerTest {

  private static final Duration POLLING_WINDOW = Duration.standardMinutes(1);
  private static final Duration INITIAL_POLLING_WINDOW = Duration.standardMinutes(10);

  private static final String YARN_SERVICE = "yarn";

  @Test
  public void testPollingTimeRange() {
    YarnPollerSlidingWindowManager yarnPollerSlidingWindowManager =
        new YarnPollerSlidingWindowManager(POLLING_WINDOW, INITIAL_POLLING_WINDOW);

    Instant end = Instant.now();
    Instant start = yarnPollerSlidingWindowManager.getWindowStart(YARN_SERVICE, end);
    Assert.assertEquals(start, end.minus(INITIAL_POLLING_WINDOW));

    // Example: someTime is now − 1 min, so the expected start is now − 2 min. That overlaps one
    // minute before the recorded time, instead of reaching back 10 minutes.
    Instant someTime = org.joda.time.Instant.now().minus(POLLING_WINDOW);
    yarnPollerSlidingWindowManager.put(YARN_SERVICE, someTime);
    end = org.joda.time.Instant.now();
    start = yarnPollerSlidingWindowManager.getWindowStart(YARN_SERVICE, end);
    Assert.assertEquals(someTime.minus(new Duration(POLLING_WINDOW)), start);
  }
}
