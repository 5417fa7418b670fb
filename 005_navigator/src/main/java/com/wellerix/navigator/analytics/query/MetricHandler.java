package com.wellerix.navigator.analytics.query;

import com.wellerix.nav.analytics.metric.Metric;
import com.wellerix.nav.analytics.metric.MetricOperation;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class MetricHandler {

  private final Collection<? extends Metric> metrics;
  private final Collection<String> selectTerms;
  private final Collection<String> partitionAggNames;
  private final Collection<String> partitionGroupbyNames;

  public static MetricHandler newHandler(Collection<? extends Metric> metrics) {
    return new MetricHandler(metrics);
  }

  public MetricHandler(Collection<? extends Metric> metrics) {
    // A null or empty input becomes an empty list, so parse and hasValidMetrics need no null
    // checks.
    this.metrics = CollectionUtils.isEmpty(metrics) ? Collections.<Metric>emptyList() : metrics;
    selectTerms = Lists.newArrayList();
    partitionAggNames = Lists.newArrayList();
    partitionGroupbyNames = Lists.newArrayList();
    parse();
  }

  public int numSelectTerms() {
    return selectTerms.size();
  }

  public Collection<String> getSelectTerms() {
    return selectTerms;
  }

  String orderByMetric() {
    // This needs at least one metric. On an empty list next() throws NoSuchElementException.
    Metric first = metrics.iterator().next();
    return handleMetric(first) + " DESC";
  }

  /**
   * Parse over each metric and add it to the select terms list.
   * If the metric has a display name, it will be included as the alias.
   */
  private void parse() {
    for (Metric metric : metrics) {
      String metricClause = handleMetric(metric);
      if (StringUtils.isNotEmpty(metric.getDisplayName())) {
        metricClause = metricClause + " AS " + metric.getDisplayName();
        // Per-partition results are combined by re-aggregating the aliased column, e.g. COUNT(*)
        // AS cnt becomes SUM(cnt) AS cnt. Only metrics with a display name get this term.
        partitionAggNames.add(
            String.format("%1$s(%2$s) AS %2$s", getAggFunc(metric), metric.getDisplayName()));
        partitionGroupbyNames.add(metric.getDisplayName());
      }
      selectTerms.add(metricClause);
    }
  }

  private String getAggFunc(Metric metric) {
    // Only COUNT can be re-aggregated this way, and any other operation fails with
    // IllegalArgumentException.
    Preconditions.checkArgument(metric.getOperation() == MetricOperation.COUNT);
    return "SUM";
  }

  /**
   * Handle the metric expression and return the formatted expression.
   * If the field is not present, we should have a count metric. A non count metric with an empty
   * field results in an invalid expression and an exception is thrown.
   *
   * @param metric The metric to be processed.
   * @return The processed expression
   */
  private String handleMetric(Metric metric) {
    if (StringUtils.isEmpty(metric.getField())) {
      Preconditions.checkArgument(metric.getOperation() == MetricOperation.COUNT);
      return "COUNT(*)";
    }
    // The operation's enum name is used as the SQL function, e.g. SUM(price).
    return String.format("%s(%s)", metric.getOperation().name(), metric.getField());
  }

  public Collection<String> getPartitionAggTerms() {
    return partitionAggNames;
  }

  public Collection<String> getPartitionGroupbyTerms() {
    return partitionGroupbyNames;
  }

  public boolean hasValidMetrics() {
    return CollectionUtils.isNotEmpty(metrics);
  }
}
