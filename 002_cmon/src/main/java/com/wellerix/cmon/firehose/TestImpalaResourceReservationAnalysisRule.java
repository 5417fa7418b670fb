/*
 * Verifies ImpalaResourceReservationAnalysisRule, which reports the pool a query ran in and, when
 * the profile has it, the time spent waiting for reserved resources and that wait as a percentage.
 * The rule is built with the time formatters from the CMONConfiguration singleton, so the tests
 * need that configuration to load. Profiles pass through thrift into a tree before process runs. A
 * one-node tree checks that nothing is emitted when there is no data.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaResourceReservationAnalysisRule;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;

import java.io.IOException;
import java.util.Map;

import org.junit.Test;

public class TestImpalaResourceReservationAnalysisRule {
  static final String QUERY_WITH_POOL = "QUERY_WITH_POOL";
  static final String QUERY_WITH_RESOURCE_RESERVATION_WAIT_TIME =
      "QUERY_WITH_RESOURCE_RESERVATION_WAIT_TIME";

  /**
   * This is the tolerance for the parsed percentage. The expected value is a whole number, so the
   * tolerance only absorbs floating-point parsing.
   */
  static final Double EPSILON = 0.0001;

  @Test
  public void testForPool() throws IOException {
    ImpalaRuntimeProfile profile =
        TestImpalaRuntimeProfile.getRuntimeProfile(QUERY_WITH_POOL);
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);
    ImpalaResourceReservationAnalysisRule rule =
        new ImpalaResourceReservationAnalysisRule(
            CMONConfiguration.getSingleton().getImpalaRuntimeProfileTimeFormatters());
    Map<String, String> results = rule.process(tree);
    // The pool profile carries no wait time, so only the pool key appears.
    assertEquals(1, results.size());
    String pool = results.get("pool");
    assertEquals("root.queueA", pool);
  }

  @Test
  public void testForWaitTime() throws IOException {
    ImpalaRuntimeProfile profile =
        TestImpalaRuntimeProfile.getRuntimeProfile(
            QUERY_WITH_RESOURCE_RESERVATION_WAIT_TIME);
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);
    ImpalaResourceReservationAnalysisRule rule =
        new ImpalaResourceReservationAnalysisRule(
            CMONConfiguration.getSingleton().getImpalaRuntimeProfileTimeFormatters());
    Map<String,String> results = rule.process(tree);
    // Here the pool key is absent and both wait keys are present, which shows that pool and wait
    // time are emitted independently.
    assertEquals(2, results.size());
    long resourcesReservedWaitTime =
        Long.parseLong(results.get(
            "resources_reserved_wait_time"));
    assertEquals(1049, resourcesReservedWaitTime);
    double resourcesReservedWaitTimePercentage =
        Double.parseDouble(results.get(
            "resources_reserved_wait_time_percentage"));
    // The value is read with Double.parseDouble, so it must be a plain number without a percent
    // sign.
    assertEquals(78.0, resourcesReservedWaitTimePercentage, EPSILON);
  }

  @Test
  public void testNoNodes() {
    ImpalaRuntimeProfileTree tree =
        TestImpalaRuntimeProfile.createOneNodeTree("query");
    ImpalaResourceReservationAnalysisRule rule =
        new ImpalaResourceReservationAnalysisRule(
            CMONConfiguration.getSingleton().getImpalaRuntimeProfileTimeFormatters());
    // Unlike the plan rule, this rule emits no default keys for a root-only tree.
    assertTrue(rule.process(tree).isEmpty());
  }
}
