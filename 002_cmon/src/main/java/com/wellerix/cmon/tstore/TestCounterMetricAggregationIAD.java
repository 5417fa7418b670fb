/*
 * Runs twenty threads at once, each driving its own CounterMetricAggregation with a distinct TSE
 * entity. The aggregations share only the two mocked MetricDescriptions stubbed in setUp. Each
 * thread feeds 200 readings 2000 ms apart with a fixed step. After every update it checks the
 * returned diff and both aggregated values. A thread records success in its passed flag, which the
 * test thread reads after join.
 */
package com.wellerix.cmon.tstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.ldb.RawDataPoint;
import com.wellerix.cmon.ldb.RawXEntityDataPoint;
import com.wellerix.enterprise.MetricDescription;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests that {@link CounterMetricAggregation} calculates correctly when many threads are
 * updating aggregations at the same time.
 */
public class TestCounterMetricAggregationIAD {

  private static final double EPSILON = 1e-10;
  private static final Duration DEFAULT_TOLERANCE = Duration.standardMinutes(5);

  /**
   * Mocks shared by every thread as map keys; their ids are stubbed in setUp before any thread
   * starts.
   */
  private MetricDescription aggregateMetric = mock(MetricDescription.class);
  private MetricDescription totalAggregateMetric = mock(MetricDescription.class);

  @Before
  public void setUp() {
    when(aggregateMetric.getUniqueMetricId()).thenReturn(10);
    when(totalAggregateMetric.getUniqueMetricId()).thenReturn(20);
  }

  @Test
  public void testTimestamps() throws Exception {

    // Each entity is handled by its own thread. Thread i increases its counter by i on every
    // update if i is odd, and keeps it unchanged if i is even.

    class MetricUpdater extends Thread {
      final int i;
      final TSE tse;
      /**
       * An assertion error thrown inside run ends only this thread and does not fail the test, so
       * this flag records success; the join in the test thread makes the write visible without
       * volatile.
       */
      boolean passed;

      MetricUpdater(int i) {
        this.i = i;
        this.tse = new TSE(i);
      }

      @Override
      public void run() {
        double val = 0;
        // Odd i steps the counter by i each update, even i leaves it flat, so thread 3 expects
        // diff 3 and rate 1.5, while thread 4 expects 0 and 0.
        double delta = (i % 2 == 0) ? 0 : i;
        Instant now = Instant.now();

        CounterMetricAggregation metricAggregation =
            new CounterMetricAggregation(DEFAULT_TOLERANCE, aggregateMetric,
                totalAggregateMetric);

        // First update, there is nothing to diff against yet
        Double diff = metricAggregation.update(tse, now, val, 1);
        assertNull(diff);

        Map<MetricDescription, RawDataPoint> values = metricAggregation.getAggregatedValues(now);
        assertEquals(0, values.size());

        for (int j = 0; j < 200; ++j) {
          now = now.plus(2000);

          // Update the entity again
          diff = metricAggregation.update(tse, now, val + delta * (j + 1), 1);
          assertEquals(delta, diff, 0.001);

          values = metricAggregation.getAggregatedValues(now);
          RawXEntityDataPoint xEntityPoint =
              (RawXEntityDataPoint) values.get(aggregateMetric).getValue();
          // delta over the 2-second gap gives delta / 2 per second; with one entity per
          // aggregation, the mean and the total are both that rate.
          assertEquals(delta / 2.0, xEntityPoint.getMean(), EPSILON);

          double totalPoint = (Double) values.get(totalAggregateMetric).getValue();
          assertEquals(delta / 2.0, totalPoint, EPSILON);
        }

        passed = true;
      }
    }

    int numEntities = 20;

    MetricUpdater[] metricUpdaters = new MetricUpdater[numEntities];

    for (int i = 0; i < numEntities; i++) {
      metricUpdaters[i] = new MetricUpdater(i);
    }

    for (int i = 0; i < numEntities; ++i) {
      metricUpdaters[i].start();
    }

    // All done, check the results.
    for (int i = 0; i < numEntities; ++i) {
      // join waits for the thread before passed is read, so a thread that failed shows up here as
      // passed false.
      metricUpdaters[i].join();
      assertTrue(metricUpdaters[i].passed);
    }
  }

  /**
   * Minimal entity keyed by the thread index; getType returns null, and the attribute map starts
   * empty and nothing here fills it.
   */
  private static class TSE implements TimeSeriesMetadataStore.TimeSeriesEntity {

    private final long id;
    private final String name;
    private final Map<String, String> attrs = new HashMap<String, String>();

    private TSE(int id) {
      this.id = id;
      this.name = "TSE_" + id;
    }

    @Override
    public TimeSeriesEntityType getType() { return null; }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public long getId() {
      return id;
    }

    @Override
    public Map<String, String> getAttributes() {
      return attrs;
    }
  }
}
