package com.wellerix.cmf.tsquery;

import com.wellerix.cmf.tsquery.time.DayPredicate;
import com.wellerix.cmf.tsquery.time.HourPredicate;
import com.wellerix.cmf.tsquery.time.TimePredicate;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The parts of one parsed query statement.
 */
public class QuerySpec {

  /** The tables a query can read. */
  public enum TsqueryTable {
    ENTITY_DATA,
    REPORTS,
    IMPALA_QUERY_DETAILS,
    IMPALA_QUERIES,
    YARN_APPLICATIONS
  }

  private final List<RootMetricExpression> rootMetrics;
  private final String tableName;
  private final Filter rootFilter;
  private final TimePredicate timePredicate;
  private final HourPredicate hourPredicate;
  private final DayPredicate dayPredicate;

  QuerySpec(List<RootMetricExpression> rootMetrics, String tableName, Filter rootFilter,
      TimePredicate timePredicate, HourPredicate hourPredicate, DayPredicate dayPredicate) {
    this.rootMetrics = ImmutableList.copyOf(rootMetrics);
    // Every field except rootMetrics may be null.
    this.tableName = tableName;
    this.rootFilter = rootFilter;
    this.timePredicate = timePredicate;
    this.hourPredicate = hourPredicate;
    this.dayPredicate = dayPredicate;
  }

  /** The select list; empty for {@code select *}. */
  public List<RootMetricExpression> getRootMetrics() {
    return rootMetrics;
  }

  /**
   * The table of the FROM clause, {@link TsqueryTable#ENTITY_DATA} without one.
   *
   * @throws QueryException if the query names a table that does not exist
   */
  public TsqueryTable getTable() {
    // The table is checked on each call, not at construction, so an unknown name only fails when a
    // caller asks for the table.
    if (null == tableName) {
      return TsqueryTable.ENTITY_DATA;
    }
    try {
      // The match ignores case, so "reports" and "Reports" both give REPORTS.
      return TsqueryTable.valueOf(tableName.toUpperCase());
    } catch (IllegalArgumentException e) {
      // The unknown name is passed on as the message argument.
      throw new QueryException("tsquery.error.unknown_table", ImmutableList.of(tableName));
    }
  }

  /** The WHERE clause, or null. */
  public Filter getRootFilter() {
    return rootFilter;
  }

  public TimePredicate getTimePredicate() {
    return timePredicate;
  }

  public HourPredicate getHourPredicate() {
    return hourPredicate;
  }

  public DayPredicate getDayPredicate() {
    return dayPredicate;
  }
}
