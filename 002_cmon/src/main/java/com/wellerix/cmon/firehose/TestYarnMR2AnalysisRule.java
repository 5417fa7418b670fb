/*
 * Checks that YarnMR2AnalysisRule turns a MapReduce job's configuration and task counts into
 * synthetic attributes. testAnalysisRule feeds a mocked job with one value per configuration group
 * and fixed counts, then compares the output against the rule's own MR2_CONF_PROPS table. The
 * other two tests expect an empty result when the MR2 data or its configuration is null.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.nozzle.MR2ApplicationData;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Test;

public class TestYarnMR2AnalysisRule {

  @Test
  public void testAnalysisRule() {
    // Each Constants list holds alternative configuration keys for one attribute; only the first
    // key of each is set here.
    Map<String, String> configs = Maps.newHashMap();

    // put one of each configs, so we can find it making sure the application
    // repeats them.
    configs.put(Constants.MR2_CONF_INPUT_DIRS.get(0), "input");
    configs.put(Constants.MR2_CONF_OUTPUT_DIRS.get(0), "output");
    configs.put(Constants.MR2_CONF_MAPPER_CLASSES.get(0), "mapper");
    configs.put(Constants.MR2_CONF_REDUCER_CLASSES.get(0), "reducer");

    MR2ApplicationData mrData = mock(MR2ApplicationData.class);
    when(mrData.getConfiguration()).thenReturn(configs);
    // Completed maps (2) exceed total maps (1) on purpose: the expected attributes are just these
    // numbers as strings, so the rule copies counts without checking them.
    int mapsTotal = 1;
    int mapsCompleted = 2;
    int reducesTotal = 3;
    when(mrData.getMapsTotal()).thenReturn(mapsTotal);
    when(mrData.getMapsCompleted()).thenReturn(mapsCompleted);
    when(mrData.getReducesTotal()).thenReturn(reducesTotal);
    // A null count must leave its attribute out entirely, as the assertNull on "reduces_completed"
    // below checks.
    when(mrData.getReducesCompleted()).thenReturn(null);

    AvroYarnApplicationDetails details = mock(AvroYarnApplicationDetails.class);
    when(details.getMr2Data()).thenReturn(mrData);

    YarnMR2AnalysisRule rule = new YarnMR2AnalysisRule();

    Map<String, String> syntheticAttrs = rule.process(details);

    // check the MR2 config attributes
    for (Map.Entry<ImmutableList<String>, String> entry :
        YarnMR2AnalysisRule.MR2_CONF_PROPS.entrySet()) {
      // MR2_CONF_PROPS maps a list of configuration keys to one attribute name. Only keys present
      // in configs are asserted, so the unset alternatives in each list are skipped.
      ImmutableList<String> mr2ConfKeys = entry.getKey();
      String syntheticAttrName = entry.getValue();
      for (String confKey : mr2ConfKeys) {
        if (configs.get(confKey) != null) {
          assertEquals(configs.get(confKey), syntheticAttrs.get(syntheticAttrName));
        }
      }
    }

    // check the MR2 counters
    assertEquals(Integer.toString(mapsTotal), syntheticAttrs.get("maps_total"));
    assertEquals(Integer.toString(mapsCompleted), syntheticAttrs.get("maps_completed"));
    assertEquals(Integer.toString(reducesTotal), syntheticAttrs.get("reduces_total"));
    assertNull(syntheticAttrs.get("reduces_completed"));
  }

  @Test
  public void testNoMR2Details() {
    AvroYarnApplicationDetails details = mock(AvroYarnApplicationDetails.class);
    // With no MR2 data at all, the rule must return an empty map, not null.
    when(details.getMr2Data()).thenReturn(null);

    YarnMR2AnalysisRule rule = new YarnMR2AnalysisRule();

    Map<String, String> syntheticAttrs = rule.process(details);
    assertTrue(syntheticAttrs.isEmpty());

  }

  @Test
  public void testNoMR2Configuration() {
    MR2ApplicationData mrData = mock(MR2ApplicationData.class);
    // With the MR2 data present but its configuration null, the test expects the whole result to
    // be empty.
    when(mrData.getConfiguration()).thenReturn(null);
    AvroYarnApplicationDetails details = mock(AvroYarnApplicationDetails.class);
    when(details.getMr2Data()).thenReturn(mrData);

    YarnMR2AnalysisRule rule = new YarnMR2AnalysisRule();
    assertTrue(rule.process(details).isEmpty());
  }

}
