/*
 * Serves canned and generated monitoring data through the nozzle IPC interface, for tests. The
 * constructor builds a fixed tree of activity reports: Oozie, Pig and Hive parents, each with MR
 * children, each child with attempts, plus standalone MR jobs. The activity and attempt query
 * methods page through or search these cached lists. Summary and health methods return constants,
 * and time-series and heat-map methods draw from one seeded Random. Each query draws further
 * values from that shared generator, so for a given seed the results depend on the order of calls.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.protocol.firehose.nozzle.AbstractNozzleIPC;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MetricSchema.ActivityType;
import com.wellerix.cmon.domain.FhArchiveRecord;
import com.wellerix.cmon.domain.FhMetric;
import com.wellerix.cmon.domain.FhStateChange;
import com.wellerix.cmon.firehose.nozzle.AvroContextReport;
import com.wellerix.cmon.firehose.nozzle.AvroContextSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroHBaseSummary;
import com.wellerix.cmon.firehose.nozzle.AvroHdfsSummary;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReportRequest;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReports;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReportsRequest;
import com.wellerix.cmon.firehose.nozzle.AvroHeatMapSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageRequest;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroMapredSummary;
import com.wellerix.cmon.firehose.nozzle.AvroMetric;
import com.wellerix.cmon.firehose.nozzle.AvroMetricRange;
import com.wellerix.cmon.firehose.nozzle.AvroMetricSelector;
import com.wellerix.cmon.firehose.nozzle.AvroTaskTrackerRange;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Request;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Response;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesResponse;
import com.wellerix.cmon.firehose.nozzle.AvroZooKeeperSummary;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.DoubleMetricValue;
import com.wellerix.cmon.firehose.nozzle.Filter;
import com.wellerix.cmon.firehose.nozzle.FindTimeSeriesGroupsRequest;
import com.wellerix.cmon.firehose.nozzle.GetActivitiesRequest;
import com.wellerix.cmon.firehose.nozzle.GetActivitiesResponse;
import com.wellerix.cmon.firehose.nozzle.GetAttemptByIdRequest;
import com.wellerix.cmon.firehose.nozzle.KillJobRequest;
import com.wellerix.cmon.firehose.nozzle.SingleMetricData;
import com.wellerix.cmon.firehose.nozzle.Sort;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesGroupsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.apache.avro.AvroRemoteException;

/**
 * This class is a mock implementation of NozzleClient, for testing.
 */
public class MockNozzleClient extends AbstractNozzleIPC {
  // Singleton Client
  static MockNozzleClient _singleton = null;
  // Time constants
  static final int MINUTE = 60 * 1000;
  /**
   * Milliseconds in an hour; MINUTE is likewise in milliseconds, so report intervals and time
   * windows are all in epoch milliseconds.
   */
  static final int HOUR = 60 * MINUTE;
  // Default constants used in the construction of MockNozzleClient instances
  public static final long DEFAULT_RANDOM_SEED = 100;
  /**
   * Parent k of a kind gets k children, so the child count is 1+2+...+k; for the default 5 Oozie
   * parents that is 15 children and 20 Oozie activities in all.
   */
  public static final int DEFAULT_NUM_OOZIE_PARENT_ACTIVITIES = 5;
  /**
   * Example with defaults: Oozie 5+15=20, Pig 4+10=14, Hive 3+6=9, plus 10 raw MR jobs gives
   * TOTAL_ACTIVITIES of 53, matching the size of activityReports.
   */
  public static final int NUM_OOZIE_CHILD_ACTIVITIES = summation(
    1, DEFAULT_NUM_OOZIE_PARENT_ACTIVITIES);
  public static final int NUM_OOZIE_ACTIVITIES =
    DEFAULT_NUM_OOZIE_PARENT_ACTIVITIES + NUM_OOZIE_CHILD_ACTIVITIES;
  public static final int DEFAULT_NUM_PIG_PARENT_ACTIVITIES = 4;
  public static final int NUM_PIG_CHILD_ACTIVITIES =
      summation(1, DEFAULT_NUM_PIG_PARENT_ACTIVITIES);
  public static final int NUM_PIG_ACTIVITIES = DEFAULT_NUM_PIG_PARENT_ACTIVITIES
      + NUM_PIG_CHILD_ACTIVITIES;
  public static final int DEFAULT_NUM_HIVE_PARENT_ACTIVITIES = 3;
  public static final int NUM_HIVE_CHILD_ACTIVITIES = summation(
    1, DEFAULT_NUM_HIVE_PARENT_ACTIVITIES);
  public static final int NUM_HIVE_ACTIVITIES =
      DEFAULT_NUM_HIVE_PARENT_ACTIVITIES + NUM_HIVE_CHILD_ACTIVITIES;
  public static final int DEFAULT_NUM_RAW_MR_JOBS = 10;
  public static final int TOTAL_ACTIVITIES = NUM_OOZIE_ACTIVITIES + NUM_PIG_ACTIVITIES
      + NUM_HIVE_ACTIVITIES + DEFAULT_NUM_RAW_MR_JOBS;
  public static final int DEFAULT_NUM_MR_ATTEMPTS_PER_JOB = 128;
  static final String STATS_REPORT_KEY = "statsReport";
  static final int DEFAULT_REPORT_INTERVAL = 2 * MINUTE;
  static final int DEFAULT_NUM_HOSTS = 10;
  static final String IP_ADDR_PREFIX = "10.0.0.";
  static final String HOST_PREFIX = "host_";
  public static final String ACTIVITY_PREFIX = "activity_";
  static final int MAX_ITEMS_PER_HEATMAP_BUCKET = 1000;
  static final int NUM_USERS = 20;
  static final int NUM_GROUPS = 20;
  static final int NUM_MR_USAGE_TIME_PERIODS = 30;

