/*
 * Checks that MR2CountersAnalysisRule.process turns an application's MR2 counters into a map of
 * string attributes. When there is no MR2 data, or the counter list is null or empty, the result
 * must be empty. With the counters fixture from loadWithCounters, each counter must yield three
 * attributes: total, map and reduce values, each written as a decimal long. Their keys are the
 * prefixes "counter:", "map_counter:" and "reduce_counter:" joined to getFullCounterName. A fixed
 * set of job-wide totals is checked separately.
 */
package com.wellerix.cmon.firehose;

import static com.wellerix.cmon.firehose.YarnAnalysisRuleTestUtils.loadWithCounters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.nozzle.MR2ApplicationData;
import com.wellerix.cmon.firehose.nozzle.MR2Counter;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class TestMR2CountersAnalysisRule {

  @Test
  public void testNonMR2Application() {
    AvroYarnApplicationDetails details = mock(AvroYarnApplicationDetails.class);
    // Mockito already returns null for an unstubbed object getter; the explicit stub makes clear
    // that an application without MR2 data must give an empty map rather than an exception.
    when(details.getMr2Data()).thenReturn(null);

    Map<String, String> syntheticAttrs = new MR2CountersAnalysisRule().process(details);

    assertTrue(syntheticAttrs.isEmpty());
  }

  @Test
  public void testMR2ApplicationWithNoCounters() {
    MR2ApplicationData mrData = mock(MR2ApplicationData.class);
    // Covers the next null check down: the MR2 data exists but its counter list is null, which
    // must still give no attributes.
    when(mrData.getCounters()).thenReturn(null);

    AvroYarnApplicationDetails details = mock(AvroYarnApplicationDetails.class);
    when(details.getMr2Data()).thenReturn(mrData);

    Map<String, String> syntheticAttrs = new MR2CountersAnalysisRule().process(details);

    assertTrue(syntheticAttrs.isEmpty());
  }

  @Test
  public void testAttrsProperlyGenerated() {
    AvroYarnApplicationDetails details =
      loadWithCounters("/mr2-job-counters-fixture.json");

    Map<String, String> syntheticAttrs = new MR2CountersAnalysisRule().process(details);
    // Expected values are read from the same counters that were passed to process, so every
    // counter in the fixture must produce all three attributes. If a key is missing,
    // Long.parseLong(null) throws NumberFormatException and the test errors before assertEquals
    // runs.
    for (MR2Counter counter : details.getMr2Data().getCounters()) {
      String fullCounterName = MR2CountersAnalysisRule.getFullCounterName(counter);

      String attrName = "counter:" + fullCounterName;
      assertEquals((long) counter.getTotalValue(),
          Long.parseLong(syntheticAttrs.get(attrName)));

      attrName = "map_counter:" + fullCounterName;
      assertEquals((long) counter.getMapValue(),
          Long.parseLong(syntheticAttrs.get(attrName)));

      attrName = "reduce_counter:" + fullCounterName;
      assertEquals((long) counter.getReduceValue(),
          Long.parseLong(syntheticAttrs.get(attrName)));
    }

    // Test a counterless MR2 application data.
    details.getMr2Data().setCounters(Collections.<MR2Counter>emptyList());
    // Reuses the loaded details with an empty counter list. The empty result shows that the totals
    // checked in testTotalAttributes are also left out when there are no counters.
    syntheticAttrs = new MR2CountersAnalysisRule().process(details);
    assertTrue(syntheticAttrs.isEmpty());
  }

  @Test
  public void testTotalAttributes() {
    AvroYarnApplicationDetails details =
      loadWithCounters("/mr2-job-counters-fixture.json");

    Map<String, String> syntheticAttrs = new MR2CountersAnalysisRule().process(details);

    // The expected totals hold only for this fixture. For example, mb_millis 250712115200 is
    // exactly 1024 times slots_millis 244836050, which also equals vcores_millis.
    assertEquals(2L, Long.parseLong(syntheticAttrs.get("num_failed_tasks")));
    assertEquals(2004L, Long.parseLong(syntheticAttrs.get("total_launched_tasks")));
    assertEquals(244836050L, Long.parseLong(syntheticAttrs.get("slots_millis")));
    // A null lookup means the rule must leave this key out for this fixture rather than write a
    // value such as 0; the same holds for the two locality percentages below.
    assertNull(syntheticAttrs.get("fallow_slots_millis"));
    assertEquals(250712115200L, Long.parseLong(syntheticAttrs.get("mb_millis")));
    assertEquals(244836050L, Long.parseLong(syntheticAttrs.get("vcores_millis")));

    assertEquals(100L, Long.parseLong(syntheticAttrs.get("data_local_maps_percentage")));
    assertNull(syntheticAttrs.get("rack_local_maps_percentage"));
    assertNull(syntheticAttrs.get("other_local_maps_percentage"));
  }
}
