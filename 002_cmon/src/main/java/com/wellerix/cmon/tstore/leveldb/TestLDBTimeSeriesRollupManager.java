package com.wellerix.cmon.tstore.leveldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.ldb.RawDataPoint;
import com.wellerix.cmon.ldb.RawXEntityDataPoint;
import com.wellerix.cmon.ldb.RollupDataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPointImpl;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.LDBWriteEntry;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.db.TimeSeriesEntityCache;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesRollupManager.RollupTables;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.math.stat.descriptive.AggregateSummaryStatistics;
import org.apache.commons.math.stat.descriptive.StatisticalSummaryValues;
import org.apache.commons.math.stat.descriptive.SummaryStatistics;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

public class TestLDBTimeSeriesRollupManager {

  /**
   * Short aliases for the three rollup tiers; setup passes them to the manager in this order and
   * tests look up each tier's tables by them.
   */
  static LDBTimeSeriesRollup HOURLY_ROLLUP = LDBTimeSeriesRollup.HOURLY;
  static LDBTimeSeriesRollup DAILY_ROLLUP = LDBTimeSeriesRollup.DAILY;
  static LDBTimeSeriesRollup TEN_MINUTELY_ROLLUP = LDBTimeSeriesRollup.TEN_MINUTELY;
  /**
   * Absolute tolerance used by assertFuzzyEquals; the expected rollup values are chosen so that
   * exact arithmetic lands within 1e-12.
   */
  private static double TOLERANCE = 1e-12;

  // Variables used/set in setupRollupManager()
  private LDBTimeSeriesRollupManager rollupManager;
  /**
   * Raw per-stream table that ldbStore writes into; rollups with a null source table, and
   * rollupStream and rollupFromRawData, read raw points from it.
   */
  private LDBTimeSeriesRawStreamTable rawTable;
  /**
   * Built on a mocked descriptor and given the metadata store during setup; ENTITY is the only
   * entity registered in it.
   */
  private TimeSeriesEntityCache entityCache;
  /**
   * A new temp directory is made on each setupRollupManager call; cleanup deletes whichever one
   * the field points at last.
   */
  private File baseLdbDirectory;
  /**
   * Each tier's tables are looked up from the manager at the end of setup, so after a second setup
   * call these point at the new manager's tables.
   */
  private LDBTimeSeriesRollupManager.RollupTables tenMinutelyRollupTables;
  private LDBTimeSeriesRollupManager.RollupTables hourlyRollupTables;
  private LDBTimeSeriesRollupManager.RollupTables dailyRollupTables;

  // Warning: LDBTimeSeriesStore is loosely coupled/constructed in
  // setupRollupManager() and should be re-created/assigned in that method if you
  // need access to it from other methods.
  private LDBTimeSeriesStore ldbStore;

  // Dummy entity used for basic tests
  static SimpleTsEntity ENTITY = null;
  static MetricInfo GAUGE_METRIC = null;
  static MetricInfo WEIGHTED_GAUGE_METRIC = null;
  /**
   * Tests write this metric at the same timestamps as WEIGHTED_GAUGE_METRIC, and its per-point
   * deltas act as the weights in the weighted-gauge rollups.
   */
  static MetricInfo WEIGHTED_GAUGE_COUNTER = null;

  /**
   * Runs once for the class, so every test shares the same MetricInfo instances and any field a
   * test changes on them must be restored afterwards.
   */
  @BeforeClass
  public static void setMetricAndEntity() {
    GAUGE_METRIC = MetricSchema.getCurrentSchema().getMetricInfo(10001);
    WEIGHTED_GAUGE_METRIC = MetricSchema.getCurrentSchema().getMetricInfo(19117);
    WEIGHTED_GAUGE_COUNTER = MetricSchema.getCurrentSchema().getMetricInfo(19128);
    // A fixed entity with id 1; setup registers it in each new entity cache, and all writes and
    // reads in these tests use it.
    ENTITY = new SimpleTsEntity(1, "DATANODE", "HDFS");
  }

  /**
   * Default setup uses ten rollup threads; tests that need another count call the overload again,
   * which replaces every instance field.
   */
  @Before
  public void setupRollupManager() throws IOException {
    setupRollupManager(10);
  }

  /**
   * Builds the complete store for one test: raw table, metadata store and entity cache, three
   * tiers of rollup tables, the manager with the given thread count, and ldbStore on top. The
   * steps must run in this order, because each one takes objects made by the steps before it.
   */
  private void setupRollupManager(int threadCount) throws IOException {

    // Static state on LDBPartitionManager is reset on every call, so each test starts from a new
    // resource manager and a global start time at the epoch.
    LDBPartitionManager.resourceManager = new LDBResourceManager();
    LDBPartitionManager.setGlobalStartTime(new Instant(0));

    baseLdbDirectory = Files.createTempDir();
    // The raw table uses a singleton partition policy, so one partition holds every timestamp the
    // tests write, including points near the epoch in the migration test.
    rawTable =
        LDBTimeSeriesRawStreamTable.create(
            baseLdbDirectory.getAbsolutePath(),
            new LDBTableInfo("application", "stream", new LDBSingletonPartitionPolicy(), 2,
                LDBTableInfo.TableConfigType.ROLLUP_TS, LDBUtils.SCHEMA_TEST_ONLY), Duration.ZERO);

    // Ensure that the partition is created and initialized
    rawTable.forcePartitionManagement(Instant.now());

    // set up EntityCache and metadata store
    ReadOnlyScmDescriptorPlus descriptor = mock(ReadOnlyScmDescriptorPlus.class);
    // The mocked descriptor answers every call with Mockito defaults; the tests need it only to
    // construct the cache.
    entityCache = new TimeSeriesEntityCache(descriptor, 1);
    LDBTimeSeriesMetadataStore mdStore = new LDBTimeSeriesMetadataStore(baseLdbDirectory.getAbsolutePath(), entityCache);
    // The metadata cache is initialized and then attached to the entity cache before ENTITY is
    // registered, so the cache has a store behind it when ENTITY is added.
    mdStore.initializeCache();
    entityCache.initializeLdbStore(mdStore);
    entityCache.updateTsidCache(ENTITY);

    // Listed from finest to coarsest; testRollupCatchUp expects hourly rollups to read from the
    // ten-minute stream table and daily rollups to read from the hourly one, matching this order.
    ImmutableList<LDBTimeSeriesRollup> rollups = ImmutableList.of(TEN_MINUTELY_ROLLUP, HOURLY_ROLLUP, DAILY_ROLLUP);

    // Creates a stream table and a type table for each tier under the same base directory, all
    // sharing mdStore.
    ImmutableMap<LDBTimeSeriesRollup, RollupTables> tables = LDBTimeSeriesRollupManager.makeRollupTables(
        "application", baseLdbDirectory.getAbsolutePath(), rollups, mdStore,
        Duration.standardSeconds(20).getMillis(), Duration.ZERO);

    // Three days after the epoch is 259,200,000 ms; tests read their starting point back from each
    // tier's getLastRollupTime instead of using this value directly.
    Instant startTimeForInitialRollup = new Instant(Duration.standardDays(3).getMillis());
    this.rollupManager =
        new LDBTimeSeriesRollupManager(
            rawTable, rollups, tables,
            entityCache, startTimeForInitialRollup, Duration.ZERO, threadCount);
    // Set on the instance before any rollup runs; the call counts and last-rollup times that the
    // tests assert are computed with it off.
    rollupManager.GREEDY_ROLLUP = false;
    // Initialize the rollup tables' partitions at the initial rollup time
    for (LDBTimeSeriesRollupManager.RollupTables rollupTables : rollupManager.getAllRollupTables().values()) {
      rollupTables.streamRollupTable.forcePartitionManagement(startTimeForInitialRollup);
      rollupTables.typeRollupTable.forcePartitionManagement(startTimeForInitialRollup);
    }

    // The raw type table and metadata store given here are mocks, so ldbStore writes land only in
    // rawTable; results are read from the manager's rollup tables, not through ldbStore.
    this.ldbStore =
        new LDBTimeSeriesStore(
            "application",
            rawTable,
            mock(LDBTimeSeriesRawTypeTable.class),
            null, null,
            mock(LDBTimeSeriesMetadataStore.class),
            rollupManager);

    // Cached per-tier handles so tests can read results and last-rollup times without going back
    // to the manager.
    tenMinutelyRollupTables = rollupManager.getRollupTables(TEN_MINUTELY_ROLLUP);
    hourlyRollupTables = rollupManager.getRollupTables(HOURLY_ROLLUP);
    dailyRollupTables = rollupManager.getRollupTables(DAILY_ROLLUP);
  }

  /**
   * Closes each tier's type and stream tables, then the raw table, and only then deletes the
   * directory; the null checks let cleanup run even if setup failed before assigning those fields.
   */
  @After
  public void cleanupRollupManager() throws IOException {
    if (this.rollupManager != null) {
      for (LDBTimeSeriesRollupManager.RollupTables rollupTables : rollupManager.getAllRollupTables().values()) {
        rollupTables.typeRollupTable.close();
        rollupTables.streamRollupTable.close();
      }
    }
    if (rawTable != null) {
      rawTable.close();
    }
    FileUtils.deleteDirectory(baseLdbDirectory);
  }

