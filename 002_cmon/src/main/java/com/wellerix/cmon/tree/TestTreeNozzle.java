/*
 * Tests the nozzle's queries against jobs and attempts written to a store: activity listings with
 * filters, paging and sorting, attempt listings, single-record fetches, heat-map bins, per-host
 * counts within metric ranges, and similar-activity lookups. A one-time class setup builds two
 * services of twenty jobs each in an activity tree. It persists every job plus twenty attempts for
 * each service's first job, then builds the static nozzle that every test queries. Helper methods
 * build filters, sorts, selectors and ranges, and expand expected job or attempt names so
 * assertions can compare ordered id lists. Some tests persist further services or edge-case
 * entries of their own before querying.
 */
package com.wellerix.cmon.tree;

import static com.wellerix.cmon.firehose.CmonAvroUtil.mv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema.ActivityType;
import com.wellerix.cmon.MetricSchema.AttemptStatus;
import com.wellerix.cmon.MetricSchema.TaskType;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.firehose.CmonAvroUtil;
import com.wellerix.cmon.firehose.nozzle.AvroContextReport;
import com.wellerix.cmon.firehose.nozzle.AvroContextSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroHeatMapSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroMetric;
import com.wellerix.cmon.firehose.nozzle.AvroMetricRange;
import com.wellerix.cmon.firehose.nozzle.AvroMetricSelector;
import com.wellerix.cmon.firehose.nozzle.AvroTaskTrackerRange;
import com.wellerix.cmon.firehose.nozzle.CompareType;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.Filter;
import com.wellerix.cmon.firehose.nozzle.GetActivitiesRequest;
import com.wellerix.cmon.firehose.nozzle.GetAttemptByIdRequest;
import com.wellerix.cmon.firehose.nozzle.SelectorType;
import com.wellerix.cmon.firehose.nozzle.Sort;
import com.wellerix.cmon.firehose.nozzle.SortDirection;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;

import org.apache.avro.AvroRemoteException;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Uses emf, activityAndAttemptStore, minute, WHEN and createPartitionsForTime from the base test
 * class. Every expected count and ordering below is derived by tracing what generateJobsForService
 * writes.
 */
public class TestTreeNozzle extends BaseActivityTreeTest {
  /**
   * Numeric metric used for gauge filters and lookups: each job's first attempt reports 0.1 times
   * the job's loop index, and the twenty extra attempts of job 00 each report 13.
   */
  private static final MetricEnum GAUGE_METRIC = MetricEnum.MEM_RSS;
  /**
   * Built once in setupTwentyJobs and shared by every test in the class.
   */
  private static TreeNozzleImpl nozzle;

  /**
   * A null sort leaves ordering to the nozzle; the paging and per-service tests expect that
   * default to be ascending job id.
   */
  private static final Sort NO_SORTING = null;
  /**
   * Both services get the same job indices, so their ids differ only by the embedded service name,
   * e.g. job_mapreduce105 versus job_mapreduce205.
   */
  private static final String MAPREDUCE1_SERVICE_NAME = "mapreduce1";
  private static final String MAPREDUCE2_SERVICE_NAME = "mapreduce2";

  /**
   * Both services get jobs 00 to 19 with twenty attempts on job 00; the second service's submit
   * times are shifted 800 minutes later. The nozzle is constructed only after all of this data has
   * been persisted.
   */
  @BeforeClass
  public static void setupTwentyJobs() throws AvroRemoteException {
    final int NUM_JOBS = 20;
    final int NUM_ATTEMPTS = 20;
    ActivityMonitoringTree tree = new ActivityMonitoringTree();
    // First service with 20 activities and 20 attempts.
    generateJobsForService(NUM_JOBS, NUM_ATTEMPTS, tree, MAPREDUCE1_SERVICE_NAME,
                           0, 0);
    // Second service with 20 activities and 20 attempts.
    generateJobsForService(NUM_JOBS, NUM_ATTEMPTS, tree, MAPREDUCE2_SERVICE_NAME,
                           800, 0);
    nozzle = new TreeNozzleImpl(tree, emf, null, null, activityAndAttemptStore);
  }

