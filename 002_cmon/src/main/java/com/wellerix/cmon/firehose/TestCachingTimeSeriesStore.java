/*
 * Exercises the write-through caching time series store by writing through it and comparing what
 * it reads back with reads on the uncached rawTStore, and with per-test stores built over the same
 * backing data. Each test gets a fresh cachingStore from the @Before method, so its hit and miss
 * counters start at zero and the expected counts in each test are cumulative from that point. Read
 * tests cover full hits, misses and reads split across the cache and the backing store. Summary
 * tests check which writes land in the current summarization period, and that
 * advanceSummarizationPeriod rotates them.
 */
package com.wellerix.cmon.firehose;

import static com.wellerix.cmon.MetricEnum.ALERTS;
import static com.wellerix.cmon.MetricEnum.CLOCK_OFFSET;
import static com.wellerix.cmon.MetricEnum.CPU_PERCENT;
import static com.google.common.collect.Lists.newArrayList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.wellerix.cmon.FirehoseEntityManagerUtils;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema.ActivityType;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesStoreTestBase;
import com.wellerix.cmon.tree.db.DbActivity;
import com.wellerix.cmon.tree.db.TreeEntityManager;
import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.cmon.tstore.CachingTimeSeriesStoreImpl;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.SummarizedWriteEntry;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.WriteEntry;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.db.DbTimeSeriesStore;
import com.wellerix.cmon.tstore.db.TsEntityManager;
import com.wellerix.enterprise.dbpartition.EntityManagerUtils;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;

/*
 * Unit test for the CachingTimeSeriesStore implementation. Since this is a write-through
 * cache, there's some tricky details about when the decorator calls through to the
 * backing store and when it doesn't.
 */
public class TestCachingTimeSeriesStore extends TimeSeriesStoreTestBase {

  /**
   * Rebuilt before every test over rawTStore, which the base class supplies; tests that need a
   * spy-backed, evicting or database-backed store build their own instance instead.
   */
  protected CachingTimeSeriesStore cachingStore;

  /**
   * Passed to the store constructor as its second argument, and also used as the number of points
   * most tests write and as the read window length in minutes.
   */
  protected static final int points = 10;
  /**
   * Five minutes in milliseconds, the summarization interval; the summary tests place points
   * relative to now by multiples of it to fall before, inside or beyond the current period.
   */
  protected static final long summarizationIntervalMs = TimeUnit.MINUTES.toMillis(5);

  @Before
  public void initTestCachingTimeSeriesStore() {
    // The trailing 32 and 360 are passed to the constructor as they stand; testEviction passes 0
    // in place of 360 and adds its own cache builder.
    cachingStore = new CachingTimeSeriesStoreImpl(
        rawTStore, points, summarizationIntervalMs, 32, 360);
  }

  /**
   * Overrides the base class hook with true; the comparisons here read rawTStore as the reference
   * for what the caching store wrote through.
   */
  @Override
  protected boolean createSqlStore() {
    return true;
  }

  /**
   * Registers or looks up a role entity through the caching store under the given name, with every
   * other attribute fixed; tests that need two or three distinct entities pass different names,
   * and multipleSummarizedDataPoint matches summaries to these returned objects by reference.
   */
  private TimeSeriesEntity createTsId(String name) {
    return TimeSeriesEntityBuilder.getOrCreateRole(cachingStore, name,
        "serviceName", "NAMENODE", "HDFS", "hostId", "hostName",
        "roleConfigGroup", "rackId");
  }

  // Confirm that wrapped cached & dbResults match. Doesn't validate equality of original
  // data points.
  private void validateResults(ReadResult<MetricEnum> cachedResults, ReadResult<MetricEnum> dbResults,
      MetricEnum metric) {
    // Both lookups assume the metric was requested in each read; the comparison then walks the two
    // series in step, so it also requires them to come back in the same timestamp order.
    Collection<DataPoint> cachedResultPoints = cachedResults.getResults().get(metric);
    Collection<DataPoint> dbResultPoints = dbResults.getResults().get(metric);

    // Checking sizes first is what lets the loop advance only the cache iterator while still
    // calling next on the database iterator without running off its end.
    assertEquals(dbResultPoints.size(), cachedResultPoints.size());
    Iterator<DataPoint> cachePoint = cachedResultPoints.iterator();
    Iterator<DataPoint> dbPoint = dbResultPoints.iterator();
    while (cachePoint.hasNext()) {
      DataPoint db = dbPoint.next();
      DataPoint cache = cachePoint.next();
      assertEquals(db.getTimestamp(), cache.getTimestamp());
      // Values are doubles, so they are compared within 0.001 rather than exactly.
      assertEquals(db.getValue(), cache.getValue(), 0.001);
    }
  }

