package com.wellerix.enterprise.dbutil;

import com.google.common.base.Preconditions;

import java.util.Properties;

/**
 * How to open a plain JDBC connection to a database. Read from Hibernate connection properties
 * ({@code hibernate.dialect}, {@code hibernate.connection.url}, {@code .username},
 * {@code .password}), or from database properties ({@code com.wellerix.cmf.db.type}, {@code .host},
 * {@code .name}, {@code .user}, {@code .password}).
 */
public class DbConnectionContext {
  static final String DB_PREFIX = "com.wellerix.cmf.db.";

  private final DbType dbType;
  private final String jdbcUrl;
  private final String user;
  private final String password;

  public DbConnectionContext(Properties props) {
    String url = props.getProperty("hibernate.connection.url");
    // A Hibernate URL takes precedence; the com.wellerix.cmf.db.* properties are read only when it
    // is missing.
    if (url != null) {
      String dialect = props.getProperty(DbType.DIALECT_PROPERTY);
      // The URL alone does not name the database type, so the dialect is required with it.
      Preconditions.checkArgument(dialect != null, "No %s set", DbType.DIALECT_PROPERTY);
      dbType = DbType.getDatabaseType(dialect);
      jdbcUrl = url;
      user = props.getProperty("hibernate.connection.username");
      password = props.getProperty("hibernate.connection.password");
    } else {
      // A missing type fails as "Unknown database type: null"; derby is found but has no handler,
      // so getDbHandler throws.
      dbType = DbType.getDbTypeFromPropertyValue(props.getProperty(DB_PREFIX + "type"));
      jdbcUrl = dbType.getDbHandler().getConnectionUrl(props.getProperty(DB_PREFIX + "host"),
          props.getProperty(DB_PREFIX + "name"));
      user = props.getProperty(DB_PREFIX + "user");
      password = props.getProperty(DB_PREFIX + "password");
    }
  }

  public DbType getDbType() {
    return dbType;
  }

  public String getJdbcUrl() {
    return jdbcUrl;
  }

  public String getUser() {
    return user;
  }

  public String getPassword() {
    return password;
  }
}
