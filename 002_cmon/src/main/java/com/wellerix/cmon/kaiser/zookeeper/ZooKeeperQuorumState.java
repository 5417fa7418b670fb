package com.wellerix.cmon.kaiser.zookeeper;

import com.google.common.collect.ImmutableMap;

/* Possible values of ZooKeeper quorum health. */
public enum ZooKeeperQuorumState {

  /**
   * These integers are the values stored in the ZK_QUORUM_STATE metric, so changing them alters
   * how stored data is read.
   */
  STANDALONE(0),
  ONGOING_LEADER_ELECTION(1),
  HEALTHY_QUORUM(2),
  UNHEALTHY_QUORUM_WITH_MULTIPLE_LEADERS(3),
  UNHEALTHY_QUORUM_WITH_NO_LEADERS(4),
  UNHEALTHY_QUORUM_WITH_MULTIPLE_STANDALONES(5),
  UNKNOWN(6);

  public final int value;
  private ZooKeeperQuorumState(int value) {
    this.value = value;
  }

  /**
   * A map of all possible numeric values to their enums.
   */
  private static final ImmutableMap<Integer,ZooKeeperQuorumState> fromInt;
  static {
    // The builder rejects duplicate keys, so two constants with the same value fail class
    // initialization.
    ImmutableMap.Builder<Integer,ZooKeeperQuorumState> b = ImmutableMap.builder();
    for (ZooKeeperQuorumState s : ZooKeeperQuorumState.values()) {
      b.put(s.value, s);
    }
    fromInt = b.build();
  }

  /**
   * Returns the quorum state for the corresponding numeric value, or null if there is none.
   */
  public static ZooKeeperQuorumState fromInt(int value) {
    return fromInt.get(value);
  }

  /**
   * Returns the quorum state for the corresponding numeric value.  If the value is not
   * recognized, returns {@link #UNKNOWN}.
   */
  public static ZooKeeperQuorumState safeFromInt(int value) {
    // Any value outside 0 to 6 maps to UNKNOWN, so callers never receive null.
    ZooKeeperQuorumState status = fromInt(value);
    return (status == null) ? UNKNOWN : status;
  }
}
