/*
 * Runs one lookup scenario twice through JUnit's Parameterized runner. Each parameter is a
 * MetricInfoGetter lambda: one queries MetricSchema by the entity name string, and the other by
 * the TimeSeriesEntityType parsed from that string. The constructor stores the lambda.
 * testMetricSources then loads a JSON schema and checks which of two named metrics the lookup
 * returns for each entity and major release, so both overloads must agree in every case.
 */
package com.wellerix.cmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class MetricSchemaMetricInfoForSourceTest {

  private final MetricInfoGetter metricInfoGetter;

  public MetricSchemaMetricInfoForSourceTest(MetricInfoGetter funcGetter) {
    this.metricInfoGetter = funcGetter;
  }

  @Parameterized.Parameters
  public static Iterable<?> parameters() {
    // Each element becomes one constructor argument, so the whole class runs twice. The casts give
    // the lambdas a target type, which ImmutableList.of cannot infer by itself. Both lambdas wrap
    // the Long major number with CdhReleases.of.
    return ImmutableList.of(
        (MetricInfoGetter)(s, e, m) -> s.getMetricInfoForSource(e, CdhReleases.of(m)),
        (MetricInfoGetter)(s, e, m) -> s.getMetricInfoForSource(
          TimeSeriesEntityType.fromString(e), CdhReleases.of(m)));
  }
  /**
   * Lets the test body call a single signature while the parameter decides which
   * getMetricInfoForSource overload runs; c is the major release number.
   */
  private interface MetricInfoGetter {
    ImmutableList<MetricInfo> getMetricInfoForSource(MetricSchema s, String e, Long c);
  }

  @BeforeClass
  public static void beforeClass() {
    // Runs once before any test here, ahead of every schema load and entity lookup.
    MonitoringTypes.touch();
  }

  /**
   * Just make sure that the right set of metrics get selected for a given version.
   *
   * @throws IOException
   * @throws NoSuchAlgorithmException
   */
  @Test
  public void testMetricSources() throws NoSuchAlgorithmException, IOException {
    // This tests a schema that has multiple releases and a mixed set of metrics.
    final MetricSchema schema = new MetricSchema();
    schema.initialize("MetricSchema_SourcesTest.json");
    // The lookups below are meaningless unless the JSON resource actually loaded.
    assertTrue(schema.isInitialized());

    // m1 and m2 are the only metrics the source checks look for. Each list is checked by size and
    // by membership, so an unexpected extra metric fails the size assertion.
    final MetricInfo m1 = schema.getMetricInfoByName("login_success_avg_time");
    assertNotNull(m1);
    final MetricInfo m2 = schema.getMetricInfoByName("login_success_num_ops");
    assertNotNull(m2);

    ImmutableList<MetricInfo> datanodeSourcesCdh5 = metricInfoGetter.getMetricInfoForSource(
        schema, "DATANODE", 5L);
    assertEquals(2, datanodeSourcesCdh5.size());
    assertTrue(datanodeSourcesCdh5.contains(m1));
    assertTrue(datanodeSourcesCdh5.contains(m2));

    ImmutableList<MetricInfo> datanodeSourcesCdh4 = metricInfoGetter.getMetricInfoForSource(
        schema, "DATANODE", 4L);
    assertEquals(2, datanodeSourcesCdh4.size());
    assertTrue(datanodeSourcesCdh4.contains(m1));
    assertTrue(datanodeSourcesCdh4.contains(m2));

    ImmutableList<MetricInfo> namenodeSourcesCdh5 = metricInfoGetter.getMetricInfoForSource(
        schema, "NAMENODE", 5L);
    assertEquals(2, namenodeSourcesCdh5.size());
    assertTrue(namenodeSourcesCdh5.contains(m1));
    assertTrue(namenodeSourcesCdh5.contains(m2));

    ImmutableList<MetricInfo> namenodeSourcesCdh4 = metricInfoGetter.getMetricInfoForSource(
        schema, "NAMENODE", 4L);
    assertEquals(2, namenodeSourcesCdh4.size());
    assertTrue(namenodeSourcesCdh4.contains(m1));
    assertTrue(namenodeSourcesCdh4.contains(m2));

    ImmutableList<MetricInfo> journalNodeCdh4 = metricInfoGetter.getMetricInfoForSource(
            schema, "JOURNALNODE", 4L);
    assertEquals(2, journalNodeCdh4.size());
    assertTrue(journalNodeCdh4.contains(m1));
    assertTrue(journalNodeCdh4.contains(m2));

    // For JOURNALNODE only release 4 yields metrics. At release 5 the lookup must return an empty
    // list rather than null, or the size() call would throw.
    ImmutableList<MetricInfo> journalNodeCdh5 = metricInfoGetter.getMetricInfoForSource(
            schema, "JOURNALNODE", 5L);
    assertEquals(0, journalNodeCdh5.size());

    ImmutableList<MetricInfo> jobTrackerCdh5 = metricInfoGetter.getMetricInfoForSource(
            schema, "JOBTRACKER", 5L);
    // JOBTRACKER at release 5 resolves m1 alone, which shows that sources are chosen per metric
    // rather than for the whole schema.
    assertEquals(1, jobTrackerCdh5.size());
    assertTrue(jobTrackerCdh5.contains(m1));

    ImmutableList<MetricInfo> secondaryNamenodeSourcesCdh5 = metricInfoGetter
        .getMetricInfoForSource(schema, "SECONDARYNAMENODE", 5L);
    assertEquals(2, secondaryNamenodeSourcesCdh5.size());
    assertTrue(secondaryNamenodeSourcesCdh5.contains(m1));
    assertTrue(secondaryNamenodeSourcesCdh5.contains(m2));

    ImmutableList<MetricInfo> secondaryNamenodeSourcesCdh4 = metricInfoGetter
        .getMetricInfoForSource(schema, "SECONDARYNAMENODE", 4L);
    assertEquals(2, secondaryNamenodeSourcesCdh4.size());
    assertTrue(secondaryNamenodeSourcesCdh4.contains(m1));
    assertTrue(secondaryNamenodeSourcesCdh4.contains(m2));
  }

}
