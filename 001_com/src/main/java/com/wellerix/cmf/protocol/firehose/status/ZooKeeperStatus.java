/*
 * Wraps an AvroZooKeeperStatus as a ServiceStatus and exposes the canary result. StatusUtil uses
 * createUnknownZooKeeperStatus for the ZooKeeper service type.
 */
package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.firehose.nozzle.AvroZooKeeperStatus;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperCanaryResult;

/**
 * The status of a ZooKeeper service: the result of its canary besides the service status.
 */
public class ZooKeeperStatus extends ServiceStatus {

  public ZooKeeperStatus(AvroZooKeeperStatus record) {
    super(record);
  }

  public static byte[] encode(AvroZooKeeperStatus record) {
    return encodeRecord(record);
  }

  public static ZooKeeperStatus createUnknownZooKeeperStatus() {
    return new ZooKeeperStatus(AvroZooKeeperStatus.newBuilder()
        .setServiceStatus(newUnknownAvroServiceStatus())
        .setCanaryResult(ZooKeeperCanaryResult.UNKNOWN.id)
        .build());
  }

  /**
   * Reads as UNKNOWN both when the stored id is null and when fromInt returns null for the id.
   * Otherwise it reads as the matching result.
   */
  public ZooKeeperCanaryResult getZooKeeperCanaryResult() {
    Integer id = getAvroRecord(AvroZooKeeperStatus.class).getCanaryResult();
    ZooKeeperCanaryResult result = id == null ? null : ZooKeeperCanaryResult.fromInt(id);
    return result == null ? ZooKeeperCanaryResult.UNKNOWN : result;
  }
}
