package com.wellerix.cmf.cdhclient.common.hbase;

/**
 * What hbck knows about one region.
 */
public interface HbckInfo {
  /**
   * The full region name as text, for reporting.
   */
  String getRegionNameAsString();
}
