package com.wellerix.navigator.analytics.query;

import com.wellerix.nav.analytics.TopLimit;
import com.wellerix.navigator.analytics.AnalyticsQueryManager;

import java.util.Map;

public class MySqlAnalyticsHandler extends SqlAnalyticsHandler {

  public MySqlAnalyticsHandler(AnalyticsQueryManager analyticsQueryManager) {
    super(analyticsQueryManager);
  }

  /**
   * Handle the filtering required to represent the top limit in MYSQL.
   *
   * @param baseSql - The base sql to be filtered.
   * @param top - The top limit object from the request.
   * @param params - The map of parameters for the query.
   * @return The sql with the top limit applied.
   */
  @Override
  protected String applyTopLimit(String baseSql, TopLimit top, Map<String, Object> params) {
    if (top.getOffset() == null && top.getLimit() == null) {
      return baseSql;
    }
    // With no limit and no positive offset, the SQL is left unchanged.
    if ((top.getOffset() == null || top.getOffset() == 0) && top.getLimit() == null) {
      return baseSql;
    }
    if (top.getOffset() == null || top.getOffset() == 0) {
      params.put("limit", top.getLimit());
      return String.format("%s LIMIT :limit", baseSql);
    }
    // The offset form of LIMIT needs a count, so the default limit fills a missing one. Offset 20
    // and limit 10 give LIMIT 20,10, which is rows 21 to 30.
    int lim = top.getLimit() == null ? DEFAULT_TOP_LIMIT.getLimit() : top.getLimit();
    params.put("limit", lim);
    params.put("offset", top.getOffset());
    return String.format("%s LIMIT :offset,:limit", baseSql);
  }
}
