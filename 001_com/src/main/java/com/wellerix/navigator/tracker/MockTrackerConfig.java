package com.wellerix.navigator.tracker;

/**
 * A version of {@link TrackerConfig} that can basically be used as a mock for testing.
 */
public class MockTrackerConfig extends TrackerConfig {

  /**
   * Fixed clock value; starts at zero until setCurrentTime is called, so time-dependent behaviour
   * is driven by the test.
   */
  private long now;

  @Override
  long getCurrentTime() {
    return now;
  }

  public void setCurrentTime(long now) {
    this.now = now;
  }
}
