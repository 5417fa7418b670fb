/*
 * Integration tests for the MR usage summary of the tree nozzle DAO. Helpers persist jobs through
 * activityAndAttemptStore with chosen metrics, string attributes and start and end instants. Each
 * test then opens a TreeEntityManager and builds an AvroMRUsageRequest grouped by the USER metric
 * with monthly aggregation. It checks the summed durations, job counts, failure counts and byte
 * and CPU fields of the returned records. Each test creates partitions for the days its jobs fall
 * on before persisting them, and both are skipped on databases that cannot handle partitioning.
 */
package com.wellerix.cmon.tree.db;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageRecord;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageRequest;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroMetricSelector;
import com.wellerix.cmon.firehose.nozzle.SelectorType;
import com.wellerix.cmon.firehose.nozzle.TimeAggregation;
import com.wellerix.cmon.tree.BaseActivityTreeTest;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.collect.Maps;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

/**
 * Tests access to the tree nozzle DAO.
 */
public class TestTreeNozzleDao extends BaseActivityTreeTest {

    /**
     * Suffix for job names made by addActivityWithMRUsageReportFields. Being static, it is shared
     * by every call, so the three calls in testMrUsageReportFields get job1, job2 and job3 and
     * each persisted job under service mr has a distinct name.
     */
    private static int jobId = 1;

