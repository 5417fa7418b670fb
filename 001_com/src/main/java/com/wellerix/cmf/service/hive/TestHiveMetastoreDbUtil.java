/*
 * Runs HiveMetastoreDbUtil against the test PostgreSQL database in a freshly dropped and recreated
 * schema. Fake Hive schema scripts are written into a temporary folder for it to use. The test
 * calls createTables twice and then captures what the table count and schema version reports print
 * to standard output. The assertions hold only if the util runs the postgres 0.10.0 script and
 * creating the tables twice leaves the count at 2.
 */
package com.wellerix.cmf.service.hive;

import static org.junit.Assert.assertEquals;

import com.wellerix.enterprise.dbutil.DbCommonBaseTest;
import com.wellerix.enterprise.dbutil.DbConnectionContext;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.Properties;

import org.hibernate.jpa.boot.internal.ParsedPersistenceXmlDescriptor;
import org.hibernate.jpa.boot.internal.PersistenceXmlParser;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HiveMetastoreDbUtil on the test PostgreSQL database, in a schema of its own: it finds the newest
 * schema script of the Hive home, creates the tables once, and reports their count and the schema
 * version they tell.
 */
public class TestHiveMetastoreDbUtil {
  private static final String SCHEMA = "hive_metastore_test";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void testCreateTablesThenReport() throws Exception {
    // The test is skipped, not failed, when the default persistence unit is not a PostgreSQL one.
    Assume.assumeTrue(DbCommonBaseTest.getDefaultPersistenceUnit("enterprise").contains("PostgreSQL"));
    Properties props = new Properties();
    // The connection settings are copied from the persistence unit whose name matches the default,
    // so the test uses the same database as the other database tests.
    for (ParsedPersistenceXmlDescriptor unit :
        PersistenceXmlParser.locatePersistenceUnits(Collections.emptyMap())) {
      if (unit.getName().equals(DbCommonBaseTest.getDefaultPersistenceUnit("enterprise"))) {
        props.putAll(unit.getProperties());
      }
    }
    String url = props.getProperty("hibernate.connection.url");
    try (Connection conn = DriverManager.getConnection(url,
        props.getProperty("hibernate.connection.username"),
        props.getProperty("hibernate.connection.password"));
         Statement stmt = conn.createStatement()) {
      // CASCADE drops any tables left from an earlier run, so the count below starts from an empty
      // schema.
      stmt.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
      stmt.execute("CREATE SCHEMA " + SCHEMA);
    }
    // Later connections made by the util land in the test schema through the currentSchema URL
    // parameter.
    props.setProperty("hibernate.connection.url", url + "?currentSchema=" + SCHEMA);

    File scripts = new File(folder.getRoot(), "scripts/metastore/upgrade");
    // The MySQL scripts are empty, so running them would create no tables and the count of 2 would
    // not be reached.
    write(new File(scripts, "mysql/hive-schema-0.9.0.mysql.sql"), "");
    write(new File(scripts, "mysql/hive-schema-0.10.0.mysql.sql"), "");
    write(new File(scripts, "postgres/hive-schema-0.9.0.postgres.sql"), "CREATE TABLE \"DBS\" (\"DB_ID\" BIGINT);");
    // The 0.10.0 script creates two tables and the 0.9.0 script creates one. Compared as plain
    // strings, "0.9.0" would sort after "0.10.0", so the count of 2 shows the newer version was
    // picked by its numbers.
    write(new File(scripts, "postgres/hive-schema-0.10.0.postgres.sql"),
        "CREATE TABLE \"DBS\" (\"DB_ID\" BIGINT);\nCREATE TABLE \"SKEWED_VALUES\" (\"SD_ID_OID\" BIGINT);");
    HiveMetastoreDbUtil util = new HiveMetastoreDbUtil(new DbConnectionContext(props),
        folder.newFolder("alternate").getPath(), folder.getRoot().getPath());

    util.createTables();
    // The second call must leave the tables as they are. Otherwise the count or the expected
    // output would change.
    util.createTables();
    assertEquals("2", printed(util, true));
    assertEquals("10", printed(util, false));
  }

  private static void write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(text, file, Charsets.UTF_8);
  }

  /**
   * Standard output is swapped for a buffer only while the report runs and is restored in finally,
   * even if the report throws. The captured text is trimmed before it is compared.
   */
  private static String printed(HiveMetastoreDbUtil util, boolean tableCount) {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      if (tableCount) {
        util.printTableCount();
      } else {
        util.printSchemaVersion();
      }
    } finally {
      System.setOut(out);
    }
    return buffer.toString().trim();
  }
}