  @Test
  public void testSingleCacheStream() {
    TimeSeriesEntity id = createTsId("test");
    // Timestamps in these tests are relative to the wall clock, so they stay inside whatever
    // window the store keeps around the current time.
    Instant start = new Instant();

    // write a bunch of points
    for (int i = 0; i < points; i++) {
      // Ten writes at start plus 0 through 9 minutes with values 0 through 9, so the cache holds a
      // contiguous run from start onward.
      cachingStore.write(id, start.plus(TimeUnit.MINUTES.toMillis(i)),
          ImmutableMap.of(MetricEnum.CPU_PERCENT, (double) i));
    }
    // and write a point outside the window
    cachingStore.write(id, start.minus(TimeUnit.MINUTES.toMillis(1)),
        ImmutableMap.of(MetricEnum.CPU_PERCENT, (double) 10));

    // and query over 10 minutes.
    ReadResult<MetricEnum> cachedResults = cachingStore.read(id,
        start,
        start.plus(TimeUnit.MINUTES.toMillis(10)),
        ImmutableSet.of(MetricEnum.CPU_PERCENT));
    // The read window starts at start, the earliest cached point, so the cache answers it alone
    // and records one hit.
    assertEquals(1, cachingStore.getHitCount());
    assertEquals(0, cachingStore.getMissCount());

    // use the vanilla DB store to validate the write-through cache
    ReadResult<MetricEnum> dbResults1 = rawTStore.read(id,
        start,
        start.plus(TimeUnit.MINUTES.toMillis(10)),
        ImmutableSet.of(MetricEnum.CPU_PERCENT));

    validateResults(cachedResults, dbResults1, MetricEnum.CPU_PERCENT);

    // also confirm that old data is unaffected
    ReadResult<MetricEnum> dbResults2 = cachingStore.read(id,
        start.minus(TimeUnit.MINUTES.toMillis(1)),
        start.plus(TimeUnit.MINUTES.toMillis(10)),
        ImmutableSet.of(MetricEnum.CPU_PERCENT));
    Collection<DataPoint> dbResultPoints2 = dbResults2.getResults().get(MetricEnum.CPU_PERCENT);
    // The second read begins one minute before start, at the point written separately, and is
    // counted as a miss while the earlier hit count stays at 1.
    assertEquals(1, cachingStore.getHitCount());
    assertEquals(1, cachingStore.getMissCount());
    Collection<DataPoint> dbResultPoints1 = dbResults1.getResults().get(MetricEnum.CPU_PERCENT);
    // The wider read returns the ten windowed points plus the early one, 11 in all, and the first
    // element is the early point at start minus one minute with value 10, so results come back in
    // ascending timestamp order.
    assertEquals(dbResultPoints1.size() + 1, dbResultPoints2.size());
    DataPoint db = dbResultPoints2.iterator().next();
    assertEquals(start.minus(TimeUnit.MINUTES.toMillis(1)), db.getTimestamp());
    assertEquals(10, db.getValue(), 0.001);
  }

  @Test
  public void testOutOfOrderInsertion() {
    TimeSeriesEntity id = createTsId("test");
    Instant start = new Instant();

    // write a bunch of point out-of-order. Some will be in the "next" minute, while
    // others are after it.
    for (int i = 0; i < points; i++) {
      // Even i lands at i whole minutes, odd i at i seconds, so the timestamps arrive as 0 min, 1
      // s, 2 min, 3 s, 4 min and so on, jumping back and forth in time.
      if ((i % 2) == 0) {
        cachingStore.write(id, start.plus(TimeUnit.MINUTES.toMillis(i)),
            ImmutableMap.of(MetricEnum.CPU_PERCENT, (double) i));
      } else if ((i % 2) == 1) {
        cachingStore.write(id, start.plus(i * 1000),
            ImmutableMap.of(MetricEnum.CPU_PERCENT, (double) i));
      }
    }

    // Despite the out-of-order writes the read over ten minutes is still a single hit, and its
    // points must match the database copy one for one.
    ReadResult<MetricEnum> cachedResults = cachingStore.read(id,
        start,
        start.plus(TimeUnit.MINUTES.toMillis(points)),
        ImmutableSet.of(MetricEnum.CPU_PERCENT));
    assertEquals(1, cachingStore.getHitCount());
    assertEquals(0, cachingStore.getMissCount());

    // use the vanilla DB store to validate the write-through cache
    ReadResult<MetricEnum> dbResults = rawTStore.read(id,
        start,
        start.plus(TimeUnit.MINUTES.toMillis(points)),
        ImmutableSet.of(MetricEnum.CPU_PERCENT));

    validateResults(cachedResults, dbResults, MetricEnum.CPU_PERCENT);
  }

  @Test
  public void testRepeatedInsertion() {
    TimeSeriesEntity id = createTsId("test");
    Instant timestamp = new Instant();

    // write a bunch of point over a short period of time to make sure nothing breaks
    for (int i = 0; i < 20; ++i) {
      // All twenty writes share one timestamp and value; the test has no assertions and passes as
      // long as none of the writes throws.
      cachingStore.write(id, timestamp, ImmutableMap.of(MetricEnum.CPU_PERCENT, 50.0));
    }
  }

