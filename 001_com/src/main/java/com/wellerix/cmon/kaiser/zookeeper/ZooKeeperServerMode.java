package com.wellerix.cmon.kaiser.zookeeper;

import com.google.common.collect.ImmutableMap;

/**
 * Enum representing the mode which the ZooKeeper server can be in.
 */
public enum ZooKeeperServerMode {
  /**
   * The server is running in standalone (single node) mode.
   */
  STANDALONE(0, "health.zookeeper.server.mode.standalone"),
  /**
   * The server is running in replicated mode as a follower.
   */
  REPLICATED_FOLLOWER(1, "health.zookeeper.server.mode.follower"),
  /**
   * The server is running in replicated mode as a leader.
   */
  REPLICATED_LEADER(2, "health.zookeeper.server.mode.leader"),
  /**
   * The server is running in replicated mode and is in leader election.
   */
  REPLICATED_LEADER_ELECTION(3, "health.zookeeper.server.mode.election"),
  /**
   * The server is running in replicated mode and acting as an "observer".
   */
  REPLICATED_OBSERVER(4, "health.zookeeper.server.mode.observer"),
  /**
   * This means that a mode which is not currently recognized was returned. The above are all known
   * modes.
   */
  UNKNOWN(5, "health.zookeeper.server.mode.unknown"),
  /**
   * The server does not seem to be running
   */
  NOT_RUNNING(6, "health.zookeeper.server.mode.not_running");
  public final int value;
  public final String resourceId;

  ZooKeeperServerMode(int value, String resourceId) {
    this.value = value;
    this.resourceId = resourceId;
  }

  /**
   * Maps each value to its constant. ImmutableMap.Builder throws on a duplicate key, so two
   * constants sharing a value fail when the class loads rather than shadowing each other.
   */
  private static final ImmutableMap<Integer, ZooKeeperServerMode> fromInt;
  static {
    ImmutableMap.Builder<Integer, ZooKeeperServerMode> b = ImmutableMap.builder();
    for (ZooKeeperServerMode s: ZooKeeperServerMode.values()) {
      b.put(s.value, s);
    }
    fromInt = b.build();
  }

  /**
   * Returns null when no constant has the given value. Use safeFromInt when a result is always
   * required.
   */
  public static ZooKeeperServerMode fromInt(int value) {
    return fromInt.get(value);
  }

  /**
   * fromInt which defaults to unknown.
   */
  public static ZooKeeperServerMode safeFromInt(int value) {
    ZooKeeperServerMode status = fromInt(value);
    return status == null ? UNKNOWN : status;
  }
}
