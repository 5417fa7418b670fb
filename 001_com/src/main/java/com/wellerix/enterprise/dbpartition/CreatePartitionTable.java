/*
 * Builds, for each database dialect, the ordered SQL statements that create an empty copy of an
 * existing table's columns, to be run in list order. The Oracle and PostgreSQL paths also add a
 * primary key on ID and one index per entry of indexCols. Each entry is placed verbatim inside the
 * parentheses as a column list. The MySQL path issues only the LIKE copy, and HSQL is refused with
 * an exception.
 */
package com.wellerix.enterprise.dbpartition;

import com.wellerix.enterprise.dbutil.DbVisitor;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

/**
 * Create an empty table with the structure of an existing table, adding
 * indexes on the specified column sets where the database needs them.
 */
public class CreatePartitionTable implements DbVisitor<Iterable<String>> {
  private final String existingTable;
  private final String newTable;
  private final List<String> indexCols;

  public CreatePartitionTable(String existingTable, 
      String newTable, List<String> indexCols) {
    this.existingTable = existingTable;
    this.newTable = newTable;
    this.indexCols = indexCols;
  }

  @Override
  public Iterable<String> handleOracle() {
    final List<String> sqlList = Lists.newLinkedList();
    // The always-false WHERE clause copies the column layout but no rows.
    sqlList.add(String.format("CREATE TABLE %s AS SELECT * FROM %s WHERE 1=2", 
        newTable, existingTable));
    // Constraint and index names get a new random suffix from generateName on every call, so
    // running the statements twice yields different names.
    sqlList.add(String.format("ALTER TABLE %s ADD CONSTRAINT PK_%s PRIMARY KEY (ID)", 
        newTable, generateName()));
    for(String indexColSet : indexCols) {
      sqlList.add(String.format("CREATE INDEX IDX_%s ON %s (" + indexColSet + ")", 
          generateName(), newTable));
    }
    return sqlList;
  }

  @Override
  public Iterable<String> handleMySql() {
    final List<String> sqlList = Lists.newLinkedList();
    // MySQL's LIKE copies the column definitions and the indexes, so no key or index statements
    // are added here.
    sqlList.add(String.format("CREATE TABLE %s LIKE %s;", 
        newTable, existingTable));
    return sqlList;
  }

  @Override
  public Iterable<String> handlePostgresql() {
    final List<String> sqlList = Lists.newLinkedList();
    // INCLUDING DEFAULTS copies only the column defaults, which is why the explicit primary key
    // and index statements follow.
    sqlList.add(String.format("CREATE TABLE %s (LIKE %s INCLUDING DEFAULTS);", 
        newTable, existingTable));
    sqlList.add(String.format("ALTER TABLE %s ADD PRIMARY KEY(ID)", newTable));
    for(String indexColSet : indexCols) {
      sqlList.add(String.format("CREATE INDEX IDX_%s ON %s (" + indexColSet + ")", 
          generateName(), newTable));
    }
    return sqlList;
  }

  @Override
  public Iterable<String> handleHsql() {
    throw new UnsupportedOperationException(
    		"HSQL database doesn't support copy table operation.");
  }
  
  // Random 25-character name used for constraints and indexes.
  private String generateName() {
    // Removing the dashes leaves 32 hex digits, of which the first 25 are kept.
    return UUID.randomUUID().toString().replace("-", "").substring(0, 25);
  }

}
