package com.wellerix.cmon;

import com.google.common.base.Preconditions;

import java.util.Map;

/**
 * Helpers for the registries of monitoring types, which are keyed by upper-case name.
 */
public class MonitoringTypeUtils {

  private MonitoringTypeUtils() {
  }

  /** The value registered under the name in any case, or null. */
  public static <V> V lookup(String name, Map<String, V> byUpperCaseName) {
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(byUpperCaseName);
    // The registry holds upper-case keys, so "datanode" and "DataNode" find the same entry.
    return byUpperCaseName.get(name.toUpperCase());
  }
}
