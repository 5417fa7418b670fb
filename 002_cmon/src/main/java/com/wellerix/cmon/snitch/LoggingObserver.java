/*
 * Implements both observer callbacks by only logging the activity's toString at info level; it
 * publishes no events and changes nothing.
 */
package com.wellerix.cmon.snitch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An observer that only logs what it is told.
 */
public class LoggingObserver implements MonitoredActivitiesObserver {
  private static final Logger LOG = LoggerFactory.getLogger(LoggingObserver.class);

  @Override
  public void activityRunningSlowly(MonitoredActivity activity) {
    LOG.info("Activity running slowly: {}", activity);
  }

  @Override
  public void activityFailedUpdate(MonitoredActivity activity) {
    LOG.info("Activity failed: {}", activity);
  }
}