  // an insert earlier than an already summarized period must still be handled
  @Test
  public void testOPSAPS5429() {
    // Fixed epoch instants 0, 1 and 2 milliseconds are used so that the final write at 1 falls
    // strictly between the first write and the repeated ones.
    TimeSeriesEntity id = createTsId("test");
    Instant timestamp0 = new Instant(0);
    Instant timestamp1 = new Instant(1);
    Instant timestamp2 = new Instant(2);

    // insert something so that the dirty timestamp is set to 0
    cachingStore.write(id, timestamp0, ImmutableMap.of(MetricEnum.CPU_PERCENT, 50.0));

    // insert enough changes so that the period summarized is updated
    for (int i = 0; i < 9; i++) {
      // Nine writes at 2 ms after the single one at 0 ms make ten writes in all, the same number
      // as points; like testRepeatedInsertion the test passes if no write throws.
      cachingStore.write(id, timestamp2, ImmutableMap.of(MetricEnum.CPU_PERCENT, 50.0));
    }

    // insert something earlier then we just summarized, so we have to write it to the db
    cachingStore.write(id, timestamp1, ImmutableMap.of(MetricEnum.CPU_PERCENT, 50.0));
  }

  @Test
  public void testCacheHits() {
    TimeSeriesEntity id = createTsId("test");
    // Starting five minutes ahead of now keeps the whole written run in the future relative to
    // test start.
    Instant start = new Instant().plus(TimeUnit.MINUTES.toMillis(5));

    // write a bunch of points covering a "large" span.
    for (int i = 0; i < points; i++) {
      cachingStore.write(id, start.plus(TimeUnit.MINUTES.toMillis(i)),
          ImmutableMap.of(MetricEnum.CPU_PERCENT, (double) i));
    }

    // The window from minute 5 to minute 10 lies inside the cached run from minute 0 to minute 9,
    // giving one hit and no miss.
    ReadResult<MetricEnum> cachedResults = cachingStore.read(id,
        start.plus(TimeUnit.MINUTES.toMillis(5)),
        start.plus(TimeUnit.MINUTES.toMillis(10)),
        ImmutableSet.of(MetricEnum.CPU_PERCENT));
    assertEquals(1, cachingStore.getHitCount());
    assertEquals(0, cachingStore.getMissCount());

    // use the vanilla DB store to validate the write-through cache
    ReadResult<MetricEnum> dbResults = rawTStore.read(id,
        start.plus(TimeUnit.MINUTES.toMillis(5)),
        start.plus(TimeUnit.MINUTES.toMillis(10)),
        ImmutableSet.of(MetricEnum.CPU_PERCENT));

    validateResults(cachedResults, dbResults, MetricEnum.CPU_PERCENT);

  }

  @Test
  public void testCacheValidNoData() {
    TimeSeriesEntity id = createTsId("test");
    Instant start = new Instant().plus(TimeUnit.MINUTES.toMillis(5));

    ReadResult<MetricEnum> cachedResults;
    ReadResult<MetricEnum> dbResults;

    // Since no data is present the in memory cache should mark itself valid.
    cachedResults = cachingStore.read(id,
        start,
        start.plus(TimeUnit.MINUTES.toMillis(10)),
        ImmutableSet.of(MetricEnum.CPU_PERCENT));
    assertEquals(1, cachingStore.getHitCount());
    assertEquals(0, cachingStore.getMissCount());

    // use the vanilla DB store to validate the write-through cache
    dbResults = rawTStore.read(id,
        start,
        start.plus(TimeUnit.MINUTES.toMillis(10)),
        ImmutableSet.of(MetricEnum.CPU_PERCENT));
    validateResults(cachedResults, dbResults, MetricEnum.CPU_PERCENT);


    // write a bunch of points covering a "large" span.
    for (int i = 0; i < points; i++) {
      // Only SWAP_OUT is written, so the earlier CPU_PERCENT series for this entity stays empty.
      cachingStore.write(id, start.plus(TimeUnit.MINUTES.toMillis(i)),
          ImmutableMap.of(MetricEnum.SWAP_OUT, (double) i));
    }

    // test that the same query is still a cache hit
    cachedResults = cachingStore.read(id,
        start,
        start.plus(TimeUnit.MINUTES.toMillis(10)),
        ImmutableSet.of(MetricEnum.CPU_PERCENT));
    // Writing another metric does not turn the repeated CPU_PERCENT read into a miss; the hit
    // count rises to 2.
    assertEquals(2, cachingStore.getHitCount());
    assertEquals(0, cachingStore.getMissCount());

    // get reference data from the db
    dbResults = rawTStore.read(id,
        start,
        start.plus(TimeUnit.MINUTES.toMillis(10)),
        ImmutableSet.of(MetricEnum.CPU_PERCENT));

    // check the original query
    validateResults(cachedResults, dbResults, MetricEnum.CPU_PERCENT);

    // and the data we wrote
    cachedResults = cachingStore.read(id,
        start,
        start.plus(TimeUnit.MINUTES.toMillis(10)),
        ImmutableSet.of(MetricEnum.SWAP_OUT));
    // The new SWAP_OUT series is also served from the cache, taking hits to 3 with still no
    // misses, and it must match what reached the database through the write-through.
    assertEquals(3, cachingStore.getHitCount());
    assertEquals(0, cachingStore.getMissCount());

    // get new reference data from the db
    dbResults = rawTStore.read(id,
        start,
        start.plus(TimeUnit.MINUTES.toMillis(10)),
        ImmutableSet.of(MetricEnum.SWAP_OUT));

    validateResults(cachedResults, dbResults, MetricEnum.SWAP_OUT);
  }

