/*
 * Tests DbUtil schema upgrades against the test database from DbCommonBaseTest: numbered scripts
 * in a temporary directory are applied over three runs, then the table contents and the version
 * tables named by a SchemaVersionInfo are checked.
 */
package com.wellerix.enterprise.dbutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Range;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.Test;

public class TestDbUtil extends DbCommonBaseTest {

  /** Each numbered step runs once, in order, and its version is recorded in its table. */
  @Test
  public void testUpgradeSchema() throws Exception {
    // Databases whose handler reports no schema-version support, such as HSQL, skip the test.
    if (!DbType.getDatabaseType(emf).getDbHandler().supportsSchemaVersions()) {
      return;
    }
    File dir = Files.createTempDirectory("schema").toFile();
    try {
      write(dir, "0010_create.sql", "CREATE TABLE UPGRADE_T (A INTEGER);\n");
      write(dir, "0020_insert.sql", "-- one row\nINSERT INTO UPGRADE_T (A) VALUES (20);\n");
      // Versions below 15 go to OLD_SCHEMA_VERSION and 15 upward to NEW_SCHEMA_VERSION; the
      // assertions expect 10 in the old table and only the latest, 30, in the new one.
      SchemaVersionInfo info = SchemaVersionInfo.builder()
          .add(Range.closedOpen(0, 15), "OLD_SCHEMA_VERSION")
          .add(Range.atLeast(15), "NEW_SCHEMA_VERSION")
          .build();
      DbUtil.upgradeSchemaInternal(emf, info, dir.getPath(), "");
      // A second run finds nothing newer to do.
      DbUtil.upgradeSchemaInternal(emf, info, dir.getPath(), "");
      // This third run must apply only 0030; running 0020 again would make the rows [20, 20, 30].
      write(dir, "0030_insert.sql", "INSERT INTO UPGRADE_T (A) VALUES (30);\n");
      DbUtil.upgradeSchemaInternal(emf, info, dir.getPath(), "");

      // The lower-case name is expected to find the upper-case UPGRADE_T.
      assertTrue(DbUtil.tableExists(emf, "upgrade_t"));
      assertFalse(DbUtil.tableExists(emf, "no_such_table"));
      assertEquals("[20, 30]", query("SELECT A FROM UPGRADE_T ORDER BY A").toString());
      assertEquals("[10]", query("SELECT VERSION FROM OLD_SCHEMA_VERSION").toString());
      assertEquals("[30]", query("SELECT VERSION FROM NEW_SCHEMA_VERSION").toString());
    } finally {
      // Files are deleted first because File.delete on a directory fails while it still has
      // entries.
      for (File f : dir.listFiles()) {
        f.delete();
      }
      dir.delete();
    }
  }

  private static void write(File dir, String name, String sql) throws Exception {
    Files.write(new File(dir, name).toPath(), sql.getBytes(StandardCharsets.UTF_8));
  }

  private List<?> query(String sql) {
    EntityManager em = emf.createEntityManager();
    try {
      return em.createNativeQuery(sql).getResultList();
    } finally {
      em.close();
    }
  }
}
