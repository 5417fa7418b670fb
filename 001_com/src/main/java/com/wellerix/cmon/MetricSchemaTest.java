package com.wellerix.cmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class MetricSchemaTest {
  @BeforeClass
  public static void beforeClass() {
    // Runs before any schema is loaded here.
    MonitoringTypes.touch();
  }

  @Test
  public void testActivityOnlyMetricSource() throws NoSuchAlgorithmException, IOException {
    final MetricSchema schema = new MetricSchema();
    schema.initialize("ActivitySchema_Sources.json");

    assertTrue(schema.isInitialized());

    // this metric should be activities only
    assertTrue(schema.isActivityOnlyRelatedMetric(
        schema.getMetricInfoByName("task_type")));
    // Activity-only metrics are listed here and time series metrics below, so the check returns
    // both true and false.
    assertTrue(schema.isActivityOnlyRelatedMetric(
        schema.getMetricInfoByName("reduces_running_in_shuffle_phase")));
    assertTrue(schema.isActivityOnlyRelatedMetric(
        schema.getMetricInfoByName("start_time")));

    // this metric should be time series
    assertFalse(schema.isActivityOnlyRelatedMetric(
        schema.getMetricInfoByName("maps_running")));
    assertFalse(schema.isActivityOnlyRelatedMetric(
        schema.getMetricInfoByName("mem_rss")));
    assertFalse(schema.isActivityOnlyRelatedMetric(
        schema.getMetricInfoByName("jvm_waiting_threads")));
    assertFalse(schema.isActivityOnlyRelatedMetric(
        schema.getMetricInfoByName("hbck_duration")));
    // hbck_duration and hbck_duration_hbase are separate names and must be classified separately.
    assertFalse(schema.isActivityOnlyRelatedMetric(
        schema.getMetricInfoByName("hbck_duration_hbase")));
  }

  /**
   * Ensure that a schema containing multiple metrics bound to a single enterprise entity can be
   * added.
   *
   * @throws IOException
   * @throws NoSuchAlgorithmException
   */
  @Test
  public void testCanAddMultipleEnterpriseMetrics() throws IOException, NoSuchAlgorithmException {
    final MetricSchema schema = new MetricSchema();
    schema.initialize("test-enterprise-schema.json");

    // Two metrics bound to the one CMSERVER entity must both load and both be returned; neither
    // may replace the other.
    assertEquals(2, schema.getMetricInfoForSource("CMSERVER").size());
  }

  /**
   * Test the retrieval of metric info for a given CMSERVER source with a wild card release,
   * looked up both by entity name and by entity type.
   *
   * @throws IOException
   * @throws NoSuchAlgorithmException
   */
  @Test
  public void testMetricInfoForSourceAnyVersion() throws IOException, NoSuchAlgorithmException {
    final MetricSchema schema = new MetricSchema();
    schema.initialize("test-enterprise-schema.json");

    TimeSeriesEntityType entity = TimeSeriesEntityType.fromString("CMSERVER");
    // This overload passes no release and should match any release of the source.
    ImmutableList<MetricInfo> byString = schema.getMetricInfoForSource("CMSERVER");

    ImmutableList<MetricInfo> byEntity = schema.getMetricInfoForSource(entity);

    ImmutableSet<MetricInfo> expected = ImmutableSet.of(
      schema.getMetricInfoByName("dummy_metric_one"),
      schema.getMetricInfoByName("dummy_metric_two"));

    // Sets compare membership only, since the order of the lookup result is not part of this
    // check.
    assertEquals(expected, new HashSet<>(byString));
    assertEquals(expected, new HashSet<>(byEntity));
  }

}
