/*
 * Checks the HBase IO rule's byte count and scan rate on a stored HBase profile. It also checks
 * that the HDFS IO rule returns an empty map on a bare one-node tree.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaHBaseIOAnalysisRule;
import com.wellerix.ipe.rules.ImpalaHDFSIOAnalysisRule;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;

import java.io.IOException;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class TestImpalaHBaseAnalysisRule {
  static final String HBASE_QUERY = "HBASE_QUERY";

  @Test
  public void testQueryWithLocalReadStats() throws IOException {
    ImpalaRuntimeProfile profile = TestImpalaRuntimeProfile.getRuntimeProfile(HBASE_QUERY);

    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();

    ImpalaRuntimeProfileTree tree =
      ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);

    ImpalaHBaseIOAnalysisRule rule = new ImpalaHBaseIOAnalysisRule();

    Map<String, String> results = rule.process(tree);

    // The rule must emit exactly these two keys, the total bytes read and the average scanner
    // rate.
    Assert.assertEquals(2, results.size());

    // Parsing with Long.parseLong means the byte count must be written as an integer, with no
    // decimal point.
    long bytesRead = Long.parseLong(results.get("hbase_bytes_read"));
    Assert.assertEquals(4930585, bytesRead);

    double bytesPerSecond =
        Double.parseDouble(results.get("hbase_scanner_average_bytes_read_per_second"));
    // The tolerance of 1e-7 keeps roughly the full double precision, so even a small change in how
    // the rate is computed would fail here.
    Assert.assertEquals(29224324.63886384, bytesPerSecond, 0.0000001);
  }

  @Test
  public void testNoNodes() {
    ImpalaRuntimeProfileTree tree = TestImpalaRuntimeProfile.createOneNodeTree("query");

    // This test runs the HDFS IO rule, not the HBase one, on the bare tree.
    ImpalaHDFSIOAnalysisRule rule = new ImpalaHDFSIOAnalysisRule();

    Assert.assertTrue(rule.process(tree).isEmpty());
  }
}
