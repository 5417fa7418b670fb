/*
 * Tests PeriodicCounterWriter against an AggregatingTimeSeriesStore built over the raw LevelDB
 * store from the base class. Each test creates a writer and feeds per-entity counter increments
 * through incrementCounters. It then calls run directly to write them, and reads the store back to
 * check the stored counter values. The main test expects counter totals for the same entity and
 * metric to carry over and grow from one run to the next. The order of the increment, run and read
 * calls therefore matters.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesStoreTestBase;
import com.wellerix.cmon.tstore.AggregatingTimeSeriesStore;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.RawDataPointResult;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestPeriodicCounterWriter extends TimeSeriesStoreTestBase {

  private AggregatingTimeSeriesStore tsStore;

  @Before
  public void setup() {
    // Recreated before every test so each test starts with a fresh aggregating view over the
    // inherited rawTStore; the cast requires the base class to supply a LevelDB-backed store.
    tsStore = new AggregatingTimeSeriesStore((LDBTimeSeriesStore)rawTStore,
        Duration.standardHours(1), Duration.standardHours(1), 10000,
        Duration.standardSeconds(30));
  }

  @Test
  public void testUserCounters() throws InterruptedException {
    // Taken before any write so that every point the writer stores falls at or after this instant
    // and inside the one-hour read windows below.
    Instant now = new Instant();
    PeriodicCounterWriter writer = new PeriodicCounterWriter(tsStore,
        Duration.standardHours(1));

    // Two separate user entities let the test check that one user's increments do not show up in
    // the other user's counters.
    TimeSeriesMetadataStore.TimeSeriesEntity user1Entity =
        TimeSeriesEntityBuilder.getOrCreateUser(tsStore, "user1");
    TimeSeriesMetadataStore.TimeSeriesEntity user2Entity =
        TimeSeriesEntityBuilder.getOrCreateUser(tsStore, "user2");

    // Simulate the incrementing of the caches
    writer.incrementCounters(user1Entity, ImmutableMap.of(
        MetricEnum.QUERIES_INGESTED, 0.0, MetricEnum.ALERTS, 0.0));
    writer.incrementCounters(user2Entity, ImmutableMap.of(
        MetricEnum.QUERIES_INGESTED, 0.0, MetricEnum.ALERTS, 0.0));

    // Check caches made entries
    writer.run();

    // Check counter write works
    Thread.sleep(5);
    // Two identical increments before a single run must be summed: 15 + 15 gives 30 queries and 5
    // + 5 gives 10 alerts for user1, as asserted below.
    writer.incrementCounters(user1Entity, ImmutableMap.of(
        MetricEnum.QUERIES_INGESTED, 15.0, MetricEnum.ALERTS, 5.0));
    writer.incrementCounters(user1Entity, ImmutableMap.of(
        MetricEnum.QUERIES_INGESTED, 15.0, MetricEnum.ALERTS, 5.0));
    writer.incrementCounters(user2Entity, ImmutableMap.of(
        MetricEnum.QUERIES_INGESTED, 1.0, MetricEnum.ALERTS, 6.0));

    // The reads below depend on this call having written the values accumulated since the previous
    // run.
    writer.run();

    TimeSeriesDataStore.ReadResult<MetricEnum> results = tsStore.read(user1Entity,
        now, now.plus(Duration.standardHours(1)),
        ImmutableSet.of(MetricEnum.QUERIES_INGESTED, MetricEnum.ALERTS));
    // Both requested metrics must come back for user1, one list of points per metric.
    Assert.assertEquals(2, results.getResults().size());
    Map<MetricEnum, List<TimeSeriesDataStore.DataPoint>> resultMap = results.getResults();
    TimeSeriesDataStore.DataPoint dp = resultMap.get(MetricEnum.QUERIES_INGESTED).get(0);
    Assert.assertEquals(30.0, RawDataPointResult.getCounterValue(dp),
        0.001);
    dp = resultMap.get(MetricEnum.ALERTS).get(0);
    Assert.assertEquals(10.0, RawDataPointResult.getCounterValue(dp),
        0.001);

    // user2 got a single increment in this round, so its values are expected as sent: 1 query and
    // 6 alerts.
    results = tsStore.read(user2Entity,
        now, now.plus(Duration.standardHours(1)),
        ImmutableSet.of(MetricEnum.QUERIES_INGESTED, MetricEnum.ALERTS));
    Assert.assertEquals(2, results.getResults().size());
    resultMap = results.getResults();
    dp = resultMap.get(MetricEnum.QUERIES_INGESTED).get(0);
    Assert.assertEquals(1.0, RawDataPointResult.getCounterValue(dp),
        0.001);
    dp = resultMap.get(MetricEnum.ALERTS).get(0);
    Assert.assertEquals(6.0, RawDataPointResult.getCounterValue(dp),
        0.001);

    // Test accumulation works
    Thread.sleep(5);
    // One more increment of 15 queries and 5 alerts, for user1 only.
    writer.incrementCounters(user1Entity, ImmutableMap.of(
        MetricEnum.QUERIES_INGESTED, 15.0, MetricEnum.ALERTS, 5.0));
    writer.run();
    results = tsStore.read(user1Entity,
        now, now.plus(Duration.standardHours(1)),
        ImmutableSet.of(MetricEnum.QUERIES_INGESTED, MetricEnum.ALERTS));
    Assert.assertEquals(2, results.getResults().size());
    resultMap = results.getResults();
    // Index 1 is the point from this latest run; the expected 45 and 15 are the running totals 30
    // + 15 and 10 + 5, so each run adds to the earlier totals instead of writing only the new
    // increment.
    dp = resultMap.get(MetricEnum.QUERIES_INGESTED).get(1);
    Assert.assertEquals(45.0, RawDataPointResult.getCounterValue(dp),
        0.001);
    dp = resultMap.get(MetricEnum.ALERTS).get(1);
    Assert.assertEquals(15.0, RawDataPointResult.getCounterValue(dp),
        0.001);
  }

  @Test
  public void testNoCountersWrite() {
    // Runs the writer with nothing incremented; the test passes as long as run throws nothing.
    PeriodicCounterWriter writer = new PeriodicCounterWriter(tsStore,
        Duration.standardHours(1));

    // Run the writer with empty cache, should do nothing
    writer.run();
  }
}
