package com.wellerix.navigator.analytics.query;

import com.wellerix.nav.analytics.AnalyticsQuery;
import com.wellerix.nav.analytics.TopLimit;
import com.wellerix.navigator.analytics.AnalyticsQueryManager;

import java.util.Map;

public class OracleAnalyticsHandler extends SqlAnalyticsHandler {

  public OracleAnalyticsHandler(AnalyticsQueryManager analyticsQueryManager) {
    super(analyticsQueryManager);
  }

  /**
   * Handle the filtering required to represent the top limit in Oracle.
   *
   * @param baseSql - The base sql to be filtered.
   * @param top - The top limit object from the request.
   * @param params - The map of parameters for the query.
   * @return The sql with the top limit applied in Oracle.
   */
  @Override
  protected String applyTopLimit(String baseSql, TopLimit top, Map<String, Object> params) {
    // With no limit and no positive offset, there is nothing to apply.
    if ((top.getOffset() == null || top.getOffset() == 0) && top.getLimit() == null) {
      return baseSql;
    }
    String rowNumFilter;
    if (top.getOffset() == null || top.getOffset() == 0) {
      params.put("limit", top.getLimit());
      // ROWNUM is assigned to rows of the wrapped query, so it caps the already ordered result.
      rowNumFilter = "ROWNUM <= :limit";
    } else {
      int lim = top.getLimit() == null ? DEFAULT_TOP_LIMIT.getLimit() : top.getLimit();
      params.put("limit", lim);
      params.put("offset", top.getOffset());
      // ROWNUM counts only rows already returned, so ROWNUM > n matches nothing. Instead the inner
      // query numbers rows and stops at offset + limit, and the outer query drops the first offset
      // rows. Offset 20 and limit 10 give rows 21 to 30.
      baseSql = String.format("SELECT a.*, ROWNUM rnum FROM (%s) a WHERE ROWNUM <= (:offset + :limit)",
          baseSql);
      rowNumFilter = "rnum > :offset";
    }
    return String.format("SELECT * FROM (%s) WHERE %s",
        baseSql, rowNumFilter);
  }

  /**
   * Get the sql expression corresponding to this query, with CLOB groupbies handled for Oracle.
   *
   * @param query The analytics request
   * @param cursorHandler The cursor handler that will be used
   * @return The SqlQuery that represents the parameter map and query to be executed.
   */
  @Override
  SqlQuery createSqlQuery(AnalyticsQuery query, CursorHandler cursorHandler) {
    SqlQuery sqlQuery = super.createSqlQuery(query, cursorHandler);

    // Get the modified query from the groubyHandler for the bins.
    OracleGroupbyHandler groupbyHandler = (OracleGroupbyHandler) GroupbyHandler
        .newHandler(query.getGroupby(), analyticsQueryManager.getDbType());
    if (groupbyHandler.containsClobColumn()) {
      sqlQuery.query = groupbyHandler.handleClobGroupby(sqlQuery.query);
    }
    return sqlQuery;
  }
}
