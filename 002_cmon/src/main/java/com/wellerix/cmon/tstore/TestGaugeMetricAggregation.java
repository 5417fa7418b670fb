/*
 * Unit tests for GaugeMetricAggregation, which takes per-entity gauge readings through update and
 * folds them, through getAggregatedValues, into a cross-entity statistics point and optionally a
 * plain total, each keyed by its own MetricDescription. Each test builds a fresh aggregation with
 * a five-minute tolerance and feeds points for the three cluster entities made in setUp. It then
 * checks sum, min, max, mean, second moment, count and the names of the entities holding the
 * extremes. Later queries check that points one tolerance old drop out, and that update returns
 * the change from an entity's last value, or null when none is held.
 */
package com.wellerix.cmon.tstore;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.cmon.ldb.RawDataPoint;
import com.wellerix.cmon.ldb.RawXEntityDataPoint;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * tStore, used in setUp, comes from KaiserTestBase.
 */
public class TestGaugeMetricAggregation extends KaiserTestBase {
  /**
   * Absolute tolerance for every double comparison; the expected values here are small sums of
   * integers, so any real mismatch is far larger than this.
   */
  private final double EPSILON = 1E-10;
  /**
   * Age limit handed to every aggregation; the tests show that a point exactly this old no longer
   * counts, and they step queries forward by one or two multiples of it to make data expire.
   */
  private final Duration DEFAULT_TOLERANCE = Duration.standardMinutes(5);

  /**
   * Rebuilt before each test, so no entity state carries over; in the unweighted tests tsid holds
   * the smallest value and tsid3 the largest.
   */
  private TimeSeriesMetadataStore.TimeSeriesEntity tsid;
  private TimeSeriesMetadataStore.TimeSeriesEntity tsid2;
  private TimeSeriesMetadataStore.TimeSeriesEntity tsid3;
  /**
   * Key for the RawXEntityDataPoint of cross-entity statistics in the map returned by
   * getAggregatedValues; only the id is overridden, and it differs from the total metric's id.
   */
  private MetricDescription aggregateMetric = new MetricDescription() {
    @Override
    public int getUniqueMetricId() {
      return 10;
    }
  };
  /**
   * Key for the plain Double total; passing null for either metric leaves that entry out of the
   * result, as the last two tests check.
   */
  private MetricDescription totalAggregateMetric = new MetricDescription() {
    @Override
    public int getUniqueMetricId() {
      return 20;
    }
  };

  @Before
  public void setUp() {
    // Same entity type and empty tag map for all three; only the name differs, and the min and max
    // entity names are compared against it.
    tsid = tStore.createTimeSeriesEntity(MonitoringTypes.CLUSTER_ENTITY_TYPE, "4", ImmutableMap.<String,String>of());
    tsid2 = tStore.createTimeSeriesEntity(MonitoringTypes.CLUSTER_ENTITY_TYPE, "5", ImmutableMap.<String,String>of());
    tsid3 = tStore.createTimeSeriesEntity(MonitoringTypes.CLUSTER_ENTITY_TYPE, "6", ImmutableMap.<String,String>of());
  }