  // Random Generator
  final Random randomGenerator = new Random();
  // Attempts
  final ArrayList<String> attempts = new ArrayList<String>();
  // Reports
  final ArrayList<AvroContextReport> hostReports = new ArrayList<AvroContextReport>();
  /**
   * Activity reports in generation order: each parent is followed directly by its children, then
   * the raw MR jobs come last. Paging in getActivities follows this order.
   */
  final ArrayList<AvroContextReport> activityReports =
      new ArrayList<AvroContextReport>();
  /**
   * One report per attempt, appended while each child activity is generated; searched linearly by
   * getAttemptById and paged by getAttempts.
   */
  final ArrayList<AvroContextReport> attemptReports =
      new ArrayList<AvroContextReport>();

  // The metric schema.
  static final MetricSchema SCHEMA = MetricSchema.getCurrentSchema();

  // Sizes of the generated data
  final int numOozieParentActivities;
  /**
   * The size fields must be set before generateActivities runs, because the generators read them.
   */
  final int numPigParentActivities;
  final int numHiveParentActivities;
  final int numRawMrJobs;
  final int numMrAttemptsPerJob;
  final int numHosts;

  /**
   * Calculate the sum of a range of counting numbers.
   *
   * @param start The start
   * @param end   The end
   * @return The sum.
   */
  private static int summation(int start, int end) {
    // Closed form of start+...+end. For example, summation(1, 5) = (5*6 - 1*0)/2 = 15, and
    // summation(3, 5) = (30 - 6)/2 = 12.
    return (end * (end + 1) - start * (start - 1)) / 2;
  }

  /**
   * @return A MockNozzleClient singleton with default parameters.
   */
  public static MockNozzleClient getSingleton() {
    return getSingleton(DEFAULT_RANDOM_SEED, DEFAULT_NUM_OOZIE_PARENT_ACTIVITIES,
      DEFAULT_NUM_PIG_PARENT_ACTIVITIES, DEFAULT_NUM_HIVE_PARENT_ACTIVITIES,
      DEFAULT_NUM_RAW_MR_JOBS, DEFAULT_NUM_MR_ATTEMPTS_PER_JOB, DEFAULT_NUM_HOSTS);
  }

  /**
   * @param randomSeed               Seed for the MockNozzleClient.
   * @param numOozieParentActivities The number of Oozie activities to create.  Each child
   *                                 activity has X children starting with 1 child, then
   *                                 increasing by 1 each time (1, 2, 3, 4, 5,...).
   * @param numPigParentActivities   The number of Pig activities to create.
   * @param numRawMrJobs             The number of independent Map Reduce jobs to
   *                                 create.
   * @param numMrAttemptsPerJob      The number of Map Reduce attempts to create per
   *                                 job.
   * @param numHosts                 The number of hosts to create.
   * @return A MockNozzleClient singleton.
   */
  public static MockNozzleClient getSingleton(long randomSeed, int numOozieParentActivities,
      int numPigParentActivities,
      int numHiveParentActivities,
      int numRawMrJobs,
      int numMrAttemptsPerJob,
      int numHosts) {
    // Lazily creates the instance on the first call only. Later calls return that same instance
    // and ignore their arguments, so the first caller's seed and sizes fix the data for everyone.
    if (_singleton == null) {
      _singleton = new MockNozzleClient(randomSeed, numOozieParentActivities, numPigParentActivities,
          numHiveParentActivities, numRawMrJobs, numMrAttemptsPerJob, numHosts);
    }
    return _singleton;
  }

  /**
   * Generates attempts for the specified job.
   *
   * @param parentActivity The parent activity
   * @param numAttempts    The number of attempts
   */
  private void generateAttempts(String parentActivity, int numAttempts) {
    // Create Attempts for this job.
    for (int i = 1; i < numAttempts + 1; i++) {
      // Attempt keys extend the child key with a 1-based index; the child "activity__2_1" gets the
      // attempt "activity__2_1_1".
      String attempt = parentActivity + "_" + i;
      AvroContextReport contextReport = new AvroContextReport();
      contextReport.contextKey = attempt;
      contextReport.context = ContextType.ATTEMPT;
      // Each attempt's fake value is its own index, so attempt 3 reports 3 in every numeric slot.
      contextReport.metrics = generateMetrics(attempt, "ATTEMPT", i);
      attemptReports.add(contextReport);
    }
  }