  @Test
  public void testCacheMisses() {
    TimeSeriesEntity id = createTsId("test");
    Instant start = new Instant().plus(TimeUnit.MINUTES.toMillis(5));

    // write a bunch of points covering a "large" span.
    for (int i = 0; i < points; i++) {
      cachingStore.write(id, start.plus(TimeUnit.MINUTES.toMillis(i)),
          ImmutableMap.of(MetricEnum.CPU_PERCENT, (double) i));
    }

    // test a query that spans a lower edge
    ReadResult<MetricEnum> cachedResults = cachingStore.read(id,
        start.minus(1),
        start.plus(TimeUnit.MINUTES.toMillis(10)),
        ImmutableSet.of(MetricEnum.CPU_PERCENT));
    assertEquals(0, cachingStore.getHitCount());
    assertEquals(1, cachingStore.getMissCount());

    // use the vanilla DB store to validate the write-through cache
    ReadResult<MetricEnum> dbResults = rawTStore.read(id,
        start.minus(1),
        start.plus(TimeUnit.MINUTES.toMillis(10)),
        ImmutableSet.of(MetricEnum.CPU_PERCENT));

    validateResults(cachedResults, dbResults, MetricEnum.CPU_PERCENT);

    // test a query that spans the whole unsummarized data duration
    cachedResults = cachingStore.read(id,
        start,
        start.plus(TsEntityManager.MAX_DURATION_FOR_UNSUMMARIZED_DATA),
        ImmutableSet.of(MetricEnum.CPU_PERCENT));
    assertEquals(0, cachingStore.getHitCount());
    assertEquals(2, cachingStore.getMissCount());
  }

  @Test
  public void emptyCacheSummarization() {
    // With nothing written the summary list is empty rather than null.
    List<SummarizedWriteEntry> summaries = cachingStore.getSummaries();
    assertNotNull(summaries);
    assertTrue(summaries.isEmpty());
  }

  @Test
  public void noSummarizedDataPoints() {
    TimeSeriesEntity id = createTsId("test");
    // One millisecond after now puts the point in the current summarization period, so it shows up
    // as one summary at once.
    cachingStore.write(
        id, new Instant().plus(1), ImmutableMap.of(MetricEnum.CPU_PERCENT, 50.0));
    List<SummarizedWriteEntry> summaries = cachingStore.getSummaries();
    assertEquals(1, summaries.size());

    // transition to next period
    cachingStore.advanceSummarizationPeriod();

    // After the rotation the previous period's summary is no longer returned, so getSummaries
    // reports only the period now current.
    summaries = cachingStore.getSummaries();
    assertNotNull(summaries);
    assertTrue(summaries.isEmpty());
  }

  @Test
  public void singleSummarizedDataPoint() {
    TimeSeriesEntity id = createTsId("test");
    Instant instant = new Instant().plus(1);
    // A single point yields a summary whose minimum, maximum and average are all its value and
    // whose start and end are both its timestamp.
    cachingStore.write(
        id, instant, ImmutableMap.of(MetricEnum.CPU_PERCENT, 50.0));
    List<SummarizedWriteEntry> summaries = cachingStore.getSummaries();
    assertEquals(1, summaries.size());
    SummarizedWriteEntry summary = summaries.get(0);

    assertEquals(id, summary.id);
    // Summaries carry the metric's unique id rather than the enum constant.
    assertEquals(MetricEnum.CPU_PERCENT.getUniqueMetricId(), summary.metricID);
    assertEquals(50.0, summary.minimum, 0.001);
    assertEquals(50.0, summary.maximum, 0.001);
    assertEquals(50.0, summary.average, 0.001);
    assertEquals(instant, summary.start);
    assertEquals(instant, summary.end);
  }

  @Test
  public void ignoreOldDataPoint() {
    TimeSeriesEntity id = createTsId("test");
    // A point one full interval before now is too old for the current period and produces no
    // summary.
    cachingStore.write(
        id, new Instant().minus(summarizationIntervalMs),
        ImmutableMap.of(MetricEnum.CPU_PERCENT, 50.0));
    List<SummarizedWriteEntry> summaries = cachingStore.getSummaries();
    assertNotNull(summaries);
    assertTrue(summaries.isEmpty());
  }

  @Test
  public void ignoreWayFuturePoint() {
    TimeSeriesEntity id = createTsId("test");
    // A point two intervals ahead of now is beyond the next period as well and produces no
    // summary.
    cachingStore.write(
        id, new Instant().plus(2 * summarizationIntervalMs),
        ImmutableMap.of(MetricEnum.CPU_PERCENT, 50.0));
    List<SummarizedWriteEntry> summaries = cachingStore.getSummaries();
    assertNotNull(summaries);
    assertTrue(summaries.isEmpty());
  }

