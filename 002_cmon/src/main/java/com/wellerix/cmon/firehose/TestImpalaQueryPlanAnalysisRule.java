/*
 * Checks that ImpalaQueryPlanAnalysisRule turns a profile tree into string-valued flags for
 * missing and corrupt statistics, plus a per-node peak memory estimate. Each profile test loads a
 * named profile through TestImpalaRuntimeProfile, serialises it with generateThriftProfile,
 * converts it back with convertThriftProfileToTree, and only then runs the rule, so the rule sees
 * the tree shape produced from thrift data. The single-node case shows which keys remain when the
 * plan has nothing to read.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;

import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaQueryPlanAnalysisRule;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;

import java.util.Map;

import org.junit.Test;

public class TestImpalaQueryPlanAnalysisRule {
  static final String QUERY_WITH_WITH_POOL = "QUERY_WITH_POOL";
  /**
   * The constant names and the profile names they hold differ; it is the string value that selects
   * the profile.
   */
  static final String QUERY_WITH_STATS_MISSING_WARNING = "QUERY_WITH_STATS_WARNING";
  static final String QUERY_WITH_STATS_CORRUPT_WARNING =
    "QUERY_WITH_STATS_CORRUPT_WARNING";

  @Test
  public void testQueryStatsMissingWarning() throws Exception {
    ImpalaRuntimeProfile profile = TestImpalaRuntimeProfile.getRuntimeProfile(
        QUERY_WITH_STATS_MISSING_WARNING);
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);
    ImpalaQueryPlanAnalysisRule rule = new ImpalaQueryPlanAnalysisRule();
    Map<String, String> results = rule.process(tree);
    // Three keys are expected: the two flags and the memory estimate. The flags are the strings
    // true and false, not Boolean objects.
    assertEquals(3, results.size());
    assertEquals("false", results.get("stats_corrupt"));
    assertEquals("true", results.get("stats_missing"));

    String memoryEstimateString = results.get("estimated_per_node_peak_memory");
    // The estimate comes back as a decimal string, so it is parsed before the numeric comparison;
    // a non-numeric value would fail here with NumberFormatException rather than with an
    // assertion.
    long memoryEstimate = Long.valueOf(memoryEstimateString);
    assertEquals(201326592, memoryEstimate);
  }

  @Test
  public void testQueryStatsCorruptWarning() throws Exception {
    ImpalaRuntimeProfile profile = TestImpalaRuntimeProfile.getRuntimeProfile(
        QUERY_WITH_STATS_CORRUPT_WARNING);
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);
    ImpalaQueryPlanAnalysisRule rule = new ImpalaQueryPlanAnalysisRule();
    Map<String, String> results = rule.process(tree);
    assertEquals(3, results.size());
    // The corrupt and missing flags are reported independently: here the corrupt flag is set while
    // missing stays false, the reverse of the previous test.
    assertEquals("true", results.get("stats_corrupt"));
    assertEquals("false", results.get("stats_missing"));

    String memoryEstimateString = results.get("estimated_per_node_peak_memory");
    long memoryEstimate = Long.valueOf(memoryEstimateString);
    assertEquals(738197504, memoryEstimate);
  }

  @Test
  public void testNoNodes() {
    ImpalaRuntimeProfileTree tree =
        TestImpalaRuntimeProfile.createOneNodeTree("query");
    ImpalaQueryPlanAnalysisRule rule = new ImpalaQueryPlanAnalysisRule();
    Map<String,String> results = rule.process(tree);
    // A root-only tree gives no estimate, so the count drops to two, but both flags are still
    // emitted as false rather than left out.
    assertEquals(2, results.size());
    assertEquals("false", results.get("stats_corrupt"));
    assertEquals("false", results.get("stats_missing"));
  }
}
