/*
 * Maps a DbType to the matching Nav handler, which wraps the generic handler that the DbType
 * supplies; each Nav handler's constructor checks that the wrapped handler is of its own kind.
 */
package com.wellerix.navigator.utility;

import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.navigator.utility.dbBuilder.NavDatabaseHandler;
import com.wellerix.navigator.utility.dbBuilder.NavHSqlHandler;
import com.wellerix.navigator.utility.dbBuilder.NavMySqlHandler;
import com.wellerix.navigator.utility.dbBuilder.NavOracleHandler;
import com.wellerix.navigator.utility.dbBuilder.NavPostgresqlHandler;

public class DbHandlerFactory {
  public static NavDatabaseHandler getDbHandler(DbType dbType) {
    NavDatabaseHandler dbHandler = null;
    // Only the four listed types are supported, and any other value ends in
    // IllegalArgumentException; a null dbType fails at the switch with a NullPointerException.
    switch (dbType) {
      case MYSQL:
        dbHandler = new NavMySqlHandler(dbType.getDbHandler());
        break;
      case ORACLE:
        dbHandler = new NavOracleHandler(dbType.getDbHandler());
        break;
      case POSTGRESQL:
        dbHandler = new NavPostgresqlHandler(dbType.getDbHandler());
        break;
      case HSQL:
        dbHandler = new NavHSqlHandler(dbType.getDbHandler());
        break;
      default:
        throw new IllegalArgumentException("Unrecognized db type: " + dbType);
    }
    return dbHandler;
  }
}
