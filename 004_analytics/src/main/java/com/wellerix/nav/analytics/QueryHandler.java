package com.wellerix.nav.analytics;

import java.util.Collection;

/**
 * Interface for pluggable services that handle analytics queries, each responsible for some particular type of query.
 */
public interface QueryHandler {

  /**
   * @param query The {@link AnalyticsQuery} that is being tested to check whether this handler can service the query.
   * @return       True if this handler is able to service the specified query, otherwise false.
   */
  boolean canHandle(AnalyticsQuery query);

  /**
   * Handles the query.
   *
   * @param query The {@link AnalyticsQuery}, assumed to be handlable by this handler.
   * @return        The {@link DataTable}s containing requested results.
   */
  Collection<DataTable> executeQuery(AnalyticsQuery query);

  /**
   * @return The roles permitted to use this query type.
   */
  Collection<String> getPermittedRoles();
}
