package com.wellerix.enterprise;

import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.base.Preconditions;

/**
 * The Hibernate connection settings of a database: with tracing on, connections go through the
 * jdbcdslog logging driver, which wraps the database's own driver.
 */
public class HibernateConnectionConfigHelper {
  static final String JDBCDSLOG_DRIVER = "org.jdbcdslog.DriverLoggingProxy";

  private final DbType dbType;
  private final String url;
  private final boolean tracing;

  public HibernateConnectionConfigHelper(DbType dbType, String url, boolean tracing) {
    this.dbType = Preconditions.checkNotNull(dbType);
    this.url = Preconditions.checkNotNull(url);
    this.tracing = tracing;
  }

  public String getConnectionUrl() {
    // With tracing, the real driver goes into the URL for jdbcdslog to load: "jdbc:X" with driver
    // D becomes "jdbc:jdbcdslog:X;targetDriver=D".
    return tracing ? jdbcdslogUrl(url, dbType.getJdbcDriver()) : url;
  }

  public String getDriverClass() {
    // Switches on the same flag as getConnectionUrl, so driver and URL always match.
    return tracing ? JDBCDSLOG_DRIVER : dbType.getJdbcDriver();
  }

  public String getDialect() {
    return dbType.getDialect();
  }

  /** The jdbcdslog URL that logs the statements sent to {@code url} through {@code driver}. */
  public static String jdbcdslogUrl(String url, String driverClass) {
    // Only the leading "jdbc:" is rewritten; anything else is rejected.
    Preconditions.checkArgument(url.startsWith("jdbc:"), "Not a JDBC URL: %s", url);
    return "jdbc:jdbcdslog:" + url.substring("jdbc:".length()) + ";targetDriver=" + driverClass;
  }
}
