package com.wellerix.cmon.snitch;

import com.wellerix.cmon.domain.ActivityStatus;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import org.joda.time.Instant;

/**
 * One running activity watched for running too long and for failing. Its
 * status moves only forward: from SUBMITTED, STARTED or SUSPENDED to any
 * later status (SUSPENDED and STARTED alternate), and a final status never
 * changes again.
 */
public class MonitoredActivity {
  /** The statuses after which an activity no longer runs. */
  public static final ImmutableSet<ActivityStatus> TERMINAL_STATES;
  static {
    // Final statuses are the enum values that report themselves completed.
    ImmutableSet.Builder<ActivityStatus> b = ImmutableSet.builder();
    for (ActivityStatus s : ActivityStatus.values()) {
      if (s.isCompleted()) {
        b.add(s);
      }
    }
    TERMINAL_STATES = b.build();
  }

  private final MonitoredActivitiesObserver observer;
  private final String name;
  private final String id;
  private final String serviceName;
  private final boolean enableFailureAlerts;
  private final String user;

  private ActivityStatus status;
  private boolean runningSlowly;
  private MonitoredActivityTimer durationMonitor;
  /**
   * Starts at construction, so a new activity is not stale before its first update.
   */
  private Instant lastUpdate = new Instant();

  public MonitoredActivity(MonitoredActivitiesObserver observer, String name, String id,
      String serviceName, boolean enableFailureAlerts, String user) {
    this.observer = observer;
    this.name = name;
    this.id = id;
    this.serviceName = serviceName;
    this.enableFailureAlerts = enableFailureAlerts;
    this.user = user;
  }

  public static boolean isExitState(ActivityStatus status) {
    return TERMINAL_STATES.contains(status);
  }

  /**
   * Moves the activity to the status of the update. A failure is reported to
   * the observer if failure alerts are on; a final status stops the timer.
   */
  public synchronized void processActivityStatus(MonitoredActivityUpdate update)
      throws IllegalActivityStateException {
    ActivityStatus next = update.getActivityStatus();
    lastUpdate = new Instant();
    // A repeated status only refreshes the update time. This holds even for a final status, so it
    // never throws.
    if (next == status) {
      return;
    }
    // The first update accepts any status. After that, a final status never changes and SUBMITTED
    // cannot come back; for example, STARTED to SUBMITTED throws, while STARTED to SUSPENDED is
    // accepted.
    if (status != null && (isExitState(status) || next == ActivityStatus.SUBMITTED)) {
      throw new IllegalActivityStateException(
          "Activity " + id + " cannot go from " + status + " to " + next);
    }
    status = next;
    if (isExitState(status)) {
      cancelDurationMonitor();
      if (status == ActivityStatus.FAILED && enableFailureAlerts) {
        observer.activityFailedUpdate(this);
      }
    }
  }

  /**
   * The activity has run longer than allowed: unless it is already done, it
   * is marked as slow and the observer is told, once.
   */
  public void handleSlowActivityMonitorEvent() {
    // The flag is set under the lock so the observer is told once. The observer is then called
    // outside the lock.
    synchronized (this) {
      if (isExitState(status) || runningSlowly) {
        return;
      }
      runningSlowly = true;
    }
    observer.activityRunningSlowly(this);
  }

  public synchronized void setDurationMonitor(MonitoredActivityTimer durationMonitor) {
    this.durationMonitor = durationMonitor;
  }

  public synchronized void cancelDurationMonitor() {
    if (durationMonitor != null) {
      durationMonitor.cancel();
      durationMonitor = null;
    }
  }

  public synchronized boolean isRunningSlowly() {
    return runningSlowly;
  }

  public synchronized boolean hasSucceeded() {
    // Either success status counts.
    return status == ActivityStatus.SUCCEEDED || status == ActivityStatus.CMF_SUCCEEDED;
  }

  public synchronized ActivityStatus getStatus() {
    return status;
  }

  /**
   * Package-private so the monitoring service can drop stale activities.
   */
  synchronized Instant getLastUpdate() {
    return lastUpdate;
  }

  public String getName() {
    return name;
  }

  public String getId() {
    return id;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getUser() {
    return user;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("id", id)
        .add("service", serviceName)
        .add("status", status)
        .toString();
  }
}
