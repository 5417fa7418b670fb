/*
 * Exercises ImpalaQueryStatusAnalysisRule, which reads a profile tree and reports a query_status
 * string and an oom flag among its results. Every test goes from profile to thrift tree to
 * ImpalaRuntimeProfileTree before calling process, then asserts on the returned string map. The
 * cases are a running query, a profile with no recognised status, cancellations in two profile
 * layouts, and two out-of-memory profiles. One test also feeds the rule's output into ImpalaQuery
 * to show that the cancelled state there depends on those synthetic attributes.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaQueryStatusAnalysisRule;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

import org.junit.Test;

public class TestImpalaQueryStatusAnalysisRule {
  @Test
  public void testWithOKQueryStatus() throws IOException {
    ImpalaRuntimeProfile profile =
        TestImpalaRuntimeProfile.getRuntimeProfile("EXECUTING_QUERY");
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);

    ImpalaQueryStatusAnalysisRule rule = new ImpalaQueryStatusAnalysisRule();
    Map<String, String> results = rule.process(tree);
    // Two entries are expected even for a plain OK status. Only query_status is checked here, so
    // this test does not pin the value of the other key.
    assertEquals(2, results.size());
    assertEquals("OK", results.get("query_status"));
  }

  @Test
  public void testWithoutQueryStatus() throws IOException {
    ImpalaRuntimeProfile profile =
        TestImpalaRuntimeProfile.getRuntimeProfile();
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);

    ImpalaQueryStatusAnalysisRule rule = new ImpalaQueryStatusAnalysisRule();
    Map<String, String> results = rule.process(tree);
    assertEquals(2, results.size());
    assertEquals("Unknown", results.get("query_status"));
  }

  @Test
  public void testCancelledQueryOldFormat() throws IOException {
    ImpalaRuntimeProfile profile =
        TestImpalaRuntimeProfile.getRuntimeProfile("CANCELLED_QUERY_OLD_FORMAT");
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);

    ImpalaQueryStatusAnalysisRule rule = new ImpalaQueryStatusAnalysisRule();
    Map<String, String> results = rule.process(tree);
    assertEquals(2, results.size());
    assertEquals("Cancelled", results.get("query_status"));
  }

  @Test
  public void testCancelledQueryNewFormat() throws IOException {
    ImpalaRuntimeProfile profile =
        TestImpalaRuntimeProfile.getRuntimeProfile("CANCELLED_QUERY_NEW_FORMAT");
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);

    ImpalaQueryStatusAnalysisRule rule = new ImpalaQueryStatusAnalysisRule();
    Map<String, String> results = rule.process(tree);
    assertEquals(2, results.size());
    assertEquals("Cancelled", results.get("query_status"));
  }

  @Test
  public void testCancelledQueryOPSAPS27153() throws IOException {
    ImpalaRuntimeProfile profile =
        TestImpalaRuntimeProfile.getRuntimeProfile("CANCELLED_QUERY_OPSAPS_27153");
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);

    ImpalaQueryStatusAnalysisRule rule = new ImpalaQueryStatusAnalysisRule();
    Map<String, String> results = rule.process(tree);
    // An ImpalaQuery built from the profile alone does not see the cancellation. The assertion
    // before setSyntheticAttributes proves that, and the one after proves that the rule's results
    // are what switch getIsCanceled to true; swapping the steps would make the first assertion
    // fail.
    ImpalaQuery impalaQuery = ImpalaQuery.fromProfile(profile);
    assertFalse(impalaQuery.getIsCanceled());
    // ImmutableMap.copyOf rejects null keys and values, so this call succeeds only if the rule's
    // map contains no nulls.
    impalaQuery.setSyntheticAttributes(ImmutableMap.copyOf(results));
    assertTrue(impalaQuery.getIsCanceled());
  }

  @Test
  public void testOom() throws IOException {
    ImpalaRuntimeProfile profile =
        TestImpalaRuntimeProfile.getRuntimeProfile("OOM_QUERY");
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);
    ImpalaQueryStatusAnalysisRule rule = new ImpalaQueryStatusAnalysisRule();
    Map<String, String> results = rule.process(tree);
    // Only the oom key is checked here, and its value is the string true.
    assertEquals("true", results.get("oom"));
  }

  @Test
  public void testOomReservation() throws IOException {
    ImpalaRuntimeProfile profile =
        TestImpalaRuntimeProfile.getRuntimeProfile("OOM_RESERVATION_QUERY");
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);
    ImpalaQueryStatusAnalysisRule rule = new ImpalaQueryStatusAnalysisRule();
    Map<String, String> results = rule.process(tree);
    assertEquals("true", results.get("oom"));
  }
}
