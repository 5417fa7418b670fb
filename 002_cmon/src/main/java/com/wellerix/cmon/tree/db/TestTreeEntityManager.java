/*
 * Integration tests for TreeEntityManager and ActivityAndAttemptStore, run against the database
 * that FirehoseEntityManagerUtils sets up. Each test opens a TreeEntityManager and starts either a
 * write transaction with begin/commit or a read-only one with beginForRollbackAndReadonly, and
 * closes it in a finally block. Writes and the reads that check them use separate managers, so
 * each read runs in a new manager after the write has committed. Before each test the factory and
 * store are rebuilt, and the shared partition designator is replaced when the database can
 * partition. After each test the tables are reset only in that case, so some tests count only rows
 * whose names they created.
 */
package com.wellerix.cmon.tree.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmon.FirehoseEntityManagerUtils;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.tree.BaseActivityTreeTest;
import com.wellerix.cmon.tree.TestActivityAndAttemptPurgeService;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.enterprise.dbpartition.PartitionService;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestTreeEntityManager {

  /**
   * Rebuilt before every test. Every TreeEntityManager and the store in this class share it.
   */
  private EntityManagerFactory emf;
  /**
   * Static but reassigned before each test. testBasicWriteAndReadAttempt uses it to persist an
   * attempt outside any TreeEntityManager.
   */
  protected static ActivityAndAttemptStore activityAndAttemptStore;
  /**
   * Used as is on databases that cannot partition. Otherwise createEmf overwrites it, and because
   * it is static the replacement stays in place for later tests.
   */
  static protected PartitionDesignator partitionDesignator = new PartitionDesignator();

  @Before
  public void createEmf() {
    emf = FirehoseEntityManagerUtils.setupPersistence();
    activityAndAttemptStore = new ActivityAndAttemptStore(emf, CMONConfiguration.getSingleton());
    // Only a partition-capable database gets its designator from the store's partition service.
    // The finds below pass partitions from this designator, so it must match the one the store
    // writes with.
    if (DbType.canHandlePartitioning(DbType.getDatabaseType(emf))) {
      PartitionService srv = activityAndAttemptStore.createPartitionService();
      partitionDesignator = srv.getDesignator();
    }
  }

  @After
  public void cleanupPartitions() {
    DbType dbType = DbType.getDatabaseType(emf);
    // Tables are reset only when partitioning is supported. On other databases rows outlive the
    // test, which is why testFindRunningActivitiesOfType filters by name prefix.
    if (DbType.canHandlePartitioning(dbType)) {
      FirehoseEntityManagerUtils.resetTables(emf);
    }
  }

  @Test
  public void testBasicWriteAndReadActivity() {
    Instant now = new Instant();

    /*
     * Write
     */
    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);
    tem.begin();
    try {
      // The activity is persisted first. Its last metric value and attribute are put into its
      // maps, keyed by getMetricIdForDb, before the commit at the end of the block.
      DbActivity activity = new DbActivity();
      activity.setServiceName("mr1");
      activity.setName("job1");
      activity.setBegin(now);
      activity.setEnd(null);
      activity.setActivityType(MetricSchema.ActivityType.MR.ordinal());
      tem.persistActivity(activity);

      DbActivityLastMetricValue lmv = new DbActivityLastMetricValue();
      lmv.setActivity(activity);
      lmv.setMetric(MetricEnum.CPU_PERCENT);
      lmv.setValue(0.1);
      lmv.setTimestamp(new Instant());
      activity.getLastMetricValues().put(lmv.getMetricIdForDb(), lmv);

      DbActivityAttribute attr = new DbActivityAttribute();
      attr.setActivity(activity);
      attr.setMetric(MetricEnum.COMBINER);
      attr.setStringAttribute("foo");

      activity.getActivityAttributes().put(attr.getMetricIdForDb(), attr);

      tem.commit();
    } finally {
      tem.close();
    }

    /*
     * Read
     */
    TreeEntityManager tem2 = new TreeEntityManager(emf, partitionDesignator);
    tem2.beginForRollbackAndReadonly();
    try {
      DbActivity activityId = tem2.findActivityByName("job1", false);
      // The begin Instant must come back equal to the millisecond. Only the begin time is checked
      // here.
      assertEquals(now, activityId.getBegin());
    } finally {
      tem2.close();
    }
  }

  @Test
  public void testBasicWriteAndReadAttempt() {
    Instant now = new Instant();

    /*
     * Write
     */
    long attemptId = 0;
    // The activity is committed in its own manager first, because persistAttempt below needs an
    // existing activity to attach the attempt to.
    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);
    tem.begin();
    DbActivity activity;
    try {
      activity = new DbActivity();
      activity.setServiceName("mr1");
      activity.setName("job2");
      activity.setBegin(now);
      activity.setEnd(null);
      activity.setActivityType(MetricSchema.ActivityType.MR.ordinal());
      tem.persistActivity(activity);
      tem.commit();
    } finally {
      tem.close();
    }
    // A single metric goes in, which is why the read below expects exactly one last metric value
    // on the attempt.
    Map<MetricEnum, MetricValueForDb<Double>> metrics = Maps.newHashMap();
    metrics.put(MetricEnum.TOTAL_LAUNCHED_MAPS,
        BaseActivityTreeTest.makeMvForDb(MetricEnum.TOTAL_LAUNCHED_MAPS, 2.0));

    // The attempt is stamped with the same `now` that the reads use to pick the DbAttempt and
    // DbAttemptLastMetricValue partitions. A different time could point the lookups at another
    // partition.
    DbAttempt attempt =
        activityAndAttemptStore.persistAttempt(activity, null, "att1", null, null, now,
            MetricSchema.TaskType.JOB_CLEANUP.ordinal(), "host", metrics);
    attemptId = attempt.getId();

    /*
     * Read
     */
    TreeEntityManager tem2 = new TreeEntityManager(emf, partitionDesignator);
    long lmvId = -1;
    tem2.beginForRollbackAndReadonly();
    try {
      attempt =
          tem2.findAttempt(attemptId, partitionDesignator.getPartition(DbAttempt.class, now),
              false, partitionDesignator.getPartition(DbAttemptLastMetricValue.class, now));
      // The first lookup is by id and the second by name. Only the second, called with true, is
      // followed by a check of the last metric values.
      assertEquals("att1", attempt.getName());
      attempt =
          tem2.findAttemptByName("att1", partitionDesignator.getPartition(DbAttempt.class, now),
              true, partitionDesignator.getPartition(DbAttemptLastMetricValue.class, now));
      assertEquals("att1", attempt.getName());
      assertEquals(1, attempt.getLastMetricValues().size());
      // This id is kept so that the update in tem3 targets the row that already exists.
      lmvId = attempt.getLastMetricValues().values().iterator().next().getId();
    } finally {
      tem2.close();
    }

    TreeEntityManager tem3 = new TreeEntityManager(emf, partitionDesignator);
    Instant then = new Instant();
    tem3.begin();
    try {
      attempt =
          tem3.findAttempt(attemptId, partitionDesignator.getPartition(DbAttempt.class, now),
              true, partitionDesignator.getPartition(DbAttemptLastMetricValue.class, now));
      // The activity instance comes from the first, already closed manager and is set on the
      // freshly loaded attempt.
      attempt.setActivity(activity);
      DbAttemptLastMetricValue lmv = new DbAttemptLastMetricValue();
      lmv.setAttempt(attempt);
      // Reusing the existing id makes updateAttemptLastMetrics rewrite that row. The metric
      // switches from TOTAL_LAUNCHED_MAPS to TOTAL_CPU_USER with value 20.0 at time `then`.
      lmv.setId(lmvId);
      lmv.setMetric(MetricEnum.TOTAL_CPU_USER);
      lmv.setTimestamp(then);
      lmv.setValue(20.0);
      tem3.updateAttemptLastMetrics(Lists.newArrayList(lmv),
          partitionDesignator.getPartition(DbAttemptLastMetricValue.class, now));
      tem3.commit();
    } finally {
      tem3.close();
    }

    TreeEntityManager tem4 = new TreeEntityManager(emf, partitionDesignator);
    tem4.beginForRollbackAndReadonly();
    try {
      attempt =
          tem4.findAttempt(attemptId, partitionDesignator.getPartition(DbAttempt.class, now),
              true, partitionDesignator.getPartition(DbAttemptLastMetricValue.class, now));
      // The map is read by TOTAL_CPU_USER's unique id, so the stored metric must have changed
      // along with the value. The delta 0.001 allows for double rounding.
      assertEquals(20.0, attempt.getLastMetricValues()
          .get(MetricEnum.TOTAL_CPU_USER.getUniqueMetricId()).getValue(), 0.001);
      assertEquals(then,
          attempt.getLastMetricValues().get(MetricEnum.TOTAL_CPU_USER.getUniqueMetricId())
              .getTimestamp());
    } finally {
      tem4.close();
    }
  }

  @Test
  public void testGetSingleActivityAttribute() {
    Instant now = new Instant();

    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);
    try {
      tem.begin();

      // Unlike the first test, here the attribute is added before persistActivity is called.
      DbActivity activity = new DbActivity();
      activity.setServiceName("mr1");
      activity.setName("job5");
      activity.setBegin(now);
      activity.setEnd(null);
      activity.setActivityType(MetricSchema.ActivityType.MR.ordinal());

      DbActivityAttribute attr = new DbActivityAttribute();
      attr.setActivity(activity);
      attr.setMetric(MetricEnum.COMBINER);
      attr.setStringAttribute("foo");

      activity.getActivityAttributes().put(attr.getMetricIdForDb(), attr);

      tem.persistActivity(activity);
      tem.commit();
    } finally {
      tem.close();
    }

    tem = new TreeEntityManager(emf, partitionDesignator);
    try {
      tem.beginForRollbackAndReadonly();
      assertEquals("foo",
          tem.findSingleActivityAttribute("job5", MetricEnum.COMBINER).getStringAttribute());
      // Returns null when the activity exists but lacks the requested metric.
      assertNull(tem.findSingleActivityAttribute("job5", MetricEnum.MAPPER));
      // Returns null when no activity has the name.
      assertNull(tem.findSingleActivityAttribute("jobDOESNTEXIST", MetricEnum.COMBINER));
    } finally {
      tem.close();
    }
  }

  @Test
  public void testFindRunningActivitiesOfType() {
    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);
    Instant now = new Instant();
    try {
      tem.begin();
      // Four activities are made. i=0 is an ended OOZIE, i=1 an ended MR, i=2 a running OOZIE and
      // i=3 a running MR (no end). Only index 3 is both running and MR, so exactly one match is
      // expected.
      for (int i = 0; i < 4; ++i) {
        DbActivity activity = new DbActivity();
        activity.setServiceName("mr1");
        activity.setName("testFindRunningActivitiesOfType" + i);
        activity.setBegin(now);
        if (i == 0 || i == 1) {
          activity.setEnd(now.plus(Duration.standardHours(1)));
        }
        if (i == 1 || i == 3) {
          activity.setActivityType(MetricSchema.ActivityType.MR.ordinal());
        } else {
          activity.setActivityType(MetricSchema.ActivityType.OOZIE.ordinal());
        }
        tem.persistActivity(activity);
      }
      tem.commit();
    } finally {
      tem.close();
    }

    tem = new TreeEntityManager(emf, partitionDesignator);
    try {
      tem.beginForRollbackAndReadonly();
      final List<DbActivity> acts =
          tem.findRunningActivitiesOfTypes(ImmutableSet.of(MetricSchema.ActivityType.MR));

      // there may be other rows in there, e.g. from other tests that didn't
      // clean up, so only count the ones created here.
      int actsFound = 0;
      for (DbActivity activity : acts) {
        if (activity.getName().startsWith("testFindRunningActivitiesOfType")) {
          actsFound++;
        }
      }
      assertEquals(1L, actsFound);
      // Iterables.find throws NoSuchElementException when nothing matches, so a missing row fails
      // the test before assertNotNull runs.
      assertNotNull(Iterables.find(acts, new Predicate<DbActivity>() {
        @Override
        public boolean apply(DbActivity input) {
          return input.getName().equals("testFindRunningActivitiesOfType3");
        }
      }));
    } finally {
      tem.close();
    }
  }

  @Test
  public void testFindRunningActivitiesOfTypeForService() {
    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);
    Instant now = new Instant();
    try {
      tem.begin();
      // Even i go to mr1 and odd i to mr2, and all are MR. Indexes 0, 1, 4 and 5 get an end an
      // hour out, leaving 2, 3, 6 and 7 running. That makes 2 running per service and 4 in all.
      for (int i = 0; i < 8; ++i) {
        DbActivity activity = new DbActivity();
        if (i % 2 == 0) {
          activity.setServiceName("mr1");
        } else {
          activity.setServiceName("mr2");
        }
        activity.setName("job" + i);
        activity.setBegin(now);
        if (i == 0 || i == 1 || i == 4 || i == 5) {
          activity.setEnd(now.plus(Duration.standardHours(1)));
        }
        activity.setActivityType(MetricSchema.ActivityType.MR.ordinal());
        tem.persistActivity(activity);
      }
      tem.commit();
    } finally {
      tem.close();
    }

    tem = new TreeEntityManager(emf, partitionDesignator);
    try {
      tem.beginForRollbackAndReadonly();

      // case 1) looking before the activities began should return 0
      List<DbActivity> acts =
          tem.findRunningActivitiesOfTypesForService(ImmutableSet.of(MetricSchema.ActivityType.MR),
              "mr1", now.minus(Duration.standardSeconds(1)));
      // The third argument is a time. One second before the shared begin time matches none of the
      // eight.
      assertEquals(0L, acts.size());

      // >= now, mr1. It should be 2
      acts =
          tem.findRunningActivitiesOfTypesForService(ImmutableSet.of(MetricSchema.ActivityType.MR),
              "mr1", now);
      assertEquals(2L, acts.size());

      // running, any service. It should be 4 - job2, job3, job6, job7
      acts = tem.findRunningActivitiesOfTypes(ImmutableSet.of(MetricSchema.ActivityType.MR));
      // Unlike the prefix filter in the previous test, the counts in this test are exact.
      assertEquals(4L, acts.size());

      // look only for the following in the lot that were found
      Set<String> actsNames = Sets.newHashSet();
      for (DbActivity act : acts) {
        actsNames.add(act.getName());
      }
      assertTrue(actsNames.contains("job2"));
      assertTrue(actsNames.contains("job3"));
      assertTrue(actsNames.contains("job6"));
      assertTrue(actsNames.contains("job7"));

      // running, mr1. It should be 2 - job2 and job6
      acts =
          tem.findRunningActivitiesOfTypesForService(ImmutableSet.of(MetricSchema.ActivityType.MR),
              "mr1");
      assertEquals(2L, acts.size());
      actsNames.clear();
      for (DbActivity act : acts) {
        actsNames.add(act.getName());
      }
      assertTrue(actsNames.contains("job2"));
      assertTrue(actsNames.contains("job6"));

      // running, mr2. It should be 2 - job3 and job7
      acts =
          tem.findRunningActivitiesOfTypesForService(ImmutableSet.of(MetricSchema.ActivityType.MR),
              "mr2");
      assertEquals(2L, acts.size());
      actsNames.clear();
      for (DbActivity act : acts) {
        actsNames.add(act.getName());
      }
      assertTrue(actsNames.contains("job3"));
      assertTrue(actsNames.contains("job7"));
    } finally {
      tem.close();
    }
  }

  /**
   * Verify the deleteActivityAttributes(...) and deleteActivitiesOlderThan(...)
   * methods in TreeEntityManager delete the old activities.
   */
  @Test
  public void testDeleteOlder() {
    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);
    // The following variables are the limiting factors in the test.
    Instant yearAgo = new Instant().minus(Duration.standardHours(365));
    Instant yearAgoAndADay = yearAgo.plus(Duration.standardHours(1));
    int activitiesNum = 5;
    Set<Integer> unfinished = ImmutableSet.of(3, 4);
    String activitiesPrefix = "old";

    // Five activities named with the prefix "old" begin at yearAgo, with indexes 3 and 4
    // unfinished. The assertion below relies on "old3" getting a parent.
    TestActivityAndAttemptPurgeService.createActivities(emf, activitiesNum,
                                                        ImmutableSet.of(2, 3),
                                                        unfinished,
                                                        yearAgo,
                                                        activitiesPrefix);

    // The cutoff's millis are appended so that each run uses its own purge table name.
    final String purgeTblName = "testDeleteOlder_" + Long.toString(yearAgoAndADay.getMillis());
    try {
      tem.begin();

      assertNotNull("old3 should have a parent",
                    tem.findActivityByName("old3", false).getParent());

      // The purge table is created before the deletes and dropped after them. Attributes are
      // deleted before activities.
      tem.createPurgeTable(purgeTblName);
      final int activitiesToBeDeleted = activitiesNum;
      // The expected count equals activitiesNum, so all five count as older than the cutoff,
      // including the unfinished ones, because each began at yearAgo.
      assertEquals(activitiesToBeDeleted,
                   tem.deleteActivityAttributes(yearAgoAndADay));
      assertEquals(activitiesToBeDeleted,
                   tem.deleteActivitiesOlderThan(yearAgoAndADay));
      tem.dropTable(purgeTblName);
    } finally {
      tem.close();
    }
  }

  /*
   * Create an Activity of the given type, and childNum number of children.
   *
   * If hasFailedChild is true, the first child is marked as Failed and the
   * others as Succeeded.
   */
  private void createAFamily(String parentName, MetricSchema.ActivityType parentActType, int childNum,
      Instant start, Instant endOfLast, boolean hasFailedChild) {
    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);

    tem.begin();

    try {
      // The parent gets no end time, so its end can only be derived from its children.
      DbActivity parent = new DbActivity();

      parent.setServiceName("mr1");
      parent.setName(parentName);
      parent.setBegin(start);
      parent.setActivityType(parentActType.ordinal());
      tem.persistActivity(parent);

      for (int i=0; i<childNum; i++) {
        DbActivity activity = null;
        activity = new DbActivity();

        activity.setServiceName("mr1");
        activity.setName(parentName+"_"+ Integer.toString(i));
        activity.setParent(parent);
        activity.setBegin(start);
        // Child i ends i minutes before endOfLast. With 4 children, ends are endOfLast, -1, -2 and
        // -3 minutes, so child 0 ends last.
        activity.setEnd(endOfLast.minus(Duration.standardMinutes(1*i)));
        activity.setActivityType(MetricSchema.ActivityType.MR.ordinal());

        DbActivityLastMetricValue lmv;
        if (0 == i && hasFailedChild) {
          // The status is stored as a double ordinal, time-stamped at the child's end. Only child
          // 0 can be FAILED.
          lmv = activity.addLastMetricValue(MetricEnum.ACTIVITY_STATUS, activity.getEnd(),
                  (double)ActivityStatus.FAILED.ordinal());
        } else {
          lmv = activity.addLastMetricValue(MetricEnum.ACTIVITY_STATUS, activity.getEnd(),
            (double)ActivityStatus.SUCCEEDED.ordinal());
        }

        tem.persistActivity(activity);
        // The status value is inserted explicitly after persistActivity rather than left to the
        // activity's maps.
        tem.insertActivityLastMetrics(ImmutableSet.of(lmv), activity);
      }
      tem.commit();
    } finally {
      tem.close();
    }
  }

  @Test
  public void TestGetPossibleEndTimeOfSyntheticActivity() {
    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);
    Instant now = new Instant();
    Instant end = now.plus(Duration.standardMinutes(30));
    String familyName = "EndTimeTest";
    // Four children are created that end at end, end-1m, end-2m and end-3m. The derived end must
    // equal the latest child end, child 0's `end`.
    createAFamily(familyName, MetricSchema.ActivityType.HIVE, 4, now, end, false);

    tem.beginForRollbackAndReadonly();
    try {
      DbActivity parent = tem.findActivityByName(familyName, false);
      assertNotNull(parent);
      Instant possibleEnd = tem.getPossibleEndTimeOfSyntheticActivity(parent.getId());
      assertEquals(possibleEnd, end);
    } finally {
      tem.close();
    }
  }

  @Test
  public void TestHasActivityChildrenWithStatus() {
    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);
    Instant now = new Instant();
    Instant end = now.plus(Duration.standardMinutes(30));
    String familyName = "AllSuccessTest";
    String failedFamilyName = "FailedKidsTest";
    // One family has four SUCCEEDED children. The other has one child, and that child is FAILED.
    createAFamily(familyName, MetricSchema.ActivityType.HIVE, 4, now, end, false);
    createAFamily(failedFamilyName, MetricSchema.ActivityType.HIVE, 1, now, end, true);

    tem.beginForRollbackAndReadonly();
    try {
      DbActivity parent1 = tem.findActivityByName(familyName, false);
      DbActivity parent2 = tem.findActivityByName(failedFamilyName, false);
      assertNotNull(parent1);
      assertNotNull(parent2);

      // The all-success family has no FAILED or KILLED child but does have a SUCCEEDED one. The
      // single-child family is the reverse.
      assertFalse(tem.hasChildActivitiesWithStatus(parent1.getId(),
                  ImmutableList.of(ActivityStatus.FAILED.ordinal(), ActivityStatus.KILLED.ordinal()), now));

      assertTrue(tem.hasChildActivitiesWithStatus(parent1.getId(),
                  ImmutableList.of(ActivityStatus.SUCCEEDED.ordinal()), now));

      assertTrue(tem.hasChildActivitiesWithStatus(parent2.getId(),
                  ImmutableList.of(ActivityStatus.FAILED.ordinal(), ActivityStatus.KILLED.ordinal()), now));

      assertFalse(tem.hasChildActivitiesWithStatus(parent2.getId(),
                  ImmutableList.of(ActivityStatus.SUCCEEDED.ordinal()), now));
    } finally {
      tem.close();
    }
  }


  @Test
  public void TestTruncateTable() {
    TreeEntityManager tem = new TreeEntityManager(emf, partitionDesignator);
    tem.beginForRollbackAndReadonly();
    try {
      // The returned name is used for the queries that follow rather than "TestTruncate" itself.
      String tblName = tem.createPurgeTable("TestTruncate");
      Query query = tem.createNativeQuery(String.format("INSERT INTO %s (id) values(1)", tblName));
      query.executeUpdate();

      tem.truncateTable(tblName);

      query = tem.createNativeQuery("SELECT count(id) from " + tblName);
      @SuppressWarnings("unchecked")
      List<Number> results = query.getResultList();
      // Starts at 1 so that an empty or null result list fails the assertion instead of passing.
      Number  rowCount = 1;
      if (null != results && results.size() > 0) {
        rowCount = results.get(0);
      }
      Assert.assertFalse(rowCount.longValue() > 0);
    } catch (Exception ex) {
      // Any exception from creating, inserting, truncating or counting fails the test.
      Assert.assertTrue(false);
    } finally {
      tem.close();
    }
  }
}
