/*
 * Checks ImpalaMemoryUsageAnalysisRule, built in every test with the time formatters from the
 * CMONConfiguration singleton. One test runs the full path from a named profile, through a Thrift
 * tree and an ImpalaRuntimeProfileTree, into process. Another gives a tree from createOneNodeTree
 * and expects no results. The last calls parseUsage directly on space-separated
 * "host:port(amount)" strings to check how it picks the peak node.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaMemoryUsageAnalysisRule;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;

import java.io.IOException;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import org.junit.Test;

public class TestImpalaMemoryUsageAnalysisRule {
  /**
   * One entry whose amount is a bare 0 with no unit.
   */
  private static final String USAGE_SINGLE_ENTRY_ZERO_BYTES = "worker01.single.example:22000(0)";

  static final String QUERY_WITH_TIME_SERIES = "QUERY_WITH_TIME_SERIES";
  /**
   * Twenty entries, mostly in MB, with some bare zeros mixed in.
   */
  static final String USAGE_WITH_ZERO_BYTES = "node01.cluster.example:22000(33.11 MB) node02.cluster.example:22000(95.79 MB) node03.cluster.example:22000(11.11 MB) node04.cluster.example:22000(103.47 MB) node05.cluster.example:22000(92.88 MB) node06.cluster.example:22000(119.37 MB) node07.cluster.example:22000(2.49 MB) node08.cluster.example:22000(98.93 MB) node09.cluster.example:22000(125.57 MB) node10.cluster.example:22000(120.10 MB) node11.cluster.example:22000(26.68 MB) node12.cluster.example:22000(122.38 MB) node13.cluster.example:22000(51.21 MB) node14.cluster.example:22000(56.95 MB) node15.cluster.example:22000(0) node16.cluster.example:22000(112.10 MB) node17.cluster.example:22000(105.58 MB) node18.cluster.example:22000(127.76 MB) node19.cluster.example:22000(0) node20.cluster.example:22000(0)";

  @Test
  public void testMemoryUsageAnalysisRule() throws IOException {
    ImpalaRuntimeProfile profile = TestImpalaRuntimeProfile.getRuntimeProfile(
        QUERY_WITH_TIME_SERIES);
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree = ImpalaRuntimeProfileUtils.
        convertThriftProfileToTree(thriftTree);
    ImpalaMemoryUsageAnalysisRule rule = new ImpalaMemoryUsageAnalysisRule(
        CMONConfiguration.getSingleton().getImpalaRuntimeProfileTimeFormatters());
    Map<String, String> results = rule.process(tree);

    // Four keys: per-node peak, the node that hit it, aggregate peak and accrual.
    assertEquals(4, results.size());

    double perNodePeak = Double.parseDouble(results.get(
        "memory_per_node_peak"));
    assertEquals(837675909.12, perNodePeak, .0000001);

    assertEquals("127.0.0.1:22000", results.get("memory_per_node_peak_node"));

    double aggregatePeak = Double.parseDouble(results.get(
        "memory_aggregate_peak"));
    assertEquals(Double.parseDouble("1.66485888E9"), aggregatePeak,
        .0000001);

    double totalConsumption = Double.parseDouble(results.get("memory_accrual"));
    // Prints the accrual divided by 1024^3 and asserts nothing on that value.
    System.out.println(totalConsumption / (1024 * 1024 * 1024));
    assertEquals(Double.parseDouble("1.0707975864E10"), totalConsumption,
        .0000001);
  }

  @Test
  public void testNoNodes() {
    ImpalaRuntimeProfileTree tree =
        TestImpalaRuntimeProfile.createOneNodeTree("query");
    ImpalaMemoryUsageAnalysisRule rule = new ImpalaMemoryUsageAnalysisRule(
        CMONConfiguration.getSingleton().getImpalaRuntimeProfileTimeFormatters());
    assertTrue(rule.process(tree).isEmpty());
  }

  @Test
  public void testParseUsage() {
    ImpalaMemoryUsageAnalysisRule rule = new ImpalaMemoryUsageAnalysisRule(
        CMONConfiguration.getSingleton().getImpalaRuntimeProfileTimeFormatters());
    // This calls parseUsage directly rather than process, so no profile tree is needed.
    ImpalaMemoryUsageAnalysisRule.PerNodePeak peak = rule.parseUsage(USAGE_WITH_ZERO_BYTES);

    // The largest entry is node18 at 127.76 MB, and 127.76 × 1048576 = 133966069.76, so MB is
    // scaled by 1024 × 1024.
    assertEquals(1.3396606976E8, peak.peak, .0000001);
    assertEquals("node18.cluster.example:22000", peak.node);

    peak = rule.parseUsage(USAGE_SINGLE_ENTRY_ZERO_BYTES);
    // With a single zero entry, the peak is 0 but that entry's node is still reported.
    assertEquals(0, peak.peak, .0000001);
    assertEquals("worker01.single.example:22000", peak.node);
  }

}
