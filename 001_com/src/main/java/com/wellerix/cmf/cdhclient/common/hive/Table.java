/*
 * Table description built through newTable. Its column and partition-key lists are copied into
 * immutable lists, and afterwards only the table name can change, through setTableName. Partition
 * reads its names from a Table when it is built.
 */
package com.wellerix.cmf.cdhclient.common.hive;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A metastore table.
 */
public class Table {
  private final List<FieldSchema> columns;
  private final String catalogName;
  private final String dbName;
  /**
   * The one non-final field, so that setTableName can rename an existing Table.
   */
  private String tableName;
  private final List<FieldSchema> partitionKeys;

  private Table(List<FieldSchema> columns, String catalogName, String dbName, String tableName,
      List<FieldSchema> partitionKeys) {
    // copyOf throws NullPointerException on a null list or element, so a table without columns or
    // partition keys needs empty lists.
    this.columns = ImmutableList.copyOf(columns);
    this.catalogName = catalogName;
    this.dbName = dbName;
    this.tableName = tableName;
    this.partitionKeys = ImmutableList.copyOf(partitionKeys);
  }

  public static Table newTable(List<FieldSchema> columns, String catalogName, String dbName,
      String tableName, List<FieldSchema> partitionKeys) {
    return new Table(columns, catalogName, dbName, tableName, partitionKeys);
  }

  public List<FieldSchema> getColumns() {
    return columns;
  }

  public String getCatalogName() {
    return catalogName;
  }

  public String getDbName() {
    return dbName;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public List<FieldSchema> getPartitionKeys() {
    return partitionKeys;
  }
}
