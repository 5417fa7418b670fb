/*
 * Builds a new QueryHandler on each call. It picks the MySQL, Oracle or PostgreSQL implementation
 * from the manager's current database type and hands the manager to it.
 */
package com.wellerix.navigator.analytics.query;

import com.wellerix.nav.analytics.QueryHandler;
import com.wellerix.navigator.analytics.AnalyticsQueryManager;

/**
 * Chooses the analytics query handler of the database the server runs on.
 */
public class SqlHandlerFactory {
  private final AnalyticsQueryManager analyticsQueryManager;

  public SqlHandlerFactory(AnalyticsQueryManager analyticsQueryManager) {
    this.analyticsQueryManager = analyticsQueryManager;
  }

  public QueryHandler newHandler() {
    switch (analyticsQueryManager.getDbType()) {
      case MYSQL:
        return new MySqlAnalyticsHandler(analyticsQueryManager);
      case ORACLE:
        return new OracleAnalyticsHandler(analyticsQueryManager);
      case POSTGRESQL:
        return new PostgreSqlAnalyticsHandler(analyticsQueryManager);
      default:
        // A database type with no analytics handler ends here with IllegalArgumentException rather
        // than a null handler.
        throw new IllegalArgumentException(
            "No analytics on " + analyticsQueryManager.getDbType().getDisplayName());
    }
  }
}
