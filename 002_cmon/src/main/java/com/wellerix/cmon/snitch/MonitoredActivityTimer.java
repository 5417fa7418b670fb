package com.wellerix.cmon.snitch;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;

/**
 * Tells an activity that it runs slowly once its longest allowed duration has
 * passed, unless it is cancelled first. It is scheduled when made.
 */
public class MonitoredActivityTimer implements Runnable {
  private final MonitoredActivity monitoredActivity;
  private final ScheduledFuture<?> future;

  public MonitoredActivityTimer(MonitoredActivity monitoredActivity, Duration maxDuration,
      ScheduledExecutorService timerExecutor) {
    this.monitoredActivity = monitoredActivity;
    // The activity is assigned before scheduling because the timer may fire as soon as it is
    // scheduled, even before this constructor returns.
    this.future = timerExecutor.schedule(this, maxDuration.getMillis(), TimeUnit.MILLISECONDS);
  }

  @Override
  public void run() {
    monitoredActivity.handleSlowActivityMonitorEvent();
  }

  void cancel() {
    if (future != null) {
      // Passing false lets a notification that has already started run to its end; it only
      // prevents one that has not yet run.
      future.cancel(false);
    }
  }
}
