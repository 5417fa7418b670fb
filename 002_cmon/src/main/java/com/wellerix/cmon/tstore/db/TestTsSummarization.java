package com.wellerix.cmon.tstore.db;

import static com.wellerix.cmon.FirehoseEntityManagerUtils.createHourlyPartitions;
import static com.wellerix.cmon.tstore.db.TsEntityManager.MAX_DURATION_FOR_UNSUMMARIZED_DATA;
import static com.wellerix.enterprise.dbpartition.EntityManagerUtils.getPartitionRollup;
import static com.wellerix.enterprise.dbpartition.PartitionDesignator.PartitionRollup.DAILY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmon.FirehoseEntityManagerUtils;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.cmon.tstore.CachingTimeSeriesStoreImpl;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.dbpartition.EntityManagerUtils;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.enterprise.dbpartition.PartitionDesignator.PartitionRollup;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Test that summarization works, and also test the creation/destruction of the
 * {@link TsSummarizationService}
 */
public class TestTsSummarization {
  private EntityManagerFactory emf;
  private PartitionRollup partitionRollup;

  @Before
  public void createEmf() {
    emf = FirehoseEntityManagerUtils.setupPersistence();
    partitionRollup = getPartitionRollup(emf, DAILY);
  }

  /**
   * Tables are only reset on databases that support partitioning, since only those get partitions
   * created by the tests.
   */
  @After
  public void cleanupPartitions() {
    DbType dbType = DbType.getDatabaseType(emf);
    if (DbType.canHandlePartitioning(dbType)) {
      EntityManagerUtils.resetTables(emf);
    }
  }

  /**
   * A non-positive interval falls back to 60 minutes so the cache can always be built; the service
   * itself still gets the raw interval, which is what testDisabledSummarizationService relies on.
   */
  private CachingTimeSeriesStoreImpl createCachingStore(long summarizationIntervalMs) {
    long effectiveSummarizationIntervalMs = summarizationIntervalMs > 0
        ? summarizationIntervalMs : TimeUnit.MINUTES.toMillis(60L);
    return new CachingTimeSeriesStoreImpl(
        DbTimeSeriesStore.create(emf, partitionRollup),
        60,
        effectiveSummarizationIntervalMs,
        32,
        360);
  }

  /**
   * Both the raw and hourly point classes are partitioned daily, matching the rollup that
   * createEmf reads for the store. The false argument and the interval go straight to
   * TsSummarizationService.create.
   */
  private TsSummarizationService<DbLongLivedPoint, DbLongLivedPointHourly> createService(
      CachingTimeSeriesStore cache, long summarizationIntervalMs) {
    Map<Class<?>, PartitionDesignator.PartitionRollup> classRollups =
        ImmutableMap.of(
            DbLongLivedPoint.class, DAILY,
            DbLongLivedPointHourly.class, DAILY);

    return TsSummarizationService.create(
        emf,
        DbLongLivedPoint.class,
        DbLongLivedPointHourly.class,
        false,
        summarizationIntervalMs,
        new PartitionDesignator(classRollups),
        cache);
  }

  /**
   * The first thing I want to test is an edge case.
   *
   * One question I have is what happens when there is no data? Will summarize
   * break? In this case, it shouldn't because tables will be empty, but its good
   * to just double check.
   */
  @Test
  public void testSummarizationNoData() {
    long summarizationIntervalMs = TimeUnit.MINUTES.toMillis(3L);
    TsSummarizationService<DbLongLivedPoint, DbLongLivedPointHourly> service =
        createService(createCachingStore(summarizationIntervalMs),
            summarizationIntervalMs);

    // With empty tables a forced summarization must leave both the last and the total summary
    // counts at zero.
    assertEquals(0, service.getLastSummaryCount());
    assertEquals(0, service.getTotalSummaryCount());
    service.forceSummarization();
    assertEquals(0, service.getLastSummaryCount());
    assertEquals(0, service.getTotalSummaryCount());
  }


