/*
 * Declares the administration calls a client makes on an HBase cluster: status, active master
 * host, table listing and disabled check; it is Closeable, so callers close it when done.
 */
package com.wellerix.cmf.cdhclient.common.hbase;

import java.io.Closeable;
import java.io.IOException;

/**
 * The administration calls of an HBase cluster.
 */
public interface HBaseAdmin extends Closeable {
  ClusterStatus getClusterStatus() throws IOException;

  String getActiveMasterHostname() throws IOException;

  HTableDescriptor[] listTables(boolean includeSystemTables) throws IOException;

  boolean isTableDisabled(byte[] tableName) throws IOException;
}
