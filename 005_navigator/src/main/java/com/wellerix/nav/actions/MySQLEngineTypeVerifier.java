package com.wellerix.nav.actions;

import com.wellerix.enterprise.dbutil.DbConnectionContext;
import com.wellerix.enterprise.dbutil.SqlRunner;

import java.sql.SQLException;
import java.util.List;

/**
 * On MySQL, checks that the tables of the server (its schema version table standing for them)
 * use the InnoDB engine, which transactions need. Skipped on other databases, on a new database
 * (no version table yet), or when the check is switched off.
 */
public class MySQLEngineTypeVerifier extends InitAction {
  private final boolean skip;
  private final String versionTable;

  public MySQLEngineTypeVerifier(InitContext context, boolean skip, String versionTable) {
    super(context);
    this.skip = skip;
    this.versionTable = versionTable;
  }

  @Override
  public boolean isEnabled() {
    return !skip && context.getDbConnectionContext().getDbType().isMySQL();
  }

  @Override
  public void init() {
    DbConnectionContext db = context.getDbConnectionContext();
    List<String> engines;
    try {
      // The table name is matched case-insensitively within the current schema. No rows, as on a
      // new database, lets the check pass.
      engines = SqlRunner.runSingleQuery(db.getDbType(), db.getJdbcUrl(), db.getUser(),
          db.getPassword(), "SELECT ENGINE FROM INFORMATION_SCHEMA.TABLES WHERE "
              + "TABLE_SCHEMA = DATABASE() AND UPPER(TABLE_NAME) = '" + versionTable.toUpperCase()
              + "'", String.class);
    } catch (SQLException e) {
      throw new RuntimeException("Could not read the storage engine of " + versionTable, e);
    }
    for (String engine : engines) {
      // A null engine fails the check too.
      if (!"InnoDB".equalsIgnoreCase(engine)) {
        throw new IllegalStateException(String.format("Table %s uses the %s engine; InnoDB is "
            + "required.", versionTable, engine));
      }
    }
  }
}
