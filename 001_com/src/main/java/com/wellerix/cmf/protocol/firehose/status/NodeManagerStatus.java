/*
 * Wraps a NodeManager's Avro status record. It exposes the state, the health report and the
 * active-ResourceManager start-up tolerance flag, and each can be both read and overwritten in the
 * record. Only the state getter converts its value, into a NodeManagerState with null falling back
 * to UNKNOWN.
 */
package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.firehose.nozzle.AvroNodeManagerStatus;
import com.wellerix.cmon.kaiser.yarn.NodeManagerState;

/**
 * The status of a NodeManager: its state and health report as its ResourceManager sees them.
 */
public class NodeManagerStatus extends RoleStatus {

  public NodeManagerStatus(AvroNodeManagerStatus record) {
    super(record);
  }

  /**
   * Placeholder record: the unknown role status from RoleStatus, an empty health report, a
   * tolerance flag of false and state UNKNOWN.
   */
  static AvroNodeManagerStatus newUnknownAvroNodeManagerStatus() {
    return AvroNodeManagerStatus.newBuilder()
        .setRoleStatus(newUnknownAvroRoleStatus())
        .setHealthReport("")
        .setIsActiveRmInStartupTolerance(false)
        .setState(NodeManagerState.UNKNOWN.value)
        .build();
  }

  private AvroNodeManagerStatus getAvroNodeManagerStatus() {
    return getAvroRecord(AvroNodeManagerStatus.class);
  }

  /**
   * A null state becomes UNKNOWN's int through valueOr before safeFromInt converts it.
   */
  public NodeManagerState getNodeManagerState() {
    return NodeManagerState.safeFromInt(
        valueOr(getAvroNodeManagerStatus().getState(), NodeManagerState.UNKNOWN.value));
  }

  /**
   * Writes the enum's int value into the record; a null state throws NullPointerException.
   */
  public void setNodeManagerState(NodeManagerState state) {
    getAvroNodeManagerStatus().setState(state.value);
  }

  public String getNodeManagerHealthReport() {
    return getAvroNodeManagerStatus().getHealthReport();
  }

  public void setNodeManagerHealthReport(String healthReport) {
    getAvroNodeManagerStatus().setHealthReport(healthReport);
  }

  /**
   * Unlike the state getter, no fallback is applied; the value is returned as the record holds it.
   */
  public Boolean getIsActiveRmInStartupTolerance() {
    return getAvroNodeManagerStatus().getIsActiveRmInStartupTolerance();
  }

  public void setIsActiveRmInStartupTolerance(Boolean tolerance) {
    getAvroNodeManagerStatus().setIsActiveRmInStartupTolerance(tolerance);
  }
}
