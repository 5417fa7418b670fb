/*
 * Supplies the MySQL forms of the connection URL, table DDL and INFORMATION_SCHEMA queries for
 * DatabaseHandler, and sends dispatch to the visitor's MySQL method.
 */
package com.wellerix.enterprise.dbutil;

import java.sql.SQLException;

public class MySqlHandler extends DatabaseHandler {
  @Override
  DbType getDbType() {
    return DbType.MYSQL;
  }

  @Override
  public <T> T dispatch(DbVisitor<T> visitor) {
    return visitor.handleMySql();
  }

  @Override
  protected String getConnectionUrl(String host, String name) {
    return String.format("jdbc:mysql://%s/%s?useUnicode=true&characterEncoding=UTF-8", host, name);
  }

  @Override
  boolean isDuplicateTableError(SQLException e) {
    return e.getErrorCode() == 1050;
  }

  @Override
  public String getRenameTable(String from, String to) {
    return String.format("RENAME TABLE %s TO %s", from, to);
  }

  @Override
  public String getCreateTableLike(String newTable, String likeTable) {
    // LIKE copies the column definitions and indexes of likeTable but none of its rows.
    return String.format("CREATE TABLE %s LIKE %s", newTable, likeTable);
  }

  @Override
  public String getCountTablesQuery(String database, String user) {
    // Filters by the database argument; user is ignored.
    return "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = "
        + literal(database);
  }

  @Override
  public String getTableExistQuery(String tableName) {
    return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
        + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = " + literal(tableName);
  }
}
