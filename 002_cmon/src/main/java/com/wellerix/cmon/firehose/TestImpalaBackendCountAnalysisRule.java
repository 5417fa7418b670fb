/*
 * Checks that ImpalaQueryNumberOfFragmentsAnalysisRule reports both the fragment count and the
 * backend count from a single stored profile.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaQueryNumberOfFragmentsAnalysisRule;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class TestImpalaBackendCountAnalysisRule {
  /**
   * The name of the stored profile that getRuntimeProfile loads.
   */
  static final String QUERY = "QUERY_WITH_BACKENDS_AND_FRAGMENTS";

  @Test
  public void testParseBackendCount() throws Exception {
    ImpalaRuntimeProfile profile = TestImpalaRuntimeProfile.getRuntimeProfile(QUERY);

    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();

    ImpalaRuntimeProfileTree tree =
      ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);

    ImpalaQueryNumberOfFragmentsAnalysisRule rule = new ImpalaQueryNumberOfFragmentsAnalysisRule();
    Map<String, String> results = rule.process(tree);

    // The rule returns counts as strings, so "55" must match exactly and a form such as "55.0"
    // would fail.
    Assert.assertEquals(2, results.size());
    Assert.assertEquals("55", results.get("num_fragments"));
    Assert.assertEquals("15", results.get("num_backends"));
  }
}
