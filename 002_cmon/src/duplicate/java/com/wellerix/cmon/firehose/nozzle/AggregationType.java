package com.wellerix.cmon.firehose.nozzle;

/**
 * Aggregations: TOTAL - aggregating fields by summing up historical records 
 *  - DT - aggregating fields by taking the latest record per unique context and 
 *  then summing up
 *  - DTMAX - aggregating fields by taking the latest record per unique context- 
 *  host and summarizing
 *
 */
public enum AggregationType {
  /**
   * Each constant is a distinct aggregation mode, and NONE applies no aggregation across records.
   */
  TOTAL, DT, DTMAX, NONE;
  public static final String __PARANAMER_DATA = "";
}
