package com.wellerix.cmon;

import com.wellerix.enterprise.dbutil.DatabaseManager;

import javax.persistence.EntityManagerFactory;

/**
 * The daemon's view of the database: which table each of its mapped entity classes has.
 */
public class FhDatabaseManager {
  /**
   * Created eagerly when the class loads, so getSingleton never returns null.
   */
  private static final FhDatabaseManager SINGLETON = new FhDatabaseManager();

  private FhDatabaseManager() {
  }

  public static FhDatabaseManager getSingleton() {
    return SINGLETON;
  }

  /**
   * Learns the tables of the test factory. The table names are read from the Hibernate factory,
   * which is the unwrapped one when {@code emf} is a test wrapper.
   */
  public synchronized void initializeForTesting(EntityManagerFactory emf,
      EntityManagerFactory hibernateEmf) {
    // Only the Hibernate factory is passed on. The method is synchronized, so calls on the
    // singleton run one at a time.
    DatabaseManager.initialize(hibernateEmf);
  }

  /** The table of the entity class, or null when it is not mapped. */
  public static String classToTable(Class<?> clazz) {
    return DatabaseManager.classToTable(clazz);
  }
}
