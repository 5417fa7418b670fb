package com.wellerix.cmon.tstore;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests EntityDataPoints directly, including reuse of one instance across fill-and-pump cycles.
 */
public class TestGaugeMetricAggregationEntityDataPoints {
  @Test
  public void testBasic() {
    GaugeMetricAggregation.EntityDataPoints edp = new GaugeMetricAggregation.EntityDataPoints();
    // Repeated fills on one instance pass only if pumpStats clears the points it consumes, because
    // each cycle expects a count of exactly 5.
    fillAndQueryEDP(edp, false /* addPointsOutsideToleranceWindow */);

    // Call fillAndQuery again on the same entity data point object.
    fillAndQueryEDP(edp, false /* addPointsOutsideToleranceWindow */);

    // Call fillAndQuery again on the same entity data point object.  This one also adds
    // two data points each with a significant offset back in time that should be ignored.
    fillAndQueryEDP(edp, true /* addPointsOutsideToleranceWindow */);
  }

  /*
   * Fill the EDP with data and query it.
   */
  private void fillAndQueryEDP(GaugeMetricAggregation.EntityDataPoints edp,
                               boolean addPointsOutsideToleranceWindow) {
    Instant now = new Instant();
    // One second before now is well past the 1 ms tolerance used below.
    Instant longBeforeNow = now.minus(1000);

    InstantAndData id;
    if (addPointsOutsideToleranceWindow) {
      // These points will be ignored
      id = InstantAndData.create(longBeforeNow, 1, 100);
      edp.addDataPoint(id);
    }

    id = InstantAndData.create(now, 1, 1);
    edp.addDataPoint(id);

    id = InstantAndData.create(now, 1, 2);
    edp.addDataPoint(id);

    id = InstantAndData.create(now, 1, 3);
    edp.addDataPoint(id);

    if (addPointsOutsideToleranceWindow) {
      // These points will be ignored
      id = InstantAndData.create(longBeforeNow, 1, 200);
      edp.addDataPoint(id);
    }

    id = InstantAndData.create(now, 1, 4);
    edp.addDataPoint(id);

    id = InstantAndData.create(now, 1, 5);
    edp.addDataPoint(id);

    Duration tolerance = new Duration(1);
    // With a 1 ms tolerance, only points at now count: 1+2+3+4+5 = 15, and the points at 100 and
    // 200 are excluded.
    GaugeMetricAggregation.Stats stats = edp.pumpStats(now, tolerance, true);
    Assert.assertEquals(5, (int) stats.count);
    Assert.assertEquals(15, (int) stats.sum);
    Assert.assertEquals(1, (int) stats.min);
    Assert.assertEquals(5, (int) stats.max);
  }

  @Test
  public void testAddAndPumpSingleDataPoint() {
    Instant now = new Instant();
    InstantAndData id = InstantAndData.create(now, 1, 1);

    GaugeMetricAggregation.EntityDataPoints edp = new GaugeMetricAggregation.EntityDataPoints();
    edp.addDataPoint(id);

    Duration tolerance = new Duration(1);
    GaugeMetricAggregation.Stats stats = edp.pumpStats(now, tolerance, true);
    Assert.assertEquals(1, (int) stats.count);
    Assert.assertEquals(1, (int) stats.sum);
    Assert.assertEquals(1, (int) stats.min);
    Assert.assertEquals(1, (int) stats.max);
  }

  @Test
  public void testInstantAndDataCache() {
    Instant inst = new Instant(12345);
    InstantAndData id1 = InstantAndData.create(inst, 1, 1);
    InstantAndData id2 = InstantAndData.create(inst, 1, 1);

    // Verify that the objects are identical
    Assert.assertTrue(id1 == id2);

    // Now flood the cache.
    int numIds = 10;
    InstantAndData[] ids = new InstantAndData[numIds];
    for (int i = 0; i < numIds; i++) {
      // Ten distinct keys must all stay cached; the later lookups check identity for each one.
      ids[i] = InstantAndData.create(inst, i, 2);
    }
    // Now retrieve them from the cache and compare to what was just created
    for (int i = 0; i < numIds; i++) {
      InstantAndData id = InstantAndData.create(inst, i, 2);
      Assert.assertTrue(id == ids[i]);
    }
  }
}
