/*
 * Represents a schema metric named in a query, which may start with its name only and gain its
 * schema metric later through updateFromMetricInfoSource; every calculation overrides the base
 * class's recursive walk without descending, checking only the depth it was given.
 */
package com.wellerix.cmf.tsquery;

import com.wellerix.cmon.MetricInfo;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

/**
 * A metric of the schema, named in the query.
 */
public class MetricAtom extends Metric {

  /**
   * Null until a lookup succeeds; each calculation treats null as a metric the schema does not
   * know.
   */
  private MetricInfo metricInfo;

  public MetricAtom(String name) {
    super(MetricType.ATOM, name);
  }

  public MetricAtom(MetricInfo metricInfo) {
    super(MetricType.ATOM, metricInfo.getNameForUserFacingReadPath());
    this.metricInfo = metricInfo;
  }

  @Override
  public MetricInfo getMetricInfo() {
    return metricInfo;
  }

  @Override
  public DataType getReturnType() {
    return DataType.STREAM;
  }

  @Override
  public TsquerySchemaMetrics calculateSchemaMetrics(int depth) {
    checkDepth(depth);
    // An unknown atom contributes no metrics and keeps LAST_VALUE, so combining it leaves the
    // other parts' need unchanged.
    if (null == metricInfo) {
      return new TsquerySchemaMetrics(ImmutableSet.<MetricInfo>of(), DataPointsNeeded.LAST_VALUE);
    }
    return new TsquerySchemaMetrics(ImmutableSet.of(metricInfo), DataPointsNeeded.ALL);
  }

  @Override
  public ImmutableList<String> calculateUnknownMetrics(int depth) {
    checkDepth(depth);
    if (null == metricInfo) {
      return ImmutableList.of(getExpression());
    }
    return ImmutableList.of();
  }

  @Override
  public Units calculateUnits(int depth) {
    checkDepth(depth);
    if (null == metricInfo || null == metricInfo.getNumerator()) {
      return Units.UNKNOWN_UNITS;
    }
    String denominator = metricInfo.getDenominatorForUserFacingRead();
    return new Units(ImmutableList.of(metricInfo.getNumerator()),
        null == denominator ? ImmutableList.<String>of() : ImmutableList.of(denominator));
  }

  @Override
  public void updateFromMetricInfoSource(MetricInfo.MetricInfoSource source, int depth) {
    Preconditions.checkNotNull(source);
    checkDepth(depth);
    MetricInfo found = source.getMetricInfoByNameForUserFacingReadPath(getExpression());
    // A failed lookup keeps any schema metric found earlier instead of clearing it.
    if (null != found) {
      metricInfo = found;
    }
  }
}
