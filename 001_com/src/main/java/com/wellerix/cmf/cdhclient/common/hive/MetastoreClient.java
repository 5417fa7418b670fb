/*
 * Declares create, get and drop calls for catalogs, databases and tables, plus adding a partition.
 * Objects are addressed by catalog, database and table names, and failures surface as checked
 * metastore exceptions. As a Closeable, a client is closed when done.
 */
package com.wellerix.cmf.cdhclient.common.hive;

import java.io.Closeable;

/**
 * A client of a Hive metastore. The catalog calls throw {@link UnsupportedOperationException}
 * on metastores without catalogs.
 */
public interface MetastoreClient extends Closeable {
  void createCatalog(Catalog catalog) throws AlreadyExistsException, MetaException;

  Catalog getCatalog(String catName) throws NoSuchObjectException, MetaException;

  void dropCatalog(String catName, boolean ifExists) throws NoSuchObjectException, MetaException;

  void createDatabase(Database db) throws AlreadyExistsException, MetaException;

  Database getDatabase(String catName, String dbName) throws NoSuchObjectException,
      MetaException;

  /**
   * The three trailing flags come in the order deleteData, ignoreUnknownDb, cascade; since all are
   * boolean, a swapped pair still compiles.
   */
  void dropDatabase(String catName, String dbName, boolean deleteData, boolean ignoreUnknownDb,
      boolean cascade) throws NoSuchObjectException, MetaException;

  void createTable(Table tbl) throws AlreadyExistsException, MetaException;

  Table getTable(String catName, String dbName, String tableName) throws NoSuchObjectException,
      MetaException;

  /**
   * deleteData comes before ignoreUnknownTab, and both are boolean, so the compiler won't catch a
   * swap.
   */
  void dropTable(String catName, String dbName, String tableName, boolean deleteData,
      boolean ignoreUnknownTab) throws MetaException, NoSuchObjectException;

  /**
   * Unlike the other create calls, this one returns a Partition.
   */
  Partition addPartition(Partition partition) throws AlreadyExistsException, MetaException;
}
