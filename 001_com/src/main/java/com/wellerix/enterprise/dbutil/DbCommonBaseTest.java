package com.wellerix.enterprise.dbutil;

import com.wellerix.enterprise.util.EntityManagerFactoryHelper;

import javax.persistence.EntityManagerFactory;

import org.junit.Before;

/**
 * Base of the tests that use a database. The database is chosen with the system property
 * {@code test.db} ({@code postgresql}, the default, {@code mysql}, {@code oracle} or
 * {@code hsql}); the persistence unit of a context is {@code Testing<Db>DB.<context>}, and each
 * test starts on empty tables.
 */
public class DbCommonBaseTest {
  public static final String TEST_DB_PROPERTY = "test.db";
  static final String CONTEXT = "enterprise";

  protected EntityManagerFactory emf;

  @Before
  public void setUpEntityManagerFactory() {
    // A new factory for every test.
    emf = createEMF(CONTEXT);
  }

  public static String getDefaultPersistenceUnit(String context) {
    // Case does not matter: MySQL and mysql both give TestingMySQLDB.enterprise.
    String db = System.getProperty(TEST_DB_PROPERTY, "postgresql").toLowerCase();
    String name;
    switch (db) {
      case "hsql":
        name = "HSQL";
        break;
      case "mysql":
        name = "MySQL";
        break;
      case "oracle":
        name = "Oracle";
        break;
      case "postgresql":
        name = "PostgreSQL";
        break;
      default:
        // Any other value fails at once rather than falling back to PostgreSQL.
        throw new IllegalArgumentException("Unknown " + TEST_DB_PROPERTY + ": " + db);
    }
    return "Testing" + name + "DB." + context;
  }

  /** A query of the names of the partitions recorded in PARTITION_INFO. */
  public static String getPartitionedTablesQuery(DbType dbType) {
    return "SELECT NAME FROM PARTITION_INFO ORDER BY NAME";
  }

  /** The factory of the context's test unit, with empty tables. */
  public static EntityManagerFactory createEMF(String context) {
    EntityManagerFactory emf = EntityManagerFactoryHelper.createEntityManagerFactory(
        getDefaultPersistenceUnit(context));
    // Fills the class-to-table map that DatabaseManager.classToTable reads.
    DatabaseManager.initialize(emf);
    return emf;
  }
}
