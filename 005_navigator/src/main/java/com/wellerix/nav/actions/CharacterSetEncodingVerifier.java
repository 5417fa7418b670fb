package com.wellerix.nav.actions;

import com.wellerix.enterprise.dbutil.DbConnectionContext;
import com.wellerix.enterprise.dbutil.SqlRunner;

import java.sql.SQLException;
import java.util.List;

/**
 * On MySQL, checks that the database stores text as UTF-8 (utf8 or utf8mb4), which the audit
 * tables need. Skipped on other databases (they need no character set change) or when the check
 * is switched off.
 */
public class CharacterSetEncodingVerifier extends InitAction {
  private final boolean skip;
  private final String versionTable;

  public CharacterSetEncodingVerifier(InitContext context, boolean skip, String versionTable) {
    super(context);
    this.skip = skip;
    this.versionTable = versionTable;
  }

  @Override
  public boolean isEnabled() {
    // Runs only on MySQL, and only when the check is not switched off.
    return !skip && context.getDbConnectionContext().getDbType().isMySQL();
  }

  @Override
  public void init() {
    DbConnectionContext db = context.getDbConnectionContext();
    List<String> charsets;
    try {
      // Reads the default character set of the connection's current database.
      charsets = SqlRunner.runSingleQuery(db.getDbType(), db.getJdbcUrl(), db.getUser(),
          db.getPassword(), "SELECT @@character_set_database", String.class);
    } catch (SQLException e) {
      // Wrapped unchecked so the failure stops the start.
      throw new RuntimeException("Could not read the character set of the database", e);
    }
    for (String charset : charsets) {
      // Any name starting with utf8 passes, in any case, so both utf8 and utf8mb4 do. A null
      // charset fails.
      if (charset == null || !charset.toLowerCase().startsWith("utf8")) {
        throw new IllegalStateException(String.format("The database of %s uses the character "
            + "set %s; utf8 or utf8mb4 is required.", versionTable, charset));
      }
    }
  }
}