  @Test
  public void handleFuturePoint() {
    // One interval plus one second ahead places these points in the period after the current one.
    Instant instant = new Instant().plus(summarizationIntervalMs + 1000);
    TimeSeriesEntity id = createTsId("test");
    // points beyond the current period should not be summarized immediately, but only
    // once the period rotates.
    cachingStore.write(id, instant, ImmutableMap.of(MetricEnum.CPU_PERCENT, 50.0));
    cachingStore.write(id, instant.plus(1000), ImmutableMap.of(MetricEnum.CPU_PERCENT, 100.0));
    cachingStore.write(id, instant.plus(2000), ImmutableMap.of(MetricEnum.CPU_PERCENT, 20.0));
    cachingStore.write(id, instant.plus(3000), ImmutableMap.of(MetricEnum.CPU_PERCENT, -10.0));

    // None of the four points is in the current period, so nothing is summarized yet.
    List<SummarizedWriteEntry> summaries = cachingStore.getSummaries();
    assertNotNull(summaries);
    assertTrue(summaries.isEmpty());

    // move onto the next period
    cachingStore.advanceSummarizationPeriod();

    // After one advance the future points form one summary: minimum -10, maximum 100, and average
    // (50 + 100 + 20 - 10) / 4 = 40, spanning the first to the last timestamp.
    summaries = cachingStore.getSummaries();
    assertEquals(1, summaries.size());
    SummarizedWriteEntry summary = summaries.get(0);

    assertEquals(id, summary.id);
    assertEquals(MetricEnum.CPU_PERCENT.getUniqueMetricId(), summary.metricID);
    assertEquals(-10.0, summary.minimum, 0.001);
    assertEquals(100.0, summary.maximum, 0.001);
    assertEquals(40.0, summary.average, 0.001);
    assertEquals(instant, summary.start);
    assertEquals(instant.plus(3000), summary.end);
  }

  @Test
  public void multipleSummarizedDataPoint() {
    TimeSeriesEntity id1 = createTsId("test1");
    TimeSeriesEntity id2 = createTsId("test2");
    // One second ahead keeps all four writes, which span three more seconds, inside the current
    // period.
    Instant instant = new Instant().plus(Duration.standardSeconds(1));

    // all points fall in the current period, so each entity and metric gets its own summary
    cachingStore.write(id1, instant, ImmutableMap.of(MetricEnum.CPU_PERCENT, 50.0,
        MetricEnum.SWAP_OUT, 10.0));
    // Each write carries two metrics, so two entities with two metrics each give four separate
    // summaries.
    cachingStore.write(id1, instant.plus(1000), ImmutableMap.of(MetricEnum.CPU_PERCENT, 150.0,
        MetricEnum.SWAP_OUT, 30.0));
    cachingStore.write(id2, instant.plus(2000), ImmutableMap.of(MetricEnum.CPU_PERCENT, 100.0,
        MetricEnum.SWAP_OUT, -50.0));
    cachingStore.write(id2, instant.plus(3000), ImmutableMap.of(MetricEnum.CPU_PERCENT, 200.0,
        MetricEnum.SWAP_OUT, -150.0));

    List<SummarizedWriteEntry> summaries = cachingStore.getSummaries();
    assertEquals(4, summaries.size());
    int count = 0;
    for (SummarizedWriteEntry summary : summaries) {
      // Entities are compared by reference, which relies on the summary holding the object
      // returned by createTsId.
      if (summary.id == id1 &&
          summary.metricID == MetricEnum.CPU_PERCENT.getUniqueMetricId()) {
        assertEquals(50.0, summary.minimum, 0.001);
        assertEquals(150.0, summary.maximum, 0.001);
        assertEquals(100.0, summary.average, 0.001);
        assertEquals(instant, summary.start);
        assertEquals(instant.plus(1000), summary.end);
        ++count;
      }
      if (summary.id == id1 &&
          summary.metricID == MetricEnum.SWAP_OUT.getUniqueMetricId()) {
        assertEquals(10.0, summary.minimum, 0.001);
        assertEquals(30.0, summary.maximum, 0.001);
        assertEquals(20.0, summary.average, 0.001);
        assertEquals(instant, summary.start);
        assertEquals(instant.plus(1000), summary.end);
        ++count;
      }
      if (summary.id == id2 &&
          summary.metricID == MetricEnum.CPU_PERCENT.getUniqueMetricId()) {
        assertEquals(100.0, summary.minimum, 0.001);
        assertEquals(200.0, summary.maximum, 0.001);
        assertEquals(150.0, summary.average, 0.001);
        assertEquals(instant.plus(2000), summary.start);
        assertEquals(instant.plus(3000), summary.end);
        ++count;
      }
      if (summary.id == id2 &&
          summary.metricID == MetricEnum.SWAP_OUT.getUniqueMetricId()) {
        // For the negative series -50 and -150, the minimum is -150, the maximum -50 and the
        // average -100.
        assertEquals(-150.0, summary.minimum, 0.001);
        assertEquals(-50.0, summary.maximum, 0.001);
        assertEquals(-100.0, summary.average, 0.001);
        assertEquals(instant.plus(2000), summary.start);
        assertEquals(instant.plus(3000), summary.end);
        ++count;
      }
    }
    // The branch conditions are mutually exclusive, so a count of 4 shows every one of the four
    // summaries matched one of the expected entity and metric pairs.
    assertEquals(4, count);
  }
  @Test
  public void testEviction() {
    // The eviction times below are computed from this one instant so they are predictable relative
    // to the writes and reads.
    final Instant start = new Instant();
    // make an evicting cache
    CachingTimeSeriesStoreImpl evictingStore = new CachingTimeSeriesStoreImpl(
        rawTStore, points, summarizationIntervalMs, 32, 0,
        CacheBuilder.newBuilder().expireAfterAccess(0, TimeUnit.HOURS)) {
      // Reporting a start time an hour back makes the store appear to have been running well over
      // the ten-minute eviction duration.
      @Override
      public Instant getStartTime() {
        // start the store an hour ago so eviction times are predictable
        return start.minus(Duration.standardHours(1));
      }
      // Ten minutes, used together with the start time above when the store decides what to evict.
      public Duration getEvictionDuration() {
        return Duration.standardMinutes(10);
      }
    };

    TimeSeriesEntity id = createTsId("test");
    // This one write is expected to cause exactly one eviction, and the evicted element must be
    // the cache key built for this same entity.
    evictingStore.write(
        id, start, ImmutableMap.of(MetricEnum.CPU_PERCENT, 50.0));

    // write should trigger eviction
    assertEquals(1, evictingStore.getEvictionCount());
    assertEquals(evictingStore.makeCacheKey(id), evictingStore.getRecentlyEvictedElement());

    // read current data, which should all be in cache
    evictingStore.read(id, start.plus(Duration.standardMinutes(1)),
        start.plus(TimeUnit.MINUTES.toMillis(10)), ImmutableSet.of(MetricEnum.CPU_PERCENT));
    assertEquals(1, evictingStore.getHitCount());
    assertEquals(0, evictingStore.getMissCount());

    // trigger a read that queries old data
    evictingStore.read(id, start.minus(Duration.standardMinutes(20)),
        start.plus(TimeUnit.MINUTES.toMillis(10)), ImmutableSet.of(MetricEnum.CPU_PERCENT));
    // it's a miss since we're looking on data not in cache
    assertEquals(1, evictingStore.getHitCount());
    assertEquals(1, evictingStore.getMissCount());
  }

