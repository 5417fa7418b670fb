/*
 * Checks that ImpalaDataStreamerAnalysisRule extracts exactly one numeric value from a profile. It
 * runs on the default stored profile, on a second profile loaded by the key given, and on a bare
 * one-node tree. Each profile-based test follows the same load, Thrift conversion and tree
 * conversion chain before calling process.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaDataStreamerAnalysisRule;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;

import java.io.IOException;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class TestImpalaDataStreamerAnalysisRule {

  @Test
  public void testBasicNetworkIOAnalysisRule() throws IOException {
    // The no-argument overload loads the default stored profile.
    ImpalaRuntimeProfile profile = TestImpalaRuntimeProfile.getRuntimeProfile();

    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();

    ImpalaRuntimeProfileTree tree =
      ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);

    ImpalaDataStreamerAnalysisRule rule = new ImpalaDataStreamerAnalysisRule();

    Map<String, String> results = rule.process(tree);

    // Only the value is checked and the key is ignored. Parsing it as a double with a 0.0001
    // tolerance lets "7254" and "7254.0" both pass.
    Assert.assertEquals(1, results.size());
    Assert.assertEquals(
        7254.0,
        Double.parseDouble(results.values().iterator().next()),
        0.0001);
  }

  @Test
  public void testKrpcBasicNetworkIOAnalysisRule() throws IOException {
    // The profile is loaded by the key string exactly as given.
    ImpalaRuntimeProfile profile =
        TestImpalaRuntimeProfile.getRuntimeProfile("37409dd840fe2860:4d99ccdf00000000");

    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();

    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);

    ImpalaDataStreamerAnalysisRule rule = new ImpalaDataStreamerAnalysisRule();

    Map<String, String> results = rule.process(tree);

    Assert.assertEquals(1, results.size());
    // This case expects 1567.0 from the same single-entry rule.
    Assert.assertEquals(
        1567.0,
        Double.parseDouble(results.values().iterator().next()),
        0.0001);
  }

  @Test
  public void testNoNodes() {
    ImpalaRuntimeProfileTree tree = TestImpalaRuntimeProfile.createOneNodeTree("query");
    ImpalaDataStreamerAnalysisRule rule = new ImpalaDataStreamerAnalysisRule();

    // With no streamer nodes to read, the rule must return an empty map rather than fail.
    Assert.assertTrue(rule.process(tree).isEmpty());
  }
}
