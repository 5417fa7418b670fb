/*
 * Wraps an AvroClusterStatus record; the unknown status has both maintenance-mode flags false, and
 * the static encode gives a record's Avro binary without wrapping it first.
 */
package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.firehose.nozzle.AvroClusterStatus;

/**
 * The status of a cluster: whether it is in maintenance mode.
 */
public class ClusterStatus extends AbstractSubjectStatus {

  public ClusterStatus(AvroClusterStatus record) {
    super(record);
  }

  public static byte[] encode(AvroClusterStatus record) {
    return encodeRecord(record);
  }

  public static ClusterStatus createUnknownClusterStatus() {
    return new ClusterStatus(AvroClusterStatus.newBuilder()
        .setMaintenanceModeStatus(AbstractSubjectWithHealthStatus.newMaintenanceModeStatus())
        .build());
  }
}
