package com.wellerix.cmon.matching;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.nozzle.CompareType;
import com.wellerix.cmon.firehose.nozzle.Filter;

import java.util.Map;

/**
 * One attribute that similar activities share: an activity matches when its
 * value of the metric equals the reference activity's value.
 */
public class MatchAttribute {
  private final MetricEnum metric;

  public MatchAttribute(MetricEnum metric) {
    this.metric = metric;
  }

  /**
   * The filter selecting activities with the reference activity's value, or
   * null when the reference activity has no value for the metric.
   */
  public Filter makeFilter(Map<MetricEnum, String> values) {
    String value = values.get(metric);
    if (value == null) {
      return null;
    }
    Filter f = new Filter();
    // The filter compares the metric's unique id for equality. A missing value gives no filter
    // rather than one that matches an absent value.
    f.setAttribute(metric.getUniqueMetricId());
    f.setValue(value);
    f.setCompareType(CompareType.EQ);
    return f;
  }
}
