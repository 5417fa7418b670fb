/*
 * Collects the metrics reported for one activity of a service at one timestamp. add appends a
 * metric and returns this so calls can be chained, and toString prints the activity id followed by
 * one metric per line.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.domain.FhMetric;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Instant;

public class ActivityUpdate {

  private final String serviceName;
  private final String activityId;
  private final Instant timestamp;
  /**
   * Starts empty and only grows through add, so order follows insertion.
   */
  private final ArrayList<FhMetric> metrics;

  public ActivityUpdate(String serviceName, String actId, Instant ts) {
    this.serviceName = serviceName;
    this.activityId = actId;
    this.timestamp = ts;
    this.metrics = new ArrayList<FhMetric>();
  }

  @Override
  public String toString() {
    StringBuilder res = new StringBuilder("ActivityUpdate for ").append(activityId);
    for (FhMetric metric : metrics) {
      res.append("\n").append(metric);
    }
    return res.toString();
  }

  public String getActivityId() {
    return activityId;
  }

  public ActivityUpdate add(FhMetric item) {
    metrics.add(item);
    return this; // easier to 'add' stuff this way.
  }

  public List<FhMetric> getMetrics() {
    // Returns the internal list itself, so changes made by callers alter this update.
    return metrics;
  }

  public Instant getTimestamp() {
    return timestamp;
  }

  public String getServiceName() {
    return serviceName;
  }
}
