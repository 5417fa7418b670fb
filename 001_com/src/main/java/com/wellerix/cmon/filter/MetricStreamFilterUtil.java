package com.wellerix.cmon.filter;

import com.wellerix.cmf.tsquery.FunctionMetric;
import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmf.tsquery.NonEntityFilter;
import com.wellerix.cmon.firehose.nozzle.MetricStreamFilter;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Describes a metric filter of a tsquery ({@code max(fd_open) > 1000}) as the nozzle reports it:
 * the stream the filter is about, the function that turns it into one value, the comparator and
 * the threshold.
 */
public class MetricStreamFilterUtil {

  private MetricStreamFilterUtil() {
  }

  public static MetricStreamFilter fromNonEntityFilter(NonEntityFilter filter) {
    Preconditions.checkNotNull(filter);
    Metric root = filter.getRootMetric();
    Metric stream = filter.getNonScalarMetricIfPossible();
    // Stays empty, not null, when the root is a plain metric with no function around it.
    String scalarFunction = "";
    String metricExpression = stream.getExpression();
    // For max(fd_open) > 1000 the root is the function and the stream is fd_open, so only the
    // function name is taken.
    if (root instanceof FunctionMetric) {
      scalarFunction = ((FunctionMetric) root).getMetricFunction().name();
      // The root is itself the stream, with no non-scalar argument to report, so the expression is
      // rebuilt from the function and its arguments.
      if (stream == root) {
        // A function of names only, such as count_service_roles(datanode, running), written
        // without spaces.
        List<String> args = Lists.newArrayList();
        for (Metric arg : root.getChildMetrics()) {
          args.add(arg.getExpression());
        }
        metricExpression = ((FunctionMetric) root).getMetricFunction() + "("
            + Joiner.on(",").join(args) + ")";
      }
    }
    return MetricStreamFilter.newBuilder()
        .setComparator(filter.getOp().getComparator())
        .setMetricExpression(metricExpression)
        .setScalarFunction(scalarFunction)
        .setValue(filter.getValue())
        .build();
  }
}
