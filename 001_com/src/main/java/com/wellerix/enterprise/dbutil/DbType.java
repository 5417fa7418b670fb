package com.wellerix.enterprise.dbutil;

import com.google.common.base.Preconditions;

import javax.persistence.EntityManagerFactory;

import org.hibernate.dialect.MySQL5InnoDBDialect;
import org.hibernate.dialect.Oracle10gDialect;
import org.hibernate.dialect.PostgreSQLDialect;

/**
 * The databases the stores run on: their Hibernate dialect, JDBC driver, the value that names
 * them in database properties files, and their {@link DatabaseHandler}.
 */
public enum DbType {
  /**
   * Each dialect name must be unique, since getDatabaseType returns the first constant that
   * matches.
   */
  HSQL(CascadeDeleteHSQLDialect.class.getName(), "org.hsqldb.jdbc.JDBCDriver", "HSQLDB", "mem",
      new HSqlHandler()),
  MYSQL(MySQL5InnoDBDialect.class.getName(), "com.mysql.jdbc.Driver", "MySQL", "mysql",
      new MySqlHandler()),
  POSTGRESQL(PostgreSQLDialect.class.getName(), "org.postgresql.Driver", "PostgreSQL",
      "postgresql", new PostgresqlHandler()),
  ORACLE(Oracle10gDialect.class.getName(), "oracle.jdbc.OracleDriver", "Oracle", "oracle",
      new OracleHandler()),
  /**
   * Derby has a dialect and driver but no handler: getDbHandler throws for it and it cannot be
   * partitioned.
   */
  DERBY("org.hibernate.dialect.DerbyTenSevenDialect", "org.apache.derby.jdbc.EmbeddedDriver",
      "Derby", "derby", null);

  /** The persistence unit property that names the dialect. */
  public static final String DIALECT_PROPERTY = "hibernate.dialect";

  private final String dialect;
  private final String jdbcDriver;
  private final String displayName;
  private final String dbPropertiesValue;
  private final DatabaseHandler dbHandler;

  DbType(String dialect, String jdbcDriver, String displayName, String dbPropertiesValue,
      DatabaseHandler dbHandler) {
    this.dialect = dialect;
    this.jdbcDriver = jdbcDriver;
    this.displayName = displayName;
    this.dbPropertiesValue = dbPropertiesValue;
    this.dbHandler = dbHandler;
  }

  /** The type of the database behind the factory, from its {@code hibernate.dialect}. */
  public static DbType getDatabaseType(EntityManagerFactory emf) {
    Preconditions.checkNotNull(emf);
    Object dialect = emf.getProperties().get(DIALECT_PROPERTY);
    Preconditions.checkArgument(dialect != null, "No %s set", DIALECT_PROPERTY);
    return getDatabaseType(dialect.toString());
  }

  /** The type whose dialect is the given class name. */
  public static DbType getDatabaseType(String dialectClassName) {
    for (DbType type : values()) {
      // The class name must match exactly; a subclass of one of these dialects, or plain
      // HSQLDialect, is unknown.
      if (type.dialect.equals(dialectClassName)) {
        return type;
      }
    }
    throw new IllegalArgumentException("Unknown dialect: " + dialectClassName);
  }

  /** The type named by a database properties file ("mysql", "postgresql", "oracle", "mem"). */
  public static DbType getDbTypeFromPropertyValue(String value) {
    for (DbType type : values()) {
      // Case and surrounding spaces are ignored, e.g. " MySQL " gives MYSQL; null is read as
      // "null" and fails.
      if (type.dbPropertiesValue.equalsIgnoreCase(String.valueOf(value).trim())) {
        return type;
      }
    }
    throw new IllegalArgumentException("Unknown database type: " + value);
  }

  /** Whether the database can hold a table's data in one table per time slice. */
  public static boolean canHandlePartitioning(DbType type) {
    // HSQL and Derby hold each table's data in one table.
    return type == MYSQL || type == POSTGRESQL || type == ORACLE;
  }

  public boolean isOracle() {
    return this == ORACLE;
  }

  public boolean isMySQL() {
    return this == MYSQL;
  }

  public boolean isPostgreSQL() {
    return this == POSTGRESQL;
  }

  public boolean isHSQL() {
    return this == HSQL;
  }

  public String getDialect() {
    return dialect;
  }

  public String getJdbcDriver() {
    return jdbcDriver;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getDbPropertiesValue() {
    return dbPropertiesValue;
  }

  public DatabaseHandler getDbHandler() {
    // Checked on use rather than in the constructor, so DERBY can still give its dialect and
    // driver.
    if (dbHandler == null) {
      throw new UnsupportedOperationException("No handler for " + displayName);
    }
    return dbHandler;
  }
}
