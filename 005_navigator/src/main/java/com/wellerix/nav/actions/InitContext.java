package com.wellerix.nav.actions;

import com.wellerix.enterprise.dbutil.DbConnectionContext;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

/**
 * What the start-up actions of the server work on: its database.
 */
public interface InitContext {
  /**
   * Connection details for the direct JDBC queries the verifiers run.
   */
  DbConnectionContext getDbConnectionContext();

  DataSource getDataSource();

  EntityManagerFactory getEntityManagerFactory();
}
