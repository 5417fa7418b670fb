package com.wellerix.enterprise.util;

import com.wellerix.enterprise.dbutil.DbSqlStatement;
import com.wellerix.enterprise.dbutil.DbSqlStatement.DbStatement;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.wellerix.enterprise.dbutil.HsqlStatement;
import com.wellerix.enterprise.dbutil.MySqlStatement;
import com.wellerix.enterprise.dbutil.OracleStatement;
import com.wellerix.enterprise.dbutil.PostgresqlStatement;
import com.wellerix.enterprise.dbutil.SchemaVersionInfo;
import com.wellerix.enterprise.dbutil.SqlScriptRunner;
import com.wellerix.enterprise.dbutil.SqlScriptRunnerFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.Cache;
import javax.persistence.EntityGraph;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.persistence.PersistenceUnitUtil;
import javax.persistence.Query;
import javax.persistence.SynchronizationType;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.metamodel.Metamodel;

import org.hibernate.SessionFactory;
import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper wrapper class that recreates the schema whenever a new persistence unit is
 * requested and truncates all tables on every EntityManagerFactory request. Since
 * the factory is kept static, EMF creation needs to be guarded against concurrency
 * issues. As for cleanup, the EMF is closed when another persistence unit is requested
 * or on JVM shutdown.
 *
 * Usage: in your base class' @BeforeClass method, or wherever you intantiate
 * your tests, call {@code EntityManagerFactoryHelper.createEntityManagerFactory(persistenceContext, properties)}
 * to do all initialization for your EMF.
 *
 * WARNING: this class is supposed to be used only for testing. While properties
 * are ignored on EMF hit (i.e. reuse and non-clean EMF), a likely cause of error
 * will be using different properties to create EMFs in the same JVM, thus manifesting
 * different behavior between environments (Oracle vs. others), or between local testing vs.
 * CI testing. Re-using properties in a test class will guarantee that the same
 * EMF is used for all test cases.
 *
 */

public class EntityManagerFactoryHelper implements EntityManagerFactory {
  public static final Logger LOG = LoggerFactory.getLogger(EntityManagerFactoryHelper.class);

  private final Map<DbType, DbSqlStatement> dbCommands;
  private final EntityManagerFactory emf;
  private final DbType dbType;

  private static EntityManagerFactory singleton;
  private static String persistenceUnit;

  /**
   * Get an instance of the EntityManagerFactory. Performance hit for creating and initializing
   * DB connection is heavy, optimization is desired to only call this method sparingly, i.e.
   * once per application instance run. Invocations after the first one are =NOT= idempotent.
   */
  public static synchronized EntityManagerFactory createEntityManagerFactory(String persistenceContext) {
    return createEntityManagerFactory(persistenceContext, Maps.<String, String>newHashMap());
  }

  public static synchronized EntityManagerFactory createEntityManagerFactory(
      String persistenceContext, Map<String, String> properties) {

    // The factory is rebuilt only for a different persistence unit. On reuse, properties are
    // ignored, but the tables are still truncated on every call.
    if (singleton == null || !persistenceContext.equals(persistenceUnit)) {
      setupSingleton(persistenceContext, properties);
    }

    LOG.info("Truncating tables for " + persistenceContext);
    cleanDatabase();

    LOG.info("EMF ready for " + persistenceContext);
    return singleton;
  }

  public static void cleanDatabase() {
    DbType dbType = DbType.getDatabaseType(singleton);
    // The cast holds because setupSingleton only stores a helper instance once construction
    // succeeds. Calling this before any createEntityManagerFactory call leaves singleton null and
    // fails.
    EntityManagerFactoryHelper emfHelper = (EntityManagerFactoryHelper) singleton;
    DbSqlStatement dbCommands = emfHelper.dbCommands.get(dbType);

    emfHelper.executeCommands(dbCommands.disableConstraints());
    Collection<DbStatement> commands = dbCommands.getTruncateCommands();
    try {
      // Truncates may fail because of the order between dependent tables even with constraints
      // disabled. Repeating the passes lets earlier deletes unblock later ones.
      while (true) {
        int before = commands.size();
        commands = emfHelper.executeCommandsReturningRetries(commands);
        if (commands.isEmpty()) {
          break;
        }
        // Each pass retries only the truncates that hit a constraint violation. If a pass does not
        // shrink the list, the next pass cannot either, so loop ends with an error instead of
        // spinning forever. Example: 5 statements, then 2 left, then 2 left again stops the loop.
        if (before <= commands.size()) {
          throw new RuntimeException("Could not clean up database. Check logs for possible ConstraintViolationException/SQLException.");
        }
      }
    } finally {
      // Constraints are re-enabled even when the loop throws, so a failed cleanup does not leave
      // the database without constraints for later tests.
      emfHelper.executeCommands(dbCommands.enableConstraints());
    }
  }

