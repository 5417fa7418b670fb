/*
 * Loads an MR2 job-counters fixture and runs MR2ResourceMetricsConverterAnalysisRule on it. It
 * checks that the derived cm_cpu_milliseconds attribute equals an exact whole-number value.
 */
package com.wellerix.cmon.firehose.work.yarn;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmon.firehose.YarnAnalysisRuleTestUtils;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;

import java.util.Map;

import org.junit.Test;

public class MR2ResourceMetricsConverterAnalysisRuleTest {

  @Test
  public void testConveredAttributes() {
    AvroYarnApplicationDetails details =
        YarnAnalysisRuleTestUtils.loadWithCounters("/mr2-job-counters-fixture.json");
    MR2ResourceMetricsConverterAnalysisRule rule = new MR2ResourceMetricsConverterAnalysisRule();

    Map<String, String> syntheticAttrs = rule.process(details);

    // The value is parsed as a long and compared exactly, so it must be a whole number with no
    // fractional part.
    assertEquals(215273550, Long.parseLong(syntheticAttrs.get("cm_cpu_milliseconds")));
  }
}
