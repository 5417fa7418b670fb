/*
 * A start-up step that writes four INFO lines: Java version, vendor and home; OS name, version and
 * architecture; heap limit and processor count; database type, JDBC URL and user.
 */
package com.wellerix.nav.actions;

import com.wellerix.enterprise.dbutil.DbConnectionContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the Java runtime, the operating system and the database the server runs with.
 */
public class LogEnvironmentValues extends InitAction {
  private static final Logger LOG = LoggerFactory.getLogger(LogEnvironmentValues.class);

  public LogEnvironmentValues(InitContext context) {
    super(context);
  }

  @Override
  public void init() {
    LOG.info("Java {} ({}) at {}", System.getProperty("java.version"),
        System.getProperty("java.vendor"), System.getProperty("java.home"));
    LOG.info("OS {} {} ({})", System.getProperty("os.name"), System.getProperty("os.version"),
        System.getProperty("os.arch"));
    // Shifting by 20 turns bytes into whole megabytes, rounding down, so 1073741824 bytes log as
    // 1024.
    LOG.info("Max heap {} MB, {} processors", Runtime.getRuntime().maxMemory() >> 20,
        Runtime.getRuntime().availableProcessors());
    DbConnectionContext db = context.getDbConnectionContext();
    LOG.info("Database {} at {} as user {}", db.getDbType().getDisplayName(), db.getJdbcUrl(),
        db.getUser());
  }
}
