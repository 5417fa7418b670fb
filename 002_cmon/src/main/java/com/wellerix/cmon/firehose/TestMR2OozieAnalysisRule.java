/*
 * Checks that MR2OozieAnalysisRule.process gets an Oozie workflow id from an MR2 job
 * configuration. An application without MR2 data, or with a null configuration, must give an empty
 * map. A JSON job configuration is parsed with JobHistoryServerSerialization and flattened into a
 * property map on real MR2 data. It must then give exactly one attribute, oozie_id, with a known
 * value.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.cdhclient.common.yarn.JobHistoryServerPolledJobInfo.JobConfiguration;
import com.wellerix.cmf.cdhclient.common.yarn.JobHistoryServerPolledJobInfo.JobConfigurationProperty;
import com.wellerix.cmf.cdhclient.common.yarn.JobHistoryServerSerialization;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.nozzle.MR2ApplicationData;
import com.wellerix.cmon.firehose.nozzle.MR2Counter;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class TestMR2OozieAnalysisRule {

  @Test
  public void testNonMR2Application() {
    AvroYarnApplicationDetails details = mock(AvroYarnApplicationDetails.class);
    when(details.getMr2Data()).thenReturn(null);

    MR2OozieAnalysisRule rule = new MR2OozieAnalysisRule();
    Map<String, String> syntheticAttrs = rule.process(details);

    assertEquals(0L, syntheticAttrs.size());
  }

  @Test
  public void testMR2ApplicationWithNoConfigs() {
    MR2ApplicationData mrData = mock(MR2ApplicationData.class);
    // The MR2 data exists but has no configuration, so there are no properties for the rule to
    // read.
    when(mrData.getConfiguration()).thenReturn(null);

    AvroYarnApplicationDetails details = mock(AvroYarnApplicationDetails.class);
    when(details.getMr2Data()).thenReturn(mrData);

    MR2OozieAnalysisRule rule = new MR2OozieAnalysisRule();
    Map<String, String> syntheticAttrs = rule.process(details);

    assertEquals(0L, syntheticAttrs.size());
  }

  @Test
  public void testAgainstFixture() {
    // The leading "/" resolves the fixture from the classpath root; the parsed property list is
    // then flattened into a name-to-value map, where a later duplicate name replaces an earlier
    // one.
    JobConfiguration oozieConf = new JobHistoryServerSerialization()
        .configuration(TestMR2OozieAnalysisRule.class.getResourceAsStream(
            "/yarn-analysis-oozie-conf-fixture.json"));
    Map<String, String> byProperty = Maps.newHashMap();
    for (JobConfigurationProperty prop : oozieConf.property) {
      byProperty.put(prop.name, prop.value);
    }
    MR2ApplicationData data = new MR2ApplicationData();
    data.setConfiguration(byProperty);
    // A non-null, empty counter list leaves the configuration as the only source of attributes.
    data.setCounters(Collections.<MR2Counter>emptyList());

    AvroYarnApplicationDetails details = new AvroYarnApplicationDetails();
    details.setMr2Data(data);

    Map<String, String> syntheticAttrs = new MR2OozieAnalysisRule().process(details);

    // Exactly one attribute is expected, so the rule must add nothing beyond oozie_id for this
    // configuration.
    assertEquals(1L, syntheticAttrs.size());
    assertEquals("0000005-130813140701124-oozie-oozi-W", syntheticAttrs.get("oozie_id"));
  }
}
