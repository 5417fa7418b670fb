package com.wellerix.cmon.firehose.nozzle;

/**
 * The order of ordering
 *
 */
public enum SortDirection {
  /**
   * There are only two directions, and DSC is descending.
   */
  ASC, DSC;
  public static final String __PARANAMER_DATA = "";
}
