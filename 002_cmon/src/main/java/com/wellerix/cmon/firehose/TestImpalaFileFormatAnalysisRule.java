/*
 * Checks that ImpalaFileFormatAnalysisRule returns one entry for the default stored profile.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaFileFormatAnalysisRule;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;

import java.io.IOException;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class TestImpalaFileFormatAnalysisRule {

  @Test
  public void testBasicFileFormatAnalysis() throws IOException {
    // This is the default profile that the data-streamer test also uses.
    ImpalaRuntimeProfile profile = TestImpalaRuntimeProfile.getRuntimeProfile();

    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();

    ImpalaRuntimeProfileTree tree =
      ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);

    ImpalaFileFormatAnalysisRule rule = new ImpalaFileFormatAnalysisRule();

    Map<String, String> results = rule.process(tree);

    Assert.assertEquals(1, results.size());
    // The value is compared as an exact string, slash included, so any change in case or separator
    // breaks the test.
    Assert.assertEquals("TEXT/NONE", results.values().iterator().next());
  }

}
