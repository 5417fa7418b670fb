/*
 * Drives CounterMetricAggregation through timed sequences of cumulative counter readings for two
 * cluster entities. Each test checks the difference that update returns and the map that
 * getAggregatedValues builds. Each test creates a fresh aggregation and feeds update calls at
 * Instants it advances by hand. It then reads back a RawXEntityDataPoint under aggregateMetric and
 * a Double under totalAggregateMetric. The expected numbers fit a per-second rate per entity: the
 * cross-entity point holds the mean of those rates and the total holds their sum. Cases cover
 * first readings, a gap as long as the tolerance, a counter that drops, and either metric passed
 * as null.
 */
package com.wellerix.cmon.tstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.cmon.ldb.RawDataPoint;
import com.wellerix.cmon.ldb.RawXEntityDataPoint;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;

public class TestCounterMetricAggregation extends KaiserTestBase {
  /**
   * Tolerance for comparing aggregated doubles; the diffs returned by update are compared with the
   * looser 0.001.
   */
  private final double EPSILON = 1e-10;
  /**
   * Tolerance passed to every aggregation here; testExpiration steps time by exactly this amount
   * to show that such a gap yields no diff and no aggregate.
   */
  private final Duration DEFAULT_TOLERANCE = Duration.standardMinutes(5);

  private TimeSeriesMetadataStore.TimeSeriesEntity tsid;
  private TimeSeriesMetadataStore.TimeSeriesEntity tsid2;

  /**
   * Key for the cross-entity statistics point; only getUniqueMetricId is overridden, and its id 10
   * differs from the total metric's 20.
   */
  private MetricDescription aggregateMetric =
      new MetricDescription() {
        @Override
        public int getUniqueMetricId() {
          return 10;
        }
      };

  /**
   * Key for the summed total; testOnlyStatsMetric passes null in its place to check that the map
   * then holds only the other key.
   */
  private MetricDescription totalAggregateMetric =
      new MetricDescription() {
        @Override
        public int getUniqueMetricId() {
          return 20;
        }
      };

  /**
   * Runs before each test, so every test gets two distinct cluster entities named "4" and "5" with
   * no attributes, made through the tStore inherited from KaiserTestBase.
   */
  @Before
  public void setUp() {
    // Make the two entities used by the tests
    tsid
        = tStore.createTimeSeriesEntity(
        MonitoringTypes.CLUSTER_ENTITY_TYPE, "4", ImmutableMap.<String, String>of());
    tsid2
        = tStore.createTimeSeriesEntity(
        MonitoringTypes.CLUSTER_ENTITY_TYPE, "5", ImmutableMap.<String, String>of());
  }

  @Test
  public void testBasic() {
    Instant now = new Instant();

    CounterMetricAggregation metricAggregation
        = new CounterMetricAggregation(DEFAULT_TOLERANCE, aggregateMetric, totalAggregateMetric);

    // Update tsid
    Double diff = metricAggregation.update(tsid, now, 10.0, 1);
    // An entity's first reading has nothing to diff against, so update returns null.
    assertNull(diff);

    // Update tsid2
    diff = metricAggregation.update(tsid2, now, 15.0, 1);
    assertNull(diff);

    Map<MetricDescription, RawDataPoint> values = metricAggregation.getAggregatedValues(now);
    // With only first readings stored there is no rate yet, so the map is empty rather than
    // holding zeros.
    assertEquals(0, values.size());

    now = now.plus(2000);

    // Update tsid again
    diff = metricAggregation.update(tsid, now, 15.0, 1);
    // tsid went from 10 to 15, so diff is 5; over the 2000 ms gap that is 2.5 per second, the
    // value checked next.
    assertEquals(5.0, diff, 0.001);

    values = metricAggregation.getAggregatedValues(now);
    RawXEntityDataPoint xEntityPoint = (RawXEntityDataPoint) values.get(aggregateMetric).getValue();
    assertEquals(2.50, xEntityPoint.getMean(), EPSILON);

    double totalPoint = (Double) values.get(totalAggregateMetric).getValue();
    // Only tsid has a rate so far, so the total equals the mean.
    assertEquals(2.50, totalPoint, EPSILON);

    now = now.plus(2000);

    // Update tsid2 again
    diff = metricAggregation.update(tsid2, now, 35.0, 1);
    // tsid2's previous reading of 15 dates from the first step, 4000 ms ago, so 35 - 15 = 20 over
    // 4 seconds is 5 per second.
    assertEquals(20.0, diff, 0.001);

    // Check that everything is fine
    values = metricAggregation.getAggregatedValues(now);
    xEntityPoint = (RawXEntityDataPoint) values.get(aggregateMetric).getValue();
    // Mean of the two rates: (2.5 + 5) / 2 = 3.75.
    assertEquals(3.75, xEntityPoint.getMean(), EPSILON);

    totalPoint = (Double) values.get(totalAggregateMetric).getValue();
    // Sum of the two rates: 2.5 + 5 = 7.5.
    assertEquals(7.5, totalPoint, EPSILON);
  }

