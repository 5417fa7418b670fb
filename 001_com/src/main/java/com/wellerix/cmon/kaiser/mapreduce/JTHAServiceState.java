/*
 * Maps integer codes 0 to 4 to JobTracker HA states with label resource ids, and looks codes up
 * through an immutable table built when the enum loads.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMap.Builder;

/**
 * An enumeration for describing the HA state of a JobTracker
 */
public enum JTHAServiceState {
  /**
   * Lookups go by the value field, not by declaration position, so constants may be reordered but
   * a code must not change or repeat.
   */
  UNKNOWN(0, "label.hastate.unknown"),
  ACTIVE(1, "label.hastate.active"),
  INITIALIZING(2, "label.hastate.initializing"),
  STANDBY(3, "label.hastate.standby"),
  NOT_RUNNING(4, "label.hastate.not_running");

  private static final ImmutableMap<Integer, JTHAServiceState> fromInt;

  static {
    Builder<Integer, JTHAServiceState> b = ImmutableMap.builder();
    for (JTHAServiceState c : JTHAServiceState.values()) {
      b.put(c.value, c);
    }
    fromInt = b.build();
  }

  public static JTHAServiceState fromInt(int value) {
    return fromInt.get(value);
  }

  public static JTHAServiceState safeFromInt(int value) {
    JTHAServiceState status = fromInt(value);
    return status == null ? UNKNOWN : status;
  }

  public final int value;
  public final String resourceId;

  private JTHAServiceState(int value, String resourceId) {
    this.value = value;
    this.resourceId = resourceId;
  }
}