  /**
   * Generates children activities.
   *
   * @param parentActivity The parent activity
   * @param numChildren    Number of children to create.
   */
  private void generateChildJobs(String parentActivity, int numChildren) {
    for (int i = 1; i < numChildren + 1; i++) {
      String activity = parentActivity + "_" + i;
      AvroContextReport contextReport = new AvroContextReport();
      contextReport.contextKey = activity;
      contextReport.context = ContextType.ACTIVITY;
      // A child's fake value is 1+...+i, so child 3 reports 6. The child is then tagged MR, and it
      // gets i attempts from generateAttempts.
      contextReport.metrics = generateMetrics(activity, "ACTIVITY", summation(1, i));
      contextReport.metrics.add(createActivityTypeMetric(activity, ActivityType.MR));
      activityReports.add(contextReport);
      generateAttempts(activity, i);
    }
  }

  /**
   * Create a metric to specify the activity type.
   *
   * @param activity The activity to specify the type for
   * @param type     The type
   * @return The metric
   */
  private AvroMetric createActivityTypeMetric(String activity, ActivityType type) {
    final Date ts = new Date();
    // Encodes the activity type as a state change whose value is the enum ordinal. The same Date
    // is used for the state-change time and the metric time.
    FhMetric fhMetric = new FhMetric(activity,
        MetricEnum.ACTIVITY_TYPE.getUniqueMetricId(),
        new FhStateChange(type.ordinal(), ts),
        ts, SCHEMA);
    return CmonAvroUtil.toAvroMetric(fhMetric);
  }

  /**
   * Generates parent jobs.
   *
   * @param activityOffset Offset to use when calculating the ID of this job.
   * @param numJobs        Number of jobs to create.
   * @param type           The type of activity to create.
   */
  private void generateParentJobs(int activityOffset, int numJobs, ActivityType type) {
    // Parent numbers run from offset+1 to offset+numJobs; for Pig with defaults the offset is 5,
    // giving activity__6 through activity__9.
    for (int i = activityOffset + 1; i < numJobs + activityOffset + 1; i++) {
      String activity = "activity__" + i;
      AvroContextReport contextReport = new AvroContextReport();
      contextReport.contextKey = activity;
      contextReport.context = ContextType.ACTIVITY;
      contextReport.metrics =
          generateMetrics(activity, "ACTIVITY", summation(1, summation(1, i)));
      contextReport.metrics.add(createActivityTypeMetric(activity, type));
      activityReports.add(contextReport);
      // The child count is the parent's position within its own kind, so the first Pig parent
      // (i=6, offset 5) gets 1 child and the fourth gets 4.
      generateChildJobs(activity, i - activityOffset);
    }
  }

  private FhMetric generateCounterFhMetric(String contextKey,
      MetricInfo metricInfo, int fakeMetric) {
    // Fills every numeric slot of the archive record with the same value and stamps all dates with
    // the current time. The final false flag is the only difference from generateGaugeFhMetric,
    // which passes true.
    FhMetric fhMetric = new FhMetric(contextKey, metricInfo.getId(),
        new FhArchiveRecord(new Date(), new Date(), new Date(), fakeMetric, fakeMetric,
            fakeMetric, fakeMetric, fakeMetric, fakeMetric, fakeMetric, false),
        new Date(), SCHEMA);
    return fhMetric;
  }

  private FhMetric generateGaugeFhMetric(String contextKey,
      MetricInfo metricInfo, int fakeMetric) {
    return new FhMetric(contextKey, metricInfo.getId(),
        new FhArchiveRecord(new Date(), new Date(), new Date(), fakeMetric, fakeMetric,
            fakeMetric, fakeMetric, fakeMetric, fakeMetric, fakeMetric, true),
        new Date(), SCHEMA);
  }

  private FhMetric generateLongFhMetric(String contextKey,
      MetricInfo metricInfo, int fakeMetric) {
    // LONG metrics carry a single scalar instead of an archive record, and so does the DOUBLE
    // variant below.
    return new FhMetric(contextKey, metricInfo.getId(),
        fakeMetric, new Date(), SCHEMA);
  }

  private FhMetric generateDoubleFhMetric(String contextKey,
      MetricInfo metricInfo, double fakeMetric) {
    return new FhMetric(contextKey, metricInfo.getId(),
        fakeMetric, new Date(), SCHEMA);
  }
  /**
   * Generates all metrics, arbitrarily putting in values, so that there is
   * something to record and display.
   *
   * @param contextKey The identifier for the metric.
   * @param entityType The entity type.
   * @param fakeMetric The value to plug into these fake metrics.
   * @return The list of Avro serialized FH Metrics.
   */
  public ArrayList<AvroMetric> generateMetrics(String contextKey,
      String entityType, int fakeMetric) {
    ArrayList<AvroMetric> avroMetrics = new ArrayList<AvroMetric>();
    for (MetricInfo metricInfo : SCHEMA.getAllMetricInfo()) {
      // Only metrics that the schema marks as applicable to the given entity type ("ACTIVITY" or
      // "ATTEMPT") are produced, so attempts and activities can carry different metric sets.
      if (!metricInfo.isApplicableToAnyVersionOfEntity(entityType)) {
        continue;
      }
      FhMetric fhMetric;
      switch (metricInfo.getType()) {
        case COUNTER:
          fhMetric = generateCounterFhMetric(contextKey, metricInfo, fakeMetric);
          break;
        case GAUGE:
          fhMetric = generateGaugeFhMetric(contextKey, metricInfo, fakeMetric);
          break;
        case LONG:
          fhMetric = generateLongFhMetric(contextKey, metricInfo, fakeMetric);
          break;
        case DOUBLE:
          fhMetric = generateDoubleFhMetric(contextKey, metricInfo, fakeMetric);
          break;
        // Metric types other than the four handled here are left out of the list entirely, so the
        // result may hold fewer entries than the applicable metrics.
        default:
          // skip
          continue;
      }
      avroMetrics.add(CmonAvroUtil.toAvroMetric(fhMetric));
    }
    return avroMetrics;
  }

