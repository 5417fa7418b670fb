package com.wellerix.enterprise.dbutil;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManagerFactory;

import org.hibernate.engine.config.spi.ConfigurationService;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database helpers over plain JDBC: table lookup, database size, connection settings of a
 * persistence unit, and schema upgrades.
 *
 * <p>Schema upgrades: the schema folder holds, per database, a sub-folder ({@code mysql},
 * {@code postgresql}, {@code oracle}) of numbered steps: {@code <version>_<name>.sql} (an SQL
 * script) or {@code <version>_<name>.upgrade} (holding the class name of a {@link DbUpgrade}).
 * Every step above the version recorded in the database runs, in version order, and its version
 * is recorded, in the one-column table ({@code VERSION}) that {@link SchemaVersionInfo} names for
 * it.
 */
public class DbUtil {
  private static final Logger LOG = LoggerFactory.getLogger(DbUtil.class);
  /**
   * A step name is digits, an underscore, any name, then .sql or .upgrade; e.g. 12_add_index.sql
   * is version 12. A number too large for an int fails in version().
   */
  private static final Pattern STEP = Pattern.compile("(\\d+)_.*\\.(sql|upgrade)");

  private DbUtil() {
  }

  static Connection connect(EntityManagerFactory emf) throws SQLException {
    // Opens a new connection from the unit's settings; the caller closes it.
    DbConnectionContext ctx = getDbConnectionContext(emf);
    return SqlRunner.connect(ctx.getDbType(), ctx.getJdbcUrl(), ctx.getUser(),
        ctx.getPassword());
  }

  /** Whether the table exists in the connection's schema, in any letter case. */
  public static boolean tableExists(EntityManagerFactory emf, String table) throws SQLException {
    try (Connection conn = connect(emf)) {
      return tableExists(conn, table);
    }
  }

