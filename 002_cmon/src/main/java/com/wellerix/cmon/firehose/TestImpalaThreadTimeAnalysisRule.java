/*
 * Checks ImpalaThreadTimeAnalysisRule, which splits thread time into CPU, storage wait, and
 * network send and receive waits. It also reports planning and client fetch waits, each as an
 * absolute value with a percentage. The private process helper does the shared profile load,
 * thrift round trip and rule construction with the configured time formatters, so the tests differ
 * only in the profile and the assertions. Two profile layouts must yield the same 13 keys, and a
 * root-only tree must yield an empty map.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.rules.ImpalaThreadTimeAnalysisRule;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;

import java.io.IOException;
import java.util.Map;

import org.junit.Test;

public class TestImpalaThreadTimeAnalysisRule {
  /**
   * The expected percentages are whole numbers, so this tight tolerance only absorbs
   * floating-point parsing.
   */
  private static final double EPSILON = 1e-8;
  static final String QUERY  = "QUERY_WITH_CPU_USAGE";
  static final String QUERY_POST_5_10 = "QUERY_WITH_5_10_THREAD_CPU_TIME";

  private Map<String, String> process(String queryFileName) throws IOException {
    ImpalaRuntimeProfile profile =
        TestImpalaRuntimeProfile.getRuntimeProfile(queryFileName);
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);
    ImpalaThreadTimeAnalysisRule rule =
        new ImpalaThreadTimeAnalysisRule(CMONConfiguration.getSingleton().getImpalaRuntimeProfileTimeFormatters());
    return rule.process(tree);
  }

  @Test
  public void testThreadTimeAnalysisRule() throws IOException {
    Map<String, String> results = process(QUERY);
    // The thirteen keys are the total, plus six times and their six percentages.
    assertEquals(13, results.size());
    long totalTime = Long.parseLong(results.get( "thread_total_time"));
    assertEquals(118418, totalTime);
    long cpuTime = Long.parseLong(results.get( "thread_cpu_time"));
    assertEquals(55812, cpuTime);
    double cpuTimePercentage =
        Double.valueOf(results.get("thread_cpu_time_percentage"));
    // Worked check: 55812 / 118418 is about 47.13%, stored as 47, while 53278 / 118418 is about
    // 44.99%, stored as 45. The values are therefore rounded to the nearest whole percent of
    // thread_total_time, not truncated.
    assertEquals(47.0, cpuTimePercentage, EPSILON);
    long storageWaitTime =
        Long.parseLong(results.get( "thread_storage_wait_time"));
    assertEquals(53278, storageWaitTime);
    double storageWaitTimePercentage =
        Double.valueOf(results.get("thread_storage_wait_time_percentage"));
    assertEquals(45.0, storageWaitTimePercentage, EPSILON);
    long networkSendWaitTime =
        Long.parseLong(results.get( "thread_network_send_wait_time"));
    assertEquals(0, networkSendWaitTime);
    double networkSendWaitTimePercentage =
        Double.valueOf(results.get("thread_network_send_wait_time_percentage"));
    assertEquals(0.0, networkSendWaitTimePercentage, EPSILON);
    long networkReceiveWaitTime =
        Long.parseLong(results.get( "thread_network_receive_wait_time"));
    assertEquals(9327, networkReceiveWaitTime);
    double networkReceiveWaitTimePercentage =
        Double.valueOf(results.get("thread_network_receive_wait_time_percentage"));
    // 9327 / 118418 is about 7.88%, which rounds to 8. The CPU, storage and receive shares add up
    // to 100.
    assertEquals(8.0, networkReceiveWaitTimePercentage, EPSILON);
    long planningWaitTime =
        Long.parseLong(results.get( "planning_wait_time"));
    assertEquals(1123, planningWaitTime);
    double planningWaitTimePercentage =
        Double.valueOf(results.get("planning_wait_time_percentage"));
    // 1123 measured against the 118418 total would be under 1%, so the planning percentage must
    // use a base other than thread_total_time.
    assertEquals(10.0, planningWaitTimePercentage, EPSILON);
    long clientFetchWaitTime =
        Long.parseLong(results.get( "client_fetch_wait_time"));
    assertEquals(34, clientFetchWaitTime);
    double clientFetchWaitTimePercentage =
        Double.valueOf(results.get("client_fetch_wait_time_percentage"));
    // 34 / 118418 rounds to 0.
    assertEquals(0.0, clientFetchWaitTimePercentage, EPSILON);
  }

  @Test
  public void testQueryPofileChange510() throws IOException {
    Map<String, String> results = process(QUERY_POST_5_10);
    // The newer profile layout must still produce all thirteen keys, though only the two totals
    // are pinned.
    assertEquals(13, results.size());
    long totalTime = Long.parseLong(results.get("thread_total_time"));
    assertEquals(1150, totalTime);
    long cpuTime = Long.parseLong(results.get("thread_cpu_time"));
    assertEquals(741, cpuTime);
  }

  @Test
  public void testNoNodes() {
    ImpalaRuntimeProfileTree tree =
        TestImpalaRuntimeProfile.createOneNodeTree("query");
    ImpalaThreadTimeAnalysisRule rule =
        new ImpalaThreadTimeAnalysisRule(CMONConfiguration.getSingleton().getImpalaRuntimeProfileTimeFormatters());
    // The map's toString serves as the failure message, so any unexpected keys show up in the
    // report.
    assertTrue(rule.process(tree).toString(), rule.process(tree).isEmpty());
  }
}