  /**
   * Generates MR jobs.
   *
   * @param activityOffset Offset to use when calculating the ID of this job.
   */
  private void generateMRJobs(int activityOffset) {
    // Raw MR job keys use the single-underscore ACTIVITY_PREFIX and continue numbering after the
    // parents; with defaults the offset is 12, giving activity_13 through activity_22. These jobs
    // get no children or attempts.
    for (int i = activityOffset + 1;
      i < activityOffset + numRawMrJobs + 1; i++) {
      String activity = ACTIVITY_PREFIX + i;
      AvroContextReport contextReport = new AvroContextReport();
      contextReport.contextKey = activity;
      contextReport.context = ContextType.ACTIVITY;
      // For activity_13 the fake value is summation(1, 13) = 91, tagged with the MR type.
      contextReport.metrics = generateMetrics(activity, "ACTIVITY", summation(1, i));
      contextReport.metrics.add(createActivityTypeMetric(activity, ActivityType.MR));
      activityReports.add(contextReport);
    }
  }

  /**
   * Generates activities as one would expect to see from Oozie, Pig,
   * and Hive.
   */
  private void generateActivities() {
    // The running offset keeps the numbers distinct across kinds: with defaults Oozie uses 1–5,
    // Pig 6–9, Hive 10–12 and raw MR 13–22. Changing the call order changes both the numbering and
    // the order of activityReports.
    int jobsParentCreated = 0;

    generateParentJobs(jobsParentCreated, numOozieParentActivities, ActivityType.OOZIE);
    jobsParentCreated += numOozieParentActivities;

    generateParentJobs(jobsParentCreated, numPigParentActivities, ActivityType.PIG);
    jobsParentCreated += numPigParentActivities;

    generateParentJobs(jobsParentCreated, numHiveParentActivities, ActivityType.HIVE);
    jobsParentCreated += numHiveParentActivities;

    generateMRJobs(jobsParentCreated);
  }

  /**
   * Constructs a nozzle client.
   *
   * @param randomSeed Seed for the MockNozzleClient.
   */
  public MockNozzleClient(long randomSeed) {
    this(randomSeed, DEFAULT_NUM_OOZIE_PARENT_ACTIVITIES,
        DEFAULT_NUM_PIG_PARENT_ACTIVITIES, DEFAULT_NUM_HIVE_PARENT_ACTIVITIES,
        DEFAULT_NUM_RAW_MR_JOBS, DEFAULT_NUM_MR_ATTEMPTS_PER_JOB, DEFAULT_NUM_HOSTS);
  }

  /**
   * Constructs a nozzle client.  Caches some generated jobs for quick return.
   *
   * @param randomSeed               Seed for the MockNozzleClient.
   * @param numOozieParentActivities The number of Oozie activities to create. Each
   *                                 child activity has X children starting with 1
   *                                 child, then increasing by 1 each time (1, 2, 3,
   *                                 4, 5,...).
   * @param numPigParentActivities   The number of Pig activities to create.
   * @param numRawMrJobs             The number of independent Map Reduce jobs to
   *                                 create.
   * @param numMrAttemptsPerJob      The number of Map Reduce attempts to create per
   *                                 job.
   * @param numHosts                 The number of hosts to create.
   */
  public MockNozzleClient(long randomSeed, int numOozieParentActivities,
      int numPigParentActivities, int numHiveParentActivities,
      int numRawMrJobs, int numMrAttemptsPerJob, int numHosts) {
    this.numOozieParentActivities = numOozieParentActivities;
    this.numPigParentActivities = numPigParentActivities;
    this.numHiveParentActivities = numHiveParentActivities;
    this.numRawMrJobs = numRawMrJobs;
    this.numMrAttemptsPerJob = numMrAttemptsPerJob;
    this.numHosts = numHosts;

    // The seed is set before generation, but the generated reports draw no random numbers. The
    // seeded sequence is consumed only by later query methods.
    setSeed(randomSeed);
    generateActivities();
  }

  /**
   * Gets a time between the first two parameters, if possible.
   *
   * @param startTime The window start time
   * @param endTime   The window end time
   * @return A random time between the two parameters.
   */
  private Date getBoundedTime(long startTime, long endTime)
      throws Exception {
    // Find a new random time between the end time of the last step and the
    // overall end time.
    long delta = Math.abs(startTime - endTime);
    // The remainder lies strictly between -delta and delta, and abs() moves it into [0, delta).
    // For start 1000 and end 1100, a remainder of -37 gives 1037.
    long randomBoundedLong = randomGenerator.nextLong() % delta;
    return new Date(Math.abs(randomBoundedLong) + startTime);
  }

