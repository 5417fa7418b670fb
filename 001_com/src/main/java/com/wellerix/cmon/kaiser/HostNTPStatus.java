/*
 * NTP states for a host, keyed by integer code, with a null-returning lookup and a lookup that
 * falls back to UNKNOWN.
 */
package com.wellerix.cmon.kaiser;

import com.google.common.collect.ImmutableMap;

/**
 * Enum denoting the NTP status for a host.
 *
 */
public enum HostNTPStatus {
  UNKNOWN(0), RUNNING(1), UNREACHEABLE(2), NOT_SYNCHRONIZED(3);

  public final int value;
  private static final ImmutableMap<Integer, HostNTPStatus> fromInt;

  static {
    // Codes must stay distinct, because the builder rejects a repeated key at class load.
    ImmutableMap.Builder<Integer, HostNTPStatus> b = ImmutableMap.builder();

    for (HostNTPStatus c : HostNTPStatus.values()) {
      b.put(c.value, c);
    }

    fromInt = b.build();
  }

  HostNTPStatus(int value) {
    this.value = value;
  }

  public static HostNTPStatus fromInt(int value) {
    return fromInt.get(value);
  }

  public static HostNTPStatus safeFromInt(int value) {
    // A code outside 0 to 3, for example 9, yields UNKNOWN.
    HostNTPStatus status = fromInt(value);
    return (status == null ? HostNTPStatus.UNKNOWN : status);
  }
}
