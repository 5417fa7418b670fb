package com.wellerix.cmon.domain;

/**
 * The status of an activity. The ordinal is what a state metric carries as its state index.
 */
public enum ActivityStatus {
  SUBMITTED(false),
  STARTED(false),
  SUSPENDED(false),
  SUCCEEDED(true),
  FAILED(true),
  KILLED(true),
  CMF_SUCCEEDED(true),
  CMF_UNKNOWN(true);

  private static final ActivityStatus[] BY_ORDINAL = values();

  private final boolean completed;

  ActivityStatus(boolean completed) {
    this.completed = completed;
  }

  public boolean isCompleted() {
    return completed;
  }

  public static ActivityStatus getByOrdinal(int ordinal) {
    return BY_ORDINAL[ordinal];
  }
}