  /**
   * Now, let's test the whole thing.
   */
  @Test
  public void testSummarization() throws InterruptedException {

    DbType dbType = DbType.getDatabaseType(emf);
    // Hourly partitions are created below, so on databases without partitioning this test returns
    // early and passes without checking anything.
    if (!DbType.canHandlePartitioning(dbType)) {
      // This test needs a database that supports partitioning.
      return;
    }

    long summarizationIntervalMs = TimeUnit.MINUTES.toMillis(3L);
    CachingTimeSeriesStoreImpl cache = createCachingStore(summarizationIntervalMs);
    TsSummarizationService<DbLongLivedPoint, DbLongLivedPointHourly> service =
        createService(cache, summarizationIntervalMs);

    TimeSeriesEntity id = cache.createTimeSeriesEntity(
        MonitoringTypes.NAMENODE_ENTITY_TYPE, "test",
        ImmutableMap.of("roleType", "NAMENODE", "serviceType", "HDFS"));

    final int POINTS = 10;
    Instant birthday = cache.getStartTime();
    DateTime birthdayDate = new DateTime(birthday);
    // Partitions one interval before, at and after the store start time are created so that points
    // written just after the start always land in an existing partition.
    createHourlyPartitions(emf, partitionRollup, ImmutableList.of(
        new Instant(birthdayDate.minus(partitionRollup.getInterval())),
        birthday,
        new Instant(birthdayDate.plus(partitionRollup.getInterval()))));

    Instant ts = birthday;
    // Point i is written at start + (i + 1) minutes with A = 0.1 + i and B = 0.2 + i. C is only
    // written for even i, so C ends up with 5 points while A and B get 10.
    for (int i = 0; i < POINTS; i++) {
      ts = ts.plus(Duration.standardMinutes(1));
      EnumMap<DummyMetrics, Double> vals = Maps.newEnumMap(DummyMetrics.class);
      vals.put(DummyMetrics.A, 0.1 + i);
      vals.put(DummyMetrics.B, 0.2 + i);
      if (i % 2 == 0) {
        vals.put(DummyMetrics.C, 0.3 + i);
      }
      cache.write(id, ts, vals);
    }

    // We just made 10 minutes of data. Read should read data directly from the database,
    // because the most recent summary was too long ago
    TimeSeriesDataStore.ReadResult<DummyMetrics> results = cache.read(id, birthday, birthday.plus(MAX_DURATION_FOR_UNSUMMARIZED_DATA), Sets.newHashSet(DummyMetrics.A));
    assertTrue(!results.getResults().get(DummyMetrics.A).isEmpty());

    // Each forced summarization must move the last summary time strictly forward, which is checked
    // after every call.
    Instant currentSummaryTime = service.getLastSummaryTime();
    service.forceSummarization();
    assertTrue(currentSummaryTime.isBefore(service.getLastSummaryTime()));

    // Now, we should have read everything from the cache, and maybe not have done
    // anything at all in the database.
    results = cache.read(id, birthday, birthday.plus(MAX_DURATION_FOR_UNSUMMARIZED_DATA), Sets.newHashSet(DummyMetrics.A));
    assertEquals(POINTS, results.getResults().get(DummyMetrics.A).size());
    assertTrue(currentSummaryTime.isBefore(service.getLastSummaryTime()));

    currentSummaryTime = service.getLastSummaryTime();

    service.forceSummarization();

    // We should have averages now, and the two most recent time series values
    results = cache.read(id, birthday, birthday.plus(MAX_DURATION_FOR_UNSUMMARIZED_DATA), Sets.newHashSet(DummyMetrics.A));
    // After the second summarization only two A points remain in the read window. The first one
    // has value 1.1 (i = 1) at start + 2 minutes.
    assertEquals(2, results.getResults().get(DummyMetrics.A).size());
    Map<DummyMetrics, List<DataPoint>> data = results.getResults();
    assertEquals(Double.valueOf(1.1), Double.valueOf(Iterables.get(data.get(DummyMetrics.A), 0).getValue()));
    assertEquals(birthday.plus(Duration.standardMinutes(2)),
        Iterables.get(data.get(DummyMetrics.A), 0).getTimestamp());
    assertTrue(currentSummaryTime.isBefore(service.getLastSummaryTime()));
  }

  /**
   * A very basic test of the start/stop functionality:
   * {@link TsSummarizationService#startService()} and
   * {@link TsSummarizationService#stopService()}
   */
  @Test
  public void testStartAndStop() throws EnterpriseServiceException, InterruptedException {
    long summarizationIntervalMs = TimeUnit.MINUTES.toMillis(3);
    TsSummarizationService<DbLongLivedPoint, DbLongLivedPointHourly> service = createService(
      createCachingStore(summarizationIntervalMs),
      summarizationIntervalMs);

    // waitTillUp blocks until the service reports itself running, so stopService is only called on
    // a started service.
    service.startService();
    service.waitTillUp();
    service.stopService();
  }

  /**
   * Test that the summarization service is not started if the summary interval
   * is not positive.
   */
  @Test
  public void testDisabledSummarizationService() throws EnterpriseServiceException,
      InterruptedException {
    // A zero or negative interval makes create return null instead of a service, so no
    // summarization service exists to start.
    TsSummarizationService<DbLongLivedPoint, DbLongLivedPointHourly> service =
        createService(createCachingStore(0L), 0L);
    assertNull(service);

    service = createService(createCachingStore(-1L), -1L);
    assertNull(service);
  }

}