  /**
   * Add some activities for tests
   *
   * @param mrServiceName service name
   * @param now start time
   */
  public void addSomeActivities(String mrServiceName, Instant now) {
    // End instant three minutes after the start; each job persisted with it lasts 180 seconds, the
    // unit every duration assertion is built from.
    Instant then = now.plus(Duration.standardMinutes(3));

    // Job names are prefixed with the service name so the same helper can run for mr1 and mr2
    // without clashing names.
    String job1 = mrServiceName + "job1";
    String job2 = mrServiceName + "job2";
    String job3 = mrServiceName + "job3";
    String job4 = mrServiceName + "oozie_workflow_1";
    String job5 = mrServiceName + "hive_1";
    String job6 = mrServiceName + "pig_1";
    String job7 = mrServiceName + "streaming_job1";

    // These two maps are reused for all seven jobs and cleared before each new set of entries, so
    // that values put for one job, such as MAPS_FAILED for job2, are not passed again with the
    // next.
    Map<MetricEnum, MetricValueForDb<Double>> metrics = Maps.newHashMap();
    Map<MetricEnum, MetricValueForDb<String>> strAttrs = Maps.newHashMap();

    // job1 gets TOTAL_LAUNCHED_MAPS of 2 and no MAPS_FAILED, so it adds nothing to any failed-map
    // total.
    metrics.put(MetricEnum.TOTAL_LAUNCHED_MAPS, makeMvForDb(MetricEnum.TOTAL_LAUNCHED_MAPS, 2.0));
    strAttrs.put(MetricEnum.USER, makeMvForDb(MetricEnum.USER, "foo"));

    // job1 will be a success
    activityAndAttemptStore.persistJob(null, job1, mrServiceName, MetricSchema.ActivityType.MR, now, null, null, null,
        now, metrics, strAttrs);

    metrics.clear();
    strAttrs.clear();
    metrics.put(MetricEnum.TOTAL_LAUNCHED_MAPS, makeMvForDb(MetricEnum.TOTAL_LAUNCHED_MAPS, 2.0));
    // This MAPS_FAILED of 1 is the only failed-map value this helper stores, so it yields a
    // failedMaps total of 2 over both services and 1 when the query is scoped to one service.
    metrics.put(MetricEnum.MAPS_FAILED, makeMvForDb(MetricEnum.MAPS_FAILED, 1.0));
    strAttrs.put(MetricEnum.USER, makeMvForDb(MetricEnum.USER, "foo"));

    // job2 will be a failure
    activityAndAttemptStore.persistJob(null, job2, mrServiceName, MetricSchema.ActivityType.MR, now, then, null, null,
        now, metrics, strAttrs);

    // job3 starts and ends one day before job2. The summary test's second query ends twelve hours
    // before startTime, so it sees only job3 from each service: 2 jobs, 2 x 180 = 360 seconds and
    // no failed maps.
    metrics.clear();
    strAttrs.clear();
    metrics.put(MetricEnum.TOTAL_LAUNCHED_MAPS, makeMvForDb(MetricEnum.TOTAL_LAUNCHED_MAPS, 2.0));
    strAttrs.put(MetricEnum.USER, makeMvForDb(MetricEnum.USER, "foo"));

    // job3 is a success for another day (not within the 'now' timeframe)
    activityAndAttemptStore.persistJob(null, job3, mrServiceName, MetricSchema.ActivityType.MR, now.minus(Duration.standardDays(1)),
        then.minus(Duration.standardDays(1)), null, null, now, metrics, strAttrs);

    // The OOZIE, PIG and HIVE entries below carry only the USER attribute and no numeric metrics.
    // They fall on the same earlier day as job3, yet they are not among the jobs counted by
    // testMrUsageSummary.
    metrics.clear();
    strAttrs.clear();
    strAttrs.put(MetricEnum.USER, makeMvForDb(MetricEnum.USER, "foo"));

    activityAndAttemptStore.persistJob(null, job4, mrServiceName, MetricSchema.ActivityType.OOZIE, now.minus(Duration.standardDays(1)),
        then.minus(Duration.standardDays(1)), null, null, now, metrics, strAttrs);

    metrics.clear();
    strAttrs.clear();
    strAttrs.put(MetricEnum.USER, makeMvForDb(MetricEnum.USER, "foo"));

    activityAndAttemptStore.persistJob(null, job5, mrServiceName, MetricSchema.ActivityType.PIG, now.minus(Duration.standardDays(1)),
        then.minus(Duration.standardDays(1)), null, null, now, metrics, strAttrs);

    metrics.clear();
    strAttrs.clear();
    strAttrs.put(MetricEnum.USER, makeMvForDb(MetricEnum.USER, "foo"));

    activityAndAttemptStore.persistJob(null, job6, mrServiceName, MetricSchema.ActivityType.HIVE, now.minus(Duration.standardDays(1)),
        then.minus(Duration.standardDays(1)), null, null, now, metrics, strAttrs);


    // job7 is a STREAMING activity over the same three minutes as job2. Like job2 and job3 it is
    // counted in the summaries, giving three counted jobs and 3 x 180 = 540 seconds per service.
    metrics.clear();
    strAttrs.clear();
    metrics.put(MetricEnum.TOTAL_LAUNCHED_MAPS, makeMvForDb(MetricEnum.TOTAL_LAUNCHED_MAPS, 2.0));
    strAttrs.put(MetricEnum.USER, makeMvForDb(MetricEnum.USER, "foo"));


    activityAndAttemptStore.persistJob(null, job7, mrServiceName, MetricSchema.ActivityType.STREAMING, now, then,
        null, null, now, metrics, strAttrs);
  }

