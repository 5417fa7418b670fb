/*
 * Reads a Hive metastore server's canary result from its Avro record as an enum; a missing value
 * falls back to UNKNOWN.
 */
package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.kaiser.hive.MetastoreCanaryResult;
import com.wellerix.cmon.firehose.nozzle.AvroMetastoreStatus;

/**
 * The status of a Hive metastore server: the result of its canary.
 */
public class MetastoreStatus extends RoleStatus {

  public MetastoreStatus(AvroMetastoreStatus record) {
    super(record);
  }

  public static byte[] encode(AvroMetastoreStatus record) {
    return encodeRecord(record);
  }

  private AvroMetastoreStatus getAvroMetastoreStatus() {
    return getAvroRecord(AvroMetastoreStatus.class);
  }

  /**
   * A null canary result becomes UNKNOWN's int through valueOr before safeFromInt converts it.
   */
  public MetastoreCanaryResult getMetastoreCanaryResult() {
    return MetastoreCanaryResult.safeFromInt(valueOr(
        getAvroMetastoreStatus().getCanaryResult(), MetastoreCanaryResult.UNKNOWN.value));
  }
}