  /**
   * Creates numJobs jobs for one service, with job indices starting at jobOffset and submit times
   * starting at minute submitTimeOffset. Per loop index i, which counts from zero regardless of
   * jobOffset: the mapper is mapper(i mod 10), a finish time at minute 2i is set only for i above
   * 10, a user is set only for even i, and status KILLED is set only for i equal 13. Only the job
   * at i 0 also gets numAttempts attempts, and those with index below 10 succeed.
   */
  private static void generateJobsForService(int numJobs,
                                             int numAttempts,
                                             ActivityMonitoringTree tree,
                                             String serviceName,
                                             int submitTimeOffset,
                                             int jobOffset) {
    for (int i = 0; i < numJobs; i++) {
      // Two-digit padding makes string order match numeric order for indices 0 to 99; i 3 with
      // jobOffset 20 gives index 23 and id job_<service>23.
      String jobIndex = String.format("%02d", i + jobOffset);
      String jobId = String.format("job_%s%s", serviceName, jobIndex);
      // The job is reached through one of its attempts, so the gauge value below is recorded on
      // that attempt while the job-level metrics go to the job itself.
      AttemptTreeData attempt = tree.getAttemptData(serviceName, jobId, "attempt" + i);
      JobTreeData job = attempt.getJobData();

      Instant now = new Instant();
      // Job 05's attempt reports 0.5, so the gauge filter below 0.25 later matches only jobs 00,
      // 01 and 02.
      attempt.receiveMetrics(now,
                             ImmutableList.of(CmonAvroUtil.mv(GAUGE_METRIC, .1 * i)));
      // Job metrics are received while holding the job's monitor, the same lock taken around job
      // updates in testGetSimilarActivites.
      synchronized (job) {
        job.receiveMetric(CmonAvroUtil.mv(MetricEnum.MAPPER, "mapper" + (i % 10)));
        // Submit time is minute i plus the offset, so in the first service jobs 10 onward satisfy
        // a cutoff of minute 10.
        job.receiveMetric(CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME,
            minute(i + submitTimeOffset)));
        // Only jobs 11 to 19 finish, each at minute 2i. For example, job 15 is submitted at minute
        // 15 and finishes at minute 30, so the finished jobs span 11 to 19 minutes and jobs 00 to
        // 10 have no finish time.
        if (i > 10) {
          job.receiveMetric(CmonAvroUtil.mv(MetricEnum.FINISH_TIME,
            minute(2 * i)));
        }
        // Every job gets NUM_DESIRED_MAPS; testQueryActivityWithNonLvmMetrics checks that it comes
        // back in each report.
        job.receiveMetric(CmonAvroUtil.mv(MetricEnum.NUM_DESIRED_MAPS, 1.0));
        // Only even loop indices get a user, leaving ten jobs per service without one. The user
        // string embeds the offset-adjusted index, while the parity test uses i.
        if (i % 2 == 0) {
          job.receiveMetric(CmonAvroUtil.mv(MetricEnum.USER,
                                            String.format("%s_u%s", serviceName, jobIndex)));
        }
        // Job 13 is the only job with an activity status, which is what the KILLED filter and the
        // status sort both rely on.
        if (i == 13) {
          job.receiveMetric(CmonAvroUtil.mvState(MetricEnum.ACTIVITY_STATUS, now,
                                                 ActivityStatus.KILLED.ordinal()));
        }
      }

      // Each job is persisted right after its metrics are set, before any of its attempts are
      // created.
      new Persisters(emf, null, activityAndAttemptStore).persistJobData(job);

      // Only the first job per call gets the detailed attempts; testAttempts, the heat-map tests
      // and the task-tracker tests all query job 00.
      if (i == 0) {
        for (int j = 0; j < numAttempts; j++) {
          // Attempt ids follow job_<service><index>attempt<j>, the format that attemptRangeList
          // and getAttemptId rebuild.
          AttemptTreeData attempt2 = tree.getAttemptData(serviceName, jobId,
            String.format("job_%s%sattempt%d", serviceName, jobIndex, j));
          // Attempt j gets CPU and input records both equal to j, host j mod 5, start at minute j,
          // and phase 0 only for j 0. Task type is REDUCE for j 0 and 10 and MAP otherwise, so job
          // 00 has 18 MAP attempts and host1 holds attempts 1, 6, 11 and 16.
          attempt2.receiveMetrics(now, Lists.newArrayList(
              CmonAvroUtil.mvState(MetricEnum.ATTEMPT_STATUS, now,
                  AttemptStatus.RUNNING.ordinal()),
              CmonAvroUtil.mv(GAUGE_METRIC, 13d),
              CmonAvroUtil.mvState(MetricEnum.PHASE, now, j == 0 ? 0 : 1),
              CmonAvroUtil.mv(MetricEnum.TOTAL_CPU_USER, j),
              CmonAvroUtil.mv(MetricEnum.MAP_INPUT_RECORDS, j),
              CmonAvroUtil.mv(MetricEnum.HOST, "host" + (j % 5)),
              CmonAvroUtil.mv(MetricEnum.START_TIME, minute(j)),
              CmonAvroUtil.mvState(MetricEnum.TASK_TYPE, new Instant(), j%10==0? TaskType.REDUCE.ordinal() : TaskType.MAP.ordinal())));
          // Attempts 0 to 9 receive a second batch marking them SUCCEEDED with finish minute 2j+1.
          // For example, attempt 3 starts at minute 3 and finishes at minute 7, four minutes
          // later. Attempts 10 to 19 stay RUNNING with no finish time.
          if (j < 10) {
            attempt2.receiveMetrics(now, Lists.newArrayList(
                CmonAvroUtil.mvState(MetricEnum.ATTEMPT_STATUS, now,
                    AttemptStatus.SUCCEEDED.ordinal()),
                CmonAvroUtil.mv(MetricEnum.FINISH_TIME, minute(j + j + 1))));
          }

          // Persisted only after both metric batches, so the stored attempt includes the success
          // update.
          new Persisters(emf, null,
                         activityAndAttemptStore).persistAttemptData(attempt2);
        }
      }
    }
  }

  /**
   * Rebuilds the user string the generator writes for even jobs, e.g. uid 04 on mapreduce1 gives
   * mapreduce1_u04.
   */
  private String getUserForService(String uid, String serviceName) {
    StringBuilder sb = new StringBuilder();
    sb.append(serviceName).append("_u").append(uid);
    return sb.toString();
  }

  /**
   * No padding is applied here, so callers pass the two-digit index such as 04 to get
   * job_mapreduce104.
   */
  private String getJobIdForService(String jobId, String serviceName) {
    StringBuilder sb = new StringBuilder();
    sb.append("job_").append(serviceName).append(jobId);
    return sb.toString();
  }

  /**
   * Rebuilds an attempt id in the generator's format, e.g. job 00 and attempt 0 on mapreduce1 give
   * job_mapreduce100attempt0.
   */
  private String getAttemptId(String jobId, String attemptId, String serviceName) {
    StringBuilder sb = new StringBuilder();
    sb.append("job_").append(serviceName).append(jobId);
    sb.append("attempt").append(attemptId);
    return sb.toString();
  }

  /**
   * Packs the arguments into a GetActivitiesRequest and returns only the summary part of the
   * nozzle's response. startEntry is a zero-based offset and limit is the page size.
   */
  private AvroContextSummarization getActivities(List<Filter> filters,
                                                 Sort sortBy,
                                                 int startEntry,
                                                 int limit,
                                                 String serviceName,
                                                 boolean debug)
      throws AvroRemoteException {
    GetActivitiesRequest request = new GetActivitiesRequest();
    request.setFilters(filters);
    request.setSortBy(sortBy);
    request.setStartEntry(startEntry);
    request.setLimit(limit);
    request.setServiceName(serviceName);
    request.setDebug(debug);
    return nozzle.getActivities(request).getSummary();
  }

  /**
   * Test if all the JobReport contains the ModTime metric
   * @throws AvroRemoteException
   */
  @Test
  public void testActivityModTime() throws AvroRemoteException {
    AvroContextSummarization s = getActivities(Lists.<Filter>newArrayList(),
                                               NO_SORTING, 0, 100, MAPREDUCE1_SERVICE_NAME, false);
    for (AvroContextReport acr : s.getContextReports()) {
      Assert.assertNotNull(getMetricValue(acr, MetricEnum.MOD_TIME));
    }
  }

  @Test
  public void testNozzleGetActivitiesFiltering() throws AvroRemoteException {
    AvroContextSummarization s = getActivities(Lists.<Filter>newArrayList(),
      NO_SORTING, 0, 100, MAPREDUCE1_SERVICE_NAME, false);
    assertEquals("No filtering should return all jobs.", 20, s.getContextReports().size());

    // A submit time at or after minute 10 keeps jobs 10 to 19.
    AvroContextSummarization s2 = getActivities(Lists.<Filter>newArrayList(filter(MetricEnum.SUBMIT_TIME, String.valueOf(minute(10).getMillis()), CompareType.GTE)),
      NO_SORTING, 0, 100, MAPREDUCE1_SERVICE_NAME, false);
    assertEquals("Start time restriction should see half the jobs", 10, s2.getContextReports().size());

    // Jobs never receive START_TIME directly, yet the same cutoff on it is expected to match the
    // same ten jobs.
    AvroContextSummarization s3 = getActivities(Lists.<Filter>newArrayList(filter(MetricEnum.START_TIME, String.valueOf(minute(10).getMillis()), CompareType.GTE)),
      NO_SORTING, 0, 100, MAPREDUCE1_SERVICE_NAME, false);
    assertEquals("Start time and submit time are mostly interchangeable", 10, s3.getContextReports().size());

    // Two filters on one metric must both hold: minute 10 inclusive to minute 13 exclusive leaves
    // jobs 10, 11 and 12.
    AvroContextSummarization s4 = getActivities(Lists.<Filter>newArrayList(filter(MetricEnum.START_TIME, String.valueOf(minute(10).getMillis()), CompareType.GTE),
                                                            filter(MetricEnum.START_TIME, String.valueOf(minute(13).getMillis()), CompareType.LT)),
      NO_SORTING, 0, 100, MAPREDUCE1_SERVICE_NAME, false);

    assertEquals("Start time and end time restriction", 3, s4.getContextReports().size());


    // Only even jobs carry a user; the assertion reads that user back from job 04's report.
    AvroContextSummarization s5 = getActivities(Lists.<Filter>newArrayList(filter(MetricEnum.USER, getUserForService("04", MAPREDUCE1_SERVICE_NAME), CompareType.EQ)),
      NO_SORTING, 0, 100, MAPREDUCE1_SERVICE_NAME, false);

    assertEquals("Single user restriciton", getUserForService("04", MAPREDUCE1_SERVICE_NAME),
      getMetricValue(s5, getJobIdForService("04", MAPREDUCE1_SERVICE_NAME), MetricEnum.USER));



    // LIKE uses % as the wildcard. Mapper values cycle from mapper0 to mapper9, so mapper1%
    // matches only jobs 01 and 11, both with value mapper1.
    AvroContextSummarization s6 = getActivities(Lists.<Filter>newArrayList(filter(MetricEnum.MAPPER, "mapper1%", CompareType.LIKE)),
                                                 NO_SORTING, 0, 100, MAPREDUCE1_SERVICE_NAME, false);

    assertEquals("Like restriction: should have matched mapper1 and mapper10", 2, s6.getContextReports().size());
    assertEquals("Like restriction", "mapper1", getMetricValue(s6, getJobIdForService("01", MAPREDUCE1_SERVICE_NAME), MetricEnum.MAPPER));
    assertEquals(Sets.newHashSet(getJobIdForService("01", MAPREDUCE1_SERVICE_NAME),
                                 getJobIdForService("11", MAPREDUCE1_SERVICE_NAME)),
                 Sets.newHashSet(getNames(s6)));

    // Gauge values are 0.1 times the index, so below 0.25 keeps 0.0, 0.1 and 0.2, which are jobs
    // 00 to 02.
    AvroContextSummarization s7 = getActivities(Lists.<Filter>newArrayList(filter(GAUGE_METRIC, "0.25", CompareType.LT)),
                                                 NO_SORTING, 0, 100, MAPREDUCE1_SERVICE_NAME, false);

    assertEquals("<= numeric restriction:", 3, s7.getContextReports().size());
    assertEquals(Sets.newHashSet(jobRangeList(0, 3, MAPREDUCE1_SERVICE_NAME)), Sets.newHashSet(getNames(s7)));

    // An equality filter on ID takes the full job id string.
    AvroContextSummarization s8 = getActivities(Lists.<Filter>newArrayList(filter(MetricEnum.ID, getJobIdForService("02", MAPREDUCE1_SERVICE_NAME), CompareType.EQ)),
                                                 NO_SORTING, 0, 100, MAPREDUCE1_SERVICE_NAME, false);
    assertEquals("Search by ID works", 1, s8.getContextReports().size());
    assertEquals(Lists.newArrayList(getJobIdForService("02", MAPREDUCE1_SERVICE_NAME)), getNames(s8));

    // The setup never sends ACTIVITY_TYPE, yet every first-service job is expected to report type
    // MAPREDUCE.
    AvroContextSummarization s9 = getActivities(Lists.<Filter>newArrayList(filter(MetricEnum.ACTIVITY_TYPE, "MAPREDUCE", CompareType.EQ)),
                                                 NO_SORTING, 0, 100, MAPREDUCE1_SERVICE_NAME, false);
    assertEquals("Search by type", 20, s9.getContextReports().size());

    AvroContextSummarization s10 = getActivities(Lists.<Filter>newArrayList(filter(MetricEnum.ID, "job%", CompareType.LIKE)),
      NO_SORTING, 0, 100, MAPREDUCE1_SERVICE_NAME, false);
    assertEquals("All jobs' names start with job", 20, s10.getContextReports().size());

    // The status filter passes the enum name while the setup stored the ordinal. Even with room
    // for two results, only job 13 matches.
    assertEquals("state is killed", Lists.newArrayList(getJobIdForService("13", MAPREDUCE1_SERVICE_NAME)),
                 getNames(
                     getActivities(
                         Lists.<Filter>newArrayList(filter(
                             MetricEnum.ACTIVITY_STATUS, "KILLED", CompareType.EQ)),
                         NO_SORTING, 0, 2, MAPREDUCE1_SERVICE_NAME, false)));
  }

  @Test
  public void testNozzlePaging() throws AvroRemoteException {
    // Default order is ascending job id. Start 0 with limit 10 gives 00 to 09, start 10 gives 10
    // to 19, and start 5 with limit 5 gives 05 to 09. Start 19 with limit 10 returns only job 19
    // because the page runs past the end.
    Assert.assertEquals(jobRangeList(0, 10, MAPREDUCE1_SERVICE_NAME),
        getNames(getActivities(Lists.<Filter>newArrayList(), NO_SORTING, 0, 10, MAPREDUCE1_SERVICE_NAME, false)));
    Assert.assertEquals(jobRangeList(10, 20, MAPREDUCE1_SERVICE_NAME),
        getNames(getActivities(Lists.<Filter>newArrayList(), NO_SORTING, 10, 10, MAPREDUCE1_SERVICE_NAME, false)));
    Assert.assertEquals(jobRangeList(5, 10, MAPREDUCE1_SERVICE_NAME),
        getNames(getActivities(Lists.<Filter>newArrayList(), NO_SORTING, 5, 5, MAPREDUCE1_SERVICE_NAME, false)));
    Assert.assertEquals(jobRangeList(19, 20, MAPREDUCE1_SERVICE_NAME),
        getNames(getActivities(Lists.<Filter>newArrayList(), NO_SORTING, 19, 10, MAPREDUCE1_SERVICE_NAME, false)));
  }

  @Test
  public void testNozzleSorting() throws AvroRemoteException {
    // The database type decides where rows without a value land in a descending sort.
    DbType dbType = DbType.getDatabaseType(emf);
    Assert.assertEquals("submit time sort forwards",
        jobRangeList(0, 10, MAPREDUCE1_SERVICE_NAME),
        getNames(getActivities(Lists.<Filter>newArrayList(), sortBy(MetricEnum.SUBMIT_TIME, SortDirection.ASC), 0, 10, MAPREDUCE1_SERVICE_NAME, false)));

    // jobRangeList(19, 9) counts down to an exclusive end, giving 19 down to 10.
    Assert.assertEquals("submit time sort backwards",
        jobRangeList(19, 9, MAPREDUCE1_SERVICE_NAME),
        getNames(getActivities(Lists.<Filter>newArrayList(), sortBy(MetricEnum.SUBMIT_TIME, SortDirection.DSC), 0, 10, MAPREDUCE1_SERVICE_NAME, false)));


    Assert.assertEquals("activity id forwards",
        jobRangeList(0, 10, MAPREDUCE1_SERVICE_NAME),
        getNames(getActivities(Lists.<Filter>newArrayList(), sortBy(MetricEnum.ID, SortDirection.ASC), 0, 10, MAPREDUCE1_SERVICE_NAME, false)));

    Assert.assertEquals("activity id backwards",
        jobRangeList(19, 9, MAPREDUCE1_SERVICE_NAME),
        getNames(getActivities(Lists.<Filter>newArrayList(), sortBy(MetricEnum.ID, SortDirection.DSC), 0, 10, MAPREDUCE1_SERVICE_NAME, false)));

    // Sorting on a metric that half the jobs lack must still return all 20 jobs.
    Assert.assertEquals("user forwards: nulls are included too!",
        20,
        getActivities(Lists.<Filter>newArrayList(), sortBy(MetricEnum.USER, SortDirection.ASC), 0, 20, MAPREDUCE1_SERVICE_NAME, false).getContextReports().size());

    // Null ordering differs between databases.
    int startIdx = (dbType.isMySQL()) ? 0 : 10;

    // Outside MySQL, the ten odd jobs without a user come first in descending order, so the page
    // starts at 10. The expected page is the even jobs 18, 16 down to 00, built by stepping -2 to
    // the exclusive end -2.
    Assert.assertEquals("user desc",
      jobRangeList(18, -2, -2, MAPREDUCE1_SERVICE_NAME),
      getNames(getActivities(Lists.<Filter>newArrayList(), sortBy(MetricEnum.USER, SortDirection.DSC), startIdx, 10, MAPREDUCE1_SERVICE_NAME, false)));


    // Finished jobs 11 to 19 (durations of 11 to 19 minutes) come first in ascending order. The
    // expected order then lists the eleven unfinished jobs from 10 down to 00, latest submit
    // first.
    List<String> durationForwards = jobRangeList(11, 20, 1, MAPREDUCE1_SERVICE_NAME);
    durationForwards.addAll(jobRangeList(10, -1, -1, MAPREDUCE1_SERVICE_NAME));

    Assert.assertEquals("duration forwards", durationForwards,
        getNames(getActivities(Lists.<Filter>newArrayList(), sortBy(MetricEnum.DURATION, SortDirection.ASC), 0, 20, MAPREDUCE1_SERVICE_NAME, false)));

    // Descending reverses both groups: unfinished jobs 00 to 10 first, then finished jobs 19 down
    // to 11.
    List<String> durationBackwards = jobRangeList(0, 11, 1, MAPREDUCE1_SERVICE_NAME);
    durationBackwards.addAll(jobRangeList(19, 10, -1, MAPREDUCE1_SERVICE_NAME));
    Assert.assertEquals("duration backwards", durationBackwards,
        getNames(getActivities(Lists.<Filter>newArrayList(), sortBy(MetricEnum.DURATION, SortDirection.DSC), 0, 20, MAPREDUCE1_SERVICE_NAME, false)));

    // Only job 13 has a status, so outside MySQL it follows the 19 status-less jobs in a
    // descending status sort. The gauge filter below 200 keeps every job, and only the first row
    // of the two-row page is compared.
    startIdx = (dbType.isMySQL()) ? 0 : 19;
    Assert.assertEquals("the combo: filter and sort and limit",
                        Lists.newArrayList(getJobIdForService("13", MAPREDUCE1_SERVICE_NAME)),
                        getNames(getActivities(Lists.<Filter>newArrayList(filter(GAUGE_METRIC, "200", CompareType.LT)), sortBy(MetricEnum.ACTIVITY_STATUS, SortDirection.DSC), startIdx, 2, MAPREDUCE1_SERVICE_NAME, false)).subList(0, 1));
  }

  @Test
  public void testAttempts() throws AvroRemoteException {
    // PARENT_ID ties attempts to job 00, which has twenty attempts.
    String jobid = getJobIdForService("00", MAPREDUCE1_SERVICE_NAME);
    Assert.assertEquals("Find all attempts for given job",
        20,
        nozzle.getAttempts(Lists.<Filter>newArrayList(filter(MetricEnum.PARENT_ID, jobid, CompareType.EQ)), null, null, 0, 20, false).getContextReports().size());

    // Attempts 0 and 10 are REDUCE, so 18 of the 20 are MAP; the filter takes the task type by
    // name here.
    Assert.assertEquals("Find all map attempts (should be 19)",
        18,
        nozzle.getAttempts(Lists.<Filter>newArrayList(filter(MetricEnum.PARENT_ID, jobid, CompareType.EQ), filter(MetricEnum.TASK_TYPE, "MAP", CompareType.EQ)), null, null, 0, 20, false).getContextReports().size());

    // Phase 0 was given only to attempt 0, and the STARTING filter is expected to match exactly
    // that one attempt.
    Assert.assertEquals("Find all phase cleanup (should be 1)",
        1,
        nozzle.getAttempts(Lists.<Filter>newArrayList(filter(MetricEnum.PARENT_ID, jobid, CompareType.EQ), filter(MetricEnum.PHASE, "STARTING", CompareType.EQ)), null, null, 0, 20, false).getContextReports().size());

    Assert.assertEquals("No attempts for nonexistant job",
        0,
        nozzle.getAttempts(Lists.<Filter>newArrayList(filter(MetricEnum.PARENT_ID, "job_does_not_exist", CompareType.EQ)), null, null, 0, 20, false).getContextReports().size());

    // Hosts are host(j mod 5), so host1 has attempts 1, 6, 11 and 16. The LIKE form %1 below
    // matches the same four because no other host name ends in 1.
    Assert.assertEquals("Wrong number of attempts for host1",
        4,
        nozzle.getAttempts(Lists.<Filter>newArrayList(filter(MetricEnum.PARENT_ID, jobid, CompareType.EQ), filter(MetricEnum.HOST, "host1", CompareType.EQ)), null, null, 0, 20, false).getContextReports().size());
    Assert.assertEquals("Wrong number of attempts for host1",
        4,
        nozzle.getAttempts(Lists.<Filter>newArrayList(filter(MetricEnum.PARENT_ID, jobid, CompareType.EQ), filter(MetricEnum.HOST, "%1", CompareType.LIKE)), null, null, 0, 20, false).getContextReports().size());

    // host% matches all five host names, so all twenty attempts come back.
    Assert.assertEquals("Wrong number of attempts for all hosts",
        20,
        nozzle.getAttempts(Lists.<Filter>newArrayList(filter(MetricEnum.PARENT_ID, jobid, CompareType.EQ), filter(MetricEnum.HOST, "host%", CompareType.LIKE)), null, null, 0, 20, false).getContextReports().size());
  }

  @Test
  public void testAttemptsSorting() throws AvroRemoteException {
    String jobIndex = "00";
    String jobid = getJobIdForService(jobIndex, MAPREDUCE1_SERVICE_NAME);

    // Start time is minute j, so an ascending start sort gives attempts 0 to 9.
    Assert.assertEquals("start time sort forwards",
        attemptRangeList(0, 10, MAPREDUCE1_SERVICE_NAME, jobIndex),
        getNames(nozzle.getAttempts(Lists.<Filter>newArrayList(filter(MetricEnum.PARENT_ID, jobid, CompareType.EQ)), sortBy(MetricEnum.START_TIME, SortDirection.ASC), null, 0, 10, false)));

    // A descending start sort gives attempts 19 down to 10.
    Assert.assertEquals("submit time sort backwards",
        attemptRangeList(19, 9, MAPREDUCE1_SERVICE_NAME, jobIndex),
        getNames(nozzle.getAttempts(Lists.<Filter>newArrayList(filter(MetricEnum.PARENT_ID, jobid, CompareType.EQ)), sortBy(MetricEnum.START_TIME, SortDirection.DSC), null, 0, 10, false)));

    // Ids sort as strings, so attempt10 to attempt17 come after attempt0 and attempt1 and before
    // attempt2. The first ten ascending are 0, 1 and 10 to 17.
    List<String> ids = attemptRangeList(0, 2, MAPREDUCE1_SERVICE_NAME, jobIndex);
    ids.addAll(attemptRangeList(10, 18, MAPREDUCE1_SERVICE_NAME, jobIndex));

    Assert.assertEquals("attempt id forwards", ids,
        getNames(nozzle.getAttempts(Lists.<Filter>newArrayList(filter(MetricEnum.PARENT_ID, jobid, CompareType.EQ)), sortBy(MetricEnum.ID, SortDirection.ASC), null, 0, 10, false)));


    // The list is reused. Descending string order puts attempt9 down to attempt2 first, since the
    // digit 2 sorts above 1, then attempt19 and attempt18.
    ids.clear();
    ids.addAll(attemptRangeList(9, 1, MAPREDUCE1_SERVICE_NAME, jobIndex));
    ids.addAll(attemptRangeList(19, 17, MAPREDUCE1_SERVICE_NAME, jobIndex));

    Assert.assertEquals("activity id backwards", ids,
        getNames(nozzle.getAttempts(Lists.<Filter>newArrayList(filter(MetricEnum.PARENT_ID, jobid, CompareType.EQ)), sortBy(MetricEnum.ID, SortDirection.DSC), null, 0, 10, false)));

    // Attempts 0 to 9 ran j+1 minutes each, so the ten shortest in ascending order are 0 to 9.
    Assert.assertEquals("duration forwards",
        attemptRangeList(0, 10, MAPREDUCE1_SERVICE_NAME, jobIndex),
        getNames(nozzle.getAttempts(Lists.<Filter>newArrayList(filter(MetricEnum.PARENT_ID, jobid, CompareType.EQ)), sortBy(MetricEnum.DURATION, SortDirection.ASC), null, 0, 10, false)));


    // Descending duration puts the ten unfinished attempts first, expected in ascending index
    // order 10 to 19.
    Assert.assertEquals("duration backwards",
        attemptRangeList(10, 20, MAPREDUCE1_SERVICE_NAME, jobIndex),
        getNames(nozzle.getAttempts(Lists.<Filter>newArrayList(filter(MetricEnum.PARENT_ID, jobid, CompareType.EQ)), sortBy(MetricEnum.DURATION, SortDirection.DSC), null, 0, 10, false)));

    // sort by type, map, reduce.
    List<String> attemptsByType = attemptRangeList(1, 10, MAPREDUCE1_SERVICE_NAME, jobIndex);
    attemptsByType.addAll(attemptRangeList(11, 20, MAPREDUCE1_SERVICE_NAME, jobIndex));
    // REDUCE attempts 0 and 10 trail the 18 MAP attempts, and each group stays in ascending index
    // order.
    attemptsByType.addAll(attemptRangeList(0, 1, MAPREDUCE1_SERVICE_NAME, jobIndex));
    attemptsByType.addAll(attemptRangeList(10, 11, MAPREDUCE1_SERVICE_NAME, jobIndex));

    Assert.assertEquals("task type",
      attemptsByType,
      getNames(nozzle.getAttempts(Lists.<Filter>newArrayList(filter(MetricEnum.PARENT_ID, jobid, CompareType.EQ)), sortBy(MetricEnum.TASK_TYPE, SortDirection.ASC), null, 0, 20, false)));
  }

  @Test
  public void testFetchSingle() throws AvroRemoteException {
    // Job 01's report must carry the gauge that its first attempt received.
    Assert.assertNotNull(getMetricValue(nozzle.getActivityById(getJobIdForService("01", MAPREDUCE1_SERVICE_NAME), false), getJobIdForService("01", MAPREDUCE1_SERVICE_NAME), GAUGE_METRIC));
    // A single-attempt lookup needs both the attempt id and its parent job id; attempt 0 of job 00
    // carries gauge value 13.
    GetAttemptByIdRequest request = new GetAttemptByIdRequest();
    request.setAttemptId(getAttemptId("00", "0", MAPREDUCE1_SERVICE_NAME));
    request.setJobId(getJobIdForService("00", MAPREDUCE1_SERVICE_NAME));
    request.setDebug(false);
    Assert.assertNotNull(getMetricValue(nozzle.getAttemptById(request), getAttemptId("00", "0", MAPREDUCE1_SERVICE_NAME), GAUGE_METRIC));
  }

  @Test
  public void testHeatMap() throws AvroRemoteException {
    AvroHeatMapSummarization summarization;
    // count map
    summarization = nozzle.getHeatMapData(ContextType.ATTEMPT, Lists.newArrayList(filter(
        MetricEnum.PARENT_ID, getJobIdForService("00", MAPREDUCE1_SERVICE_NAME), CompareType.EQ)),
        null, selector(MetricEnum.ALERTS), 4, selector(MetricEnum.ALERTS), 4, false);
    // No attempt ever received ALERTS. Although four bins were requested per axis, the expected
    // result is a single 1 by 1 bin holding zero.
    Assert.assertEquals(1, summarization.getHeatMap().size());
    Assert.assertEquals(1, summarization.getHeatMap().get(0).size());
    Assert.assertEquals(0, summarization.getHeatMap().get(0).get(0).intValue());

    // Count a couple of items in the bins
    summarization = nozzle.getHeatMapData(ContextType.ATTEMPT, Lists.newArrayList(filter(
        MetricEnum.PARENT_ID, getJobIdForService("00", MAPREDUCE1_SERVICE_NAME), CompareType.EQ)),
        null, selector(MetricEnum.MAP_INPUT_RECORDS), 4, selector(MetricEnum.TOTAL_CPU_USER), 4, false);
    Assert.assertNotNull(summarization);
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        // The diagonal holds every attempt because TOTAL_CPU_USER and MAP_INPUT_RECORDS both equal
        // j, so each attempt lands in the same bin on both axes; without a task-type filter only the
        // 18 MAP attempts count, and in 4 bins they split as 4, 5, 4, 5.
        assertEquals(i == j ? (i % 2 == 0 ? 4 : 5) : 0, (int) summarization.getHeatMap().get(i).get(j));
      }
    }
  }

  @Test
  public void testHeatMapWithDuration() throws AvroRemoteException {
    AvroHeatMapSummarization summarization;
    // count map
    summarization = nozzle.getHeatMapData(ContextType.ATTEMPT, Lists.newArrayList(filter(
        MetricEnum.PARENT_ID, getJobIdForService("00", MAPREDUCE1_SERVICE_NAME), CompareType.EQ)),
        null, selector(MetricEnum.DURATION), 4, selector(MetricEnum.MAP_INPUT_RECORDS), 4, false);
    // Sums every bin. Only MAP attempts with a duration are expected to count: unfinished attempts
    // have none and attempt 0 is REDUCE, which leaves attempts 1 to 9.
    int count = 0;
    for (int i = 0; i < summarization.getXBounds().size(); i++) {
      for (int j = 0; j < summarization.getYBounds().size(); j++) {
        count += summarization.getHeatMap().get(i).get(j);
      }
    }
    assertEquals("9 finished attempts should be represented", 9, count);
  }

  @Test
  public void testTaskTrackerCountsNoLimits() throws AvroRemoteException {
    // The MAP filter here passes the ordinal as a string. Both ranges are the widest doubles on
    // DURATION, and all 18 MAP attempts are expected. host0 therefore has 2 (attempts 5 and 15,
    // since 0 and 10 are REDUCE) and every other host has 4.
    AvroTaskTrackerRange range = nozzle.getTaskTrackerCountPerRange(
        Arrays.asList(filter(MetricEnum.TASK_TYPE, String.valueOf(TaskType.MAP.ordinal()), CompareType.EQ)),
        getJobIdForService("00", MAPREDUCE1_SERVICE_NAME),
        range(MetricEnum.DURATION, Double.MIN_VALUE, Double.MAX_VALUE),
        range(MetricEnum.DURATION, Double.MIN_VALUE, Double.MAX_VALUE),
        false);
    assertEquals(ImmutableMap.of("host0", 2, "host1", 4, "host2", 4, "host3", 4, "host4", 4),
        range.getTaskTrackerCountMap());
  }

  @Test
  public void testTaskTrackerCountsNoLimitsDifferentMetrics() throws AvroRemoteException {
    // With MAP_INPUT_RECORDS as the second range, only the nine finished MAP attempts 1 to 9 are
    // expected: one on host0 (attempt 5) and two on each other host.
    AvroTaskTrackerRange range = nozzle.getTaskTrackerCountPerRange(
        Arrays.asList(filter(MetricEnum.TASK_TYPE, String.valueOf(TaskType.MAP.ordinal()), CompareType.EQ)),
        getJobIdForService("00", MAPREDUCE1_SERVICE_NAME),
        range(MetricEnum.DURATION, Double.MIN_VALUE, Double.MAX_VALUE),
        range(MetricEnum.MAP_INPUT_RECORDS, Double.MIN_VALUE, Double.MAX_VALUE),
            false);
    assertEquals(ImmutableMap.of("host0", 1, "host1", 2, "host2", 2, "host3", 2, "host4", 2),
        range.getTaskTrackerCountMap());
  }

  @Test
  public void testTaskTrackerCountsLimitedRange() throws AvroRemoteException {
    // Get host2 only
    AvroTaskTrackerRange range = nozzle.getTaskTrackerCountPerRange(
        Arrays.asList(filter(MetricEnum.TASK_TYPE, String.valueOf(TaskType.MAP.ordinal()), CompareType.EQ)),
        getJobIdForService("00", MAPREDUCE1_SERVICE_NAME),
        range(MetricEnum.DURATION, 60000, 240000),
        range(MetricEnum.MAP_INPUT_RECORDS, 2, 4),
            false);
    // The ranges are 1 to 4 minutes of duration and 2 to 4 input records. Attempt 2 (3 minutes, 2
    // records) on host2 is expected. Attempt 3, whose 4-minute duration sits exactly on the 240000
    // ms end, is not.
    assertEquals(ImmutableMap.of("host2", 1),
        range.getTaskTrackerCountMap());
  }

  @Test
  public void testTaskTrackerCountsEveryone() throws AvroRemoteException {
    // Get host0 - host4
    AvroTaskTrackerRange range = nozzle.getTaskTrackerCountPerRange(
        Arrays.asList(filter(MetricEnum.TASK_TYPE, String.valueOf(TaskType.MAP.ordinal()), CompareType.EQ)),
        getJobIdForService("00", MAPREDUCE1_SERVICE_NAME),
        range(MetricEnum.DURATION, 0, 6000000),
        range(MetricEnum.MAP_INPUT_RECORDS, 0, 50),
            false);
    // Ranges up to 100 minutes and 50 records cover every finished MAP attempt, giving the same
    // nine as the unlimited two-metric case.
    assertEquals(ImmutableMap.of("host0", 1, "host1", 2, "host2", 2, "host3", 2, "host4", 2),
        range.getTaskTrackerCountMap());
  }

  /**
   * The range is keyed by the metric's unique id, and its bounds are raw values: milliseconds for
   * DURATION and counts for input records.
   */
  private AvroMetricRange range(MetricEnum metric, double minValue, double maxValue) {
    AvroMetricRange r = new AvroMetricRange();
    r.setMetric(metric.getUniqueMetricId());
    r.setStart(minValue);
    r.setEnd(maxValue);
    return r;
  }

  /**
   * Selects the metric by its unique id with SelectorType.NONE, the same selector type that sortBy
   * uses.
   */
  private AvroMetricSelector selector(MetricEnum metric) {
    AvroMetricSelector selector = new AvroMetricSelector();
    selector.setMetricId(metric.getUniqueMetricId());
    selector.setSelector(SelectorType.NONE);
    return selector;
  }

  /**
   * Sorts on the metric's unique id in the given direction with SelectorType.NONE.
   */
  private Sort sortBy(MetricEnum metric, SortDirection dir) {
    Sort s = new Sort();
    s.setAttribute(metric.getUniqueMetricId());
    s.setSortDirection(dir);
    s.setSelector(SelectorType.NONE);
    return s;
  }

  /**
   * Scans one report's metrics by unique id and returns the first match's value, or null when the
   * report lacks the metric.
   */
  private Object getMetricValue(AvroContextReport r, MetricEnum metric) {
    for (AvroMetric m : r.getMetrics()) {
      if (m.getKey().intValue() == metric.getUniqueMetricId()) {
        return m.getValue();
      }
    }
    return null;
  }

  /**
   * Only reports whose context key matches are checked, and the first non-null value among them
   * wins. Returns null when no report matches or none carries the metric.
   */
  private Object getMetricValue(AvroContextSummarization s, String contextKey,
                                MetricEnum metric) {
    for (AvroContextReport r : s.getContextReports()) {
      if (r.getContextKey().toString().equals(contextKey)) {
        Object o = getMetricValue(r, metric);
        if (o != null) {
          return o;
        }
      }
    }
    return null;
  }

  /**
   * Returns context keys in report order, so list comparisons check ordering while those wrapped
   * in a set do not.
   */
  private List<String> getNames(AvroContextSummarization s) {
    List<String> ret = Lists.newArrayList();
    for (AvroContextReport r : s.getContextReports()) {
      ret.add(r.getContextKey().toString());
    }
    return ret;
  }

  /**
   * Picks the step direction from the bounds. The end is exclusive, and equal bounds give an empty
   * list.
   */
  private List<String> attemptRangeList(int start, int end, String serviceName, String jobIndex) {
    if (start > end) {
      return attemptRangeList(start, end, -1, serviceName, jobIndex);
    } else {
      return attemptRangeList(start, end, 1, serviceName, jobIndex);
    }
  }

  /**
   * The loop stops only when i equals end exactly, so end must be reachable from start in whole
   * steps of incr. For example, (9, 1, -1) yields attempts 9 down to 2.
   */
  private List<String> attemptRangeList(int start, int end, int incr, String serviceName, String jobIndex) {
    List<String> ret = Lists.newArrayList();
    for (int i = start; i != end; i += incr) {
      ret.add(String.format("job_%s%sattempt%d", serviceName, jobIndex, i));
    }
    return ret;
  }

  /**
   * Picks the step direction from the bounds; the end is exclusive, so (19, 9) gives 19 down to
   * 10.
   */
  private List<String> jobRangeList(int start, int end, String serviceName) {
    if (start > end) {
      return jobRangeList(start, end, -1, serviceName);
    } else {
      return jobRangeList(start, end, 1, serviceName);
    }
  }

  /**
   * Pads to two digits like the generator, e.g. (18, -2, -2) yields indices 18, 16 down to 00. The
   * end must be reachable in whole steps of incr.
   */
  private List<String> jobRangeList(int start, int end, int incr, String serviceName) {
    List<String> ret = Lists.newArrayList();
    for (int i = start; i != end; i += incr) {
      ret.add(String.format("job_%s%02d", serviceName, i));
    }
    return ret;
  }

  /**
   * The filter value is a string even for numbers, so timestamps are passed as millisecond strings
   * and gauge thresholds as decimal text.
   */
  public Filter filter(MetricEnum metric, String value, CompareType compareType) {
    Filter f = new Filter();
    f.setAttribute(metric.getUniqueMetricId());
    f.setValue(value);
    f.setCompareType(compareType);
    return f;
  }

  @Test
  public void testGetSimilarActivites() throws AvroRemoteException {
    // 20 jobs, pig.id and pig.name correlate
    ActivityMonitoringTree tree = new ActivityMonitoringTree();
    String pigJobId1 = "a_pig_job";
    String pigJobName1 = "a_pig_job_name";
    String pigJobId2 = "b_pib_job";
    String pigJobName2 = "b_pig_job_name";
    final String testMrServiceName = "similar_acts_mr_service";
    // Even-indexed jobs share the first pig id and name, odd ones the second; all have submit
    // minute i and STARTED status.
    for (int i = 0; i < 20; i++) {
      String jobId = String.format("job_%s%02d", testMrServiceName, i);
      JobTreeData job = tree.getJobData(testMrServiceName, jobId);
      synchronized (job) {
        // suppose 10 jobs were generated by the same pig script
        if (i % 2 == 0) {
          job.receiveMetricValues(
              ImmutableList.of(
                  CmonAvroUtil.mv(MetricEnum.PIG_JOB_ID, pigJobId1),
                  CmonAvroUtil.mv(MetricEnum.ACTIVITY_NAME, pigJobName1),
                  CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, minute(i)),
                  CmonAvroUtil.mv(MetricEnum.ACTIVITY_STATUS, ActivityStatus.STARTED.ordinal())));
        } else {
          job.receiveMetricValues(
              ImmutableList.of(
                  CmonAvroUtil.mv(MetricEnum.PIG_JOB_ID, pigJobId2),
                  CmonAvroUtil.mv(MetricEnum.ACTIVITY_NAME, pigJobName2),
                  CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, minute(i)),
                  CmonAvroUtil.mv(MetricEnum.ACTIVITY_STATUS, ActivityStatus.STARTED.ordinal())));
        }
      }
      // Each job is persisted as soon as its metrics are set, before the walker runs over the
      // tree.
      new Persisters(emf, null, activityAndAttemptStore).persistJobData(job);
    }

    // Make synthetic activity correlation results for the juicy pig.
    ActivityTreeWalkerAndPersister walker =
        new ActivityTreeWalkerAndPersister("test", emf, tree, null, activityAndAttemptStore);
    // run() is called directly, so the walk finishes before any query below.
    walker.run();

    // Queries
    // MR1 job 1, limit count 10 -> get MR1 job 1 and job 11
    final String job01 = getJobIdForService("01", MAPREDUCE1_SERVICE_NAME);
    final String job11 = getJobIdForService("11", MAPREDUCE1_SERVICE_NAME);
    // The queried job is listed first; job 11, which the class setup gave the same mapper1 value,
    // is expected second.
    AvroContextSummarization summary = nozzle.getSimilarActivities(job01, 10, false);
    assertEquals(2, summary.getContextReports().size());
    assertEquals(job11, summary.getContextReports().get(1).getContextKey());

    // MR1 job 11, limit count 1 -> get MR1 job 11 and job 1
    summary = nozzle.getSimilarActivities(job11, 1, false);
    // A limit of 1 still yields two reports: the queried job first, plus one similar job.
    assertEquals(2, summary.getContextReports().size());
    assertEquals(job11, summary.getContextReports().get(0).getContextKey());
    assertEquals(job01, summary.getContextReports().get(1).getContextKey());

    // MR Job 1, limit count 0 -> get MR Job 1 only
    summary = nozzle.getSimilarActivities(job01, 0, false);
    // With a limit of 0, only the queried job itself is returned.
    assertEquals(1, summary.getContextReports().size());
    assertEquals(job01, summary.getContextReports().get(0).getContextKey());

    // Pig job ID = pigJobId1, limit count 1000 -> get entries for both pig jobs
    summary = nozzle.getSimilarActivities(pigJobId1, 1000, false);
    // Queried by pig id, the queried id comes first and the other pig id second, even with a limit
    // far above the candidates.
    assertEquals(2, summary.getContextReports().size());
    assertEquals(pigJobId1, summary.getContextReports().get(0).getContextKey());
    assertEquals(pigJobId2, summary.getContextReports().get(1).getContextKey());
  }

  @Test
  public void testQueryActivityPerService() throws AvroRemoteException {
    List<String> jobs = getNames(getActivities(Lists.<Filter>newArrayList(),
                                               NO_SORTING, 0, 100, MAPREDUCE1_SERVICE_NAME, false));
    assertEquals("No filtering should return all mr1 jobs.", 20, jobs.size());
    assertEquals(jobRangeList(0, 20, MAPREDUCE1_SERVICE_NAME), jobs);

    // The second service reuses the same indices, and only its own jobs come back for its name.
    List<String> jobs1 = getNames(getActivities(Lists.<Filter>newArrayList(),
                                                NO_SORTING, 0, 100, MAPREDUCE2_SERVICE_NAME, false));
    assertEquals("No filtering should return all mr2 jobs.", 20, jobs1.size());
    assertEquals(jobRangeList(0, 20, MAPREDUCE2_SERVICE_NAME), jobs1);
  }

  @Test
  public void testQueryActivityWithNonLvmMetrics() throws AvroRemoteException {
    // If the database doesn't support partitioning, we cannot create a partition and write
    // data to it, so skip the test.
    if (!DbType.canHandlePartitioning(DbType.getDatabaseType(emf))) {
      return;
    }

    final String testMrServiceName = "act_no_lmv_mr_service";
    ActivityMonitoringTree tree = new ActivityMonitoringTree();
    // First batch: jobs 00 to 19, submitted at minutes 0 to 19.
    generateJobsForService(20, 20, tree, "act_no_lmv_mr_service", 0, 0);
    // Create a new partition so it can be used to store values
    createPartitionsForTime(WHEN.plus(Duration.standardDays(1)));
    // Second batch: job indices 20 to 59, with submit minutes 1440 to 1479, one day after the
    // first batch's minutes.
    generateJobsForService(40, 20, tree, "act_no_lmv_mr_service", 1440, 20);

    // We expect to get 60 jobs because there are 60 (20 + 40) job ids
    List<String> jobs = getNames(getActivities(Lists.<Filter>newArrayList(),
                                               NO_SORTING, 0, 100, "act_no_lmv_mr_service", false));
    assertEquals("No filtering should return all testMrServiceName jobs.", 60, jobs.size());
    assertEquals(jobRangeList(0, 60, "act_no_lmv_mr_service"), jobs);

    // Page through the jobs submitted at or after minute 10
    final int limit = 20;
    final int offset = 20;
    // Get the first page
    AvroContextSummarization results = getActivities(
      Lists.<Filter>newArrayList(
        filter(MetricEnum.SUBMIT_TIME, String.valueOf(minute(10).getMillis()), CompareType.GTE)),
      NO_SORTING, 0, limit, "act_no_lmv_mr_service", false);
    // A cutoff at or after minute 10 matches jobs 10 to 59, fifty in all, so the first 20-row page
    // is jobs 10 to 29.
    List<String> jobs1 = getNames(results);
    assertEquals("Filtering return unexpected number of jobs.", limit, jobs1.size());
    assertEquals(jobRangeList(10, 30, "act_no_lmv_mr_service"), jobs1);

    // Confirm that all the jobs have non-LVM metadata
    for (AvroContextReport actReport : results.getContextReports()) {
      // Each report must include NUM_DESIRED_MAPS, which every generated job received.
      boolean foundLmvMetric  = false;
      for (AvroMetric metric : actReport.getMetrics()) {
        if (metric.getKey() == MetricEnum.NUM_DESIRED_MAPS.getUniqueMetricId()) {
          foundLmvMetric = true;
          break;
        }
      }
      assertTrue(foundLmvMetric);
    }

    // Get the next page
    results = getActivities(
      Lists.<Filter>newArrayList(
        filter(MetricEnum.SUBMIT_TIME, String.valueOf(minute(10).getMillis()), CompareType.GTE)),
      NO_SORTING, offset, limit, "act_no_lmv_mr_service", false);
    // Offset 20 skips jobs 10 to 29 and returns jobs 30 to 49.
    jobs1 = getNames(results);
    assertEquals("Filtering return unexpected number of jobs.", limit, jobs1.size());
    assertEquals(jobRangeList(30, 50, "act_no_lmv_mr_service"), jobs1);
  }

  @Test
  public void testNullAndEmptyNameHandling() throws AvroRemoteException {
    Instant now = new Instant();
    ActivityMonitoringTree tree = new ActivityMonitoringTree();
    try {
      // A null job id must throw NullPointerException; the synthetic lookup below follows the same
      // rule.
      tree.getJobData(MAPREDUCE1_SERVICE_NAME, null);
      Assert.fail("We expected getJobData to throw on null job id");
    } catch (NullPointerException e) {
      // expected
    }

    try {
      tree.getSyntheticData(MAPREDUCE1_SERVICE_NAME, ActivityType.OOZIE, null);
      Assert.fail("We expected getSyntheticData to throw on null activity id");
    } catch (NullPointerException e) {
      // expected
    }

    {
      // The empty job id is allowed.
      JobTreeData jobData = tree.getJobData(MAPREDUCE1_SERVICE_NAME, "");
      // An empty job id is accepted by the tree and persisted into mapreduce1 with submit time
      // now.
      jobData.receiveMetricValues(
          ImmutableList.of(mv(MetricEnum.NUM_DESIRED_MAPS, 1.0),
                           mv(MetricEnum.SUBMIT_TIME, now.getMillis())));
      new Persisters(emf, null, activityAndAttemptStore).persistJobData(jobData);
    }
    {
      // We allow an empty synthetic activity ID
      SyntheticTreeData synData =
          tree.getSyntheticData(MAPREDUCE1_SERVICE_NAME, ActivityType.OOZIE, "");
      new Persisters(emf, null, activityAndAttemptStore).persistSyntheticActivityData(synData);
    }

    // Despite the empty-id job and workflow persisted above, the listing must still show only the
    // original twenty mapreduce1 jobs.
    List<String> jobs = getNames(getActivities(Lists.<Filter>newArrayList(),
                                               NO_SORTING, 0, 100, MAPREDUCE1_SERVICE_NAME, false));
    assertEquals("No filtering should return the 20 original jobs.", 20, jobs.size());
  }

  @Test
  public void testActivitiesWithNoAttributes() throws AvroRemoteException {
    ActivityMonitoringTree tree = new ActivityMonitoringTree();
    String testMrServiceName = "tawna_mr_service_name";
    String mrJobId = String.format("job_%s_mrJobId", testMrServiceName);
    String oozieJobId = String.format("oozie_%s_wf", testMrServiceName);
    JobTreeData mrJob = tree.getJobData(testMrServiceName, mrJobId);
    SyntheticTreeData oozieWf = tree.getSyntheticData(testMrServiceName,
        ActivityType.OOZIE, oozieJobId);
    // The workflow receives its metrics through the Oozie-specific entry point, while the job uses
    // receiveMetricValues.
    oozieWf.receiveMetricsFromOozieJob(
        ImmutableList.of(mv(MetricEnum.SUBMIT_TIME, minute(1)),
                         mv(MetricEnum.ACTIVITY_STATUS, ActivityStatus.STARTED.ordinal())));
    mrJob.receiveMetricValues(
        ImmutableList.of(mv(MetricEnum.SUBMIT_TIME, minute(2)),
                         mv(MetricEnum.ACTIVITY_STATUS, ActivityStatus.STARTED.ordinal())));
    new Persisters(emf, null, activityAndAttemptStore).persistJobData(mrJob);
    new Persisters(emf, null, activityAndAttemptStore).persistSyntheticActivityData(oozieWf);

    // Walk the tree and persist the activities.
    ActivityTreeWalkerAndPersister walker =
        new ActivityTreeWalkerAndPersister("test", emf, tree, null, activityAndAttemptStore);
    // The walker runs after both direct persists; both activities, carrying only submit time and
    // status, must then be listed.
    walker.run();

    AvroContextSummarization s = getActivities(Lists.<Filter>newArrayList(),
                                               NO_SORTING, 0, 100, testMrServiceName, false);
    assertEquals("No filtering should return all jobs.", 2, s.getContextReports().size());
  }

  @Test
  public void testActivityWithNoLastMetricValues() throws AvroRemoteException {
    String testMrServiceName = "no_lmv_mr_service_name";
    String oozieJobId = String.format("oozie_%s_wf", testMrServiceName);
    // Stored with no metrics, the workflow has no last metric values.
    activityAndAttemptStore.persistJob(null, oozieJobId, testMrServiceName, ActivityType.OOZIE,
        minute(1), null, null, null, minute(1), ImmutableMap.of(), ImmutableMap.of());

    // The workflow was written straight to the store with empty metric maps, yet the listing for
    // its service must return exactly that id.
    assertEquals(ImmutableList.of(oozieJobId), getNames(getActivities(
        Lists.<Filter>newArrayList(), NO_SORTING, 0, 100, testMrServiceName, false)));
  }
}
