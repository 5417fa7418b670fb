package com.wellerix.enterprise.dbutil;

import com.wellerix.enterprise.HibernateConnectionConfigHelper;
import com.wellerix.enterprise.ORMProperties;
import com.google.common.base.Joiner;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.hibernate.exception.SQLGrammarException;

/**
 * The SQL and settings that differ per database.
 */
public abstract class DatabaseHandler {

  abstract DbType getDbType();

  /** Calls the visitor's method for this database. */
  public abstract <T> T dispatch(DbVisitor<T> visitor);

  /** The JDBC URL of database {@code name} on {@code host} ("host" or "host:port"). */
  protected abstract String getConnectionUrl(String host, String name);

  /** Sets dialect, driver, URL, user and password from the database properties. */
  public void setupHibernateConfig(Map<String, String> configs, ORMProperties properties) {
    DbType type = getDbType();
    HibernateConnectionConfigHelper helper = new HibernateConnectionConfigHelper(type,
        getConnectionUrl(properties.getHost(), properties.getName()), properties.getTracing());
    configs.put("hibernate.dialect", helper.getDialect());
    configs.put("hibernate.connection.driver_class", helper.getDriverClass());
    configs.put("hibernate.connection.url", helper.getConnectionUrl());
    // A null user or password leaves its key unset, so any value already in configs stays.
    if (properties.getUser() != null) {
      configs.put("hibernate.connection.username", properties.getUser());
    }
    if (properties.getPassword() != null) {
      configs.put("hibernate.connection.password", properties.getPassword());
    }
  }

  /** Whether the failure is the database's "table already exists" error. */
  public boolean isDuplicateTableError(SQLGrammarException e) {
    // The check is made on the JDBC error, whose codes each database defines.
    return isDuplicateTableError(e.getSQLException());
  }

  abstract boolean isDuplicateTableError(SQLException e);

  public String getRenameTable(String from, String to) {
    return String.format("ALTER TABLE %s RENAME TO %s", from, to);
  }

  /** Creates an empty table with the columns of {@code likeTable}. */
  public abstract String getCreateTableLike(String newTable, String likeTable);

  /** An insert of the columns into the table, one parameter per column. */
  public String getInsertSql(String table, List<String> columns) {
    // E.g. table T with columns A, B gives INSERT INTO T (A, B) VALUES (?, ?).
    return String.format("INSERT INTO %s (%s) VALUES (%s)", table,
        Joiner.on(", ").join(columns),
        Joiner.on(", ").join(Collections.nCopies(columns.size(), "?")));
  }

  /**
   * An insert into a partition of {@code baseTable}, one parameter per column; the database gives
   * the ID, as the base table's default (Oracle: its sequence {@code <baseTable>_SEQ}).
   */
  public String getInsertSql(String baseTable, String partition, List<String> columns) {
    // Here the row goes straight into the partition and baseTable is not used.
    return getInsertSql(partition, columns);
  }

  /** Insert of a raw data point: series id, metric id, time stamp, value. */
  public String getDpPartitionInsertSql(String partition) {
    // Parameters must be bound in this column order.
    return getInsertSql("CMON_LL_DP", partition,
        java.util.Arrays.asList("SERIES_ID", "METRIC_ID", "TS", "VALUE"));
  }

  /**
   * Insert of an hourly summary: series id, metric id, start, time stamp, end, average, minimum,
   * maximum.
   */
  public String getHourlyPartitionInsertSql(String partition) {
    return getInsertSql("CMON_LL_DP_HR", partition, java.util.Arrays.asList("SERIES_ID",
        "METRIC_ID", "START_TS", "TS", "END_TS", "AVERAGE", "MINIMUM", "MAXIMUM"));
  }

  /**
   * Takes offset before limit, but the clause puts LIMIT first: (sql, 20, 10) gives "sql LIMIT 10
   * OFFSET 20".
   */
  public String addOffsetLimitClause(String sql, int offset, int limit) {
    return String.format("%s LIMIT %d OFFSET %d", sql, limit, offset);
  }

  /** A query of the number of tables in the database (one row, one column). */
  public abstract String getCountTablesQuery(String database, String user);

  /** A query that gives one row (the table's name) if the table exists, none otherwise. */
  public abstract String getTableExistQuery(String tableName);

  /** Whether schema upgrades (versioned scripts) are run on this database. */
  public boolean supportsSchemaVersions() {
    return true;
  }

  /** Quotes a value into a SQL string literal. */
  static String literal(String value) {
    // Doubles single quotes: O'Neil becomes 'O''Neil'. A null becomes the string literal 'null',
    // not SQL NULL.
    return "'" + String.valueOf(value).replace("'", "''") + "'";
  }
}
