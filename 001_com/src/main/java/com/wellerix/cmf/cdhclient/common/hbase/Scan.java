package com.wellerix.cmf.cdhclient.common.hbase;

/**
 * A scan of the rows of a table from a start row (inclusive) to a stop row (exclusive).
 */
public class Scan {
  private final byte[] startRow;
  private final byte[] stopRow;
  /**
   * -1 means no batch limit has been set.
   */
  private int batch = -1;
  /**
   * Blocks read by the scan are cached unless this is turned off.
   */
  private boolean cacheBlocks = true;
  private boolean keyOnlyFilter;

  /**
   * Row arrays are kept and returned as given, not copied.
   */
  public Scan(byte[] startRow, byte[] stopRow) {
    this.startRow = startRow;
    this.stopRow = stopRow;
  }

  public byte[] getStartRow() {
    return startRow;
  }

  public byte[] getStopRow() {
    return stopRow;
  }

  /**
   * The most values returned per row in one call.
   */
  public void setBatch(int batch) {
    this.batch = batch;
  }

  public int getBatch() {
    return batch;
  }

  public void setCacheBlocks(boolean cacheBlocks) {
    this.cacheBlocks = cacheBlocks;
  }

  public boolean getCacheBlocks() {
    return cacheBlocks;
  }

  /**
   * Return only the keys, no values.
   */
  public void setKeyOnlyFilter(boolean keyOnlyFilter) {
    this.keyOnlyFilter = keyOnlyFilter;
  }

  public boolean isKeyOnlyFilter() {
    return keyOnlyFilter;
  }
}
