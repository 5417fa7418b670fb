package com.wellerix.navigator.schema;

import com.wellerix.enterprise.dbutil.DbUpgrade;
import com.wellerix.navigator.utility.dbBuilder.MySQLDbHelper;

import java.sql.Connection;

public class AlterCharacterSet extends AbstractPartitionUpgrade implements DbUpgrade {
  /**
   * Uses an exact name match instead of the prefix LIKE, so only the base tables are touched and
   * not their partitions.
   */
  private static String findParts =
      "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
          + " WHERE TABLE_SCHEMA = DATABASE() AND upper(TABLE_NAME) = '%s'";

  @Override
  public void upgradeMySQL(Connection conn) {
    String[] impalaParts = new String[]{"IMPALA_AUDIT_EVENTS"};
    // This SQL has no %s, so every matched table runs the same statement against
    // IMPALA_AUDIT_EVENTS.
    String alterIndex = "ALTER TABLE IMPALA_AUDIT_EVENTS MODIFY PRIVILEGE VARCHAR(191)";
    // alter the PRIVILEGE column of the impala table
    upgradePartitions(conn, findParts, alterIndex, impalaParts);
    // Now changing character set for all audit related tables
    MySQLDbHelper dbHelper = new MySQLDbHelper();
    String alterTable = dbHelper.getUtf8mb4AlterTableCharacterSetTemplate();
    String[] parts =
        new String[]{"HBASE_AUDIT_EVENTS", "HDFS_AUDIT_EVENTS", "HIVE_AUDIT_EVENTS", "IMPALA_AUDIT_EVENTS"};
    // MySQL error 1115 raised here is logged and ignored by upgradePartitions.
    upgradePartitions(conn, findParts, alterTable, parts);
  }

  @Override
  public void upgradePostgreSQL(Connection conn) {
    // Nothing to do here
  }

  @Override
  public void upgradeOracle(Connection conn) {
    // Nothing to do here
  }
}
