/*
 * Reads an Impala daemon's ready state from its Avro record and converts it to an enum; a missing
 * value falls back to UNKNOWN.
 */
package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.kaiser.impala.ImpalaDaemonReadyState;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaDaemonStatus;

/**
 * The status of an Impala daemon: whether it is ready for queries.
 */
public class ImpalaDaemonStatus extends RoleStatus {

  public ImpalaDaemonStatus(AvroImpalaDaemonStatus record) {
    super(record);
  }

  public static byte[] encode(AvroImpalaDaemonStatus record) {
    return encodeRecord(record);
  }

  private AvroImpalaDaemonStatus getAvroImpalaDaemonStatus() {
    return getAvroRecord(AvroImpalaDaemonStatus.class);
  }

  /**
   * A null ready state becomes UNKNOWN's int through valueOr before safeFromInt converts it.
   */
  public ImpalaDaemonReadyState getImpalaDaemonReadyState() {
    return ImpalaDaemonReadyState.safeFromInt(valueOr(
        getAvroImpalaDaemonStatus().getReadyState(), ImpalaDaemonReadyState.UNKNOWN.value));
  }
}