  /**
   * Based on {@link #addSomeActivities(String, org.joda.time.Instant)}
   */
  public void addActivityWithMRUsageReportFields(String mrServiceName, String user, String userGroup,
                                                 Instant now) {
    Instant then = now.plus(Duration.standardMinutes(3));

    String job = mrServiceName + "job" + jobId++;

    Map<MetricEnum, MetricValueForDb<Double>> metrics = Maps.newHashMap();
    Map<MetricEnum, MetricValueForDb<String>> strAttrs = Maps.newHashMap();

    // Task counts are two launched maps and one launched reduce, plus one failed of each; the
    // summary reports totalTasks as 5, matching 2 + 1 + 1 + 1.
    metrics.put(MetricEnum.TOTAL_LAUNCHED_MAPS, makeMvForDb(MetricEnum.TOTAL_LAUNCHED_MAPS, 2.0));
    metrics.put(MetricEnum.TOTAL_LAUNCHED_REDUCES, makeMvForDb(MetricEnum.TOTAL_LAUNCHED_REDUCES, 1.0));
    metrics.put(MetricEnum.MAPS_FAILED, makeMvForDb(MetricEnum.MAPS_FAILED, 1.0));
    metrics.put(MetricEnum.REDUCES_FAILED, makeMvForDb(MetricEnum.REDUCES_FAILED, 1.0));
    // The byte and CPU values all differ, so testMrUsageReportFields can tell which record field
    // each metric lands in. For example, DISK_READ 1200 comes back as localBytesRead and
    // TOTAL_CPU_USER 60140 as cpuMilliseconds.
    metrics.put(MetricEnum.MAP_INPUT_BYTES, makeMvForDb(MetricEnum.MAP_INPUT_BYTES, 1500.0));
    metrics.put(MetricEnum.MAP_OUTPUT_BYTES, makeMvForDb(MetricEnum.MAP_OUTPUT_BYTES, 1000.0));
    metrics.put(MetricEnum.HDFS_READ, makeMvForDb(MetricEnum.HDFS_READ, 14500.0));
    metrics.put(MetricEnum.HDFS_WRITE, makeMvForDb(MetricEnum.HDFS_WRITE, 500.0));
    metrics.put(MetricEnum.DISK_READ, makeMvForDb(MetricEnum.DISK_READ, 1200.0));
    metrics.put(MetricEnum.DISK_WRITE, makeMvForDb(MetricEnum.DISK_WRITE, 5025000.0));
    metrics.put(MetricEnum.DATA_LOCAL_MAPS, makeMvForDb(MetricEnum.DATA_LOCAL_MAPS, 2.0));
    metrics.put(MetricEnum.RACK_LOCAL_MAPS, makeMvForDb(MetricEnum.RACK_LOCAL_MAPS, 0.0));
    metrics.put(MetricEnum.TOTAL_CPU_USER, makeMvForDb(MetricEnum.TOTAL_CPU_USER, 60140.0));
    // 15 GiB
    metrics.put(MetricEnum.MEM_RSS, makeMvForDb(MetricEnum.MEM_RSS, 16106127360.0));

    // user and userGroup are stored as given, including empty or null; the checking test maps null
    // to an empty string when comparing.
    strAttrs.put(MetricEnum.USER, makeMvForDb(MetricEnum.USER, user));
    strAttrs.put(MetricEnum.GROUP, makeMvForDb(MetricEnum.GROUP, userGroup));

    activityAndAttemptStore.persistJob(null, job, mrServiceName, MetricSchema.ActivityType.MR, now, then,
        null, null, now, metrics, strAttrs);
  }

