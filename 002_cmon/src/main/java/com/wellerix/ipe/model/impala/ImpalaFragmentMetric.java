package com.wellerix.ipe.model.impala;

import com.wellerix.ipe.util.HistogramHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A metric compared across the instances of a fragment. The constants define the metrics; the
 * values returned by {@link ImpalaFragmentMetrics} carry the translated label, the average
 * over the instances and the suggested histogram cut points.
 */
public class ImpalaFragmentMetric {
  /** The instance's own total time, in nanoseconds. */
  public static final ImpalaFragmentMetric TOTAL_TIME = new ImpalaFragmentMetric(
      "TotalTime", "label.impala.fragment.metrics.total_time", null, "TotalTime");
  /** Bytes read by the HDFS scan nodes of the instance. */
  public static final ImpalaFragmentMetric BYTES_READ = new ImpalaFragmentMetric(
      "HDFS_SCAN_NODE.BytesRead", "label.impala.fragment.metrics.bytes_read", "HDFS_SCAN_NODE",
      "BytesRead");
  /** Bytes sent by the data stream senders of the instance. */
  public static final ImpalaFragmentMetric BYTES_STREAMED = new ImpalaFragmentMetric(
      "DataStreamSender.BytesSent", "label.impala.fragment.metrics.bytes_streamed",
      "DataStreamSender", "BytesSent");

  /** All metrics, in the order they are reported. */
  static final List<ImpalaFragmentMetric> ALL =
      ImmutableList.of(BYTES_READ, BYTES_STREAMED, TOTAL_TIME);

  private final String name;
  private final String labelKey;
  /** Prefix of the names of the nodes that hold the counter; null for the instance node. */
  private final String nodePrefix;
  private final String counterName;

  /**
   * Definitions carry the key as their label; only computed values carry a translated one.
   */
  private final String label;
  private final double averageValue;
  private final HistogramHelper.CutPointsInfo cutPointsInfo;

  /**
   * Definition constants only. They have no cut points, so the cut-point getters return an empty
   * list or null for them.
   */
  private ImpalaFragmentMetric(String name, String labelKey, String nodePrefix,
      String counterName) {
    this.name = name;
    this.labelKey = labelKey;
    this.nodePrefix = nodePrefix;
    this.counterName = counterName;
    this.label = labelKey;
    this.averageValue = 0;
    this.cutPointsInfo = null;
  }

  /**
   * Builds a computed value that keeps the definition's counter lookup and adds the results. Cut
   * points are required here.
   */
  ImpalaFragmentMetric(ImpalaFragmentMetric definition, String label, double averageValue,
      HistogramHelper.CutPointsInfo cutPointsInfo) {
    Preconditions.checkNotNull(cutPointsInfo);
    this.name = definition.name;
    this.labelKey = definition.labelKey;
    this.nodePrefix = definition.nodePrefix;
    this.counterName = definition.counterName;
    this.label = label;
    this.averageValue = averageValue;
    this.cutPointsInfo = cutPointsInfo;
  }

  public String getName() {
    return name;
  }

  String getLabelKey() {
    return labelKey;
  }

  public String getLabel() {
    return label;
  }

  public double getAverageValue() {
    return averageValue;
  }

  public List<Double> getSuggestedCutPoints() {
    return cutPointsInfo == null ? ImmutableList.<Double>of() : cutPointsInfo.getCutPoints();
  }

  public HistogramHelper.BinScale getBinScale() {
    return cutPointsInfo == null ? null : cutPointsInfo.getBinScale();
  }

  public Double getScaleValue() {
    return cutPointsInfo == null ? null : cutPointsInfo.getScaleValue();
  }

  /**
   * Sums the metric's counter over the instance, or returns null if the instance does not
   * report it.
   */
  Double getValue(ImpalaRuntimeProfileInstanceNode instance) {
    // Without a prefix, the counter is read from the instance node itself.
    if (nodePrefix == null) {
      return instance.getCounter(counterName) == null ? null
          : ImpalaRuntimeProfileNode.getCounterValue(instance.getCounter(counterName));
    }
    // Stays null until some matching node has the counter, so "not reported" differs from a sum of
    // 0.
    Double sum = null;
    for (ImpalaRuntimeProfileNode node : instance.getAllChildren()) {
      // Every descendant, at any depth, whose name starts with the prefix counts. For example, two
      // scan nodes with BytesRead 100 and 50 give 150.
      if (node.getName().startsWith(nodePrefix) && node.getCounter(counterName) != null) {
        // getCounterValue decodes DOUBLE_VALUE counters, so the sum is taken over their real
        // values.
        sum = (sum == null ? 0 : sum)
            + ImpalaRuntimeProfileNode.getCounterValue(node.getCounter(counterName));
      }
    }
    return sum;
  }
}
