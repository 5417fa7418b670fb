package com.wellerix.cmf.model;

import com.google.common.collect.ImmutableMap;

/***
 * State of a supervised process.
 */
public enum ProcessState {
  HISTORY_NOT_AVAILABLE(0, "label.processState.history_not_available"),

  /** The process is in an unknown/invalid state. */
  UNKNOWN(1, "label.processState.unknown"),

  /** The process is not started. */
  STOPPED(2, "label.processState.stopped"),

  /** The process is starting. */
  STARTING(3, "label.processState.starting"),

  /** The process is running. */
  RUNNING(4, "label.processState.running"),

  /** The process has not been successfully started after at least one attempt
   * has been made.
   */
  BACKOFF(5, "label.processState.backoff"),

  /** The process is in the process of stopping. */
  STOPPING(6, "label.processState.stopping"),

  /** The process has finished running. */
  EXITED(7, "label.processState.exited"),

  /** The process cannot be started. */
  FATAL(8, "label.processState.fatal"),

  /** The process is not running. */
  NONE(9, "label.processState.none");

  public final int value;
  public final String resourceId;

  private ProcessState(int value, String resourceId) {
    this.value = value;
    this.resourceId = resourceId;
  }

  /**
   * Keyed by the explicit value rather than the ordinal. ImmutableMap.Builder rejects duplicate
   * keys when built, so two constants sharing a value fail class initialization.
   */
  private static final ImmutableMap<Integer, ProcessState> fromInt;
  static {
    ImmutableMap.Builder<Integer, ProcessState> b = new ImmutableMap.Builder<Integer, ProcessState>();
    for (ProcessState s : ProcessState.values()) {
      b.put(s.value, s);
    }
    fromInt = b.build();
  }

  /**
   * valueOf throws on a null or unmatched name; both cases are caught and become UNKNOWN.
   */
  public static ProcessState safeFromString(String value) {
    try {
      return ProcessState.valueOf(value);
    } catch (Exception e) {
      return UNKNOWN;
    }
  }

  /**
   * Returns null for an unmapped value; use safeFromInt to get UNKNOWN instead.
   */
  public static ProcessState fromInt(int value) {
    return fromInt.get(value);
  }
  public static ProcessState safeFromInt(int value) {
    ProcessState state = fromInt(value);
    if (state == null) {
      return UNKNOWN;
    } else {
      return state;
    }
  }
}
