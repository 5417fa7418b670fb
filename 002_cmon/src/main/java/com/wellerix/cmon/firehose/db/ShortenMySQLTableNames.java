/*
 * Renames the MySQL long-lived data point tables in the current schema to shorter names and leaves
 * PostgreSQL and Oracle untouched. upgradeMySQL lists the matching tables, maps each one to its
 * new name, then issues one RENAME TABLE per entry. The query and the rename steps wrap any
 * SQLException in a RuntimeException.
 */
package com.wellerix.cmon.firehose.db;

import com.wellerix.enterprise.dbutil.DbUpgrade;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renames the long live data points tables to have shorter names. Specifically, we are renaming:
 *
 *   CMON_LONG_LIVED_DATA_POINTS_HOURLY% --> CMON_LL_DP_HR%
 *   CMON_LONG_LIVED_DATA_POINTS% --> CMON_LL_DP%
 *
 * Note that the order of the prefix checks matters, because the second prefix
 * CMON_LONG_LIVED* will also match the CMON_LONG_LIVED*HOURLY tables.
 */
public class ShortenMySQLTableNames implements DbUpgrade {
  private static final Logger LOG =
      LoggerFactory.getLogger(ShortenMySQLTableNames.class);

  private static final String HOURLY_TABLE_PREFIX = "CMON_LONG_LIVED_DATA_POINTS_HOURLY";
  private static final String DAILY_TABLE_PREFIX = "CMON_LONG_LIVED_DATA_POINTS";

  @Override
  public void upgradeMySQL(Connection con) {
    Iterable<String> existingTableNames = getPartitionTableNames(con);
    Map<String, String> tableNamesMap = createNewTableNames(existingTableNames);
    renameTables(con, tableNamesMap);
  }

  private Iterable<String> getPartitionTableNames(Connection con) {
    // DATABASE() limits the search to the schema of this connection, and one LIKE pattern covers
    // both the hourly and the plain tables.
    String sql = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES " +
        "WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME LIKE 'CMON_LONG_LIVED_DATA_POINTS%'";

    Statement stmt = null;
    List<String> tableNames = Lists.newLinkedList();
    try {
      stmt = con.createStatement();
      ResultSet rs = stmt.executeQuery(sql);
      while (rs.next()) {
        tableNames.add(rs.getString("TABLE_NAME"));
      }
    } catch (SQLException se) {
      LOG.error("SQL error when getting table names.", se);
      throw new RuntimeException("SQL error when getting table names.", se);
    } finally {
      DbUtils.closeQuietly(stmt);
    }

    return tableNames;
  }

  /**
   * Returns a map from old to new names; an empty input gives an empty map, so no renames follow.
   */
  private Map<String, String> createNewTableNames(Iterable<String> tableNames) {
    Map<String, String> newTableNames = Maps.newHashMap();
    for (String tableName : tableNames) {
      String newTableName;
      // The hourly prefix is tested first because it also starts with the plain prefix. For
      // example, CMON_LONG_LIVED_DATA_POINTS_HOURLY_3 becomes CMON_LL_DP_HR_3, while
      // CMON_LONG_LIVED_DATA_POINTS_3 becomes CMON_LL_DP_3. Matching ignores case, but the suffix
      // keeps its original case.
      if (StringUtils.startsWithIgnoreCase(tableName, HOURLY_TABLE_PREFIX)) {
        newTableName = "CMON_LL_DP_HR" +
            tableName.substring(HOURLY_TABLE_PREFIX.length());
      } else if (StringUtils.startsWithIgnoreCase(tableName, DAILY_TABLE_PREFIX)) {
        newTableName = "CMON_LL_DP" +
          tableName.substring(DAILY_TABLE_PREFIX.length());
      } else {
        // Reached only for a listed name that starts with neither prefix, which aborts the upgrade
        // before any rename runs.
        throw new IllegalStateException("We just queried database with this prefix, so we " +
            "shouldn't reach here. TableName: " + tableName);
      }
      newTableNames.put(tableName, newTableName);
    }

    return newTableNames;
  }

  private void renameTables(Connection con, Map<String, String> tableNames) {
    Statement stmt = null;

    try {
      stmt = con.createStatement();
      // The map is a HashMap, so the tables are renamed in no set order.
      for (Map.Entry<String, String> entry : tableNames.entrySet()) {
        String sql = String.format("RENAME TABLE %s TO %s", entry.getKey(), entry.getValue());
        LOG.debug("Executing sql: {}", sql);
        stmt.execute(sql);
      }
    } catch (SQLException se) {
      LOG.error("SQL error when renaming tables.", se);
      throw new RuntimeException("SQL error when renaming tables.", se);
    } finally {
      DbUtils.closeQuietly(stmt);
    }
  }

  @Override
  public void upgradePostgreSQL(Connection con) {
    // Nothing to do; this upgrade only applies to MySQL.
  }

  @Override
  public void upgradeOracle(Connection con) {
    // Nothing to do; this upgrade only applies to MySQL.
  }
}