  /**
   * Sets the seed for the Mock Nozzle Client.
   *
   * @param seed The seed
   */
  private void setSeed(long seed) {
    randomGenerator.setSeed(seed);
  }

  /**
   * Pages over the cached activity reports. The filters and sort in the request are not consulted.
   */
  @Override
  public GetActivitiesResponse getActivities(GetActivitiesRequest request)
      throws AvroRemoteException {

    GetActivitiesResponse ret = new GetActivitiesResponse();
    AvroContextSummarization avroContextSummarization =
        new AvroContextSummarization();

    // A negative start is clamped to 0. A limit of -1 means every report from startEntry onward;
    // otherwise the end is capped at the list size. Example: start 50 and limit 10 over 53 reports
    // gives entries 50–52.
    int startEntry = Math.max(0, request.startEntry);

    int limit = request.getLimit();

    int endEntry;
    if (limit == -1) {
      endEntry = activityReports.size();
    } else {
      endEntry = Math.min(startEntry + limit, activityReports.size());
    }

    // subList is a view backed by activityReports, so the returned summary shares the cached list
    // rather than holding a copy. A startEntry beyond the list size makes subList throw
    // IndexOutOfBoundsException.
    final List<AvroContextReport> retReports =
        activityReports.subList(startEntry, endEntry);

    avroContextSummarization.contextReports = retReports;
    avroContextSummarization.paginationSize = retReports.size();

    ret.summary = avroContextSummarization;
    return ret;
  }

  @Override
  /**
   * Gets an activity by id, if able.
   *
   * Not to be confused with an attempt, which is a different entity
   * type, returned from getAttemptById().
   */
  public AvroContextSummarization getActivityById(String activityId, boolean debug)
      throws AvroRemoteException {
    // Linear scan by exact key match; it returns a one-entry summary for the first match and null
    // when no activity has that key.
    for (AvroContextReport activityReport : activityReports) {
      if (activityReport.contextKey.equals(activityId)) {
        AvroContextSummarization avroContextSummarization =
            new AvroContextSummarization();
        ArrayList<AvroContextReport> contextReports
            = new ArrayList<AvroContextReport>();
        contextReports.add(activityReport);
        avroContextSummarization.contextReports = contextReports;
        avroContextSummarization.paginationSize = 1;
        return avroContextSummarization;
      }

    }
    return null;
  }

  @Override
  public AvroContextSummarization getSimilarActivities(String activityId, int limit,
      boolean debug)
      throws AvroRemoteException {

    // Simply return limit activities, with the found activity as the first one.
    final ArrayList<AvroContextReport> contextReports = new ArrayList<AvroContextReport>();
    AvroContextReport self = null;
    // Gathers up to limit other activities in list order while looking for the target. The loop
    // breaks once the list is full and the target has been seen. Example: limit 3, target at index
    // 4: indexes 0–2 are added, index 3 is passed over, index 4 becomes self, and index 5 triggers
    // the break.
    for (AvroContextReport activityReport : activityReports) {
      if (activityReport.contextKey.equals(activityId)) {
        self = activityReport;
        continue;
      }
      if (contextReports.size() < limit) {
        contextReports.add(activityReport);
        continue;
      }
      if (self != null) {
        // We got enough.
        break;
      }
    }

    // The target is placed first, so a full result holds limit+1 reports and paginationSize counts
    // the target too.
    contextReports.add(0, self);

    final AvroContextSummarization res = new AvroContextSummarization();

    res.contextReports = contextReports;
    res.paginationSize = contextReports.size();

    return res;
  }

  @Override
  public AvroContextSummarization getAttemptById(GetAttemptByIdRequest request)
      throws AvroRemoteException {
    // Same lookup as getActivityById, but over attempt keys and through the generated accessors;
    // it returns null when no attempt matches.
    for (AvroContextReport attemptReport : attemptReports) {
      if (attemptReport.getContextKey().equals(request.getAttemptId())) {
        AvroContextSummarization avroContextSummarization =
            new AvroContextSummarization();
        ArrayList<AvroContextReport> contextReports
            = new ArrayList<AvroContextReport>();
        contextReports.add(attemptReport);
        avroContextSummarization.setContextReports(contextReports);
        avroContextSummarization.setPaginationSize(1);
        return avroContextSummarization;
      }
    }
    return null;
  }

  private static AvroContextReport copyReport(AvroContextReport report) {
    AvroContextReport copy = new AvroContextReport();
    // Copies every Avro record field by position, so the copy matches the schema of the original
    // whatever fields it has.
    for (int f = 0; f < report.getSchema().getFields().size(); f++) {
      copy.put(f, report.get(f));
    }
    // The metrics list is replaced with a fresh ArrayList so that removing entries from the copy
    // leaves the cached report intact. The AvroMetric objects themselves are still shared.
    copy.metrics = new ArrayList<AvroMetric>(report.metrics);
    return copy;
  }