  @Test
  public void testNonLongLivedCategories() {
    // Builds its own persistence setup and database store, so the activity created below and its
    // time series live in the same database as the store being read.
    EntityManagerFactory emf = FirehoseEntityManagerUtils.setupPersistence();
    PartitionDesignator.PartitionRollup rollup = EntityManagerUtils.getPartitionRollup(
        emf, getDefaultPartitionRollup());
    DbTimeSeriesStore dbStore = DbTimeSeriesStore.create(emf, rollup);

    // caching store backed directly by the database store
    CachingTimeSeriesStoreImpl cachingDbStore = new CachingTimeSeriesStoreImpl(
        dbStore, points, summarizationIntervalMs, 32, 360);
    Instant instant = new Instant();

    // create a simple activity
    TreeEntityManager tem = new TreeEntityManager(emf);
    // The activity is committed inside the try and the entity manager is closed in the finally
    // block, so the transaction ends before the lookup below runs.
    tem.begin();
    try {
      DbActivity activity = new DbActivity();
      activity.setServiceName("mr1");
      activity.setName("job1");
      activity.setBegin(instant);
      // A null end time and the MR activity type ordinal are the values stored for the activity.
      activity.setEnd(null);
      activity.setActivityType(ActivityType.MR.ordinal());
      tem.persistActivity(activity);
      tem.commit();
    } finally {
      tem.close();
    }

    // The activity's name job1 is the key for finding its time series entity, whose type the test
    // requires not to be long-lived.
    TimeSeriesEntity id = cachingDbStore.lookupTimeSeriesEntity(
        MonitoringTypes.ACTIVITY_ENTITY_TYPE, "job1");
    assertNotNull(id);
    assertFalse(id.getType().isLongLived());

    cachingDbStore.write(id, instant, ImmutableMap.of(MetricEnum.CPU_PERCENT, 50.0));

    // since this isn't a long lived category we don't hit the cache at all
    long hits = cachingDbStore.getHitCount();
    long misses = cachingDbStore.getMissCount();
    long partials = cachingDbStore.getPartialHitCount();

    ReadResult<MetricEnum> cachedResults = cachingDbStore.read(
        id, instant, instant.plus(TimeUnit.MINUTES.toMillis(10)),
        ImmutableSet.of(MetricEnum.CPU_PERCENT));
    ReadResult<MetricEnum> dbResults = dbStore.read(
        id, instant, instant.plus(TimeUnit.MINUTES.toMillis(10)),
        ImmutableSet.of(MetricEnum.CPU_PERCENT));

    validateResults(cachedResults, dbResults, MetricEnum.CPU_PERCENT);

    // A read for a non-long-lived entity leaves hit, miss and partial-hit counts unchanged, yet
    // returns the same points as the database store.
    assertEquals(hits, cachingDbStore.getHitCount());
    assertEquals(misses, cachingDbStore.getMissCount());
    assertEquals(partials, cachingDbStore.getPartialHitCount());
  }

