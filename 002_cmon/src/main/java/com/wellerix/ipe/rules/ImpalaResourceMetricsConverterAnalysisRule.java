package com.wellerix.ipe.rules;

import com.wellerix.cmon.firehose.work.WorkResourcesAttributesMetadata;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

/**
 * The CPU time of the query in milliseconds, under the attribute that every kind of work uses for
 * it ("cm_cpu_milliseconds").
 */
public class ImpalaResourceMetricsConverterAnalysisRule
    implements AnalysisRule<ImpalaRuntimeProfileTree> {

  @Override
  public Map<String, String> process(ImpalaRuntimeProfileTree tree) {
    Preconditions.checkNotNull(tree);
    // The fragments' CPU time counters; profiles without them give the threads' user and system
    // time.
    Long cpuNanos = ImpalaAttributes.sum(tree, "", "TotalCpuTime");
    if (cpuNanos == null) {
      // This fallback is used only when no CPU time counter sums to a value.
      cpuNanos = ImpalaThreadTimeAnalysisRule.getThreadCpuTimeNanos(tree);
    }
    if (cpuNanos == null) {
      return ImmutableMap.of();
    }
    // The result is a double, so fractions of a millisecond are kept. For example, 2,500,000 ns
    // gives "2.5".
    return ImmutableMap.of(WorkResourcesAttributesMetadata.CPU_TIME_METADATA.getName(),
        Double.toString(cpuNanos / 1e6));
  }

  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    return ImmutableList.of(WorkResourcesAttributesMetadata.CPU_TIME_METADATA);
  }
}
