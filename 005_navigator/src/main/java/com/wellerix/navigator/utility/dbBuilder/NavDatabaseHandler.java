/*
 * Defines the per-database statement builder: subclasses produce CREATE TABLE, CREATE INDEX, DROP
 * and character-set statements as lists of SQL strings, while insert SQL and paging clauses pass
 * straight to the wrapped generic handler.
 */
package com.wellerix.navigator.utility.dbBuilder;

import com.wellerix.enterprise.dbutil.DatabaseHandler;
import com.wellerix.nav.audit.model.AuditEventProperty;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.List;

/**
 * Handles creating and dropping Nav-specific tables.
 * This is a superset of DatabaseHandler with additional custom statements.
 */
public abstract class NavDatabaseHandler {
  /**
   * Set by each subclass constructor; the two forwarding methods below need it to be non-null.
   */
  protected DatabaseHandler delegate;

  public String getInsertSql(String baseTable, String partitionName, List<String> colNames) {
    return delegate.getInsertSql(baseTable, partitionName, colNames);
  }

  public String addOffsetLimitClause(String sql, int offset, int limit) {
    return delegate.addOffsetLimitClause(sql, offset, limit);
  }

  public abstract List<String> getCreateTableStatements(String tableName,
      String shortName, List<AuditEventProperty> properties);

  /**
   * A subclass may return an empty collection when it creates no extra indexes.
   */
  public abstract Collection<String> getCreateIndexStatements(String tableName, Collection<String> columns, String indexName);

  @VisibleForTesting
  public abstract List<String> getDropTableStatements(String tableName);

  @VisibleForTesting
  public abstract List<String> getAlterTableCharacterSetStatements(String tableName);
}
