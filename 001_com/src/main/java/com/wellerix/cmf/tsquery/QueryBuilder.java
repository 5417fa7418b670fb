package com.wellerix.cmf.tsquery;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Writes the tsquery text of the streams and histograms that the query engine returns.
 */
public class QueryBuilder {

  /**
   * Each operator carries its own spaces, so write() joins operands without adding any.
   */
  private static final Map<CompositeMetric.ArithmeticOperation, String> OPERATORS = ImmutableMap.of(
      CompositeMetric.ArithmeticOperation.PLUS, " + ", CompositeMetric.ArithmeticOperation.MINUS, " - ",
      CompositeMetric.ArithmeticOperation.MULTI, " * ", CompositeMetric.ArithmeticOperation.DIV, " / ");

  private QueryBuilder() {
  }

  private static String selectItem(RootMetricExpression rootMetric) {
    String ret = rootMetric.getMetric().getExpression();
    if (null != rootMetric.getAlias()) {
      ret += " AS \"" + rootMetric.getAlias() + "\"";
    }
    return ret;
  }

  private static String entityQuery(RootMetricExpression rootMetric, String from, String entityName,
      String category) {
    // entityName is put in double quotes as given, and category is put in bare.
    return "SELECT " + selectItem(rootMetric) + from + " WHERE "
        + "entityName = \"" + entityName + "\" AND category = " + category;
  }

  /** The query of one metric of one entity. */
  public static String getQueryForEntityAndMetric(RootMetricExpression rootMetric,
      String entityName, String category) {
    return entityQuery(rootMetric, "", entityName, category);
  }

  /** The query of one metric of one entity in the reports table. */
  public static String getQueryForReportsQueryDetails(RootMetricExpression rootMetric,
      String entityName, String category) {
    return entityQuery(rootMetric, " FROM " + QuerySpec.TsqueryTable.REPORTS, entityName,
        category);
  }

  /** The query of one metric of one Impala query's details. */
  public static String getQueryForImpalaQueryDetails(RootMetricExpression rootMetric,
      String queryId) {
    return "SELECT " + selectItem(rootMetric) + " FROM "
        + QuerySpec.TsqueryTable.IMPALA_QUERY_DETAILS + " WHERE query_id = \"" + queryId + "\"";
  }

  /** The query of one metric of one work item (Impala query, YARN application). */
  public static String getQueryForWorkItemStream(RootMetricExpression rootMetric,
      QuerySpec.TsqueryTable table, String identifierPredicate, String id) {
    // The table name is lowercased and the id is put in bare, so the caller supplies any quoting
    // it needs.
    return "SELECT " + selectItem(rootMetric) + " FROM " + table.name().toLowerCase() + " WHERE "
        + identifierPredicate + " = " + id;
  }

  /** {@code stats(metric, stat)}. */
  public static String getStatsMetricExpression(String metricName,
      FunctionMetric.MetricFunction.TsqueryStat stat) {
    // The stat name is lowercased, for example stats(m, counter).
    return FunctionMetric.MetricFunction.STATS + "(" + metricName + ", "
        + stat.name().toLowerCase() + ")";
  }

  /** {@code stats(metric, counter)}: the counter values of a counter metric. */
  public static String getStatsMetricExpressionForCounterMetric(String metricName) {
    return getStatsMetricExpression(metricName, FunctionMetric.MetricFunction.TsqueryStat.COUNTER);
  }

  /**
   * {@code last(expression)}, or the expression itself when it already is a last(). The wrapped
   * expression is written out from its parts: {@code last(m) / 10} gives
   * {@code last((last(m) / 10.0))}.
   */
  public static String wrapResponseInLast(String metricExpression) {
    Preconditions.checkNotNull(metricExpression);
    // Parsing here means an expression that does not parse fails before any wrapping.
    Metric metric = parseExpression(metricExpression);
    // An expression that is already a last() is returned as its original text, not rewritten.
    if (isLast(metric)) {
      return metricExpression;
    }
    return FunctionMetric.MetricFunction.LAST + "(" + write(metric) + ")";
  }

