/*
 * Maps the integer codes 0, 1 and 2 to ready states of an Impala daemon through a lookup table
 * filled once when the enum class loads; fromInt returns null for any other code, whereas
 * safeFromInt returns UNKNOWN.
 */
package com.wellerix.cmon.kaiser.impala;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMap.Builder;

/**
 * An enumeration for describing the ready state of an impala daemon
 *
 */
public enum ImpalaDaemonReadyState {
  UNKNOWN(0),
  READY(1),
  OFFLINE(2);

  private static final ImmutableMap<Integer, ImpalaDaemonReadyState> fromInt;

  static {
    // ImmutableMap.Builder throws on build if two constants share a value, so each code must stay
    // unique.
    Builder<Integer, ImpalaDaemonReadyState> b = ImmutableMap.builder();
    for (ImpalaDaemonReadyState result : ImpalaDaemonReadyState.values()) {
      b.put(result.value, result);
    }
    fromInt = b.build();
  }

  public static ImpalaDaemonReadyState fromInt(int value) {
    return fromInt.get(value);
  }

  public static ImpalaDaemonReadyState safeFromInt(int value) {
    ImpalaDaemonReadyState ret = fromInt.get(value);
    if (null == ret) {
      return UNKNOWN;
    } else {
      return ret;
    }
  }

  public final int value;

  private ImpalaDaemonReadyState(int value) {
    this.value = value;
  }

}
