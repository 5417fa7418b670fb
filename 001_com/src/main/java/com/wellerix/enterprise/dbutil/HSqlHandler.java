/*
 * Supplies the HSQL forms of the connection URL, table DDL and table-lookup queries that
 * DatabaseHandler asks its subclasses for, and sends dispatch to the visitor's HSQL method.
 */
package com.wellerix.enterprise.dbutil;

import java.sql.SQLException;

public class HSqlHandler extends DatabaseHandler {
  @Override
  DbType getDbType() {
    return DbType.HSQL;
  }

  @Override
  public <T> T dispatch(DbVisitor<T> visitor) {
    return visitor.handleHsql();
  }

  /** The in-memory database; host and name are not used. */
  @Override
  protected String getConnectionUrl(String host, String name) {
    return "jdbc:hsqldb:mem:.";
  }

  @Override
  boolean isDuplicateTableError(SQLException e) {
    // Compares the SQLState text, not a vendor error code; a null state simply yields false.
    return "42504".equals(e.getSQLState());
  }

  @Override
  public String getCreateTableLike(String newTable, String likeTable) {
    return String.format("CREATE TABLE %s AS (SELECT * FROM %s) WITH NO DATA", newTable,
        likeTable);
  }

  @Override
  public String getCountTablesQuery(String database, String user) {
    // Both arguments are ignored; the count covers the session's current schema.
    return "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = CURRENT_SCHEMA";
  }

  @Override
  public String getTableExistQuery(String tableName) {
    // UPPER on the name lets a lower-case argument such as "upgrade_t" match a table stored in
    // upper case.
    return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
        + " WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND TABLE_NAME = UPPER(" + literal(tableName)
        + ")";
  }

  @Override
  public boolean supportsSchemaVersions() {
    // Because this is false, TestDbUtil.testUpgradeSchema returns early on HSQL.
    return false;
  }
}