  /**
   * Seeds two services on a date one year back, then checks four summaries: the whole range, a
   * range ending before startTime, and each service alone.
   */
  @Test
  public void testMrUsageSummary() {
      DbType dbType = DbType.getDatabaseType(emf);
      // assumeTrue marks the test as skipped, not failed, when the database type cannot handle
      // partitioning.
      assumeTrue(DbType.canHandlePartitioning(dbType));

    Calendar aDate = Calendar.getInstance();
    // Sets the date to day 15 of the same month one year back, keeping the current time of day.
    // Day 15 keeps startTime and the day before it in one calendar month, so MONTHLY aggregation
    // folds every counted job into a single record.
    aDate.set(aDate.get(Calendar.YEAR) - 1, aDate.get(Calendar.MONTH), 15);
    Instant startTime = new Instant(aDate.getTimeInMillis());
    // Partitions for startTime and the previous day cover both days that addSomeActivities writes
    // jobs on.
    createPartitionsForTime(startTime);
    createPartitionsForTime(startTime.minus(Duration.standardDays(1)));

    // generate some metrics for two different MR services
    addSomeActivities("mr1", startTime);
    addSomeActivities("mr2", startTime);

    // One manager serves all four queries; it is closed in the finally block even when an
    // assertion fails.
    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);
    tem.beginForRollbackAndReadonly();
    try {

      AvroMetricSelector groupByMetric = new AvroMetricSelector();
      // Groups by USER with selector NONE; every job has USER foo, so together with the single
      // month each query returns one record.
      groupByMetric.setMetricId(MetricEnum.USER.getUniqueMetricId());
      groupByMetric.setSelector(SelectorType.NONE);

      AvroMRUsageRequest request = new AvroMRUsageRequest();
      request.setGroupByMetric(groupByMetric);
      request.setTimeAggregation(TimeAggregation.MONTHLY);
      // The range opens 60 days before startTime and closes at the current time, enclosing both
      // job days.
      request.setStartTime(startTime.minus(Duration.standardDays(60)).getMillis());
      request.setEndTime((new Instant()).getMillis());

      AvroMRUsageSummarization res = tem.getTreeNozzleDao().getMRUsageSummary(request);
      List<AvroMRUsageRecord> resultData = res.getMruRecords();
      assertEquals(1, resultData.size());

      // full response is available
      for (AvroMRUsageRecord record : resultData) {
        assertFalse(record.getTimeGroupBy().toString().equals(""));
        // Six jobs count: job2, job3 and job7 from each of the two services. job1 has no end time
        // and is left out, so the sum implies 180 seconds for each job (6 x 180 = 1080), and
        // durations are reported in seconds.
        assertEquals(1080, record.getDuration().longValue());
        // The 2 comes from job2 of each service; failed reduces are 0 because no REDUCES_FAILED is
        // stored by addSomeActivities.
        assertEquals(2, record.getFailedMaps().longValue());
        assertEquals(0, record.getFailedReduces().longValue());
        assertEquals(6, record.getJobCount().longValue());
        assertTrue("foo".equals(record.getGroupBy().toString()));
      }

      // range that should display 2 jobs
      request.setEndTime(startTime.minus(Duration.standardHours(12)).getMillis());
      // With the end now twelve hours before startTime, everything on startTime's day drops out
      // and only the day-earlier jobs remain.
      res = tem.getTreeNozzleDao().getMRUsageSummary(request);
      resultData = res.getMruRecords();
      assertEquals(1, resultData.size());

      // full response is available
      for (AvroMRUsageRecord record : resultData) {
        assertFalse(record.getTimeGroupBy().toString().equals(""));
        assertEquals(360, record.getDuration().longValue());
        assertEquals(0, record.getFailedMaps().longValue());
        assertEquals(0, record.getFailedReduces().longValue());
        assertEquals(2, record.getJobCount().longValue());
        assertTrue("foo".equals(record.getGroupBy().toString()));
      }

      // tests for scoping by mr service name
      request.setMrServiceName("mr1");
      // Resets the end to the current time after the narrower query; the start, 60 days before
      // startTime, is still in place.
      request.setEndTime((new Instant()).getMillis());
      res = tem.getTreeNozzleDao().getMRUsageSummary(request);
      resultData = res.getMruRecords();
      assertEquals(1, resultData.size());

      // full response is available
      for (AvroMRUsageRecord record : resultData) {
        assertFalse(record.getTimeGroupBy().toString().equals(""));
        // Scoped to mr1, job2, job3 and job7 give 3 x 180 = 540 seconds, and job2 contributes the
        // one failed map.
        assertEquals(540, record.getDuration().longValue());
        assertEquals(1, record.getFailedMaps().longValue());
        assertEquals(0, record.getFailedReduces().longValue());
        assertEquals(3, record.getJobCount().longValue());
        assertTrue("foo".equals(record.getGroupBy().toString()));
      }

      // Same request with only the service name changed; mr2 was seeded with the same data as mr1,
      // so the expected values match.
      request.setMrServiceName("mr2");
      res = tem.getTreeNozzleDao().getMRUsageSummary(request);
      resultData = res.getMruRecords();
      assertEquals(1, resultData.size());

      // we get full response back
      for (AvroMRUsageRecord record : resultData) {
        assertFalse(record.getTimeGroupBy().toString().equals(""));
        assertEquals(540, record.getDuration().longValue());
        assertEquals(1, record.getFailedMaps().longValue());
        assertEquals(0, record.getFailedReduces().longValue());
        assertEquals(3, record.getJobCount().longValue());
        assertTrue("foo".equals(record.getGroupBy().toString()));
      }
    } finally {
      tem.close();
    }
  }

  /**
   * Runs the same check with group fooGroup, an empty group and a null group, each call adding its
   * own job at a fresh instant.
   */
  @Test
  public void testMrUsageReportFields() {
    DbType dbType = DbType.getDatabaseType(emf);
    assumeTrue(DbType.canHandlePartitioning(dbType));
    testMrUsageReportFields("mr", "foo", "fooGroup", new Instant());
    testMrUsageReportFields("mr", "foo", "", new Instant());
    testMrUsageReportFields("mr", "foo", null, new Instant());
  }

  /**
   * Persists one job at now, then queries from now to the current time for the given service. It
   * expects that single job back, with each report field mapped from the metric put in
   * addActivityWithMRUsageReportFields.
   */
  private void testMrUsageReportFields(String serviceName, String user, String userGroup, Instant now) {
    createPartitionsForTime(now);

    // fill in some data
    addActivityWithMRUsageReportFields(serviceName, user, userGroup, now);
    // A null user or group is expected back as an empty string; the callers above pass null only
    // for the group.
    String expectedUser = user == null ? "" : user;
    String expectedUserGroup = userGroup == null ? "" : userGroup;

    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);
    tem.beginForRollbackAndReadonly();
    try {

      AvroMetricSelector groupByMetric = new AvroMetricSelector();
      groupByMetric.setMetricId(MetricEnum.USER.getUniqueMetricId());
      groupByMetric.setSelector(SelectorType.NONE);

      AvroMRUsageRequest request = new AvroMRUsageRequest();
      request.setGroupByMetric(groupByMetric);
      request.setTimeAggregation(TimeAggregation.MONTHLY);
      // The single-job assertions rely on the range starting at this call's now, because jobs left
      // by earlier calls started before it.
      request.setStartTime(now.getMillis());
      request.setEndTime((new Instant()).getMillis());
      request.setMrServiceName(serviceName);

      AvroMRUsageSummarization res = tem.getTreeNozzleDao().getMRUsageSummary(request);
      List<AvroMRUsageRecord> resultData = res.getMruRecords();
      assertEquals(1, resultData.size());

      for (AvroMRUsageRecord record : resultData) {
        // 180 is the three minutes between now and then, in seconds; failed maps, failed reduces
        // and job count are each 1 from the single job.
        assertEquals(180, record.getDuration().longValue());
        assertEquals(1, record.getFailedMaps().longValue());
        assertEquals(1, record.getFailedReduces().longValue());
        assertEquals(1, record.getJobCount().longValue());

        // new columns for report-app
        assertEquals(5, record.getTotalTasks().longValue());
        assertEquals(2, record.getTotalMaps().longValue());
        assertEquals(1, record.getFailedMaps().longValue());
        assertEquals(1, record.getTotalReduces().longValue());
        assertEquals(1, record.getFailedReduces().longValue());

        assertEquals(1500, record.getMapInputBytes().longValue());
        assertEquals(1000, record.getMapOutputBytes().longValue());
        assertEquals(14500, record.getHdfsBytesRead().longValue());
        assertEquals(500, record.getHdfsBytesWritten().longValue());
        assertEquals(1200, record.getLocalBytesRead().longValue());

        assertEquals(2, record.getDataLocalMaps().longValue());
        assertEquals(0, record.getRackLocalMaps().longValue());

        assertEquals(5025000, record.getLocalBytesWritten().longValue());
        assertEquals(60140, record.getCpuMilliseconds().longValue());
        assertEquals(16106127360L, record.getPhysicalMemoryBytes().longValue());


        // groupBy holds the USER value because the request groups by USER, while getGroup returns
        // the GROUP attribute.
        assertTrue(expectedUser.equals(record.getGroupBy().toString()));
        assertTrue(expectedUserGroup.equals(record.getGroup().toString()));
      }

    } finally {
      tem.close();
    }
  }
}
