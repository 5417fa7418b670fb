package com.wellerix.cmon.firehose;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Utility methods for manipulating the metric format arriving from nozzle into different
 * forms.
 *
 */
public class MetricPipelineUtilities {

  /**
   * Converts a list of MetricValue objects into a more easily analyzable Map of metric
   * values. Filters out metrics without values and those not present in the schema.
   * Translates metric ids or names into metric enums. The returned map uses the metric
   * enums as the keys.
   */
  public static Map<MetricEnum, Double> extractMetricValues(List<MetricValue> metricValueList) {
    // Later entries with the same metric enum overwrite earlier ones.
    Map<MetricEnum, Double> values = Maps.newHashMap();
    for (MetricValue mv : metricValueList) {
      // Values that are neither Long nor Double, including null, come back as NaN and are skipped,
      // as are genuine NaN doubles.
      double v = coerceLongOrDoubleToDouble(mv.getValue());
      if (Double.isNaN(v)) {
        continue;
      }
      MetricInfo i = getMetricInfo(mv);
      // Metrics unknown to the current schema are dropped rather than reported as errors.
      if (i == null) {
        continue;
      }
      values.put(i.getMetricEnum(), v);
    }
    return values;
  }

  private static MetricInfo getMetricInfo(MetricValue mv) {
    Integer id = mv.getId();
    // Look up by id when present, otherwise fall back to the metric name.
    return id != null ? MetricSchema.getCurrentSchema().getMetricInfo(id)
                      : MetricSchema.getCurrentSchema().getMetricInfoByName(mv.getName());
  }

  /**
   * Returns a Double (value) for the object passed in or NaN if the object used is not a
   * known type. If the object is null, NaN will be returned as well.
   */
  private static double coerceLongOrDoubleToDouble(Object value) {
    if (value instanceof Long) {
      return ((Long) value).doubleValue();
    } else if (value instanceof Double) {
      return ((Double) value).doubleValue();
    }
    return Double.NaN;
  }
}