  /**
   * Builds points that differ only in timestamp (every value is 0), which is all the alignment
   * tests compare.
   */
  static List<DataPoint> makeDataPointList(long... timestampsMs) {
    Preconditions.checkNotNull(timestampsMs);
    List<DataPoint> ret = Lists.newArrayListWithCapacity(timestampsMs.length);
    for (long time : timestampsMs) {
      ret.add(new DataPointImpl(new Instant(time), 0));
    }
    return ret;
  }

  /**
   * Runs removeUnalignedWeightedGaugePoints, which changes both lists in place, then asserts that
   * each list now holds exactly expectedTimes in the same order, so the two lists end up aligned
   * one to one.
   */
  static void testRemoveUnalignedPoints(List<DataPoint> gaugePoints,
    List<DataPoint> counterPoints, long... expectedTimes) {
    LDBTimeSeriesRollupManager.removeUnalignedWeightedGaugePoints(gaugePoints, counterPoints);
    assertEquals(expectedTimes.length, gaugePoints.size());
    assertEquals(expectedTimes.length, counterPoints.size());
    for (int i = 0; i < expectedTimes.length; i++) {
      assertEquals(expectedTimes[i], gaugePoints.get(i).getTimestamp().getMillis());
      assertEquals(expectedTimes[i], counterPoints.get(i).getTimestamp().getMillis());
    }
  }

  /**
   * Each case keeps only the timestamps present in both lists. For example, gauge {1,2,3,4} and
   * counter {0,1,2,4,5} share {1,2,4}, so 3, 0 and 5 are removed.
   */
  @Test
  public void testRemoveUnalignedPoints() {
    // both point sets identical
    testRemoveUnalignedPoints(makeDataPointList(0, 1, 2, 3, 4, 5),
      makeDataPointList(0, 1, 2, 3, 4, 5), 0, 1, 2, 3, 4, 5);
    // extra point in counter
    testRemoveUnalignedPoints(makeDataPointList(1, 2, 3, 4, 5),
      makeDataPointList(0, 1, 2, 3, 4, 5), 1, 2, 3, 4, 5);
    // extra point in gauge
    testRemoveUnalignedPoints(makeDataPointList(0, 1, 2, 3, 4, 5),
      makeDataPointList(1, 2, 3, 4, 5), 1, 2, 3, 4, 5);
    // extra points in both
    testRemoveUnalignedPoints(makeDataPointList(1, 2, 3, 4),
      makeDataPointList(0, 1, 2, 4, 5), 1, 2, 4);
    // extra points in counter
    testRemoveUnalignedPoints(makeDataPointList(1, 2, 4),
      makeDataPointList(0, 1, 2, 4, 5), 1, 2, 4);
    // A single gauge point matching one counter point in the middle leaves exactly that timestamp
    // in both lists.
    testRemoveUnalignedPoints(makeDataPointList(1),
      makeDataPointList(0, 1, 2, 4, 5), 1);
    // No timestamps in common, so the empty varargs expect both lists to be emptied entirely.
    testRemoveUnalignedPoints(makeDataPointList(1, 2, 3),
      makeDataPointList(4, 5, 6)); // no matches
    // one unmatched trailing point on each side after the last match
    testRemoveUnalignedPoints(makeDataPointList(1, 3),
      makeDataPointList(1, 2), 1);
    // Mirror image of the case above: the trailing 2 in the gauge list and 3 in the counter list
    // are both removed, leaving only 1.
    testRemoveUnalignedPoints(makeDataPointList(1, 2),
      makeDataPointList(1, 3), 1);
    testRemoveUnalignedPoints(makeDataPointList(1),
      makeDataPointList(1), 1);
    // One point on each side with different timestamps gives two empty lists.
    testRemoveUnalignedPoints(makeDataPointList(1),
      makeDataPointList(0));
    // Empty input must stay empty without errors.
    testRemoveUnalignedPoints(makeDataPointList(),
      makeDataPointList());

  }

  /**
   * calculateInitialRollupTime truncates an instant down to the start of the enclosing period in
   * UTC. The fixed instant at 01:01:01.001 becomes 01:01:01.000 for one second, 01:01:00 for one
   * minute, 01:00:00 for one hour, and midnight for one day.
   */
  @Test
  public void testInitializeFirstRollupTimes() {
    Instant birthday = new Instant(new DateTime(1987, 5, 19, 1, 1, 1, 1, DateTimeZone.UTC));

    Instant secondlyResult = LDBTimeSeriesRollupManager.calculateInitialRollupTime(birthday, Duration.standardSeconds(1));
    assertEquals(new Instant(new DateTime(1987, 5, 19, 1, 1, 1, 0, DateTimeZone.UTC)), secondlyResult);

    Instant minutelyResult = LDBTimeSeriesRollupManager.calculateInitialRollupTime(birthday, Duration.standardMinutes(1));
    assertEquals(new Instant(new DateTime(1987, 5, 19, 1, 1, 0, 0, DateTimeZone.UTC)), minutelyResult);

    Instant hourlyResult = LDBTimeSeriesRollupManager.calculateInitialRollupTime(birthday, Duration.standardHours(1));
    assertEquals(new Instant(new DateTime(1987, 5, 19, 1, 0, 0, 0, DateTimeZone.UTC)), hourlyResult);

    Instant dailyResult = LDBTimeSeriesRollupManager.calculateInitialRollupTime(birthday, Duration.standardDays(1));
    assertEquals(new Instant(new DateTime(1987, 5, 19, 0, 0, 0, 0, DateTimeZone.UTC)), dailyResult);
  }

  /**
   * Merges ten rollup points, each summarizing 100 consecutive integers, with
   * calculateRollupDataRollup, and checks the result against hand-computed totals and against
   * commons-math aggregation of the same per-block statistics.
   */
  @Test
  public void testRollupDataRollupCalcuations() {
    final int NUM_ROLLUP_PTS = 10;
    final int NUM_RAW_PTS_PER_ROLLUP = 100;
    final int TOTAL_RAW_POINTS = NUM_RAW_PTS_PER_ROLLUP * NUM_ROLLUP_PTS;

    List<RollupDataPointWrapper> rollupPoints = Lists.newArrayListWithCapacity(NUM_ROLLUP_PTS);
    List<SummaryStatistics> summaryStatistics = Lists.newArrayListWithCapacity(NUM_ROLLUP_PTS);
    // A single timestamp counter runs across all blocks, so block k covers times 100k to 100k+100
    // and the counter ends at 1000.
    long timestamp = 0;

    double expectedCounterDelta = 0.0;
    for (int rollupIdx = 0; rollupIdx < NUM_ROLLUP_PTS; rollupIdx++) {
      SummaryStatistics s = new SummaryStatistics();
      // For block 0, minTimestamp is 0 and maxTimestamp becomes 100 after the inner loop; the
      // merged rollup should keep the smallest min time (0) and the largest max time (1000).
      long minTimestamp = timestamp;

      for (int i = 0; i < NUM_RAW_PTS_PER_ROLLUP; i++) {
        // Block k holds the values 100k through 100k+99, so the whole set is 0..999.
        s.addValue(rollupIdx * NUM_RAW_PTS_PER_ROLLUP + i);
        timestamp++;
      }

      long maxTimestamp = timestamp;

      // Blocks 0 and 5 get a null counter delta and every other block gets its index, so the merge
      // must skip nulls: 1+2+3+4+6+7+8+9 = 40.
      Double currentCounterDelta = (double) rollupIdx;
      if (rollupIdx == 0 || rollupIdx == NUM_ROLLUP_PTS / 2) {
        currentCounterDelta = null;
      } else {
        expectedCounterDelta += currentCounterDelta;
      }
      // Create the rollups separately picking stuff from different places to make sure its merged appropriately.
      rollupPoints.add(
          new RollupDataPointWrapper(new Instant(rollupIdx),
              RollupDataPoint.newBuilder()
                             .setCount(s.getN())
                             .setMax(s.getMax())
                             .setMaxTimestampMs(maxTimestamp)
                             .setMin(s.getMin())
                             .setMinTimestampMs(minTimestamp)
                             .setMean(s.getMean())
                             .setSecondMoment(s.getSecondMoment())
                             .setSum(s.getSum())
                             .setSampleTimestampMs(rollupIdx)
                             .setSampleValue(rollupIdx * NUM_ROLLUP_PTS)
                             .setCounterDelta(currentCounterDelta)
                             .build()));

      // Kept so AggregateSummaryStatistics can compute the expected combined count, mean and
      // variance independently.
      summaryStatistics.add(s);
    }

    // sanity check
    StatisticalSummaryValues aggregateStats = AggregateSummaryStatistics.aggregate(summaryStatistics);
    // The merged point is stamped at instant 9, the timestamp of the last input rollup.
    RollupDataPointWrapper rollup = (RollupDataPointWrapper)
        LDBTimeSeriesRollupManager.calculateRollupDataRollup(rollupPoints, new Instant(NUM_ROLLUP_PTS - 1));

    // Over 0..999: count 1000, max 999, min 0, mean 499.5 and sum 999*1000/2 = 499500. The second
    // moment is passed as null and left unchecked here; variance is compared below with a looser
    // tolerance.
    double maxRawValue = TOTAL_RAW_POINTS - 1;
    checkRollupResults(rollup.getAvro(),
        (long) TOTAL_RAW_POINTS, // count
        maxRawValue,             // max
        timestamp,
        0.0,                  // min
        0L,
        maxRawValue / 2.0,       // mean
        null,                 // 2nd mmt
        maxRawValue * (maxRawValue + 1.0) / 2.0,        // sum
        expectedCounterDelta);
    // Cross-check against commons-math, with a 0.001 tolerance so rounding in the variance merge
    // passes.
    Assert.assertEquals(aggregateStats.getN(), rollup.getCount());
    Assert.assertEquals(aggregateStats.getMax(), rollup.getMax(), 0.001);
    Assert.assertEquals(aggregateStats.getMin(), rollup.getMin(), 0.001);
    Assert.assertEquals(aggregateStats.getMean(), rollup.getMean(), 0.001);
    Assert.assertEquals(aggregateStats.getVariance(), rollup.getVariance(), 0.001);

  }

