package com.wellerix.navigator.schema;

import com.wellerix.enterprise.dbutil.DbUpgrade;

import java.sql.Connection;

/**
 * Need to support "name" field for NAVMS type audit events, such that it can
 * point to the system which is being audited.
 */
public class AddNameColumnForNavigatorAudits extends AbstractPartitionUpgrade
    implements DbUpgrade {

  /**
   * This prefix also matches any partition tables named NAVMS_AUDIT_EVENTS_..., so each one gets
   * the column.
   */
  private static final String[] parts = new String[] {"NAVMS_AUDIT_EVENTS"};

  @Override
  public void upgradeMySQL(java.sql.Connection conn) {
    String alterTable = "ALTER TABLE"
        + "   %s"
        + " ADD COLUMN"
        + "   NAME varchar(1024)";
    upgradeMySQL(conn, alterTable, parts);
  }

  @Override
  public void upgradePostgreSQL(java.sql.Connection conn) {
    String alterTable = "ALTER TABLE"
        + "   %s"
        + " ADD COLUMN"
        + "   NAME varchar(1024)";
    upgradePostgreSQL(conn, alterTable, parts);
  }

  @Override
  public void upgradeOracle(Connection conn) {
    // Oracle uses ADD (...) and varchar2 instead of ADD COLUMN.
    String alterTable = "ALTER TABLE"
        + "   %s"
        + " ADD (NAME varchar2(1024))";
    upgradeOracle(conn, alterTable, parts);
  }
}
