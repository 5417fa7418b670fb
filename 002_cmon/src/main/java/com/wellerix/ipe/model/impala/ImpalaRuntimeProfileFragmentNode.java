package com.wellerix.ipe.model.impala;

import com.wellerix.impala.thrift.TRuntimeProfileNode;
import com.wellerix.ipe.util.HistogramHelper;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * A plan fragment ("Fragment ...") with its instances, one per backend that ran it.
 */
public class ImpalaRuntimeProfileFragmentNode extends ImpalaRuntimeProfileNode {
  static final String PREFIX = "Fragment ";
  static final String AVERAGED_PREFIX = "Averaged ";
  /** The most bins of the histograms of the fragment metrics. */
  private static final int MAX_METRIC_BINS = 50;

  /**
   * Set after construction; it stays null until setAveragedFragmentNode is called.
   */
  private ImpalaRuntimeProfileNode averagedFragmentNode;

  public ImpalaRuntimeProfileFragmentNode(TRuntimeProfileNode thriftNode,
      ImpalaRuntimeProfileNode parent) {
    super(thriftNode, parent);
  }

  void setAveragedFragmentNode(ImpalaRuntimeProfileNode averagedFragmentNode) {
    this.averagedFragmentNode = averagedFragmentNode;
  }

  /**
   * The "Averaged Fragment ..." node of this fragment, or null for profiles that have none.
   */
  public ImpalaRuntimeProfileNode getAveragedFragmentNode() {
    return averagedFragmentNode;
  }

  /**
   * Only direct children that are instance nodes are included.
   */
  public List<ImpalaRuntimeProfileInstanceNode> getInstances() {
    List<ImpalaRuntimeProfileInstanceNode> ret = Lists.newArrayList();
    for (ImpalaRuntimeProfileNode child : getChildren()) {
      if (child instanceof ImpalaRuntimeProfileInstanceNode) {
        ret.add((ImpalaRuntimeProfileInstanceNode) child);
      }
    }
    return ret;
  }

  /**
   * The largest total time of the instances in nanoseconds, or null if none reports one.
   */
  public Long getMaxTotalTime() {
    Long max = null;
    for (ImpalaRuntimeProfileInstanceNode instance : getInstances()) {
      Long t = instance.getTotalTime();
      // Instances without a TotalTime counter are skipped rather than counted as 0.
      if (t != null && (max == null || t > max)) {
        max = t;
      }
    }
    return max;
  }

  /**
   * Computes the fragment metrics over the instances. A metric is reported if any instance has
   * it; an instance without it shows it as 0, and the average is over the instances that have it.
   * Labels are message keys passed through {@code translator}.
   */
  public ImpalaFragmentMetrics getMetrics(Function<String, String> translator) {
    Preconditions.checkNotNull(translator);
    List<ImpalaRuntimeProfileInstanceNode> instances = getInstances();
    List<Map<String, Double>> values = Lists.newArrayList();
    // One value map per instance, in the same order as instances, so index i matches in every
    // loop.
    for (int i = 0; i < instances.size(); i++) {
      values.add(Maps.<String, Double>newLinkedHashMap());
    }

    ImmutableList.Builder<ImpalaFragmentMetric> metadata = ImmutableList.builder();
    for (ImpalaFragmentMetric metric : ImpalaFragmentMetric.ALL) {
      List<Double> metricValues = Lists.newArrayList();
      int reported = 0;
      for (ImpalaRuntimeProfileInstanceNode instance : instances) {
        Double v = metric.getValue(instance);
        reported += v == null ? 0 : 1;
        // A missing value counts as 0 in the per-instance values and the cut points, but not in
        // the average's divisor.
        metricValues.add(v == null ? 0d : v);
      }
      // A metric no instance reports is left out of the metadata and out of every instance map.
      if (reported == 0) {
        continue;
      }
      double sum = 0;
      for (int i = 0; i < instances.size(); i++) {
        sum += metricValues.get(i);
        values.get(i).put(metric.getName(), metricValues.get(i));
      }
      // The average is over the reporting instances only. Values 10, missing and 20 give (10 + 0 +
      // 20) / 2 = 15, not 10.
      metadata.add(new ImpalaFragmentMetric(metric, translator.apply(metric.getLabelKey()),
          sum / reported,
          HistogramHelper.getSuggestedCutPoints(metricValues, MAX_METRIC_BINS, metric.getName())));
    }

    ImmutableList.Builder<ImpalaFragmentMetrics.ImpalaInstanceMetrics> instanceMetrics =
        ImmutableList.builder();
    for (int i = 0; i < instances.size(); i++) {
      // Colons in the GUID become dashes, so "a:b" yields the id "instance-a-b".
      instanceMetrics.add(new ImpalaFragmentMetrics.ImpalaInstanceMetrics(
          "instance-" + instances.get(i).getInstanceGUID().replace(':', '-'), values.get(i)));
    }
    return new ImpalaFragmentMetrics(metadata.build(), instanceMetrics.build());
  }
}
