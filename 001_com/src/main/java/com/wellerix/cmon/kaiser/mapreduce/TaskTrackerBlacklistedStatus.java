/*
 * Maps integer codes to a TaskTracker's blacklisting status with label resource ids, using an
 * immutable table built at class load for reverse lookup.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMap.Builder;

/**
 * An enumeration for describing the blacklisted status of a tasktracker
 */
public enum TaskTrackerBlacklistedStatus {
  /**
   * Code 0 means not blacklisted here; UNKNOWN takes code 3, not 0.
   */
  NOT_BLACKLISTED(0, "label.blacklistedStatus.notBlacklisted"),
  BLACKLISTED_FOR_ALL_JOBS(1, "label.blacklistedStatus.allJobs"),
  BLACKLISTED_FOR_SOME_JOBS(2, "label.blacklistedStatus.someJobs"),
  UNKNOWN(3, "label.blacklistedStatus.unknown");


  private static final ImmutableMap<Integer, TaskTrackerBlacklistedStatus> fromInt;

  static {
    Builder<Integer, TaskTrackerBlacklistedStatus> b = ImmutableMap.builder();
    for (TaskTrackerBlacklistedStatus c : TaskTrackerBlacklistedStatus.values()) {
      b.put(c.value, c);
    }
    fromInt = b.build();
  }

  public static TaskTrackerBlacklistedStatus fromInt(int value) {
    return fromInt.get(value);
  }

  /**
   * An unmatched code such as 4 yields UNKNOWN, whose value is 3, so re-encoding the result does
   * not give back the input code.
   */
  public static TaskTrackerBlacklistedStatus safeFromInt(int value) {
    TaskTrackerBlacklistedStatus status = fromInt(value);
    return status == null ? UNKNOWN : status;
  }

  public final int value;
  public final String resourceId;

  private TaskTrackerBlacklistedStatus(int value, String resourceId) {
    this.value = value;
    this.resourceId = resourceId;
  }
}