  /**
   * Only paging and metricFilter shape the result; filters, sortBy and debug are not read. The
   * paging rules match getActivities.
   */
  @Override
  public AvroContextSummarization getAttempts(List<Filter> filters, Sort sortBy,
      List<Integer> metricFilter, int startEntry, int limit, boolean debug)
      throws AvroRemoteException {
    AvroContextSummarization avroContextSummarization =
        new AvroContextSummarization();

    startEntry = Math.max(0, startEntry);

    int endEntry;
    if (limit == -1) {
      endEntry = attemptReports.size();
    } else {
      endEntry = Math.min(startEntry + limit, attemptReports.size());
    }

    // Wrapping the subList in a new ArrayList lets entries be replaced below without writing into
    // attemptReports.
    final List<AvroContextReport> retReports =
        new ArrayList<AvroContextReport>(attemptReports.subList(startEntry, endEntry));

    // Only show the metric with the matching metric id in retReports.
    if (metricFilter != null) {
      for (int r = 0; r < retReports.size(); r++) {
        // Each report is copied before filtering, because removing metrics from the cached report
        // would change every later response.
        AvroContextReport report = copyReport(retReports.get(r));
        retReports.set(r, report);
        Iterator<AvroMetric> it = report.metrics.iterator();
        while (it.hasNext()) {
          // Keeps only the metrics whose key appears in metricFilter; an empty filter list strips
          // every metric but keeps the reports.
          if (!metricFilter.contains(new Integer(it.next().key))) {
            it.remove();
          }
        }
      }
    }

    avroContextSummarization.contextReports = retReports;
    avroContextSummarization.paginationSize = retReports.size();

    return avroContextSummarization;
  }

  @Override
  public AvroHealthReports getAvroHealthReports(AvroHealthReportsRequest request)
      throws AvroRemoteException {
    List<AvroHealthReport> reports = new ArrayList<AvroHealthReport>();
    // One GREEN report with no test results per requested subject, so the result's size always
    // equals the subject count.
    for (int i = 0; i < request.getSubjects().size(); i++) {
      AvroHealthReport report = new AvroHealthReport();
      report.setSummary(HealthTestResult.Summary.GREEN.value);
      report.setTestResults(new ArrayList<>());
      reports.add(report);
    }
    AvroHealthReports avroReports = new AvroHealthReports();
    avroReports.setHealthReports(reports);
    return avroReports;
  }

  @Override public AvroHealthReport getAvroHealthReport(
      AvroHealthReportRequest request) {
    // Ignores the request parameter, and just returns a report
    // indicating green status
    AvroHealthReport report = new AvroHealthReport();
    // Every call returns a fresh report marked GREEN with an empty result list.
    report.summary = HealthTestResult.Summary.GREEN.value;
    report.testResults = new ArrayList<>();
    return report;
  }

  @Override public AvroHdfsSummary getHdfsSummary(String serviceName,
      List<String> nameNodeNames, long serviceVersion, long timestampMillis) throws
      AvroRemoteException {
    AvroHdfsSummary summary = new AvroHdfsSummary();
    // Fixed figures that let callers render a summary; the arguments do not affect them.
    summary.sizeFree = 42;
    summary.sizeUsed = 42;
    return summary;
  }

  @Override public AvroHBaseSummary getHBaseSummary(String serviceName,
      List<String> masterNames, long serviceVersion, long timestampMillis) throws
      AvroRemoteException {
    return new AvroHBaseSummary();
  }

  @Override public AvroMapredSummary getMapredSummary(String serviceName,
      List<String> jobTrackerNames, long serviceVersion, long timestampMillis)
      throws AvroRemoteException {
    AvroMapredSummary summary = new AvroMapredSummary();
    // Constant MapReduce summary, independent of the service and timestamp arguments.
    summary.nBlacklistedTTs = 1;
    summary.nMapSlots = 16;
    summary.nReduceSlots = 16;
    summary.nRunningMaps = 2;
    summary.nRunningReduces = 2;
    summary.nRunningJobs = 5;
    return summary;
  }

  @Override public AvroZooKeeperSummary getZooKeeperSummary(String serviceName,
      List<String> zkServerNames, long serviceVersion, long timestampMillis)
      throws AvroRemoteException {
    AvroZooKeeperSummary summary = new AvroZooKeeperSummary();
    // Constant ZooKeeper summary; HBase above returns an empty record instead.
    summary.xid = 52;
    summary.epoch = 1;
    return summary;
  }

  @Override public String getSchema() throws AvroRemoteException {
    // Returns null rather than a schema string.
    return null;
  }

