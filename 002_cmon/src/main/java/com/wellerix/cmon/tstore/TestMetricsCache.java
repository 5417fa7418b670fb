/*
 * Exercises MetricsCache through insert, read, getCachedDurations and populateIfNeeded, where
 * populateIfNeeded merges lists of stored points into cached streams. setUp builds a fresh cache
 * for each test, plus a sizer that limits every stream to 200 points. Each test inserts
 * CPU_PERCENT values, and sometimes ALERTS values, at millisecond offsets from a base instant. It
 * then checks the duration map, the boolean from populateIfNeeded, or the count and timestamps of
 * points read back. Together the tests show that a full stream drops its oldest points to make
 * room for newer ones.
 */
package com.wellerix.cmon.tstore;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.tstore.db.DbLongLivedPoint;
import com.wellerix.cmon.tstore.db.DbLongLivedTimeSeriesId;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class TestMetricsCache {

  /**
   * The sizer returns this value for every stream, so each stream holds at most 200 points; loop
   * counts of 200 and 400 below are chosen against it.
   */
  private final int cacheSize = 200;
  private MetricsCache cache;
  private DbLongLivedTimeSeriesId tsid;
  private MetricsCache.MetricStreamSizer sizer;

  @Before
  public void setUp() {
    DbLongLivedTimeSeriesId tsid = Mockito.mock(DbLongLivedTimeSeriesId.class);
    // The cache is built from the current time in milliseconds, so that time always comes before
    // the `now` taken inside a test.
    cache = new MetricsCache(tsid, Instant.now().getMillis());
    // The sizer ignores both the entity and the metric and gives the same fixed size for every
    // stream.
    sizer = new MetricsCache.MetricStreamSizer() {
      @Override
      public <U extends MetricDescription> int getSizeForMetricStream(
          TimeSeriesMetadataStore.TimeSeriesEntity id, U metric) {
        return cacheSize;
      }
    };
  }

  @Test
  public void testCachedDuration() {
    Assert.assertTrue(cache.getCachedDurations().isEmpty());
    ImmutableMap<MetricEnum, Double> metrics = ImmutableMap.of(MetricEnum.CPU_PERCENT, 1.0);
    // getCachedDurations is keyed by the metric's unique integer id, not by the enum constant, so
    // lookups use this id.
    Integer metric = MetricEnum.CPU_PERCENT.getUniqueMetricId();
    Instant startTime = Instant.now();
    Instant timestamp = startTime;
    for (int i=0; i<200; i++) {
      // Joda's plus(long) adds milliseconds, so after insert i the span is i*100 ms: 0 after the
      // first insert and 19,900 ms after the 200th, when the 200 points exactly fill the stream.
      timestamp = startTime.plus(i*100);
      cache.insert(timestamp, metrics, sizer, 0);
      Assert.assertEquals(new Duration(startTime, timestamp), cache.getCachedDurations().get(metric));
    }

    // insert in the future but make sure we don't increase the duration
    for (int i=0; i<200; i++) {
      // The stream is now full, so each insert 100 ms past the newest point pushes out the oldest
      // one; the start and end both advance by 100 ms, and the duration stays at 19,900 ms.
      timestamp = timestamp.plus(100);
      startTime = startTime.plus(100);
      cache.insert(timestamp, metrics, sizer, 0);
      Assert.assertEquals(new Duration(startTime, timestamp), cache.getCachedDurations().get(metric));
    }

    // insert in the past and make sure we don't change the duration
    cache.insert(startTime.minus(100), metrics, sizer, 0);
    // A point 100 ms before the current oldest point leaves the duration measured from the same
    // start instant.
    Assert.assertEquals(new Duration(startTime, timestamp), cache.getCachedDurations().get(metric));

    // insert at the same start time and make sure we don't change the duration
    cache.insert(startTime, metrics, sizer, 0);
    // Inserting again at the oldest cached instant also leaves the duration unchanged.
    Assert.assertEquals(new Duration(startTime, timestamp), cache.getCachedDurations().get(metric));
  }

  @Test
  public void testReallySmallNumbers() {
    Instant now = new Instant();
    ImmutableMap<MetricEnum, Double> metrics = ImmutableMap.of(MetricEnum.CPU_PERCENT, 1.e-101);
    cache.insert(now, metrics, sizer, 0);

    TimeSeriesDataStore.ReadResult<MetricEnum> result = cache.read(now, now, now.plus(2), ImmutableSet.of(MetricEnum.CPU_PERCENT));
    // A stored value of 1e-101 reads back within 1e-102 of zero, so a magnitude that small comes
    // back as zero.
    Assert.assertEquals(0, result.getResults().get(MetricEnum.CPU_PERCENT).iterator().next().getValue(), 1e-102);

    metrics = ImmutableMap.of(MetricEnum.CPU_PERCENT, 1.e-99);
    cache.insert(now.plus(2), metrics, sizer, 0);

    result = cache.read(now.plus(2), now.plus(2), now.plus(4), ImmutableSet.of(MetricEnum.CPU_PERCENT));
    // A value of 1e-99 reads back as itself within 1e-102, so the cut-off lies between these two
    // magnitudes.
    Assert.assertEquals(1.e-99, result.getResults().get(MetricEnum.CPU_PERCENT).iterator().next().getValue(), 1e-102);

  }

  @Test
  public void testPopulateIfNeeded() {
    Instant now = new Instant();
    List<TimeSeriesDataStore.DataPoint> dps = Lists.newArrayList();
    for (int i=0; i<5; i++) {
      Map<MetricDescription, Double> values = Maps.newHashMap();
      values.put(MetricEnum.CPU_PERCENT, 2.0);
      // The cache holds five points with value 2.0, at now through now+4.
      cache.insert(now.plus(i), values, sizer, 0);
    }

    for (int i=4; i>=-1; i--) {
      // With i running from 4 down to -1, the list is in ascending order from now-4 to now+1; it
      // overlaps the cached points at now and now+1.
      dps.add(new DbLongLivedPoint(tsid, now.minus(i), MetricEnum.CPU_PERCENT.getUniqueMetricId(), 1.0));
    }
    Map<MetricDescription, List<TimeSeriesDataStore.DataPoint>> dbResults = Maps.newHashMap();
    dbResults.put(MetricEnum.CPU_PERCENT, dps);
    // The database points start before the oldest cached point and overlap it, and
    // populateIfNeeded reports that it changed the cache.
    boolean populated = cache.populateIfNeeded(dbResults, 0, sizer);
    Assert.assertTrue(populated);

    TimeSeriesDataStore.ReadResult<MetricEnum> cacheResults = cache.read(
        now.minus(4),
        now.minus(4),
        now.plus(Duration.standardHours(1)),
        ImmutableSet.of(MetricEnum.CPU_PERCENT));
    Assert.assertEquals(1, cacheResults.getResults().size());

    List<TimeSeriesDataStore.DataPoint> resultDps = Lists.newArrayList(cacheResults.getResults().get(MetricEnum.CPU_PERCENT));
    // Nine points are returned: now-4 through now-1 from the database, then now through now+4 from
    // the cache. The overlapping instants now and now+1 appear only once.
    Assert.assertEquals(9, resultDps.size());
    for (int i=-4; i<5; i++) {
      // The points come back in ascending timestamp order, so index i+4 holds now+i.
      Assert.assertEquals(now.plus(i), resultDps.get(i+4).getTimestamp());
    }
  }

  @Test
  public void testPopulateWithEmptyCache() {
    List<TimeSeriesDataStore.DataPoint> dps = Lists.newArrayList();
    Instant now = new Instant();
    for (int i=0; i<3; i++) {
      dps.add(new DbLongLivedPoint(tsid, now.plus(i), MetricEnum.CPU_PERCENT.getUniqueMetricId(), 1.0));
    }
    Map<MetricDescription, List<TimeSeriesDataStore.DataPoint>> dbResults = Maps.newHashMap();
    dbResults.put(MetricEnum.CPU_PERCENT, dps);
    boolean populated = cache.populateIfNeeded(dbResults, 0, sizer);
    // With an empty cache, populateIfNeeded returns false and adds nothing, so the read below
    // returns no entry for the metric.
    Assert.assertFalse(populated);

    TimeSeriesDataStore.ReadResult<MetricEnum> results = cache.read(now.minus(3), now.minus(3), now.plus(Duration.standardHours(1)), ImmutableSet.of(MetricEnum.CPU_PERCENT));
    Assert.assertEquals(0, results.getResults().size());
  }

  @Test
  public void testUpdateHasNoDbDataPoints() {
    Instant now = new Instant();
    for (int i=0; i<5; i++) {
      Map<MetricDescription, Double> values = Maps.newHashMap();
      values.put(MetricEnum.CPU_PERCENT, 2.0);
      cache.insert(now.plus(i), values, sizer, 0);
    }
    Map<MetricDescription, List<TimeSeriesDataStore.DataPoint>> dbResults = Maps.newHashMap();
    // An empty database list for a metric that has cached points also gives false, and all five
    // cached points remain.
    dbResults.put(MetricEnum.CPU_PERCENT, Lists.<TimeSeriesDataStore.DataPoint>newArrayList());
    boolean populated = cache.populateIfNeeded(dbResults, 0, sizer);
    Assert.assertFalse(populated);
    TimeSeriesDataStore.ReadResult<MetricEnum> results = cache.read(now, now, now.plus(Duration.standardHours(1)), ImmutableSet.of(MetricEnum.CPU_PERCENT));
    Assert.assertEquals(1, results.getResults().size());
    Collection<TimeSeriesDataStore.DataPoint> dps = results.getResults().get(MetricEnum.CPU_PERCENT);
    Assert.assertEquals(5, dps.size());
  }

  @Test
  public void testPopulateWithoutOverlap() {
    Instant now = new Instant();
    for (int i=0; i<5; i++) {
      Map<MetricDescription, Double> values = Maps.newHashMap();
      values.put(MetricEnum.CPU_PERCENT, 2.0);
      // The cached points sit at now+10 through now+14, and the database points at now through
      // now+4, with a gap between them.
      cache.insert(now.plus(i+10), values, sizer, 0);
    }

    List<TimeSeriesDataStore.DataPoint> dps = Lists.newArrayList();
    for (int i=0; i<5; i++) {
      dps.add(new DbLongLivedPoint(tsid, now.plus(i), MetricEnum.CPU_PERCENT.getUniqueMetricId(), 1.0));
    }
    Map<MetricDescription, List<TimeSeriesDataStore.DataPoint>> dbResults = Maps.newHashMap();
    dbResults.put(MetricEnum.CPU_PERCENT, dps);
    boolean populated = cache.populateIfNeeded(dbResults, 0, sizer);
    // Without overlap, populateIfNeeded returns false. The read starts at now+1, before the oldest
    // cached point, and gets no entry even though cached points lie inside its window.
    Assert.assertFalse(populated);

    TimeSeriesDataStore.ReadResult<MetricEnum> results = cache.read(now, now.plus(1), now.plus(200), ImmutableSet.of(MetricEnum.CPU_PERCENT));
    Assert.assertEquals(0, results.getResults().size());
  }

  @Test
  public void testPopulateWithFullOverlap() {
    Instant now = new Instant();
    for (int i=0; i<20; i++) {
      Map<MetricDescription, Double> values = Maps.newHashMap();
      values.put(MetricEnum.CPU_PERCENT, 2.0);
      cache.insert(now.plus(i), values, sizer, 0);
    }

    List<TimeSeriesDataStore.DataPoint> dps = Lists.newArrayList();
    for (int i=0; i<5; i++) {
      // The database points now+5 through now+9 lie wholly inside the 20 cached points from now
      // through now+19.
      dps.add(new DbLongLivedPoint(tsid, now.plus(i+5), MetricEnum.CPU_PERCENT.getUniqueMetricId(), 1.0));
    }
    Map<MetricDescription, List<TimeSeriesDataStore.DataPoint>> dbResults = Maps.newHashMap();
    dbResults.put(MetricEnum.CPU_PERCENT, dps);
    boolean populated = cache.populateIfNeeded(dbResults, 0, sizer);
    Assert.assertFalse(populated);

    TimeSeriesDataStore.ReadResult<MetricEnum> results = cache.read(now, now, now.plus(200), ImmutableSet.of(MetricEnum.CPU_PERCENT));
    Assert.assertEquals(1, results.getResults().size());
    Collection<TimeSeriesDataStore.DataPoint> cacheDps = results.getResults().get(MetricEnum.CPU_PERCENT);
    // The cache is unchanged, so the 20 inserted points come back, not points from the database.
    Assert.assertEquals(20, cacheDps.size());
  }

  @Test
  public void testGotMoreUpdateThanHaveSpaceFor() {
    Instant now = new Instant();
    for (int i=0; i<5; i++) {
      Map<MetricDescription, Double> values = Maps.newHashMap();
      values.put(MetricEnum.CPU_PERCENT, 2.0);
      // The cached points sit at now+399 through now+403, and the database points run from now to
      // now+399, so the two overlap at one instant.
      cache.insert(now.plus(400+i-1), values, sizer, 0);
    }

    List<TimeSeriesDataStore.DataPoint> dps = Lists.newArrayList();
    for (int i=0; i<400; i++) {
      dps.add(new DbLongLivedPoint(tsid, now.plus(i), MetricEnum.CPU_PERCENT.getUniqueMetricId(), 1.0));
    }
    Map<MetricDescription, List<TimeSeriesDataStore.DataPoint>> dbResults = Maps.newHashMap();
    dbResults.put(MetricEnum.CPU_PERCENT, dps);
    boolean populated = cache.populateIfNeeded(dbResults, 0, sizer);
    // The merge spans 404 distinct instants, now through now+403, which is more than the 200
    // slots. Only the newest 200, now+204 through now+403, are kept.
    Assert.assertTrue(populated);

    // the oldest data points got pushed out and shouldn't be there
    TimeSeriesDataStore.ReadResult<MetricEnum> results = cache.read(now, now, now.plus(200), ImmutableSet.of(MetricEnum.CPU_PERCENT));
    // This window starts at now, before the oldest kept point at now+204, so no entry is returned.
    Assert.assertEquals(0, results.getResults().size());

    // only the latest data points fit in the cache
    results = cache.read(now, now.plus(204), now.plus(Duration.standardHours(1)), ImmutableSet.of(MetricEnum.CPU_PERCENT));
    Assert.assertEquals(1, results.getResults().size());
    Collection<TimeSeriesDataStore.DataPoint> resultDps = results.getResults().get(MetricEnum.CPU_PERCENT);
    // Starting the window at now+204 returns exactly the 200 kept points.
    Assert.assertEquals(200, resultDps.size());
  }

  @Test
  public void testPopulateFullCache() {
    Instant now = new Instant();
    for (int i=0; i<200; i++) {
      Map<MetricDescription, Double> values = Maps.newHashMap();
      values.put(MetricEnum.CPU_PERCENT, 2.0);
      // 200 inserts fill the stream completely before the populate.
      cache.insert(now.plus(i), values, sizer, 0);
    }

    List<TimeSeriesDataStore.DataPoint> dps = Lists.newArrayList();
    for (int i=-5; i<5; i++) {
      dps.add(new DbLongLivedPoint(tsid, now.plus(i), MetricEnum.CPU_PERCENT.getUniqueMetricId(), 1.0));
    }
    Map<MetricDescription, List<TimeSeriesDataStore.DataPoint>> dbResults = Maps.newHashMap();
    dbResults.put(MetricEnum.CPU_PERCENT, dps);
    boolean populated = cache.populateIfNeeded(dbResults, 0, sizer);
    // The stream is already full, so populateIfNeeded returns false even though the database
    // points start at now-5 and overlap the cache.
    Assert.assertFalse(populated);
  }

  @Test
  public void testNoWriteMetrics() {
    Instant now = new Instant();
    // Nothing has been inserted. A read whose first argument is 1 ms before `now` returns an entry
    // for both metrics.
    TimeSeriesDataStore.ReadResult<MetricEnum> cacheResults = cache.read(now.minus(1), now, now.plus(Duration.standardHours(1)), ImmutableSet.of(MetricEnum.CPU_PERCENT, MetricEnum.ALERTS));
    Assert.assertEquals(2, cacheResults.getResults().size());
    // The same read with the first argument 1 ms after `now` returns no entries; only the first
    // argument differs from the read above.
    cacheResults = cache.read(now.plus(1), now, now.plus(Duration.standardHours(1)), ImmutableSet.of(MetricEnum.CPU_PERCENT, MetricEnum.ALERTS));
    Assert.assertEquals(0, cacheResults.getResults().size());
  }

  @Test
  public void testPartialResults() {
    Instant now = new Instant();
    for (int i=0; i<5; i++) {
      Map<MetricDescription, Double> values = Maps.newHashMap();
      values.put(MetricEnum.CPU_PERCENT, 2.0);
      cache.insert(now.plus(i), values, sizer, 0);
    }
    Map<MetricDescription, Double> hostValue = Maps.newHashMap();
    hostValue.put(MetricEnum.ALERTS, 2.0);
    // ALERTS gets a single point at now+3, which is later than the read window's start at now.
    cache.insert(now.plus(3), hostValue, sizer, 0);

    TimeSeriesDataStore.ReadResult<MetricEnum> cacheResults = cache.read(now, now, now.plus(Duration.standardHours(1)), ImmutableSet.of(MetricEnum.CPU_PERCENT, MetricEnum.ALERTS));
    // Only CPU_PERCENT comes back. ALERTS, whose stream begins after the window start, is left out
    // instead of being returned partially.
    Assert.assertEquals(1, cacheResults.getResults().size());
    Assert.assertTrue(cacheResults.getResults().containsKey(MetricEnum.CPU_PERCENT));
    Assert.assertEquals(5, cacheResults.getResults().get(MetricEnum.CPU_PERCENT).size());
  }
}
