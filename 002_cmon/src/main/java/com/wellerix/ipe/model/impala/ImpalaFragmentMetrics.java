package com.wellerix.ipe.model.impala;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

/**
 * The metrics of one fragment: per metric its label, average and suggested cut points, and per
 * instance the value of every metric.
 */
public class ImpalaFragmentMetrics {
  private final List<ImpalaFragmentMetric> metricsMetadata;
  private final List<ImpalaInstanceMetrics> instanceMetrics;

  public ImpalaFragmentMetrics(List<ImpalaFragmentMetric> metricsMetadata,
      List<ImpalaInstanceMetrics> instanceMetrics) {
    Preconditions.checkNotNull(metricsMetadata);
    Preconditions.checkNotNull(instanceMetrics);
    // Both lists are stored as given, not copied.
    this.metricsMetadata = metricsMetadata;
    this.instanceMetrics = instanceMetrics;
  }

  public List<ImpalaFragmentMetric> getMetricsMetadata() {
    return metricsMetadata;
  }

  public List<ImpalaInstanceMetrics> getInstanceMetrics() {
    return instanceMetrics;
  }

  /**
   * The metric values of one instance, keyed by metric name.
   */
  public static class ImpalaInstanceMetrics {
    private final String instanceId;
    /**
     * Keyed by the metric name. It holds only the metrics that at least one instance of the
     * fragment reported.
     */
    private final Map<String, Double> metricsToValues;

    public ImpalaInstanceMetrics(String instanceId, Map<String, Double> metricsToValues) {
      Preconditions.checkNotNull(instanceId);
      Preconditions.checkNotNull(metricsToValues);
      this.instanceId = instanceId;
      this.metricsToValues = metricsToValues;
    }

    public String getInstanceId() {
      return instanceId;
    }

    public Map<String, Double> getMetricsToValues() {
      return metricsToValues;
    }
  }
}
