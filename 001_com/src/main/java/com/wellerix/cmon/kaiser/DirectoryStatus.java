package com.wellerix.cmon.kaiser;

import com.google.common.collect.ImmutableMap;

/**
 * Enum representing what the status of a monitored directory is, or what it
 * has been marked as.
 */
public enum DirectoryStatus {
  /**
   * Numeric values must stay unique: ImmutableMap.Builder rejects duplicate keys, so a repeated
   * value fails class initialization.
   */
  UNKNOWN(0), // Fallback for values that map to no known status
  ACTIVE(1), // Directory is known to be active
  FAILED(2), // Directory has failed
  ROLE_NOT_RUNNING(3); // Role is not running

  public final int value;

  private static final ImmutableMap<Integer, DirectoryStatus> fromInt;
  static {
    ImmutableMap.Builder<Integer, DirectoryStatus> b =
        ImmutableMap.builder();
    for (DirectoryStatus c : DirectoryStatus.values()) {
      b.put(c.value, c);
    }
    fromInt = b.build();
  }

  private DirectoryStatus(int value) {
    this.value = value;
  }

  /**
   * Get the DirectoryStatus from an integer, or null if there is none.
   */
  public static DirectoryStatus fromInt(int value) {
    return fromInt.get(value);
  }

  /**
   * Unlike fromInt, never returns null; unmapped values such as -1 or 4 become UNKNOWN.
   */
  public static DirectoryStatus safeFromInt(int value) {
    DirectoryStatus status = fromInt(value);
    return (status == null) ? UNKNOWN : status;
  }
}
