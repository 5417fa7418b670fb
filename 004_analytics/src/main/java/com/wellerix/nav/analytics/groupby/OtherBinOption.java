package com.wellerix.nav.analytics.groupby;

/**
 * When binning, we may want additional "other" bins for results that don't fit into any of the intervals.
 */
public enum OtherBinOption {
  /**
   * Held by Bin and compared by identity in Bin.equals.
   */
  BEFORE,
  AFTER,
  ALL
}
