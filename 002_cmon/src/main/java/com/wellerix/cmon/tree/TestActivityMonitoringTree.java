/*
 * Unit tests drive the in-memory activity tree (service, job and attempt nodes, plus synthetic pig
 * and oozie parents) and check what the Persisters and the tree walker write to the database. Each
 * test builds its own ActivityMonitoringTree and feeds it metric values made with CmonAvroUtil. It
 * then either reads a node's aggregators directly, or persists and reads the resulting DbActivity
 * or DbAttempt rows back through a TreeEntityManager opened with beginForRollbackAndReadonly. The
 * emf, partitionDesignator, activityAndAttemptStore, dbType and minute helpers come from
 * BaseActivityTreeTest. Time is simulated by passing explicit instants to walker.run, so node
 * closing, retirement and expiry can be checked at chosen offsets.
 */
package com.wellerix.cmon.tree;

import static com.google.common.collect.Iterables.getOnlyElement;
import static com.google.common.collect.Lists.newArrayList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema.ActivityType;
import com.wellerix.cmon.MetricSchema.AttemptStatus;
import com.wellerix.cmon.MetricSchema.TaskType;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.CmonAvroUtil;
import com.wellerix.cmon.firehose.CounterValueAggregator;
import com.wellerix.cmon.firehose.GaugeValueAggregator2;
import com.wellerix.cmon.firehose.ValueAggregator;
import com.wellerix.cmon.tree.BaseTreeData.TreeState;
import com.wellerix.cmon.tree.Persisters.PersistAttemptResult;
import com.wellerix.cmon.tree.db.ActivityAndAttemptStore;
import com.wellerix.cmon.tree.db.DbActivity;
import com.wellerix.cmon.tree.db.DbActivityAttribute;
import com.wellerix.cmon.tree.db.DbAttempt;
import com.wellerix.cmon.tree.db.DbAttemptLastMetricValue;
import com.wellerix.cmon.tree.db.TreeEntityManager;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Map.Entry;

