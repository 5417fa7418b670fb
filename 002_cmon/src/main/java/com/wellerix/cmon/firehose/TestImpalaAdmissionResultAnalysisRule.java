/*
 * Checks that ImpalaAdmissionResultAnalysisRule reports how admission ended for two stored query
 * profiles. Each test loads a named profile, turns it into a Thrift tree, converts that into an
 * ImpalaRuntimeProfileTree and runs the rule on the tree.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaAdmissionResultAnalysisRule;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class TestImpalaAdmissionResultAnalysisRule {
  @Test
  public void testRejected() throws IOException {
    ImpalaRuntimeProfile profile = TestImpalaRuntimeProfile.getRuntimeProfile("REJECTED_QUERY");

    // The rule works on the converted tree, so the profile must pass through both conversions in
    // this order.
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();

    ImpalaRuntimeProfileTree tree = ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);

    ImpalaAdmissionResultAnalysisRule rule = new ImpalaAdmissionResultAnalysisRule();
    Map<String, String> results = rule.process(tree);

    // Comparing the whole map means the rule may emit no key other than admission_result.
    Assert.assertEquals(
      ImmutableMap.of("admission_result", "Rejected"),
      results);
  }

  @Test
  public void testTimedOut() throws IOException {
    ImpalaRuntimeProfile profile = TestImpalaRuntimeProfile.getRuntimeProfile("TIMED_OUT_QUERY");

    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();

    ImpalaRuntimeProfileTree tree = ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);

    ImpalaAdmissionResultAnalysisRule rule = new ImpalaAdmissionResultAnalysisRule();
    Map<String, String> results = rule.process(tree);

    // The expected text must match exactly, including the "(queued)" suffix.
    Assert.assertEquals(
      ImmutableMap.of("admission_result", "Timed out (queued)"),
      results);
  }
}
