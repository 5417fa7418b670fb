package com.wellerix.cmon;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

import org.joda.time.Duration;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Checks metric schema bookkeeping and the lookup of metric infos by entity type and release,
 * using several metric infos with different release ranges per entity type.
 */
public class MetricSchemaVersionBookkeepingTest {

  // Entities
  private static TimeSeriesEntityType DATANODE;
  /**
   * Static because they are resolved once in setup() and read by every per-test schema.
   */
  private static TimeSeriesEntityType NAMENODE;
  private static TimeSeriesEntityType CMSERVER;

  // Actual test schema
  private MetricSchema schema;

  /**
   * Names are looked up in the current schema, so each call returns the same MetricInfo objects
   * the schema holds and the assertEquals calls can compare them.
   */
  private ImmutableList<MetricInfo> buildMinfoList(String ... names) {
    ImmutableList.Builder<MetricInfo> b = ImmutableList.builder();
    for (String name : names) {
      b.add(schema.getMetricInfoByName(name));
    }
    return b.build();
  }

  @BeforeClass
  public static void setup() {
    // Must come before fromString below.
    MonitoringTypes.touch();

    DATANODE = TimeSeriesEntityType.fromString("DATANODE");
    NAMENODE = TimeSeriesEntityType.fromString("NAMENODE");
    CMSERVER = TimeSeriesEntityType.fromString("CMSERVER");
  }

  /**
   * Runs before each test, so every test gets a new schema built from the same metric infos.
   */
  @Before
  public void buildTestSchema() {

    // Metrics for multiple release sources

    // a1/a2 are clones that only exist in major version 6, so two metric infos resolve for the
    // same entity and release.
    MetricInfo.Builder a1 = new MetricInfo.Builder("A1", 99999)
        .addMetricSource(DATANODE, Range.closedOpen(CdhReleases.CDH6_0_0, CdhReleases.CDH7_0_0), "a1_dn")
        .addMetricSource(NAMENODE, Range.closedOpen(CdhReleases.CDH6_0_0, CdhReleases.CDH7_0_0), "a1_nn");
    // Every range is closedOpen: the lower release is included and the upper is not. B at 6.3.0
    // and C at 7.0.3 are therefore absent.
    MetricInfo.Builder a2 = new MetricInfo.Builder("A2", 99998)
        .addMetricSource(DATANODE, Range.closedOpen(CdhReleases.CDH6_0_0, CdhReleases.CDH7_0_0), "a2_dn")
        .addMetricSource(NAMENODE, Range.closedOpen(CdhReleases.CDH6_0_0, CdhReleases.CDH7_0_0), "a2_nn");

    // b is a datanode-only metric that lives from 5.15.1 up to, but not including, 6.3.0
    MetricInfo.Builder b = new MetricInfo.Builder("B", 99997)
        .addMetricSource(DATANODE, Range.closedOpen(CdhReleases.CDH5_15_1, CdhReleases.CDH6_3_0), "b_dn");

    // c is a dn metric that spans the 6 to 7 major versions.
    MetricInfo.Builder c = new MetricInfo.Builder("C", 99996)
        .addMetricSource(DATANODE, Range.closedOpen(CdhReleases.CDH6_3_3, CdhReleases.CDH7_0_3), "c_dn");

    // d is a dn metric that only exists in 7.1.0.
    MetricInfo.Builder d = new MetricInfo.Builder("D", 99995)
        .addMetricSource(DATANODE, Range.closedOpen(CdhReleases.CDH7_1_0, CdhReleases.CDH7_1_1), "d_dn");

    // e is a dn metric for all of major version 7.
    MetricInfo.Builder e = new MetricInfo.Builder("E", 99994)
        .addMetricSource(DATANODE, Range.closedOpen(CdhReleases.CDH7_0_0, CdhReleases.of(8L)), "e_dn");

    // f is a cmserver only metric
    MetricInfo.Builder f = new MetricInfo.Builder("F", 99993)
        .addMetricSource(CMSERVER, Range.singleton(CmReleases.MGMT), "f_cm");

    // g is a comprehensive datanode metric
    MetricInfo.Builder g = new MetricInfo.Builder("G", 99992)
        .addMetricSource(DATANODE, Range.closedOpen(CdhReleases.CDH5_0_0, CdhReleases.of(8L)), "g_dn");

    // h is a comprehensive namenode metric
    MetricInfo.Builder h = new MetricInfo.Builder("H", 99991)
        .addMetricSource(NAMENODE, Range.closedOpen(CdhReleases.CDH5_0_0, CdhReleases.of(8L)), "h_nn");

    // i is a second metricinfo for namenodes that only exists from 7.1.1 up to, but not
    // including, 7.1.3.
    MetricInfo.Builder i = new MetricInfo.Builder("I", 99990)
        .addMetricSource(NAMENODE, Range.closedOpen(CdhReleases.of(7L, 1L, 1L),
            CdhReleases.of(7L, 1L, 3L)), "i_nn");


    // Finally, add all our metric info builders
    ImmutableList<MetricInfo.Builder> allMinfoBuilders = ImmutableList.of(
        a1, a2, b, c, d, e, f, g, h, i);
    // List order is a1, a2, b through i; the expected lists below are in the same order (for
    // example "A1", "A2", "B", "G" at 6.1.0), so the lookup keeps declaration order.
    ImmutableList.Builder<MetricInfo> minfoListBuilder = ImmutableList.builder();
    for (MetricInfo.Builder minfoBuilder : allMinfoBuilders) {
      // Every builder gets the same numerator and a one-minute frequency before build().
      minfoBuilder
          .setNumerator("thing")
          .setCollectionFrequency(Duration.standardMinutes(1));
      minfoListBuilder.add(minfoBuilder.build());
    }

    // Build the schema.
    schema = new MetricSchema();
    schema.initialize(minfoListBuilder.build());
  }

