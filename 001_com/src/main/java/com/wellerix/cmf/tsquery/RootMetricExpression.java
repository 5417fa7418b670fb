package com.wellerix.cmf.tsquery;

import com.wellerix.cmon.MetricInfo;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * One item of a select list: a metric expression and its optional alias.
 */
public class RootMetricExpression {

  private final Metric metric;
  private final String alias;

  public RootMetricExpression(Metric metric, String alias) {
    // The metric is required; the alias may be null, which means the item has none.
    this.metric = Preconditions.checkNotNull(metric);
    this.alias = alias;
  }

  public Metric getMetric() {
    return metric;
  }

  /** The alias, or null. */
  public String getAlias() {
    return alias;
  }

  /**
   * The alias if there is one, else the title of a single metric where a text is there for it
   * (a YARN counter has none), else the expression.
   */
  public String getDisplayName() {
    if (null != alias) {
      return alias;
    }
    MetricInfo info = metric.getMetricInfo();
    // The title is used only when the metric has info and a text exists for its key; otherwise the
    // expression is shown.
    if (null != info && Translator.present(info.getNameI18NDetails().key)) {
      return Translator.t(info.getNameI18NDetails());
    }
    return metric.getExpression();
  }

  /** The select item as text: {@code expression} or {@code expression AS "alias"}. */
  public String getExpression() {
    if (null == alias) {
      return metric.getExpression();
    }
    // The alias goes inside double quotes as it stands. Example: expression a with alias x gives a
    // AS "x".
    return metric.getExpression() + " AS \"" + alias + "\"";
  }

  /**
   * The depth is passed on unchanged; this wrapper adds no level of its own.
   */
  public Metric.TsquerySchemaMetrics calculateSchemaMetrics(int depth) {
    return metric.calculateSchemaMetrics(depth);
  }

  public ImmutableList<String> calculateUnknownMetrics(int depth) {
    return metric.calculateUnknownMetrics(depth);
  }

  public void updateFromMetricInfoSource(MetricInfo.MetricInfoSource source, int depth) {
    metric.updateFromMetricInfoSource(source, depth);
  }

  @Override
  public String toString() {
    return getExpression();
  }
}
