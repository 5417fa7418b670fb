/*
 * Owns the process-wide entity manager factory and hands out entity managers and merge helpers to
 * the rest of the application. initialize must run first: it opens the on-disk persistence unit,
 * upgrades the schema, passes the factory to the shared dbutil manager, records whether the
 * dialect is MySQL, and creates indices. initializeForTesting opens a different unit and does none
 * of the other steps, so isUsingMySQL stays false. Callers reach the instance through
 * getSingleton().
 */
package com.wellerix.cmon;

import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.wellerix.enterprise.dbutil.SchemaVersionInfo;
import com.google.common.base.Preconditions;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.FlushModeType;
import javax.persistence.Persistence;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the persistence layer and exposes methods for working with
 * entity managers.
 */
public class DatabaseManager {
  /**
   * We use this value to determine VARCHAR creation.
   */
  public final static int STRING_COLUMN_SIZE = 255;

  /**
   * Index creation messages, including failures, are logged at info level.
   */
  protected static final Logger LOG = LoggerFactory
      .getLogger(DatabaseManager.class);
  
  /**
   * Static, so DBContextQueryConstructor can read it without the singleton; it is set only by
   * initialize.
   */
  private static boolean isUsingMySQL = false;

  public static DatabaseManager getSingleton() {
    return _singleton;
  }

  /**
   * Steps run in order: the factory must exist before the upgrade, and indices are created after
   * the shared dbutil manager has been given the factory.
   */
  public void initialize() {
    Map<String,String> hibernateConfig =
        CMONConfiguration.getSingleton().getHibernateConfig();
    diskEmf = Persistence.createEntityManagerFactory("OnDiskDB",
        hibernateConfig);
    try {
      DbUtil.upgradeSchema(diskEmf, SchemaVersionInfo.builder().add("CMON_SCHEMA_VERSION").build(),
          "schemaPath", "");
    } catch (SQLException e) {
      throw new PersistenceException("Could not upgrade the database schema", e);
    }
    com.wellerix.enterprise.dbutil.DatabaseManager.initialize(diskEmf);
    // MySQL detection looks at the last dotted part of hibernate.dialect, upper-cased, so
    // org.hibernate.dialect.MySQL5Dialect gives MYSQL5DIALECT and sets the flag.
    String dialect = hibernateConfig.get("hibernate.dialect");
    if (dialect != null) {
      String[] dialectPath = dialect.split("\\.");
      if (dialectPath.length > 0) {
        String dialectClass = dialectPath[dialectPath.length-1].toUpperCase();
        isUsingMySQL = dialectClass.startsWith("MYSQL");
      }
    }
    initialiseIndices();
  }

  public void initializeForTesting() {
    diskEmf = Persistence.createEntityManagerFactory("TestingHSQLDB");
  }
  
  /**
   * Returns true if the underlying database is MySQL; false otherwise. 
   */
  public static boolean isUsingMySQL() {
    return isUsingMySQL;
  }
  
  /**
   * Runs one DDL statement in its own transaction; a PersistenceException is rolled back and
   * logged, so an index that already exists does not abort startup.
   */
  protected void initialiseIndex(EntityManager em, String queryString) {
    try {
      em.getTransaction().begin();
      Query q = em.createNativeQuery(queryString);
      q.executeUpdate();
      em.getTransaction().commit();
      LOG.info("Created index: " + queryString);
    } catch (PersistenceException ex) {
      LOG.info("Index initialisation failed (not a problem if index already existed)");
      em.getTransaction().rollback();
    }
  }

  /**
   * Reuses one entity manager for every statement; each index is tried separately, so one failure
   * does not stop the rest.
   */
  protected void initialiseIndices() {
    Preconditions.checkNotNull(diskEmf, "DatabaseManager not initialised");
    LOG.info("Creating indices");
    EntityManager em = getSingleton().createEntityManager();

    for (String table : Arrays.asList("Attempt$AttemptTimeSeries",
        "Attempt$AttemptStat", "Host$HostTimeSeries", "Host$HostStat",
        "Activity$ActivityTimeSeries", "Activity$ActivityStat",
        "Cluster$ClusterTimeSeries", "Cluster$ClusterStat")) {
      String indx = "CREATE INDEX CONTEXTKEY ON " + table + "(contextKey)";
      initialiseIndex(em, indx);
    }

    {
      String indx = "CREATE INDEX attemptidx ON Attempt(activityId)";
      initialiseIndex(em, indx);
    }

    for (String table : Arrays.asList("Attempt$AttemptTimeSeries",
        "Activity$ActivityTimeSeries", "Host$HostTimeSeries",
        "Cluster$ClusterTimeSeries")) {
      String indx =
          "CREATE INDEX METRICIDANDCONTEXTKEY ON " + table
              + " (contextKey, metricId)";
      initialiseIndex(em, indx);

      String tsindx = "CREATE INDEX TIMESTAMP ON " + table + " (timestamp)";
      initialiseIndex(em, tsindx);
    }

    for (String table : Arrays.asList("Attempt$AttemptStat",
        "Activity$ActivityStat")) {
      String indx =
          "CREATE INDEX METRIC_ID_VAL_STRING ON " + table
              + "(metricId, valString)";
      initialiseIndex(em, indx);
    }

    initialiseIndex(em,
        "CREATE INDEX CTXKEY_METRIC_ID_VAL_LONG ON Attempt$AttemptStat(contextKey, metricId, valLong)");

    LOG.info("Finished creating indices");
  }

  final static DatabaseManager _singleton = new DatabaseManager();
  /**
   * Null until initialize or initializeForTesting sets it.
   */
  EntityManagerFactory diskEmf = null;

  /**
   * Opens a fresh entity manager straight from the factory, without the commit flush mode or the
   * initialisation check that createEntityManager applies.
   */
  public synchronized <T> T find(Class<T> klass, Object key) {
    EntityManagerFactory emf = diskEmf;
    EntityManager em = emf.createEntityManager();
    return em.find(klass, key);
  }

  /**
   * Uses a manager created just for this merge and closes it afterwards.
   */
  public synchronized void mergeInTransaction(Object entity) {
    EntityManager em = createEntityManager();
    mergeInTransaction(em, entity);
    em.close();
  }

  /**
   * Flushes before commit so the merge is written inside the transaction; the returned object is
   * the managed copy from merge, not the argument.
   */
  public synchronized <T> T mergeInTransaction(EntityManager em, T entity) {
    em.getTransaction().begin();
    Object ret = em.merge(entity);
    em.flush();
    em.getTransaction().commit();
    return (T)ret;
  }

  /** The factory of the database that initialize opened, or null before. */
  public EntityManagerFactory getEntityManagerFactory() {
    return diskEmf;
  }

  /**
   * Create an EntityManger with the SQL persistence context.
   * 
   * @return An EntityManager instance
   */
  public EntityManager createEntityManager() {
    Preconditions.checkNotNull(diskEmf, "DatabaseManager not initialised");
    EntityManager em = diskEmf.createEntityManager();
    // COMMIT flush mode defers writes until commit, instead of flushing before each query.
    em.setFlushMode(FlushModeType.COMMIT);
    return em;
  }

}
