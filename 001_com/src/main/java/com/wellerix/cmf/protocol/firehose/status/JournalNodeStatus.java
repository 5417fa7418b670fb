/*
 * Reads a JournalNode's sync status from its Avro record as an enum; a missing value falls back to
 * UNKNOWN.
 */
package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.kaiser.hdfs.JournalNodeSyncStatus;
import com.wellerix.cmon.firehose.nozzle.AvroJournalNodeStatus;

/**
 * The status of a JournalNode: whether it is in sync with the active NameNode.
 */
public class JournalNodeStatus extends RoleStatus {

  public JournalNodeStatus(AvroJournalNodeStatus record) {
    super(record);
  }

  public static byte[] encode(AvroJournalNodeStatus record) {
    return encodeRecord(record);
  }

  private AvroJournalNodeStatus getAvroJournalNodeStatus() {
    return getAvroRecord(AvroJournalNodeStatus.class);
  }

  /**
   * A null sync status becomes UNKNOWN's int through valueOr before safeFromInt converts it.
   */
  public JournalNodeSyncStatus getSyncStatus() {
    return JournalNodeSyncStatus.safeFromInt(
        valueOr(getAvroJournalNodeStatus().getSyncStatus(), JournalNodeSyncStatus.UNKNOWN.value));
  }
}