  @Test
  public void testNoInsertionResults() {
    TimeSeriesEntity tsid = createTsId("tsid");

    // make sure the id exists in the store with some data
    rawTStore.writeBulk(ImmutableList.of(new WriteEntry(tsid,
        new Instant().minus(TimeUnit.MINUTES.toMillis(10)),
        ImmutableMap.<MetricEnum, Double>of(CPU_PERCENT, 1.0))));

    // test that when querying data in intervals that are missing the result has
    // empty series, instead of breaking.
    ReadResult<MetricEnum> result = cachingStore.read(tsid, new Instant().plus(5000),
        new Instant().plus(6000), ImmutableSet.of(CPU_PERCENT));
    assertEquals(0, result.getResults().get(CPU_PERCENT).size());

    // Each new Instant is taken at call time, so the bounds shift by a few milliseconds, but
    // twelve to eight minutes ago still brackets the point written ten minutes ago.
    result = cachingStore.read(tsid, new Instant().minus(TimeUnit.MINUTES.toMillis(12)),
        new Instant().minus(TimeUnit.MINUTES.toMillis(8)), ImmutableSet.of(CPU_PERCENT));
    assertEquals(1, result.getResults().get(CPU_PERCENT).size());
  }

  @Test
  public void testPartialCacheReadWithAllMetricsAndSomeTsids() {
    final Instant now = new Instant();
    TimeSeriesEntity inCacheId = createTsId("inCache");
    TimeSeriesEntity notInCacheId = createTsId("notInCache");
    // A Mockito spy over rawTStore records which reads the caching store forwards, while still
    // letting them run.
    final TimeSeriesStore dbStoreSpy = spy(rawTStore);

    final CachingTimeSeriesStore tStore =
        new CachingTimeSeriesStoreImpl(dbStoreSpy, 10, summarizationIntervalMs, 32, 360);

    // Even though it is not cached, both metrics for notInCacheId at the test timestamp
    // should be returned.
    tStore.writeBulk(ImmutableList.of(new WriteEntry(inCacheId,
        now, ImmutableMap.<MetricEnum, Double>of(CPU_PERCENT, 1.0, CLOCK_OFFSET, 2.0))));
    tStore.writeBulk(ImmutableList.of(new WriteEntry(notInCacheId,
        now.plus(10), ImmutableMap.<MetricEnum, Double>of(CPU_PERCENT, 1.0,
            CLOCK_OFFSET, 2.0))));

    // seed the raw tsStore so we have data
    rawTStore.writeBulk(ImmutableList.of(new WriteEntry(notInCacheId, now,
        ImmutableMap.<MetricEnum, Double>of(CPU_PERCENT, 1.0, CLOCK_OFFSET, 2.0))));

    Map<TimeSeriesEntity, ReadResult<MetricEnum>> result =
        tStore.read(newArrayList(inCacheId, notInCacheId), now, now.plus(5),
            ImmutableSet.of(CPU_PERCENT, CLOCK_OFFSET));

    // this should only request notInCacheId from the tsStore.
    verify(dbStoreSpy, times(1)).read(newArrayList(notInCacheId), now, now.plus(5),
        ImmutableSet.of(CPU_PERCENT, CLOCK_OFFSET));
    assertEquals(2, result.size());
    assertEquals(2, result.get(inCacheId).getResults().size());
    // Both entities return both metrics, with notInCacheId's two series filled from the backing
    // store's single point each.
    assertEquals(2, result.get(notInCacheId).getResults().size());
    assertEquals(1, result.get(notInCacheId).getResults().get(CPU_PERCENT).size());
    assertEquals(1, result.get(notInCacheId).getResults().get(CLOCK_OFFSET).size());
  }