  private static void setupSingleton(String persistenceContext, Map<String, String> properties) {
    if (singleton != null) {
      LOG.info("Closing EMF for " + persistenceUnit);
      singleton.close();
    }

    LOG.info("Setting up EMF for " + persistenceContext);
    persistenceUnit = persistenceContext;
    singleton = Persistence.createEntityManagerFactory(persistenceContext, properties);
    try {
      LOG.info("Re-initializing DB (drop-create) for " + persistenceUnit);
      // The plain factory is assigned first because the constructor reads the static singleton to
      // detect the database type. On failure, that plain factory is closed and the static state is
      // reset, so the next call starts over.
      singleton = new EntityManagerFactoryHelper(singleton, properties);
    } catch (RuntimeException e) {
      // Something went wrong during initialization, so close the EMF & abort.
      singleton.close();
      singleton = null;
      persistenceUnit = null;
      throw e;
    }
    // A hook is added every time a unit is set up. Each hook closes whatever singleton holds when
    // the JVM exits, not the factory current at registration.
    Runtime.getRuntime().addShutdownHook(new Thread(null, new Runnable() {
      @Override
      public void run() {
        try {
          // Also drops the tables
          singleton.close();
        } catch (Throwable e) {
          // Log, but nothing to do about it at this point
          LOG.error("Unexptected exception while dropping tables.", e);
        }
      }
    }, "EntityManagerFactoryHelperShutdownHook"));
  }

  private EntityManagerFactoryHelper(EntityManagerFactory emf, Map<String, String> properties) {
    this.emf = emf;
    // This reads the static singleton, which at this point is the wrapped factory just assigned in
    // setupSingleton.
    this.dbType = DbType.getDatabaseType(singleton);

    dbCommands = initializeCommands();
    // Leftover objects are cleaned up before the schema is created, so a run that ended without
    // dropping them does not break DDL.
    executeCommands(dbCommands.get(dbType).getCleanupCommands());

    // If schemaVersionTable is not set, then create simple DDL/DML for tests
    // else rely on DbUtil to upgrade the schema.
    String schemaTable = properties.get("com.wellerix.testPersistence.schemaVersionTable");
    // With no schema version table property, the per-database create scripts run. Otherwise the
    // versioned upgrade path builds the schema.
    if (schemaTable == null) {
      runDdl();
    } else {
      runSchemaUpgrade(schemaTable);
    }
  }

  private Map<DbType, DbSqlStatement> initializeCommands() {
    String schemaPath = DbUtil.getSchemaPath(emf,
        "schemaPath");
    LOG.info("Initializing db commands from schemaPath: " + schemaPath);
    Map<DbType, DbSqlStatement> dbCommands = Maps.newEnumMap(DbType.class);
    dbCommands.put(DbType.HSQL, new HsqlStatement(emf, schemaPath));
    dbCommands.put(DbType.MYSQL, new MySqlStatement(emf, schemaPath));
    dbCommands.put(DbType.POSTGRESQL, new PostgresqlStatement(emf, schemaPath));
    dbCommands.put(DbType.ORACLE, new OracleStatement(emf, schemaPath));
    // Every supported database type gets a statement set. Other types return null from the map and
    // fail on use.
    return ImmutableMap.copyOf(dbCommands);
  }

  private void runDdl() {
    Iterable<String> files = dbCommands.get(dbType).getCreateCommands();
    SqlScriptRunner scriptRunner = SqlScriptRunnerFactory
        .getSqlScriptRunner(DbUtil.getDbConnectionContext(emf), files);
    scriptRunner.run();
  }

