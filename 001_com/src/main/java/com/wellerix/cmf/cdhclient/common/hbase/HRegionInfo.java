/*
 * Holds the fields of one HBase region exactly as they were passed in, immutable after
 * construction. Nothing is checked or copied: the byte arrays are kept and returned by reference,
 * so a caller that changes an array changes what every other holder sees.
 */
package com.wellerix.cmf.cdhclient.common.hbase;

/**
 * One region of an HBase table.
 */
public class HRegionInfo {
  private final byte[] startKey;
  private final byte[] endKey;
  private final boolean split;
  private final long regionId;
  private final byte[] regionName;
  private final String regionNameStr;
  private final String encodedRegionName;
  private final boolean offline;

  /**
   * The byte and string forms of the region name are supplied separately, and nothing checks that
   * they agree.
   */
  public HRegionInfo(byte[] startKey, byte[] endKey, boolean split, long regionId,
      byte[] regionName, String regionNameStr, String encodedRegionName, boolean offline) {
    this.startKey = startKey;
    this.endKey = endKey;
    this.split = split;
    this.regionId = regionId;
    this.regionName = regionName;
    this.regionNameStr = regionNameStr;
    this.encodedRegionName = encodedRegionName;
    this.offline = offline;
  }

  public byte[] getStartKey() {
    return startKey;
  }

  public byte[] getEndKey() {
    return endKey;
  }

  public boolean isSplit() {
    return split;
  }

  public long getRegionId() {
    return regionId;
  }

  public byte[] getRegionName() {
    return regionName;
  }

  public String getRegionNameStr() {
    return regionNameStr;
  }

  public String getEncodedRegionName() {
    return encodedRegionName;
  }

  public boolean isOffline() {
    return offline;
  }
}
