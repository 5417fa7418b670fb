/*
 * JUnit tests that run DbTimeSeriesStore against a database with time-partitioned tables. Each
 * test first creates partitions through TsEntityManager, writes points through the store, then
 * checks the results in one of two ways: row counts and timestamps via native SQL on a partition
 * table, or values read back through the store. Partition names always come from the store's own
 * PartitionLookup, so the helpers, the writes and the assertions agree on which table holds which
 * instant. Every test returns early when DbType reports that the database cannot partition, and
 * otherwise resets tables both before its work and after it.
 */
package com.wellerix.cmon.tstore.db;

import com.wellerix.cmon.FirehoseEntityManagerUtils;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.enterprise.dbpartition.PartitionLookup;
import com.wellerix.enterprise.dbpartition.PartitionLookupException;
import com.wellerix.enterprise.dbutil.DatabaseManager;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestPartitionedDbTimeSeriesStore {

  /**
   * Created fresh before each test; every helper opens its own TsEntityManager or EntityManager
   * from it and runs its own transaction.
   */
  private EntityManagerFactory emf;

  @Before
  public void createEmf() {
    emf = FirehoseEntityManagerUtils.setupPersistence();
  }

  @After
  public void cleanupPartitions() {
    DbType dbType = DbType.getDatabaseType(emf);
    // Mirrors the guard at the top of each test, which skips all work on databases that cannot
    // partition.
    if (DbType.canHandlePartitioning(dbType)) {
      FirehoseEntityManagerUtils.resetTables(emf);
    }
  }

  /**
   * Adds one periodic partition per instant, named by the lookup for the given class at that
   * instant, with an empty index-column list. Each partition gets its own begin/commit.
   */
  private void createPartitionsForTimestamps(Class<?> clazz, PartitionLookup<Class<?>, String> partitionLookup,
                                             Instant... instants)
      throws PartitionLookupException {
    for (Instant instant : instants) {
      // A new TsEntityManager is used per partition and is closed in the finally block even when
      // begin, add or commit throws.
      TsEntityManager tsem = new TsEntityManager(emf);
      try {
        tsem.begin();
        tsem.addPeriodicPartition(
            clazz,
            Collections.emptyList(),
            partitionLookup.getPartition(clazz, instant), instant);
        tsem.commit();
      } finally {
        tsem.close();
      }
    }
  }

  /**
   * Always targets DbLongLivedPoint and asks the lookup for every partition name covering start to
   * end. Each name is then added with start as its instant argument.
   */
  private void createPartitionsForTimeRange(PartitionLookup<Class<?>, String> partitionLookup,
                                            Instant start, Instant end)
      throws PartitionLookupException {
    Class<?> clazz = DbLongLivedPoint.class;

    // With the daily rollup, a range of birthday to birthday plus two days yields a name for each
    // day it touches.
    List<String> partitions = partitionLookup.getPartitionRange(clazz, start, end);
    for (String partition : partitions) {
      TsEntityManager tsem = new TsEntityManager(emf);
      try {
        tsem.begin();
        tsem.addPeriodicPartition(
            clazz,
            Collections.emptyList(),
            partition, start);
        tsem.commit();
      } finally {
        tsem.close();
      }
    }
  }

  /**
   * Creates a partition bounded by the two given instants rather than by a rollup period. The
   * index list holds two entries: one string naming three columns, and TS alone.
   */
  private void createExplicitPartition(String partitionName, Instant startTime, Instant endTime) {
    Class<?> clazz = DbLongLivedPoint.class;
    ImmutableList<String> indexCols = ImmutableList.of("SERIES_ID, METRIC_ID, TS", "TS");

    TsEntityManager tsem = new TsEntityManager(emf);
    try {
      tsem.begin();
      // Explicit time-range partition, which need not lie on a periodic boundary
      String tableName = DatabaseManager.classToTable(clazz);
      tsem.addPartition(tableName, indexCols, partitionName, endTime, startTime,
          PartitionDesignator.PartitionType.EXPLICIT_TIMERANGE);
      tsem.commit();
    } finally {
      tsem.close();
    }
  }

  /**
   * The DAILY rollup makes the lookup map each calendar day to its own partition; the assertions
   * on counts per partition and the dated names in testFilterUnavailable rely on that.
   */
  private DbTimeSeriesStore createTimeSeriesStore() {
    return DbTimeSeriesStore.create(emf, PartitionDesignator.PartitionRollup.DAILY);
  }

  /**
   * Checks the row count, but compares only the first row's TS against the expected millis.
   * Callers therefore pass a partition whose rows all share one timestamp. TS is read through
   * Number because the native query's column type depends on the driver.
   */
  public void verifyDataInPartition(String tableName, int numResults, final Instant timestamp) {
    EntityManager em = emf.createEntityManager();
    try {
      em.getTransaction().begin();
      List<Object> results = em.createNativeQuery("SELECT TS FROM " + tableName).getResultList();
      Assert.assertEquals(numResults, results.size());
      Assert.assertEquals(timestamp.getMillis(), ((Number)results.get(0)).longValue());
      em.getTransaction().commit();
    } finally {
      em.close();
    }
  }

  /**
   * Every row's TS must be one of the given instants. The check does not require every instant in
   * the set to appear.
   */
  public void verifyDataInPartition(String tableName, int numResults, final Set<Instant> timestamps) {
    EntityManager em = emf.createEntityManager();
    try {
      em.getTransaction().begin();
      List<Object> results = em.createNativeQuery("SELECT TS FROM " + tableName).getResultList();
      Assert.assertEquals(numResults, results.size());

      for (Object result : results) {
        Instant timestamp = new Instant(((Number) result).longValue());
        Assert.assertTrue(timestamps.contains(timestamp));
      }
      em.getTransaction().commit();
    } finally {
      em.close();
    }
  }

  @Test
  public void testTimeSeriesWrite() throws PartitionLookupException {
    DbType dbType = DbType.getDatabaseType(emf);
    if (!DbType.canHandlePartitioning(dbType)) {
      return;
    }
    // Reset here as well as in @After, so the counts below see only this test's rows.
    FirehoseEntityManagerUtils.resetTables(emf);

    DbTimeSeriesStore s = createTimeSeriesStore();
    PartitionLookup<Class<?>, String> partitionLookup = s.getPartitionLookup();
    TimeSeriesMetadataStore.TimeSeriesEntity id = s.createTimeSeriesEntity(
        MonitoringTypes.NAMENODE_ENTITY_TYPE,
        "roleZ",
        ImmutableMap.of("host", "hostX", "roleType", "NAMENODE", "serviceType", "HDFS")
    );

    // Built from a DateTime in the default time zone at midnight, so the day boundary of the
    // partition depends on that zone.
    Instant birthday = new Instant(new DateTime(1982, 1, 1, 0, 0, 0, 0));
    Instant afterBirthday = birthday.plus(Duration.standardDays(2));
    // Partitions are created for the whole two-day span before any write.
    createPartitionsForTimeRange(partitionLookup, birthday, afterBirthday);

    EnumMap<DummyMetrics, Double> vals = Maps.newEnumMap(DummyMetrics.class);
    vals.put(DummyMetrics.A, 0.1);
    vals.put(DummyMetrics.B, 0.2);
    vals.put(DummyMetrics.C, 0.3);
    s.write(id, birthday, vals);
    s.write(id, afterBirthday, vals);

    Class<?> clazz = DbLongLivedPoint.class;
    // Three metrics written once at birthday give 3 rows in its partition. afterBirthday is two
    // days later, so it lands in a separate daily partition with its own 3 rows.
    verifyDataInPartition(partitionLookup.getPartition(clazz, birthday), 3, birthday);
    verifyDataInPartition(partitionLookup.getPartition(clazz, afterBirthday), 3, afterBirthday);
  }

  @Test
  public void testTimeSeriesWriteWithExplicitInitialPartitions() throws PartitionLookupException {
    DbType dbType = DbType.getDatabaseType(emf);
    if (!DbType.canHandlePartitioning(dbType)) {
      return;
    }
    FirehoseEntityManagerUtils.resetTables(emf);

    Instant birthday = new Instant(new DateTime(1982, 1, 1, 0, 0, 0, 0));
    int delta = 42;
    String initialPartitionName = "EXPLICIT_PARTITION_1";
    // The explicit partition spans birthday minus 42 minutes to birthday plus 42 minutes.
    createExplicitPartition(initialPartitionName,
        birthday.minus(Duration.standardMinutes(delta)),
        birthday.plus(Duration.standardMinutes(delta)));

    DbTimeSeriesStore s = createTimeSeriesStore();

    PartitionLookup<Class<?>, String> partitionLookup = s.getPartitionLookup();
    TimeSeriesMetadataStore.TimeSeriesEntity id = s.createTimeSeriesEntity(
        MonitoringTypes.NAMENODE_ENTITY_TYPE,
        "roleZ",
        ImmutableMap.of("host", "hostX", "roleType", "NAMENODE", "serviceType", "HDFS")
    );

    Instant afterDelta = birthday.plus(Duration.standardMinutes(delta));
    // Plus 42 minutes minus 1 ms sits just inside the explicit partition's end. afterDelta sits
    // exactly on that end.
    Instant stillInInitialPartition = birthday.plus(Duration.standardMinutes(delta).minus(1));
    // This also creates the periodic partition for birthday's day, yet the assertions below expect
    // the rows at birthday in the explicit partition.
    createPartitionsForTimeRange(partitionLookup, birthday, afterDelta);

    EnumMap<DummyMetrics, Double> vals = Maps.newEnumMap(DummyMetrics.class);
    vals.put(DummyMetrics.A, 0.1);
    vals.put(DummyMetrics.B, 0.2);
    vals.put(DummyMetrics.C, 0.3);
    s.write(id, birthday, vals);
    s.write(id, stillInInitialPartition, vals);
    s.write(id, afterDelta, vals);

    Class<?> clazz = DbLongLivedPoint.class;
    // Two writes of three metrics inside the explicit range give 6 rows. afterDelta, on the end
    // boundary, is expected in the periodic partition with 3 rows, so the explicit end is treated
    // as exclusive.
    verifyDataInPartition(initialPartitionName, 6, ImmutableSet.of(birthday, stillInInitialPartition));
    verifyDataInPartition(partitionLookup.getPartition(clazz, afterDelta), 3, afterDelta);
  }

  @Test
  public void testTimeSeriesBulkWrite() throws PartitionLookupException {
    DbType dbType = DbType.getDatabaseType(emf);
    if (!DbType.canHandlePartitioning(dbType)) {
      return;
    }
    FirehoseEntityManagerUtils.resetTables(emf);

    DbTimeSeriesStore s = createTimeSeriesStore();

    PartitionLookup<Class<?>, String> partitionLookup = s.getPartitionLookup();
    List<TimeSeriesDataStore.WriteEntry<DummyMetrics>> bulkVals = Lists.newArrayList();

    Instant when = new Instant(new DateTime(1982, 1, 1, 0, 0, 0, 0));
    Instant tmrw = new Instant(new DateTime(1982, 1, 2, 5, 0, 0, 0));
    Instant dayAfterTmrw = new Instant(new DateTime(1982, 1, 3, 5, 0, 0, 0));
    // The second and third instants fall at 05:00 on Jan 2 and Jan 3, so each instant has its own
    // daily partition.
    createPartitionsForTimestamps(DbLongLivedPoint.class, partitionLookup, when, tmrw, dayAfterTmrw);

    int whenCount = 0;
    int tmrwCount = 0;
    int dayAfterTmrwCount = 0;
    for (int nGroups = 0; nGroups < 500; nGroups += 1) {
      Instant t;

      // nGroups modulo 3 picks the day. Remainder 0 occurs 167 times (0..498), remainder 1 occurs
      // 167 times and remainder 2 occurs 166 times. Adding 3 rows per group gives expected counts
      // of 501, 501 and 498.
      if (nGroups % 3 == 0) {
        t = when;
        whenCount += 3;
      } else if (nGroups % 3 == 1) {
        t = tmrw;
        tmrwCount += 3;
      } else {
        t = dayAfterTmrw;
        dayAfterTmrwCount += 3;
      }

      // The role name varies per group, so each entry has its own series and no two entries share
      // a series and timestamp.
      TimeSeriesMetadataStore.TimeSeriesEntity id = s.createTimeSeriesEntity(
          MonitoringTypes.NAMENODE_ENTITY_TYPE,
          "roleZ_" + nGroups,
          ImmutableMap.of("host", "hostX", "roleType", "NAMENODE", "serviceType", "HDFS")
      );

      EnumMap<DummyMetrics, Double> vals = Maps.newEnumMap(DummyMetrics.class);
      vals.put(DummyMetrics.A, 0.1);
      vals.put(DummyMetrics.B, 0.2);
      vals.put(DummyMetrics.C, 0.3);
      bulkVals.add(new TimeSeriesDataStore.WriteEntry<DummyMetrics>(id, t, vals));
    }
    s.writeBulk(bulkVals);

    Class<?> clazz = DbLongLivedPoint.class;
    verifyDataInPartition(partitionLookup.getPartition(clazz, when), whenCount, when);
    verifyDataInPartition(partitionLookup.getPartition(clazz, tmrw), tmrwCount, tmrw);
    verifyDataInPartition(partitionLookup.getPartition(clazz, dayAfterTmrw), dayAfterTmrwCount, dayAfterTmrw);
  }

  @Test
  public void testTimeSeriesRead() throws PartitionLookupException {
    DbType dbType = DbType.getDatabaseType(emf);
    if (!DbType.canHandlePartitioning(dbType)) {
      return;
    }
    FirehoseEntityManagerUtils.resetTables(emf);

    DbTimeSeriesStore s = createTimeSeriesStore();
    PartitionLookup<Class<?>, String> partitionLookup = s.getPartitionLookup();

    TimeSeriesMetadataStore.TimeSeriesEntity id1 = s.createTimeSeriesEntity(
        MonitoringTypes.NAMENODE_ENTITY_TYPE,
        "roleA",
        ImmutableMap.of("host", "hostX", "roleType", "NAMENODE", "serviceType", "HDFS")
    );

    TimeSeriesMetadataStore.TimeSeriesEntity id2 = s.createTimeSeriesEntity(
        MonitoringTypes.NAMENODE_ENTITY_TYPE,
        "roleB",
        ImmutableMap.of("host", "hostX", "roleType", "NAMENODE", "serviceType", "HDFS")
    );

    TimeSeriesMetadataStore.TimeSeriesEntity id3 = s.createTimeSeriesEntity(
        MonitoringTypes.NAMENODE_ENTITY_TYPE,
        "roleC",
        ImmutableMap.of("host", "hostX", "roleType", "NAMENODE", "serviceType", "HDFS")
    );

    Instant birthday = new Instant(new DateTime(1982, 1, 1, 1, 0, 0, 0));
    final int POINTS = 10;
    // Partitions cover twelve days past birthday, so both the writes and the wider reads below
    // fall inside created partitions.
    createPartitionsForTimeRange(partitionLookup, birthday, birthday.plus(Duration.standardDays(POINTS+2)));
    Instant ts = birthday;
    for (int i = 0; i < POINTS; i += 1) {
      ts = ts.plus(Duration.standardDays(1));  // happens, then becomes the new birthday

      EnumMap<DummyMetrics, Double> vals = Maps.newEnumMap(DummyMetrics.class);

      // The values carry i, so a returned point can be matched to its step: at i = 1, B is 0.2 + 1
      // = 1.2.
      vals.put(DummyMetrics.A, 0.1 + i);
      vals.put(DummyMetrics.B, 0.2 + i);

      if (i % 2 == 0) {
        vals.put(DummyMetrics.C, 0.3 + i);
      }

      s.write(id1, ts, vals);

      if (i % 2 == 0) {
        s.write(id3, ts, vals);
      }
    }

    Class<?> clazz = DbLongLivedPoint.class;
    // Day 1 is i = 0, where id1 and id3 each write A, B and C, giving 6 rows. Day 2 is i = 1, with
    // only id1's A and B, giving 2 rows.
    verifyDataInPartition(partitionLookup.getPartition(clazz, birthday.plus(Duration.standardDays(1))),
        6, birthday.plus(Duration.standardDays(1)));
    verifyDataInPartition(partitionLookup.getPartition(clazz, birthday.plus(Duration.standardDays(2))),
        2, birthday.plus(Duration.standardDays(2)));

    Set<DummyMetrics> BandC = ImmutableSet.of(DummyMetrics.B, DummyMetrics.C);
    // before the series begins
    Assert.assertTrue("Should have no results from before relevant period",
      s.read(id1, birthday, birthday, BandC).getResults().get(DummyMetrics.B).isEmpty());
    Map<TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<DummyMetrics>> readMultipleIds =
        s.read(Arrays.asList(id1, id2, id3), birthday.minus(Duration.standardDays(3)), birthday.minus(Duration.standardDays(2)), BandC);
    Assert.assertEquals(readMultipleIds.get(id1).getResults().get(DummyMetrics.B).size(), 0);

    readMultipleIds = s.read(Arrays.asList(id1, id2, id3), birthday.minus(Duration.standardDays(3)), birthday, BandC);
    // A range ending exactly at birthday still holds no point.
    Assert.assertEquals(readMultipleIds.get(id1).getResults().get(DummyMetrics.B).size(), 0);

    readMultipleIds = s.read(Arrays.asList(id1, id2, id3), birthday.minus(Duration.standardDays(3)), birthday.plus(Duration.standardDays(1)), BandC);
    // Extending the end to birthday plus 1 day returns the first point, so the read's end bound is
    // inclusive.
    Assert.assertEquals(readMultipleIds.get(id1).getResults().get(DummyMetrics.B).size(), 1);

    // birthday is 01:00, so plus 24h (Jan 2 01:00) and plus 25h (Jan 2 02:00) fall on the same day
    // and thus in the same daily partition.
    Assert.assertEquals(partitionLookup.getPartition(clazz, birthday.plus(Duration.standardHours(24))),
        partitionLookup.getPartition(clazz, birthday.plus(Duration.standardHours(25))));

    // The 22h to 25h range crosses midnight into Jan 2 and contains the single point at plus 24h.
    readMultipleIds = s.read(Arrays.asList(id1, id2, id3),
        birthday.plus(Duration.standardHours(22)), birthday.plus(Duration.standardHours(25)), BandC);
    Assert.assertEquals(readMultipleIds.get(id1).getResults().get(DummyMetrics.B).size(), 1);

    // after the series already ended, plus some extra
    readMultipleIds = s.read(Arrays.asList(id1, id2, id3), birthday, birthday.plus(Duration.standardDays(12)), BandC);
    // All ten steps carry B, while C exists only on the five even steps. id3 was written only on
    // even steps, so it has 5 of each.
    Assert.assertEquals(readMultipleIds.get(id1).getResults().get(DummyMetrics.B).size(), 10);
    Assert.assertEquals(readMultipleIds.get(id1).getResults().get(DummyMetrics.C).size(), 5);
    Assert.assertTrue(readMultipleIds.get(id2).getResults().get(DummyMetrics.B).isEmpty());
    Assert.assertEquals(readMultipleIds.get(id3).getResults().get(DummyMetrics.B).size(), 5);
    Assert.assertEquals(readMultipleIds.get(id3).getResults().get(DummyMetrics.C).size(), 5);

    Map<DummyMetrics, List<TimeSeriesDataStore.DataPoint>> fullReadOfBAndC =
        s.read(id1, birthday, birthday.plus(Duration.standardDays(12)), BandC).getResults();

    // check contents
    Assert.assertEquals("Two metrics are in play", 2, fullReadOfBAndC.size());
    Assert.assertEquals(10, fullReadOfBAndC.get(DummyMetrics.B).size());
    Assert.assertEquals(5, fullReadOfBAndC.get(DummyMetrics.C).size());

    // check that the data is actually correct....
    Assert.assertEquals("Timestamp should be second step", birthday.plus(Duration.standardDays(2)), Iterables.get(fullReadOfBAndC.get(DummyMetrics.B), 1).getTimestamp());
    Assert.assertEquals("B value check", 1.2, Iterables.get(fullReadOfBAndC.get(DummyMetrics.B), 1).getValue(), 0.01);
  }

  @Test
  public void testSummarization() throws PartitionLookupException {
    DbType dbType = DbType.getDatabaseType(emf);
    if (!DbType.canHandlePartitioning(dbType)) {
      return;
    }
    FirehoseEntityManagerUtils.resetTables(emf);

    DbTimeSeriesStore s = createTimeSeriesStore();
    PartitionLookup<Class<?>, String> partitionLookup = s.getPartitionLookup();
    TimeSeriesMetadataStore.TimeSeriesEntity id = s.createTimeSeriesEntity(
        MonitoringTypes.NAMENODE_ENTITY_TYPE,
        "roleX",
        ImmutableMap.of("host", "hostX", "roleType", "NAMENODE", "serviceType", "HDFS")
    );
    Class<?> clazz = DbLongLivedPointHourly.class;
    final int POINTS = 10;

    Instant birthday = new Instant(new DateTime(1982, 1, 1, 1, 0, 0, 0));
    // A partition at birthday, plus one per midpoint in the loop below.
    createPartitionsForTimestamps(clazz, partitionLookup, birthday);
    Instant ts = birthday;

    List<TimeSeriesDataStore.SummarizedWriteEntry> summarizedPoints = Lists.newArrayList();
    Instant forTest = null;
    for (int i = 0; i < POINTS; i += 1) {
      ts = ts.plus(Duration.standardDays(1));  // happens, then becomes the new birthday
      Instant end = ts.plus(Duration.standardDays(3));
      // Entry i starts at birthday plus i+1 days, ends three days later and carries value i for
      // metric A.
      summarizedPoints.add(new TimeSeriesDataStore.SummarizedWriteEntry(
          id, ts, end, DummyMetrics.A.id, i, i, i
      ));
      // The midpoint is start plus 1.5 days, giving birthday plus 2.5, 3.5 ... 11.5 days across
      // the loop. forTest keeps the last, 11.5 days.
      Instant midpoint = ts.plus(new Duration(ts, end).getMillis() / 2);
      createPartitionsForTimestamps(clazz, partitionLookup,  midpoint);
      forTest = midpoint;
    }
    // Given the store's lookup so it resolves the same partition names used above.
    TsEntityManager tsem = new TsEntityManager(emf, partitionLookup);

    try {
      tsem.begin();
      tsem.insertSummarizedData(DbLongLivedPointHourly.class, summarizedPoints);
      tsem.commit();
    } finally {
      tsem.close();
    }
    // Exactly one row is expected in the last midpoint's partition, with TS equal to that
    // midpoint, so each summarized row is stored at its midpoint.
    verifyDataInPartition(partitionLookup.getPartition(clazz, forTest), 1, forTest);

    Map<DummyMetrics, List<TimeSeriesDataStore.DataPoint>> result =
        s.read(id, birthday.plus(Duration.standardDays(3)), birthday.plus(Duration.standardDays(6)),
            Sets.newHashSet(DummyMetrics.A)).getResults();
    // Midpoints at 3.5, 4.5 and 5.5 days lie between plus 3 and plus 6 days. The one at 2.5 is
    // before the window and 6.5 is after it, giving 3.
    Assert.assertEquals(3, result.get(DummyMetrics.A).size());
  }

  @Test
  public void testFilterUnavailable() throws PartitionLookupException {
    DbType dbType = DbType.getDatabaseType(emf);
    if (!DbType.canHandlePartitioning(dbType)) {
      return;
    }
    FirehoseEntityManagerUtils.resetTables(emf);

    DbTimeSeriesStore s = createTimeSeriesStore();
    PartitionLookup<Class<?>, String> partitionLookup = s.getPartitionLookup();

    Class<?> clazz = DbLongLivedPoint.class;
    Instant birthday = new Instant(new DateTime(1982, 1, 1, 1, 0, 0, 0));

    createPartitionsForTimestamps(clazz, partitionLookup, birthday, birthday.plus(Duration.standardDays(1)));

    TsEntityManager tsem = new TsEntityManager(emf, partitionLookup);
    try {

      tsem.begin();
      List<String> partitions = tsem.filterUnavailablePartitions(clazz, Lists.newArrayList("CMON_LL_DP"));
      // Results are compared as sets, so the order returned by filterUnavailablePartitions is not
      // asserted.
      Assert.assertEquals(
          Sets.newHashSet("CMON_LL_DP"), Sets.newHashSet(partitions));

      partitions = tsem.filterUnavailablePartitions(clazz, Lists.newArrayList("NON_EXISTENT"));
      Assert.assertEquals(Sets.newHashSet(), Sets.newHashSet(partitions));

      // A missing name mixed with an existing one drops only the missing name.
      partitions = tsem.filterUnavailablePartitions(clazz, Lists.newArrayList("NON_EXISTENT", "CMON_LL_DP_1982_01_01"));
      Assert.assertEquals(
          Sets.newHashSet("CMON_LL_DP_1982_01_01"), Sets.newHashSet(partitions));

      partitions = tsem.filterUnavailablePartitions(clazz,
          Lists.newArrayList("CMON_LL_DP_1982_01_02", "CMON_LL_DP_1982_01_01"));
      Assert.assertEquals(
          Sets.newHashSet("CMON_LL_DP_1982_01_02", "CMON_LL_DP_1982_01_01"), Sets.newHashSet(partitions));

      tsem.commit();

    } finally {
      tsem.close();
    }
  }

  @Test
  public void testGetRawDataPointIterator() throws PartitionLookupException, IOException {
    DbType dbType = DbType.getDatabaseType(emf);
    if (!DbType.canHandlePartitioning(dbType)) {
      return;
    }
    FirehoseEntityManagerUtils.resetTables(emf);

    final int BATCH_SIZE = 29;
    final int NUM_TSIDS = 5;
    final int NUM_POINTS = 50;

    DbTimeSeriesStore s = createTimeSeriesStore();
    Instant birthday = new Instant(new DateTime(1982, 1, 1, 0, 0, 0, 0));
    createPartitionsForTimestamps(DbLongLivedPoint.class, s.getPartitionLookup(), birthday);
    EnumMap<DummyMetrics, Double> vals = Maps.newEnumMap(DummyMetrics.class);
    vals.put(DummyMetrics.A, 0.1);
    vals.put(DummyMetrics.B, 0.2);
    vals.put(DummyMetrics.C, 0.3);
    int numPointsWritten = 0;
    for (int tsidIdx = 0; tsidIdx < NUM_TSIDS; ++tsidIdx) {
      TimeSeriesMetadataStore.TimeSeriesEntity tsid = s.createTimeSeriesEntity(
        MonitoringTypes.NAMENODE_ENTITY_TYPE,
        "role" + tsidIdx,
        ImmutableMap.of("host", "hostX", "roleType", "NAMENODE", "serviceType", "HDFS")
      );
      for (int timeIdx = 0; timeIdx < NUM_POINTS; ++timeIdx) {
        // Offsets of 0 to 49 ms keep every point in birthday's daily partition, and each series
        // has distinct timestamps.
        s.write(tsid, birthday.plus(timeIdx), vals);
        numPointsWritten += vals.size();
      }
    }
    String partition = s.getPartitionLookup().getPartition(DbLongLivedPoint.class, birthday);

    Set<SqlDbRawDataPointWrapper> pointsRead = Sets.newHashSetWithExpectedSize(numPointsWritten);
    // 750 is not a multiple of 29 (25 full batches of 29 plus one batch of 25), so the iterator
    // must also return a final partial batch.
    SqlDbRawDataPointIterator iterator = s.getRawDataPointIterator(partition, BATCH_SIZE);
    try {
      while (iterator.hasNext()) {
        pointsRead.add(iterator.next());
      }
    } finally {
      // Closed in finally so the iterator is released even if hasNext or next throws.
      iterator.close();
    }
    // Collecting into a set means both a missing point and a point returned twice would lower the
    // count below 750.
    Assert.assertEquals(numPointsWritten, pointsRead.size());
  }
}