  @Override public AvroTimeSeriesResponse getTimeSeries(ContextType context,
      String contextKey, List<Integer> metricIds, long startTime, long endTime,
      boolean debug) throws AvroRemoteException {

    // A TreeMap keyed by the metric id as a string, so the ids are ordered as text, e.g. "10"
    // before "2".
    Map<String, List<AvroMetric>> metrics = new TreeMap<String, List<AvroMetric>>();
    for (Integer metricId : metricIds) {
      ArrayList<AvroMetric> metricsList = new ArrayList<AvroMetric>();
      Date metricStartTime;
      Date metricEndTime;

      long startInterval = startTime;
      // Caps the number of points at (end-start)/DEFAULT_REPORT_INTERVAL and also stops once the
      // cursor reaches endTime-1. Example: a 10-minute window with 2-minute intervals runs i from
      // 1 to 5, so at most 5 points.
      for (int i = 1;
        i <
            ((endTime - startTime) / DEFAULT_REPORT_INTERVAL + 1) &&
            startInterval < endTime - 1; i++) {
        try {
          // Each point starts at a random time after the cursor and ends at a random time after
          // its own start. Moving the cursor to that end keeps the points in order and free of
          // overlap within the window.
          metricStartTime = getBoundedTime(startInterval, endTime);
          metricEndTime = getBoundedTime(metricStartTime.getTime(), endTime);
        } catch (Exception e) {
          // Failures from getBoundedTime, such as a zero-width window, reach the caller as
          // AvroRemoteException.
          throw new AvroRemoteException(e);
        }
        startInterval = metricEndTime.getTime();

        // Create a metric based on its type.
        FhArchiveRecord fhArchiveRecord;
        FhMetric fhMetric;
        // A metric id whose type is none of the four cases below adds no point, although the
        // cursor has already advanced and random values have been drawn.
        switch (SCHEMA.getMetricInfo(metricId).getType()) {
          case COUNTER:
            // Counter and gauge points differ only in the final flag. The float slots are
            // trigonometric functions of the end time, and the last count slot is a random value
            // from 0 to 9.
            fhArchiveRecord = new FhArchiveRecord(metricStartTime,
                metricEndTime, new Date(Math.abs(randomGenerator.nextLong())),
                Math.abs(randomGenerator.nextLong()),
                (float) Math.sin(metricEndTime.getTime()),
                (float) Math.cos(metricEndTime.getTime()),
                (float) Math.tan(metricEndTime.getTime()),
                (float) Math.sin(metricEndTime.getTime()),
                (float) Math.cos(metricEndTime.getTime()),
                randomGenerator.nextInt(10), false
            );
            fhMetric = new FhMetric(contextKey, metricId, fhArchiveRecord, metricEndTime,
                SCHEMA);
            metricsList.add(CmonAvroUtil.toAvroMetric(fhMetric));
            break;
          case GAUGE:
            fhArchiveRecord = new FhArchiveRecord(metricStartTime,
                metricEndTime, new Date(Math.abs(randomGenerator.nextLong())),
                Math.abs(randomGenerator.nextLong()),
                (float) Math.sin(metricEndTime.getTime()),
                (float) Math.cos(metricEndTime.getTime()),
                (float) Math.tan(metricEndTime.getTime()),
                (float) Math.sin(metricEndTime.getTime()),
                (float) Math.cos(metricEndTime.getTime()),
                randomGenerator.nextInt(10), true
            );
            fhMetric = new FhMetric(contextKey, metricId, fhArchiveRecord, metricEndTime,
                SCHEMA);
            metricsList.add(CmonAvroUtil.toAvroMetric(fhMetric));
            break;
          // LONG and DOUBLE points carry one random non-negative scalar stamped with the point's
          // end time.
          case LONG:
            fhMetric = new FhMetric(contextKey, metricId,
                Math.abs(randomGenerator.nextLong()), metricEndTime, SCHEMA);
            metricsList.add(CmonAvroUtil.toAvroMetric(fhMetric));
            break;
          case DOUBLE:
            fhMetric = new FhMetric(contextKey, metricId,
                Math.abs(randomGenerator.nextDouble()), metricEndTime, SCHEMA);
            metricsList.add(CmonAvroUtil.toAvroMetric(fhMetric));
            break;
        }
      }
      // Every requested id gets an entry, even when its list is empty, for example when the window
      // is shorter than one interval.
      metrics.put(metricId.toString(), metricsList);
    }
    return CmonAvroUtil.toAvroTimeSeriesResponse(metrics);
  }

  private List<Double> buildHeatMapBounds(int metricId, int numBuckets)
    throws AvroRemoteException {

    // Builds numBuckets evenly spaced upper bounds: the first is min+range, and each next one adds
    // range again.
    List<Double> bounds = new ArrayList<Double>(numBuckets);
    // Set up the bounds differently per metric type.
    switch (SCHEMA.getMetricInfo(metricId).getType()) {
      case COUNTER:
      case GAUGE:
      case DOUBLE:
        // Bounds for floating-point metrics.
        float minFloat = randomGenerator.nextFloat();
        float rangeFloat = randomGenerator.nextFloat();
        float nextBoundFloat = minFloat + rangeFloat;
        while (bounds.size() < numBuckets) {
          bounds.add((double) nextBoundFloat);
          nextBoundFloat += rangeFloat;
        }
        break;
      case LONG:
        // Bounds for long metrics.
        long minLong = randomGenerator.nextInt();
        long rangeLong = randomGenerator.nextInt(Integer.MAX_VALUE);
        long nextBoundLong = minLong + rangeLong;
        while (bounds.size() < numBuckets) {
          bounds.add((double) nextBoundLong);
          nextBoundLong += rangeLong;
        }
        break;
      default:
        // Reached for metric types other than the four handled here, so an unknown metric type
        // fails the whole heat-map request.
        throw new AvroRemoteException("Unsupported metric type");
    }
    return bounds;
  }

