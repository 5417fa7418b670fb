/*
 * Checks the synthetic attribute map that MR2ProgressAnalysisRule builds from a running
 * application's progress fixture. The first test pins all 32 attributes. Combined values are the
 * sum of their map and reduce parts: tasks_pending is 2009 + 1 = 2010 and tasks_running is 4 + 0 =
 * 4. The second test clears one counter and checks the combined total.
 */
package com.wellerix.cmon.firehose.work.yarn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.wellerix.cmon.firehose.YarnAnalysisRuleTestUtils;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;

import java.io.IOException;
import java.util.Map;

import org.junit.Test;

public class MR2ProgressAnalysisRuleTest {

  @Test
  public void testProgressAttributes() throws IOException {
    AvroYarnApplicationDetails details =
        YarnAnalysisRuleTestUtils.loadWithProgressDetails("/yarnFixtures/am-running-app-1.json");
    MR2ProgressAnalysisRule rule = new MR2ProgressAnalysisRule();
    Map<String, String> syntheticAttrs = rule.process(details);
    // Exactly 32 keys are expected, and diagnostics must not be among them, so any attribute the
    // rule adds or drops breaks this count.
    assertEquals(32, syntheticAttrs.size());
    assertFalse(syntheticAttrs.containsKey("diagnostics"));

    assertEquals(2248, Long.parseLong(syntheticAttrs.get("maps_total")));
    assertEquals(235, Long.parseLong(syntheticAttrs.get("maps_completed")));
    assertEquals(1, Long.parseLong(syntheticAttrs.get("reduces_total")));
    assertEquals(0, Long.parseLong(syntheticAttrs.get("reduces_completed")));
    // 10.453737 matches 235 completed out of 2248 total maps, expressed as a percentage.
    assertEquals(10.453737, Double.parseDouble(syntheticAttrs.get("map_progress")), 0.0001);
    assertEquals(0.0, Double.parseDouble(syntheticAttrs.get("reduce_progress")), 0.0001);
    assertEquals(2009, Long.parseLong(syntheticAttrs.get("maps_pending")));
    assertEquals(4, Long.parseLong(syntheticAttrs.get("maps_running")));
    assertEquals(1, Long.parseLong(syntheticAttrs.get("reduces_pending")));
    assertEquals(0, Long.parseLong(syntheticAttrs.get("reduces_running")));
    // 2010 equals maps_pending 2009 plus reduces_pending 1.
    assertEquals(2010, Long.parseLong(syntheticAttrs.get("tasks_pending")));
    assertEquals(4, Long.parseLong(syntheticAttrs.get("tasks_running")));
    assertEquals(false, Boolean.valueOf(Boolean.parseBoolean(syntheticAttrs.get("uberized"))));

    assertEquals(1, Long.parseLong(syntheticAttrs.get("new_reduce_attempts")));
    assertEquals(0, Long.parseLong(syntheticAttrs.get("running_reduce_attempts")));
    assertEquals(0, Long.parseLong(syntheticAttrs.get("failed_reduce_attempts")));
    assertEquals(0, Long.parseLong(syntheticAttrs.get("killed_reduce_attempts")));
    assertEquals(0, Long.parseLong(syntheticAttrs.get("successful_reduce_attempts")));
    assertEquals(2009, Long.parseLong(syntheticAttrs.get("new_map_attempts")));
    assertEquals(4, Long.parseLong(syntheticAttrs.get("running_map_attempts")));
    assertEquals(0, Long.parseLong(syntheticAttrs.get("failed_map_attempts")));
    assertEquals(0, Long.parseLong(syntheticAttrs.get("killed_map_attempts")));
    assertEquals(235, Long.parseLong(syntheticAttrs.get("successful_map_attempts")));
    // The task-level attempt counts equal the map and reduce ones added: new 2009 + 1 = 2010,
    // running 4 + 0, successful 235 + 0.
    assertEquals(2010, Long.parseLong(syntheticAttrs.get("new_tasks_attempts")));
    assertEquals(4, Long.parseLong(syntheticAttrs.get("running_tasks_attempts")));
    assertEquals(0, Long.parseLong(syntheticAttrs.get("failed_tasks_attempts")));
    assertEquals(0, Long.parseLong(syntheticAttrs.get("killed_tasks_attempts")));
    assertEquals(235, Long.parseLong(syntheticAttrs.get("successful_tasks_attempts")));

    // 2249 equals maps_total 2248 plus reduces_total 1, and tasks_completed equals 235 maps plus 0
    // reduces.
    assertEquals(2249, Long.parseLong(syntheticAttrs.get("total_task_num")));
    assertEquals(235, Long.parseLong(syntheticAttrs.get("tasks_completed")));
  }

  @Test
  public void testMissingReduceCounter() throws IOException {
    AvroYarnApplicationDetails details =
        YarnAnalysisRuleTestUtils.loadWithProgressDetails("/yarnFixtures/am-running-app-1.json");
    // A missing side of a pair counts as zero in the total.
    details.getMrProgress().setReducesPending(null);
    Map<String, String> syntheticAttrs = new MR2ProgressAnalysisRule().process(details);
    // Expected 2009 is maps_pending plus zero for the cleared reduce side, one less than the 2010
    // in the full fixture.
    assertEquals(2009, Long.parseLong(syntheticAttrs.get("tasks_pending")));
  }
}
