/*
 * Appends PostgreSQL's LIMIT and OFFSET clauses as named parameters.
 */
package com.wellerix.navigator.analytics.query;

import com.wellerix.nav.analytics.TopLimit;
import com.wellerix.navigator.analytics.AnalyticsQueryManager;

import java.util.Map;

public class PostgreSqlAnalyticsHandler extends SqlAnalyticsHandler {

  public PostgreSqlAnalyticsHandler(AnalyticsQueryManager analyticsQueryManager) {
    super(analyticsQueryManager);
  }

  /**
   * Handle the filtering required to represent the top limit in PostgreSQL.
   */
  @Override
  protected String applyTopLimit(String baseSql, TopLimit top, Map<String, Object> params) {
    // With neither value set, the query is returned unchanged, and an offset of 0 adds nothing.
    // For example, a limit of 50 and an offset of 100 append LIMIT :limit OFFSET :offset and put
    // limit=50 and offset=100 into params.
    if (top.getOffset() == null && top.getLimit() == null) {
      return baseSql;
    }
    String sql = baseSql;
    if (top.getLimit() != null) {
      params.put("limit", top.getLimit());
      sql += " LIMIT :limit";
    }
    if (top.getOffset() != null && top.getOffset() != 0) {
      params.put("offset", top.getOffset());
      sql += " OFFSET :offset";
    }
    return sql;
  }
}
