/*
 * Last-metric-value row for one activity, linked back to it by DbActivity.createLMV.
 */
package com.wellerix.cmon.tree.db;

public class DbActivityLastMetricValue extends AbstractDbLastMetricValue {

  private DbActivity activity;

  public DbActivity getActivity() {
    return activity;
  }

  public void setActivity(DbActivity activityId) {
    this.activity = activityId;
  }
}
