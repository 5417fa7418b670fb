package com.wellerix.enterprise;

import com.google.common.collect.ImmutableMap;

public class MapUtil {

  /**
   * Puts a value in an ImmutableMap.Builder, but skips over entries whose
   * value is null.
   */
  public static <K,V> void safePut(ImmutableMap.Builder<K,V> builder,
      K key, V value) {
    // Null values are dropped because ImmutableMap rejects null values.
    if (value != null) {
      builder.put(key, value);
    }
  }
}