  /**
   * Writes a week of hourly raw points and runs the manager once, checking that it catches up by
   * running every missed ten-minute, hourly and daily window in order.
   */
  @Test
  public void testRollupCatchUp() throws IOException {
    // Rebuilt with one thread for the run whose captured runRollup calls are compared position by
    // position below.
    setupRollupManager(1);
    // The daily tier's last rollup time is the starting point; hourly and ten-minute windows are
    // counted from the same instant.
    Instant startTime = dailyRollupTables.streamRollupTable.getLastRollupTime();
    Instant time = startTime;

    // Write data for the past week
    for (int hour = 0; hour < 168; hour++) {
      // 168 points, one per hour, with the last one at exactly start plus seven days, so the final
      // run time falls on a day boundary.
      time = time.plus(Duration.standardHours(1));
      double metricVal = hour + 1;
      ldbStore.write(ENTITY, time, ImmutableMap.of(GAUGE_METRIC, metricVal));
    }

    // The spy runs the real methods while recording every runRollup call and the source table and
    // target tables passed to it.
    LDBTimeSeriesRollupManager rm = Mockito.spy(rollupManager);
    ArgumentCaptor<LDBTimeSeriesRollupManager.RollupTables> rollupArgs = ArgumentCaptor.forClass(LDBTimeSeriesRollupManager.RollupTables.class);
    ArgumentCaptor<LDBTimeSeriesStreamRollupTable> sourceArgs = ArgumentCaptor.forClass(LDBTimeSeriesStreamRollupTable.class);

    // Rolls every tier forward to the time of the last write.
    rm.run(time, false);

    // 7 * (24 * (6 + 1) + 1)
    Mockito.verify(rm, Mockito.times(1183)).runRollup(sourceArgs.capture(),
        rollupArgs.capture(),
        Mockito.eq(time),
        Mockito.eq(false));

    // 6 TENs then 1 HOUR, repeated 24 times, then 1 DAY.
    // This pattern is repeated 7 times (TOTAL ROLLUPS).
    List<RollupTables> expectedRollups = Lists.newArrayList();
    // A null source means a ten-minute rollup read straight from raw data; hourly rollups use the
    // ten-minute stream table as their source and daily rollups use the hourly one. The nesting
    // gives 7 * (24 * (6 + 1) + 1) = 1183 entries.
    List<LDBTimeSeriesStreamRollupTable> expectedSources = Lists.newArrayList();
    for (int i = 0; i < 7; i++) {
      for (int j = 0; j < 24; j++) {
        for (int k = 0; k < 6; k++) {
          // 6 TENS
          expectedRollups.add(tenMinutelyRollupTables);
          expectedSources.add(null);
        }
        // 1 HOUR
        expectedRollups.add(hourlyRollupTables);
        expectedSources.add(tenMinutelyRollupTables.streamRollupTable);
      }
      // 1 DAY
      expectedRollups.add(dailyRollupTables);
      expectedSources.add(hourlyRollupTables.streamRollupTable);
    }

    List<RollupTables> actualRollups = rollupArgs.getAllValues();
    List<LDBTimeSeriesStreamRollupTable> actualSources = sourceArgs.getAllValues();
    // Compares tiers by their rollup value instead of by object identity, so the check depends
    // only on which tier was targeted and which tier supplied the data.
    for (int i = 0; i < 1183; i++) {
      Assert.assertEquals(expectedRollups.get(i).rollup, actualRollups.get(i).rollup);
      if (expectedSources.get(i) == null) {
        Assert.assertNull(actualSources.get(i));
      } else {
        Assert.assertEquals(expectedSources.get(i).getTableInfo().getRollup(), actualSources.get(i).getTableInfo().getRollup());
      }
    }

    // Because the week ends on a whole day, both the hourly and the daily tier must have advanced
    // exactly to the final write time.
    Instant lastHourlyRollupTime2 = hourlyRollupTables.streamRollupTable.getLastRollupTime();
    Instant lastDailyRollupTime2 = dailyRollupTables.streamRollupTable.getLastRollupTime();

    assertEquals(time, lastHourlyRollupTime2);
    assertEquals(time, lastDailyRollupTime2);
  }

  /**
   * Runs the same day-long scenario with one thread and with ten. The second setupRollupManager
   * call swaps in new tables in a new directory, so the second pass starts with no data.
   */
  @Test
  public void testRollupValues() throws IOException {
    setupRollupManager(1);
    testRollupValuesInternal();

    setupRollupManager(10);
    testRollupValuesInternal();
  }

  private void testRollupValuesInternal() throws IOException {
    // The window runs from the daily tier's last rollup time to one day later.
    Instant firstRollupTime = dailyRollupTables.streamRollupTable.getLastRollupTime();
    // Run over a day's worth of data so DAILY, HOURLY and TEN_MINUTELY rollups are all produced
    Instant nextRollupTime = firstRollupTime.plus(Duration.standardDays(1));

    // Start writing at a known time so the expected values are easy to compute
    Instant mockLdbStartTime = firstRollupTime.plus(30000);

    // Writing starts 30 s into the day and repeats every minute, so each ten-minute, hourly and
    // daily window holds one point per minute: 1440 in all.
    Instant time = mockLdbStartTime;
    while (time.isBefore(nextRollupTime)) {
      // The value is the number of seconds since the first write, so the point written n minutes
      // in has value 60n. Values therefore rise with time, and each window's min and max sit at
      // its first and last timestamps.
      ldbStore.write(ENTITY, time, ImmutableMap.of(GAUGE_METRIC, (time.getMillis() - mockLdbStartTime.getMillis()) / 1000.0));
      time = time.plus(Duration.standardMinutes(1));
    }
    // A single run must produce all three tiers for the day.
    rollupManager.run(nextRollupTime, false);

    assertEquals(nextRollupTime, hourlyRollupTables.streamRollupTable.getLastRollupTime());
    assertEquals(nextRollupTime, dailyRollupTables.streamRollupTable.getLastRollupTime());

    // Verify DAILY, HOURLY and TEN_MINUTELY

    List<DataPoint> result = dailyRollupTables.streamRollupTable
        .read(ENTITY, new Instant(0), nextRollupTime, ImmutableSet.of(GAUGE_METRIC))
        .getStreams(ENTITY)
        .getResults().get(GAUGE_METRIC);
    // One daily point covering the whole day.
    assertEquals(1, result.size());

    DataPoint dp = Iterables.getOnlyElement(result);
    assertTrue(dp instanceof RollupDataPointWrapper);
    RollupDataPointWrapper rollupPoint = (RollupDataPointWrapper) dp;
    // The same check works for every tier because it derives the expected values from each point's
    // own time range.
    checkPoint(rollupPoint, dailyRollupTables.rollup.getRollupDuration(), mockLdbStartTime);

    result = hourlyRollupTables.streamRollupTable
        .read(ENTITY, new Instant(0), nextRollupTime, ImmutableSet.of(GAUGE_METRIC))
        .getStreams(ENTITY)
        .getResults().get(GAUGE_METRIC);
    // One hourly point for each of the 24 hours.
    assertEquals(24, result.size());
    for (DataPoint dp1 : result) {
      assertTrue(dp1 instanceof RollupDataPointWrapper);
      RollupDataPointWrapper rollupPoint1 = (RollupDataPointWrapper) dp1;
      checkPoint(rollupPoint1, hourlyRollupTables.rollup.getRollupDuration(), mockLdbStartTime);
    }

    result = tenMinutelyRollupTables.streamRollupTable
        .read(ENTITY, new Instant(0), nextRollupTime, ImmutableSet.of(GAUGE_METRIC))
        .getStreams(ENTITY)
        .getResults().get(GAUGE_METRIC);
    assertEquals(144, result.size());   // 24 * 6 for 10-minute rollup
    for (DataPoint dp1 : result) {
      assertTrue(dp1 instanceof RollupDataPointWrapper);
      RollupDataPointWrapper rollupPoint1 = (RollupDataPointWrapper) dp1;
      checkPoint(rollupPoint1, tenMinutelyRollupTables.rollup.getRollupDuration(), mockLdbStartTime);
    }
  }

