/*
 * Checks, for three database types, that the helper returns the given JDBC URL unchanged and picks
 * the matching JDBC driver class and Hibernate dialect name.
 */
package com.wellerix.enterprise;

import static org.junit.Assert.assertEquals;

import com.wellerix.enterprise.dbutil.DbType;

import org.junit.Test;

public class HibernateConnectionConfigHelperTest {
  @Test
  public void testMysql() {
    // No connection is opened here; the test only compares strings, so the URL is expected back
    // exactly as it was passed in.
    HibernateConnectionConfigHelper h = new HibernateConnectionConfigHelper(DbType.MYSQL, "jdbc:mysql://foo:13/bar", false);
    assertEquals("jdbc:mysql://foo:13/bar", h.getConnectionUrl());
    assertEquals("com.mysql.jdbc.Driver", h.getDriverClass());
    assertEquals("org.hibernate.dialect.MySQL5InnoDBDialect", h.getDialect());
  }

  @Test
  public void testPostgresql() {
    HibernateConnectionConfigHelper h = new HibernateConnectionConfigHelper(DbType.POSTGRESQL, "jdbc:postgresql://foo:13/bar", false);
    assertEquals("jdbc:postgresql://foo:13/bar", h.getConnectionUrl());
    assertEquals("org.postgresql.Driver", h.getDriverClass());
    assertEquals("org.hibernate.dialect.PostgreSQLDialect", h.getDialect());
  }

  @Test
  public void testOracle() {
    // The Oracle thin-driver URL, with its @// form, is likewise expected back verbatim.
    HibernateConnectionConfigHelper h = new HibernateConnectionConfigHelper(DbType.ORACLE, "jdbc:oracle:thin:@//foo:13/bar", false);
    assertEquals("jdbc:oracle:thin:@//foo:13/bar", h.getConnectionUrl());
    assertEquals("oracle.jdbc.OracleDriver", h.getDriverClass());
    assertEquals("org.hibernate.dialect.Oracle10gDialect", h.getDialect());
  }
}