  /**
   * 6.3.1 falls between B's end (6.3.0) and C's start (6.3.3), so neither B nor C appears.
   */
  @Test
  public void testDataNodeCases() {

    // The a1 and a2 metrics only exist in 6.

    // 6.3.1 is inside the A range and past the end of B.
    assertEquals(buildMinfoList("A1", "A2", "G"),
        schema.getMetricInfoForSource(DATANODE, CdhReleases.of(6, 3, 1)));

    // 5.16.2 is a release between 5.15.1 and 6.0.0.
    assertEquals(buildMinfoList("B", "G"),
        schema.getMetricInfoForSource(DATANODE, CdhReleases.of(5, 16, 2)));

    // 6.1.0 is inside both the A and B ranges.
    assertEquals(buildMinfoList("A1", "A2", "B", "G"),
        schema.getMetricInfoForSource(DATANODE, CdhReleases.CDH6_1_0));

    // Version just after 6.3.3 (metric C's fromVersion)
    assertEquals(buildMinfoList("A1", "A2", "C", "G"),
        schema.getMetricInfoForSource(DATANODE, CdhReleases.of(6, 3, 4)));

    // 7.0.1 is past the A range but still before the end of C.
    assertEquals(buildMinfoList("C", "E", "G"),
        schema.getMetricInfoForSource(DATANODE, CdhReleases.CDH7_0_1));

    // 7.0.4 is past the end of C.
    assertEquals(buildMinfoList("E", "G"),
        schema.getMetricInfoForSource(DATANODE, CdhReleases.of(7, 0, 4)));

    // 7.1.0 is the only release with the D metric.
    assertEquals(buildMinfoList("D", "E", "G"),
        schema.getMetricInfoForSource(DATANODE, CdhReleases.CDH7_1_0));

    // 7.2.0 is past the D range.
    assertEquals(buildMinfoList("E", "G"),
        schema.getMetricInfoForSource(DATANODE, CdhReleases.of(7, 2, 0)));
  }

  @Test
  public void testNameNodeCases() {
    // Both NAMENODE metrics A1 and A2 begin at 6.0.0, so at 5.16.0 only H, which starts at 5.0.0,
    // remains.
    assertEquals(buildMinfoList("H"), // The A metrics hadn't been added yet in 5.
        schema.getMetricInfoForSource(NAMENODE, CdhReleases.CDH5_16_0));

    // 6.3.0 is inside the A range.
    assertEquals(buildMinfoList("A1", "A2", "H"),
        schema.getMetricInfoForSource(NAMENODE, CdhReleases.CDH6_3_0));

    // 7.1.0 is past the A range and before the I range.
    assertEquals(buildMinfoList("H"),
        schema.getMetricInfoForSource(NAMENODE, CdhReleases.CDH7_1_0));

    // Check for the I metric, which only exists from 7.1.1 up to, but not including, 7.1.3.
    assertEquals(buildMinfoList("H", "I"),
        schema.getMetricInfoForSource(NAMENODE, CdhReleases.of(7, 1, 2)));

    // 7.2.0 is past the I range, so only "H" is left.
    assertEquals(buildMinfoList("H"),
        schema.getMetricInfoForSource(NAMENODE, CdhReleases.of(7, 2, 0)));
  }

  @Test
  public void testCmServerCases() {
    // F's range is the single release MGMT, so only that exact release matches.
    assertEquals(buildMinfoList("F"),
        schema.getMetricInfoForSource(CMSERVER, CmReleases.MGMT));
  }

}