  /**
   * Values equal seconds since mockLdbStartTime, so a point's min and max are recovered from its
   * min and max timestamps, and because values step evenly the mean is their midpoint. For the
   * first hourly point the timestamps are start+30s and start+30s+59min, giving min 0, max 3540,
   * mean 1770, and 59 + 1 = 60 minutes, which equals the hour.
   */
  private void checkPoint(RollupDataPointWrapper rdpw, Duration d, Instant mockLdbStartTime) {
    RollupDataPoint dp = rdpw.getAvro();

    // The span runs from the first sample to the last, so it is one sampling interval shorter than
    // the window.
    long dur = dp.getMaxTimestampMs() - dp.getMinTimestampMs();
    long durMin = dur / 60000 + 1;  // add 1 to account for sampling interval

    // There is one point per minute, so the expected count equals the window length in minutes:
    // 10, 60 or 1440.
    long expCount = d.getStandardMinutes();
    double expMin = (dp.getMinTimestampMs() - mockLdbStartTime.getMillis()) / 1000.0;
    double expMax = (dp.getMaxTimestampMs() - mockLdbStartTime.getMillis()) / 1000.0;
    double expMean = (expMin + expMax) / 2;

    // Exact == comparisons work because every expected value here is a whole number of seconds, or
    // half of one, and both are exact in double.
    assertTrue(expCount == (rdpw.getCount()));
    assertTrue(expMin == (rdpw.getMin()));
    assertTrue(expMax == (rdpw.getMax()));
    assertTrue(expMean == (rdpw.getMean()));
    assertTrue(durMin == d.getStandardMinutes());
  }

  /**
   * Rolls up the second half of a day, then backfills raw points from the epoch and runs
   * runMigratedDataRollup over the earlier range, checking that new daily points appear while the
   * day already rolled up keeps its count.
   */
  @Test
  public void testRollupForMigratedData() throws IOException {
    Instant firstRollupTime = dailyRollupTables.streamRollupTable.getLastRollupTime();
    Instant nextRollupTime = firstRollupTime.plus(Duration.standardDays(1));
    // Data begins 12 hours into the day, standing for a store whose raw history starts mid-day.
    Instant mockLdbStartTime = firstRollupTime.plus(Duration.standardHours(12));

    Instant time = mockLdbStartTime;
    while (time.isBefore(nextRollupTime)) {
      // One point per hour with value 10.0, so the day gets 12 points.
      ldbStore.write(ENTITY, time, ImmutableMap.of(GAUGE_METRIC, 10.0));
      time = time.plus(Duration.standardHours(1));
    }

    // The normal run covers only the day after firstRollupTime.
    rollupManager.run(nextRollupTime, false);

    assertEquals(nextRollupTime, hourlyRollupTables.streamRollupTable.getLastRollupTime());
    assertEquals(nextRollupTime, dailyRollupTables.streamRollupTable.getLastRollupTime());

    List<DataPoint> result = dailyRollupTables.streamRollupTable
        .read(ENTITY, new Instant(0), nextRollupTime, ImmutableSet.of(GAUGE_METRIC))
        .getStreams(ENTITY)
        .getResults().get(GAUGE_METRIC);

    assertEquals(1, result.size());
    DataPoint dp = Iterables.getOnlyElement(result);
    assertTrue(dp instanceof RollupDataPointWrapper);
    RollupDataPointWrapper rollupPoint = (RollupDataPointWrapper) dp;

    // 24 hours total, but migration start time was halfway so only 12 points.
    assertEquals(12, rollupPoint.getCount());

    // At this point we now have 12 complete 10.0 rollup points. We add in the earlier
    // data (0.0), and then backfill.
    time = new Instant(0);
    // Writes 0.0 every hour from the epoch up to mockLdbStartTime, including the first half of the
    // day already rolled up.
    while (time.isBefore(mockLdbStartTime)) {
      ldbStore.write(ENTITY, time, ImmutableMap.of(GAUGE_METRIC, 0.0));
      time = time.plus(Duration.standardHours(1));
    }

    // Migrated rollup should add daily rollups for the earlier data, 4 daily points in total
    rollupManager.runMigratedDataRollup(new Instant(0), mockLdbStartTime);

    result = dailyRollupTables.streamRollupTable
        .read(ENTITY, new Instant(0), nextRollupTime, ImmutableSet.of(GAUGE_METRIC))
        .getStreams(ENTITY)
        .getResults().get(GAUGE_METRIC);

    // The assertion expects four daily points in total. With setup's initial rollup time three
    // days after the epoch, that is three backfilled days plus the existing one.
    assertEquals(4, result.size());
    // The last daily point is the day rolled up earlier; it still reports 12 even though 0.0
    // points now exist in its first 12 hours.
    dp = Iterables.getLast(result);
    assertTrue(dp instanceof RollupDataPointWrapper);
    rollupPoint = (RollupDataPointWrapper) dp;
    assertEquals(12, rollupPoint.getCount()); // Note that count is not 24
  }

  /**
   * Rolls a day of minute data into 24 hourly points with runRollup, then rolls those into one
   * daily point, checking plain and weighted gauges in both the stream and type tables.
   */
  @Test
  public void testRollupDataRollup() throws IOException {

    List<SummaryStatistics> summaryStats = Lists.newLinkedList();
    Instant startTime = dailyRollupTables.streamRollupTable.getLastRollupTime();
    Instant time = startTime;
    // The weighted gauge gets a point exactly at the start, so the minute-1 point has a preceding
    // counter point and is kept. The min of 1.0 asserted below shows that this large value is not
    // itself in any window.
    ldbStore.write(ENTITY, time, ImmutableMap.of(
        WEIGHTED_GAUGE_METRIC, 51987.0,
        WEIGHTED_GAUGE_COUNTER, 0.0
        ));
    // Write data for one day into ldb
    for (int hour = 0; hour < 24; hour++) {
      SummaryStatistics s = new SummaryStatistics();
      for (int minute = 0; minute < 60; minute++) {
        time = time.plus(Duration.standardMinutes(1));
        // Constant within each hour: 1.0 for hour 0 up to 24.0 for hour 23.
        double metricVal = hour + 1;
        ldbStore.write(ENTITY, time, ImmutableMap.of(
            GAUGE_METRIC, metricVal,
            WEIGHTED_GAUGE_METRIC, metricVal,
            WEIGHTED_GAUGE_COUNTER, hour * 60 + minute + 1.0
            ));
        s.addValue(metricVal);
      }
      // Confirm that rolling up the new hour will go through correctly
      Instant lastHourlyRollupTime = hourlyRollupTables.streamRollupTable.getLastRollupTime();
      Instant nextHourlyRollupTime = lastHourlyRollupTime.plus(Duration.standardHours(1));
      rollupManager.runRollup(null, hourlyRollupTables, nextHourlyRollupTime, false);
      summaryStats.add(s);
    }

    // Together, the 24 hourly rollups end exactly one day after startTime.
    Instant rollupEndTime = startTime.plus(Duration.standardDays(1));
    // Run the rollupManager on top of the hourly rollups (from raw), everything into one daily rollup record
    rollupManager.runRollup(hourlyRollupTables.streamRollupTable, dailyRollupTables, rollupEndTime, false);
    // The daily rollup reads the hourly stream table and must advance the daily tier to the day's
    // end.
    Assert.assertEquals(rollupEndTime, dailyRollupTables.streamRollupTable.getLastRollupTime());

    for (MetricInfo mi : new MetricInfo[] { GAUGE_METRIC, WEIGHTED_GAUGE_METRIC }) {
      // Check that the results were written properly

      ReadResult<MetricInfo> streamResult =
          dailyRollupTables.streamRollupTable
                           .read(ENTITY, new Instant(0), rollupEndTime, ImmutableSet.of(mi))
                           .getStreams(ENTITY);

      ReadResult<MetricInfo> typeResult =
          dailyRollupTables.typeRollupTable
                           .read(ImmutableList.of(ENTITY), new Instant(0), rollupEndTime, ImmutableSet.of(mi))
                           .getStreams(ENTITY);

      // The min value 1.0 first appears one minute after startTime, the first write of the loop.
      long expectedMinTimestampMs = startTime.plus(Duration.standardMinutes(1)).getMillis();
      // The max value (24.0) is first seen one minute into the last hour.
      long expectedMaxTimestampMs = startTime.plus(Duration.standardHours(23)).plus(Duration.standardMinutes(1)).getMillis();

      // Get DataPoints and compare against the aggregated summary statistics
      for (ReadResult<MetricInfo> result : new ReadResult[] { streamResult, typeResult }) {
        // Each table holds exactly one daily point for the metric, or getOnlyElement throws.
        DataPoint point = Iterables.getOnlyElement(result.getResults().get(mi));
        assertTrue(point instanceof RollupDataPointWrapper);
        RollupDataPointWrapper rollup = (RollupDataPointWrapper) point;

        // Sixty points each of 1..24 give count 1440, sum 300*60 = 18000 and mean 12.5. The second
        // moment is 60 times the sum of (v-12.5)^2 for v=1..24, which is 60*1150 = 69000.
        checkRollupResults(rollup.getAvro(),
          1440l,  // count
          24.0,   // max
          expectedMaxTimestampMs,
          1.0,    // min
          expectedMinTimestampMs,
          (24 + 1) / 2.0,  // mean
          69000.0,         // 2nd moment
          24 * (24 + 1) / 2.0 * 60,  // sum
          null);

        // Merging the per-hour statistics must match the daily point built from hourly rollups,
        // including variance and standard deviation.
        StatisticalSummaryValues s = AggregateSummaryStatistics.aggregate(summaryStats);

        assertEquals(s.getN(), rollup.getCount());
        assertEquals(s.getMax(), rollup.getMax(), 0.001);
        assertEquals(s.getMin(), rollup.getMin(), 0.001);
        assertEquals(s.getSum(), rollup.getSum(), 0.001);
        assertEquals(s.getMean(), rollup.getMean(), 0.001);
        assertEquals(s.getVariance(), rollup.getVariance(), 0.001);
        assertEquals(s.getStandardDeviation(), rollup.getStandardDeviation(), 0.001);
      }
    }
  }

