/*
 * Maps integer indexes back to commission states by ordinal. A map filled once at class load backs
 * a strict lookup, which returns null for an unknown index, and a lenient one that falls back to
 * UNKNOWN.
 */
package com.wellerix.cmf.model;

import java.util.HashMap;

/** Commission state of a role. */
public enum CommissionState {
  COMMISSIONED,
  DECOMMISSIONING,
  DECOMMISSIONED,
  UNKNOWN,
  OFFLINING,
  OFFLINED;

  private static final HashMap<Integer, CommissionState> ORDINAL_MAP
    = new HashMap<Integer, CommissionState>();

  static {
    for (CommissionState val : CommissionState.values()) {
      ORDINAL_MAP.put(val.ordinal(), val);
    }
  }

  public static CommissionState getByOrdinal(int idx) {
    return ORDINAL_MAP.get(idx);
  }

  public static CommissionState safeGetByOrdinal(int idx) {
    CommissionState ret = ORDINAL_MAP.get(idx);

    // For example, index 6 or -1 has no entry, so UNKNOWN is returned.
    return (null == ret) ? UNKNOWN : ret;
  }
}
