package com.wellerix.enterprise.dbutil;

/**
 * Work that differs per database; {@link DatabaseHandler#dispatch} calls the method of its
 * database.
 */
public interface DbVisitor<T> {
  /**
   * Each handler's dispatch calls exactly one of these methods, the one for its database.
   */
  T handleOracle();

  T handleMySql();

  T handlePostgresql();

  T handleHsql();
}