  /**
   * Builds a cross-entity point in which count equals numEntities, sum equals numEntities*mean,
   * both timestamps are 1 and the second moment is fixed at 5.0; the expected merged values in
   * testRollupCrossEntityData depend on these choices.
   */
  public static RawXEntityDataPoint buildCrossEntityDataPoint(double mean, double max,
      double min, int numEntities, String maxEntityName, String minEntityName) {
    return RawXEntityDataPoint.newBuilder()
                              .setCount(numEntities)
                              .setMax(max)
                              .setMin(min)
                              .setMaxTimestampMs(1l)
                              .setMinTimestampMs(1l)
                              .setMean(mean)
                              .setSecondMoment(5.0)
                              .setSum(numEntities * mean)
                              .setMaxEntityName(maxEntityName)
                              .setMinEntityName(minEntityName)
                              .setNumEntities(numEntities)
                              .build();
  }

  /**
   * Marks a schema metric as entity-aggregate for the duration of the test, writes two
   * cross-entity raw points 1 ms apart, and checks how rollupStream merges them into one
   * ten-minute point.
   */
  @Test
  public void testRollupCrossEntityData() {
    MetricInfo fullAggregateMetric = MetricSchema.getCurrentSchema().getMetricInfo(10002);
    try {
      // Changes the shared MetricInfo; the finally block sets it back so later tests see a
      // collected metric.
      fullAggregateMetric.sourceType = MetricInfo.SourceType.ENTITY_AGGREGATE_STATS;
      Instant startTime = tenMinutelyRollupTables.streamRollupTable.getLastRollupTime();
      Instant time = startTime;
      // First input: 4 entities, mean 15, max 20, min 10.
      RawXEntityDataPoint rollupDataPoint = buildCrossEntityDataPoint(15, 20, 10, 4, "maxEntity1", "minEntity1");
      LDBWriteEntry<MetricInfo> entry = new LDBWriteEntry<MetricInfo>(ENTITY, time, ImmutableMap.of(
          fullAggregateMetric,
          RawDataPoint.newBuilder()
                      .setValue(rollupDataPoint)
                      .build()
          ));

      // Second input: 2 entities, mean 30, max 40, min 20.
      RawXEntityDataPoint rollupDataPoint2 =
          buildCrossEntityDataPoint(30, 40, 20, 2, "maxEntity2", "minEntity2");
      LDBWriteEntry<MetricInfo> entry2 = new LDBWriteEntry<MetricInfo>(ENTITY, time.plus(1), ImmutableMap.of(
          fullAggregateMetric,
          RawDataPoint.newBuilder()
                      .setValue(rollupDataPoint2)
                      .build()
          ));
      ldbStore.writeRawBulk(ImmutableList.of(entry, entry2));
      Instant rollupEndTime = startTime.plus(Duration.standardMinutes(10L));

      // A null source table makes rollupStream read the two raw points from rawTable.
      LDBTimeSeriesRollupManager.rollupStream(ENTITY, fullAggregateMetric, null, tenMinutelyRollupTables, startTime,
          rollupEndTime, rawTable);

      ReadResult<MetricInfo> result = tenMinutelyRollupTables.streamRollupTable.read(ImmutableList.of(ENTITY),
          new Instant(0), rollupEndTime, ImmutableSet.of(fullAggregateMetric)).getStreams(ENTITY);
      assertEquals(1, result.getResults().size());
      List<DataPoint> points = result.getResults().get(fullAggregateMetric);
      assertEquals(1, points.size());
      DataPoint point = Iterables.getFirst(points, null);
      AggregateDataPoint rollupData = (AggregateDataPoint) point;

      // Combined mean = (4*15 + 2*30) / 6 = 20, which is also the point's value.
      assertEquals(20.0, point.getValue(), 0.1);
      assertEquals(20.0, rollupData.getMean(), 0.1);
      assertEquals(40.0, rollupData.getMax(), 0.1);
      assertEquals(10.0, rollupData.getMin(), 0.1);
      // Counts add, 4 + 2 = 6; max 40 comes from the second input and min 10 from the first, which
      // is why the max and min entity names come from different inputs.
      assertEquals(6L, rollupData.getCount());
      assertEquals(40.0, rollupData.getSampleValue(), 0.1);
      // Merged second moment = 5 + 5 + (4*2/6) * (30-15)^2 = 10 + 300 = 310.
      assertEquals(310.0, rollupData.getSecondMoment(), 0.1);
      // 3.0 equals the average of the two inputs' entity counts, 4 and 2.
      assertEquals(3.0, rollupData.getNumEntities(), 0.0001);
      assertEquals("maxEntity2", rollupData.getMaxEntityName());
      assertEquals("minEntity1", rollupData.getMinEntityName());
    } finally {
      if (fullAggregateMetric != null) {
        fullAggregateMetric.sourceType = MetricInfo.SourceType.COLLECTED;
      }
    }
  }

  @Test
  public void testRollupCounterWithNoDataPoints() {
    // A counter metric with no raw points at all gives a null rollup instead of an empty one.
    MetricInfo counterMetric = MetricSchema.getCurrentSchema().getMetricInfo(10708);
    assertTrue(counterMetric.isCounter());
    Instant startTime = tenMinutelyRollupTables.streamRollupTable.getLastRollupTime();
    Instant rollupEndTime = startTime.plus(Duration.standardMinutes(10L));
    assertNull(LDBTimeSeriesRollupManager.rollupFromRawData(ENTITY, counterMetric, startTime, rollupEndTime, rawTable));
  }

  @Test
  // Scenario is: the counter goes backwards, so there is no valid delta and the
  // rollup cannot be obtained.
  public void testRollupCounterWithNoValidDataPointsNegativeDelta() {
    MetricInfo counterMetric = MetricSchema.getCurrentSchema().getMetricInfo(10708);
    assertTrue(counterMetric.isCounter());
    Instant startTime = tenMinutelyRollupTables.streamRollupTable.getLastRollupTime();
    // Starts 30 s before the window, so the first point can only serve as the baseline for the
    // next one.
    Instant time = startTime.minus(Duration.standardSeconds(30));

    // The first point is just before the time window.
    LDBWriteEntry<MetricInfo> entry = new LDBWriteEntry<MetricInfo>(ENTITY, time, ImmutableMap.of(
        counterMetric, RawDataPoint.newBuilder().setValue(100.0).build())
        );
    // Second point goes backwards, so there are no valid rollups
    LDBWriteEntry<MetricInfo> entry2 = new LDBWriteEntry<MetricInfo>(ENTITY, time.plus(Duration.standardSeconds(45)), ImmutableMap.of(
        counterMetric, RawDataPoint.newBuilder().setValue(50.0).build())
        );

    // The second point, 15 s into the window, drops from 100 to 50, so there is no non-negative
    // delta and the result is null.
    ldbStore.writeRawBulk(ImmutableList.of(entry, entry2));

    Instant rollupEndTime = startTime.plus(Duration.standardMinutes(10L));
    assertNull(LDBTimeSeriesRollupManager.rollupFromRawData(ENTITY, counterMetric, startTime, rollupEndTime, rawTable));
  }

  @Test
  // Scenario is: there is no preceding point to use to validate, so rollup cannot be
  // obtained.
  public void testRollupCounterWithNoValidDataPointsValidityWindow() {
    MetricInfo counterMetric = MetricSchema.getCurrentSchema().getMetricInfo(10708);
    assertTrue(counterMetric.isCounter());
    Instant startTime = tenMinutelyRollupTables.streamRollupTable.getLastRollupTime();
    // The only point lands 75 s into the window, with nothing before it to compute a delta from.
    Instant time = startTime.plus(Duration.standardSeconds(30));

    // Add a single point with no preceding point
    LDBWriteEntry<MetricInfo> entry = new LDBWriteEntry<MetricInfo>(ENTITY,
        time.plus(Duration.standardSeconds(45)),
        ImmutableMap.of(
            counterMetric, RawDataPoint.newBuilder().setValue(50.0).build()));

    ldbStore.writeRawBulk(ImmutableList.of(entry));

    Instant rollupEndTime = startTime.plus(Duration.standardMinutes(10L));
    assertNull(LDBTimeSeriesRollupManager.rollupFromRawData(ENTITY, counterMetric, startTime, rollupEndTime, rawTable));
  }

  @Test
  // Scenario is: there is no next point to use to validate, so rollup cannot be
  // obtained.
  public void testRollupCounterWithNoValidDataPointsNoPointsInWindow() {
    MetricInfo counterMetric = MetricSchema.getCurrentSchema().getMetricInfo(10708);
    assertTrue(counterMetric.isCounter());
    Instant startTime = tenMinutelyRollupTables.streamRollupTable.getLastRollupTime();
    // The only point is 1 s before the window, so there is a baseline but no point inside the
    // window.
    Instant time = startTime.minus(Duration.standardSeconds(1));

    // The only point is just before the time window.
    LDBWriteEntry<MetricInfo> entry = new LDBWriteEntry<MetricInfo>(ENTITY, time, ImmutableMap.of(
        counterMetric, RawDataPoint.newBuilder().setValue(50.0).build())
        );
    // There are no points in the time window
    ldbStore.writeRawBulk(ImmutableList.of(entry));

    Instant rollupEndTime = startTime.plus(Duration.standardMinutes(10L));
    assertNull(LDBTimeSeriesRollupManager.rollupFromRawData(ENTITY, counterMetric, startTime, rollupEndTime, rawTable));
  }

