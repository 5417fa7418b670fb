package com.wellerix.cmon.kaiser;

import com.google.common.collect.ImmutableMap;

/**
 * Numeric codes are looked up through fromInt, so each constant's value must be unique or building
 * the map fails in the static block.
 */
public enum SlaveMasterConnectivity {
  /** Slave is not connected to the master */
  NOT_CONNECTED(0, "label.connectivity.notConnected"),
  /** Slave is connected to the master */
  CONNECTED(1, "label.connectivity.connected"),
  /** Slave master connectivity is not known */
  UNKNOWN(2, "label.connectivity.unknown"),
  /** Master is not running */
  MASTER_NOT_RUNNING(3, "label.connectivity.disabledNoMaster"),
  /** Slave is not connected to the master but the master service just started. */
  NOT_CONNECTED_MASTER_RECENTLY_STARTED(4, "label.connectivity.disabledNoMaster"),
  ;

  public final int value;
  public final String resourceId;

  private static final ImmutableMap<Integer, SlaveMasterConnectivity> fromInt;

  static {
    ImmutableMap.Builder<Integer, SlaveMasterConnectivity> b =
        ImmutableMap.builder();
    for (SlaveMasterConnectivity c : values()) {
      b.put(c.value, c);
    }
    fromInt = b.build();
  }

  SlaveMasterConnectivity(int value, String resourceId) {
    this.value = value;
    this.resourceId = resourceId;
  }

  public static SlaveMasterConnectivity fromInt(int value) {
    // Returns null for a code with no constant; callers wanting a non-null answer use safeFromInt.
    return fromInt.get(value);
  }

  public static SlaveMasterConnectivity safeFromInt(int value) {
    SlaveMasterConnectivity status = fromInt(value);
    // Unrecognised codes, for example 7, fall back to UNKNOWN rather than null.
    return status == null ? UNKNOWN : status;
  }
}
