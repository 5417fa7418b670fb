package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.firehose.nozzle.AvroYarnStatus;
import com.wellerix.cmon.kaiser.yarn.YarnUsageAggregationResult;

/**
 * The status of a YARN service: the result of its usage aggregation besides the service status.
 */
public class YarnStatus extends ServiceStatus {

  public YarnStatus(AvroYarnStatus record) {
    super(record);
  }

  public static byte[] encode(AvroYarnStatus record) {
    return encodeRecord(record);
  }

  /**
   * A record that holds no usage aggregation result reads as UNKNOWN. valueOr is reached through
   * RoleStatus because this class extends ServiceStatus.
   */
  public YarnUsageAggregationResult getYarnUsageAggregationResult() {
    return YarnUsageAggregationResult.safeFromInt(RoleStatus.valueOr(
        getAvroRecord(AvroYarnStatus.class).getUsageAggregationResult(),
        YarnUsageAggregationResult.UNKNOWN.value));
  }
}