  @Test
  public void testBasic() {
    Instant now = new Instant();
    GaugeMetricAggregation metricAggregation =
        new GaugeMetricAggregation(DEFAULT_TOLERANCE, aggregateMetric, totalAggregateMetric,
                false /*not weighted*/);
    // The first update for an entity returns null because there is no earlier value to diff
    // against; the same holds for tsid2 and tsid3.
    Double diff = metricAggregation.update(tsid, now, 10, 1);
    Assert.assertNull(diff);
    diff = metricAggregation.update(tsid2, now, 15, 1);
    Assert.assertNull(diff);
    // One millisecond after the others so that the min and max timestamps differ; the query at now
    // below still includes it, so a point later than the query instant is kept.
    diff = metricAggregation.update(tsid3, now.plus(1), 20, 1);
    Assert.assertNull(diff);
    Map<MetricDescription, RawDataPoint> values = metricAggregation.getAggregatedValues(now);
    // Mean (10 + 15 + 20) / 3 = 15; the second moment is the sum of squared deviations, not the
    // variance: 25 + 0 + 25 = 50.
    RawXEntityDataPoint xEntityPoint = (RawXEntityDataPoint) values.get(aggregateMetric).getValue();
    // Stats for the xentity
    Assert.assertEquals(45, xEntityPoint.getSum(), EPSILON);
    Assert.assertEquals(10, xEntityPoint.getMin(), EPSILON);
    Assert.assertEquals(20, xEntityPoint.getMax(), EPSILON);
    Assert.assertEquals(15, xEntityPoint.getMean(), EPSILON);
    Assert.assertEquals(50.0, xEntityPoint.getSecondMoment(), EPSILON);
    Assert.assertEquals(3, (long) xEntityPoint.getCount());
    Assert.assertEquals(now.plus(1).getMillis(), (long) xEntityPoint.getMaxTimestampMs());
    Assert.assertEquals(now.getMillis(), (long) xEntityPoint.getMinTimestampMs());

    // Stats for the "total" aggregate metric
    double totalValue = (Double) values.get(totalAggregateMetric).getValue();
    // The total equals the stats sum, 10 + 15 + 20.
    Assert.assertEquals(45, totalValue, EPSILON);
    Assert.assertEquals(3, xEntityPoint.getNumEntities(), EPSILON);
    Assert.assertEquals(tsid3.getName(), xEntityPoint.getMaxEntityName());
    Assert.assertEquals(tsid.getName(), xEntityPoint.getMinEntityName());

    // Because more than tolerance has elapsed, this is no more data left
    Instant after = now.plus(DEFAULT_TOLERANCE.getMillis() * 2);
    // Two tolerances later even the newest point, at now + 1, is outside the window, so the map is
    // empty rather than holding zero-valued entries.
    values = metricAggregation.getAggregatedValues(after);
    Assert.assertEquals(0, values.size());
  }

  @Test
  public void testOnePoint() {
    Instant now = new Instant();
    GaugeMetricAggregation metricAggregation =
        new GaugeMetricAggregation(DEFAULT_TOLERANCE, aggregateMetric, totalAggregateMetric,
                false /*not weighted*/);
    metricAggregation.update(tsid, now, 10, 1);
    Map<MetricDescription, RawDataPoint> values = metricAggregation.getAggregatedValues(now);
    RawXEntityDataPoint xEntityPoint = (RawXEntityDataPoint) values.get(aggregateMetric).getValue();
    Assert.assertEquals(10, xEntityPoint.getSum(), EPSILON);
    Assert.assertEquals(0, xEntityPoint.getSecondMoment(), EPSILON);  // Because of a single point.
  }

  @Test
  public void testNeverUpdate() {
    GaugeMetricAggregation metricAggregation =
        new GaugeMetricAggregation(DEFAULT_TOLERANCE, aggregateMetric, totalAggregateMetric,
                false /*not weighted*/);
    // With no update ever made, the result map is empty rather than holding zeros or NaN.
    Map<MetricDescription, RawDataPoint> values = metricAggregation.getAggregatedValues(Instant.now());
    Assert.assertEquals(0, values.size());
  }

