/*
 * Immutable partition record built only through newPartition. It copies the catalog, database and
 * table names out of its Table at construction, so a later Table.setTableName does not change it.
 */
package com.wellerix.cmf.cdhclient.common.hive;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A partition of a metastore table: the values of its partition keys and its location.
 */
public class Partition {
  private final String catalogName;
  private final String dbName;
  private final String tableName;
  private final List<String> values;
  private final String location;

  private Partition(Table table, List<String> values, String location) {
    this.catalogName = table.getCatalogName();
    this.dbName = table.getDbName();
    this.tableName = table.getTableName();
    // ImmutableList.copyOf throws NullPointerException on a null list or a null value, so every
    // partition value must be non-null.
    this.values = ImmutableList.copyOf(values);
    this.location = location;
  }

  public static Partition newPartition(Table table, List<String> values, String location) {
    return new Partition(table, values, location);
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

  public List<String> getValues() {
    return values;
  }

  public String getLocation() {
    return location;
  }
}
