/*
 * Wraps an AvroEntityStatus record built from a stored record, from an agent's EntityStatusRecord
 * or from Avro binary, and reads its type and message.
 */
package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.firehose.event.EntityStatusRecord;
import com.wellerix.cmon.firehose.nozzle.AvroEntityStatus;
import com.wellerix.cmon.firehose.nozzle.AvroEntityStatusType;

/**
 * The status an agent reported for one status metric of a time-series entity.
 */
public class EntityStatus extends AbstractSubjectStatus {

  private EntityStatus(AvroEntityStatus record) {
    super(record);
  }

  public static EntityStatus createEntityStatus(AvroEntityStatus record) {
    return new EntityStatus(record);
  }

  /** The status as an agent sent it (AgentMessageServiceIPC.writeStatus). */
  public static EntityStatus createEntityStatus(EntityStatusRecord status) {
    // Type and message are copied as they are; the timestamp moves from getTimestampMs into the
    // timestampMillis field.
    return new EntityStatus(AvroEntityStatus.newBuilder()
        .setType(status.getType())
        .setMessage(status.getMessage())
        .setTimestampMillis(status.getTimestampMs())
        .build());
  }

  /**
   * The bytes must be Avro binary written with the AvroEntityStatus schema, as encode() gives; a
   * decoding failure is rethrown unchecked.
   */
  public static EntityStatus createEntityStatus(byte[] bytes) {
    return new EntityStatus(
        EntityStatus.<AvroEntityStatus>decodeRecord(bytes, AvroEntityStatus.SCHEMA$));
  }

  /**
   * The cast always holds: the constructor is private and each factory passes an AvroEntityStatus.
   */
  public AvroEntityStatusType getType() {
    return ((AvroEntityStatus) record).getType();
  }

  public String getMessage() {
    return ((AvroEntityStatus) record).getMessage();
  }
}
