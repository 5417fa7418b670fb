/*
 * Checks ImpalaInsertAnalysisRule. The test loads the named profile, converts it to a Thrift tree
 * and then to an ImpalaRuntimeProfileTree, runs the rule, and parses the row and byte counts back
 * from strings. A second test covers a tree built directly, which must give no results.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaInsertAnalysisRule;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;

import java.io.IOException;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import org.junit.Test;

public class TestImpalaInsertAnalysisRule {
  /**
   * Name of the encoded profile that getRuntimeProfile loads for the insert test.
   */
  static final String QUERY = "QUERY_WITH_BYTES_WRITTEN";

  @Test
  public void testBytesInsertedAnalysisRule() throws IOException  {
    ImpalaRuntimeProfile profile = TestImpalaRuntimeProfile.getRuntimeProfile(
        QUERY);
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree = ImpalaRuntimeProfileUtils.
        convertThriftProfileToTree(thriftTree);
    ImpalaInsertAnalysisRule rule = new ImpalaInsertAnalysisRule();
    Map<String, String> results = rule.process(tree);

    // Exactly two keys come back: rows inserted and HDFS bytes written.
    assertEquals(2, results.size());

    long rowsInserted = Long.parseLong(results.get("rows_inserted"));
    assertEquals(25, rowsInserted);

    long hdfsBytesWritten = Long.parseLong(results.get("hdfs_bytes_written"));
    assertEquals(2199, hdfsBytesWritten);
  }

  @Test
  public void testNoNodes() {
    ImpalaRuntimeProfileTree tree =
        TestImpalaRuntimeProfile.createOneNodeTree("query");
    ImpalaInsertAnalysisRule rule = new ImpalaInsertAnalysisRule();
    // No metrics are produced for a tree from createOneNodeTree.
    assertTrue(rule.process(tree).isEmpty());
  }
}
