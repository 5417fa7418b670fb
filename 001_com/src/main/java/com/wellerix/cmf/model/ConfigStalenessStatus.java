package com.wellerix.cmf.model;

import java.util.HashMap;

/** Configuration staleness status */
public enum ConfigStalenessStatus {
  FRESH,
  /** Configuration is stale, but refreshable. */
  STALE_REFRESHABLE,
  /** Configuration is stale. */
  STALE;

  /**
   * Keyed by ordinal, so the declaration order is both the storage mapping and the staleness
   * ranking.
   */
  private static final HashMap<Integer, ConfigStalenessStatus> ORDINAL_MAP
    = new HashMap<Integer, ConfigStalenessStatus>();

  static {
    for (ConfigStalenessStatus val : ConfigStalenessStatus.values()) {
      ORDINAL_MAP.put(val.ordinal(), val);
    }
  }

  public static ConfigStalenessStatus getByOrdinal(int idx) {
    return ORDINAL_MAP.get(idx);
  }

  public static ConfigStalenessStatus safeGetByOrdinal(int idx) {
    ConfigStalenessStatus ret = ORDINAL_MAP.get(idx);

    // Unknown indexes fall back to FRESH, the least stale value, not to an error.
    return (null == ret) ? FRESH : ret;
  }

  /**
   * Returns whichever of this status and the given status is 'stalest'.
   *
   * @param newStatus the new status
   * @return this status if it is stalest, newStatus if it is stalest
   */
  public ConfigStalenessStatus computeStalest(ConfigStalenessStatus newStatus) {
    // Relies on declaration order FRESH < STALE_REFRESHABLE < STALE; on a tie newStatus is
    // returned. For example, STALE_REFRESHABLE.computeStalest(FRESH) gives STALE_REFRESHABLE. A
    // null argument throws NullPointerException.
    return (newStatus.ordinal() >= this.ordinal()) ? newStatus : this;
  }
}
