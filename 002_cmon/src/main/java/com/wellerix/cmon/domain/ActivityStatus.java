package com.wellerix.cmon.domain;

import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobStatus;

/**
 * The status of an activity. The ordinal is what a state metric carries as its state index.
 */
public enum ActivityStatus {
  /**
   * Add new statuses only at the end: ordinals are stored as state indexes, so reordering changes
   * the meaning of stored values.
   */
  SUBMITTED(false),
  STARTED(false),
  SUSPENDED(false),
  SUCCEEDED(true),
  FAILED(true),
  KILLED(true),
  CMF_SUCCEEDED(true),
  CMF_UNKNOWN(true);

  /**
   * Cached because values() copies the array on every call.
   */
  private static final ActivityStatus[] BY_ORDINAL = values();

  private final boolean completed;

  ActivityStatus(boolean completed) {
    this.completed = completed;
  }

  public boolean isCompleted() {
    return completed;
  }

  /**
   * Throws ArrayIndexOutOfBoundsException for an ordinal outside 0 to 7.
   */
  public static ActivityStatus getByOrdinal(int ordinal) {
    return BY_ORDINAL[ordinal];
  }

  /**
   * The status of a job in the state its job tracker's plug-in reports: a job in preparation is
   * submitted, a running one started.
   */
  public static ActivityStatus fromThrift(HueJobStatus.State state) {
    // A null state throws NullPointerException from the switch.
    switch (state) {
      case PREP:
        return SUBMITTED;
      case RUNNING:
        return STARTED;
      case SUCCEEDED:
        return SUCCEEDED;
      case FAILED:
        return FAILED;
      case KILLED:
        return KILLED;
      default:
        throw new IllegalArgumentException("Unknown job state " + state);
    }
  }
}
