package com.wellerix.cmf.cdhclient.common.hbase;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * A table of an HBase cluster.
 */
public interface HTable extends Closeable {
  /**
   * The raw name bytes, as HConnection.getTable takes them.
   */
  byte[] getTableName();

  String getTableNameAsString();

  /**
   * The table's name, or a placeholder when it cannot be read; never throws.
   */
  String safeGetTableName();

  List<HRegionInfo> getRegions() throws IOException;

  /**
   * The caller closes the returned scanner.
   */
  ResultScanner getScanner(Scan scan) throws IOException;
}
