/*
 * Tests that each DbType's DatabaseHandler turns parsed ORMProperties into Hibernate settings.
 * Each test builds properties for one DbType, asks that type for its handler, and lets
 * setupHibernateConfig fill an empty map. It then checks five keys: dialect, driver class,
 * connection URL, username and password. The expected URLs show the per-database formats built
 * from the same host and database name.
 */
package com.wellerix.enterprise.util;

import com.wellerix.enterprise.ORMProperties;
import com.wellerix.enterprise.dbutil.DatabaseHandler;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseHandlerTest {

  private static final Logger LOG = LoggerFactory.getLogger(DatabaseHandlerTest.class);

  @Test
  public void testGetOracleHandler() {
    ORMProperties ormProperties = getOrmProperties(DbType.ORACLE);
    // The handler writes into this caller-supplied map, so it starts empty and only the handler's
    // entries end up in it.
    Map<String, String> configs = Maps.newHashMap();
    DatabaseHandler hsql = DbType.ORACLE.getDbHandler();
    hsql.setupHibernateConfig(configs, ormProperties);

    Assert.assertEquals(configs.get("hibernate.dialect"), DbType.ORACLE.getDialect());
    Assert.assertEquals(configs.get("hibernate.connection.driver_class"),
        DbType.ORACLE.getJdbcDriver());
    // The Oracle form puts @// before the host, then a slash and the database name.
    Assert.assertEquals(configs.get("hibernate.connection.url"), "jdbc:oracle:thin:@//test/foo");
    Assert.assertEquals(configs.get("hibernate.connection.username"), "fred");
    Assert.assertEquals(configs.get("hibernate.connection.password"), "moon");
  }

  @Test
  public void testGetMySQLHandler() {
    ORMProperties ormProperties = getOrmProperties(DbType.MYSQL);
    Map<String, String> configs = Maps.newHashMap();
    DatabaseHandler hsql = DbType.MYSQL.getDbHandler();
    hsql.setupHibernateConfig(configs, ormProperties);

    Assert.assertEquals(configs.get("hibernate.dialect"), DbType.MYSQL.getDialect());
    Assert.assertEquals(configs.get("hibernate.connection.driver_class"),
        DbType.MYSQL.getJdbcDriver());
    // For MySQL the handler appends useUnicode and UTF-8 characterEncoding query parameters to the
    // URL.
    Assert.assertEquals(configs.get("hibernate.connection.url"), "jdbc:mysql://test/foo?useUnicode=true&characterEncoding=UTF-8");
    Assert.assertEquals(configs.get("hibernate.connection.username"), "fred");
    Assert.assertEquals(configs.get("hibernate.connection.password"), "moon");
  }

  @Test
  public void testGetPostgresqlHandler() {
    ORMProperties ormProperties = getOrmProperties(DbType.POSTGRESQL);
    Map<String, String> configs = Maps.newHashMap();
    DatabaseHandler hsql = DbType.POSTGRESQL.getDbHandler();
    hsql.setupHibernateConfig(configs, ormProperties);

    Assert.assertEquals(configs.get("hibernate.dialect"), DbType.POSTGRESQL.getDialect());
    Assert.assertEquals(configs.get("hibernate.connection.driver_class"),
        DbType.POSTGRESQL.getJdbcDriver());
    Assert.assertEquals(configs.get("hibernate.connection.url"), "jdbc:postgresql://test/foo");
    Assert.assertEquals(configs.get("hibernate.connection.username"), "fred");
    Assert.assertEquals(configs.get("hibernate.connection.password"), "moon");
  }

  @Test
  public void testGetHsqlHandler() {
    ORMProperties ormProperties = getOrmProperties(DbType.HSQL);
    Map<String, String> configs = Maps.newHashMap();
    DatabaseHandler hsql = DbType.HSQL.getDbHandler();
    hsql.setupHibernateConfig(configs, ormProperties);

    Assert.assertEquals(configs.get("hibernate.dialect"), DbType.HSQL.getDialect());
    Assert.assertEquals(configs.get("hibernate.connection.driver_class"),
        DbType.HSQL.getJdbcDriver());
    // The HSQL URL is an in-memory one and uses neither the host nor the database name from the
    // properties.
    Assert.assertEquals(configs.get("hibernate.connection.url"), "jdbc:hsqldb:mem:.");
    Assert.assertEquals(configs.get("hibernate.connection.username"), "fred");
    Assert.assertEquals(configs.get("hibernate.connection.password"), "moon");
  }

  /**
   * Builds properties text whose host, name, user and password are the same for every type, so any
   * difference between the tests comes from the handler alone.
   */
  private ORMProperties getOrmProperties(DbType dbType) {
    // Keys use the "com.wellerix.cmf" prefix passed to ORMProperties; the type line uses
    // getDbPropertiesValue so the parser chooses the same DbType.
    String input = "com.wellerix.cmf.db.type=" + dbType.getDbPropertiesValue() + "\n"
        + "com.wellerix.cmf.db.host=test\n"
        + "com.wellerix.cmf.db.name=foo\n"
        + "com.wellerix.cmf.db.user=fred\n"
        + "com.wellerix.cmf.db.password=moon\n"
        + "com.wellerix.cmf.db.trace=false\n";
    // IOUtils turns the text into a stream because this ORMProperties constructor reads from an
    // InputStream.
    InputStream stream = IOUtils.toInputStream(input);
    try {
      return new ORMProperties("com.wellerix.cmf", stream);
    } catch (IOException ioe) {
      LOG.error("Unable to create ORMProperties", ioe);
      // The assertion always throws, so the test fails here with the I/O message and the null
      // below is never returned to a test.
      Assert.assertTrue(ioe.getMessage(), false);
    }
    return null;
  }
}
