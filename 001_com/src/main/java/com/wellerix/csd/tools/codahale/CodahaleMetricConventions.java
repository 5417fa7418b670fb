package com.wellerix.csd.tools.codahale;

import com.google.common.collect.ImmutableMap;

/**
 * Where a serialized Codahale metric holds its values: the field of a counter and of a gauge, and
 * the field of each statistic of a histogram and of a timer.
 */
public class CodahaleMetricConventions {
  /**
   * These hold JSON field names such as "count", not the name endings of CodahaleMetricTypes such
   * as "_count".
   */
  public final String counterContextSuffix;
  public final String gaugeContextSuffix;
  public final ImmutableMap<CodahaleMetricTypes.HistogramMetricType, String> histogramContextSuffixes;
  public final ImmutableMap<CodahaleMetricTypes.TimerMetricType, String> timerContextSuffixes;

  /**
   * The maps are stored as given. A statistic missing from a map has no field.
   */
  public CodahaleMetricConventions(String counterContextSuffix, String gaugeContextSuffix,
      ImmutableMap<CodahaleMetricTypes.HistogramMetricType, String> histogramContextSuffixes,
      ImmutableMap<CodahaleMetricTypes.TimerMetricType, String> timerContextSuffixes) {
    this.counterContextSuffix = counterContextSuffix;
    this.gaugeContextSuffix = gaugeContextSuffix;
    this.histogramContextSuffixes = histogramContextSuffixes;
    this.timerContextSuffixes = timerContextSuffixes;
  }
}
