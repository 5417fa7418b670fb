package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.firehose.nozzle.AvroKafkaBrokerStatus;

/**
 * The status of a Kafka broker; its record holds whether it is the controller.
 */
public class KafkaBrokerStatus extends RoleStatus {

  /**
   * This class adds no reader for the controller flag. It is carried in the record.
   */
  public KafkaBrokerStatus(AvroKafkaBrokerStatus record) {
    super(record);
  }

  public static byte[] encode(AvroKafkaBrokerStatus record) {
    return encodeRecord(record);
  }
}