  @Test
  // Scenario is: only one weighted gauge point falls in the rollup interval and
  // the first point is ignored, so the rollup is empty
  public void testRawWeightedGaugeDataRollupEmpty() throws IOException {
    // The minute-1 point is the only one in the hour. The minute-61 point falls after
    // rollupEndTime and is not used, so after the first point is dropped nothing is left.
    Instant startTime = hourlyRollupTables.streamRollupTable.getLastRollupTime();

    // Only the first point is inside the rollup interval
    ldbStore.write(ENTITY, startTime.plus(Duration.standardMinutes(1)), ImmutableMap.of(
        WEIGHTED_GAUGE_METRIC, 0.0,
        WEIGHTED_GAUGE_COUNTER, 1.0
        ));
    ldbStore.write(ENTITY, startTime.plus(Duration.standardMinutes(61)), ImmutableMap.of(
        WEIGHTED_GAUGE_METRIC, 1.0,
        WEIGHTED_GAUGE_COUNTER, 2.0
        ));

    Instant rollupEndTime = startTime.plus(Duration.standardHours(1));
    rollupManager.runRollup(null, hourlyRollupTables, rollupEndTime, false);
    // The hour still counts as rolled up even though it produced no weighted-gauge point.
    assertEquals(rollupEndTime, hourlyRollupTables.streamRollupTable.getLastRollupTime());

    ReadResult<MetricInfo> streamResult =
        hourlyRollupTables.streamRollupTable
                          .read(ENTITY, new Instant(0), rollupEndTime, ImmutableSet.of(WEIGHTED_GAUGE_METRIC))
                          .getStreams(ENTITY);
    ReadResult<MetricInfo> typeResult =
        hourlyRollupTables.typeRollupTable
                          .read(ImmutableList.of(ENTITY), new Instant(0), rollupEndTime, ImmutableSet.of(WEIGHTED_GAUGE_METRIC))
                          .getStreams(ENTITY);

    // The metric key is present but maps to an empty list in both tables.
    assertTrue(streamResult.getResults().get(WEIGHTED_GAUGE_METRIC).isEmpty());
    assertTrue(typeResult.getResults().get(WEIGHTED_GAUGE_METRIC).isEmpty());
  }

  /**
   * Tests that rollups work by providing one hour worth of data inside the rollup and checks that the rollup got
   * written out.
   */
  @Test
  public void testRawDataRollup() throws IOException {

    // Points are written for two hours, at minutes 1 through 120.
    Instant startTime = hourlyRollupTables.streamRollupTable.getLastRollupTime();

    // Write data for two hours into ldb
    for (int i = 1; i <= 120; i++) {
      // (i-1)/60 gives 0 for minutes 1..60 and 1 for minutes 61..120, so each hour holds one
      // constant value.
      int metricVal = (i - 1) / 60;
      ldbStore.write(ENTITY, startTime.plus(Duration.standardMinutes(i)), ImmutableMap.of(
          GAUGE_METRIC, (double) metricVal,
          WEIGHTED_GAUGE_METRIC, (double) metricVal,
          WEIGHTED_GAUGE_COUNTER, (double) i
          ));
    }

    // Only the first hour is rolled up here; the second and third hours are rolled up further
    // down.
    Instant rollupEndTime = startTime.plus(Duration.standardHours(1));
    rollupManager.runRollup(null, hourlyRollupTables, rollupEndTime, false);
    assertEquals(rollupEndTime, hourlyRollupTables.streamRollupTable.getLastRollupTime());


    // The counter metric is also rolled up as a stream here, with its per-minute delta as the
    // value.
    for (MetricInfo mi : new MetricInfo[] { GAUGE_METRIC, WEIGHTED_GAUGE_METRIC, WEIGHTED_GAUGE_COUNTER }) {
      // Check that the results were written properly

      ReadResult<MetricInfo> streamResult =
          hourlyRollupTables.streamRollupTable
                            .read(ENTITY, new Instant(0), rollupEndTime, ImmutableSet.of(mi))
                            .getStreams(ENTITY);

      ReadResult<MetricInfo> typeResult =
          hourlyRollupTables.typeRollupTable
                            .read(ImmutableList.of(ENTITY), new Instant(0), rollupEndTime, ImmutableSet.of(mi))
                            .getStreams(ENTITY);

      // Get DataPoints and check them:
      // Regular gauges will have all data points
      // Weighted gauges have the first (non-overlapping) data point ignored
      // Counters are validated by the raw rollups using the simple counter tracker, so should be the same.
      for (ReadResult<MetricInfo> result : new ReadResult[] { streamResult, typeResult }) {
        DataPoint point = Iterables.getOnlyElement(result.getResults().get(mi));
        assertTrue(point instanceof RollupDataPointWrapper);

        // Set the correct number of points (should be 60), the correct time, and correct
        // average/sum/min/max based on values in the interval.
        Long numPts = 60l;
        // The first in-window write is at minute 1, so by default both the min and max timestamps
        // are there, because all values in the hour are equal.
        Instant expectedMinTime = startTime.plus(Duration.standardMinutes(1));
        Instant expectedMaxTime = startTime.plus(Duration.standardMinutes(1));
        double expectedValue = 0.0;
        double expectedSum = 0.0;

        // Weighted metrics drop their first point because nothing precedes minute 1, so the count
        // falls to 59 and both timestamps move to minute 2.
        if (mi == WEIGHTED_GAUGE_METRIC || mi == WEIGHTED_GAUGE_COUNTER) {
          numPts = numPts - 1;
          expectedMinTime = expectedMinTime.plus(Duration.standardMinutes(1));
          expectedMaxTime = expectedMaxTime.plus(Duration.standardMinutes(1));
          if (mi == WEIGHTED_GAUGE_COUNTER) {
            // The counter rises by 1 each minute, giving a rate of 1/60 per second. The 59 kept
            // points sum to 59/60 and their deltas total the 59.0 counter delta asserted below.
            expectedValue = 1 / 60.0;
            assertEquals(expectedValue, ((RollupDataPointWrapper) point).getSampleValue(), 0.001);
            expectedSum = expectedValue * numPts;
          }
        }

        checkRollupResults(((RollupDataPointWrapper) point).getAvro(),
            numPts.longValue(),
            expectedValue,
            expectedMaxTime.getMillis(),
            expectedValue,
            expectedMinTime.getMillis(),
            expectedValue,
            0.0,
            expectedSum,
            (mi == WEIGHTED_GAUGE_COUNTER) ? 59.0 : null);
      }

    }

    // Rolls up the second hour, minutes 61..120.
    rollupManager.runRollup(null, hourlyRollupTables, startTime.plus(Duration.standardHours(2)), false);
    Instant rollupStartTime = rollupEndTime;
    rollupEndTime = rollupEndTime.plus(Duration.standardHours(1));

    // The second hour has now been rolled up
    assertEquals(rollupEndTime, hourlyRollupTables.streamRollupTable.getLastRollupTime());

    // All values are 1.0 in the second hour, so min and max are both first seen one minute into
    // it.
    long expectedMinMaxTimeMs = rollupStartTime.plus(Duration.standardMinutes(1)).getMillis();
    for (MetricInfo mi : new MetricInfo[] { GAUGE_METRIC, WEIGHTED_GAUGE_METRIC }) {
      // Check that the results were written properly

      ReadResult<MetricInfo> streamResult =
          hourlyRollupTables.streamRollupTable
                            .read(ENTITY, new Instant(0), rollupEndTime, ImmutableSet.of(mi))
                            .getStreams(ENTITY);

      ReadResult<MetricInfo> typeResult =
          hourlyRollupTables.typeRollupTable
                            .read(ImmutableList.of(ENTITY), new Instant(0), rollupEndTime, ImmutableSet.of(mi))
                            .getStreams(ENTITY);

      for (ReadResult<MetricInfo> result : new ReadResult[] { streamResult, typeResult }) {
        List<DataPoint> points = result.getResults().get(mi);
        assertEquals(2, points.size());
        DataPoint point = points.get(1); // Get the second data point -- second hour of data has all value of 1, so max == min == mean
        assertTrue(point instanceof RollupDataPointWrapper);
        // The weighted gauge now also counts 60, because the minute-60 point of the first hour
        // comes before minute 61 and keeps it.
        checkRollupResults(((RollupDataPointWrapper) point).getAvro(),
            60l, // count
            1.0,    // max
            expectedMinMaxTimeMs,
            1.0,    // min
            expectedMinMaxTimeMs,
            1.0,  // mean
            0.0,          // 2nd mmt
            60.0,  // sum
            null);
      }
    }

    // The third hour has no data; last rollup time still moves forward, but no point is added.
    rollupManager.runRollup(null, hourlyRollupTables, startTime.plus(Duration.standardHours(3)), false);
    rollupEndTime = rollupEndTime.plus(Duration.standardHours(1));

    // The third hour has been rolled up too
    assertEquals(rollupEndTime, hourlyRollupTables.streamRollupTable.getLastRollupTime());

    // The third hour has no data, so there should still be only two points
    for (MetricInfo mi : new MetricInfo[] { GAUGE_METRIC, WEIGHTED_GAUGE_METRIC }) {
      // Check that the results were written properly

      ReadResult<MetricInfo> streamResult =
          hourlyRollupTables.streamRollupTable
                            .read(ENTITY, new Instant(0), rollupEndTime, ImmutableSet.of(mi))
                            .getStreams(ENTITY);

      ReadResult<MetricInfo> typeResult =
          hourlyRollupTables.typeRollupTable
                            .read(ImmutableList.of(ENTITY), new Instant(0), rollupEndTime, ImmutableSet.of(mi))
                            .getStreams(ENTITY);

      for (ReadResult<MetricInfo> result : new ReadResult[] { streamResult, typeResult }) {
        List<DataPoint> points = result.getResults().get(mi);
        assertEquals(2, points.size());
      }
    }
  }

