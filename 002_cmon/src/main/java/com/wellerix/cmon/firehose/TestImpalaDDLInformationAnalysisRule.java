/*
 * Checks that ImpalaDDLInformationAnalysisRule reports a DDL type only when the profile holds one.
 * The tests cover a SHOW TABLES profile, a profile with no DDL data and a bare one-node tree, and
 * the last two must both produce an empty map.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaDDLInformationAnalysisRule;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class TestImpalaDDLInformationAnalysisRule {
  static final String QUERY_WITH_DDL_DATA = "SHOW_TABLES_QUERY";
  /**
   * A profile name that the local-read tests also load, used here because its query carries no DDL
   * data.
   */
  static final String QUERY_WITH_NO_DDL_DATA = "QUERY_WITH_LOCAL_READ_STATS";

  @Test
  public void testWithoutData() throws Exception {
    ImpalaRuntimeProfile profile =
      TestImpalaRuntimeProfile.getRuntimeProfile(QUERY_WITH_NO_DDL_DATA);

    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();

    ImpalaRuntimeProfileTree tree =
      ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);

    ImpalaDDLInformationAnalysisRule rule = new ImpalaDDLInformationAnalysisRule();
    // The result must be an empty map, not null, since isEmpty is called on it directly.
    Assert.assertTrue(rule.process(tree).isEmpty());
  }

  @Test
  public void testWithData() throws Exception {
    ImpalaRuntimeProfile profile = TestImpalaRuntimeProfile.getRuntimeProfile(QUERY_WITH_DDL_DATA);

    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();

    ImpalaRuntimeProfileTree tree =
      ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);

    ImpalaDDLInformationAnalysisRule rule = new ImpalaDDLInformationAnalysisRule();

    Map<String, String> results = rule.process(tree);

    Assert.assertEquals(1, results.size());
    Assert.assertEquals("SHOW_TABLES", results.get("ddl_type"));
  }

  @Test
  public void testNoNodes() {
    // The tree has one node named "query" and no children, so the rule must cope with a tree that
    // holds none of the nodes it searches for.
    ImpalaRuntimeProfileTree tree = TestImpalaRuntimeProfile.createOneNodeTree("query");

    ImpalaDDLInformationAnalysisRule rule = new ImpalaDDLInformationAnalysisRule();
    Assert.assertTrue(rule.process(tree).isEmpty());
  }
}
