/*
 * Checks that a ThrottlingLogger passes the first occurrence of a message through to the wrapped
 * logger and holds back repeats inside its window. It also checks that a later message reports how
 * many repeats were skipped, and that the set of remembered messages has a bounded size. A
 * LogStreamCapture records what the wrapped logger actually prints.
 */
package com.wellerix.enterprise;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unit tests for ThrottlingLogger
 */
public class TestThrottlingLogger {
  @Test
  public void testThrottlingLogger() {
    // Setup for test
    Logger normal = LoggerFactory.getLogger(TestThrottlingLogger.class.getName());
    // A one-element array serves as a mutable clock, because the anonymous subclass can only
    // capture effectively final locals; the test moves time forward by replacing element 0.
    final Instant[] currentTimeHolder = new Instant[1];
    Logger throttled = new ThrottlingLogger(normal, Duration.standardMinutes(1L)) {
      @Override
      Instant getCurrentTime() {
        return currentTimeHolder[0];
      }
    };
    // The fake clock must hold a value before the first throttled call reads it.
    currentTimeHolder[0] = new Instant();

    // Capture the output of the normal logger
    LogStreamCapture capture = LogStreamCapture.create(TestThrottlingLogger.class.getName());

    normal.info("X");
    throttled.info("Y");
    throttled.info("Y");
    // Within the one-minute window, only the first "Y" is printed and the next two are counted as
    // skipped.
    throttled.info("Y");
    // Now pass 1 minute
    currentTimeHolder[0] = currentTimeHolder[0].plus(Duration.standardSeconds(61L));
    // At 61 seconds the window has passed, so this call prints and reports the 2 repeats it held
    // back.
    throttled.info("Y");

    // Verify the output
    String output = capture.read();
    Assert.assertEquals("INFO - X\n" +
        "INFO - Y\n" +
        "INFO - (2 skipped) Y\n", output);
    capture.close();
  }

  @Test
  public void testMaxSize() {
    // Setup for test
    Logger normal = LoggerFactory.getLogger(TestThrottlingLogger.class.getName());
    // The ten-day window means no message can expire on its own during this test.
    Logger throttled = new ThrottlingLogger(normal, Duration.standardDays(10L));

    // Capture the output of the normal logger
    LogStreamCapture capture = LogStreamCapture.create(TestThrottlingLogger.class.getName());

    // 1001 distinct messages; the test expects "x0y" to be forgotten after these, so logging it
    // again prints a second time.
    for (int i = 0; i < 1001; i++) {
      throttled.info("x" + i + "y");
    }
    throttled.info("x0y");

    // Verify the output
    String output = capture.read();
    Matcher m = Pattern.compile("x0y").matcher(output);
    int count = 0;
    while (m.find()) {
      count++;
    }
    Assert.assertEquals(2, count);
    capture.close();
  }
}
