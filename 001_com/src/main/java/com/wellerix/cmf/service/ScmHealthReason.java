/*
 * Enumerates reasons behind a health value, each with its own integer code; fromInt maps a code
 * back to its constant through an immutable map built once at class load, and safeFromInt turns an
 * unmatched code such as 13 into UNKNOWN rather than null.
 */
package com.wellerix.cmf.service;

import com.google.common.collect.ImmutableMap;

public enum ScmHealthReason {
  GOOD(0),
  UNKNOWN(1),
  NO_PROCESSES(2),
  HOST_HEALTH(3),
  PENDING_CHANGE(4),
  PROCESS_STATE_STOPPED(5),
  PROCESS_STATE_STARTING(6),
  PROCESS_STATE_RUNNING(7),
  PROCESS_STATE_STOPPING(8),
  PROCESS_STATE_EXITED(9),
  PROCESS_STATE_BACKOFF(10),
  PROCESS_STATE_FATAL(11),
  PROCESS_STATE_EXITED_DECOMMISSIONING(12);

  public final int value;

  private static final ImmutableMap<Integer, ScmHealthReason> fromInt;
  static {
    ImmutableMap.Builder<Integer, ScmHealthReason> b = ImmutableMap.builder();
    for (ScmHealthReason r : ScmHealthReason.values()) {
      b.put(r.value, r);
    }
    fromInt = b.build();
  }

  ScmHealthReason(int value) {
    this.value = value;
  }

  public static ScmHealthReason fromInt(int value) {
    return fromInt.get(value);
  }

  public static ScmHealthReason safeFromInt(int value) {
    ScmHealthReason reason = fromInt(value);
    return reason == null ? UNKNOWN : reason;
  }
}
