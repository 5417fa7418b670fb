/*
 * Supplies the PostgreSQL forms of the connection URL, DDL and information_schema queries for
 * DatabaseHandler, and sends dispatch to the visitor's PostgreSQL method.
 */
package com.wellerix.enterprise.dbutil;

import java.sql.SQLException;

public class PostgresqlHandler extends DatabaseHandler {
  @Override
  DbType getDbType() {
    return DbType.POSTGRESQL;
  }

  @Override
  public <T> T dispatch(DbVisitor<T> visitor) {
    return visitor.handlePostgresql();
  }

  @Override
  protected String getConnectionUrl(String host, String name) {
    return String.format("jdbc:postgresql://%s/%s", host, name);
  }

  @Override
  boolean isDuplicateTableError(SQLException e) {
    return "42P07".equals(e.getSQLState());
  }

  @Override
  public String getCreateTableLike(String newTable, String likeTable) {
    // INCLUDING ALL copies defaults, constraints and indexes along with the columns, but no rows.
    return String.format("CREATE TABLE %s (LIKE %s INCLUDING ALL)", newTable, likeTable);
  }

  @Override
  public String getCountTablesQuery(String database, String user) {
    // Restricts to the given database and the session's current schema; user is ignored.
    return "SELECT COUNT(*) FROM information_schema.tables WHERE table_catalog = "
        + literal(database) + " AND table_schema = current_schema()";
  }

  @Override
  public String getTableExistQuery(String tableName) {
    // Lowering both sides makes the match case-insensitive, so "upgrade_t" finds UPGRADE_T as well
    // as upgrade_t.
    return "SELECT table_name FROM information_schema.tables"
        + " WHERE table_schema = current_schema() AND lower(table_name) = lower("
        + literal(tableName) + ")";
  }
}
