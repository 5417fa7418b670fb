/*
 * Enumerates metastore canary outcomes by integer code, one success, two unknown forms and eleven
 * specific failures, with code-to-result lookup through a map built at class load.
 */
package com.wellerix.cmon.kaiser.hive;

import com.google.common.collect.ImmutableMap;

public enum MetastoreCanaryResult {
  OK(0),
  UNKNOWN(1),
  FAIL_CREATE_DB(2),
  FAIL_GET_DB(3),
  FAIL_CREATE_TABLE(4),
  FAIL_GET_TABLE(5),
  FAIL_DROP_TABLE(6),
  FAIL_DROP_DB(7),
  FAIL_UNKNOWN(8),
  FAIL_CREATE_PARTITION(9),
  FAIL_CREATE_DIRECTORY_DEPENDENCY(10),
  FAIL_CREATE_CAT(11),
  FAIL_GET_CAT(12),
  FAIL_DROP_CAT(13)
  ;
  
  private static final ImmutableMap<Integer, MetastoreCanaryResult> fromInt;

  static {
    ImmutableMap.Builder<Integer, MetastoreCanaryResult> builder = ImmutableMap.builder();
    for (MetastoreCanaryResult res : values()) {
      builder.put(res.value, res);
    }
    
    fromInt = builder.build();
  }

  public static MetastoreCanaryResult fromInt(int i) {
    return fromInt.get(i);
  }

  /**
   * Unmapped codes, such as 14, fall back to UNKNOWN (code 1), not FAIL_UNKNOWN; fromInt would
   * return null.
   */
  public static MetastoreCanaryResult safeFromInt(int value) {
    MetastoreCanaryResult ret = fromInt.get(value);
    return null == ret ? UNKNOWN : ret;
  }
  
  public final int value;
  
  MetastoreCanaryResult(int i) {
    this.value = i;
  }
}
