/*
 * Holds the name, service, id and status of one activity, built either from its parts or from a
 * firehose activity update. The static factory scans the update's metrics, keeps the name, status
 * and start time it finds, and returns null unless an id, name and status are all present. The
 * start time is set only by that factory and stays null otherwise.
 */
package com.wellerix.cmon.snitch;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.domain.FhMetric;
import com.wellerix.cmon.firehose.ActivityUpdate;
import com.google.common.base.MoreObjects;

import org.joda.time.Instant;

/**
 * The status of one activity, as the activity monitoring service needs it.
 */
public class MonitoredActivityUpdate {
  private final String activityName;
  private final String serviceName;
  private final String activityID;
  private final ActivityStatus activityStatus;
  /**
   * Not final because only fromActivityUpdate assigns it after construction; null when built by a
   * constructor or when the update has no usable START_TIME metric.
   */
  private Instant activityStarttime;

  public MonitoredActivityUpdate(String activityName, String serviceName, String activityID,
      ActivityStatus activityStatus) {
    this.activityName = activityName;
    this.serviceName = serviceName;
    this.activityID = activityID;
    this.activityStatus = activityStatus;
  }

  public MonitoredActivityUpdate(MonitoredActivity activity, ActivityStatus activityStatus) {
    this(activity.getName(), activity.getServiceName(), activity.getId(), activityStatus);
  }

  /**
   * The update carried by the given activity update, or null when it lacks
   * the id, the name or the status.
   */
  public static MonitoredActivityUpdate fromActivityUpdate(ActivityUpdate update) {
    if (update == null || update.getActivityId() == null) {
      return null;
    }
    String name = null;
    ActivityStatus status = null;
    Instant start = null;
    // A later metric with the same id overwrites an earlier one. A status metric without a state
    // change, or a start time without a long value, is skipped.
    for (FhMetric m : update.getMetrics()) {
      int id = m.getMetricId();
      if (id == MetricEnum.ACTIVITY_NAME.getUniqueMetricId()) {
        name = m.getValString();
      } else if (id == MetricEnum.ACTIVITY_STATUS.getUniqueMetricId()
          && m.getValStateChange() != null) {
        status = ActivityStatus.getByOrdinal(m.getValStateChange().getStateIdx());
      } else if (id == MetricEnum.START_TIME.getUniqueMetricId() && m.getValLong() != null) {
        // The long is taken as milliseconds since the epoch, e.g. 1000 becomes one second after
        // it.
        start = new Instant(m.getValLong().longValue());
      }
    }
    // The service name is not checked, so it may be null here.
    if (name == null || status == null) {
      return null;
    }
    MonitoredActivityUpdate ret =
        new MonitoredActivityUpdate(name, update.getServiceName(), update.getActivityId(), status);
    ret.activityStarttime = start;
    return ret;
  }

  public String getActivityName() {
    return activityName;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getActivityID() {
    return activityID;
  }

  public ActivityStatus getActivityStatus() {
    return activityStatus;
  }

  public Instant getActivityStarttime() {
    return activityStarttime;
  }

  @Override
  public String toString() {
    // The start time is left out of this text.
    return MoreObjects.toStringHelper(this)
        .add("name", activityName)
        .add("service", serviceName)
        .add("id", activityID)
        .add("status", activityStatus)
        .toString();
  }
}