  @Test
  public void testUpdateSameTsidMultipleTimes() {
    Instant now = new Instant();
    GaugeMetricAggregation metricAggregation =
        new GaugeMetricAggregation(DEFAULT_TOLERANCE, aggregateMetric, totalAggregateMetric,
                false /*not weighted*/);
    metricAggregation.update(tsid, now, 10, 1);
    // The returned diff is the new value minus the entity's previous one: 12 - 10 = 2.
    Double diff = metricAggregation.update(tsid, now, 12, 1);
    Assert.assertEquals(2.0, diff, EPSILON);
    Map<MetricDescription, RawDataPoint> values = metricAggregation.getAggregatedValues(now);
    RawXEntityDataPoint xEntityPoint = (RawXEntityDataPoint) values.get(aggregateMetric).getValue();
    // The entity contributes the mean of its two points at the same instant, (10 + 12) / 2 = 11,
    // while max and min still come from the raw points 12 and 10.
    Assert.assertEquals(11, xEntityPoint.getSum(), EPSILON);
    Assert.assertEquals(0, xEntityPoint.getSecondMoment(), EPSILON);  // Because of a single point.
    Assert.assertEquals(12, xEntityPoint.getMax(), EPSILON);
    Assert.assertEquals(10, xEntityPoint.getMin(), EPSILON);
    Assert.assertEquals(11, xEntityPoint.getMean(), EPSILON);

    // Update this tsid again
    now = now.plus(1000);
    diff = metricAggregation.update(tsid, now, 15, 1);
    // The diff is taken from the last value, 15 - 12 = 3, not from the mean 11.
    Assert.assertEquals(3.0, diff, EPSILON);
    values = metricAggregation.getAggregatedValues(now);
    xEntityPoint = (RawXEntityDataPoint) values.get(aggregateMetric).getValue();
    // Sum 15 rather than (10 + 12 + 15) / 3, so only the newest point counts for the entity at
    // this query.
    Assert.assertEquals(15, xEntityPoint.getSum(), EPSILON);

    // Now the data rolls off.  The tracking tsid map should empty as long as we call
    // getAggregatedValues
    now = now.plus(DEFAULT_TOLERANCE.getMillis());
    // The newest point is now exactly one tolerance old, which is enough to drop it along with the
    // entity's tracking entry.
    values = metricAggregation.getAggregatedValues(now);
    Assert.assertEquals(0, values.size());

    // Now we update it again.  It should return a null since we removed the old entry
    now = now.plus(1000);
    diff = metricAggregation.update(tsid, now, 20, 1);
    // Null rather than 20 - 15 = 5, because the entry for tsid no longer exists.
    Assert.assertNull(diff);
    values = metricAggregation.getAggregatedValues(now);
    xEntityPoint = (RawXEntityDataPoint) values.get(aggregateMetric).getValue();
    Assert.assertEquals(20, xEntityPoint.getSum(), EPSILON);
  }

  @Test
  public void testMultipleTsidUpdatesForMultipleTsids() {
    Instant now = new Instant();
    GaugeMetricAggregation metricAggregation =
        new GaugeMetricAggregation(DEFAULT_TOLERANCE, aggregateMetric, totalAggregateMetric,
                false /*not weighted*/);
    metricAggregation.update(tsid, now, 10, 1);
    Double diff = metricAggregation.update(tsid, now, 12, 1);
    Assert.assertEquals(2.0, diff, EPSILON);

    diff = metricAggregation.update(tsid2, now, 14, 1);
    Assert.assertNull(diff);
    diff = metricAggregation.update(tsid2, now, 12, 1);
    // tsid2 falls from 14 to 12, so the diff is negative.
    Assert.assertEquals(-2.0, diff, EPSILON);
    metricAggregation.update(tsid2, now, 10, 1);
    Assert.assertEquals(-2.0, diff, EPSILON);

    Map<MetricDescription, RawDataPoint> values = metricAggregation.getAggregatedValues(now);
    RawXEntityDataPoint xEntityPoint = (RawXEntityDataPoint) values.get(aggregateMetric).getValue();
    // tsid = (10 + 12) / 2 = 11; tsid2 = (14 + 12 + 10) / 3 = 12; xentity = (11 + 12) / 2 = 11.5
    Assert.assertEquals(23, xEntityPoint.getSum(), EPSILON);
    // Entity means 11 and 12 around 11.5 give 0.25 + 0.25 = 0.5; max 14 and min 10 come from
    // tsid2's first and last raw points, not from the entity means.
    Assert.assertEquals(0.5, xEntityPoint.getSecondMoment(), EPSILON);
    Assert.assertEquals(14, xEntityPoint.getMax(), EPSILON);
    Assert.assertEquals(10, xEntityPoint.getMin(), EPSILON);
    Assert.assertEquals(11.5, xEntityPoint.getMean(), EPSILON);
  }

