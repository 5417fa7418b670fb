/*
 * Opens short-lived JDBC connections for a DbType and uses them to read the database name or the
 * first column of a query's rows. Each public call opens its own connection through connect and
 * closes it before returning, so nothing carries over between calls.
 */
package com.wellerix.enterprise.dbutil;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Runs single queries over a plain JDBC connection.
 */
public class SqlRunner {

  private SqlRunner() {
  }

  static Connection connect(DbType dbType, String url, String user, String password)
      throws SQLException {
    try {
      // Loading the driver class lets a driver that registers itself in a static initializer
      // become known to DriverManager.
      Class.forName(dbType.getJdbcDriver());
    } catch (ClassNotFoundException e) {
      throw new SQLException("JDBC driver not found: " + dbType.getJdbcDriver(), e);
    }
    return DriverManager.getConnection(url, user, password);
  }

  /** The name of the database (catalog) the URL connects to; Oracle: the user's schema. */
  public static String getDatabaseName(DbType dbType, String url, String user, String password)
      throws SQLException {
    try (Connection conn = connect(dbType, url, user, password)) {
      String catalog = conn.getCatalog();
      // Falls back to the schema when the driver reports no catalog.
      return catalog != null ? catalog : conn.getSchema();
    }
  }

  /** The first column of every row of the query's result. */
  public static <T> List<T> runSingleQuery(DbType dbType, String url, String user,
      String password, String sql, Class<T> resultType) throws SQLException {
    List<T> result = Lists.newArrayList();
    try (Connection conn = connect(dbType, url, user, password);
         Statement stmt = conn.createStatement();
         ResultSet rs = stmt.executeQuery(sql)) {
      while (rs.next()) {
        // Each value goes through convert, so a numeric column can be asked for as Integer, Long
        // or Double whatever number type the driver returns.
        result.add(convert(rs.getObject(1), resultType));
      }
    }
    return result;
  }

  private static <T> T convert(Object value, Class<T> type) {
    // type.cast(null) returns null, so SQL NULL comes back as null for any requested type.
    if (value == null || type.isInstance(value)) {
      return type.cast(value);
    }
    if (value instanceof Number) {
      Number n = (Number) value;
      // Narrowing drops fractions and can wrap: a BigDecimal 2.7 asked for as Integer becomes 2.
      if (type == Integer.class) {
        return type.cast(n.intValue());
      } else if (type == Long.class) {
        return type.cast(n.longValue());
      } else if (type == Double.class) {
        return type.cast(n.doubleValue());
      }
    }
    // Any value can be had as a String through toString; a number requested as another type, such
    // as Short, ends in the exception below.
    if (type == String.class) {
      return type.cast(value.toString());
    }
    throw new ClassCastException("Cannot convert " + value.getClass().getName() + " to "
        + type.getName());
  }
}