  // Verifies rollup calculations over raw gauge data points.
  @Test
  public void testRawGaugeDataRollupCalculations() {
    // Gauge rollups use plain statistics. For 1,2,3,4 the mean is 2.5, the sum is 10 and the
    // second moment is 2.25+0.25+0.25+2.25 = 5; for 1..5 it is 4+1+0+1+4 = 10.
    checkRawGaugeDataRollupResults(
        1, 1, 1, 1,      // values
        4L,            // expectedCount
        1.0,           // expectedMax
        1.0,           // expectedMin
        1.0,           // expectedMean
        0.0,           // expectedSecondMoment
        4.0);          // expectedSum
    checkRawGaugeDataRollupResults(
        1, 1, 1, 1, 1,   // values
        5L,            // expectedCount
        1.0,           // expectedMax
        1.0,           // expectedMin
        1.0,           // expectedMean
        0.0,           // expectedSecondMoment
        5.0);          // expectedSum
    // For these uneven series only count, max and min are checked; the null arguments skip mean,
    // second moment and sum.
    checkRawGaugeDataRollupResults(
            1, 3, 2, 1, 1, // values
            5L,            // expectedCount
            3.0,           // expectedMax
            1.0,           // expectedMin
            null,          // expectedMean
            null,          // expectedSecondMoment
            null);         // expectedSum
    checkRawGaugeDataRollupResults(
            1, 3, 2, 1, 2,   // values
            5L,              // expectedCount
            3.0,             // expectedMax
            1.0,             // expectedMin
            null,            // expectedMean
            null,            // expectedSecondMoment
            null);           // expectedSum
    checkRawGaugeDataRollupResults(
        1, 2, 3, 4,    // values
        4L,            // expectedCount
        4.0,           // expectedMax
        1.0,           // expectedMin
        2.5,           // expectedMean
        5.0,           // expectedSecondMoment
        10.0);         // expectedSum
    checkRawGaugeDataRollupResults(
            1, 2, 3, 4, 5,  // values
            5L,          // expectedCount
            5.0,         // expectedMax
            1.0,         // expectedMin
            3.0,         // expectedMean
            10.0,        // expectedSecondMoment
            15.0);       // expectedSum
  }

  // Verifies that rollups of raw counter data points produce the expected
  // counter deltas, including with a negative delta and with a gap between
  // data points.
  @Test
  public void testRawCounterDataRollupCalculations() {
    // Each counter point carries a value, a delta and a duration; a delta of 60 over one minute is
    // a rate of 1.0 per second.
    Instant instant = new Instant(1);
    Duration delta = Duration.standardMinutes(1);
    List<DataPoint> dataPoints = Lists.newArrayList(
        new RawCounterDataPointResult(instant, 60.0, 60.0, delta),
        new RawCounterDataPointResult(instant.plus(delta.getMillis()), 120.0, 60.0, delta),
        new RawCounterDataPointResult(instant.plus(delta.getMillis() * 2), 180.0, 60.0, delta),
        new RawCounterDataPointResult(instant.plus(delta.getMillis() * 3), 240.0, 60.0, delta));
    MetricInfo metric = MetricSchema.getCurrentSchema().getMetricInfo(MetricEnum.SWAP_OUT);
    // Four steady points give count 4, rate 1.0 for max, min and mean, sum 4 and counter delta
    // 4*60 = 240. The min and max timestamps are those of the first point, instant 1.
    RollupDataPoint rollup = LDBTimeSeriesRollupManager.calculateRawDataRollup(dataPoints, metric);

    checkRollupResults(
        rollup,
        4L,            // expectedCount
        1.0,           // expectedMax
        1L,             // expectedMaxTimestamp
        1.0,           // expectedMin
        1L,             // expectedMinTimestamp
        1.0,           // expectedMean
        0.0,           // expectedSecondMoment
        4.0,           // expectedSum
        240.0);        // counterDelta

    // The second point drops from 60 to 0, a delta of -60. The assertions expect it to be left
    // out: count 3, delta 180.
    dataPoints = Lists.newArrayList(new RawCounterDataPointResult(instant, 60.0, 60.0, delta),
        new RawCounterDataPointResult(instant.plus(delta.getMillis()), 0.0, -60.0, delta),
        new RawCounterDataPointResult(instant.plus(delta.getMillis() * 2), 60.0, 60.0, delta),
        new RawCounterDataPointResult(instant.plus(delta.getMillis() * 3), 120.0, 60.0, delta));
    rollup = LDBTimeSeriesRollupManager.calculateRawDataRollup(dataPoints, metric);

    checkRollupResults(
        rollup,
        3L,            // expectedCount
        1.0,           // expectedMax
        1L,             // expectedMaxTimestamp
        1.0,           // expectedMin
        1L,             // expectedMinTimestamp
        1.0,           // expectedMean
        0.0,           // expectedSecondMoment
        3.0,           // expectedSum
        180.0);        // counterDelta

    // The third data point follows a gap and covers three minutes of time.
    dataPoints =
        Lists.newArrayList(new RawCounterDataPointResult(instant, 60.0, 60.0, delta),
        new RawCounterDataPointResult(instant.plus(delta.getMillis()), 120.0, 60.0, delta),
        new RawCounterDataPointResult(instant.plus(delta.getMillis() * 4), 180.0, 60.0, new Duration(delta.getMillis() * 3)),
        new RawCounterDataPointResult(instant.plus(delta.getMillis() * 5), 240.0, 60.0, delta));
    // The third point spans three minutes after a gap. The assertions expect it to be left out
    // too: count 3, delta 180, with max and min staying at 1.0.
    rollup = LDBTimeSeriesRollupManager.calculateRawDataRollup(dataPoints, metric);

    checkRollupResults(
        rollup,
        3L,            // expectedCount
        1.0,           // expectedMax
        1L,             // expectedMaxTimestamp
        1.0,           // expectedMin
        1L,             // expectedMinTimestamp
        1.0,           // expectedMean
        0.0,           // expectedSecondMoment
        3.0,           // expectedSum
        180.0);        // counterDelta
  }

  // Verifies rollup calculations over raw weighted gauge data points.
  @Test
  public void testRawWeightedGaugeDataRollupCalculations() {
    // Each value is weighted by the matching counter delta, and the count is the sum of the
    // weights. With all weights 1, the values 0,1,1,2 give mean 1, sum 4 and second moment 1+0+0+1
    // = 2.
    checkRawWeightedGaugeDataRollupResults(
            0, 1, 1, 2,          // values
            1, 1, 1, 1,
            4L,                  // expectedCount
            2.0,                 // expectedMax
            0.0,                 // expectedMin
            1.0,                 // expectedMean
            2.0,                 // expectedSecondMoment
            4.0);                // expectedSum
    // Weights 2,1,4,2 give count 9 and sum 2+2+0+8 = 12, so the mean is 4/3. The second moment is
    // 2*(1/9) + 4/9 + 4*(16/9) + 2*(64/9) = 198/9 = 22.
    checkRawWeightedGaugeDataRollupResults(
            1, 2, 0, 4,          // values
            2, 1, 4, 2,
            9L,                  // expectedCount
            4.0,                 // expectedMax
            0.0,                 // expectedMin
            4.0/3.0,             // expectedMean
            22.0,                // expectedSecondMoment
            12.0);              // expectedSum
    // Adding value 18 with weight 1 gives count 10, sum 30 and mean 3. The second moment is 2*4 +
    // 1 + 4*9 + 2*1 + 225 = 272.
    checkRawWeightedGaugeDataRollupResults(
            1, 2, 0, 4, 18,      // values
            2, 1, 4, 2, 1,
            10L,                 // expectedCount
            18.0,                // expectedMax
            0.0,                 // expectedMin
            3.0,                 // expectedMean
            272.0,               // expectedSecondMoment
            30.0);              // expectedSum
    // All weights zero must give zero for every statistic instead of NaN from dividing by a zero
    // count.
    checkRawWeightedGaugeDataRollupResults(
            0, 0, 0, 0, 0,       // values
            0, 0, 0, 0, 0,
            0L,                  // expectedCount
            0.0,                 // expectedMax
            0.0,                 // expectedMin
            0.0,                 // expectedMean
            0.0,                 // expectedSecondMoment
            0.0);                // expectedSum
  }