  @Test
  public void testOneTsidValueExpires() {
    Instant now = new Instant();
    GaugeMetricAggregation metricAggregation =
        new GaugeMetricAggregation(DEFAULT_TOLERANCE, aggregateMetric, totalAggregateMetric,
                false /*not weighted*/);
    metricAggregation.update(tsid, now, 10, 1);

    // Put a newer value in for another time series (note the plus(60000).
    metricAggregation.update(tsid2, now.plus(60000), 12, 1);

    // This works
    Map<MetricDescription, RawDataPoint> values =
        metricAggregation.getAggregatedValues(now);
    RawXEntityDataPoint xEntityPoint =
        (RawXEntityDataPoint) values.get(aggregateMetric).getValue();
    // At the query instant now both entities count, 10 + 12, even though tsid2's point is a minute
    // ahead.
    Assert.assertEquals(22, xEntityPoint.getSum(), EPSILON);

    // Now the first value should roll off. Now ask for the value "tolerance" step forward.
    now = now.plus(DEFAULT_TOLERANCE.getMillis());

    // This rolls the first value off.
    values = metricAggregation.getAggregatedValues(now);
    // tsid's point is exactly one tolerance old and drops out; tsid2's point is one minute newer,
    // so it stays and becomes the minimum.
    xEntityPoint = (RawXEntityDataPoint) values.get(aggregateMetric).getValue();

    // The sum now only comes from timeseries 2.
    Assert.assertEquals(12, xEntityPoint.getSum(), EPSILON);
    Assert.assertEquals(12, xEntityPoint.getMin(), EPSILON);

    // The first time series is brought back to life
    now = now.plus(1);
    // Null because tsid's entry was removed when its point expired, even though the entity was
    // seen before.
    Double diff = metricAggregation.update(tsid, now, 20, 1);
    Assert.assertNull(diff);
    values = metricAggregation.getAggregatedValues(now);
    xEntityPoint = (RawXEntityDataPoint) values.get(aggregateMetric).getValue();
    // 20 + 12; the minimum stays 12 since tsid now holds 20.
    Assert.assertEquals(32, xEntityPoint.getSum(), EPSILON);
    Assert.assertEquals(12, xEntityPoint.getMin(), EPSILON);

    // Now everything rolls off for good
    now = now.plus(DEFAULT_TOLERANCE.getMillis());
    // tsid's point at t0 + tolerance + 1 is now exactly one tolerance old and tsid2's at t0 +
    // 60000 is older still, so both are gone.
    values = metricAggregation.getAggregatedValues(now);
    Assert.assertEquals(0, values.size());
  }

  @Test
  public void testWeightedValues() {
    Instant now = new Instant();
    GaugeMetricAggregation metricAggregation =
        new GaugeMetricAggregation(DEFAULT_TOLERANCE, aggregateMetric, totalAggregateMetric,
                true /*weighted*/);

    // Weighted mode: each entity's value counts as many times as its weight.
    metricAggregation.update(tsid, now, 10.0, 2);
    metricAggregation.update(tsid2, now, 12.0, 3);
    metricAggregation.update(tsid3, now, 16.0, 1);

    Map<MetricDescription, RawDataPoint> values = metricAggregation.getAggregatedValues(now);
    RawXEntityDataPoint xEntityPoint = (RawXEntityDataPoint) values.get(aggregateMetric).getValue();

    // (10 * 2 + 12 * 3 + 16 * 1) / (2 + 3 + 1) = 12
    Assert.assertEquals(72, xEntityPoint.getSum(), EPSILON);
    // The sum is the weighted sum 20 + 36 + 16 = 72 and the mean divides it by the total weight 6;
    // min and max are the raw values and ignore weight.
    Assert.assertEquals(10.0, xEntityPoint.getMin(), EPSILON);
    Assert.assertEquals(16.0, xEntityPoint.getMax(), EPSILON);
    Assert.assertEquals(12.0, xEntityPoint.getMean(), EPSILON);
    // Weighted squared deviations: 2*(10-12)^2 + 3*0 + 1*(16-12)^2 = 8 + 16 = 24.
    Assert.assertEquals(24, xEntityPoint.getSecondMoment(), EPSILON);

    // The total equals the weighted sum 72, not the plain sum 38.
    double totalValue = (Double) values.get(totalAggregateMetric).getValue();
    Assert.assertEquals(72, totalValue, EPSILON);
  }

