package com.wellerix.cmon.kaiser.hdfs;

import com.google.common.collect.ImmutableMap;

/**
 * The possible NameNode safe mode states, as reported in the HDFS_SAFE_MODE metric.
 */
public enum NameNodeSafeModeStatus {
  NOT_IN_SAFE_MODE(0),
  IN_SAFE_MODE(1),
  UNKNOWN(2);

  public final int value;
  /**
   * These int values must match the values reported by the HDFS_SAFE_MODE metric; safeFromInt
   * relies on them being distinct.
   */
  NameNodeSafeModeStatus(int value) { this.value = value; }

  // from int
  private static final ImmutableMap<Integer, NameNodeSafeModeStatus> fromInt;
  static {
    ImmutableMap.Builder<Integer, NameNodeSafeModeStatus> b = ImmutableMap.builder();
    for (NameNodeSafeModeStatus s : NameNodeSafeModeStatus.values()) {
      b.put(s.value, s);
    }
    fromInt = b.build();
  }

  public static NameNodeSafeModeStatus fromInt(int value) {
    // Returns null for any value with no matching constant, such as 3 or -1.
    return fromInt.get(value);
  }

  // A "safe" form of fromInt. Defaults to UNKNOWN instead of null.
  public static NameNodeSafeModeStatus safeFromInt(int value) {
    NameNodeSafeModeStatus status = fromInt(value);

    return status == null ? UNKNOWN : status;
  }
}