  /**
   * Timestamps 1..4 are used only to order the points; the min and max timestamps are passed as
   * null and not checked.
   */
  void checkRawGaugeDataRollupResults(
      double v1, double v2, double v3, double v4,
      Long expectedCount,
      Double expectedMax,
      Double expectedMin,
      Double expectedMean,
      Double expectedSecondMoment,
      Double expectedSum) {
    List<DataPoint> dataPoints = Lists.newArrayList(
        new DataPointImpl(new Instant(1), v1),
        new DataPointImpl(new Instant(2), v2),
        new DataPointImpl(new Instant(3), v3),
        new DataPointImpl(new Instant(4), v4));
    // Every gauge helper uses the same schema metric, so calculateRawDataRollup applies plain
    // gauge statistics to these values.
    MetricInfo metric = MetricSchema.getCurrentSchema().getMetricInfo(MetricEnum.ACTIVE_USERS);
    RollupDataPoint rollup = LDBTimeSeriesRollupManager.calculateRawDataRollup(dataPoints, metric);
    checkRollupResults(rollup, expectedCount, expectedMax, null,
                       expectedMin, null,
                       expectedMean, expectedSecondMoment,
                       expectedSum, null);
  }

  void checkRawGaugeDataRollupResults(
      double v1, double v2, double v3, double v4, double v5,
      Long expectedCount,
      Double expectedMax,
      Double expectedMin,
      Double expectedMean,
      Double expectedSecondMoment,
      Double expectedSum) {
    List<DataPoint> dataPoints = Lists.newArrayList(
        new DataPointImpl(new Instant(1), v1),
        new DataPointImpl(new Instant(2), v2),
        new DataPointImpl(new Instant(3), v3),
        new DataPointImpl(new Instant(4), v4),
        new DataPointImpl(new Instant(5), v5));
    MetricInfo metric = MetricSchema.getCurrentSchema().getMetricInfo(MetricEnum.ACTIVE_USERS);
    RollupDataPoint rollup = LDBTimeSeriesRollupManager.calculateRawDataRollup(dataPoints, metric);
    checkRollupResults(rollup, expectedCount, expectedMax, null,
                       expectedMin, null,
                       expectedMean, expectedSecondMoment,
                       expectedSum, null);
  }

  /**
   * Each counter point has value and delta both set to c with a 1 ms duration, so the weight for
   * each gauge point is exactly c.
   */
  void checkRawWeightedGaugeDataRollupResults(
      double v1, double v2, double v3, double v4,
      double c1, double c2, double c3, double c4,
      Long expectedCount,
      Double expectedMax,
      Double expectedMin,
      Double expectedMean,
      Double expectedSecondMoment,
      Double expectedSum) {
    List<DataPoint> dataPoints = Lists.newArrayList(
        new DataPointImpl(new Instant(1), v1),
        new DataPointImpl(new Instant(2), v2),
        new DataPointImpl(new Instant(3), v3),
        new DataPointImpl(new Instant(4), v4));
    List<DataPoint> counterPoints = Lists.newArrayList(
        RawDataPointResult.createCounter(new Instant(1), c1, c1, Duration.millis(1)),
        RawDataPointResult.createCounter(new Instant(2), c2, c2, Duration.millis(1)),
        RawDataPointResult.createCounter(new Instant(3), c3, c3, Duration.millis(1)),
        RawDataPointResult.createCounter(new Instant(4), c4, c4, Duration.millis(1)));
    RollupDataPoint rollup =
        LDBTimeSeriesRollupManager.calculateWeightedRawDataRollup(dataPoints, counterPoints);
    checkRollupResults(rollup, expectedCount, expectedMax, null,
                       expectedMin, null, expectedMean, expectedSecondMoment, expectedSum, null);
  }

  void checkRawWeightedGaugeDataRollupResults(
      double v1, double v2, double v3, double v4, double v5,
      double c1, double c2, double c3, double c4, double c5,
      Long expectedCount,
      Double expectedMax,
      Double expectedMin,
      Double expectedMean,
      Double expectedSecondMoment,
      Double expectedSum) {
    List<DataPoint> dataPoints = Lists.newArrayList(
        new DataPointImpl(new Instant(1), v1),
        new DataPointImpl(new Instant(2), v2),
        new DataPointImpl(new Instant(3), v3),
        new DataPointImpl(new Instant(4), v4),
        new DataPointImpl(new Instant(5), v5));
    List<DataPoint> counterPoints = Lists.newArrayList(
        RawDataPointResult.createCounter(new Instant(1), c1, c1, Duration.millis(1)),
        RawDataPointResult.createCounter(new Instant(2), c2, c2, Duration.millis(1)),
        RawDataPointResult.createCounter(new Instant(3), c3, c3, Duration.millis(1)),
        RawDataPointResult.createCounter(new Instant(4), c4, c4, Duration.millis(1)),
        RawDataPointResult.createCounter(new Instant(5), c5, c5, Duration.millis(1)));
    RollupDataPoint rollup =
        LDBTimeSeriesRollupManager.calculateWeightedRawDataRollup(dataPoints, counterPoints);
    checkRollupResults(rollup, expectedCount, expectedMax, null,
                       expectedMin, null, expectedMean, expectedSecondMoment, expectedSum, null);
  }

  /**
   * A null expectation skips that field, except the counter delta, where null means the rollup's
   * counter delta must itself be null.
   */
  protected void checkRollupResults(RollupDataPoint rollup,
                                          Long expectedCount,
                                          Double expectedMax,
                                          Long expectedMaxTimestampMs,
                                          Double expectedMin,
                                          Long expectedMinTimestampMs,
                                          Double expectedMean,
                                          Double expectedSecondMoment,
                                          Double expectedSum,
                                          Double expectedCounterDelta) {

    if (expectedCount != null) {
      assertEquals(expectedCount, rollup.getCount());
    }
    if (expectedMax != null) {
      assertFuzzyEquals(expectedMax, rollup.getMax());
    }
    if (expectedMaxTimestampMs != null) {
      assertEquals(expectedMaxTimestampMs, rollup.getMaxTimestampMs());
    }
    if (expectedMin != null) {
      assertFuzzyEquals(expectedMin, rollup.getMin());
    }
    if (expectedMinTimestampMs != null) {
      assertEquals(expectedMinTimestampMs, rollup.getMinTimestampMs());
    }
    if (expectedMean != null) {
      assertFuzzyEquals(expectedMean, rollup.getMean());
    }
    if (expectedSecondMoment != null) {
      assertFuzzyEquals(expectedSecondMoment, rollup.getSecondMoment());
    }
    if (expectedSum != null) {
      assertFuzzyEquals(expectedSum, rollup.getSum());
    }
    if (expectedCounterDelta == null) {
      assertNull(rollup.getCounterDelta());
    } else {
      assertFuzzyEquals(expectedCounterDelta, rollup.getCounterDelta());
    }
  }

  /**
   * Unboxes both sides into doubles and compares within TOLERANCE.
   */
  static void assertFuzzyEquals(double expected, double actual) {
    Assert.assertEquals(expected, actual, TOLERANCE);
  }

  // Induce an error in rolling up a subset of the metrics (through corrupted MetricInfo) and
  // verify that the entity's last rollup time is still advanced.
  @Test
  public void testErrorHandlingForRollup() {

    // Saved before the change so the finally block can put it back for the other tests.
    String originalWeightingMetric = WEIGHTED_GAUGE_METRIC.getWeightingMetricName();

    try {
      // Induce this error...
      WEIGHTED_GAUGE_METRIC.weightingMetric = "garbage";
      Instant startTime = tenMinutelyRollupTables.streamRollupTable.getLastRollupTime();

      // Write two hours of data after the start time
      for (int i = 1; i <= 120; i++) {
        // Minutes 1..60 get 0 and minutes 61..120 get 1, as in testRawDataRollup.
        int metricVal = (i - 1) / 60;
        ldbStore.write(
          ENTITY,
          startTime.plus(Duration.standardMinutes(i)),
          ImmutableMap.<MetricInfo, Double>of(GAUGE_METRIC, Double.valueOf(metricVal),
            WEIGHTED_GAUGE_METRIC, Double.valueOf(metricVal),
            WEIGHTED_GAUGE_COUNTER, Double.valueOf(i)));
      }

      // Only the first ten-minute window is rolled up, which covers the points at minutes 1
      // through 10.
      Instant rollupEndTime = startTime.plus(Duration.standardMinutes(10L));
      rollupManager.runRollup(null, tenMinutelyRollupTables, rollupEndTime, false);

      // Check that no results were written for the weighted gauge, despite the rollup being committed
      ReadResult<MetricInfo> result =
          tenMinutelyRollupTables.streamRollupTable
            .read(
              ImmutableList.of(ENTITY),
              new Instant(0),
              rollupEndTime,
              ImmutableSet.of(GAUGE_METRIC, WEIGHTED_GAUGE_METRIC, WEIGHTED_GAUGE_COUNTER))
            .getStreams(ENTITY);

      // All three requested metrics appear as keys, even the one whose list is empty.
      assertEquals(3, result.getResults().size());
      // Non-weighted gauge should rollup correctly
      assertEquals(1, result.getResults().get(GAUGE_METRIC).size());

      // Weighted gauge should not rollup because it breaks itself (but weighted counter does)
      assertEquals(0, result.getResults().get(WEIGHTED_GAUGE_METRIC).size());
      // The counter rolls up on its own, so it still gets its one point even though the gauge it
      // weights failed.
      assertEquals(1, result.getResults().get(WEIGHTED_GAUGE_COUNTER).size());

      // Ensure that despite the error, the rollup system still moves on to the next time period!
      assertEquals(rollupEndTime, tenMinutelyRollupTables.streamRollupTable.getLastRollupTime());
    } finally {
      // Restores the shared MetricInfo even when an assertion fails, because the @BeforeClass
      // instances are reused by every later test.
      WEIGHTED_GAUGE_METRIC.weightingMetric = originalWeightingMetric;
    }
  }
}
