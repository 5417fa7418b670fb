package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.firehose.nozzle.AvroServerStatus;

/**
 * The status of a ZooKeeper server; its record holds its mode in the quorum.
 */
public class ServerStatus extends RoleStatus {

  /**
   * This class adds no reader for the quorum mode. It is carried in the record.
   */
  public ServerStatus(AvroServerStatus record) {
    super(record);
  }

  public static byte[] encode(AvroServerStatus record) {
    return encodeRecord(record);
  }

  public static ServerStatus createServerStatus(byte[] bytes) {
    // The bytes must hold an AvroServerStatus record.
    return new ServerStatus(
        ServerStatus.<AvroServerStatus>decodeRecord(bytes, AvroServerStatus.SCHEMA$));
  }
}
