/*
 * Wraps a JobTracker's Avro status record and converts its stored HA state int into a
 * JTHAServiceState, with null falling back to UNKNOWN. That state is then mapped onto the
 * ActiveStatus that SingleMasterHighlyAvailableRole requires.
 */
package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.kaiser.mapreduce.JTHAServiceState;
import com.wellerix.cmon.firehose.nozzle.AvroJobTrackerStatus;

/**
 * The status of a JobTracker: its HA state besides the role status.
 */
public class JobTrackerStatus extends RoleStatus implements SingleMasterHighlyAvailableRole {

  public JobTrackerStatus(AvroJobTrackerStatus record) {
    super(record);
  }

  public static byte[] encode(AvroJobTrackerStatus record) {
    return encodeRecord(record);
  }

  private AvroJobTrackerStatus getAvroJobTrackerStatus() {
    return getAvroRecord(AvroJobTrackerStatus.class);
  }

  /**
   * Decodes bytes such as those from encode, using the JobTracker record's schema.
   */
  public static JobTrackerStatus createJobTrackerStatus(byte[] bytes) {
    return new JobTrackerStatus(
        JobTrackerStatus.<AvroJobTrackerStatus>decodeRecord(bytes, AvroJobTrackerStatus.SCHEMA$));
  }

  public JTHAServiceState getJTHAServiceState() {
    return JTHAServiceState.safeFromInt(
        valueOr(getAvroJobTrackerStatus().getJtHAServiceState(), JTHAServiceState.UNKNOWN.value));
  }

  /**
   * ACTIVE, STANDBY and INITIALIZING map to the same-named statuses, and NOT_RUNNING maps to
   * STOPPED. Any other state gives ActiveStatus.UNKNOWN.
   */
  @Override
  public ActiveStatus getActiveStatus() {
    switch (getJTHAServiceState()) {
      case ACTIVE:
        return ActiveStatus.ACTIVE;
      case STANDBY:
        return ActiveStatus.STANDBY;
      case INITIALIZING:
        return ActiveStatus.INITIALIZING;
      case NOT_RUNNING:
        return ActiveStatus.STOPPED;
      default:
        return ActiveStatus.UNKNOWN;
    }
  }
}
