package com.wellerix.cmon.tstore.db;

import com.wellerix.enterprise.AbstractWrappedEntityManager;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;

/**
 * An object of this class corresponds to the result set of a
 * DB query. We are representing it as an iterator because the
 * result set might be really huge, and we don't want it completely
 * materialized in memory.
 *
 * This is backed by the actual query, so operations on this object
 * will correspond to whatever cursor database iterations are available.
 *
 * This object consumes resources in the database. It must be used
 * inside a try-with-resources block to make sure the resources are
 * released.
 *
 * Once the cursor is exhausted, calls to hasNext() will
 * not change its state.
 *
 * This class is not thread safe.
 */
public class SqlDbRawDataPointIterator
    implements Iterator<SqlDbRawDataPointWrapper>, Closeable {

  /**
   * Forward-only cursor: rows can be read once and not revisited.
   */
  private ScrollableResults results;
  private boolean isOpen;
  private AbstractWrappedEntityManager em;
  /**
   * Null means the cursor has not been advanced for the current element; otherwise holds whether a
   * row is waiting.
   */
  private Boolean cachedNext = null;

  /**
   * Construct an iterator over the results of the given query.
   *
   * Ownership of the query is passed into this object. The caller may not
   * use this object anymore once it's handed off to the constructor.
   * Ownership of the entity manager is also passed, and will be released upon
   * close.
   */
  SqlDbRawDataPointIterator(AbstractWrappedEntityManager em, Query query) {
    Preconditions.checkNotNull(em);
    Preconditions.checkNotNull(query);
    this.em = em;
    results = query.scroll(ScrollMode.FORWARD_ONLY);
    // The cursor is positioned lazily by the first call to hasNext().
    isOpen = true;
  }

  /**
   * Advances the underlying cursor once and caches the outcome until
   * next() consumes the current record.
   */
  @Override
  public boolean hasNext() {
    Preconditions.checkState(isOpen);
    if (cachedNext == null) {
      // Calling hasNext repeatedly advances the cursor only once per element.
      cachedNext = results.next();
    }
    return cachedNext;
  }

  @Override
  public SqlDbRawDataPointWrapper next() {
    Preconditions.checkState(isOpen);
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    // Resetting the flag lets the following hasNext move the cursor to the next row.
    cachedNext = null;
    return new SqlDbRawDataPointWrapper(results.get());
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException("Unsupported operation.");
  }

  @Override
  public void close() throws IOException {
    // Closing twice fails this check.
    Preconditions.checkState(isOpen);
    try {
      results.close();
    } finally {
      // The entity manager is released even if closing the result set throws.
      em.close();
      isOpen = false;
    }
  }
}
