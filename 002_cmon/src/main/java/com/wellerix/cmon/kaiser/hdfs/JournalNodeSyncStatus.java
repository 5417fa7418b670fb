/*
 * Lists the sync states of a JournalNode, each with a stable int code and a resource key for its
 * label. A static map built from values() gives lookup by code. fromInt returns null for an
 * unknown code. safeFromInt maps that case to UNKNOWN, so safeFromInt(7) gives UNKNOWN.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.google.common.collect.ImmutableMap;

public enum JournalNodeSyncStatus {
  UNKNOWN(0, "label.journalNodeStatus.unknown"),
  NO_ACTIVE_NAMENODE(1, "label.journalNodeStatus.noActiveNameNode"),
  IN_SYNC(2, "label.journalNodeStatus.inSync"),
  OUT_OF_SYNC(3, "label.journalNodeStatus.outOfSync");

  public final int value;
  public final String resourceId;

  private JournalNodeSyncStatus(int value, String resourceId) {
    this.value = value;
    this.resourceId = resourceId;
  }

  public static JournalNodeSyncStatus fromInt(int i) {
    return fromInt.get(i);
  }

  public static JournalNodeSyncStatus safeFromInt(int i) {
    JournalNodeSyncStatus cs = fromInt(i);
    return cs == null ? UNKNOWN : cs;
  }

  /**
   * Filled in the static block below, once all constants exist. Codes must stay unique, because
   * ImmutableMap.Builder rejects duplicate keys when build() is called.
   */
  private static final ImmutableMap<Integer, JournalNodeSyncStatus> fromInt;
  static {
      ImmutableMap.Builder<Integer, JournalNodeSyncStatus> b = ImmutableMap.builder();
      for (JournalNodeSyncStatus c : JournalNodeSyncStatus.values()) {
          b.put(c.value, c);
      }
      fromInt = b.build();
  }
}
