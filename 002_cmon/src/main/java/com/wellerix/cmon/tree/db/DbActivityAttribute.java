/*
 * Attribute row for an activity, holding a link back to its owning DbActivity.
 */
package com.wellerix.cmon.tree.db;

public class DbActivityAttribute extends AbstractDbAttribute {
  private DbActivity activity;

  public DbActivity getActivity() {
    return activity;
  }

  public void setActivity(DbActivity activityId) {
    this.activity = activityId;
  }
}
