/*
 * Builds the database handles for the audit server. These are a Hibernate EntityManagerFactory
 * configured from the navigator database config, the DbConnectionContext read from it, and a
 * separate pooled JDBC DataSource for analytics queries, sized by the options. All of the work
 * happens in the constructor, and the getters return what it set.
 */
package com.wellerix.navigator;

import com.wellerix.enterprise.CommonMain;
import com.wellerix.enterprise.dbutil.DatabaseManager;
import com.wellerix.enterprise.dbutil.DbConnectionContext;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.wellerix.nav.actions.InitContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.sql.Connection;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

public class NavigatorServerInitContext implements InitContext {

  private static final String DB_CONFIG_PREFIX = "navigator";

  private EntityManagerFactory emf;
  private DbConnectionContext dbConnectionContext;
  private DataSource dataSource;
  private NavigatorOptions opts;

  /**
   * Sets up the database components for Navigator Server.
   *
   * @param opts server options
   */
  public NavigatorServerInitContext(NavigatorOptions opts) {
    CommonMain commonMain = new CommonMain();
    commonMain.disableEhCacheAutoupdate();
    this.opts = opts;
    // Both config prefixes are 'navigator', and the isolation level is passed as the string form
    // of Connection.TRANSACTION_READ_COMMITTED, which is '2'.
    emf =
        commonMain.setupHibernate(DB_CONFIG_PREFIX, DB_CONFIG_PREFIX, null,
            opts.dbConfigDir, opts.dbConfigFile, ImmutableMap.<String, String>
                of("hibernate.connection.isolation",
                Integer.toString(Connection.TRANSACTION_READ_COMMITTED)
            ));
    dbConnectionContext = DbUtil.getDbConnectionContext(emf);
    DatabaseManager.initialize(emf);
    // opts is assigned above because setupDataSource reads the pool sizes from it.
    setupDataSource(emf);
  }

  @Override
  public DbConnectionContext getDbConnectionContext() {
    return dbConnectionContext;
  }

  @Override
  public DataSource getDataSource() {
    return dataSource;
  }

  @Override
  public EntityManagerFactory getEntityManagerFactory() {
    return emf;
  }

  @VisibleForTesting
  void setupDataSource(EntityManagerFactory emf) {
    // The connection context is derived again from the given factory, so the pool uses the same
    // URL, driver and credentials as Hibernate.
    DbConnectionContext context = DbUtil.getDbConnectionContext(emf);
    ComboPooledDataSource ds = new ComboPooledDataSource();
    ds.setJdbcUrl(context.getJdbcUrl());
    try {
      // An invalid driver class is rethrown unchecked.
      ds.setDriverClass(context.getDbType().getJdbcDriver());
    } catch (PropertyVetoException e) {
      throw Throwables.propagate(e);
    }
    ds.setUser(context.getUser());
    ds.setPassword(context.getPassword());
    // The initial and minimum sizes are both the configured minimum, so the pool opens that many
    // connections at once. In c3p0, idleConnectionTestPeriod is in seconds.
    ds.setInitialPoolSize(opts.minAnalyticsDbConnectionPoolSize);
    ds.setMinPoolSize(opts.minAnalyticsDbConnectionPoolSize);
    ds.setMaxPoolSize(opts.maxAnalyticsDbConnectionPoolSize);
    ds.setIdleConnectionTestPeriod(opts.analyticsDbConnectionIdleTestPeriod);
    dataSource = ds;
  }
}
