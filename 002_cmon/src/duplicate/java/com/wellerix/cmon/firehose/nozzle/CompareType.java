package com.wellerix.cmon.firehose.nozzle;

/**
 * operations that can be performed with the selector. The query causes all the 
 * objects for which the selector  WHERE selector CompareType rvalue evaluates true
 * to be returned.
 *
 */
public enum CompareType {
  /**
   * LTE and GTE are the inclusive forms of LT and GT, and DSC sorts in descending order.
   */
  LT, GT, EQ, NE, LTE, GTE, LIKE;
  public static final String __PARANAMER_DATA = "";
}
