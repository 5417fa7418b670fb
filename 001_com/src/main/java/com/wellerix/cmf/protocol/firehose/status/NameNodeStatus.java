/*
 * Wraps a NameNode's Avro status record and converts its stored HA state and rolling-upgrade ints
 * into enums, each falling back to UNKNOWN when null. The HA state is also mapped onto the
 * ActiveStatus required by SingleMasterHighlyAvailableRole. createUnknownNameNodeStatus builds a
 * placeholder from RoleStatus's unknown role record.
 */
package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.kaiser.hdfs.HdfsRollingUpgradeStatus;
import com.wellerix.cmon.kaiser.hdfs.NameNodeHAState;
import com.wellerix.cmon.firehose.nozzle.AvroNameNodeStatus;

/**
 * The status of a NameNode: its HA state and rolling-upgrade status besides the role status.
 */
public class NameNodeStatus extends RoleStatus implements SingleMasterHighlyAvailableRole {

  public NameNodeStatus(AvroNameNodeStatus record) {
    super(record);
  }

  public static byte[] encode(AvroNameNodeStatus record) {
    return encodeRecord(record);
  }

  private AvroNameNodeStatus getAvroNameNodeStatus() {
    return getAvroRecord(AvroNameNodeStatus.class);
  }

  /**
   * Placeholder for a NameNode with no report: the unknown role status from RoleStatus, plus
   * UNKNOWN's int for both the HA state and the rolling-upgrade status.
   */
  public static NameNodeStatus createUnknownNameNodeStatus() {
    return new NameNodeStatus(AvroNameNodeStatus.newBuilder()
        .setRoleStatus(newUnknownAvroRoleStatus())
        .setHaState(NameNodeHAState.UNKNOWN.value)
        .setRollingUpgradeStatus(HdfsRollingUpgradeStatus.UNKNOWN.value)
        .build());
  }

  public NameNodeHAState getHAState() {
    return NameNodeHAState.safeFromInt(
        valueOr(getAvroNameNodeStatus().getHaState(), NameNodeHAState.UNKNOWN.value));
  }

  /**
   * A null rolling-upgrade field becomes UNKNOWN's int before conversion.
   */
  public HdfsRollingUpgradeStatus getRollingUpgradeStatus() {
    return HdfsRollingUpgradeStatus.safeFromInt(valueOr(
        getAvroNameNodeStatus().getRollingUpgradeStatus(), HdfsRollingUpgradeStatus.UNKNOWN.value));
  }

  /**
   * ACTIVE, STANDBY and INITIALIZING map to the same-named statuses, and NOT_RUNNING maps to
   * STOPPED. Every other HA state gives ActiveStatus.UNKNOWN.
   */
  @Override
  public ActiveStatus getActiveStatus() {
    switch (getHAState()) {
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
