package com.wellerix.cmf.tsquery;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * One parsed query statement.
 */
public class TimeSeriesQuery {

  private final String tsquery;
  private final String clausesAfterSelectList;
  private final QuerySpec spec;

  TimeSeriesQuery(String tsquery, String clausesAfterSelectList, QuerySpec spec) {
    // All three parts are required. A statement with no clauses after the select list passes an
    // empty string, not null.
    this.tsquery = Preconditions.checkNotNull(tsquery);
    this.clausesAfterSelectList = Preconditions.checkNotNull(clausesAfterSelectList);
    this.spec = Preconditions.checkNotNull(spec);
  }

  /** The text after the select list (FROM, WHERE and time clauses), empty if there is none. */
  String getClausesAfterSelectList() {
    return clausesAfterSelectList;
  }

  public QuerySpec getSpec() {
    return spec;
  }

  /** The statement as written. */
  public String getTsquery() {
    return tsquery;
  }

  /** The select list as text, {@code *} when it is empty. */
  public String getExpression() {
    List<String> items = Lists.newArrayList();
    for (RootMetricExpression root : spec.getRootMetrics()) {
      items.add(root.getExpression());
    }
    // Example: items a and b AS "x" give a, b AS "x"; with no items the result is *.
    return items.isEmpty() ? "*" : Joiner.on(", ").join(items);
  }

  @Override
  public String toString() {
    // This is the statement as written, not the select list rebuilt by getExpression.
    return tsquery;
  }
}