  @Test
  public void testWeightedNoOps() {
    Instant now = new Instant();
    GaugeMetricAggregation metricAggregation =
        new GaugeMetricAggregation(DEFAULT_TOLERANCE, aggregateMetric, totalAggregateMetric,
            true /*weighted*/);

    // No entries
    Map<MetricDescription, RawDataPoint> values = metricAggregation.getAggregatedValues(now.plus(1));
    Assert.assertEquals(0, values.size());

    // One entry with weight 0
    metricAggregation.update(tsid, now.plus(2), 0.0, 0);
    // A lone zero-weight point still yields a map entry, with mean 0 rather than the NaN that 0 /
    // 0 would give.
    values = metricAggregation.getAggregatedValues(now.plus(3));
    RawXEntityDataPoint
        xEntityPoint = (RawXEntityDataPoint)values.get(aggregateMetric).getValue();
    // xEntity should be zero.
    Assert.assertEquals(0.0, xEntityPoint.getMean(), EPSILON);

    // Two entries with weight 0
    metricAggregation.update(tsid, now.plus(4), 0.0, 0);
    metricAggregation.update(tsid2, now.plus(4), 0.0 , 0);
    values = metricAggregation.getAggregatedValues(now.plus(5));
    xEntityPoint = (RawXEntityDataPoint)values.get(aggregateMetric).getValue();
    // xEntity should be zero.
    Assert.assertEquals(0.0, xEntityPoint.getMean(), EPSILON);

    // One entry with weight 2 and value 4.0, one entry with weight 0
    metricAggregation.update(tsid, now.plus(6), 0.0, 0);
    // Min and max of 4.0 show that tsid's zero-weight point, value 0.0, is left out of the
    // extremes; the mean is 8 / 2 = 4.
    metricAggregation.update(tsid2, now.plus(6), 4.0, 2);
    values = metricAggregation.getAggregatedValues(now.plus(7));
    xEntityPoint = (RawXEntityDataPoint)values.get(aggregateMetric).getValue();
    // xEntity should be four.
    Assert.assertEquals(4.0, xEntityPoint.getMean(), EPSILON);
    // Count should be two.
    Assert.assertEquals(2.0, xEntityPoint.getCount(), EPSILON);
    Assert.assertEquals(4.0, xEntityPoint.getMin(), EPSILON);
    Assert.assertEquals(4.0, xEntityPoint.getMax(), EPSILON);
    Assert.assertEquals(8.0, xEntityPoint.getSum(), EPSILON);
  }

  @Test
  public void testZeroMetricValues() {
    Instant now = new Instant();
    GaugeMetricAggregation metricAggregation =
        new GaugeMetricAggregation(DEFAULT_TOLERANCE, aggregateMetric, totalAggregateMetric,
            false /*not weighted*/);

    // Weights 2, 3 and 1 are passed but do not scale values in unweighted mode; every value is
    // 0.0, so max and min are ties.
    metricAggregation.update(tsid, now, 0.0, 2);
    metricAggregation.update(tsid2, now, 0.0, 3);
    metricAggregation.update(tsid3, now, 0.0, 1);

    Map<MetricDescription, RawDataPoint> values = metricAggregation.getAggregatedValues(now);
    RawXEntityDataPoint xEntityPoint = (RawXEntityDataPoint) values.get(aggregateMetric).getValue();

    Assert.assertEquals(0.0, xEntityPoint.getMax(), EPSILON);
    // An entity name must still be recorded for max and min when no value is larger or smaller
    // than zero.
    Assert.assertNotNull(xEntityPoint.getMaxEntityName());
    Assert.assertEquals(0.0, xEntityPoint.getMin(), EPSILON);
    Assert.assertNotNull(xEntityPoint.getMinEntityName());
  }

