/*
 * Checks that MR2HiveAnalysisRule.process reads the hive.query.id and hive.query.string job
 * properties into the attributes hive_query_id and hive_query_string. An application with no MR2
 * data or no configuration gives an empty map. A grid of mocked configurations shows that empty,
 * whitespace-only and null values produce no attribute at all. Two JSON job configurations, parsed
 * as a job history server reply, must each give exactly three attributes, with known id and query
 * values.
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
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TestMR2HiveAnalysisRule {

  @Test
  public void testNonMR2Application() {
    AvroYarnApplicationDetails details = mock(AvroYarnApplicationDetails.class);
    when(details.getMr2Data()).thenReturn(null);

    MR2HiveAnalysisRule rule = new MR2HiveAnalysisRule();
    Map<String, String> syntheticAttrs = rule.process(details);

    assertEquals(0, syntheticAttrs.size());
  }

  @Test
  public void testMR2ApplicationWithNoConfigs() {
    MR2ApplicationData mrData = mock(MR2ApplicationData.class);
    when(mrData.getConfiguration()).thenReturn(null);

    AvroYarnApplicationDetails details = mock(AvroYarnApplicationDetails.class);
    when(details.getMr2Data()).thenReturn(mrData);

    MR2HiveAnalysisRule rule = new MR2HiveAnalysisRule();
    Map<String, String> syntheticAttrs = rule.process(details);

    assertEquals(0, syntheticAttrs.size());
  }

  @Test
  public void testNonBlankValuesProperlyPreserved() {
    // The job configuration should only produce synthetic attributes when they are valid (i.e,
    // when they are non-null, non-empty, and contain non-whitespace characters).
    String[] idValues = new String[] { "a", "", " \t ", null };
    // Each array holds one usable value followed by an empty, a whitespace-only and a null entry;
    // only "a" and "b" should ever reach the output.
    String[] queryValues = new String[] { "b", "", "\t", null };
    List<Map<String, String>> results = Lists.newArrayList();
    // Every id is paired with every query string, so 4 × 4 = 16 result maps are collected.
    for (int i = 0; i < idValues.length; i++) {
      for (int j = 0; j < queryValues.length; j++) {
        // HashMap accepts null values, so the null cases store the key with a null value instead
        // of leaving the key out.
        Map<String, String> configs = Maps.newHashMap();
        configs.put("hive.query.id", idValues[i]);
        configs.put("hive.query.string", queryValues[j]);

        // Fresh mocks and a fresh rule are built for each pairing, so nothing carries over from
        // one run to the next.
        MR2ApplicationData mrData = mock(MR2ApplicationData.class);
        when(mrData.getConfiguration()).thenReturn(configs);

        AvroYarnApplicationDetails details = mock(AvroYarnApplicationDetails.class);
        when(details.getMr2Data()).thenReturn(mrData);

        MR2HiveAnalysisRule rule = new MR2HiveAnalysisRule();
        results.add(rule.process(details));
      }
    }

    // We should only have the positive examples.
    Collection<Map<String, String>> hiveResults =
        Collections2.filter(results, new Predicate<Map<String, String>>() {
          @Override
          public boolean apply(Map<String, String> entry) {
            // Keeps a result if it holds either Hive attribute; results from pairings where both
            // inputs were blank come back empty and are dropped.
            return entry.containsKey("hive_query_id") ||
                entry.containsKey("hive_query_string");
          }
        });

    // We should only have the positive examples.
    assertEquals(7, hiveResults.size());
    // 7 is the 16 pairings less the 9 where both values are empty, whitespace-only or null (3 ×
    // 3). Each kept map may hold only the valid values, and the final size check rejects any extra
    // key.
    for (Map<String, String> hiveQueryProps : hiveResults) {
      int numExpectedProps = 0;
      if (hiveQueryProps.containsKey("hive_query_id")) {
        assertEquals("a", hiveQueryProps.get("hive_query_id"));
        numExpectedProps++;
      }

      if (hiveQueryProps.containsKey("hive_query_string")) {
        assertEquals("b", hiveQueryProps.get("hive_query_string"));
        numExpectedProps++;
      }

      assertEquals(numExpectedProps, hiveQueryProps.size());
    }
  }

  @Test
  public void testAgainstFixtureCDH6Secured() {
    testAgainstFixtureSecured(
        "/yarn-analysis-hive-c6-conf-fixture.json",
        "hive_20171205082512_9f040a9e-6762-4239-892f-f694f0a82749");
  }

  @Test
  public void testAgainstFixtureCDH5Secured() {
    testAgainstFixtureSecured(
        "/yarn-analysis-hive-conf-fixture.json",
        "hive_20150806211515_d71c824f-f6db-4600-b4a8-b534b2d14c69");
  }

  /**
   * Loads a job configuration from the classpath, turns it into MR2 data with real objects instead
   * of mocks, and checks the rule's output for the given query id. The leading "/" in fileName
   * makes getResourceAsStream resolve from the classpath root.
   */
  private void testAgainstFixtureSecured(String fileName, String queryId) {
    JobConfiguration hiveConf = new JobHistoryServerSerialization()
        .configuration(TestMR2HiveAnalysisRule.class.getResourceAsStream(fileName));
    Map<String, String> byProperty = Maps.newHashMap();
    // Flattens the property list into a name-to-value map; if a name repeats, the later value
    // replaces the earlier one.
    for (JobConfigurationProperty prop : hiveConf.property) {
      byProperty.put(prop.name, prop.value);
    }
    MR2ApplicationData data = new MR2ApplicationData();
    data.setConfiguration(byProperty);
    // Gives the data a non-null, empty counter list alongside the configuration, so only the
    // configuration feeds the attributes.
    data.setCounters(Collections.<MR2Counter>emptyList());

    AvroYarnApplicationDetails details = new AvroYarnApplicationDetails();
    details.setMr2Data(data);

    Map<String, String> syntheticAttrs = new MR2HiveAnalysisRule().process(details);

    // Three attributes are expected, but only the id and query string are checked by name here.
    assertEquals(3, syntheticAttrs.size());
    assertEquals(queryId, syntheticAttrs.get("hive_query_id"));
    assertEquals("select count(*) from sample_07",
        syntheticAttrs.get("hive_query_string"));
  }
}