import javax.persistence.EntityManager;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class TestActivityMonitoringTree extends BaseActivityTreeTest {

  /**
   * Service names used as the first key of tree lookups. Tests are spread over these eleven names,
   * and several tests share MAPREDUCE1 or MAPREDUCE3. Each name carries the simple class name as a
   * suffix, which keeps it apart from service names built from other class names.
   */
  private static final String MAPREDUCE11 = "mapreduce11_" + TestActivityMonitoringTree.class.getSimpleName();
  private static final String MAPREDUCE10 = "mapreduce10_" + TestActivityMonitoringTree.class.getSimpleName();
  private static final String MAPREDUCE9 = "mapreduce9_" + TestActivityMonitoringTree.class.getSimpleName();
  private static final String MAPREDUCE8 = "mapreduce8_" + TestActivityMonitoringTree.class.getSimpleName();
  private static final String MAPREDUCE7 = "mapreduce7_" + TestActivityMonitoringTree.class.getSimpleName();
  private static final String MAPREDUCE6 = "mapreduce6_" + TestActivityMonitoringTree.class.getSimpleName();
  private static final String MAPREDUCE5 = "mapreduce5_" + TestActivityMonitoringTree.class.getSimpleName();
  private static final String MAPREDUCE4 = "mapreduce4_" + TestActivityMonitoringTree.class.getSimpleName();
  private static final String MAPREDUCE3 = "mapreduce3_" + TestActivityMonitoringTree.class.getSimpleName();
  private static final String MAPREDUCE2 = "mapreduce2_" + TestActivityMonitoringTree.class.getSimpleName();
  private static final String MAPREDUCE1 = "mapreduce1_" + TestActivityMonitoringTree.class.getSimpleName();

  /**
   * Double comparison tolerance.
   */
  private static final double EPSILON = 1e-6;

  /**
   * Two attempts of one job each send a counter (TOTAL_CPU_USER) and a gauge (MEM_RSS). The
   * job-level aggregators are read through getAggregatorsForTest and cast to ValueAggregator so
   * getAggregate can be called at a given instant.
   */
  @Test
  public void testAttemptMetricAggregation() {

    ActivityMonitoringTree tree = new ActivityMonitoringTree();

    AttemptTreeData ad1 = tree
        .getAttemptData(MAPREDUCE1, "job1tama", "tama_attempt1");
    MetricEnum counterMetric = MetricEnum.TOTAL_CPU_USER;
    MetricEnum gaugeMetric = MetricEnum.MEM_RSS;

    ad1.receiveMetrics(new Instant(), ImmutableList.of(CmonAvroUtil.mv(
        counterMetric, 0.1)));
    ad1.receiveMetrics(new Instant(), ImmutableList.of(CmonAvroUtil.mv(
        gaugeMetric, 0.1)));

    AttemptTreeData ad2 = tree.getAttemptData(MAPREDUCE1, "job1tama",
        "tama_attempt2");
    ad2.receiveMetrics(new Instant(), ImmutableList.of(CmonAvroUtil.mv(
        counterMetric, 0.2)));
    ad2.receiveMetrics(new Instant(), ImmutableList.of(CmonAvroUtil.mv(
        gaugeMetric, 0.2)));

    // Both aggregates are the sum over the two live attempts: 0.1 from attempt1 plus 0.2 from
    // attempt2 gives 0.3 for the counter and for the gauge.
    Assert.assertEquals(0.3, ((ValueAggregator) tree
        .getJobData(MAPREDUCE1, "job1tama").getAggregatorsForTest()
        .get(counterMetric)).getAggregate(new Instant()), EPSILON);
    Assert.assertEquals(0.3, ((ValueAggregator) tree
        .getJobData(MAPREDUCE1, "job1tama").getAggregatorsForTest()
        .get(gaugeMetric)).getAggregate(new Instant()), EPSILON);

    // The completion status is sent with mvState, which carries its own timestamp, and the
    // AttemptStatus ordinal as the value. This is what moves attempt1 out of the live set.
    ad1.receiveMetrics(
        new Instant(),
        ImmutableList.of(CmonAvroUtil.mvState(MetricEnum.ATTEMPT_STATUS,
            new Instant(), AttemptStatus.SUCCEEDED.ordinal())));

    // a completed attempt keeps its counter but drops out of the gauge
    Assert.assertEquals(0.3, ((ValueAggregator) tree
        .getJobData(MAPREDUCE1, "job1tama").getAggregatorsForTest()
        .get(counterMetric)).getAggregate(new Instant()), EPSILON);
    // After attempt1 completes, the gauge holds only attempt2's 0.2 while the counter stays at
    // 0.3.
    Assert.assertEquals(0.2, ((ValueAggregator) tree
        .getJobData(MAPREDUCE1, "job1tama").getAggregatorsForTest()
        .get(gaugeMetric)).getAggregate(new Instant()), EPSILON);

    // The finished attempt now sends much larger values. If they were taken in, the counter would
    // leave 0.3 and the gauge would leave 0.2; the assertions below expect neither to change.
    ad1.receiveMetrics(new Instant(),
        ImmutableList.of(CmonAvroUtil.mv(counterMetric, 300.0)));
    ad1.receiveMetrics(new Instant(),
        ImmutableList.of(CmonAvroUtil.mv(gaugeMetric, 100.0)));

    // we shouldn't record any new values from a completed attempt
    Assert.assertEquals(0.3, ((ValueAggregator) tree
        .getJobData(MAPREDUCE1, "job1tama").getAggregatorsForTest()
        .get(counterMetric)).getAggregate(new Instant()), EPSILON);
    Assert.assertEquals(0.2, ((ValueAggregator) tree
        .getJobData(MAPREDUCE1, "job1tama").getAggregatorsForTest()
        .get(gaugeMetric)).getAggregate(new Instant()), EPSILON);

  }

  /**
   * A running job is persisted and read back, then finished and persisted again. The test checks
   * which metrics become last metric values, that SUBMIT_TIME becomes the activity's begin, and
   * that the final persist writes completed-job values.
   */
  @Test
  public void testJobPersistence() {
    Instant startTime = new Instant();

    ActivityMonitoringTree tree = new ActivityMonitoringTree();

    AttemptTreeData ad1 = tree.getAttemptData(MAPREDUCE1, "job1jp",
        "jp_job1_attempt1");

    MetricEnum gaugeMetric = MetricEnum.MEM_RSS;
    ad1.receiveMetrics(new Instant(), ImmutableList.of(CmonAvroUtil.mv(
        gaugeMetric, 0.1)));

    JobTreeData jobData = tree.getJobData(MAPREDUCE1, "job1jp");
    jobData.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.NUM_DESIRED_MAPS, 1.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, startTime.getMillis())));

    // The Persisters get a null second argument and the base class's store. persistJobData is
    // expected to create the row and give jobData the database id used in the lookup below.
    Persisters persist = new Persisters(emf, null, activityAndAttemptStore);
    persist.persistJobData(jobData);

    // start a new TEM so we get a fresh db
    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);

    try {
      tem.beginForRollbackAndReadonly();
      DbActivity activity;
      // getDatabaseId is read while holding the job node's monitor. The id comes from the persist
      // call above, and findActivity needs it to find the row.
      synchronized (jobData) {
        activity = tem.findActivity(jobData.getDatabaseId(), true);
      }

      // make sure the number of maps received was stored
      Assert.assertTrue(activity.getLastMetricValues().containsKey(
          MetricEnum.NUM_DESIRED_MAPS.getUniqueMetricId()));
      // anything is stored for live jobs
      Assert.assertTrue(activity.getLastMetricValues().containsKey(
          gaugeMetric.getUniqueMetricId()));

      // should not receive submit time via metrics, only on initial poll
      Assert.assertFalse(activity.getLastMetricValues().containsKey(
          MetricEnum.SUBMIT_TIME.getUniqueMetricId()));

      // NUM_DESIRED_MAPS is stored as 1.0. SUBMIT_TIME is absent as a metric but shows up as
      // begin, equal to startTime, and end stays null because the job has no completed status yet.
      Assert.assertEquals(1.0, (activity.getLastMetricValues().get(
          MetricEnum.NUM_DESIRED_MAPS.getUniqueMetricId()).getValue()), 0.001);
      Assert.assertEquals(startTime, activity.getBegin());
      Assert.assertEquals(null, activity.getEnd());
    } finally {
      tem.close();
    }
    // finish up the job

    jobData.receiveMetricValues(ImmutableList.of(CmonAvroUtil.mv(
        MetricEnum.ACTIVITY_STATUS,
        ActivityStatus.SUCCEEDED.ordinal()
        )));

    // The instant is captured before the second persist, so the check that modTime is at or after
    // it shows the final write refreshed the modification time.
    Instant now = new Instant();
    Persisters persist2 = new Persisters(emf, null, activityAndAttemptStore);
    persist2.persistJobData(jobData);

    // The helper is given a null end time, so only the presence and ordering of begin, end and
    // modTime are checked for the end, and the stored final status must be SUCCEEDED.
    DbActivity activity = testJobFinalStatus(jobData, startTime, null,
        ActivityStatus.SUCCEEDED);
    Assert.assertTrue(activity.getModTime().getMillis() >= now.getMillis());
  }

  /**
   * Follows the same flow as testJobPersistence, but the job reports special double values. It
   * checks which of them reach the last metric values table and how the stored ones read back.
   */
  @Test
  public void testJobPersistenceWithInvalidMetrics() {
    Instant startTime = new Instant();

    ActivityMonitoringTree tree = new ActivityMonitoringTree();

    String jobId = "job1jpNaN";
    AttemptTreeData ad1 = tree.getAttemptData(MAPREDUCE1, jobId,
        "jpNaN_job1_attempt1");

    MetricEnum gaugeMetric = MetricEnum.MEM_RSS;
    ad1.receiveMetrics(new Instant(),
        ImmutableList.of(CmonAvroUtil.mv(gaugeMetric, 0.1)));

    JobTreeData jobData = tree.getJobData(MAPREDUCE1, jobId);
    // Expected outcomes, as asserted below: NaN, NEGATIVE_INFINITY and POSITIVE_INFINITY leave no
    // row. MAX_VALUE, MIN_VALUE and MIN_NORMAL are each stored. SUBMIT_TIME again appears only as
    // begin.
    jobData.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.NUM_DESIRED_MAPS, 1.0),
        CmonAvroUtil.mv(MetricEnum.NUM_DESIRED_REDUCES, Double.NaN),
        CmonAvroUtil.mv(MetricEnum.HDFS_READ, Double.MAX_VALUE),
        CmonAvroUtil.mv(MetricEnum.HDFS_WRITE, Double.MIN_VALUE),
        CmonAvroUtil.mv(MetricEnum.DISK_READ, Double.MIN_NORMAL),
        CmonAvroUtil.mv(MetricEnum.DISK_WRITE, Double.NEGATIVE_INFINITY),
        CmonAvroUtil.mv(MetricEnum.MAP_INPUT_BYTES, Double.POSITIVE_INFINITY),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, startTime.getMillis())));

    Persisters persist = new Persisters(emf, null, activityAndAttemptStore);
    persist.persistJobData(jobData);

    // start a new TEM so we get a fresh db
    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);

    try {
      tem.beginForRollbackAndReadonly();
      DbActivity activity;
      synchronized (jobData) {
        activity = tem.findActivity(jobData.getDatabaseId(), true);
      }

      // make sure the number of maps received was stored
      Assert.assertTrue(activity.getLastMetricValues().containsKey(
          MetricEnum.NUM_DESIRED_MAPS.getUniqueMetricId()));

      // invalid value parsed to NULL, therefore not in aggregates
      Assert.assertFalse(activity.getLastMetricValues().containsKey(
          MetricEnum.NUM_DESIRED_REDUCES.getUniqueMetricId()));

      Assert.assertTrue(activity.getLastMetricValues().containsKey(
          MetricEnum.HDFS_READ.getUniqueMetricId()));
      // Except on MySQL, Double.MAX_VALUE is expected to read back exactly as Float.MAX_VALUE.
      // Double.compare returns 0 only for an exact match, so no tolerance applies here.
      if (!dbType.isMySQL()) {
        // stored values are checked at float precision, except on MySQL
        Assert.assertEquals(0, Double.compare(activity.getLastMetricValues()
            .get(MetricEnum.HDFS_READ.getUniqueMetricId()).getValue(),
            Float.MAX_VALUE));
      }

      Assert.assertTrue(activity.getLastMetricValues().containsKey(
          MetricEnum.HDFS_WRITE.getUniqueMetricId()));
      if (!dbType.isMySQL()) {
        Assert.assertEquals(0, Double.compare(activity.getLastMetricValues()
            .get(MetricEnum.HDFS_WRITE.getUniqueMetricId()).getValue(),
            Float.MIN_VALUE));
      }

      Assert.assertTrue(activity.getLastMetricValues().containsKey(
          MetricEnum.DISK_READ.getUniqueMetricId()));
      // Double.MIN_NORMAL is expected to read back as Float.MIN_VALUE, the same result as
      // Double.MIN_VALUE above.
      if (!dbType.isMySQL()) {
        Assert.assertEquals(0, Double.compare(activity.getLastMetricValues()
            .get(MetricEnum.DISK_READ.getUniqueMetricId()).getValue(),
            Float.MIN_VALUE));
      }

      // Negative Infinite is extracted as NULL in metrics transfer
      Assert.assertFalse(activity.getLastMetricValues().containsKey(
          MetricEnum.DISK_WRITE.getUniqueMetricId()));

      // Positive Infinite is extracted as NULL in metrics transfer
      Assert.assertFalse(activity.getLastMetricValues().containsKey(
          MetricEnum.MAP_INPUT_BYTES.getUniqueMetricId()));

      // anything is stored for live jobs
      Assert.assertTrue(activity.getLastMetricValues().containsKey(
          gaugeMetric.getUniqueMetricId()));

      // should not receive submit time via metrics, only on initial poll
      Assert.assertFalse(activity.getLastMetricValues().containsKey(
          MetricEnum.SUBMIT_TIME.getUniqueMetricId()));

      Assert.assertEquals(1.0, activity.getLastMetricValues().get(
          MetricEnum.NUM_DESIRED_MAPS.getUniqueMetricId()).getValue(), 0.001);
      Assert.assertEquals(startTime, activity.getBegin());
      Assert.assertEquals(null, activity.getEnd());
    } finally {
      tem.close();
    }
    // finish up the job

    jobData.receiveMetricValues(ImmutableList.of(CmonAvroUtil.mv(
        MetricEnum.ACTIVITY_STATUS,
        ActivityStatus.SUCCEEDED.ordinal()
        )));

    // The second persist follows the same path as in testJobPersistence. The job keeps receiving
    // SUCCEEDED, and the final metrics are checked through testJobFinalStatus.
    Instant now = new Instant();
    Persisters persist2 = new Persisters(emf, null, activityAndAttemptStore);
    persist2.persistJobData(jobData);

    DbActivity activity = testJobFinalStatus(jobData, startTime, null,
        ActivityStatus.SUCCEEDED);
    Assert.assertTrue(activity.getModTime().getMillis() >= now.getMillis());
  }

  /**
   * Two jobs report a SUBMIT_TIME one millisecond older than a one-day retention period. The test
   * checks that neither they nor their attempts are persisted, and how the walker closes and later
   * removes them from the tree.
   */
  @Test
  public void testJobsStartedBeforeRetentionPeriod() {

    // Set the retention durations to 1 day with a mock CMONConfiguration
    CMONConfiguration mockConf = spy(CMONConfiguration.getSingleton());
    Duration retentionPeriod = Duration.standardDays(1);
    // doReturn(...).when(spy) stubs the getters without calling the real methods while stubbing.
    // The store built from the spy therefore sees one-day activity and attempt purge durations,
    // and the rest of the singleton's behaviour is unchanged.
    doReturn(retentionPeriod).when(mockConf).getActivityPurgeDuration();
    doReturn(retentionPeriod).when(mockConf).getAttemptPurgeDuration();
    ActivityAndAttemptStore testStore = new ActivityAndAttemptStore(emf,
        mockConf);

    Instant now = new Instant();
    // beforeRetention is now minus 24 hours minus 1 ms. For example, with now at 12:00:00.000 on
    // some day, it is 11:59:59.999 on the previous day, just outside the one-day window.
    Instant beforeRetention = now.minus(retentionPeriod).minus(1);

    ActivityMonitoringTree tree = new ActivityMonitoringTree();

    // This walker uses testStore, so its retention decisions use the one-day durations. The
    // separate Persisters calls below also pass testStore until the job is finished.
    ActivityTreeWalkerAndPersister walker = new ActivityTreeWalkerAndPersister(
        "test", emf, tree, null, testStore);

    // Create an attempt whose job was submitted before the retention period,
    // so it is too old to persist
    AttemptTreeData ad1 = tree.getAttemptData(MAPREDUCE1,
        "job1_retention_test", "jp_job1_attempt1_retention_test");

    MetricEnum gaugeMetric = MetricEnum.MEM_RSS;
    // Need to mark mappers so that the activity is eligible for persistence
    ad1.receiveMetrics(
        new Instant(),
        ImmutableList.of(CmonAvroUtil.mv(gaugeMetric, 0.1),
            CmonAvroUtil.mvState(MetricEnum.TASK_TYPE, now, TaskType.MAP.ordinal())));

    JobTreeData job1Data = tree.getJobData(MAPREDUCE1, "job1_retention_test");
    job1Data.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.NUM_DESIRED_MAPS, 1.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, beforeRetention.getMillis())));

    // Do the same thing for an attempt associated with a second job
    AttemptTreeData ad2 = tree.getAttemptData(MAPREDUCE1,
        "job2_retention_test", "jp_job2_attempt1_retention_test");

    // Need to mark mappers so that the activity is eligible for persistence
    ad2.receiveMetrics(
        new Instant(),
        ImmutableList.of(CmonAvroUtil.mv(gaugeMetric, 0.1),
            CmonAvroUtil.mvState(MetricEnum.TASK_TYPE, now, TaskType.MAP.ordinal())));

    JobTreeData job2Data = tree.getJobData(MAPREDUCE1, "job2_retention_test");
    job2Data.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.NUM_DESIRED_MAPS, 1.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, beforeRetention.getMillis())));

    // Persist job 1
    new Persisters(emf, null, testStore).persistJobData(job1Data);

    // Should not be able to persist attempt 1 (too old)
    assertEquals(PersistAttemptResult.ATTEMPT_TOO_OLD,
        new Persisters(emf, null, testStore).persistAttemptDataInternal(ad1));
    // Job1 is persisted, and then its attempt is rejected with ATTEMPT_TOO_OLD. Job2 follows the
    // same order.
    new Persisters(emf, null, testStore).persistJobData(job2Data);

    // Should not be able to persist attempt 2 (too old)
    assertEquals(PersistAttemptResult.ATTEMPT_TOO_OLD,
        new Persisters(emf, null, testStore).persistAttemptDataInternal(ad2));
    // Neither job got a database id, and both stay RUNNING, even though persistJobData was called
    // on each. The too-old submit time kept both out of the database.
    synchronized (job1Data) {
      // Make sure nothing was persisted to the db
      assertEquals(null, job1Data.getDatabaseId());
      assertTrue(job1Data.getState() == TreeState.RUNNING);
    }

    synchronized (job2Data) {
      // Make sure nothing was persisted to the db
      assertEquals(null, job2Data.getDatabaseId());
      assertTrue(job2Data.getState() == TreeState.RUNNING);
    }

    // A by-name lookup with the second argument false also finds no row for either job, so nothing
    // was written under the job ids.
    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);
    try {
      tem.beginForRollbackAndReadonly();
      DbActivity activity;
      synchronized (job1Data) {
        activity = tem.findActivityByName(job1Data.getJobId(), false);
      }
      assertEquals(null, activity);
      synchronized (job2Data) {
        activity = tem.findActivityByName(job2Data.getJobId(), false);
      }
      assertEquals(null, activity);
    } finally {
      tem.close();
    }

    // Finish up the job
    job1Data.receiveMetricValues(ImmutableList.of(CmonAvroUtil.mv(
        MetricEnum.ACTIVITY_STATUS, ActivityStatus.SUCCEEDED.ordinal())));
    // Job1 now has a SUCCEEDED status and is persisted again, this time through the base class's
    // store.
    Persisters persist2 = new Persisters(emf, null, activityAndAttemptStore);
    persist2.persistJobData(job1Data);

    // Make sure the activity state changes to FINISHED_AND_CLOSED after the
    // walker runs, but before the activity expiration period passes
    walker.run();
    // After one walk, the finished job1 is FINISHED_AND_CLOSED, while job2, which never got a
    // status, remains RUNNING.
    synchronized (job1Data) {
      assertEquals(TreeState.FINISHED_AND_CLOSED, job1Data.getState());
    }
    synchronized (job2Data) {
      assertEquals(TreeState.RUNNING, job2Data.getState());
    }

    // Run the walker again; the activity should still be in state
    // FINISHED_AND_CLOSED
    walker.run(now.plus(Duration.standardMinutes(6)));
    // A walk six minutes later leaves both states as they were: closed job1 stays closed, and job2
    // is neither closed nor removed yet.
    synchronized (job1Data) {
      assertEquals(TreeState.FINISHED_AND_CLOSED, job1Data.getState());
    }
    synchronized (job2Data) {
      assertEquals(TreeState.RUNNING, job2Data.getState());
    }

    // Run the walker at a time after the activity has expired and check that
    // the jobs are not in the tree.
    walker.run(now.plus(Duration.standardMinutes(20)));
    // At twenty minutes both jobs are absent from the service's getByJob map. Job2 is removed even
    // though it was still RUNNING at the six-minute walk.
    MrServiceTreeData mrService = tree.getMrServiceData(MAPREDUCE1);
    // getByJob is keyed by job id, so the jobs are looked up by their ids.
    assertNull(mrService.getByJob().get(job1Data.getJobId()));
    assertNull(mrService.getByJob().get(job2Data.getJobId()));
  }

  /**
   * Two jobs with no attempts, submitted just before the one-day retention window, are expected to
   * be dropped from the tree on the first walk. They get no database row, and their in-memory
   * state is never changed.
   */
  @Test
  public void testImmediateRetirement() {

    // Set the retention durations to 1 day with a mock CMONConfiguration
    CMONConfiguration mockConf = spy(CMONConfiguration.getSingleton());
    Duration retentionPeriod = Duration.standardDays(1);
    doReturn(retentionPeriod).when(mockConf).getActivityPurgeDuration();
    doReturn(retentionPeriod).when(mockConf).getAttemptPurgeDuration();
    ActivityAndAttemptStore testStore = new ActivityAndAttemptStore(emf,
        mockConf);

    Instant now = new Instant();
    // The cutoff is computed the same way as in testJobsStartedBeforeRetentionPeriod: one day and
    // one millisecond before now.
    Instant beforeRetention = now.minus(retentionPeriod).minus(1);

    ActivityMonitoringTree tree = new ActivityMonitoringTree();

    ActivityTreeWalkerAndPersister walker = new ActivityTreeWalkerAndPersister(
        "test", emf, tree, null, testStore);

    // Create a job submitted before the retention period
    JobTreeData job1Data = tree.getJobData(MAPREDUCE1,
        "job1_immediate_retention_test");
    job1Data.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.NUM_DESIRED_MAPS, 1.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, beforeRetention.getMillis())));

    // Do the same thing for a second job
    JobTreeData job2Data = tree.getJobData(MAPREDUCE1,
        "job2_immediate_retention_test");
    job2Data.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.NUM_DESIRED_MAPS, 1.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, beforeRetention.getMillis())));

    // This should immediately retire both jobs without persisting any data
    walker.run();
    // The test still holds references to both job nodes after the walk. They report RUNNING, so
    // removal from the tree did not pass through any closing state.
    synchronized (job1Data) {
      assertEquals(TreeState.RUNNING, job1Data.getState());
    }

    synchronized (job2Data) {
      assertEquals(TreeState.RUNNING, job2Data.getState());
    }

    // Both job ids are missing from getByJob after the single walk, with no time advanced, unlike
    // the twenty-minute walk needed in testJobsStartedBeforeRetentionPeriod.
    MrServiceTreeData mrService = tree.getMrServiceData(MAPREDUCE1);
    assertNull(mrService.getByJob().get(job1Data.getJobId()));
    assertNull(mrService.getByJob().get(job2Data.getJobId()));
    synchronized (job1Data) {
      // Make sure nothing was persisted to the db
      assertEquals(null, job1Data.getDatabaseId());
      assertTrue(job1Data.getState() == TreeState.RUNNING);
    }

    synchronized (job2Data) {
      // Make sure nothing was persisted to the db
      assertEquals(null, job2Data.getDatabaseId());
      assertTrue(job2Data.getState() == TreeState.RUNNING);
    }

    // No DbActivity exists under either job id, so the retirement wrote nothing.
    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);
    try {
      tem.beginForRollbackAndReadonly();
      DbActivity activity;
      synchronized (job1Data) {
        activity = tem.findActivityByName(job1Data.getJobId(), false);
      }
      assertEquals(null, activity);
      synchronized (job2Data) {
        activity = tem.findActivityByName(job2Data.getJobId(), false);
      }
      assertEquals(null, activity);
    } finally {
      tem.close();
    }
  }

  /**
   * Reads a job's activity row and checks the values expected after completion. It returns the row
   * so callers can make further checks, such as modTime against a captured instant. Null startTime
   * or endTime skips the exact comparison for that bound.
   */
  private DbActivity testJobFinalStatus(JobTreeData jobData, Instant startTime,
      Instant endTime, ActivityStatus finalStatus) {

    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);
    try {
      tem.beginForRollbackAndReadonly();
      DbActivity activity;
      synchronized (jobData) {
        // The database id is used when the node has one. Otherwise the row is looked up by job id,
        // which covers nodes that were re-created in the tree after their row was written, as
        // newMr in testRetireOnly.
        if (null != jobData.getDatabaseId()) {
          activity = tem.findActivity(jobData.getDatabaseId(), true);
        } else {
          activity = tem.findActivityByName(jobData.getJobId(), true);
        }
      }

      // for a completed job we only keep final metrics
      Assert.assertTrue(activity.getLastMetricValues().containsKey(
          MetricEnum.CPU_USER.getUniqueMetricId()));
      Assert.assertTrue(activity.getLastMetricValues().containsKey(
          MetricEnum.CPU_SYSTEM.getUniqueMetricId()));
      // should not receive submit time via metrics, only on initial poll
      Assert.assertFalse(activity.getLastMetricValues().containsKey(
          MetricEnum.SUBMIT_TIME.getUniqueMetricId()));
      Assert.assertFalse(activity.getLastMetricValues().containsKey(
          MetricEnum.FINISH_TIME.getUniqueMetricId()));
      Assert.assertFalse(activity.getLastMetricValues().containsKey(
          MetricEnum.MOD_TIME.getUniqueMetricId()));

      // running counts are reset to zero
      Assert.assertTrue(activity.getLastMetricValues().containsKey(
          MetricEnum.MAPS_RUNNING.getUniqueMetricId()));
      Assert.assertTrue(activity.getLastMetricValues().containsKey(
          MetricEnum.REDUCES_RUNNING.getUniqueMetricId()));

      // progress should always go 100%
      Assert.assertTrue(activity.getLastMetricValues().containsKey(
          MetricEnum.MAP_PROGRESS.getUniqueMetricId()));
      Assert.assertTrue(activity.getLastMetricValues().containsKey(
          MetricEnum.REDUCE_PROGRESS.getUniqueMetricId()));
      Assert.assertTrue(activity.getLastMetricValues().containsKey(
          MetricEnum.ACTIVITY_STATUS.getUniqueMetricId()));

      // Expected final values with a tolerance of 0.001: CPU_USER and CPU_SYSTEM are 0.0,
      // MAPS_RUNNING and REDUCES_RUNNING are 0, and MAP_PROGRESS and REDUCE_PROGRESS are 100.0.
      Assert.assertEquals(0.0, activity.getLastMetricValues()
          .get(MetricEnum.CPU_USER.getUniqueMetricId()).getValue(), 0.001);
      Assert.assertEquals(0.0, activity.getLastMetricValues()
          .get(MetricEnum.CPU_SYSTEM.getUniqueMetricId()).getValue(), 0.001);
      Assert.assertEquals(0, activity.getLastMetricValues()
          .get(MetricEnum.MAPS_RUNNING.getUniqueMetricId()).getValue(), 0.001);
      Assert.assertEquals(0, activity.getLastMetricValues()
          .get(MetricEnum.REDUCES_RUNNING.getUniqueMetricId()).getValue(),
          0.001);
      Assert.assertEquals(100.0, activity.getLastMetricValues()
          .get(MetricEnum.MAP_PROGRESS.getUniqueMetricId()).getValue(), 0.001);
      Assert.assertEquals(100.0, activity.getLastMetricValues()
          .get(MetricEnum.REDUCE_PROGRESS.getUniqueMetricId()).getValue(),
          0.001);
      // The status is stored as a double holding the enum ordinal. It is cast to int and mapped
      // back with getByOrdinal, so a stored 2.0 would map to the constant with ordinal 2.
      ActivityStatus status = ActivityStatus
          .getByOrdinal((int) (activity.getLastMetricValues()
              .get(MetricEnum.ACTIVITY_STATUS.getUniqueMetricId()).getValue()));
      Assert.assertTrue(status.isCompleted());
      Assert.assertEquals(finalStatus, status);

      Assert.assertTrue(null != activity.getBegin());
      Assert.assertTrue(null != activity.getEnd());
      Assert.assertNotNull(activity.getModTime());

      // Begin and end must be positive even for jobs that reported SUBMIT_TIME or FINISH_TIME of
      // -1.0 or 0.0. Those callers pass null start and end, so only these range checks apply to
      // them.
      Assert.assertTrue(activity.getBegin().getMillis() > 0);
      Assert.assertTrue(activity.getEnd().getMillis() > 0);
      Assert.assertTrue(activity.getModTime().getMillis() >= activity.getEnd()
          .getMillis());
      if (null != startTime) {
        Assert.assertEquals(startTime, activity.getBegin());
      }
      if (null != endTime) {
        Assert.assertEquals(endTime, activity.getEnd());
      }
      // This accepts begin equal to end or before it, so a job whose submit and finish times are
      // the same instant passes.
      Assert.assertTrue(activity.getBegin().getMillis() == activity.getEnd()
          .getMillis()
          || activity.getBegin().isBefore(activity.getEnd().getMillis()));

      return activity;
    } finally {
      tem.close();
    }
  }

  /**
   * Does the same checks as testJobFinalStatus for a synthetic node, minus the running-count and
   * progress metrics. It looks the row up only by database id, so the synthetic node must have
   * been persisted. Its begin is compared with startTime unconditionally.
   */
  private DbActivity testSynJobFinalStatus(SyntheticTreeData synData,
      Instant startTime) {

    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);
    try {
      tem.beginForRollbackAndReadonly();
      DbActivity activity;
      synchronized (synData) {
        activity = tem.findActivity(synData.getDatabaseId(), true);
      }

      // for a completed job we only keep final metrics
      Assert.assertTrue(activity.getLastMetricValues().containsKey(
          MetricEnum.CPU_USER.getUniqueMetricId()));
      Assert.assertTrue(activity.getLastMetricValues().containsKey(
          MetricEnum.CPU_SYSTEM.getUniqueMetricId()));
      // should not receive submit time via metrics, only on initial poll
      Assert.assertFalse(activity.getLastMetricValues().containsKey(
          MetricEnum.SUBMIT_TIME.getUniqueMetricId()));
      Assert.assertFalse(activity.getLastMetricValues().containsKey(
          MetricEnum.FINISH_TIME.getUniqueMetricId()));
      Assert.assertFalse(activity.getLastMetricValues().containsKey(
          MetricEnum.MOD_TIME.getUniqueMetricId()));

      Assert.assertTrue(activity.getLastMetricValues().containsKey(
          MetricEnum.ACTIVITY_STATUS.getUniqueMetricId()));

      Assert.assertEquals(0.0, activity.getLastMetricValues()
          .get(MetricEnum.CPU_USER.getUniqueMetricId()).getValue(), 0.001);
      Assert.assertEquals(0.0, activity.getLastMetricValues()
          .get(MetricEnum.CPU_SYSTEM.getUniqueMetricId()).getValue(), 0.001);

      ActivityStatus status = ActivityStatus
          .getByOrdinal((int) (activity.getLastMetricValues()
              .get(MetricEnum.ACTIVITY_STATUS.getUniqueMetricId()).getValue()));
      Assert.assertTrue(status.isCompleted());
      // For synthetic nodes the expected begin is the earliest submit time among their jobs. For
      // example, testEarlyExpiration passes startTime minus one minute for the oozie node, because
      // the MR job bound to it was submitted then.
      Assert.assertEquals(startTime, activity.getBegin());
      Assert.assertTrue(null != activity.getEnd());
      Assert.assertTrue(activity.getBegin().getMillis() == activity.getEnd()
          .getMillis()
          || activity.getBegin().isBefore(activity.getEnd().getMillis()));

      Assert.assertNotNull(activity.getModTime());
      Assert.assertTrue(activity.getModTime().getMillis() >= activity.getEnd()
          .getMillis());

      return activity;
    } finally {
      tem.close();
    }
  }

  /**
   * Two unrelated trees persist the same job id one after the other. The test checks that the
   * database ends with one row that took the second tree's values, except for begin.
   */
  @Test
  public void testJobPersistenceWithNewTree() {
    String JOB_ID = "job_newtree";
    Instant now = new Instant().minus(Duration.standardMinutes(1));

    ActivityMonitoringTree tree = new ActivityMonitoringTree();

    JobTreeData jobData1 = tree.getJobData(MAPREDUCE1, JOB_ID);
    jobData1.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.NUM_DESIRED_MAPS, 1.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, now.getMillis()),
        CmonAvroUtil.mv(MetricEnum.USER, "user1")));

    Persisters persist = new Persisters(emf, null, activityAndAttemptStore);
    persist.persistJobData(jobData1);

    // now is the current time minus one minute, so newNow is about the current time, one minute
    // later than the first submit time.
    Instant newNow = now.plus(Duration.standardMinutes(1));

    // The second tree shares no nodes with the first. Its job node has never been persisted, so it
    // carries no database id, and the persister must match the existing row by job id.
    ActivityMonitoringTree tree2 = new ActivityMonitoringTree();
    JobTreeData jobData2 = tree2.getJobData(MAPREDUCE1, JOB_ID);
    jobData2.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.NUM_DESIRED_MAPS, 2.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, newNow.getMillis()),
        CmonAvroUtil.mv(MetricEnum.USER, "user2")));

    Persisters persist2 = new Persisters(emf, null, activityAndAttemptStore);
    persist2.persistJobData(jobData2);

    // Also, check the job attributes
    EntityManager em = emf.createEntityManager();

    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);
    try {
      // The JPQL query counts attribute rows whose activity has the job's name. Exactly one row
      // holding user2 shows the second persist replaced the user attribute rather than adding a
      // second row.
      List<DbActivityAttribute> attrs = em
          .createQuery(
              "SELECT x FROM " + "DbActivityAttribute x WHERE x.activity.name = :name",
              DbActivityAttribute.class).setParameter("name", JOB_ID).getResultList();

      assertEquals(1, attrs.size());
      assertEquals("user2",
          getOnlyElement(attrs).getStringAttribute());

      tem.beginForRollbackAndReadonly();

      // NUM_DESIRED_MAPS reads 2.0, the second tree's value, not the 1.0 written first.
      DbActivity activity2 = tem.findActivityByName(JOB_ID, true);
      Assert.assertTrue(null != activity2);
      Assert.assertTrue(activity2.getLastMetricValues().containsKey(
          MetricEnum.NUM_DESIRED_MAPS.getUniqueMetricId()));
      Assert.assertEquals(2.0, activity2.getLastMetricValues()
          .get(MetricEnum.NUM_DESIRED_MAPS.getUniqueMetricId()).getValue(),
          0.001);
    } finally {
      tem.close();
      em.close();
    }

    jobData2.receiveMetricValues(ImmutableList.of(CmonAvroUtil.mv(
        MetricEnum.ACTIVITY_STATUS,
        ActivityStatus.SUCCEEDED.ordinal())));

    Persisters persist3 = new Persisters(emf, null, activityAndAttemptStore);
    persist3.persistJobData(jobData2);

    // The expected begin is now, the first tree's submit time, not newNow. The second tree's later
    // SUBMIT_TIME did not move the stored begin.
    testJobFinalStatus(jobData2, now, null, ActivityStatus.SUCCEEDED);
  }

  /**
   * A single attempt is persisted through several updates. The test checks that it waits for its
   * job, then keeps one row whose host and final status are updated in place.
   */
  @Test
  public void testAttemptPersistence() {
    Instant now = new Instant();

    ActivityMonitoringTree tree = new ActivityMonitoringTree();
    AttemptTreeData attemptData = tree.getAttemptData(MAPREDUCE1, "job2",
        "job2_attempt1");

    AttemptTreeData ad1 = attemptData;
    ad1.receiveMetrics(
        new Instant(),
        ImmutableList.of(CmonAvroUtil.mvState(MetricEnum.TASK_TYPE, now, TaskType.MAP.ordinal()),
            CmonAvroUtil.mv(MetricEnum.CPU_USER, 0.1),
            CmonAvroUtil.mv(MetricEnum.START_TIME, now.getMillis()))
        );

    // This node has job id job1, not job2. Its metrics do not count as the arrival of the
    // attempt's job, so the persist call below still leaves the attempt without a database id.
    JobTreeData jobData2 = tree.getJobData(MAPREDUCE1, "job1");
    jobData2.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.NUM_DESIRED_MAPS, 1.0),
        CmonAvroUtil.mv(MetricEnum.START_TIME, now.getMillis())));
    Persisters persist = new Persisters(emf, null, activityAndAttemptStore);
    persist.persistAttemptData(attemptData);

    // We do NOT let attempts persist until the job arrives, so no attempt
    // should be updated yet.
    synchronized (attemptData) {
      Assert.assertEquals(null, attemptData.getDatabaseId());
    }

    // Once job2 has a SUBMIT_TIME, the same persistAttemptData call is expected to write the
    // attempt and assign its database id.
    JobTreeData jobData = tree.getJobData(MAPREDUCE1, "job2");
    jobData.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.NUM_DESIRED_MAPS, 1.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, now.getMillis())));
    Persisters persist2 = new Persisters(emf, null, activityAndAttemptStore);
    persist2.persistAttemptData(attemptData);

    // now, check to make sure attempt was persisted
    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);
    try {
      // Attempt rows live in partitions chosen by time. Here the key is now, which is both the
      // job's submit time and the attempt's start, and the last-metric table gets its own
      // partition name for the same instant.
      String attemptPartition = partitionDesignator.getPartition(
          DbAttempt.class, now);
      long numAttempts = 0;

      tem.beginForRollbackAndReadonly();
      DbAttempt attempt;
      synchronized (attemptData) {
        attempt = tem.findAttempt(attemptData.getDatabaseId(),
            attemptPartition, true, partitionDesignator.getPartition(
                DbAttemptLastMetricValue.class, now));
      }

      numAttempts = tem.countAttemptsWithName(attempt.getName(),
          attemptPartition);
      Assert.assertEquals(1, numAttempts);

      // Of the three values the attempt sent (TASK_TYPE, CPU_USER and START_TIME), only one ends
      // up as a last metric value. START_TIME instead becomes begin.
      Assert.assertEquals(1, attempt.getLastMetricValues().size());
      Assert.assertEquals(now, attempt.getBegin());
      Assert.assertEquals(null, attempt.getEnd());
      Assert.assertEquals(null, attempt.getHost());
    } finally {
      tem.close();
    }

    // now simulate some more metrics (host) and a completed state
    String host1 = "host1";
    // HOST is sent as a string metric and lands in the attempt's host column. The count of rows
    // with this attempt name stays 1, so the existing row was updated.
    ad1.receiveMetrics(new Instant(),
        ImmutableList.of(CmonAvroUtil.mv(MetricEnum.HOST, host1)));
    Persisters persist3 = new Persisters(emf, null, activityAndAttemptStore);
    persist3.persistAttemptData(attemptData);

    tem = new TreeEntityManager(emf, partitionDesignator);
    try {
      String attemptPartition = partitionDesignator.getPartition(
          DbAttempt.class, now);
      long numAttempts = 0;

      tem.beginForRollbackAndReadonly();
      DbAttempt attempt;
      synchronized (attemptData) {
        attempt = tem.findAttempt(attemptData.getDatabaseId(),
            partitionDesignator.getPartition(DbAttempt.class, now), true,
            partitionDesignator.getPartition(DbAttemptLastMetricValue.class,
                now));
      }

      numAttempts = tem.countAttemptsWithName(attempt.getName(),
          attemptPartition);
      Assert.assertEquals(1, numAttempts);

      Assert.assertEquals(1, attempt.getLastMetricValues().size());
      Assert.assertEquals(now, attempt.getBegin());
      Assert.assertEquals(null, attempt.getEnd());
      Assert.assertEquals(host1, attempt.getHost());
    } finally {
      tem.close();
    }

    // The SUCCEEDED status is sent with timestamp now, and persisted. now also serves as the job
    // start time for the partition lookup in the final check.
    ad1.receiveMetrics(
        new Instant(),
        ImmutableList.of(CmonAvroUtil.mvState(MetricEnum.ATTEMPT_STATUS,
            now, AttemptStatus.SUCCEEDED.ordinal())));
    Persisters persist4 = new Persisters(emf, null, activityAndAttemptStore);
    persist4.persistAttemptData(attemptData);
    testAttemptFinalStatus(attemptData, now, AttemptStatus.SUCCEEDED, now);
  }

  /**
   * An attempt reports the same special doubles as testJobPersistenceWithInvalidMetrics. The test
   * checks which reach the attempt's last metric values and how they read back.
   */
  @Test
  public void testAttemptPersistenceWithInvalidMetrics() {
    Instant now = new Instant();

    ActivityMonitoringTree tree = new ActivityMonitoringTree();
    String jobId = "job2_invalid_metrics";
    AttemptTreeData attemptData = tree.getAttemptData(MAPREDUCE1, jobId,
        "job2_attempt1_invalid_metrics");

    AttemptTreeData ad1 = attemptData;
    ad1.receiveMetrics(
        new Instant(),
        ImmutableList.of(CmonAvroUtil.mvState(MetricEnum.TASK_TYPE, now, TaskType.MAP.ordinal()),
            CmonAvroUtil.mv(MetricEnum.CPU_USER, 0.1),
            CmonAvroUtil.mv(MetricEnum.NUM_DESIRED_REDUCES, Double.NaN),
            CmonAvroUtil.mv(MetricEnum.HDFS_READ, Double.MAX_VALUE),
            CmonAvroUtil.mv(MetricEnum.HDFS_WRITE, Double.MIN_VALUE),
            CmonAvroUtil.mv(MetricEnum.DISK_READ, Double.MIN_NORMAL),
            CmonAvroUtil.mv(MetricEnum.DISK_WRITE, Double.NEGATIVE_INFINITY),
            CmonAvroUtil.mv(MetricEnum.MAP_INPUT_BYTES,
                Double.POSITIVE_INFINITY),
            CmonAvroUtil.mv(MetricEnum.START_TIME, now.getMillis()))
        );

    JobTreeData jobData2 = tree.getJobData(MAPREDUCE1, jobId);
    jobData2.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.NUM_DESIRED_MAPS, 1.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, now.getMillis())));
    Persisters persist2 = new Persisters(emf, null, activityAndAttemptStore);
    persist2.persistAttemptData(attemptData);

    // now, check to make sure attempt was persisted
    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);
    try {
      String attemptPartition = partitionDesignator.getPartition(
          DbAttempt.class, now);
      long numAttempts = 0;

      tem.beginForRollbackAndReadonly();
      DbAttempt attempt;
      synchronized (attemptData) {
        attempt = tem.findAttempt(attemptData.getDatabaseId(),
            attemptPartition, true, partitionDesignator.getPartition(
                DbAttemptLastMetricValue.class, now));
      }

      numAttempts = tem.countAttemptsWithName(attempt.getName(),
          attemptPartition);
      Assert.assertEquals(1, numAttempts);

      // Four last metric values are expected from the nine values sent. NaN and both infinities
      // are absent, TASK_TYPE and START_TIME are not stored as metrics, and three of the remaining
      // keys are checked below.
      Assert.assertEquals(4, attempt.getLastMetricValues().size());
      // invalid values are parsed to null in metric transfer
      Assert.assertFalse(attempt.getLastMetricValues().containsKey(
          MetricEnum.NUM_DESIRED_REDUCES.getUniqueMetricId()));
      Assert.assertTrue(attempt.getLastMetricValues().containsKey(
          MetricEnum.HDFS_READ.getUniqueMetricId()));
      if (!dbType.isMySQL()) {
        // Except on MySQL, the expected read-backs are the same as for jobs: MAX_VALUE reads as
        // Float.MAX_VALUE, and both MIN_VALUE and MIN_NORMAL read as Float.MIN_VALUE.
        Assert.assertEquals(0, Double.compare((attempt.getLastMetricValues()
            .get(MetricEnum.HDFS_READ.getUniqueMetricId()).getValue()),
            Float.MAX_VALUE));
      }

      Assert.assertTrue(attempt.getLastMetricValues().containsKey(
          MetricEnum.HDFS_WRITE.getUniqueMetricId()));
      if (!dbType.isMySQL()) {
        Assert.assertEquals(0, Double.compare((attempt.getLastMetricValues()
            .get(MetricEnum.HDFS_WRITE.getUniqueMetricId()).getValue()),
            Float.MIN_VALUE));
      }

      Assert.assertTrue(attempt.getLastMetricValues().containsKey(
          MetricEnum.DISK_READ.getUniqueMetricId()));
      if (!dbType.isMySQL()) {
        Assert.assertEquals(0, Double.compare(attempt.getLastMetricValues()
            .get(MetricEnum.DISK_READ.getUniqueMetricId()).getValue(),
            Float.MIN_VALUE));
      }

      // Negative Infinite is extracted as NULL in metrics transfer
      Assert.assertFalse(attempt.getLastMetricValues().containsKey(
          MetricEnum.DISK_WRITE.getUniqueMetricId()));

      // Positive Infinite is extracted as NULL in metrics transfer
      Assert.assertFalse(attempt.getLastMetricValues().containsKey(
          MetricEnum.MAP_INPUT_BYTES.getUniqueMetricId()));

      Assert.assertEquals(now, attempt.getBegin());
      Assert.assertEquals(null, attempt.getEnd());
      Assert.assertEquals(null, attempt.getHost());
    } finally {
      tem.close();
    }
  }

  /**
   * Reads an attempt row and checks the final values expected after completion. The partitions are
   * derived from jobStartTime, not startTime, so callers must pass the time the row was
   * partitioned under, such as the job's submit time.
   */
  private void testAttemptFinalStatus(AttemptTreeData attemptData,
      Instant startTime, AttemptStatus finalStatus, Instant jobStartTime) {
    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);
    try {
      tem.beginForRollbackAndReadonly();
      DbAttempt attempt;
      synchronized (attemptData) {
        String attemptPartition = partitionDesignator.getPartition(
            DbAttempt.class, jobStartTime);
        attempt = tem.findAttempt(attemptData.getDatabaseId(),
            attemptPartition, true, partitionDesignator.getPartition(
                DbAttemptLastMetricValue.class, jobStartTime));
        Assert.assertTrue(null != attempt);
        // Exactly one row must carry the attempt's name in that partition, so repeated persists of
        // one attempt never add duplicates.
        long numOfAttempts = tem.countAttemptsWithName(attempt.getName(),
            attemptPartition);
        Assert.assertEquals(1, numOfAttempts);
      }
      // for a completed job we only keep final metrics
      Assert.assertTrue(attempt.getLastMetricValues().containsKey(
          MetricEnum.CPU_USER.getUniqueMetricId()));
      Assert.assertTrue(attempt.getLastMetricValues().containsKey(
          MetricEnum.CPU_SYSTEM.getUniqueMetricId()));
      // should not receive submit time via metrics
      Assert.assertFalse(attempt.getLastMetricValues().containsKey(
          MetricEnum.SUBMIT_TIME.getUniqueMetricId()));
      Assert.assertFalse(attempt.getLastMetricValues().containsKey(
          MetricEnum.FINISH_TIME.getUniqueMetricId()));

      // progress should always go 100%
      Assert.assertTrue(attempt.getLastMetricValues().containsKey(
          MetricEnum.PROGRESS.getUniqueMetricId()));
      Assert.assertTrue(attempt.getLastMetricValues().containsKey(
          MetricEnum.ATTEMPT_STATUS.getUniqueMetricId()));

      // Expected final values: CPU_USER and CPU_SYSTEM are 0.0, PROGRESS is 100.0, and
      // ATTEMPT_STATUS maps back through getByOrdinal to a completed status equal to finalStatus.
      Assert.assertEquals(0.0, attempt.getLastMetricValues()
          .get(MetricEnum.CPU_USER.getUniqueMetricId()).getValue(), 0.001);
      Assert.assertEquals(0.0, attempt.getLastMetricValues()
          .get(MetricEnum.CPU_SYSTEM.getUniqueMetricId()).getValue(), 0.001);
      Assert.assertEquals(100.0, attempt.getLastMetricValues()
          .get(MetricEnum.PROGRESS.getUniqueMetricId()).getValue(), 0.001);
      AttemptStatus status = AttemptStatus
          .getByOrdinal((int) (attempt.getLastMetricValues()
              .get(MetricEnum.ATTEMPT_STATUS.getUniqueMetricId()).getValue()));
      Assert.assertTrue(status.isCompleted());
      Assert.assertEquals(finalStatus, status);

      Assert.assertTrue(null != attempt.getEnd());
      Assert.assertTrue(attempt.getBegin().getMillis() == attempt.getEnd()
          .getMillis()
          || attempt.getBegin().isBefore(attempt.getEnd().getMillis()));
      // Begin and end must be positive even when the attempt sent START_TIME or FINISH_TIME of
      // -1.0 or 0.0. Those callers pass null startTime, which skips the exact begin check.
      Assert.assertTrue(attempt.getEnd().getMillis() > 0);
      Assert.assertTrue(attempt.getBegin().getMillis() > 0);
      if (null != startTime) {
        Assert.assertEquals(startTime, attempt.getBegin());
      }
    } finally {
      tem.close();
    }
  }

  /**
   * One attempt runs, fails, is persisted and is then retired by the walker. The test checks the
   * counter and gauge aggregators at the job, the attempt's state changes, and the expiration
   * boundary.
   */
  @Test
  public void testAttemptLifecycle() {
    Instant now = new Instant();
    Instant start = now;
    ActivityMonitoringTree tree = new ActivityMonitoringTree();

    AttemptTreeData ad1 = tree.getAttemptData(MAPREDUCE1, "job3",
        "job3_attempt1");
    JobTreeData jd = ad1.getJobData();
    // The job's submit time is 20 ms before the attempt's start. The final status check uses it to
    // pick the partition the attempt row was written to.
    Instant jobStartTime = start.minus(20);
    jd.receiveMetricValues(ImmutableList.of(CmonAvroUtil.mv(
        MetricEnum.SUBMIT_TIME, jobStartTime)));

    MetricEnum gaugeMetric = MetricEnum.MEM_RSS;
    ad1.receiveMetrics(
        now,
        ImmutableList.of(CmonAvroUtil.mvState(MetricEnum.TASK_TYPE, now, TaskType.MAP
            .ordinal()), CmonAvroUtil.mv(gaugeMetric, 0.1), CmonAvroUtil.mv(
            MetricEnum.START_TIME, start.getMillis()), CmonAvroUtil.mv(
            MetricEnum.TOTAL_CPU_USER, 5.0), CmonAvroUtil.mvState(
            MetricEnum.ACTIVITY_STATUS, now,
            AttemptStatus.RUNNING.ordinal()))
        );

    // After the first report, the job's counter aggregator holds one attempt, with total 5.0.
    @SuppressWarnings("unchecked")
    CounterValueAggregator<AttemptTreeData> totalCpuAgg = (CounterValueAggregator<AttemptTreeData>) jd
        .getAggregatorsForTest().get(MetricEnum.TOTAL_CPU_USER);
    Assert.assertEquals(5.0, totalCpuAgg.getAggregate(), 0.001);
    Assert.assertEquals(1, totalCpuAgg.size());

    // One minute later the attempt reports TOTAL_CPU_USER 10.0 and a FAILED status. The counter
    // aggregate becomes 10.0, not 5.0 + 10.0 = 15.0, so the newer value replaces the attempt's
    // earlier one.
    now = now.plus(Duration.standardMinutes(1));
    ad1.receiveMetrics(
        now,
        ImmutableList.of(
            CmonAvroUtil.mv(gaugeMetric, 0.1),
            CmonAvroUtil.mv(MetricEnum.START_TIME, start.getMillis()),
            CmonAvroUtil.mv(MetricEnum.TOTAL_CPU_USER, 10.0),
            CmonAvroUtil.mvState(MetricEnum.ATTEMPT_STATUS, now,
                AttemptStatus.FAILED.ordinal()))
        );

    // A FAILED attempt status moves the node to FINISHED. This is before any persist.
    synchronized (ad1) {
      Assert.assertEquals(TreeState.FINISHED, ad1.getState());
    }

    // The failed attempt has no timestamp left in the job's gauge aggregator, and the aggregator
    // is empty, while the counter keeps 10.0.
    @SuppressWarnings("unchecked")
    GaugeValueAggregator2<AttemptTreeData> agg = (GaugeValueAggregator2<AttemptTreeData>) jd
        .getAggregatorsForTest().get(gaugeMetric);
    // cancels out attempts
    Assert.assertEquals(null, agg.getLastTimestamp(ad1));
    Assert.assertEquals(0, agg.size());
    Assert.assertEquals(0, agg.size());
    Assert.assertEquals(10.0, totalCpuAgg.getAggregate(), 0.001);

    // Simulate what will happen the next time attempts are checked.
    Persisters persist2 = new Persisters(emf, null, activityAndAttemptStore);
    // A lookup with the same keys yields the node ad1 refers to, as the state check on ad1 below
    // shows. Persisting it moves the finished attempt to FINISHED_AND_CLOSED.
    persist2.persistAttemptData(tree.getAttemptData(MAPREDUCE1, "job3",
        "job3_attempt1"));

    synchronized (ad1) {
      Assert.assertEquals(TreeState.FINISHED_AND_CLOSED, ad1.getState());
    }
    // When the attempt retirement period has passed, it should be retired
    ActivityTreeWalkerAndPersister walker = new ActivityTreeWalkerAndPersister(
        "test", emf, tree, null, activityAndAttemptStore);

    // The walker is run one second either side of the attempt's expiration date. The attempt must
    // still be in the job's getByAttempt map just before it, and gone just after it.
    synchronized (ad1) {
      Assert.assertTrue(now.isBefore(ad1.getExpirationDate()));
      walker.run(ad1.getExpirationDate().minus(Duration.standardSeconds(1)));
      Assert.assertTrue(jd.getByAttempt().containsKey(ad1.getAttemptId()));

      walker.run(ad1.getExpirationDate().plus(Duration.standardSeconds(1)));
      Assert.assertFalse(jd.getByAttempt().containsKey(ad1.getAttemptId()));
    }

    // The job start time is passed for the partition lookup, and start for the exact begin check.
    testAttemptFinalStatus(ad1, start, AttemptStatus.FAILED, jobStartTime);
  }

  /**
   * Checks service-level aggregation. Counters from attempts survive their job's completion,
   * gauges drop to zero, and job-level I/O counters from many jobs are summed.
   */
  @Test
  public void testClusterAggregates() {
    ActivityMonitoringTree tree = new ActivityMonitoringTree();

    Instant now = new Instant();

    // Ten attempts of job1 each report TOTAL_CPU_USER 5.0 and MAPS_RUNNING 1.0 with a RUNNING
    // status.
    for (int i = 0; i < 10; i++) {
      AttemptTreeData ad1 = tree.getAttemptData(MAPREDUCE2, "job1",
          "job1_attempt" + i);
      ad1.receiveMetrics(
          now,
          ImmutableList.of(
              CmonAvroUtil.mv(MetricEnum.CPU_USER, 0.1),
              CmonAvroUtil.mv(MetricEnum.START_TIME, minute(0).getMillis()),
              CmonAvroUtil.mv(MetricEnum.TOTAL_CPU_USER, 5.0),
              CmonAvroUtil.mv(MetricEnum.MAPS_RUNNING, 1.0),
              CmonAvroUtil.mvState(MetricEnum.ACTIVITY_STATUS, now,
                  AttemptStatus.RUNNING.ordinal())));
    }

    // 10 attempts * 5 = 50 value
    assertEquals(
        50.0,
        ((ValueAggregator) tree.getMrServiceData(MAPREDUCE2)
            .getAggregators().get(MetricEnum.TOTAL_CPU_USER)).getAggregate(now),
        0.001);

    // Complete the first job
    tree.getJobData(MAPREDUCE2, "job1").receiveMetricValues(
        newArrayList(CmonAvroUtil.mvState(MetricEnum.ACTIVITY_STATUS,
            minute(2), ActivityStatus.SUCCEEDED.ordinal())));

    for (int i = 0; i < 10; i++) {
      // create 10 more jobs which have some bytes_read
      tree.getJobData(MAPREDUCE2, "job" + (i + 2)).receiveMetricValues(
          newArrayList(CmonAvroUtil.mv(MetricEnum.HDFS_READ, 1.0),
              CmonAvroUtil.mv(MetricEnum.HDFS_WRITE, 2.0),
              CmonAvroUtil.mv(MetricEnum.DISK_READ, 1.0),
              CmonAvroUtil.mv(MetricEnum.DISK_WRITE, 2.0)));
    }

    // Aggregates are read two minutes after now, the point after job1 reported SUCCEEDED at
    // minute(2).
    Instant inTwoMin = now.plus(Duration.standardMinutes(2));
    assertEquals("Counter value is still the same",
        50.0,
        ((ValueAggregator) tree.getMrServiceData(MAPREDUCE2)
            .getAggregators().get(MetricEnum.TOTAL_CPU_USER))
            .getAggregate(inTwoMin), 0.001);
    // With job1 completed, MAPS_RUNNING at the service is expected to read 0.0 at inTwoMin, while
    // TOTAL_CPU_USER keeps the 50.0 from job1's attempts.
    assertEquals("Gauge value is reset",
        0.0,
        ((ValueAggregator) tree.getMrServiceData(MAPREDUCE2)
            .getAggregators().get(MetricEnum.MAPS_RUNNING))
            .getAggregate(inTwoMin), 0.001);

    // 10 new jobs * 1 read each = 10
    assertEquals(10,
        ((ValueAggregator) tree.getMrServiceData(MAPREDUCE2)
            .getAggregators().get(MetricEnum.HDFS_READ)).getAggregate(now),
        0.001);
    // The same jobs job2 through job11 each sent HDFS_WRITE 2.0 and DISK_WRITE 2.0, so those sums
    // are 10 × 2 = 20.
    assertEquals(20,
        ((ValueAggregator) tree.getMrServiceData(MAPREDUCE2)
            .getAggregators().get(MetricEnum.HDFS_WRITE)).getAggregate(now),
        0.001);
    assertEquals(10,
        ((ValueAggregator) tree.getMrServiceData(MAPREDUCE2)
            .getAggregators().get(MetricEnum.DISK_READ)).getAggregate(now),
        0.001);
    assertEquals(20,
        ((ValueAggregator) tree.getMrServiceData(MAPREDUCE2)
            .getAggregators().get(MetricEnum.DISK_WRITE)).getAggregate(now),
        0.001);
  }

  /**
   * Two MR jobs name the same PIG_JOB_ID, which creates one synthetic pig node under the service.
   * The test checks its aggregates from jobs and attempts, its start time, its persisted
   * attributes, and how TOTAL_LAUNCHED_MAPS sums across persists and job completion.
   */
  @Test
  public void testSyntheticActivity() {
    ActivityMonitoringTree tree = new ActivityMonitoringTree();

    Instant now = new Instant();

    final int jobCount = 2;
    final String username = "somebody";
    final String group = "somegroup";
    final String pigJobId = "pig_job_xyz";
    for (int i = 0; i < jobCount; i++) {
      String jobId = "job" + i;
      JobTreeData jd = tree.getJobData(MAPREDUCE3, jobId);
      final String pigJobName = "pig_job_xyz_name";
      // The conditional submit time gives job0 minute(1) and job1 minute(0), so the two jobs have
      // different start times and the synthetic node must pick one.
      jd.receiveMetricValues(ImmutableList.of(
          CmonAvroUtil.mv(MetricEnum.ACTIVITY_STATUS,
              ActivityStatus.STARTED.ordinal()),
          CmonAvroUtil.mv(MetricEnum.PIG_JOB_ID, pigJobId),
          CmonAvroUtil.mv(MetricEnum.ACTIVITY_NAME, pigJobName),
          CmonAvroUtil.mv(MetricEnum.USER, username),
          CmonAvroUtil.mv(MetricEnum.GROUP, group),
          CmonAvroUtil.mv(MetricEnum.MAP_INPUT_BYTES, 100.0),
          CmonAvroUtil.mv(MetricEnum.TOTAL_LAUNCHED_MAPS, 1.0),
          CmonAvroUtil.mv(
              MetricEnum.SUBMIT_TIME,
              minute(
                  // make the start time of one be before the start time of the
                  // other and make sure we save it.
                  i == 0 ? 1 : 0))));

      AttemptTreeData ad1 = tree.getAttemptData(MAPREDUCE3, jobId, jobId
          + "attempt1");
      ad1.receiveMetrics(now, ImmutableList.of(
          // Every job has 5 cpu user
          CmonAvroUtil.mv(MetricEnum.TOTAL_CPU_USER, 5.0)));
    }

    assertTrue(tree.getByService().get(MAPREDUCE3).getBySynthetic()
        .containsKey(pigJobId));
    SyntheticTreeData synData = tree
        .getByService().get(MAPREDUCE3).getBySynthetic().get(pigJobId);

    // The synthetic node sums its jobs: MAP_INPUT_BYTES is 2 × 100 = 200, and TOTAL_CPU_USER,
    // passed up from one attempt per job, is 2 × 5 = 10.
    assertEquals("Check aggregate coming from jobs.", 200,
        synData.getAggregators().get(MetricEnum.MAP_INPUT_BYTES)
            .getAggregate(now), 0.001);
    assertEquals("Check aggregate coming all the way from attempts.", 10,
        synData.getAggregators().get(MetricEnum.TOTAL_CPU_USER)
            .getAggregate(now), 0.001);
    // The expected start is minute(0), job1's submit time, the earlier of the two.
    assertEquals("Check start time was the min of the two possibilities.",
        minute(0), synData.getStartTime());

    persistTree(tree);

    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);
    try {
      tem.beginForRollbackAndReadonly();
      DbActivity activity = tem.findActivityByName(pigJobId, true);
      assertNotNull(activity);
      assertTrue(activity.getLastMetricValues().containsKey(
          MetricEnum.MAP_INPUT_BYTES.getUniqueMetricId()));
      assertTrue(activity.getLastMetricValues().containsKey(
          MetricEnum.TOTAL_LAUNCHED_MAPS.getUniqueMetricId()));
      // Each job reported TOTAL_LAUNCHED_MAPS 1.0, so the persisted pig activity holds 1 + 1 = 2.
      // The USER and GROUP values come through as activity attributes.
      assertTrue(activity.getLastMetricValues()
          .get(MetricEnum.TOTAL_LAUNCHED_MAPS.getUniqueMetricId()).getValue() == 2);

      assertTrue(activity.getActivityAttributes().containsKey(
          MetricEnum.USER.getUniqueMetricId()));
      assertTrue(activity.getActivityAttributes().containsKey(
          MetricEnum.GROUP.getUniqueMetricId()));
      assertEquals(username,
          activity.getActivityAttributes()
              .get(MetricEnum.USER.getUniqueMetricId()).getStringAttribute());
      assertEquals(group,
          activity.getActivityAttributes()
              .get(MetricEnum.GROUP.getUniqueMetricId()).getStringAttribute());
    } finally {
      tem.close();
    }

    // Each job now reports 2.0. The persisted sum is 2 + 2 = 4, not the running total 1 + 1 + 2 +
    // 2 = 6, so only each job's latest value counts.
    for (int i = 0; i < jobCount; i++) {
      String jobId = "job" + i;
      JobTreeData jd = tree.getJobData(MAPREDUCE3, jobId);
      jd.receiveMetricValues(ImmutableList.of(CmonAvroUtil.mv(
          MetricEnum.TOTAL_LAUNCHED_MAPS, 2.0)));
    }

    persistTree(tree);
    // The synthetic activity sums the latest values of its jobs
    tem = new TreeEntityManager(emf, partitionDesignator);
    try {
      tem.beginForRollbackAndReadonly();
      DbActivity activity = tem.findActivityByName(pigJobId, true);
      assertNotNull(activity);
      assertTrue(activity.getLastMetricValues()
          .get(MetricEnum.TOTAL_LAUNCHED_MAPS.getUniqueMetricId()).getValue() == 4);
    } finally {
      tem.close();
    }

    // With 3.0 from each job the persisted sum becomes 3 + 3 = 6.
    for (int i = 0; i < jobCount; i++) {
      String jobId = "job" + i;
      JobTreeData jd = tree.getJobData(MAPREDUCE3, jobId);
      jd.receiveMetricValues(ImmutableList.of(CmonAvroUtil.mv(
          MetricEnum.TOTAL_LAUNCHED_MAPS, 3.0)));
    }
    persistTree(tree);

    tem = new TreeEntityManager(emf, partitionDesignator);
    try {
      tem.beginForRollbackAndReadonly();
      DbActivity activity = tem.findActivityByName(pigJobId, true);
      assertNotNull(activity);
      assertTrue(activity.getLastMetricValues()
          .get(MetricEnum.TOTAL_LAUNCHED_MAPS.getUniqueMetricId()).getValue() == 6);
    } finally {
      tem.close();
    }

    // Each job first reports SUCCEEDED and then 4.0. The persisted value stays 6 rather than 4 + 4
    // = 8, so values sent after a job completes are not taken.
    for (int i = 0; i < jobCount; i++) {
      String jobId = "job" + i;
      JobTreeData jd = tree.getJobData(MAPREDUCE3, jobId);
      jd.receiveMetricValues(ImmutableList.of(CmonAvroUtil.mv(
          MetricEnum.ACTIVITY_STATUS, ActivityStatus.SUCCEEDED.ordinal())));

      // Try to push some more data for a finished job
      jd.receiveMetricValues(ImmutableList.of(CmonAvroUtil.mv(
          MetricEnum.TOTAL_LAUNCHED_MAPS, 4.0)));
    }
    persistTree(tree);

    tem = new TreeEntityManager(emf, partitionDesignator);
    try {
      tem.beginForRollbackAndReadonly();
      DbActivity activity = tem.findActivityByName(pigJobId, true);
      assertNotNull(activity);
      assertTrue(activity.getLastMetricValues()
          .get(MetricEnum.TOTAL_LAUNCHED_MAPS.getUniqueMetricId()).getValue() == 6);
    } finally {
      tem.close();
    }
  }

  /**
   * A synthetic node is expired and persisted, then expired again. The test checks that the second
   * expiry does not mark its metrics dirty again, so a later persist would have nothing new to
   * write.
   */
  @Test
  public void testSynActMultipleExpirationRemainSame() {
    ActivityMonitoringTree tree = new ActivityMonitoringTree();

    Instant now = new Instant();

    final String username = "somebody";
    final String group = "somegroup";
    final String pigJobId = "pig_job_to_expire_twice";
    String jobId = "pig_mr_job";
    JobTreeData jd = tree.getJobData(MAPREDUCE3, jobId);
    final String pigJobName = "pig_job_xyz_name";
    jd.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.ACTIVITY_STATUS,
            ActivityStatus.STARTED.ordinal()),
        CmonAvroUtil.mv(MetricEnum.PIG_JOB_ID, pigJobId),
        CmonAvroUtil.mv(MetricEnum.ACTIVITY_NAME, pigJobName),
        CmonAvroUtil.mv(MetricEnum.USER, username),
        CmonAvroUtil.mv(MetricEnum.GROUP, group),
        CmonAvroUtil.mv(MetricEnum.MAP_INPUT_BYTES, 100.0),
        CmonAvroUtil.mv(MetricEnum.TOTAL_LAUNCHED_MAPS, 1.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, minute(0))));

    AttemptTreeData ad1 = tree.getAttemptData(MAPREDUCE3, jobId, jobId
        + "attempt1");
    ad1.receiveMetrics(now, ImmutableList.of(
        // Every job has 5 cpu user
        CmonAvroUtil.mv(MetricEnum.TOTAL_CPU_USER, 5.0)));

    final SyntheticTreeData synData = tree
        .getByService().get(MAPREDUCE3).getBySynthetic().get(pigJobId);
    assertNotNull(synData);
    synchronized (synData) {
      // expire is called while holding the node's monitor, as every other access to synData in
      // this test is.
      synData.expire();
    }
    // Persist expired data
    new Persisters(emf, null, activityAndAttemptStore)
        .persistSyntheticActivityData(synData);

    synchronized (synData) {
      synData.getMetricMap();
      // Metrics listed in ACTIVITY_METRICS_TO_IGNORE_FOR_ATTR_TABLES are skipped. Every other
      // metric must be clean after the persist.
      for (Entry<MetricEnum, DirtyMarker<Double>> metric : synData
          .getMetricMap().entrySet()) {
        if (ActivityAndAttemptStore.ACTIVITY_METRICS_TO_IGNORE_FOR_ATTR_TABLES
            .contains(metric.getKey())) {
          continue;
        }
        assertFalse(metric.getValue().isDirty());
      }
    }
    // Expire again and check at persisters' side metrics are not updated.
    synchronized (synData) {
      // The second expire is checked in the same way. Any metric the expiry set again would show
      // up as dirty here.
      synData.expire();
      synData.getMetricMap();
      for (Entry<MetricEnum, DirtyMarker<Double>> metric : synData
          .getMetricMap().entrySet()) {
        if (ActivityAndAttemptStore.ACTIVITY_METRICS_TO_IGNORE_FOR_ATTR_TABLES
            .contains(metric.getKey())) {
          continue;
        }
        assertFalse(metric.getValue().isDirty());
      }
    }
  }

  /**
   * Binds a plain MR job and a pig MR job to one oozie node and persists twice. The test checks
   * the parent chain and activity types stored in the database.
   */
  @Test
  public void testOozie() {
    final ActivityMonitoringTree tree = new ActivityMonitoringTree();

    Instant now = new Instant();

    JobTreeData mr = tree.getJobData(MAPREDUCE3, "mrjob");
    mr.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.ACTIVITY_STATUS,
            ActivityStatus.STARTED.ordinal()),
        CmonAvroUtil.mv(MetricEnum.MAP_INPUT_BYTES, 100.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, now)));

    JobTreeData pig = tree.getJobData(MAPREDUCE3, "mrpigjob");
    pig.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.ACTIVITY_STATUS,
            ActivityStatus.STARTED.ordinal()),
        CmonAvroUtil.mv(MetricEnum.PIG_JOB_ID, "pig_job3"),
        CmonAvroUtil.mv(MetricEnum.ACTIVITY_NAME, "pig_job3_name"),
        CmonAvroUtil.mv(MetricEnum.MAP_INPUT_BYTES, 100.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, now)));

    // The oozie node is created directly by getSyntheticData, with type OOZIE, and gets its status
    // through receiveMetricsFromOozieJob rather than from a job.
    final SyntheticTreeData oozie = tree.getSyntheticData(MAPREDUCE3,
        ActivityType.OOZIE, "ooziejob");
    oozie.receiveMetricsFromOozieJob(ImmutableList.of(CmonAvroUtil.mv(
        MetricEnum.ACTIVITY_STATUS, ActivityStatus.STARTED.ordinal())));

    // bind the jobs to oozie
    mr.receiveMetricValues(ImmutableList.of(CmonAvroUtil.mv(
        MetricEnum.OOZIE_JOB_ID, "ooziejob")));
    // The jobs are bound by sending OOZIE_JOB_ID after they already exist and, for the pig job,
    // after the pig synthetic node exists.
    pig.receiveMetricValues(ImmutableList.of(CmonAvroUtil.mv(
        MetricEnum.OOZIE_JOB_ID, "ooziejob")));

    // persist the tree twice
    persistTree(tree);
    // The second walk runs over nodes that were all persisted by the first. The reads below still
    // expect one consistent set of parent links.
    persistTree(tree);

    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);
    try {
      tem.beginForRollbackAndReadonly();
      DbActivity mrActivity = tem.findActivityByName("mrjob", true);
      DbActivity pigMrActivity = tem.findActivityByName("mrpigjob", true);
      DbActivity oozieActivity = tem.findActivityByName("ooziejob", true);

      // Expected hierarchy: mrjob's parent is the oozie activity. mrpigjob's parent is the pig
      // activity named pig_job3, whose parent is the oozie activity, which has no parent.
      assertEquals("MR's parent is oozie", mrActivity.getParent(),
          oozieActivity);
      assertEquals("MrPig's grand parent is oozie", oozieActivity, pigMrActivity
          .getParent().getParent());
      assertEquals("MrPig's parent is reasonable", pigMrActivity.getParent()
          .getName(), "pig_job3");

      assertNull("Oozie has no parent", oozieActivity.getParent());
      assertEquals(ActivityType.OOZIE.ordinal(),
          oozieActivity.getActivityType());
      assertEquals(ActivityType.MR.ordinal(), pigMrActivity.getActivityType());
      assertEquals(ActivityType.MR.ordinal(), mrActivity.getActivityType());
      assertEquals(ActivityType.PIG.ordinal(), pigMrActivity.getParent()
          .getActivityType());

    } finally {
      tem.close();
    }
  }

  /**
   * Checks that persisting a job moves its database modTime forward only when the node's
   * lastUpdate has been set since the last persist.
   */
  @Test
  public void testModTimeUpdate() throws InterruptedException {
    final ActivityMonitoringTree tree = new ActivityMonitoringTree();
    Instant startTime = new Instant();
    final String jobId1 = "mrjob_tmtu";

    JobTreeData mr = tree.getJobData(MAPREDUCE4, jobId1);
    mr.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.ACTIVITY_STATUS,
            ActivityStatus.STARTED.ordinal()),
        CmonAvroUtil.mv(MetricEnum.MAP_INPUT_BYTES, 100.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, startTime)));

    persistTree(tree);

    // Verify that modTime was set
    Instant modTimeOrig = getModTime(mr);
    Assert.assertNotNull(modTimeOrig);

    // Sleep a millisecond so that modTime advances when the job gets updated
    Thread.sleep(1);

    // lastUpdate is set to a fresh instant at least 1 ms after the first persist, so the next
    // persist writes a strictly later modTime.
    synchronized (mr) {
      mr.setLastUpdate(new Instant());
    }

    persistTree(tree);

    // modTime should advance after lastUpdate was set
    Instant modTimeWithUpdate = getModTime(mr);
    Assert.assertTrue("modTime should advance",
        modTimeWithUpdate.isAfter(modTimeOrig));

    // The sleep makes sure a rewrite on this persist would produce a different millisecond. The
    // equal modTime then shows no rewrite happened.
    Thread.sleep(1);

    // persist again without setting lastUpdate
    persistTree(tree);
    Instant modTimeWithoutUpdate = getModTime(mr);
    Assert.assertTrue("modTime should not advance",
        modTimeWithoutUpdate.equals(modTimeWithUpdate));
  }

  /**
   * Reads modTime through findActivity, so the node must already carry a database id. The
   * transaction is rolled back since nothing is written.
   */
  private Instant getModTime(BaseTreeData data) {
    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);
    Instant modTime;
    try {
      tem.beginForRollbackAndReadonly();
      synchronized (data) {
        DbActivity activity = tem.findActivity(data.getDatabaseId(), true);
        modTime = activity.getModTime();
      }
    } finally {
      tem.rollback();
    }
    return modTime;
  }

  /**
   * Jobs with and without status, finish time or final status, a pig job, and an oozie node are
   * all walked past their expiry. The test checks the closed states, the final statuses written
   * for them, and when the synthetic nodes close and leave the tree.
   */
  @Test
  public void testJobExpiration() {
    ActivityMonitoringTree tree = new ActivityMonitoringTree();
    Instant startTime = new Instant();
    final String jobId1 = "mrjobtje";

    AttemptTreeData ad1 = tree.getAttemptData(MAPREDUCE4, jobId1,
        "mrjobtje_attempt1");
    // Both attempts receive metrics stamped ten minutes ahead of the current time. ad1 never gets
    // a status, while ad2 reports SUCCEEDED with a finish ten minutes after start.
    ad1.receiveMetrics(
        new Instant().plus(Duration.standardMinutes(10)),
        ImmutableList.of(CmonAvroUtil.mvState(MetricEnum.TASK_TYPE,
            startTime, TaskType.MAP.ordinal()), CmonAvroUtil.mv(
            MetricEnum.CPU_USER, 0.1), CmonAvroUtil.mv(MetricEnum.START_TIME,
            startTime.getMillis()))
        );

    AttemptTreeData ad2 = tree.getAttemptData(MAPREDUCE4, jobId1,
        "mrjobtje_attempt2");
    ad2.receiveMetrics(
        new Instant().plus(Duration.standardMinutes(10)),
        ImmutableList.of(CmonAvroUtil.mvState(MetricEnum.TASK_TYPE,
            startTime, TaskType.MAP.ordinal()), CmonAvroUtil.mv(
            MetricEnum.START_TIME, startTime.getMillis()), CmonAvroUtil.mv(
            MetricEnum.FINISH_TIME, startTime.plus(Duration.standardMinutes(10))),
            CmonAvroUtil.mvState(MetricEnum.ATTEMPT_STATUS,
            startTime, AttemptStatus.SUCCEEDED.ordinal()))
        );

    ActivityTreeWalkerAndPersister walker = new ActivityTreeWalkerAndPersister(
        "test", emf, tree, null, activityAndAttemptStore);

    JobTreeData mr = tree.getJobData(MAPREDUCE4, jobId1);
    mr.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.ACTIVITY_STATUS,
            ActivityStatus.STARTED.ordinal()),
        CmonAvroUtil.mv(MetricEnum.MAP_INPUT_BYTES, 100.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, startTime)));

    // Three extra jobs cover the remaining cases: no status at all, no status but a finish time,
    // and a FAILED status with no finish time.
    final JobTreeData mrNoStatus = tree.getJobData(MAPREDUCE4,
        "mrjobtje_nostatus");
    mrNoStatus.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.MAP_INPUT_BYTES, 100.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, startTime)));

    final JobTreeData mrNoStatusWithEndTime = tree.getJobData(MAPREDUCE4,
        "mrjobtje_nostatus_with_end_time");
    mrNoStatusWithEndTime.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.MAP_INPUT_BYTES, 100.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, startTime),
        CmonAvroUtil.mv(MetricEnum.FINISH_TIME, startTime)));

    final JobTreeData mrFinalStatusNoEndTime = tree.getJobData(MAPREDUCE4,
        "mrjobtje_finale_tatus_no_end_time");
    mrFinalStatusNoEndTime.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.ACTIVITY_STATUS, ActivityStatus.FAILED.ordinal()),
        CmonAvroUtil.mv(MetricEnum.MAP_INPUT_BYTES, 100.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, startTime)));

    final JobTreeData pig = tree.getJobData(MAPREDUCE4, "mrpigjobtje");
    final String pig_job_name = "pig_jobtje";
    pig.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.ACTIVITY_STATUS,
            ActivityStatus.STARTED.ordinal()),
        CmonAvroUtil.mv(MetricEnum.PIG_JOB_ID, pig_job_name),
        CmonAvroUtil.mv(MetricEnum.MAP_INPUT_BYTES, 100.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, startTime),
        CmonAvroUtil.mv(MetricEnum.ACTIVITY_NAME, "pig_jobtje_name")));

    final String oozieJobId = "ooziejobtje";
    final SyntheticTreeData oozie = tree.getSyntheticData(MAPREDUCE4,
        ActivityType.OOZIE, oozieJobId);
    oozie.receiveMetricsFromOozieJob(ImmutableList.of(CmonAvroUtil.mv(
        MetricEnum.ACTIVITY_STATUS, ActivityStatus.STARTED.ordinal())));

    // bind the jobs to oozie
    mr.receiveMetricValues(ImmutableList.of(CmonAvroUtil.mv(
        MetricEnum.OOZIE_JOB_ID, oozieJobId)));
    pig.receiveMetricValues(ImmutableList.of(CmonAvroUtil.mv(
        MetricEnum.OOZIE_JOB_ID, oozieJobId)));

    // The first walk, with no time advanced, leaves every job and both synthetic nodes in the
    // service maps.
    walker.run();

    MrServiceTreeData mrService = tree.getMrServiceData(MAPREDUCE4);
    assertNotNull(mrService.getByJob().get(jobId1));
    assertNotNull(mrService.getByJob().get("mrpigjobtje"));
    assertNotNull(mrService.getBySynthetic().get(pig_job_name));
    assertNotNull(mrService.getBySynthetic().get(oozieJobId));

    SyntheticTreeData pigSynData = mrService.getBySynthetic().get(pig_job_name);

    // At start plus ten minutes every job node is FINISHED_AND_CLOSED, including the ones that
    // never reported a completed status.
    walker.run(startTime.plus(Duration.standardMinutes(10)));
    synchronized (mr) {
      assertTrue(mr.getState() == TreeState.FINISHED_AND_CLOSED);
    }
    synchronized (pig) {
      assertTrue(pig.getState() == TreeState.FINISHED_AND_CLOSED);
    }

    synchronized (mrNoStatus) {
      assertTrue(mrNoStatus.getState() == TreeState.FINISHED_AND_CLOSED);
    }

    synchronized (mrNoStatusWithEndTime) {
      assertTrue(mrNoStatusWithEndTime.getState() == TreeState.FINISHED_AND_CLOSED);
    }

    synchronized (mrFinalStatusNoEndTime) {
      assertTrue(mrFinalStatusNoEndTime.getState() == TreeState.FINISHED_AND_CLOSED);
    }

    new Persisters(emf, null, activityAndAttemptStore).persistAttemptData(ad1);

    new Persisters(emf, null, activityAndAttemptStore).persistAttemptData(ad2);

    // ad1 never reported a status and gets CMF_UNKNOWN, while ad2 keeps SUCCEEDED. Both use
    // startTime as the partition time.
    testAttemptFinalStatus(ad1, startTime, AttemptStatus.CMF_UNKNOWN, startTime);
    testAttemptFinalStatus(ad2, startTime, AttemptStatus.SUCCEEDED, startTime);

    // Jobs with no completed status get CMF_UNKNOWN, whether or not they sent a finish time. The
    // job that reported FAILED keeps FAILED.
    testJobFinalStatus(pig, startTime, null, ActivityStatus.CMF_UNKNOWN);
    testJobFinalStatus(mrNoStatus, startTime, null, ActivityStatus.CMF_UNKNOWN);
    testJobFinalStatus(mrNoStatusWithEndTime, startTime, null,
        ActivityStatus.CMF_UNKNOWN);
    testJobFinalStatus(mrFinalStatusNoEndTime, startTime, null,
        ActivityStatus.FAILED);

    // At ten minutes the synthetic nodes are still RUNNING, although every job under them is
    // closed.
    synchronized (pigSynData) {
      assertEquals(TreeState.RUNNING, pigSynData.getState());
    }
    synchronized (oozie) {
      assertEquals(TreeState.RUNNING, oozie.getState());
    }

    // Captured before the eleven-minute walks, so the modTime checks below show those walks wrote
    // the synthetic rows.
    Instant persistTime = new Instant();

    // Mark it as expired
    walker.run(startTime.plus(Duration.standardMinutes(11)));

    // Running it twice should be ok
    walker.run(startTime.plus(Duration.standardMinutes(11)));

    synchronized (pigSynData) {
      assertEquals(TreeState.FINISHED_AND_CLOSED, pigSynData.getState());
    }
    synchronized (oozie) {
      assertEquals(TreeState.FINISHED_AND_CLOSED, oozie.getState());
    }

    // Both synthetic rows carry startTime as begin, the submit time of their jobs, and a completed
    // status.
    DbActivity pigAct = testSynJobFinalStatus(pigSynData, startTime);
    DbActivity oozieAct = testSynJobFinalStatus(oozie, startTime);

    assertTrue(pigAct.getModTime().getMillis() >= persistTime.getMillis());
    assertTrue(oozieAct.getModTime().getMillis() >= persistTime.getMillis());

    // At twenty minutes both jobs and both synthetic nodes are gone from the service maps.
    walker.run(startTime.plus(Duration.standardMinutes(20)));
    assertNull(mrService.getByJob().get(jobId1));
    assertNull(mrService.getByJob().get("mrpigjobtje"));
    assertNull(mrService.getBySynthetic().get(pig_job_name));
    assertNull(mrService.getBySynthetic().get(oozieJobId));
  }

  /**
   * A new walker is built on every call and run once with no time argument, so each call behaves
   * as a single walk at the moment of the call.
   */
  void persistTree(ActivityMonitoringTree tree) {
    ActivityTreeWalkerAndPersister walker = new ActivityTreeWalkerAndPersister(
        "test", emf, tree, null, activityAndAttemptStore);
    walker.run();
  }

  /**
   * shouldWriteTimeSeries is expected to return true once per interval and false for further calls
   * inside it.
   */
  @Test
  public void testTreeDataTimeSeriesInterval() {
    ActivityMonitoringTree tree = new ActivityMonitoringTree();

    JobTreeData jd = tree.getJobData("x", "j");
    Duration minute = Duration.standardMinutes(1);
    synchronized (jd) {
      // With a one-minute interval: minute(0) is true, and minute(0) again is false. minute(1) is
      // true, minute(1) plus 20 seconds is false, and minute(2) is true.
      Assert.assertTrue(jd.shouldWriteTimeSeries(minute(0), minute));
      Assert.assertFalse(jd.shouldWriteTimeSeries(minute(0), minute));

      Assert.assertTrue(jd.shouldWriteTimeSeries(minute(1), minute));
      Assert.assertFalse(jd.shouldWriteTimeSeries(
          minute(1).plus(Duration.standardSeconds(20)), minute));
      Assert.assertTrue(jd.shouldWriteTimeSeries(minute(2), minute));
    }
  }

  /**
   * A job bound to an oozie node keeps updating it. The test checks that those updates advance the
   * oozie node's lastUpdate, and how long the job and oozie node survive walks at later times.
   */
  @Test
  public void testNoExpirationForRunningJobs() throws InterruptedException {
    ActivityMonitoringTree tree = new ActivityMonitoringTree();

    Instant now = new Instant();
    Instant tenMinInPast = now.minus(Duration.standardMinutes(10));

    String jobId = "tnefrj_mrjob";
    AttemptTreeData ad1 = tree.getAttemptData(MAPREDUCE5, jobId,
        "tnefrj_mrjob_attempt1");
    ad1.receiveMetrics(tenMinInPast,
        ImmutableList.of(
            CmonAvroUtil.mvState(MetricEnum.TASK_TYPE, tenMinInPast, TaskType.MAP.ordinal()),
            CmonAvroUtil.mv(MetricEnum.CPU_USER, 0.1),
            CmonAvroUtil.mv(MetricEnum.START_TIME, tenMinInPast.getMillis())));

    ActivityTreeWalkerAndPersister walker1 = new ActivityTreeWalkerAndPersister(
        "test1", emf, tree, null, activityAndAttemptStore);

    JobTreeData mr = tree.getJobData(MAPREDUCE5, jobId);
    mr.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.ACTIVITY_STATUS,
            ActivityStatus.STARTED.ordinal()),
        CmonAvroUtil.mv(MetricEnum.MAP_INPUT_BYTES, 100.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, tenMinInPast)));

    // bind the jobs to oozie
    final String oozieJobId = "tnefr_ooziejobj";
    final SyntheticTreeData oozie = tree.getSyntheticData(MAPREDUCE5,
        ActivityType.OOZIE, oozieJobId);
    oozie.receiveMetricsFromOozieJob(ImmutableList.of(CmonAvroUtil.mv(
        MetricEnum.ACTIVITY_STATUS, ActivityStatus.STARTED.ordinal())));

    mr.receiveMetricValues(ImmutableList.of(CmonAvroUtil.mv(
        MetricEnum.OOZIE_JOB_ID, oozieJobId)));
    // The first walk happens at the job's submit time, ten minutes back, and leaves both the job
    // and the oozie node in the tree.
    walker1.run(tenMinInPast);

    MrServiceTreeData mrService = tree.getMrServiceData(MAPREDUCE5);
    assertNotNull(mrService.getByJob().get(jobId));
    assertNotNull(mrService.getBySynthetic().get(oozieJobId));
    // The oozie node's lastUpdate must be no earlier than now, so it reflects when metrics arrived
    // rather than the walk time passed above.
    Instant lastSynDataUpdate = now;
    synchronized (oozie) {
      assertTrue(oozie.getLastUpdate().isAfter(lastSynDataUpdate)
          || oozie.getLastUpdate().isEqual(lastSynDataUpdate));
      lastSynDataUpdate = oozie.getLastUpdate();
    }

    // to emulate interval between two walker.run()
    Thread.sleep(10);
    // A job update should advance the lastUpdate of its oozie parent, so the
    // parent is not expired while updates keep arriving.
    mr.receiveMetricValues(ImmutableList.of(CmonAvroUtil.mv(
        MetricEnum.MAP_OUTPUT_BYTES, 200.0)));
    synchronized (oozie) {
      // A job metric such as MAP_OUTPUT_BYTES has to move the bound oozie node's lastUpdate
      // strictly forward. The 10 ms sleep lets the new instant differ.
      assertTrue(oozie.getLastUpdate().isAfter(lastSynDataUpdate));
      lastSynDataUpdate = oozie.getLastUpdate();
    }

    // to assure now > lastUpdate
    Thread.sleep(10);
    // Metrics sent straight to the oozie node advance its lastUpdate too.
    oozie.receiveMetricsFromOozieJob(ImmutableList.of(CmonAvroUtil.mv(
        MetricEnum.DISK_WRITE, 100.0)));
    synchronized (oozie) {
      assertTrue(oozie.getLastUpdate().isAfter(lastSynDataUpdate));
      lastSynDataUpdate = oozie.getLastUpdate();
    }
    // Walk at the current time
    walker1.run(now);

    // oozie should still be running
    synchronized (oozie) {
      // At now, the current time, both the oozie node and the job are still RUNNING.
      assertTrue(oozie.getState() == TreeState.RUNNING);
    }
    synchronized (mr) {
      assertTrue(mr.getState() == TreeState.RUNNING);
    }

    // Twelve minutes ahead the oozie node is still RUNNING. This walk has also written the job's
    // final row, which the status checks below read.
    walker1.run(now.plus(Duration.standardMinutes(12)));

    synchronized (oozie) {
      assertEquals(TreeState.RUNNING, oozie.getState());
    }
    new Persisters(emf, null, activityAndAttemptStore).persistAttemptData(ad1);

    // The attempt never reported a status and gets CMF_UNKNOWN. The job, which only reported
    // STARTED, also ends as CMF_UNKNOWN.
    testAttemptFinalStatus(ad1, tenMinInPast, AttemptStatus.CMF_UNKNOWN,
        tenMinInPast);
    testJobFinalStatus(mr, tenMinInPast, null, ActivityStatus.CMF_UNKNOWN);

    // At thirteen minutes the job is FINISHED_AND_CLOSED and out of getByJob. The oozie node is
    // checked for removal only after the twenty-minute walk below.
    walker1.run(now.plus(Duration.standardMinutes(13)));

    synchronized (mr) {
      assertTrue(mr.getState() == TreeState.FINISHED_AND_CLOSED);
    }

    assertNull(mrService.getByJob().get(jobId));
    walker1.run(now.plus(Duration.standardMinutes(20)));
    assertNull(mrService.getBySynthetic().get(oozieJobId));

    testSynJobFinalStatus(oozie, tenMinInPast);
  }

  /**
   * A succeeded job is closed and retired. A late attempt then re-creates the job node, and the
   * test checks that the new node is removed from the tree without overwriting the stored job row.
   */
  @Test
  public void testRetireOnly() {
    ActivityMonitoringTree tree = new ActivityMonitoringTree();

    Instant now = new Instant();
    final String jobId = "mrjobtro";
    AttemptTreeData ad1 = tree.getAttemptData(MAPREDUCE6, jobId,
        "mrjobtro_attempt1");
    ad1.receiveMetrics(now, ImmutableList.of(
        CmonAvroUtil.mvState(MetricEnum.TASK_TYPE, now, TaskType.MAP.ordinal()),
        CmonAvroUtil.mv(MetricEnum.CPU_USER, 0.1),
        CmonAvroUtil.mv(MetricEnum.START_TIME, now.getMillis())));

    ActivityTreeWalkerAndPersister walker1 = new ActivityTreeWalkerAndPersister(
        "test", emf, tree, null, activityAndAttemptStore);

    JobTreeData mr = tree.getJobData(MAPREDUCE6, jobId);
    Instant jobStartTime = now.minus(Duration.standardMinutes(1));
    mr.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.ACTIVITY_STATUS,
            ActivityStatus.SUCCEEDED.ordinal()),
        CmonAvroUtil.mv(MetricEnum.MAP_INPUT_BYTES, 100.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, jobStartTime),
        CmonAvroUtil.mv(MetricEnum.FINISH_TIME, now)));

    walker1.run();

    MrServiceTreeData mrService = tree.getMrServiceData(MAPREDUCE6);
    assertNotNull(mrService.getByJob().get(jobId));

    // Ten minutes after the job's finish time the walker closes it. The attempt, persisted next,
    // gets CMF_UNKNOWN because it never reported a status.
    walker1.run(now.plus(Duration.standardMinutes(10)));
    synchronized (mr) {
      assertTrue(mr.getState() == TreeState.FINISHED_AND_CLOSED);
    }
    new Persisters(emf, null, activityAndAttemptStore).persistAttemptData(ad1);

    testAttemptFinalStatus(ad1, now, AttemptStatus.CMF_UNKNOWN, jobStartTime);

    // At eleven minutes the job row still holds SUCCEEDED, with begin at the submit time and end
    // at the finish time. The node is gone from getByJob.
    walker1.run(now.plus(Duration.standardMinutes(11)));
    testJobFinalStatus(mr, jobStartTime, now, ActivityStatus.SUCCEEDED);

    assertNull(mrService.getByJob().get(jobId));

    // A metric for a new attempt of the retired job id creates a fresh job node, which starts out
    // RUNNING.
    AttemptTreeData ad2 = tree.getAttemptData(MAPREDUCE6, jobId,
        "mrjobtro_attempt2");
    ad2.receiveMetrics(now.plus(Duration.standardMinutes(11)), ImmutableList.of(
        CmonAvroUtil.mvState(MetricEnum.TASK_TYPE, now, TaskType.MAP.ordinal()),
        CmonAvroUtil.mv(MetricEnum.START_TIME, now.getMillis())));

    JobTreeData newMr = mrService.getByJob().get(jobId);
    Assert.assertNotNull(newMr);

    synchronized (newMr) {
      assertTrue(newMr.getState() == TreeState.RUNNING);
    }
    // Should remain at running state
    walker1.run(now.plus(Duration.standardMinutes(20)));

    // The attempt of the re-created job is not written, so ad2 stays without a database id.
    Persisters persist2 = new Persisters(emf, null, activityAndAttemptStore);
    persist2.persistAttemptData(ad2);

    synchronized (ad2) {
      assertEquals(null, ad2.getDatabaseId());
    }
    synchronized (newMr) {
      assertTrue(newMr.getState() == TreeState.RUNNING);
    }

    // After the twenty-minute walk the re-created job is no longer in getByJob, and ad2 is
    // FINISHED_AND_CLOSED, while newMr itself still reports RUNNING.
    assertNull(mrService.getByJob().get(jobId));
    synchronized (ad2) {
      assertEquals(TreeState.FINISHED_AND_CLOSED, ad2.getState());
    }

    // The stored row still matches the first job's values. The helper reaches it by job id if
    // newMr has no database id.
    testJobFinalStatus(newMr, jobStartTime, now, ActivityStatus.SUCCEEDED);
  }

  /**
   * Four attempts of one succeeded job send a valid start, a start of -1, start and finish of -1,
   * and start and finish of 0. The test checks that each persisted attempt still has a positive
   * begin and end.
   */
  @Test
  public void testAttemptInvalidTimeMetric() {
    ActivityMonitoringTree tree = new ActivityMonitoringTree();

    Instant now = new Instant();
    final String jobId = "mrjobtaitm";

    String attemptId1 = "mrjobtaitm_attempt1";
    AttemptTreeData ad1 = tree.getAttemptData(MAPREDUCE7, jobId, attemptId1);

    String attemptId2 = "mrjobtaitm_attempt2";
    AttemptTreeData ad2 = tree.getAttemptData(MAPREDUCE7, jobId, attemptId2);

    String attemptId3 = "mrjobtaitm_attempt3";
    AttemptTreeData ad3 = tree.getAttemptData(MAPREDUCE7, jobId, attemptId3);

    String attemptId4 = "mrjobtaitm_attempt4";
    AttemptTreeData ad4 = tree.getAttemptData(MAPREDUCE7, jobId, attemptId4);

    ad1.receiveMetrics(now, ImmutableList.of(
        CmonAvroUtil.mvState(MetricEnum.TASK_TYPE, now, TaskType.MAP.ordinal()),
        CmonAvroUtil.mv(MetricEnum.CPU_USER, 0.1),
        CmonAvroUtil.mv(MetricEnum.START_TIME, now.getMillis())));

    ad2.receiveMetrics(now, ImmutableList.of(
        CmonAvroUtil.mvState(MetricEnum.TASK_TYPE, now, TaskType.MAP.ordinal()),
        CmonAvroUtil.mv(MetricEnum.CPU_USER, 0.1),
        CmonAvroUtil.mv(MetricEnum.START_TIME, -1.0)));

    ad3.receiveMetrics(now, ImmutableList.of(
        CmonAvroUtil.mvState(MetricEnum.TASK_TYPE, now, TaskType.MAP.ordinal()),
        CmonAvroUtil.mv(MetricEnum.CPU_USER, 0.1),
        CmonAvroUtil.mv(MetricEnum.START_TIME, -1.0),
        CmonAvroUtil.mv(MetricEnum.FINISH_TIME, -1.0)));

    ad4.receiveMetrics(now, ImmutableList.of(
        CmonAvroUtil.mvState(MetricEnum.TASK_TYPE, now, TaskType.MAP.ordinal()),
        CmonAvroUtil.mv(MetricEnum.CPU_USER, 0.1),
        CmonAvroUtil.mv(MetricEnum.START_TIME, 0.0),
        CmonAvroUtil.mv(MetricEnum.FINISH_TIME, 0.0)));

    ActivityTreeWalkerAndPersister walker1 = new ActivityTreeWalkerAndPersister(
        "test", emf, tree, null, activityAndAttemptStore);

    JobTreeData mr = tree.getJobData(MAPREDUCE7, jobId);
    Instant jobStartTime = now.minus(Duration.standardMinutes(1));
    mr.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.ACTIVITY_STATUS,
            ActivityStatus.SUCCEEDED.ordinal()),
        CmonAvroUtil.mv(MetricEnum.MAP_INPUT_BYTES, 100.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, jobStartTime),
        CmonAvroUtil.mv(MetricEnum.FINISH_TIME, now)));

    walker1.run();

    MrServiceTreeData mrService = tree.getMrServiceData(MAPREDUCE7);
    assertNotNull(mrService.getByJob().get(jobId));

    walker1.run(now.plus(Duration.standardMinutes(10)));
    synchronized (mr) {
      assertTrue(mr.getState() == TreeState.FINISHED_AND_CLOSED);
    }
    new Persisters(emf, null, activityAndAttemptStore).persistAttemptData(ad1);
    new Persisters(emf, null, activityAndAttemptStore).persistAttemptData(ad2);
    new Persisters(emf, null, activityAndAttemptStore).persistAttemptData(ad3);
    new Persisters(emf, null, activityAndAttemptStore).persistAttemptData(ad4);

    testAttemptFinalStatus(ad1, now, AttemptStatus.CMF_UNKNOWN, jobStartTime);
    // Null startTime skips the exact begin check for the three attempts with invalid times. The
    // helper still requires begin and end above 0 and begin not after end.
    testAttemptFinalStatus(ad2, null, AttemptStatus.CMF_UNKNOWN, jobStartTime);
    testAttemptFinalStatus(ad3, null, AttemptStatus.CMF_UNKNOWN, jobStartTime);
    testAttemptFinalStatus(ad4, null, AttemptStatus.CMF_UNKNOWN, jobStartTime);
  }

  /**
   * Does for jobs what testAttemptInvalidTimeMetric does for attempts: four succeeded jobs with
   * valid, -1 or 0 submit and finish times must all close and be stored with positive begin and
   * end.
   */
  @Test
  public void testActivityInvalidTimeMetric() {
    ActivityMonitoringTree tree = new ActivityMonitoringTree();

    Instant now = new Instant();

    final String jobId1 = "mrjobtaitm1";
    final String jobId2 = "mrjobtaitm2";
    final String jobId3 = "mrjobtaitm3";
    final String jobId4 = "mrjobtaitm4";

    ActivityTreeWalkerAndPersister walker1 = new ActivityTreeWalkerAndPersister(
        "test", emf, tree, null, activityAndAttemptStore);

    JobTreeData mr1 = tree.getJobData(MAPREDUCE10, jobId1);
    mr1.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.ACTIVITY_STATUS,
            ActivityStatus.SUCCEEDED.ordinal()),
        CmonAvroUtil.mv(MetricEnum.MAP_INPUT_BYTES, 100.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME,
            now.minus(Duration.standardMinutes(1))),
        CmonAvroUtil.mv(MetricEnum.FINISH_TIME, now)));

    JobTreeData mr2 = tree.getJobData(MAPREDUCE10, jobId2);
    mr2.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.ACTIVITY_STATUS,
            ActivityStatus.SUCCEEDED.ordinal()),
        CmonAvroUtil.mv(MetricEnum.MAP_INPUT_BYTES, 100.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, -1.0)));

    JobTreeData mr3 = tree.getJobData(MAPREDUCE10, jobId3);
    mr3.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.ACTIVITY_STATUS,
            ActivityStatus.SUCCEEDED.ordinal()),
        CmonAvroUtil.mv(MetricEnum.MAP_INPUT_BYTES, 100.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, -1.0),
        CmonAvroUtil.mv(MetricEnum.FINISH_TIME, -1.0)));

    JobTreeData mr4 = tree.getJobData(MAPREDUCE10, jobId4);
    mr4.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.ACTIVITY_STATUS,
            ActivityStatus.SUCCEEDED.ordinal()),
        CmonAvroUtil.mv(MetricEnum.MAP_INPUT_BYTES, 100.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, 0.0),
        CmonAvroUtil.mv(MetricEnum.FINISH_TIME, 0.0)));

    walker1.run();

    MrServiceTreeData mrService = tree.getMrServiceData(MAPREDUCE10);
    assertNotNull(mrService.getByJob().get(jobId1));
    assertNotNull(mrService.getByJob().get(jobId2));
    assertNotNull(mrService.getByJob().get(jobId3));
    assertNotNull(mrService.getByJob().get(jobId4));

    // Ten minutes after now all four jobs are FINISHED_AND_CLOSED, including those whose times
    // were invalid.
    walker1.run(now.plus(Duration.standardMinutes(10)));

    synchronized (mr1) {
      assertTrue(mr1.getState() == TreeState.FINISHED_AND_CLOSED);
    }
    synchronized (mr2) {
      assertTrue(mr2.getState() == TreeState.FINISHED_AND_CLOSED);
    }
    synchronized (mr3) {
      assertTrue(mr3.getState() == TreeState.FINISHED_AND_CLOSED);
    }
    synchronized (mr4) {
      assertTrue(mr4.getState() == TreeState.FINISHED_AND_CLOSED);
    }

    // Only mr1 has exact times to compare: begin one minute before now and end at now. The others
    // pass nulls and rely on the helper's range checks.
    testJobFinalStatus(mr1, now.minus(Duration.standardMinutes(1)), now,
        ActivityStatus.SUCCEEDED);
    testJobFinalStatus(mr2, null, null, ActivityStatus.SUCCEEDED);
    testJobFinalStatus(mr3, null, null, ActivityStatus.SUCCEEDED);
    testJobFinalStatus(mr4, null, null, ActivityStatus.SUCCEEDED);
  }

  /**
   * Checks that completed nodes are closed on the next walk without time being advanced. The oozie
   * node closes once it reports SUCCEEDED, while the pig synthetic node waits for its pig job.
   */
  @Test
  public void testEarlyExpiration() {
    ActivityMonitoringTree tree = new ActivityMonitoringTree();
    Instant startTime = new Instant();

    final String mrJobId = "mrjobtee";
    ActivityTreeWalkerAndPersister walker1 = new ActivityTreeWalkerAndPersister(
        "test", emf, tree, null, activityAndAttemptStore);

    JobTreeData mr = tree.getJobData(MAPREDUCE11, mrJobId);
    mr.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.ACTIVITY_STATUS,
            ActivityStatus.SUCCEEDED.ordinal()),
        CmonAvroUtil.mv(MetricEnum.MAP_INPUT_BYTES, 100.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME,
            startTime.minus(Duration.standardMinutes(1))),
        CmonAvroUtil.mv(MetricEnum.FINISH_TIME, startTime)));

    final String mrPigJobId = "mrpigjobtee";
    final JobTreeData pig = tree.getJobData(MAPREDUCE11, mrPigJobId);
    final String pigJobId = "pig_jobtee";
    final String pigJobName = "pig_jobtje_name";
    pig.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.ACTIVITY_STATUS,
            ActivityStatus.STARTED.ordinal()),
        CmonAvroUtil.mv(MetricEnum.PIG_JOB_ID, pigJobId),
        CmonAvroUtil.mv(MetricEnum.MAP_INPUT_BYTES, 100.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, startTime),
        CmonAvroUtil.mv(MetricEnum.ACTIVITY_NAME, pigJobName)));

    final String oozieJobId = "ooziejobtee";
    final SyntheticTreeData oozie = tree.getSyntheticData(MAPREDUCE11,
        ActivityType.OOZIE, oozieJobId);
    oozie.receiveMetricsFromOozieJob(ImmutableList.of(CmonAvroUtil.mv(
        MetricEnum.ACTIVITY_STATUS, ActivityStatus.STARTED.ordinal())));

    // bind the jobs to oozie
    mr.receiveMetricValues(ImmutableList.of(CmonAvroUtil.mv(
        MetricEnum.OOZIE_JOB_ID, oozieJobId)));
    pig.receiveMetricValues(ImmutableList.of(CmonAvroUtil.mv(
        MetricEnum.OOZIE_JOB_ID, oozieJobId)));

    // Walk
    walker1.run();

    final MrServiceTreeData mrService = tree.getMrServiceData(MAPREDUCE11);
    assertNotNull(mrService.getByJob().get(mrJobId));
    assertNotNull(mrService.getByJob().get(mrPigJobId));
    assertNotNull(mrService.getBySynthetic().get(pigJobId));
    assertNotNull(mrService.getBySynthetic().get(oozieJobId));

    // Check persistent
    synchronized (mr) {
      // The MR job reported SUCCEEDED with a finish time, so a single walk with no time advanced
      // already closed and persisted it.
      assertTrue(mr.getState() == TreeState.FINISHED_AND_CLOSED);
    }
    testJobFinalStatus(mr, startTime.minus(Duration.standardMinutes(1)), null,
        ActivityStatus.SUCCEEDED);

    SyntheticTreeData pigSynData = mrService.getBySynthetic().get(pigJobId);

    // Update oozie job
    oozie.receiveMetricsFromOozieJob(ImmutableList.of(CmonAvroUtil.mv(
        MetricEnum.ACTIVITY_STATUS, ActivityStatus.SUCCEEDED.ordinal())));
    // This should mark the synData shouldComplete.
    walker1.run();
    // After the oozie node reports SUCCEEDED and one walk runs, it is FINISHED_AND_CLOSED.
    // isCompletedAndNotExpired holds because it was closed by completion, not by time.
    synchronized (oozie) {
      assertTrue(oozie.getState() == TreeState.FINISHED_AND_CLOSED);
      assertTrue(oozie.isCompletedAndNotExpired());
    }
    // The pig activity still at running state.
    synchronized (pigSynData) {
      // The pig synthetic node stays RUNNING because its pig MR job has only reported STARTED.
      assertTrue(pigSynData.getState() == TreeState.RUNNING);
    }
    // Update pig job.
    pig.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.ACTIVITY_STATUS,
            ActivityStatus.SUCCEEDED.ordinal()),
        CmonAvroUtil.mv(MetricEnum.FINISH_TIME, startTime)));
    // The first walk after the pig job succeeds persists the job's final row. The second walk
    // closes the pig synthetic node.
    walker1.run();
    // Check whether pig already persisted.
    testJobFinalStatus(pig, startTime, null, ActivityStatus.SUCCEEDED);
    walker1.run();
    synchronized (pigSynData) {
      // Expired here.
      assertTrue(pigSynData.getState() == TreeState.FINISHED_AND_CLOSED);
    }
    testSynJobFinalStatus(pigSynData, startTime);
    // The oozie begin is startTime minus one minute, the earlier submit time of its two jobs. The
    // pig node's begin is startTime, the submit time of its only job.
    testSynJobFinalStatus(oozie, startTime.minus(Duration.standardMinutes(1)));
  }

  /**
   * Checks how a job's start and end times follow from its own submit and finish metrics rather
   * than from its attempts' times.
   */
  @Test
  public void testJobTimeMetrics() {
    ActivityMonitoringTree tree = new ActivityMonitoringTree();

    Instant now = new Instant();
    final String jobId = "mrjobtjst";

    String attemptId1 = "mrjobtjst_attempt1";
    AttemptTreeData ad1 = tree.getAttemptData(MAPREDUCE8, jobId, attemptId1);

    String attemptId2 = "mrjobtjst_attempt2";
    AttemptTreeData ad2 = tree.getAttemptData(MAPREDUCE8, jobId, attemptId2);

    String attemptId3 = "mrjobtjst_attempt3";
    AttemptTreeData ad3 = tree.getAttemptData(MAPREDUCE8, jobId, attemptId3);

    String attemptId4 = "mrjobtjst_attempt4";
    AttemptTreeData ad4 = tree.getAttemptData(MAPREDUCE8, jobId, attemptId4);

    ad1.receiveMetrics(now, ImmutableList.of(
        CmonAvroUtil.mvState(MetricEnum.TASK_TYPE, now, TaskType.MAP.ordinal()),
        CmonAvroUtil.mv(MetricEnum.CPU_USER, 0.1),
        CmonAvroUtil.mv(MetricEnum.START_TIME, now.getMillis())));

    ad2.receiveMetrics(now, ImmutableList.of(
        CmonAvroUtil.mvState(MetricEnum.TASK_TYPE, now, TaskType.MAP.ordinal()),
        CmonAvroUtil.mv(MetricEnum.CPU_USER, 0.1),
        CmonAvroUtil.mv(MetricEnum.START_TIME, -1.0)));

    Instant ad3StartTime = now.minus(10L);
    ad3.receiveMetrics(now, ImmutableList.of(
        CmonAvroUtil.mvState(MetricEnum.TASK_TYPE, now, TaskType.MAP.ordinal()),
        CmonAvroUtil.mv(MetricEnum.CPU_USER, 0.1),
        CmonAvroUtil.mv(MetricEnum.START_TIME, ad3StartTime)));

    JobTreeData mr = tree.getJobData(MAPREDUCE8, jobId);
    synchronized (mr) {
      // The job node exists once its attempts report, but it has no start time until the job
      // itself reports SUBMIT_TIME.
      assertEquals(null, mr.getStartTime());
    }

    Instant mrJobStartTime = now.plus(Duration.standardMinutes(1));
    mr.receiveMetricValues(ImmutableList.of(
        CmonAvroUtil.mv(MetricEnum.ACTIVITY_STATUS,
            ActivityStatus.STARTED.ordinal()),
        CmonAvroUtil.mv(MetricEnum.MAP_INPUT_BYTES, 100.0),
        CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, mrJobStartTime)));

    Instant ad4StartTime = now.minus(20L);
    ad4.receiveMetrics(now, ImmutableList.of(
        CmonAvroUtil.mvState(MetricEnum.TASK_TYPE, now, TaskType.MAP.ordinal()),
        CmonAvroUtil.mv(MetricEnum.CPU_USER, 0.1),
        CmonAvroUtil.mv(MetricEnum.START_TIME, ad4StartTime)));

    synchronized (mr) {
      // The start is mrJobStartTime, one minute after now, even though ad3 and ad4 started 10 ms
      // and 20 ms before now.
      assertEquals(mrJobStartTime, mr.getStartTime());
      assertEquals(null, mr.getEndTime());
    }

    ad1.receiveMetrics(now, ImmutableList.of(
        CmonAvroUtil.mvState(MetricEnum.ATTEMPT_STATUS, now, AttemptStatus.SUCCEEDED.ordinal()),
        CmonAvroUtil.mv(MetricEnum.FINISH_TIME, now.plus(10L).getMillis())));

    ad2.receiveMetrics(now, ImmutableList.of(
        CmonAvroUtil.mvState(MetricEnum.ATTEMPT_STATUS, now, AttemptStatus.SUCCEEDED.ordinal()),
        CmonAvroUtil.mv(MetricEnum.FINISH_TIME, -1.0)));

    Instant ad3EndTime = now.plus(20L);
    ad3.receiveMetrics(now, ImmutableList.of(
        CmonAvroUtil.mvState(MetricEnum.ATTEMPT_STATUS, now, AttemptStatus.SUCCEEDED.ordinal()),
        CmonAvroUtil.mv(MetricEnum.FINISH_TIME, ad3EndTime.getMillis())));

    // Three attempts report SUCCEEDED with finish times, including one of -1.0. The job still has
    // no end time because it reports no completed status.
    synchronized (mr) {
      // no end time while the job is still running
      assertEquals(null, mr.getEndTime());
    }

    mr.receiveMetricValues(ImmutableList.of(CmonAvroUtil.mv(
        MetricEnum.ACTIVITY_STATUS, ActivityStatus.FAILED.ordinal())));

    synchronized (mr) {
      // A FAILED job status sets an end time even before any job FINISH_TIME arrives.
      assertNotNull(mr.getEndTime());
    }

    // set the job's explicit finish time
    mr.receiveMetricValues(ImmutableList.of(CmonAvroUtil.mv(
        MetricEnum.FINISH_TIME, ad3StartTime.getMillis())));

    // a later attempt finish time does not change the job's end time
    ad4.receiveMetrics(now, ImmutableList.of(CmonAvroUtil.mv(
        MetricEnum.FINISH_TIME, ad3EndTime.plus(100000L))));

    // The explicit FINISH_TIME, ad3StartTime (now minus 10 ms), is the end time. ad4's later
    // finish, ad3EndTime plus 100000 ms (now plus 100.02 s), does not replace it.
    synchronized (mr) {
      // end time is determined by the job's explicit finish time
      assertEquals(ad3StartTime, mr.getEndTime());
    }
  }

  /**
   * A job node that only exists because an attempt reported for it is walked past its expiry. The
   * test checks that neither the attempt nor the job is ever persisted and that the job leaves the
   * tree.
   */
  @Test
  public void testJobsCreatedFromAttempts() throws IOException, InterruptedException {
    final ActivityMonitoringTree tree = new ActivityMonitoringTree();

    Instant now = new Instant();

    Instant tenMinInPast = now.minus(Duration.standardMinutes(10));

    String jobId = "tjcfa_mrjob";
    AttemptTreeData ad1 = tree.getAttemptData(MAPREDUCE9, jobId,
        "tnefrj_tjcfa_attempt1");
    ad1.receiveMetrics(tenMinInPast,
        ImmutableList.of(CmonAvroUtil.mvState(MetricEnum.TASK_TYPE,
            tenMinInPast, TaskType.MAP.ordinal()), CmonAvroUtil.mv(
            MetricEnum.CPU_USER, 0.1), CmonAvroUtil.mv(MetricEnum.START_TIME,
            tenMinInPast.getMillis())));

    final ActivityTreeWalkerAndPersister walker = new ActivityTreeWalkerAndPersister(
        MAPREDUCE9, emf, tree, null, activityAndAttemptStore);
    walker.run(now);

    JobTreeData mr = tree.getJobData(MAPREDUCE9, jobId);
    synchronized (mr) {
      // The attempt-created job is RUNNING, has received no job tracker updates, and has no
      // ACTIVITY_STATUS in its metric map.
      assertTrue(mr.getState() == TreeState.RUNNING);
      assertFalse(mr.hasReceivedJobTrackerUpdates());
      assertFalse(mr.getMetricMap().containsKey(MetricEnum.ACTIVITY_STATUS));
    }

    Persisters persist = new Persisters(emf, null, activityAndAttemptStore);
    persist.persistAttemptData(ad1);

    // Walks at twelve and thirteen minutes past now remove the job without ever writing it. Both
    // nodes keep a null database id, and the job node keeps its RUNNING state.
    walker.run(now.plus(Duration.standardMinutes(12)));

    walker.run(now.plus(Duration.standardMinutes(13)));

    synchronized (ad1) {
      assertEquals(null, ad1.getDatabaseId());
    }
    synchronized (mr) {
      assertEquals(null, mr.getDatabaseId());
      assertEquals(TreeState.RUNNING, mr.getState());
    }

    // the job is no longer in the tree
    assertEquals(null, tree.getByService().get(MAPREDUCE9).getByJob().get(jobId));
  }

}
