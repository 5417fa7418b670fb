/*
 * Wraps an HBase Master's Avro status record, converting its stored master role status int into an
 * enum (null becomes UNKNOWN). It maps that enum onto the ActiveStatus required by
 * SingleMasterHighlyAvailableRole.
 */
package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.kaiser.hbase.MasterRoleStatus;
import com.wellerix.cmon.firehose.nozzle.AvroMasterStatus;

/**
 * The status of an HBase Master: whether it is the active or a backup master.
 */
public class MasterStatus extends RoleStatus implements SingleMasterHighlyAvailableRole {

  public MasterStatus(AvroMasterStatus record) {
    super(record);
  }

  public static byte[] encode(AvroMasterStatus record) {
    return encodeRecord(record);
  }

  private AvroMasterStatus getAvroMasterStatus() {
    return getAvroRecord(AvroMasterStatus.class);
  }

  public static MasterStatus createMasterStatus(byte[] bytes) {
    return new MasterStatus(
        MasterStatus.<AvroMasterStatus>decodeRecord(bytes, AvroMasterStatus.SCHEMA$));
  }

  public MasterRoleStatus getMasterRoleStatus() {
    return MasterRoleStatus.safeFromInt(
        valueOr(getAvroMasterStatus().getMasterRoleStatus(), MasterRoleStatus.UNKNOWN.value));
  }

  /**
   * BACKUP maps to STANDBY and NOT_RUNNING to STOPPED. There is no INITIALIZING case, so this
   * method only ever returns ACTIVE, STANDBY, STOPPED or UNKNOWN.
   */
  @Override
  public ActiveStatus getActiveStatus() {
    switch (getMasterRoleStatus()) {
      case ACTIVE:
        return ActiveStatus.ACTIVE;
      case BACKUP:
        return ActiveStatus.STANDBY;
      case NOT_RUNNING:
        return ActiveStatus.STOPPED;
      default:
        return ActiveStatus.UNKNOWN;
    }
  }
}
