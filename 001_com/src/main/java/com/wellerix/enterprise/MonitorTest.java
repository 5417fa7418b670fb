/*
 * Checks Monitor's report text after an open and a close. The text must begin with the given name
 * followed by "Monitor" and must name the opened phase.
 */
package com.wellerix.enterprise;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MonitorTest {
  @Test
  public void testMonitor() {
    Monitor monitor = new Monitor("Test1");
    monitor.open("phase1");
    monitor.close();
    assertTrue(monitor.message().startsWith("Test1 Monitor"));
    assertTrue(monitor.message().contains("phase1"));
  }

  @Test
  public void testMultipleOpen() {
    Monitor monitor = new Monitor();
    monitor.open("phase1");
    // A second open while a phase is open is expected to be ignored, so its label must not reach
    // the message.
    monitor.open("should not appear");
    monitor.close();
    assertTrue(monitor.message().contains("phase1"));
    assertFalse(monitor.message().contains("should"));
  }

  @Test
  public void testMultipleClose() {
    Monitor monitor = new Monitor();
    monitor.open("phase1");
    monitor.close();
    monitor.close();
    assertTrue(monitor.message().contains("phase1"));
  }
}
