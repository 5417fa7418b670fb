/*
 * Pairs each high-availability state with an integer code and a resource key, and turns codes back
 * into states through a map built once at class load.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.google.common.collect.ImmutableMap;

public enum NameNodeHAState {
  UNKNOWN(0, "label.hastate.unknown"),
  ACTIVE(1, "label.hastate.active"),
  INITIALIZING(2, "label.hastate.initializing"),
  STANDBY(3, "label.hastate.standby"),
  NOT_RUNNING(4, "label.hastate.not_running");

  public final int value;
  public final String resourceId;

  private static final ImmutableMap<Integer, NameNodeHAState> fromInt;

  static {
    // Codes must stay unique: a repeated code makes build() throw, failing class initialization.
    ImmutableMap.Builder<Integer, NameNodeHAState> builder = ImmutableMap.builder();
    for (NameNodeHAState status : values()) {
      builder.put(status.value, status);
    }
    fromInt = builder.build();
  }

  NameNodeHAState(int value, String resourceId) {
    this.value = value;
    this.resourceId = resourceId;
  }

  public static NameNodeHAState fromInt(int i) {
    return fromInt.get(i);
  }

  /**
   * Unmapped codes, such as 7, yield UNKNOWN here instead of null.
   */
  public static NameNodeHAState safeFromInt(int value) {
    NameNodeHAState ret = fromInt(value);
    return null == ret ? UNKNOWN : ret;
  }
}
