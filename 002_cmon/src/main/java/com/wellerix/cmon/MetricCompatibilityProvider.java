package com.wellerix.cmon;

import com.wellerix.cmon.cm4compat.Cm4MetricUtils;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps the metric names and queries of older releases onto the current schema, for the tsquery
 * compatibility layer: old cross-entity aggregates ({@code fd_open_datanode_sum}), renamed
 * metrics and whole queries that have a current equivalent.
 */
public class MetricCompatibilityProvider {

  /** The aggregation that an old aggregate metric name stood for. */
  public enum LegacyAggregationType {
    SUM,
    AVG,
    MAX,
    MIN,
    STD_DEV
  }

  /** An old aggregate: the current metric it aggregates, over which entities, and how. */
  public static class AggregateConversionInfo {
    public final String currentSchemaMetricName;
    public final TimeSeriesEntityType entityType;
    public final LegacyAggregationType aggType;

    public AggregateConversionInfo(String currentSchemaMetricName,
        TimeSeriesEntityType entityType, LegacyAggregationType aggType) {
      this.currentSchemaMetricName = Preconditions.checkNotNull(currentSchemaMetricName);
      this.entityType = Preconditions.checkNotNull(entityType);
      this.aggType = Preconditions.checkNotNull(aggType);
    }
  }

  /**
   * The conversion of an old aggregate metric name, or null when the name is no old aggregate
   * of a metric and entity type that exist now.
   */
  public AggregateConversionInfo getAggregateConversionInfo(String metricName,
      MetricSchema schema) {
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(schema);
    Cm4MetricUtils.Cm4AggregateDetails details =
        Cm4MetricUtils.extractCm4AggregateDetails(metricName);
    // The name is not an old aggregate.
    if (null == details) {
      return null;
    }
    String baseMetric = Cm4MetricUtils.getBaseMetricNameForCm4AggregateName(details, schema);
    // Upper-cased to match the constant names of the enum.
    TimeSeriesEntityType entityType =
        TimeSeriesEntityType.fromString(details.sourceEntityType.toUpperCase());
    // A null from either lookup means the metric or the entity type no longer exists.
    if (null == baseMetric || null == entityType) {
      return null;
    }
    return new AggregateConversionInfo(baseMetric, entityType, toLegacyType(details.type));
  }

  /**
   * Rate and weighted variants map to their plain aggregation, for example MAX_RATE to MAX. Any
   * other type throws UnsupportedOperationException.
   */
  private static LegacyAggregationType toLegacyType(Cm4MetricUtils.Cm4AggregationType type) {
    switch (type) {
    case SUM:
      return LegacyAggregationType.SUM;
    case AVG:
    case AVG_RATE:
    case WEIGHTED_AVG:
      return LegacyAggregationType.AVG;
    case MAX:
    case MAX_RATE:
      return LegacyAggregationType.MAX;
    case MIN:
    case MIN_RATE:
      return LegacyAggregationType.MIN;
    case STD_DEV:
    case STD_DEV_RATE:
    case WEIGHTED_STD_DEV:
      return LegacyAggregationType.STD_DEV;
    default:
      throw new UnsupportedOperationException(type.name());
    }
  }

  /** The current name of a renamed metric, or null when the name was not renamed. */
  public String getRenamedMetric(String metricName) {
    Preconditions.checkNotNull(metricName);
    // An unchanged name means the metric was not renamed, which this method reports as null.
    String current = Cm4MetricUtils.mungeCm4MetricName(metricName);
    return current.equals(metricName) ? null : current;
  }

  /** The current form of a whole old query, or null when it has none. */
  public static String getEquivalentQuery(String tsquery) {
    Preconditions.checkNotNull(tsquery);
    // The first pattern that matches wins, in the map's iteration order.
    for (Map.Entry<Pattern, String> entry : Cm4MetricUtils.CM4_CM5_QUERIES.entrySet()) {
      Matcher m = entry.getKey().matcher(tsquery);
      // matches() requires the whole query to match, not just part of it.
      if (m.matches()) {
        Object[] groups = new Object[m.groupCount()];
        for (int i = 0; i < groups.length; i++) {
          // Group i + 1 becomes format argument i, since group 0 is the whole match. An unmatched
          // optional group is passed as null and prints as "null" under %s.
          groups[i] = m.group(i + 1);
        }
        return String.format(entry.getValue(), groups);
      }
    }
    return null;
  }
}
