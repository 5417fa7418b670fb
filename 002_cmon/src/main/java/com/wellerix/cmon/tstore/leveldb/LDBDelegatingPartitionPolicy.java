package com.wellerix.cmon.tstore.leveldb;

/**
 * Policy that decides by reading information from the tables registered with it.
 */
public interface LDBDelegatingPartitionPolicy {
  /**
   * Registers a table the policy can get information from.
   *
   * @param table table to register
   */
  public void registerTable(LDBTimeSeriesTable table);
}