  static boolean tableExists(Connection conn, String table) throws SQLException {
    DatabaseMetaData md = conn.getMetaData();
    // Tries the name as given, then in upper and lower case, since databases store unquoted names
    // in different cases. Locale.ROOT keeps the case change the same under every default locale.
    for (String name : new String[] {table, table.toUpperCase(Locale.ROOT),
        table.toLowerCase(Locale.ROOT)}) {
      // The schema is not narrowed here; matches are checked against the current schema below.
      try (ResultSet rs = md.getTables(conn.getCatalog(), null, name, new String[] {"TABLE"})) {
        while (rs.next()) {
          String schema = rs.getString("TABLE_SCHEM");
          String current = currentSchema(conn);
          // A table in another schema does not count; when either schema is unknown, the match is
          // accepted.
          if (schema == null || current == null || schema.equalsIgnoreCase(current)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private static String currentSchema(Connection conn) {
    try {
      return conn.getSchema();
    } catch (SQLException | AbstractMethodError e) {
      return null;
    }
  }

  /** The bytes the database (MySQL: the schema's tables; Oracle: the user's segments) takes. */
  public static long getDatabaseSize(EntityManagerFactory emf) throws SQLException {
    DbType type = DbType.getDatabaseType(emf);
    String sql;
    switch (type) {
      case POSTGRESQL:
        sql = "SELECT pg_database_size(current_database())";
        break;
      case MYSQL:
        sql = "SELECT SUM(DATA_LENGTH + INDEX_LENGTH) FROM INFORMATION_SCHEMA.TABLES"
            + " WHERE TABLE_SCHEMA = DATABASE()";
        break;
      case ORACLE:
        sql = "SELECT SUM(BYTES) FROM USER_SEGMENTS";
        break;
      default:
        // HSQL and Derby report a size of 0.
        return 0;
    }
    try (Connection conn = connect(emf);
         Statement stmt = conn.createStatement();
         ResultSet rs = stmt.executeQuery(sql)) {
      // SUM over no rows is SQL NULL, which getLong reads as 0.
      return rs.next() ? rs.getLong(1) : 0;
    }
  }

  /** The persistence unit's (or else the system's) property that names a schema folder. */
  public static String getSchemaPath(EntityManagerFactory emf, String property) {
    Object value = emf.getProperties().get(property);
    // The unit's property wins over the system property; null when neither is set.
    return value != null ? value.toString() : System.getProperty(property);
  }

  /** How to connect to the database of the persistence unit. */
  public static DbConnectionContext getDbConnectionContext(EntityManagerFactory emf) {
    Properties props = new Properties();
    // The factory's own properties hide the user and password; the configuration service keeps
    // the settings as given.
    Map<?, ?> settings = emf.unwrap(SessionFactoryImplementor.class).getServiceRegistry()
        .getService(ConfigurationService.class).getSettings();
    for (Map.Entry<?, ?> e : settings.entrySet()) {
      // Settings that are not String pairs, such as objects given in code, are skipped.
      if (e.getKey() instanceof String && e.getValue() instanceof String) {
        props.setProperty((String) e.getKey(), (String) e.getValue());
      }
    }
    return new DbConnectionContext(props);
  }

  /**
   * Upgrades the schema with the steps of the folder named by the property {@code dirProperty}
   * whose names start with {@code prefix}.
   */
  public static void upgradeSchema(EntityManagerFactory emf, SchemaVersionInfo info,
      String dirProperty, String prefix) throws SQLException {
    String dir = getSchemaPath(emf, dirProperty);
    Preconditions.checkArgument(dir != null, "No schema folder set in %s", dirProperty);
    // E.g. folder /schema on MySQL gives /schema/mysql.
    String dbDir = dir + "/" + DbSqlStatement.folderOf(DbType.getDatabaseType(emf));
    upgradeSchemaInternal(emf, info, dbDir, prefix);
  }

  /** Upgrades the schema with the steps of the given folder whose names start with prefix. */
  public static void upgradeSchemaInternal(EntityManagerFactory emf, SchemaVersionInfo info,
      String dir, String prefix) throws SQLException {
    DbType type = DbType.getDatabaseType(emf);
    List<String> steps = Lists.newArrayList();
    List<String> names;
    try {
      names = listFolder(dir);
    } catch (IOException e) {
      throw new SQLException("Could not list schema upgrade steps in " + dir, e);
    }
    for (String name : names) {
      // Names that start with the prefix but do not match STEP, such as a README, are ignored.
      if (name.startsWith(prefix) && STEP.matcher(name).matches()) {
        steps.add(name);
      }
    }
    // Sorted by number, not by name, so 9_a runs before 10_b. Of two steps with the same number
    // only the first runs; the second is skipped as already at that version.
    steps = Ordering.natural().onResultOf((String s) -> version(s)).sortedCopy(steps);
    try (Connection conn = connect(emf)) {
      // -1 when no version table exists or none holds a row, so every step, version 0 too, runs.
      int current = currentVersion(conn, info);
      LOG.info("Schema version {}, {} steps in {}", current, steps.size(), dir);
      for (String step : steps) {
        int version = version(step);
        if (version <= current) {
          continue;
        }
        LOG.info("Upgrading schema: {}", step);
        String path = dir + "/" + step;
        if (step.endsWith(".sql")) {
          // The script runner gets the unit's connection settings, not conn.
          SqlScriptRunnerFactory.getSqlScriptRunner(getDbConnectionContext(emf),
              Lists.newArrayList(path)).run();
        } else {
          // A .upgrade file holds only a class name; surrounding spaces and newlines are trimmed.
          runUpgrade(conn, type, SqlScriptRunner.read(path).trim());
        }
        // Recorded after each step, so a failing step stops the run and the next run resumes after
        // the last step that finished.
        recordVersion(conn, info, version);
        current = version;
      }
    } catch (IOException e) {
      throw new SQLException("Could not read schema upgrade steps in " + dir, e);
    }
  }

  private static int version(String step) {
    Matcher m = STEP.matcher(step);
    Preconditions.checkArgument(m.matches());
    return Integer.parseInt(m.group(1));
  }

  private static void runUpgrade(Connection conn, DbType type, String className)
      throws SQLException {
    DbUpgrade upgrade;
    try {
      upgrade = (DbUpgrade) Class.forName(className).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new SQLException("Cannot create schema upgrade " + className, e);
    }
    // Autocommit is switched on for the Java step and restored afterwards, also when the step
    // fails.
    boolean autoCommit = conn.getAutoCommit();
    conn.setAutoCommit(true);
    try {
      switch (type) {
        case MYSQL:
          upgrade.upgradeMySQL(conn);
          break;
        case POSTGRESQL:
          upgrade.upgradePostgreSQL(conn);
          break;
        case ORACLE:
          upgrade.upgradeOracle(conn);
          break;
        default:
          // A .upgrade step fails on HSQL and Derby.
          throw new SQLException("No schema upgrades on " + type.getDisplayName());
      }
    } finally {
      conn.setAutoCommit(autoCommit);
    }
  }

  private static int currentVersion(Connection conn, SchemaVersionInfo info)
      throws SQLException {
    int version = -1;
    // The highest version over every existing table is kept, so the order of the tables does not
    // change the result.
    for (String table : info.getTablesNewestFirst()) {
      if (!tableExists(conn, table)) {
        continue;
      }
      try (Statement stmt = conn.createStatement();
           ResultSet rs = stmt.executeQuery("SELECT MAX(VERSION) FROM " + table)) {
        // An empty table gives MAX NULL and leaves the version as it was.
        if (rs.next() && rs.getObject(1) != null) {
          version = Math.max(version, rs.getInt(1));
        }
      }
    }
    return version;
  }

  private static void recordVersion(Connection conn, SchemaVersionInfo info, int version)
      throws SQLException {
    // A version with no table is still applied but not recorded, so the next run applies it again.
    String table = info.getTable(version);
    if (table == null) {
      return;
    }
    try (Statement stmt = conn.createStatement()) {
      if (!tableExists(conn, table)) {
        // Created on first use, with the one VERSION column.
        stmt.execute("CREATE TABLE " + table + " (VERSION INTEGER NOT NULL)");
      }
      // The table keeps a single row: the old version is deleted before the new one is inserted.
      stmt.executeUpdate("DELETE FROM " + table);
    }
    try (PreparedStatement ps = conn.prepareStatement(
        "INSERT INTO " + table + " (VERSION) VALUES (?)")) {
      ps.setInt(1, version);
      ps.executeUpdate();
    }
    // With autocommit off, the commit makes the recorded version last.
    if (!conn.getAutoCommit()) {
      conn.commit();
    }
  }

  /** The file names in a folder of the file system, or else of the classpath. */
  static List<String> listFolder(String dir) throws IOException {
    List<String> names = Lists.newArrayList();
    File f = new File(dir);
    // The file system wins; the classpath is searched only when the path is not a directory.
    if (f.isDirectory()) {
      String[] list = f.list();
      if (list != null) {
        names.addAll(java.util.Arrays.asList(list));
      }
      return names;
    }
    URL url = Thread.currentThread().getContextClassLoader().getResource(dir);
    if (url == null) {
      // A missing folder gives no names rather than an error, so no steps run.
      return names;
    }
    if ("file".equals(url.getProtocol())) {
      try {
        String[] list = new File(url.toURI()).list();
        if (list != null) {
          names.addAll(java.util.Arrays.asList(list));
        }
      } catch (URISyntaxException e) {
        throw new IOException(e);
      }
    } else if ("jar".equals(url.getProtocol())) {
      // In a jar only direct children are kept: for schema/mysql, entry schema/mysql/1_a.sql gives
      // 1_a.sql, while schema/mysql/sub/x.sql and the folder's own entry are skipped.
      String folder = dir.endsWith("/") ? dir : dir + "/";
      JarURLConnection jar = (JarURLConnection) url.openConnection();
      Enumeration<JarEntry> entries = jar.getJarFile().entries();
      while (entries.hasMoreElements()) {
        String name = entries.nextElement().getName();
        if (name.startsWith(folder) && name.length() > folder.length()
            && name.indexOf('/', folder.length()) < 0) {
          names.add(name.substring(folder.length()));
        }
      }
    }
    // Resources of any other protocol give an empty list.
    return names;
  }
}
