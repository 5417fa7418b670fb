package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.firehose.nozzle.AvroLlamaApplicationMasterStatus;

/**
 * The status of a Llama application master; its record holds its HA state.
 */
public class LlamaApplicationMasterStatus extends RoleStatus {

  /**
   * This class adds no reader for the HA state. It is carried in the record and encoded with it.
   */
  public LlamaApplicationMasterStatus(AvroLlamaApplicationMasterStatus record) {
    super(record);
  }

  public static byte[] encode(AvroLlamaApplicationMasterStatus record) {
    return encodeRecord(record);
  }
}
