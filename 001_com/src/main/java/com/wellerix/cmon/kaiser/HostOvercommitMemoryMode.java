/*
 * Overcommit-memory modes for a host, keyed by integer code, with lookups back from the code.
 */
package com.wellerix.cmon.kaiser;

import com.google.common.collect.ImmutableMap;

/**
 * Enum denoting the overcommit_memory mode for a host.
 */
public enum HostOvercommitMemoryMode {
  /**
   * UNKNOWN takes -1 because 0 belongs to HEURISTIC, so only 0, 1, 2 and -1 are mapped.
   */
  HEURISTIC(0), NO_CHECK(1), ALWAYS_CHECK(2), UNKNOWN(-1);

  public final int value;
  private static final ImmutableMap<Integer, HostOvercommitMemoryMode> fromInt;

  static {
    ImmutableMap.Builder<Integer, HostOvercommitMemoryMode> b = ImmutableMap.builder();

    for (HostOvercommitMemoryMode c : HostOvercommitMemoryMode.values()) {
      b.put(c.value, c);
    }

    fromInt = b.build();
  }

  HostOvercommitMemoryMode(int value) {
    this.value = value;
  }

  public static HostOvercommitMemoryMode fromInt(int value) {
    return fromInt.get(value);
  }

  public static HostOvercommitMemoryMode safeFromInt(int value) {
    HostOvercommitMemoryMode status = fromInt(value);
    // fromInt(-1) already returns UNKNOWN, and any other unmapped code, such as 5, falls back to
    // UNKNOWN here.
    return (status == null ? HostOvercommitMemoryMode.UNKNOWN : status);
  }
}