  @Override public AvroHeatMapSummarization getHeatMapData(ContextType contextType,
      List<Filter> filters, Sort sortBy, AvroMetricSelector xMetric, int numXAxisBuckets,
      AvroMetricSelector yMetric, int numYAxisBuckets, boolean debug)
      throws AvroRemoteException {

    // Bounds for the two axes.
    List<Double> xBounds = buildHeatMapBounds(xMetric.metricId, numXAxisBuckets);
    // The X bounds are drawn before the Y bounds, and then the cell counts, so for a given seed
    // the axes and the counts depend on this order of draws.
    List<Double> yBounds = buildHeatMapBounds(yMetric.metricId, numYAxisBuckets);

    // One list of Y-axis bucket counts per X-axis bucket.
    List<List<Integer>> heatMap = new ArrayList<List<Integer>>(numXAxisBuckets);
    // The matrix is indexed [x][y]: numXAxisBuckets lists, each holding numYAxisBuckets random
    // counts from 0 to 999. The filters, the sort and the debug flag are not read.
    for (int i = 0; i < numXAxisBuckets; i++) {

      // Build the yAxis.
      List<Integer> yAxis = new ArrayList<Integer>(numYAxisBuckets);
      for (int j = 0; j < numYAxisBuckets; j++) {
        // Limit the number of items per bucket.
        yAxis.add(randomGenerator.nextInt(MAX_ITEMS_PER_HEATMAP_BUCKET));
      }
      heatMap.add(yAxis);
    }

    AvroHeatMapSummarization avroHeatMap = new AvroHeatMapSummarization();
    avroHeatMap.heatMap = heatMap;
    avroHeatMap.xBounds = xBounds;
    avroHeatMap.yBounds = yBounds;
    return avroHeatMap;
  }

  /**
   * The only key that getTaskTrackerCountPerRange puts in its map.
   */
  public static final String TT_NAME = "TaskTrackerName";

  @Override public AvroTaskTrackerRange getTaskTrackerCountPerRange(
      List<Filter> filters, String activityName, AvroMetricRange xmetric,
      AvroMetricRange ymetric, boolean debug) throws AvroRemoteException {

    // Map of the Task Tracker to a random number of task trackers.
    AvroTaskTrackerRange taskTracker = new AvroTaskTrackerRange();
    taskTracker.taskTrackerCountMap = new HashMap<String, Integer>();
    // The map always holds exactly one entry: TT_NAME mapped to a random non-negative int. The
    // ranges, filters and activity name are not read.
    taskTracker.taskTrackerCountMap.put(TT_NAME,
        randomGenerator.nextInt(Integer.MAX_VALUE));

    return taskTracker;
  }

  @Override public AvroMRUsageSummarization getMRUsageSummary(AvroMRUsageRequest
      request, boolean debug) throws AvroRemoteException {
    // Returns null rather than a summary.
    return null;
  }

  public AvroTimeSeries2Response getTimeSeries2(final AvroTimeSeries2Request request) throws
      AvroRemoteException {
    final AvroTimeSeries2Response response = new AvroTimeSeries2Response();
    // Builds one response element per requested time-series group. Each element holds one series
    // per requested metric id, in request order.
    final AvroTimeSeries2ResponseElement[] elements = new AvroTimeSeries2ResponseElement[request.timeSeriesGroups.size()];
    for (int i = 0; i < elements.length; i++) {
      elements[i] = new AvroTimeSeries2ResponseElement();
      final SingleMetricData[] metrics = new SingleMetricData[request.metricIds.size()];
      for (int j = 0; j < metrics.length; j++) {
        final DoubleMetricValue value = new DoubleMetricValue();
        // Each series holds one point, with value 2, at the window's midpoint in epoch seconds.
        // For example, 0 to 120000 ms gives 60000 ms, which is 60 s.
        value.timestampSeconds =
            ((request.startTimeMillis + request.endTimeMillis) / 2) / 1000;
        value.value = 2;

        metrics[j] = new SingleMetricData();
        metrics[j].metricId = request.metricIds.get(j);
        // Arrays.asList gives fixed-size lists, so callers cannot add points to or remove points
        // from the returned series.
        metrics[j].values = Arrays.asList(new DoubleMetricValue[]{ value});
      }
      elements[i].data = Arrays.asList(metrics);
      elements[i].queryTraceInfo = Lists.newArrayList();
    }
    response.elements = Arrays.asList(elements);
    return response;
  }

  @Override
  public TimeSeriesGroupsResponse findTimeSeriesGroups(FindTimeSeriesGroupsRequest request) throws AvroRemoteException {
    // These query methods throw the unchecked UnsupportedOperationException, which reaches callers
    // directly and is not wrapped in AvroRemoteException.
    throw new UnsupportedOperationException("unimplemented");
  }

  @Override
  public Void killJob(KillJobRequest request) throws AvroRemoteException {
    throw new UnsupportedOperationException("unimplemented");
  }

  @Override
  public TimeSeriesQueryResponse queryTimeSeries(TimeSeriesQueryRequest request) throws AvroRemoteException {
    throw new UnsupportedOperationException("unimplemented");
  }

  @Override
  public TimeSeriesMultiQueryResponse queryMultiTimeSeries(TimeSeriesMultiQueryRequest multiRequest) throws AvroRemoteException {
    throw new UnsupportedOperationException("unimplemented");
  }
}
