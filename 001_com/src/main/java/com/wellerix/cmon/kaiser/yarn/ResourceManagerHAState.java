package com.wellerix.cmon.kaiser.yarn;

import com.google.common.collect.ImmutableMap;

// Enum representing resource manager states.
public enum ResourceManagerHAState {
  /**
   * The resource manager is unknown - it might not be running or it may have ended up in a
   * state we don't understand. This should be treated as an error.
   */
  UNKNOWN(0, "label.hastate.unknown"),
  /**
   * The resource manager has been declared the active HA instance and is ready for cluster
   * activity.
   */
  ACTIVE(1, "label.hastate.active"),
  /**
   * The resource manager is initializing. This is a transient state during transition between
   * not running, standby and active states.
   */
  INITIALIZING(2, "label.hastate.initializing"),
  /**
   * The resource manager is up and running, but is considered a standby instance with regards to
   * HA.
   */
  STANDBY(3, "label.hastate.standby"),
  /**
   * The resource manager is in the process of shutting down.
   */
  STOPPING(4, "label.hastate.stopping"),
  /**
   * The resource manager is not running (believed to be not running anyway).
   */
  NOT_RUNNING(5, "label.hastate.not_running");

  public final int value;
  public final String  resourceId;

  ResourceManagerHAState(int value, String resourceId) {
    this.value = value;
    this.resourceId = resourceId;
  }

  public static ResourceManagerHAState fromInt(int value) {
    return fromInt.get(value);
  }

  public static ResourceManagerHAState safeFromInt(int value) {
    ResourceManagerHAState res = fromInt(value);
    return res == null ? UNKNOWN : res;
  }

  /**
   * Null and any unrecognized name both give UNKNOWN; the value is upper-cased first, so "active"
   * matches ACTIVE.
   */
  public static ResourceManagerHAState safeFromString(String value) {
    if (value == null) {
      return ResourceManagerHAState.UNKNOWN;
    }

    try {
      // toUpperCase uses the default locale, which can change letters in some locales and make a
      // name fail to match.
      return ResourceManagerHAState.valueOf(value.toUpperCase());
    } catch (Exception e) {
      return ResourceManagerHAState.UNKNOWN;
    }

  }

  private static final ImmutableMap<Integer, ResourceManagerHAState> fromInt;

  static {
    ImmutableMap.Builder<Integer, ResourceManagerHAState> b = ImmutableMap.builder();
    for (ResourceManagerHAState c : values()) {
      b.put(c.value, c);
    }
    fromInt = b.build();
  }
}
