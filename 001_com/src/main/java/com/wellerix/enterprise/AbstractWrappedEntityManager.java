package com.wellerix.enterprise;

import com.google.common.base.Preconditions;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the standard entity manager, with an interface
 * that's better for inheritance.
 * This class has conventions in place for opening and closing transactions, i.e.,
 * the begin/close methods. Closing rolls back any transaction that is still
 * active, so transactions managed by this class are always completed.
 */
public class AbstractWrappedEntityManager {

  private static Logger LOG = LoggerFactory.getLogger(AbstractWrappedEntityManager.class);

  protected final EntityManagerFactory emf;
  protected EntityManager em;
  protected EntityTransaction entityTransaction;

  /**
   * Opens and begins a new session with the database.
   */
  public void begin() {
    LOG.debug("Beginning " + this);
    // A second begin without close fails here rather than leaking the first EntityManager.
    Preconditions.checkState(em == null, "EntityManager already open.");
    // The transaction field is never cleared by close, so an instance can be begun only once; a
    // later begin fails on this check.
    Preconditions.checkState(entityTransaction == null, "EntityManager was already opened or used.");
    em = emf.createEntityManager();
    entityTransaction = em.getTransaction();

    entityTransaction.begin();
  }

  /**
   * Opens and begins a transaction that is marked rollback-only and
   * flushes only on commit, so changes made to entities in it are
   * never written to the database.
   */
  public void beginForRollbackAndReadonly() {
    LOG.debug("Beginning readonly " + this);
    Preconditions.checkState(em == null, "EntityManager already open.");
    Preconditions.checkState(entityTransaction == null, "EntityManager was already opened or used.");
    em = emf.createEntityManager();
    // With COMMIT flush mode queries do not push pending changes to the database first, and since
    // the transaction can never commit, nothing is written.
    em.setFlushMode(FlushModeType.COMMIT);
    entityTransaction = em.getTransaction();

    entityTransaction.begin();
    // Marking rollback-only right after begin makes commit fail its precondition and lets close
    // roll back without the warning.
    entityTransaction.setRollbackOnly();
  }

  /**
   * Check if the entity manager is open
   */
  public boolean isOpen() {
    return em != null && em.isOpen();
  }

  /**
   * Commits the current session, persisting any changes made in the session.
   */
  public void commit() {
    LOG.debug("Committing " + this);
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    // Checked here so a read-only session fails with a clear message instead of at the provider.
    Preconditions.checkState(!entityTransaction.getRollbackOnly(), "Cannot commit in rollback only mode.");
    entityTransaction.commit();
  }

  /** return the current rollback only state */
  public boolean getRollbackOnly() {
    // Throws NullPointerException if begin was never called.
    return entityTransaction.getRollbackOnly();
  }

  /**
   * Rollsback the current session, persisting nothing.
   */
  public void rollback() {
    Preconditions.checkNotNull(entityTransaction);
    // Rolling back an inactive transaction is skipped, so calling this after commit or a prior
    // rollback is a no-op.
    if(entityTransaction.isActive()) {
      LOG.debug("Rolling back " + this);
      entityTransaction.rollback();
    }
  }

  /**
   * Rollsback transaction if necessary and closes the session.
   */
  public void close() {
    LOG.debug("Closing " + this);
    try {
      try {
        // Only an active transaction is rolled back; after commit there is nothing left to undo.
        if (entityTransaction != null && entityTransaction.isActive()) {
          if (!entityTransaction.getRollbackOnly()) {
            // A plain rollback at close usually means the caller forgot to commit; the unthrown
            // exception records where close was called from.
            LOG.warn("Rolling back transaction that wasn't marked for rollback-only.", new Exception("Non-thrown exception for stack trace."));
          }
          entityTransaction.rollback();
        }
      } finally {
        // The nested finally closes the EntityManager even when rollback throws, and the outer
        // finally clears it even when this check or close throws.
        Preconditions.checkNotNull(em, "EntityManager expected. Perhaps manager wasn't opened?");
        em.close();
      }
    } finally {
      // Clearing em makes isOpen false, but begin still fails because entityTransaction stays set.
      em = null;
    }
  }

  public AbstractWrappedEntityManager(EntityManagerFactory emf) {
    this.emf = emf;
  }

  /**
   * Retrieves a list of all entities of the specified type.
   * @param type The type whose instances are to be returned
   * @return All instances of that type
   */
  public <T> List<T> findAllEntities(Class<T> type) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    TypedQuery<T> entityQuery
        = em.createQuery("SELECT s FROM " + type.getName() + " s", type);
    return entityQuery.getResultList();
  }

  /**
   * Creates a database query from a native string
   * @param sqlString The SQL to run
   * @return Query The resulting query object
   */
  public javax.persistence.Query createNativeQuery(String sqlString) {
    return em.createNativeQuery(sqlString);
  }

  /**
   * Sets a given query to be cacheable, as hinted to the underlying entity manager.
   * See javax.persistence.Query documentation for more.
   * @param query A query object, constructed previously by this entity manager.
   */
  protected static void setQueryCacheable(javax.persistence.Query query) {
    // This hint is read by Hibernate; other providers may ignore it.
    query.setHint("org.hibernate.cacheable", true);
  }

  /**
   * Sets the cache region to use for the specified query, as hinted to the underlying
   * entity manager. See javax.persistence.Query documentation for more.
   * @param query A query object, constructed by this entity manager
   * @param regionName region name to be used
   */
  protected void setQueryCacheRegion(javax.persistence.Query query, String regionName) {
    query.setHint("org.hibernate.cacheRegion", regionName);
  }

}
