/*
 * Tests the DbType enum. It checks each constant's is-predicates, the mapping from a Hibernate
 * dialect class name to a constant and back through getDialect, and the mapping from a short
 * property value to a constant. It also checks that an unknown name throws
 * IllegalArgumentException, that each JDBC driver name contains its vendor token, and the MySQL
 * display name.
 */
package com.wellerix.enterprise.util;

import com.wellerix.enterprise.dbutil.CascadeDeleteHSQLDialect;
import com.wellerix.enterprise.dbutil.DbType;

import org.hibernate.dialect.MySQL5InnoDBDialect;
import org.hibernate.dialect.Oracle10gDialect;
import org.hibernate.dialect.PostgreSQLDialect;
import org.junit.Assert;
import org.junit.Test;

public class DBTypeEnumTest {
  @Test
  public void testOracle() {
    DbType oracle = DbType.ORACLE;
    // Each test checks that the matching predicate is true and that the others tested are false,
    // so the predicates do not overlap.
    Assert.assertTrue(oracle.isOracle());
    Assert.assertFalse(oracle.isMySQL());
  }

  @Test
  public void testMySQL() {
    DbType mysql = DbType.MYSQL;
    Assert.assertTrue(mysql.isMySQL());
    Assert.assertFalse(mysql.isOracle());
  }

  @Test
  public void testPostgreSQL() {
    DbType postgresql = DbType.POSTGRESQL;
    Assert.assertTrue(postgresql.isPostgreSQL());
    Assert.assertFalse(postgresql.isMySQL());
    Assert.assertFalse(postgresql.isOracle());
  }

  @Test
  public void testHSQL() {
    DbType hsql = DbType.HSQL;
    Assert.assertTrue(hsql.isHSQL());
    Assert.assertFalse(hsql.isPostgreSQL());
    Assert.assertFalse(hsql.isMySQL());
    Assert.assertFalse(hsql.isOracle());
  }

  @Test
  public void testGetDBType() {
    // This is a round trip: the dialect class name gives a constant, and that constant's
    // getDialect must return the same name.
    DbType oracle = DbType.getDatabaseType(Oracle10gDialect.class.getName());
    Assert.assertEquals(oracle, DbType.ORACLE);
    Assert.assertEquals(Oracle10gDialect.class.getName(), DbType.ORACLE.getDialect());

    DbType mysql = DbType.getDatabaseType(MySQL5InnoDBDialect.class.getName());
    Assert.assertEquals(mysql, DbType.MYSQL);
    Assert.assertEquals(MySQL5InnoDBDialect.class.getName(), DbType.MYSQL.getDialect());

    DbType postgres = DbType.getDatabaseType(PostgreSQLDialect.class.getName());
    Assert.assertEquals(postgres, DbType.POSTGRESQL);
    Assert.assertEquals(PostgreSQLDialect.class.getName(), DbType.POSTGRESQL.getDialect());

    // HSQL maps to the project's CascadeDeleteHSQLDialect, not to a Hibernate dialect class.
    DbType hsql = DbType.getDatabaseType(CascadeDeleteHSQLDialect.class.getName());
    Assert.assertEquals(hsql, DbType.HSQL);
    Assert.assertEquals(CascadeDeleteHSQLDialect.class.getName(), DbType.HSQL.getDialect());

  }

  @Test(expected = IllegalArgumentException.class)
  public void testInvalidDialect() {
    // A string that matches no dialect name is expected to throw IllegalArgumentException rather
    // than return null.
    DbType.getDatabaseType("fubar");
  }

  @Test
  public void testDbPropertyConversion() {
    DbType oracle = DbType.getDbTypeFromPropertyValue("oracle");
    Assert.assertEquals(oracle, DbType.ORACLE);
    DbType mysql = DbType.getDbTypeFromPropertyValue("mysql");
    Assert.assertEquals(mysql, DbType.MYSQL);
    DbType postgres = DbType.getDbTypeFromPropertyValue("postgresql");
    Assert.assertEquals(postgres, DbType.POSTGRESQL);
    // The HSQL property value is "mem", not a name derived from the constant.
    DbType hsql = DbType.getDbTypeFromPropertyValue("mem");
    Assert.assertEquals(hsql, DbType.HSQL);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testInvalidDbPropertyValue() {
    DbType.getDatabaseType("foo");
  }

  @Test
  public void testJdbcDriver() {
    String mysqlDriver = DbType.MYSQL.getJdbcDriver();
    // Only a substring is checked, so the driver class names can vary as long as each one contains
    // the vendor token.
    Assert.assertTrue(mysqlDriver.contains("mysql"));
    String oracleDriver = DbType.ORACLE.getJdbcDriver();
    Assert.assertTrue(oracleDriver.contains("oracle"));
    String hsqlDriver = DbType.HSQL.getJdbcDriver();
    Assert.assertTrue(hsqlDriver.contains("hsql"));
    String postgresDriver = DbType.POSTGRESQL.getJdbcDriver();
    Assert.assertTrue(postgresDriver.contains("postgres"));
  }

  @Test
  public void testDisplayName() {
    Assert.assertEquals(DbType.MYSQL.getDisplayName(), "MySQL");
  }
}
