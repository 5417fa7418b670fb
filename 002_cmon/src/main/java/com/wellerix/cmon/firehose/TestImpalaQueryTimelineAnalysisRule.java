/*
 * Checks that ImpalaQueryTimelineAnalysisRule extracts the admission wait from a profile's
 * timeline, after the usual round trip through thrift into an ImpalaRuntimeProfileTree.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;

import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaQueryTimelineAnalysisRule;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.junit.Test;

public class TestImpalaQueryTimelineAnalysisRule {
  static final String QUERY = "QUERY_WITH_ADMISSION_WAIT";
  @Test
  public void testAdmissionWait() throws Exception {
    ImpalaRuntimeProfile profile = TestImpalaRuntimeProfile.getRuntimeProfile(QUERY);
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);
    ImpalaQueryTimelineAnalysisRule rule = new ImpalaQueryTimelineAnalysisRule();
    Map<String, String> results = rule.process(tree);
    // Whole-map equality means the rule must emit admission_wait and nothing else, with the value
    // as the bare decimal string 15430. An extra key, or a value formatted with units, would fail
    // this test.
    assertEquals(ImmutableMap.of("admission_wait", "15430"), results);
  }
}
