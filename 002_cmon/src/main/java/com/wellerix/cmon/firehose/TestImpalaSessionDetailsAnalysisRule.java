/*
 * Tests ImpalaSessionDetailsAnalysisRule, which pulls the server version string and, where the
 * profile has them, the session id, session type, client network address and connected user.
 * Profiles pass through thrift and back into an ImpalaRuntimeProfileTree before process runs. The
 * rule is built with the session types from the CMONConfiguration singleton. The cases add one
 * field set at a time, from version only to session fields to the connected user, and end with an
 * empty tree.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.rules.ImpalaSessionDetailsAnalysisRule;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;

import java.util.Map;

import org.junit.Test;

public class TestImpalaSessionDetailsAnalysisRule {
  static final String QUERY_WITH_SESSION_DATA = "QUERY_WITH_SESSION_DATA";
  /**
   * The profile selected here is the local-read-stats one, used as an example of a profile without
   * session fields.
   */
  static final String QUERY_WITH_NO_SESSION_DATA = "QUERY_WITH_LOCAL_READ_STATS";
  static final String QUERY_WITH_ADDITIONAL_USER_INFO =
      "QUERY_WITH_ADDITIONAL_USER_INFO";

  @Test
  public void testWithNoSessionData() throws Exception {
    ImpalaRuntimeProfile profile =
        TestImpalaRuntimeProfile.getRuntimeProfile(QUERY_WITH_NO_SESSION_DATA);
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);
    ImpalaSessionDetailsAnalysisRule rule =
        new ImpalaSessionDetailsAnalysisRule(
            CMONConfiguration.getSingleton().getImpalaSessionTypes());
    Map<String, String> results = rule.process(tree);
    // Only impala_version is present, so the session keys are omitted rather than filled with
    // blanks.
    assertEquals(1, results.size());
    assertEquals(
        "impalad version 1.1-INTERNAL RELEASE (build 33eb957617fc4ce6dedb7ee4e9d47d1cfa7c9d33)",
        results.get("impala_version"));
  }

  @Test
  public void testWithSessionData() throws Exception {
    ImpalaRuntimeProfile profile =
        TestImpalaRuntimeProfile.getRuntimeProfile(QUERY_WITH_SESSION_DATA);
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);
    ImpalaSessionDetailsAnalysisRule rule =
        new ImpalaSessionDetailsAnalysisRule(
            CMONConfiguration.getSingleton().getImpalaSessionTypes());
    Map<String, String> results = rule.process(tree);
    // Four keys are expected: version, session id, session type and network address, each compared
    // as an exact string.
    assertEquals(4, results.size());
    assertEquals(
        "impalad version 1.2-INTERNAL RELEASE (build 904cbc1d777108c431be6ee1e89003c6c0b7967b)",
        results.get("impala_version"));
    assertEquals("55456ce71e83b398:1e9ae2811ee04c86", results.get("session_id"));
    assertEquals("BEESWAX", results.get("session_type"));
    assertEquals("::ffff:10.20.205.93:37882", results.get("network_address"));
  }

  @Test
  public void testWithAdditionalUserDataNoDelegation() throws Exception {
    ImpalaRuntimeProfile profile =
        TestImpalaRuntimeProfile.getRuntimeProfile(
            QUERY_WITH_ADDITIONAL_USER_INFO);
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);
    ImpalaSessionDetailsAnalysisRule rule =
        new ImpalaSessionDetailsAnalysisRule(
            CMONConfiguration.getSingleton().getImpalaSessionTypes());
    Map<String, String> results = rule.process(tree);
    // The fifth key is connected_user; the other four keep the same names as in the previous case.
    assertEquals(5, results.size());
    assertEquals(
        "impalad version 1.5.0-cdh5-INTERNAL RELEASE (build a6d49056eefa873524903c8ff01b2629920a6d47)",
        results.get("impala_version"));
    assertEquals("854b75d53e210718:d2b1bc1da883168a", results.get("session_id"));
    assertEquals("BEESWAX", results.get("session_type"));
    assertEquals("::ffff:10.20.81.88:54902", results.get("network_address"));
    assertEquals("root", results.get("connected_user"));
  }

  @Test
  public void testNoNodes() {
    ImpalaRuntimeProfileTree tree =
        TestImpalaRuntimeProfile.createOneNodeTree("query");
    ImpalaSessionDetailsAnalysisRule rule =
        new ImpalaSessionDetailsAnalysisRule(
            CMONConfiguration.getSingleton().getImpalaSessionTypes());
    // Even impala_version is absent for a root-only tree, so the map is empty.
    assertTrue(rule.process(tree).isEmpty());
  }
}
