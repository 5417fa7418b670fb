/*
 * Wraps a ResourceManager's Avro status record, converting its stored HA state int into an enum
 * (null becomes UNKNOWN). It maps that enum onto the ActiveStatus required by
 * SingleMasterHighlyAvailableRole.
 */
package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.kaiser.yarn.ResourceManagerHAState;
import com.wellerix.cmon.firehose.nozzle.AvroResourceManagerStatus;

/**
 * The status of a ResourceManager: its HA state besides the role status.
 */
public class ResourceManagerStatus extends RoleStatus implements SingleMasterHighlyAvailableRole {

  public ResourceManagerStatus(AvroResourceManagerStatus record) {
    super(record);
  }

  public static byte[] encode(AvroResourceManagerStatus record) {
    return encodeRecord(record);
  }

  private AvroResourceManagerStatus getAvroResourceManagerStatus() {
    return getAvroRecord(AvroResourceManagerStatus.class);
  }

  public ResourceManagerHAState getHAState() {
    return ResourceManagerHAState.safeFromInt(valueOr(
        getAvroResourceManagerStatus().getHaState(), ResourceManagerHAState.UNKNOWN.value));
  }

  /**
   * Both STOPPING and NOT_RUNNING map to STOPPED, unlike the NameNode and JobTracker mappings,
   * which have no STOPPING case. ACTIVE, STANDBY and INITIALIZING keep their names, and anything
   * else gives UNKNOWN.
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
      case STOPPING:
      case NOT_RUNNING:
        return ActiveStatus.STOPPED;
      default:
        return ActiveStatus.UNKNOWN;
    }
  }
}
