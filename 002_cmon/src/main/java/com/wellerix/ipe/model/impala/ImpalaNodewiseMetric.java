/*
 * Gathers, for one plan node name, the values of each counter across the nodes that carry it:
 * addValue appends one value per node, and the getters reduce one counter's list to its max, min,
 * sum or average. Counter names keep the order they were first added.
 */
package com.wellerix.ipe.model.impala;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The values of every counter of one plan node (by name) across the fragment instances that run
 * it.
 */
public class ImpalaNodewiseMetric {
  private final Map<String, List<Double>> metricValues = Maps.newLinkedHashMap();

  /**
   * A list is created only together with its first value, so a known name never has an empty list
   * and getAvgValue never divides by zero; a name never added makes the getters below throw
   * NullPointerException.
   */
  void addValue(String metricName, double value) {
    List<Double> values = metricValues.get(metricName);
    if (values == null) {
      values = Lists.newArrayList();
      metricValues.put(metricName, values);
    }
    values.add(value);
  }

  public Map<String, List<Double>> getMetricValues() {
    return metricValues;
  }

  public Set<String> getAllMetrics() {
    return metricValues.keySet();
  }

  public Double getMaxValue(String metricName) {
    Double ret = null;
    for (double v : metricValues.get(metricName)) {
      ret = ret == null ? v : Math.max(ret, v);
    }
    return ret;
  }

  public Double getMinValue(String metricName) {
    Double ret = null;
    for (double v : metricValues.get(metricName)) {
      ret = ret == null ? v : Math.min(ret, v);
    }
    return ret;
  }

  public Double getSumValue(String metricName) {
    double sum = 0;
    for (double v : metricValues.get(metricName)) {
      sum += v;
    }
    return sum;
  }

  public Double getAvgValue(String metricName) {
    return getSumValue(metricName) / metricValues.get(metricName).size();
  }
}
