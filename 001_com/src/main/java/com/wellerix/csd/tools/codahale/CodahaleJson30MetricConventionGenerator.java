/*
 * A static factory with no instances: makeConventions() pairs each histogram and timer statistic
 * with its JSON field name and, together with the counter and gauge field names, wraps them in a
 * new CodahaleMetricConventions on each call.
 */
package com.wellerix.csd.tools.codahale;

import com.wellerix.csd.tools.codahale.CodahaleMetricTypes.HistogramMetricType;
import com.wellerix.csd.tools.codahale.CodahaleMetricTypes.TimerMetricType;
import com.google.common.collect.ImmutableMap;

/**
 * The field names of the JSON that the Codahale metrics library (version 3.0) writes: a counter
 * holds "count", a gauge "value", a histogram "count", "max", "min", "mean", "stddev" and the
 * percentiles "p50" ... "p999", a timer also "m1_rate", "m5_rate" and "m15_rate".
 */
public class CodahaleJson30MetricConventionGenerator {

  /**
   * Private, so the class is used only through its static factory.
   */
  private CodahaleJson30MetricConventionGenerator() {
  }

  public static CodahaleMetricConventions makeConventions() {
    // All nine HistogramMetricType values are mapped; the timer map repeats the same field names
    // and adds the three moving rates, so MEDIAN maps to "p50" in both.
    ImmutableMap<HistogramMetricType, String> histogram =
        ImmutableMap.<HistogramMetricType, String>builder()
            .put(HistogramMetricType.COUNT, "count")
            .put(HistogramMetricType.MAX, "max")
            .put(HistogramMetricType.MIN, "min")
            .put(HistogramMetricType.MEAN, "mean")
            .put(HistogramMetricType.STDDEV, "stddev")
            .put(HistogramMetricType.MEDIAN, "p50")
            .put(HistogramMetricType.PERCENTILE_75, "p75")
            .put(HistogramMetricType.PERCENTILE_99, "p99")
            .put(HistogramMetricType.PERCENTILE_999, "p999")
            .build();
    // All twelve TimerMetricType values are listed; ImmutableMap.Builder fails on a duplicated
    // key, so each statistic can appear only once.
    ImmutableMap<TimerMetricType, String> timer =
        ImmutableMap.<TimerMetricType, String>builder()
            .put(TimerMetricType.COUNT, "count")
            .put(TimerMetricType.MAX, "max")
            .put(TimerMetricType.MIN, "min")
            .put(TimerMetricType.MEAN, "mean")
            .put(TimerMetricType.STDDEV, "stddev")
            .put(TimerMetricType.MEDIAN, "p50")
            .put(TimerMetricType.PERCENTILE_75, "p75")
            .put(TimerMetricType.PERCENTILE_99, "p99")
            .put(TimerMetricType.PERCENTILE_999, "p999")
            .put(TimerMetricType.ONE_MIN_RATE, "m1_rate")
            .put(TimerMetricType.FIVE_MIN_RATE, "m5_rate")
            .put(TimerMetricType.FIFTEEN_MIN_RATE, "m15_rate")
            .build();
    // Argument order matters: the counter field "count" comes first, then the gauge field "value".
    return new CodahaleMetricConventions("count", "value", histogram, timer);
  }
}
