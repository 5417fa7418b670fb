/*
 * Last-metric-value row for one attempt, linked back to it by DbAttempt.createLMV.
 */
package com.wellerix.cmon.tree.db;

public class DbAttemptLastMetricValue extends AbstractDbLastMetricValue {

  private DbAttempt attempt;

  public DbAttempt getAttempt() {
    return attempt;
  }

  public void setAttempt(DbAttempt activityId) {
    this.attempt = activityId;
  }
}