  private void runSchemaUpgrade(String schemaTable) {
    // The schema upgrade is skipped for HSQL.
    if (dbType == DbType.HSQL) {
      return;
    }
    try {
      DbUtil.upgradeSchemaInternal(emf, SchemaVersionInfo.builder().add(schemaTable).build(),
          dbCommands.get(dbType).getSchemaPath(), "");
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public EntityManager createEntityManager() {
    return emf.createEntityManager();
  }

  @Override
  public EntityManager createEntityManager(Map map) {
    return emf.createEntityManager(map);
  }

  @Override
  public EntityManager createEntityManager(SynchronizationType synchronizationType) {
    return emf.createEntityManager(synchronizationType);
  }

  @Override
  public EntityManager createEntityManager(SynchronizationType synchronizationType, Map map) {
    return emf.createEntityManager(synchronizationType, map);
  }

  @Override
  public CriteriaBuilder getCriteriaBuilder() {
    return emf.getCriteriaBuilder();
  }

  @Override
  public Metamodel getMetamodel() {
    return emf.getMetamodel();
  }

  @Override
  public boolean isOpen() {
    return emf.isOpen();
  }

  @Override
  public void close() {
    // Closing drops the tables before the factory closes, because the drop statements need a
    // working factory to run.
    executeCommands(dbCommands.get(dbType).getDropCommands());
    emf.close();
  }

  /**
   * All statements run in one transaction. The first failure rolls back the whole batch and is
   * rethrown.
   */
  private void executeCommands(Iterable<DbStatement> sqlList) {
    EntityManager em = emf.createEntityManager();
    try {
      em.getTransaction().begin();
      for (DbStatement sql : sqlList) {
        sql.execute(em);
      }
      em.getTransaction().commit();
    } catch (RuntimeException ex) {
      EntityTransaction etx = em.getTransaction();
      if (etx != null && etx.isActive()) {
        etx.rollback();
      }
      throw ex;
    } finally {
      em.close();
    }
  }

  /**
   * Each statement runs in its own transaction, so one failure does not undo the others. A failure
   * caused by a constraint violation anywhere in the cause chain queues the statement for another
   * pass. Any other failure is rethrown and stops the remaining statements.
   */
  private Collection<DbStatement> executeCommandsReturningRetries(
      Collection<DbStatement> sqlList) {
    List<DbStatement> result = Lists.newArrayList();
    for (DbStatement sql : sqlList) {
      EntityManager em = emf.createEntityManager();
      try {
        em.getTransaction().begin();
        sql.execute(em);
        em.getTransaction().commit();
      } catch (RuntimeException e) {
        EntityTransaction etx = em.getTransaction();
        if (etx != null && etx.isActive()) {
          etx.rollback();
        }
        boolean keepGoing = false;
        for (Throwable t : Throwables.getCausalChain(e)) {
          if (t instanceof ConstraintViolationException) {
            LOG.info(String.format(
                "ConstraintViolationException occured executing %s. " +
                    "Might get cleared up in next try.", sql.getSql()), e);
            result.add(sql);
            keepGoing = true;
            break;
          }
        }
        if (!keepGoing) {
          throw e;
        }
      } finally {
        em.close();
      }
    }
    return result;
  }

  @Override
  public Map<String, Object> getProperties() {
    return emf.getProperties();
  }

  @Override
  public Cache getCache() {
    return emf.getCache();
  }

  @Override
  public PersistenceUnitUtil getPersistenceUnitUtil() {
    return emf.getPersistenceUnitUtil();
  }

  @Override
  public void addNamedQuery(String s, Query query) {
    emf.addNamedQuery(s, query);
  }

  @Override
  public <T> T unwrap(Class<T> klass) {
    return emf.unwrap(klass);
  }

  @Override
  public <T> void addNamedEntityGraph(String s, EntityGraph<T> entityGraph) {
    emf.addNamedEntityGraph(s, entityGraph);
  }

  @VisibleForTesting
  public SessionFactory getHibernateEmf() {
    // This cast only succeeds when the wrapped factory also implements SessionFactory.
    return (SessionFactory) this.emf;
  }

}