  /** The expression of a metric with its operations in parentheses and numbers as decimals. */
  private static String write(Metric metric) {
    List<String> parts = Lists.newArrayList();
    for (Metric child : metric.getChildMetrics()) {
      // Function arguments that are no metric expression (a stat, a window) stay as written.
      boolean operand = metric.getMetricChildren().contains(child);
      parts.add(operand ? write(child) : child.getExpression());
    }
    // A constant is written from its double value, so 10 becomes 10.0.
    if (metric instanceof ScalarMetric) {
      return String.valueOf(((ScalarMetric) metric).getValue());
    } else if (metric instanceof FunctionMetric) {
      return ((FunctionMetric) metric).getMetricFunction() + "(" + Joiner.on(", ").join(parts) + ")";
    } else if (metric instanceof CompositeMetric) {
      // parts has one more entry than the operations: the first operand, then each operation
      // followed by the operand after it. a + b - c gives (a + b - c).
      StringBuilder ret = new StringBuilder("(").append(parts.get(0));
      for (int i = 0; i < metric.getOperations().size(); i++) {
        ret.append(OPERATORS.get(metric.getOperations().get(i))).append(parts.get(i + 1));
      }
      return ret.append(")").toString();
    }
    return metric.getExpression();
  }

  /**
   * The statement of the tsquery that selects the given expression (or selects all), reduced to
   * that one expression: wrapped in last() when asked, else with a last() around it taken off.
   */
  public static String getTsqueryWithOnlySingleMetricExpression(String tsquery,
      String metricExpression, boolean wrapInLast) {
    Preconditions.checkNotNull(tsquery);
    Preconditions.checkNotNull(metricExpression);
    TimeSeriesQuery statement = null;
    List<TimeSeriesQuery> queries = TsqueryUtils.getParsedQuery(tsquery);
    for (TimeSeriesQuery query : queries) {
      // A select * statement is only a fallback, and only the first one is kept. Any statement
      // that names the expression replaces it. The break leaves only the inner loop, so the last
      // statement that names the expression wins.
      if (query.getSpec().getRootMetrics().isEmpty() && null == statement) {
        statement = query;
      }
      for (RootMetricExpression root : query.getSpec().getRootMetrics()) {
        if (root.getMetric().getExpression().equals(metricExpression)) {
          statement = query;
          break;
        }
      }
    }
    if (null == statement && queries.size() == 1) {
      // A single statement (one query of a response) gives its clauses to any expression of its
      // streams.
      statement = queries.get(0);
    }
    if (null == statement) {
      throw new QueryException("tsquery.error.metric_expression_not_found",
          Lists.newArrayList(metricExpression));
    }
    // wrapInLast reuses the last() rewriting. Otherwise a single-argument last() around the
    // expression is taken off.
    String item = wrapInLast ? wrapResponseInLast(metricExpression)
        : withoutLast(parseExpression(metricExpression));
    return select(item, statement);
  }

  /** The tsquery with last() taken off the select items, so that it returns whole streams. */
  public static String removeScalarToStreamFunctionsWhereNecessary(String tsquery) {
    Preconditions.checkNotNull(tsquery);
    List<String> statements = Lists.newArrayList();
    for (TimeSeriesQuery query : TsqueryUtils.getParsedQuery(tsquery)) {
      List<String> items = Lists.newArrayList();
      for (RootMetricExpression root : query.getSpec().getRootMetrics()) {
        String item = withoutLast(root.getMetric());
        if (null != root.getAlias()) {
          item += " AS \"" + root.getAlias() + "\"";
        }
        items.add(item);
      }
      // An empty select list is written back as *. Statements are joined with "; ".
      statements.add(select(items.isEmpty() ? "*" : Joiner.on(", ").join(items), query));
    }
    return Joiner.on("; ").join(statements);
  }

  private static String select(String items, TimeSeriesQuery statement) {
    String tail = statement.getClausesAfterSelectList();
    // An empty tail adds no trailing space.
    return "select " + items + (tail.isEmpty() ? "" : " " + tail);
  }

  private static Metric parseExpression(String metricExpression) {
    // Prefixed with "select " so the parser accepts a bare expression. Only the first item of the
    // first statement is used.
    TimeSeriesQuery query = TsqueryUtils.getParsedQuery("select " + metricExpression).get(0);
    return query.getSpec().getRootMetrics().get(0).getMetric();
  }

  private static boolean isLast(Metric metric) {
    return metric instanceof FunctionMetric
        && ((FunctionMetric) metric).getMetricFunction() == FunctionMetric.MetricFunction.LAST;
  }

  private static String withoutLast(Metric metric) {
    // Only a last() with exactly one argument is unwrapped, and it yields that argument's text as
    // written.
    if (isLast(metric) && metric.getChildMetrics().size() == 1) {
      return metric.getChildMetrics().get(0).getExpression();
    }
    return metric.getExpression();
  }
}
