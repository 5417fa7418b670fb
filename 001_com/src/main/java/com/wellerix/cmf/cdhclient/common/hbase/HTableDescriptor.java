package com.wellerix.cmf.cdhclient.common.hbase;

/**
 * The description of an HBase table.
 */
public interface HTableDescriptor {
  /**
   * Raw name bytes, as HBaseAdmin.isTableDisabled takes them.
   */
  byte[] getName();

  String getNameAsString();

  /**
   * The table's namespace, or null on clusters without namespaces.
   */
  String getNamespace();

  boolean isSystemTable();
}