  @Test
  public void testExpiration() {
    Instant now = new Instant();

    CounterMetricAggregation metricAggregation
        = new CounterMetricAggregation(DEFAULT_TOLERANCE, aggregateMetric, totalAggregateMetric);

    metricAggregation.update(tsid, now, 10.0, 1);
    // Advancing by exactly the tolerance makes the next gap equal to it.
    now = now.plus(DEFAULT_TOLERANCE.getMillis());

    // Update a metric. Nothing should be expired yet.
    metricAggregation.update(tsid, now, 15.0, 1);
    Map<MetricDescription, RawDataPoint> values = metricAggregation.getAggregatedValues(now);
    // A gap of exactly DEFAULT_TOLERANCE between readings produces no aggregated value.
    assertEquals(0, values.size());

    now = now.plus(1000);

    // Update a metric. Now it should expire.
    Double diff = metricAggregation.update(tsid, now, 20.0, 1);
    // The reading 15 is kept, so 20 - 15 = 5 is returned; over the one-second gap that is the rate
    // 5.0 checked below.
    assertEquals(5.0, diff, 0.001);

    values = metricAggregation.getAggregatedValues(now);
    RawXEntityDataPoint xEntityPoint = (RawXEntityDataPoint) values.get(aggregateMetric).getValue();
    assertEquals(5.0, xEntityPoint.getMean(), EPSILON);

    now = now.plus(DEFAULT_TOLERANCE.getMillis());

    // Update again. There should be no timeseries to expire.
    diff = metricAggregation.update(tsid, now, 20.0, 1);
    // After another full-tolerance gap update reports no diff, and the map below is empty again.
    assertNull(diff);

    values = metricAggregation.getAggregatedValues(now);
    assertEquals(0, values.size());
  }

  @Test
  public void testResetToZero() {
    // Test the reset branch where we reset to zero.
    Instant now = new Instant();
    CounterMetricAggregation metricAggregation
        = new CounterMetricAggregation(DEFAULT_TOLERANCE, aggregateMetric, totalAggregateMetric);
    metricAggregation.update(tsid, now, 10.0, 1);

    now = now.plus(1000);
    metricAggregation.update(tsid, now, 15.0, 1);

    now = now.plus(1000);
    Double diff = metricAggregation.update(tsid, now, 5.0, 1);
    // The reading fell from 15 to 5, which the test treats as a counter reset, so no diff is
    // returned.
    assertNull(diff);

    // Now calculate the summary based on the most recent value
    now = now.plus(1000);
    diff = metricAggregation.update(tsid, now, 15.0, 1);
    // The diff is now taken from the post-reset reading 5, giving 15 - 5 = 10.
    assertEquals(10.0, diff, 0.001);

    Map<MetricDescription, RawDataPoint> values = metricAggregation.getAggregatedValues(now);
    RawXEntityDataPoint xEntityPoint = (RawXEntityDataPoint) values.get(aggregateMetric).getValue();
    // The expected mean after the reset is 7.5, not the 10 per second of the last one-second step
    // on its own.
    assertEquals(7.5, xEntityPoint.getMean(), EPSILON);
  }

  @Test
  public void testOnlyStatsMetric() {
    // Test that if the totalAggregateMetric is null, things work
    Instant now = new Instant();
    CounterMetricAggregation metricAggregation
        = new CounterMetricAggregation(DEFAULT_TOLERANCE, aggregateMetric, null);
    metricAggregation.update(tsid, now, 10.0, 1);

    now = now.plus(1000);
    metricAggregation.update(tsid, now, 15.0, 1);

    now = now.plus(1000);
    Double diff = metricAggregation.update(tsid, now, 5.0, 1);
    assertNull(diff);

    // Now calculate the summary based on the most recent value
    now = now.plus(1000);
    diff = metricAggregation.update(tsid, now, 15.0, 1);
    assertEquals(10.0, diff, 0.001);

    Map<MetricDescription, RawDataPoint> values = metricAggregation.getAggregatedValues(now);
    // With totalAggregateMetric null, only the aggregateMetric entry is present.
    assertEquals(1, values.size());
    RawXEntityDataPoint xEntityPoint = (RawXEntityDataPoint) values.get(aggregateMetric).getValue();
    assertEquals(7.5, xEntityPoint.getMean(), EPSILON);
  }

  @Test
  public void testOnlyTotalMetric() {
    // Test that if the aggregateMetric is null, things work
    Instant now = new Instant();
    CounterMetricAggregation metricAggregation
        = new CounterMetricAggregation(DEFAULT_TOLERANCE, null, totalAggregateMetric);
    metricAggregation.update(tsid, now, 10.0, 1);

    now = now.plus(1000);
    metricAggregation.update(tsid, now, 15.0, 1);

    now = now.plus(1000);
    Double diff = metricAggregation.update(tsid, now, 5.0, 1);
    assertNull(diff);

    // Now calculate the summary based on the most recent value
    now = now.plus(1000);
    diff = metricAggregation.update(tsid, now, 15.0, 1);
    assertEquals(10.0, diff, 0.001);

    Map<MetricDescription, RawDataPoint> values = metricAggregation.getAggregatedValues(now);
    // With aggregateMetric null, only the total entry is present, carrying the same 7.5 as the
    // mean in the other reset tests.
    assertEquals(1, values.size());
    double totalPoint = (Double) values.get(totalAggregateMetric).getValue();
    assertEquals(7.5, totalPoint, EPSILON);
  }
}
