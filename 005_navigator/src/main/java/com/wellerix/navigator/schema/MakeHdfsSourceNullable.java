package com.wellerix.navigator.schema;

import com.wellerix.enterprise.dbutil.DbUpgrade;

/**
 * The HDFS UUID model allows for paths that don't have a source map, which means
 * we have to allow for SRC = NULL.
 */
public class MakeHdfsSourceNullable extends AbstractPartitionUpgrade
    implements DbUpgrade {

  private static final String[] parts = new String[] {"HDFS_AUDIT_EVENTS"};

  @Override
  public void upgradeMySQL(java.sql.Connection conn) {
    // MODIFY COLUMN without NOT NULL leaves SRC nullable in MySQL. Any column attributes not
    // restated here are not kept.
    String alterTable = "ALTER TABLE"
        + "   %s"
        + " MODIFY COLUMN"
        + "   SRC varchar(1024)";
    upgradeMySQL(conn, alterTable, parts);
  }

  @Override
  public void upgradePostgreSQL(java.sql.Connection conn) {
    String alterTable = "ALTER TABLE"
        + "   %s"
        + " ALTER COLUMN"
        + "   SRC DROP NOT NULL";
    upgradePostgreSQL(conn, alterTable, parts);
  }

  @Override
  public void upgradeOracle(java.sql.Connection conn) {
    String alterTable = "ALTER TABLE"
        + "   %s"
        + " MODIFY (SRC null)";
    upgradeOracle(conn, alterTable, parts);
  }
}
