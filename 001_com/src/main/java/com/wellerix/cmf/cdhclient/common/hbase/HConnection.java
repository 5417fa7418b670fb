package com.wellerix.cmf.cdhclient.common.hbase;

import java.io.Closeable;
import java.io.IOException;

/**
 * A connection to an HBase cluster.
 */
public interface HConnection extends Closeable {
  /**
   * The returned admin is Closeable; the caller closes it.
   */
  HBaseAdmin getAdmin() throws IOException;

  /**
   * The caller closes the returned table.
   */
  HTable getTable(byte[] tableName) throws IOException;

  /**
   * The host of the region server that serves a region, or {@code __CM_UNKNOWN_HOSTNAME__}
   * when it cannot be found; never throws.
   */
  String safeGetRegionHost(byte[] tableName, String tableNameAsString, HRegionInfo region);
}
