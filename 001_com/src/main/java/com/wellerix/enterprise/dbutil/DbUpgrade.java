package com.wellerix.enterprise.dbutil;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A schema upgrade step written in Java, run by {@link DbUtil#upgradeSchema} for the database in
 * use.
 */
public interface DbUpgrade {
  /**
   * Only the method for the database in use is called, with autocommit on; there is none for HSQL
   * or Derby.
   */
  void upgradeMySQL(Connection conn) throws SQLException;

  void upgradePostgreSQL(Connection conn) throws SQLException;

  void upgradeOracle(Connection conn) throws SQLException;
}
