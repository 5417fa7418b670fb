package com.wellerix.navigator.schema;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPartitionUpgrade {

  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractPartitionUpgrade.class);

  /**
   * Upgrade using the MySQL syntax, assuming that the given alterTable
   * string contains a single conversion format parameter which should match
   * the table names generated with note that this will perform a match for
   * the case where the string is found within the table name, meaning
   * that the parts must be carefully chosen to differentiate among the
   * different tables being modified during the upgrade.
   */
  public void upgradeMySQL(Connection conn, String alterTable, String[] parts) {
    // The %s receives a part and %% becomes a literal %, so "HDFS" yields LIKE 'HDFS%' and matches
    // every table whose upper-cased name starts with that part.
    String findParts = "SELECT"
        + "   TABLE_NAME"
        + " FROM"
        + "   INFORMATION_SCHEMA.TABLES"
        + " WHERE"
        + "   TABLE_SCHEMA = DATABASE()"
        + "   AND upper(TABLE_NAME) LIKE '%s%%'";
    upgradePartitions(conn, findParts, alterTable, parts);
  }

  /**
   * Upgrade using the PostgreSQL syntax, assuming that the given alterTable
   * string contains a single conversion format parameter which should match
   * the table names generated with note that this will perform a match for
   * the case where the string is found within the table name, meaning
   * that the parts must be carefully chosen to differentiate among the
   * different tables being modified during the upgrade.
   */
  public void upgradePostgreSQL(Connection conn, String alterTable, String[] parts) {
    // pg_tables names the column tablename, so it is aliased to TABLE_NAME because
    // upgradePartitions reads results by that label.
    String findParts = "SELECT"
        + "   tablename as TABLE_NAME"
        + " FROM"
        + "   pg_tables"
        + " WHERE"
        + "   schemaname = current_schema()"
        + "   AND upper(tablename) LIKE '%s%%'";
    upgradePartitions(conn, findParts, alterTable, parts);
  }

  /**
   * Upgrade using the Oracle syntax, assuming that the given alterTable
   * string contains a single conversion format parameter which should match
   * the table names generated with note that this will perform a match for
   * the case where the string is found within the table name, meaning
   * that the parts must be carefully chosen to differentiate among the
   * different tables being modified during the upgrade.
   */
  public void upgradeOracle(Connection conn, String alterTable, String[] parts) {
    // USER_TABLES holds only the current user's tables, so no schema filter is needed here.
    String findParts = "SELECT"
        + "   TABLE_NAME"
        + " FROM"
        + "   USER_TABLES"
        + " WHERE"
        + "   upper(TABLE_NAME) LIKE '%s%%'";
    upgradePartitions(conn, findParts, alterTable, parts);
  }

  /**
   * Finds every table matching any part, then runs sqlFormatString once per table in one batch.
   * Parts are formatted straight into SQL text, so they must be fixed constants.
   */
  protected void upgradePartitions(Connection conn, String findParts,
      String sqlFormatString, String[] parts) {
    Preconditions.checkNotNull(sqlFormatString);
    StringBuilder allPartsSql = new StringBuilder();

    boolean first = true;
    // One SELECT per part is joined with UNION, which also drops a table matched by two parts. An
    // empty parts array leaves the query string empty.
    for (String part: parts) {
      if (!first) {
        allPartsSql.append(" UNION ");
      }
      allPartsSql.append(String.format(findParts, part));
      first = false;
    }

    Statement stmt = null;
    ResultSet rs = null;
    List<String> tableNames = Lists.newArrayList();

    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(allPartsSql.toString());
      while (rs.next()) {
        tableNames.add(rs.getString("TABLE_NAME"));
      }
    } catch (SQLException se) {
      LOG.error("SQL error when getting table names.", se);
      throw new RuntimeException("SQL error when getting table names.", se);
    } finally {
      // The result set is closed before its statement, and both are reset so the second try can
      // reuse stmt.
      close(rs);
      rs = null;
      close(stmt);
      stmt = null;
    }

    // The whole batch runs on one statement. When an error is ignored below, any statements after
    // the failing one may not have run.
    try {
      stmt = conn.createStatement();
      for (String partitionTableName: tableNames) {
        Preconditions.checkNotNull(partitionTableName);
        stmt.addBatch(formatQueryStringForPartition(
            sqlFormatString, partitionTableName));
      }
      stmt.executeBatch();
    } catch (SQLException e) {
      SQLException se = e;
      String errorMessage = se.getMessage();

      // ORA-01451: column to be modified to NULL cannot be modified to NULL
      if (errorMessage != null && errorMessage.contains("ORA-01451:")) {
        return;
      }
      // Column being added already exists in table
      else if ((("42S21".equals(se.getSQLState()) && se.getErrorCode() == 1060)
          || (errorMessage != null && errorMessage.contains("ORA-01430")
          && se.getErrorCode() == 17081))
          ||
          ("42701".equals(se.getSQLState()) && se.getErrorCode() == 0)) {

        // mysql column already exists, ignore - error code 1060
        // oracle ORA-01430 column already exists on table, ignore error
        // postgres column already exists, ignore
        return;
      }
      // Error raised while altering the character set of existing tables to
      // utf8mb4; it is logged and ignored.
      else if ("42000".equals(se.getSQLState()) && se.getErrorCode() == 1115) {
        LOG.error("Error in updating MySQL character set to utf8mb4.", se);
        return;
      }
      else {
        // Batch failures can chain several exceptions, so each one is logged before the last is
        // rethrown.
        LOG.error("SQL error when updating tables.", se);
        while (se.getNextException() != null) {
          se = se.getNextException();
          LOG.error("Next Exception is. ", se);
        }
        throw new RuntimeException("SQL error when altering tables.", se);
      }
    } finally {
      close(stmt);
      stmt = null;
    }
  }

  /*
   * Subclasses should OVERRIDE this handle things like date-based indexes that
   * vary per partition.
   */
  protected String formatQueryStringForPartition(String queryString, String partitionName) {
    return String.format(queryString, partitionName);
  }

  private void close(Statement s) {
    if (s != null) {
      try {
        s.close();
      } catch (SQLException sqle) {
        LOG.warn("Error closing statement.", sqle);
      }
    }
  }

  private void close(ResultSet rs) {
    if (rs != null) {
      try {
        rs.close();
      } catch (SQLException sqle) {
        LOG.warn("Error closing result set.", sqle);
      }
    }
  }
}
