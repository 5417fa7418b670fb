package com.wellerix.cmf.cdhclient.common.hbase;

import java.io.Closeable;
import java.io.IOException;

/**
 * The open scanner of a scan.
 */
public interface ResultScanner extends Closeable {
  /**
   * The next row, or null at the end.
   */
  Result next() throws IOException;
}
