package com.wellerix.cmon.kaiser.yarn;

import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.collect.ImmutableMap;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Based on YARN's NodeState.
public enum NodeManagerState {
  UNKNOWN(0),
  NEW(1),
  RUNNING(2),
  UNHEALTHY(3),
  DECOMMISSIONED(4),
  LOST(5),
  REBOOTED(6);

  public final int value;

  NodeManagerState(int value) {
    this.value = value;
  }

  public static NodeManagerState fromInt(int value) {
    return fromInt.get(value);
  }

  public static NodeManagerState safeFromInt(int value) {
    // Reads the map directly rather than through fromInt; both give null for unknown values.
    NodeManagerState state = fromInt.get(value);

    if (null == state) {
      state = NodeManagerState.UNKNOWN;
    }

    return state;
  }

  private static final Logger LOG = LoggerFactory.getLogger(NodeManagerState.class);
  private static final ThrottlingLogger THROTTLED_LOG =
          new ThrottlingLogger(LOG, Duration.standardDays(1));

  static {
    ImmutableMap.Builder<Integer, NodeManagerState> b = ImmutableMap.builder();

    for (NodeManagerState c : values()) {
      b.put(c.value, c);
    }

    fromInt = b.build();
  }

  private static final ImmutableMap<Integer, NodeManagerState> fromInt;

  /**
   * Convert NodeState (which is a string) to NodeManagerState.
   * <p>
   * The NodeState is matched against the names of this enum rather than
   * its numerical values. Unknown names map to UNKNOWN.
   */
  public static NodeManagerState safeFromNodeState(final String nodeState) {
    NodeManagerState ret;
    try {
      // Matches enum names exactly and case-sensitively; valueOf throws NullPointerException on
      // null, which is not caught here.
      ret = NodeManagerState.valueOf(nodeState);
    } catch (IllegalArgumentException ex) {
      // Throttled to once per day so a node reporting an unrecognized state cannot flood the log.
      THROTTLED_LOG.info("Unknown NodeState" + nodeState);
      ret = NodeManagerState.UNKNOWN;
    }
    return ret;
  }
}