  @Test
  public void testPartialCacheReadWithAllTsidsAndSomeMetrics() {
    final Instant now = new Instant();
    TimeSeriesEntity tsid = createTsId("tsid");
    final TimeSeriesStore dbStoreSpy = spy(rawTStore);

    final CachingTimeSeriesStore tStore =
        new CachingTimeSeriesStoreImpl(dbStoreSpy, 10, summarizationIntervalMs, 32, 360);

    // CPU_PERCENT is cached at now, inside the window, while CLOCK_OFFSET is cached only at now
    // plus 10 ms, outside it.
    tStore.writeBulk(ImmutableList.of(new WriteEntry(tsid,
        now,
        ImmutableMap.<MetricEnum, Double>of(CPU_PERCENT, 1.0))));
    tStore.writeBulk(ImmutableList.of(new WriteEntry(tsid,
        now.plus(10),
        ImmutableMap.<MetricEnum, Double>of(CLOCK_OFFSET, 1.0))));

    // only write clockdata to the backing store. This desynchronizes the stores.
    rawTStore.writeBulk(ImmutableList.of(new WriteEntry(tsid,
        now, ImmutableMap.<MetricEnum, Double>of(CLOCK_OFFSET, 1.0))));

    Map<TimeSeriesEntity, ReadResult<MetricEnum>> result =
        tStore.read(newArrayList(tsid), now, now.plus(5),
            ImmutableSet.of(CPU_PERCENT, CLOCK_OFFSET));

    // Only clock offset should be read from tsStore since cache hit for cpu percent.
    verify(dbStoreSpy, times(1)).read(newArrayList(tsid), now, now.plus(5),
        ImmutableSet.of(CLOCK_OFFSET));
    assertEquals(1, result.size());
    assertEquals(2, result.get(tsid).getResults().size());
    assertEquals(1, result.get(tsid).getResults().get(CPU_PERCENT).size());
    // Both series hold one point each, combined from the cache for CPU_PERCENT and from the
    // backing store for CLOCK_OFFSET.
    assertEquals(1, result.get(tsid).getResults().get(CLOCK_OFFSET).size());
  }

  @Test
  public void testPartialCacheReadsWithSomeTsidsWithSomeMetrics() {
    final Instant now = new Instant();
    TimeSeriesEntity tsid = createTsId("tsid");
    TimeSeriesEntity tsid2 = createTsId("tsid2");
    TimeSeriesEntity tsid3 = createTsId("tsid3");
    final TimeSeriesStore dbStoreSpy = spy(rawTStore);

    final CachingTimeSeriesStore tStore =
        new CachingTimeSeriesStoreImpl(dbStoreSpy, 10, summarizationIntervalMs, 32, 360);

    // the naming below is ugly but the point here is to put tsids in the cache and in
    // the backing store with different data points to desynchronizes the caches
    // with different subqueries.
    tStore.writeBulk(ImmutableList.of(new WriteEntry(tsid,
        now,
        ImmutableMap.<MetricEnum, Double>of(CPU_PERCENT, 1.0, ALERTS, 1.0))));
    tStore.writeBulk(ImmutableList.of(new WriteEntry(tsid2,
        now,
        ImmutableMap.<MetricEnum, Double>of(CLOCK_OFFSET, 1.0, CPU_PERCENT, 1.0))));
    tStore.writeBulk(ImmutableList.of(new WriteEntry(tsid3,
        now,
        ImmutableMap.<MetricEnum, Double>of(CLOCK_OFFSET, 1.0, CPU_PERCENT, 1.0, ALERTS, 1.0))));

    // Late writes at now plus 10 ms give tsid CLOCK_OFFSET and tsid2 ALERTS only outside the
    // window.
    tStore.writeBulk(ImmutableList.of(new WriteEntry(tsid,
        now.plus(10),
        ImmutableMap.<MetricEnum, Double>of(CLOCK_OFFSET, 1.0))));
    tStore.writeBulk(ImmutableList.of(new WriteEntry(tsid2,
        now.plus(10),
        ImmutableMap.<MetricEnum, Double>of(ALERTS, 1.0))));

    // test that in-memory cache data is returned instead hitting the backing store.
    rawTStore.writeBulk(ImmutableList.of(new WriteEntry(tsid, now,
        ImmutableMap.<MetricEnum, Double>of(CLOCK_OFFSET, 1.0))));
    rawTStore.writeBulk(ImmutableList.of(new WriteEntry(tsid2, now,
        ImmutableMap.<MetricEnum, Double>of(ALERTS, 1.0))));

    Map<TimeSeriesEntity, ReadResult<MetricEnum>> result =
        tStore.read(newArrayList(tsid, tsid2, tsid3), now, now.plus(5),
        ImmutableSet.of(CPU_PERCENT, CLOCK_OFFSET, ALERTS));


    // CLOCK_OFFSET and ALERTS should be requested but not CPU_PERCENT.
    verify(dbStoreSpy, times(1)).read(newArrayList(tsid, tsid2), now, now.plus(5),
        ImmutableSet.of(CLOCK_OFFSET, ALERTS));
    assertEquals(3, result.size());
    // tsid and tsid2 each get all three metrics with one point per series, merged from cache and
    // backing store; the test makes no assertion on tsid3's series.
    assertEquals(3, result.get(tsid).getResults().size());
    assertEquals(1, result.get(tsid).getResults().get(CPU_PERCENT).size());
    assertEquals(1, result.get(tsid).getResults().get(CLOCK_OFFSET).size());
    assertEquals(1, result.get(tsid).getResults().get(ALERTS).size());
    assertEquals(3, result.get(tsid2).getResults().size());
    assertEquals(1, result.get(tsid2).getResults().get(CPU_PERCENT).size());
    assertEquals(1, result.get(tsid2).getResults().get(CLOCK_OFFSET).size());
    assertEquals(1, result.get(tsid2).getResults().get(ALERTS).size());
  }
}
