/*
 * Picks the CPU-milliseconds task counter out of a YARN application's MapReduce data and returns
 * it as the single attribute cm_cpu_milliseconds, with one metadata entry taken from
 * WorkResourcesAttributesMetadata.
 */
package com.wellerix.cmon.firehose.work.yarn;

import com.wellerix.cmon.firehose.MR2CountersAnalysisRule;
import com.wellerix.cmon.firehose.YarnAnalysisRule;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.nozzle.MR2ApplicationData;
import com.wellerix.cmon.firehose.nozzle.MR2Counter;
import com.wellerix.cmon.firehose.work.WorkResourcesAttributesMetadata;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Fetch CPU metric counter from MR2ApplicationData instance from 
 * AvroYarnApplicationDetails and put it in the returned Map.
 */
public class MR2ResourceMetricsConverterAnalysisRule implements YarnAnalysisRule {
  
  /**
   * Compared with each counter's full name as built by MR2CountersAnalysisRule.getFullCounterName.
   */
  private static final String MR2_CPU_MILLISECONDS_COUNTER_NAME = 
      "org.apache.hadoop.mapreduce.taskcounter.cpu_milliseconds";

  @Override
  public Map<String, String> process(AvroYarnApplicationDetails appDetails) {
    Preconditions.checkNotNull(appDetails);
    MR2ApplicationData data = appDetails.getMr2Data();
    // Missing data or a missing counter list gives an empty map instead of an error.
    if (data == null) {
      return Collections.emptyMap();
    }
    
    List<MR2Counter> counters = data.getCounters();
    if (counters == null) {
      return Collections.emptyMap();
    }
    
    // Stays empty when no counter matches; if several counters match, the last one's total wins.
    Map<String, String> work = Maps.newHashMap();
    
    for (MR2Counter counter : counters) {
      String fullCounterName = MR2CountersAnalysisRule.getFullCounterName(counter);
      if (MR2_CPU_MILLISECONDS_COUNTER_NAME.equals(fullCounterName)) {
        // A null total value throws NullPointerException here.
        work.put("cm_cpu_milliseconds", 
            Long.toString(counter.getTotalValue().longValue()));
      }
    }
    
    return work;
  }

  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    return ImmutableList.of(WorkResourcesAttributesMetadata.CPU_TIME_METADATA);
  }

}