  @Test
  public void testUnweightedZeroWeight() {
    Instant now = new Instant();
    GaugeMetricAggregation metricAggregation =
        new GaugeMetricAggregation(DEFAULT_TOLERANCE, aggregateMetric, totalAggregateMetric,
            false /*not weighted*/);

    // An entity whose only point has weight 0 adds nothing, and must not make the sums NaN.
    metricAggregation.update(tsid, now, 10.0, 0);
    // In unweighted mode tsid's zero-weight point is dropped, so the mean and the total are both 4
    // from tsid2 alone, not 7 and 14.
    metricAggregation.update(tsid2, now, 4.0, 1);

    Map<MetricDescription, RawDataPoint> values = metricAggregation.getAggregatedValues(now);
    RawXEntityDataPoint xEntityPoint = (RawXEntityDataPoint) values.get(aggregateMetric).getValue();
    Assert.assertEquals(4.0, xEntityPoint.getMean(), EPSILON);
    Assert.assertEquals(4.0, (Double) values.get(totalAggregateMetric).getValue(), EPSILON);
  }

  @Test
  public void testOnlyStatsMetric() {
    Instant now = new Instant();
    GaugeMetricAggregation metricAggregation =
        new GaugeMetricAggregation(DEFAULT_TOLERANCE, aggregateMetric, /** Total metric */null,
            false /*not weighted*/);
    Double diff = metricAggregation.update(tsid, now, 10, 1);
    Assert.assertNull(diff);
    diff = metricAggregation.update(tsid2, now, 15, 1);
    Assert.assertNull(diff);
    diff = metricAggregation.update(tsid3, now.plus(1), 20, 1);
    Assert.assertNull(diff);
    Map<MetricDescription, RawDataPoint> values = metricAggregation.getAggregatedValues(now);
    Assert.assertEquals(1, values.size());
    RawXEntityDataPoint xEntityPoint = (RawXEntityDataPoint) values.get(aggregateMetric).getValue();

    // Stats for the xentity
    Assert.assertEquals(45, xEntityPoint.getSum(), EPSILON);
    Assert.assertEquals(10, xEntityPoint.getMin(), EPSILON);
    Assert.assertEquals(20, xEntityPoint.getMax(), EPSILON);
    Assert.assertEquals(15, xEntityPoint.getMean(), EPSILON);
    Assert.assertEquals(50.0, xEntityPoint.getSecondMoment(), EPSILON);
    Assert.assertEquals(3, (long) xEntityPoint.getCount());
    Assert.assertEquals(now.plus(1).getMillis(), (long) xEntityPoint.getMaxTimestampMs());
    Assert.assertEquals(now.getMillis(), (long) xEntityPoint.getMinTimestampMs());
    Assert.assertEquals(3, xEntityPoint.getNumEntities(), EPSILON);

    Assert.assertEquals(tsid3.getName(), xEntityPoint.getMaxEntityName());
    Assert.assertEquals(tsid.getName(), xEntityPoint.getMinEntityName());

    // Because more than tolerance has elapsed, this is no more data left
    Instant after = now.plus(DEFAULT_TOLERANCE.getMillis() * 2);
    values = metricAggregation.getAggregatedValues(after);
    Assert.assertEquals(0, values.size());
  }

  @Test
  public void testOnlyTotalMetric() {
    Instant now = new Instant();
    GaugeMetricAggregation metricAggregation =
        new GaugeMetricAggregation(DEFAULT_TOLERANCE, /* aggregate metric */null ,
            totalAggregateMetric, /* weighted */false);
    Double diff = metricAggregation.update(tsid, now, 10, 1);
    Assert.assertNull(diff);
    diff = metricAggregation.update(tsid2, now, 15, 1);
    Assert.assertNull(diff);
    diff = metricAggregation.update(tsid3, now.plus(1), 20, 1);
    Assert.assertNull(diff);
    Map<MetricDescription, RawDataPoint> values = metricAggregation.getAggregatedValues(now);
    Assert.assertEquals(1, values.size());

    // Stats for the "total" aggregate metric
    double totalValue = (Double) values.get(totalAggregateMetric).getValue();
    Assert.assertEquals(45, totalValue, EPSILON);

    // Because more than tolerance has elapsed, this is no more data left
    Instant after = now.plus(DEFAULT_TOLERANCE.getMillis() * 2);
    values = metricAggregation.getAggregatedValues(after);
    Assert.assertEquals(0, values.size());

  }
}
