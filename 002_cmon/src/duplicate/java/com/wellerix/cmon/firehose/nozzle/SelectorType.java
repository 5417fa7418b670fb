/*
 * Enumerates the statistic kinds a selector can request, plus NONE.
 */
package com.wellerix.cmon.firehose.nozzle;

/**
 * selectors
 * supported stats are MINIMUM,MAXIMUM,AVERAGE,LASTVALUE,TOTALVALUE,DEVIATION
 *
 */
public enum SelectorType {
  /**
   * Declaration order fixes each ordinal, so NONE is ordinal 0.
   */
  NONE, MAXIMUM, MINIMUM, AVERAGE, LASTVALUE, TOTALVALUE, DEVIATION;
  public static final String __PARANAMER_DATA = "";
}
