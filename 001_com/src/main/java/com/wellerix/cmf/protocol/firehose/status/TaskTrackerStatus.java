/*
 * Wraps an AvroTaskTrackerStatus as a RoleStatus and exposes whether the TaskTracker is
 * blacklisted, reading an absent value as UNKNOWN. StatusUtil uses createUnknownTaskTrackerStatus
 * for the TaskTracker subject type.
 */
package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.kaiser.mapreduce.TaskTrackerBlacklistedStatus;
import com.wellerix.cmon.firehose.nozzle.AvroTaskTrackerStatus;

/**
 * The status of a TaskTracker: whether its JobTracker blacklisted it.
 */
public class TaskTrackerStatus extends RoleStatus {

  public TaskTrackerStatus(AvroTaskTrackerStatus record) {
    super(record);
  }

  public static byte[] encode(AvroTaskTrackerStatus record) {
    return encodeRecord(record);
  }

  private AvroTaskTrackerStatus getAvroTaskTrackerStatus() {
    return getAvroRecord(AvroTaskTrackerStatus.class);
  }

  /**
   * The nested role status and the blacklisted status both start as unknown.
   */
  public static TaskTrackerStatus createUnknownTaskTrackerStatus() {
    return new TaskTrackerStatus(AvroTaskTrackerStatus.newBuilder()
        .setRoleStatus(newUnknownAvroRoleStatus())
        .setTaskTrackerBlacklistedStatus(TaskTrackerBlacklistedStatus.UNKNOWN.value)
        .build());
  }

  /**
   * A null field is replaced by UNKNOWN's int through valueOr, and safeFromInt then turns that int
   * into the enum.
   */
  public TaskTrackerBlacklistedStatus getTaskTrackerBlacklistedStatus() {
    return TaskTrackerBlacklistedStatus.safeFromInt(valueOr(
        getAvroTaskTrackerStatus().getTaskTrackerBlacklistedStatus(),
        TaskTrackerBlacklistedStatus.UNKNOWN.value));
  }
}
